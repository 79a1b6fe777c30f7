/*
 * Lists the tables of one schema as table metadata rows: buildResultSet sends the command and the
 * quoted schema name on the given connection, reads the name column of each result row, and keeps
 * rows whose type TABLE passes the types filter and whose name matches the pattern. Each kept row
 * holds catalog, schema, name, TABLE and the fixed remarks, and subclasses reuse this flow by
 * passing their own command and remarks.
 */
package com.garrezo.lightning.jdbc;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class DataLakeTableBuilder extends LightningTableResultSetBuilder {
    /**
     * Fixed text placed in the fifth column of every returned row.
     */
    private final String remarks;

    public DataLakeTableBuilder() {
        this(" SHOW DATALAKE TABLES", "TABLES IN DATA LAKE");
    }

    /**
     * For the other kinds whose tables are listed the same way: by name, each of type TABLE.
     */
    protected DataLakeTableBuilder(String command, String remarks) {
        super(command, true);
        this.remarks = remarks;
    }

    @Override
    public LightningQueryResultSet buildResultSet(Connection connection,
                                                  String qualifier, String catalog, String tableNamePattern, String[] types) throws SQLException{
        ResultSet res = null;
        Statement stmt = null;
        LightningQueryResultSet manipulatedRes = null;
        if (connection == null) {
            throw new NullPointerException("connection handle null");
        }

        try {
            stmt = connection.createStatement();
            manipulatedRes = new LightningQueryResultSet(fieldSchemas);
            String queryToRun = command + " " + quoteIdentifier(qualifier);//schema name
            res = stmt.executeQuery(queryToRun);
            String schemaName = qualifier;
            String tableName = null;
            String tableType = "TABLE";
            while (res.next()) {
                tableName = res.getString("name");
                if (isMatchedObject(types, tableType) && patternMatch(tableNamePattern, tableName)) {
                    manipulatedRes.addRow(new Object[]{
                            catalog, schemaName, tableName, tableType, remarks
                    });
                }
            }
        } catch (Exception e) {
            // Any failure, including an SQLException from the driver, is rethrown as a new
            // SQLException that keeps the message and the original cause.
            throw new SQLException(e.getMessage(), e);
        } finally {
            closeAutoCloseable(stmt);
        }

        return manipulatedRes;
    }
}
