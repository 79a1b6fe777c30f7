/*
 * Lists the tables of one database as table metadata, following the same steps as the data-mart
 * listing. It runs the command plus the quoted qualifier and reads each "name". Rows that pass the
 * type and pattern filters are reported with type "TABLE" and the qualifier as schema.
 */
package com.garrezo.lightning.jdbc;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class LightningDatabaseTableBuilder extends LightningTableResultSetBuilder {

    public LightningDatabaseTableBuilder() {
        super("SHOW LIGHTNING TABLES", true);
    }

    @Override
    public LightningQueryResultSet buildResultSet(Connection connection,
    String qualifier, String catalog, String tableNamePattern, String[] types)
    throws SQLException {
        Statement stmt = null;
        ResultSet res = null;

        LightningQueryResultSet manipulatedRes = null;

        if (connection ==  null) {
            throw new NullPointerException("connection handle null");
        }

        try {
            stmt = connection.createStatement();
            manipulatedRes = new LightningQueryResultSet(fieldSchemas);

            // The qualifier is quoted as an identifier, e.g. "SHOW LIGHTNING TABLES `db1`".
            String queryToRun = command + " " + quoteIdentifier(qualifier);

            res = stmt.executeQuery(queryToRun);

            String schemaName = qualifier;
            String tableName = null;
            String tableType = "TABLE";
            String remarks = "TABLES IN DATABASE";

            while (res.next()) {
                tableName = res.getString("name");
                // With tableType fixed, a types array that rejects "TABLE" yields an empty result
                // however many tables the server returns.
                if (isMatchedObject(types, tableType) && patternMatch(tableNamePattern, tableName)) {
                    manipulatedRes.addRow(new Object[]{catalog, schemaName, tableName, tableType, remarks});
                }
            }
        }
        catch (Exception e) {
            // Wraps any failure, keeping its message and the original exception as cause.
            throw new SQLException(e.getMessage(), e);
        }
        finally {
            closeAutoCloseable(stmt);
        }

        return manipulatedRes;
    }

}
