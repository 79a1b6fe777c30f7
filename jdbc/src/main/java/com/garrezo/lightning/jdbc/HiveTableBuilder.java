/*
 * Lists the tables of one schema in a named Hive metastore as table metadata rows. buildResultSet
 * queries the command followed by the quoted metastore and schema joined with a dot, and reads the
 * table column of each returned row. It keeps only names that pass the types filter for TABLE and
 * the name pattern, and tags each with catalog, schema and remarks that name the metastore.
 */
package com.garrezo.lightning.jdbc;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class HiveTableBuilder extends LightningTableResultSetBuilder {

    private String metastore;
    public HiveTableBuilder(String metastore) {
        super("LIST HIVE METASTORE TABLES LOCAL ", true);
        this.metastore = metastore;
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
            String queryToRun = command + " " + quoteIdentifier(metastore) + "." + quoteIdentifier(qualifier);//schema name
            res = stmt.executeQuery(queryToRun);
            String schemaName = qualifier;
            String tableName = null;
            String tableType = "TABLE";
            // With metastore m1, the remarks of every row read TABLES IN m1; here the name is used
            // unquoted, unlike in the query.
            String remarks = "TABLES IN " + metastore;
            while (res.next()) {
                tableName = res.getString("table");
                if (isMatchedObject(types, tableType) && patternMatch(tableNamePattern, tableName)) {
                    manipulatedRes.addRow(new Object[]{
                            catalog, schemaName, tableName, tableType, remarks
                    });
                }
            }
        } catch (Exception e) {
            throw new SQLException(e.getMessage(), e);
        } finally {
            // Closing the statement also closes its result set under JDBC rules, whether the
            // method succeeds or fails.
            closeAutoCloseable(stmt);
        }

        return manipulatedRes;
    }
}
