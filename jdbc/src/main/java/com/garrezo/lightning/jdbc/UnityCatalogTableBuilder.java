/*
 * Lists the tables of one Unity Catalog schema by running SHOW UC TABLES for the qualifier and
 * turning each returned row into a five-column table row, filtered by type and name pattern.
 */
package com.garrezo.lightning.jdbc;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.regex.Pattern;

/**
 * UnityCatalogTableBuilder builds the table resultset for a Unity Catalog schema
 * (an <alias>.<namespace> combination). Tables are listed with
 * SHOW UC TABLES IN <qualifier>.
 */
public class UnityCatalogTableBuilder extends LightningTableResultSetBuilder {

    public UnityCatalogTableBuilder() {
        // Each part of the qualifier is quoted, e.g. "SHOW UC TABLES IN `uc1`.`sales`".
        super("SHOW UC TABLES IN", true);
    }

    @Override
    public LightningQueryResultSet buildResultSet(Connection connection, String qualifier, String catalog, String tableNamePattern, String[] types) throws SQLException {
        Statement stmt = null;
        ResultSet res = null;
        LightningQueryResultSet manipulatedRes = null;

        // Checked before the try, so a null connection surfaces as NullPointerException rather
        // than SQLException.
        if (connection == null) {
            throw new NullPointerException("connection handle null");
        }

        try {
            stmt = connection.createStatement();
            manipulatedRes = new LightningQueryResultSet(fieldSchemas);

            String tableName = null;
            String tableType = "TABLE";
            String remarks = "TABLES IN UNITY CATALOG";

            // split takes a regex, so the dot is quoted; a bare "." would match every character.
            String queryToRun = command + " " + quoteQualifiedName(qualifier.split(Pattern.quote(".")));

            res = stmt.executeQuery(queryToRun);
            // The qualifier is reported unchanged as TABLE_SCHEM, so it equals the key getSchemas
            // registered for this builder.
            String schemaName = qualifier;
            while (res.next()) {
                tableName = res.getString("tableName");
                if (this.isMatchedObject(types, tableType) && patternMatch(tableNamePattern, tableName)) {
                    manipulatedRes.addRow(new Object[]{catalog, schemaName, tableName, tableType, remarks});
                }
            }
        } catch (Exception e) {
            // Any failure, such as a missing tableName column, becomes SQLException; the finally
            // block then closes the result set and statement.
            throw new SQLException(e.getMessage(), e);
        } finally {
            closeAutoCloseable(res);
            closeAutoCloseable(stmt);
        }

        return manipulatedRes;
    }
}
