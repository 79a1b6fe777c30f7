package com.garrezo.lightning.jdbc;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.hadoop.hive.metastore.api.FieldSchema;

/**
 * Reports permanent views using the column layout of JDBC getTables: catalog, schema, name, type
 * and remarks.
 */
public class PermanentViewBuilder extends LightningTableResultSetBuilder {
  public PermanentViewBuilder() {
    super("SHOW PERMANENT VIEWS");
    fieldSchemas.add(new FieldSchema("TABLE_CAT", "String", "Catalog name. NULL if not applicable."));
    fieldSchemas.add(new FieldSchema("TABLE_SCHEM", "String", "Schema name."));
    fieldSchemas.add(new FieldSchema("TABLE_NAME", "String", "Table name."));
    fieldSchemas.add(new FieldSchema("TABLE_TYPE", "String", "The table type, e.g. \"TABLE\", \"VIEW\", etc."));
    fieldSchemas.add(new FieldSchema("REMARKS", "String", "Comments about the table."));
  }

  @Override
  public LightningQueryResultSet buildResultSet(Connection connection, String qualifier, String catalog, String[] types) throws SQLException {
    Statement stmt = null;
    ResultSet res = null;
    LightningQueryResultSet manipulatedRes = new LightningQueryResultSet(fieldSchemas);
    String queryToRun = command;
    if (connection == null) {
      throw new NullPointerException("connection handle null");
    }
    try {
      stmt = connection.createStatement();
      res = stmt.executeQuery(queryToRun);
      String schemaName = qualifier;
      String tableName = null;
      String tableType = null;
      String remarks = "Permanent View";

      while (res.next()) {
        tableName = res.getString("name");
        tableType = res.getString("relation");
        if (isMatchedObject(types, tableType)) {
          // The type is uppercased in the output. Filtering ignores case, so a "VIEW" filter still
          // matches a lowercase relation.
          manipulatedRes.addRow(new Object[]{catalog, schemaName, tableName, tableType.toUpperCase(), remarks});
        }
      }

    } catch (Exception e) {
      throw new SQLException(e.getMessage(), e);
    } finally {
      // Under JDBC, closing the statement also closes its open ResultSet.
      closeAutoCloseable(stmt);
    }
    return manipulatedRes;
  }


}
