/*
 * Lists permanent views as getTables rows. It runs SHOW PERMANENT VIEWS on the given connection,
 * reads the name and relation columns of each row, and keeps rows whose relation passes the type
 * filter and whose name matches the LIKE pattern. Kept rows carry the catalog, the qualifier as
 * schema, the name, the relation in upper case and a fixed remark.
 */
package com.garrezo.lightning.jdbc;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class PermanentViewBuilder extends LightningTableResultSetBuilder {
  public PermanentViewBuilder() {
    super("SHOW PERMANENT VIEWS", true);
  }

  @Override
  public LightningQueryResultSet buildResultSet(Connection connection, String qualifier, String catalog, String tableNamePattern, String[] types) throws SQLException {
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
        // The type filter is checked before the name pattern and compares the relation as
        // returned, before it is upper-cased.
        if (isMatchedObject(types, tableType) && patternMatch(tableNamePattern, tableName)) {
          manipulatedRes.addRow(new Object[]{catalog, schemaName, tableName, tableType.toUpperCase(), remarks});
        }
      }

    } catch (Exception e) {
      // Every exception, including runtime ones such as a null relation reaching toUpperCase,
      // leaves as SQLException.
      throw new SQLException(e.getMessage(), e);
    } finally {
      // The statement is closed on success and failure alike, and any close error is dropped.
      closeAutoCloseable(stmt);
    }
    return manipulatedRes;
  }


}
