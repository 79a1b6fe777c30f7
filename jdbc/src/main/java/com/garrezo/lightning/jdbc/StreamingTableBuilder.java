package com.garrezo.lightning.jdbc;

/**
 * Lists the tables of one streaming data source, as SHOW STREAMING DATASOURCE lists the sources.
 */
public class StreamingTableBuilder extends DataLakeTableBuilder {
    public StreamingTableBuilder() {
        super("SHOW STREAMING DATASOURCE TABLES", "TABLES IN STREAMING DATASOURCE");
    }
}
