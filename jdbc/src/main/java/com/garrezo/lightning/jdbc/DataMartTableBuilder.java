/*
 * Lists the tables of one data mart as JDBC table metadata. buildResultSet runs the command with
 * the quoted qualifier on a new statement. It then copies each returned name, filtered by type and
 * name pattern, into a LightningQueryResultSet shaped by the inherited fieldSchemas.
 */
package com.garrezo.lightning.jdbc;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class DataMartTableBuilder extends LightningTableResultSetBuilder {
    public DataMartTableBuilder() {
        // The command starts with a space, and buildResultSet adds one more before the qualifier. The
        // query therefore reads " SHOW DATAMART TABLES `sales`" for qualifier "sales".
        super(" SHOW DATAMART TABLES", true);
    }

    @Override
    public LightningQueryResultSet buildResultSet(Connection connection,
                                                  String qualifier, String catalog, String tableNamePattern,
                                                  String[] types) throws SQLException {
        Statement stmt = null;
        LightningQueryResultSet manipulatedRes = null;

        if (connection ==  null) {
            throw new NullPointerException("connection handle null");
        }

        try {
            stmt = connection.createStatement();
            manipulatedRes = new LightningQueryResultSet(fieldSchemas);

            String queryToRun = command + " " + quoteIdentifier(qualifier);
            ResultSet res = stmt.executeQuery(queryToRun);

            String schemaName = qualifier;
            String tableName = null;
            String tableType = "TABLE";
            String remarks = "TABLES IN DATA MART";
            
            while (res.next()) {
                tableName = res.getString("name");
                // tableType is fixed as "TABLE", so the type test gives the same answer for every
                // row. If types excludes it the result is empty; otherwise only the name pattern
                // decides which rows are kept.
                if (isMatchedObject(types, tableType) && patternMatch(tableNamePattern, tableName)) {
                    manipulatedRes.addRow(new Object[]{catalog, schemaName, tableName, tableType, remarks});
                }

            }
        }
        catch (Exception e) {
            // Any failure, including a driver SQLException, is rewrapped with its message and the
            // original as cause. The null check above sits outside the try, so a null connection
            // stays a NullPointerException.
            throw new SQLException(e.getMessage(), e);
        }
        finally {
            closeAutoCloseable(stmt);
        }

        return manipulatedRes;
    }

}
