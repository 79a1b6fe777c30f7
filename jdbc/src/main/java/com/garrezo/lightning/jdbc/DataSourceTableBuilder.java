/*
 * Lists the tables of one data source, taking each table's type from the "relation" column instead
 * of fixing it. Rows come from running the command with the quoted qualifier. Each kept row is
 * stored with its type upper-cased, so a relation of "view" is reported as "VIEW".
 */
package com.garrezo.lightning.jdbc;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class DataSourceTableBuilder extends LightningTableResultSetBuilder{

    public DataSourceTableBuilder() {
        super("SHOW DATASOURCE TABLES", true);
    }

    @Override
    public LightningQueryResultSet buildResultSet(Connection connection,
                                                  String qualifier, String catalog, String tableNamePattern,
                                                  String[] types) throws SQLException {
        Statement stmt = null;
        ResultSet res = null;
        LightningQueryResultSet manipulatedRes = new LightningQueryResultSet(fieldSchemas);

        // The qualifier is quoted after one space, e.g. "SHOW DATASOURCE TABLES `src1`".
        String queryToRun = command + " " + quoteIdentifier(qualifier);

        // The query string is built before this check and outside the try, so an error from
        // quoteIdentifier is not wrapped in SQLException. A null connection likewise raises
        // NullPointerException.
        if (connection ==  null) {
            throw new NullPointerException("connection handle null");
        }

        try {
            stmt = connection.createStatement();
            res = stmt.executeQuery(queryToRun);

            String schemaName = qualifier;
            String tableName = null;
            String tableType = null;
            String remarks = "TABLES IN DATA SOURCE";

            while (res.next()) {
                tableName = res.getString("name");
                tableType = res.getString("relation");

                // isMatchedObject receives the relation value before upper-casing, so the types
                // filter sees the case the server returned.
                if (isMatchedObject(types, tableType) && patternMatch(tableNamePattern, tableName)) {
                    manipulatedRes.addRow(new Object[]{catalog, schemaName, tableName, tableType.toUpperCase(), remarks});
                }
            }
        }
        catch (Exception e) {
            throw new SQLException(e.getMessage(), e);
        }
        finally {
            // Only the statement is closed; under JDBC that also closes res.
            closeAutoCloseable(stmt);
        }

        return manipulatedRes;
    }

}
