package com.garrezo.lightning.jdbc;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.regex.Pattern;

/**
 * USLTableBuilder builds the table resultset for a USL schema. Tables are the rows
 * reported by SHOW NAMESPACES OR TABLES IN <qualifier> with type "table"; all other
 * rows are not included in the table resultset.
 */
public class USLTableBuilder extends LightningTableResultSetBuilder {

    private static final String ROW_TYPE_TABLE = "table";

    public USLTableBuilder() {
        // Each part of the qualifier is quoted, e.g. "SHOW NAMESPACES OR TABLES IN `ns1`.`usl1`".
        super("SHOW NAMESPACES OR TABLES IN", true);
    }

    @Override
    public LightningQueryResultSet buildResultSet(Connection connection, String qualifier, String catalog, String tableNamePattern, String[] types) throws SQLException {
        Statement stmt = null;
        ResultSet res = null;
        LightningQueryResultSet manipulatedRes = null;

        // Fails before any statement is created.
        if (connection == null) {
            throw new NullPointerException("connection handle null");
        }

        try {
            stmt = connection.createStatement();
            manipulatedRes = new LightningQueryResultSet(fieldSchemas);

            String tableName = null;
            String tableType = "TABLE";
            String remarks = "TABLES IN USL";

            String queryToRun = command + " " + quoteQualifiedName(qualifier.split(Pattern.quote(".")));
            res = stmt.executeQuery(queryToRun);
            // The schema column reports the qualifier as passed, i.e. the full dotted path.
            String schemaName = qualifier;
            while (res.next()) {
                // Namespace and usl entries are dropped here, before the type and name filters
                // run.
                if (!ROW_TYPE_TABLE.equalsIgnoreCase(res.getString("type"))) {
                    continue;
                }

                tableName = res.getString("name");
                // Every entry is typed "TABLE", so a types filter that excludes TABLE yields an
                // empty result.
                if (this.isMatchedObject(types, tableType) && patternMatch(tableNamePattern, tableName)) {
                    manipulatedRes.addRow(new Object[]{catalog, schemaName, tableName, tableType, remarks});
                }
            }
        } catch (Exception e) {
            // Any failure, including a missing "type" or "name" column, is rethrown as
            // SQLException. The statement and result set are still closed.
            throw new SQLException(e.getMessage(), e);
        } finally {
            closeAutoCloseable(res);
            closeAutoCloseable(stmt);
        }

        return manipulatedRes;
    }
}
