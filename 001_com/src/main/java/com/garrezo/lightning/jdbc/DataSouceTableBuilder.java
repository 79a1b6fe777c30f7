package com.garrezo.lightning.jdbc;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.hadoop.hive.metastore.api.FieldSchema;

/**
 * Lists the tables of one data source schema. Unlike the other table builders, each row's type
 * comes from its "relation" column.
 */
public class DataSouceTableBuilder extends LightningTableResultSetBuilder{

    public DataSouceTableBuilder() {
        super("SHOW DATASOURCE TABLES");

        fieldSchemas.add(new FieldSchema("TABLE_CAT", "String", "Catalog name. NULL if not applicable."));
        fieldSchemas.add(new FieldSchema("TABLE_SCHEM", "String", "Schema name."));
        fieldSchemas.add(new FieldSchema("TABLE_NAME", "String", "Table name."));
        fieldSchemas.add(new FieldSchema("TABLE_TYPE", "String", "The table type, e.g. \"TABLE\", \"VIEW\", etc."));
        fieldSchemas.add(new FieldSchema("REMARKS", "String", "Comments about the table."));
    }

    @Override
    public LightningQueryResultSet buildResultSet(Connection connection,
                                                  String qualifier, String catalog,
                                                  String[] types) throws SQLException {
        Statement stmt = null;
        ResultSet res = null;
        LightningQueryResultSet manipulatedRes = new LightningQueryResultSet(fieldSchemas);

        // The qualifier is appended as given after one space, e.g. "SHOW DATASOURCE TABLES src1".
        String queryToRun = command + " " + qualifier;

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

                // The filter sees the relation exactly as returned, and only the emitted
                // TABLE_TYPE is upper-cased. If a null relation passes the filter, toUpperCase
                // throws and the catch below turns that into an SQLException.
                if (isMatchedObject(types, tableType)) {
                    manipulatedRes.addRow(new Object[]{catalog, schemaName, tableName, tableType.toUpperCase(), remarks});
                }
            }
        }
        catch (Exception e) {
            throw new SQLException(e.getMessage(), e);
        }
        finally {
            // Closing the statement also closes res.
            closeAutoCloseable(stmt);
        }

        return manipulatedRes;
    }

}
