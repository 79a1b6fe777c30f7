package com.garrezo.lightning.jdbc;

/**
 * Lists the tables of one pipeline container, as LIST PIPELINE CONTAINER lists the containers.
 */
public class PipeLineTableBuilder extends DataLakeTableBuilder {
    public PipeLineTableBuilder() {
        super("LIST PIPELINE CONTAINER TABLES", "TABLES IN PIPELINE CONTAINER");
    }
}
