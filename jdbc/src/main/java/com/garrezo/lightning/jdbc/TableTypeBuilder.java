package com.garrezo.lightning.jdbc;

import java.sql.Connection;

import org.apache.hadoop.hive.metastore.api.FieldSchema;

/**
 * Always returns exactly the rows TABLE and VIEW. The connection, qualifier, catalog and type
 * filter are ignored, so the empty command is never run. The table name pattern is ignored too.
 */
public class TableTypeBuilder extends LightningTableResultSetBuilder {

  public TableTypeBuilder() {
    super("", false);
    fieldSchemas.add(new FieldSchema("TABLE_TYPE", "String", "The table type, e.g. \"TABLE\", \"VIEW\", etc."));
  }

  @Override
  public LightningQueryResultSet buildResultSet(Connection connection, String qualifier, String catalog, String tableNamePattern, String[] types) {
     LightningQueryResultSet manipulatedRes = new LightningQueryResultSet(fieldSchemas);
     manipulatedRes.addRow(new Object[]{"TABLE"} );
     manipulatedRes.addRow(new Object[]{"VIEW"} );
     return manipulatedRes;
  }
}
