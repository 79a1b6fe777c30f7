package com.garrezo.lightning.jdbc;

import com.google.common.annotations.VisibleForTesting;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;

import org.apache.hadoop.hive.metastore.api.FieldSchema;
import org.apache.hive.jdbc.HiveDatabaseMetaData;
import org.apache.hive.service.cli.thrift.TCLIService;
import org.apache.hive.service.cli.thrift.TSessionHandle;

/**
 * Routes per-schema table listings to a builder chosen by what kind of object the schema name was
 * listed as.
 */
public class LightningDatabaseMetaData extends HiveDatabaseMetaData{
    /**
     * The same literal is hard-coded in getSchemas and DescribeColumnBuilder. Changing only one of
     * them breaks routing for permanent views.
     */
    public static final String PERMANENT_VIEW_SCHEMA_NAME = "PERMANENT_VIEWS";

    /**
     * Filled by getSchemas and never cleared. A name listed under several kinds keeps the builder
     * of the last kind registered: data mart, then Lightning database, then data source.
     */
    private Map<String, LightningTableResultSetBuilder> tableBuilderMap 
        = new HashMap<>();

    private String catalog;
    private String catalogType;

    public LightningDatabaseMetaData(LightningConnection connection,
                                        TCLIService.Iface client,
                                        TSessionHandle sessHandle,
                                        String catalogType, String catalog) throws SQLException {
        super(connection, client, sessHandle);
        this.catalogType = catalogType;
        this.catalog = catalog;
    }

    @Override
    public ResultSet getCatalogs() throws SQLException{
        LightningQueryResultSet res = null;

        FieldSchema fieldCatalog = new FieldSchema(
                "TABLE_CAT",
                "String",
                ""
        );

        List<FieldSchema> fieldSchemas = new ArrayList<>();

        fieldSchemas.add(fieldCatalog);

        res = new LightningQueryResultSet(fieldSchemas);

        res.addRow(new Object[] {catalog});

        return res;

    }

    @Override
    public ResultSet getSchemas() throws SQLException {
        return getSchemas(catalog, null);
    }

    /**
     * Each row is {name, catalog}, in the same order as the TABLE_SCHEM and TABLE_CATALOG columns.
     * The statement is left open so the caller can reuse it.
     */
    private List<Object[]> getSchemaByRunningCommand(Statement stmt, String catalog, String command)
            throws SQLException{

        List<Object[]> schemas = new ArrayList<>();
        ResultSet rs = null;
        String name = null;

        try {
            rs = stmt.executeQuery(command);
            while (rs.next()) {
                name = rs.getString("name");
                schemas.add(new Object[]{name, catalog});
            }
        }
        catch (Exception e) {
            throw new SQLException(e.getMessage(), e);
        }

        return schemas;
    }

    @Override
    public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException {
        Connection conn = this.getConnection();

        if (conn == null) {
            throw new NullPointerException("connection handle is null");
        }

        FieldSchema first_fieldSchema = new FieldSchema(
                "TABLE_SCHEM",
                "String",
                ""
        );

        FieldSchema second_fieldSchema = new FieldSchema(
                "TABLE_CATALOG",
                "String",
                ""
        );
        List<FieldSchema> fieldSchemas = new ArrayList<>();

        fieldSchemas.add(first_fieldSchema);
        fieldSchemas.add(second_fieldSchema);

        LightningQueryResultSet combinedRes = new LightningQueryResultSet(fieldSchemas);

        Statement stmt = conn.createStatement();
        List<Object[]> schemas;

        schemas = getSchemaByRunningCommand(stmt, catalog, "SHOW DATASOURCES");
        LightningTableResultSetBuilder dataSourceTableBuilder 
            = new DataSouceTableBuilder();

        for (Object[] catalogSchema : schemas) {
            combinedRes.addRow(catalogSchema);
            tableBuilderMap.put(catalogSchema[0].toString(), dataSourceTableBuilder);
        }


        schemas = getSchemaByRunningCommand(stmt, catalog, "SHOW LIGHTNING DATABASES");
        LightningTableResultSetBuilder lightningDatabaseTableBuilder 
            = new LightningDatabaseTableBuilder();

        for (Object[] catalogSchema : schemas) {
            combinedRes.addRow(catalogSchema);
            tableBuilderMap.put(catalogSchema[0].toString(), lightningDatabaseTableBuilder);
        }

        schemas = getSchemaByRunningCommand(stmt, catalog, "SHOW DATAMARTS");
        LightningTableResultSetBuilder dataMartTableBuilder 
            = new DataMartTableBuilder();

        for (Object[] catalogSchema : schemas) {
            combinedRes.addRow(catalogSchema);
            tableBuilderMap.put(catalogSchema[0].toString(), dataMartTableBuilder);
        }

        // PERMANENT_VIEWS is always listed, even if no permanent view exists.
        combinedRes.addRow(new Object[]{
            "PERMANENT_VIEWS", catalog});
        tableBuilderMap.put("PERMANENT_VIEWS", 
                            new PermanentViewBuilder());

        // Errors on close are discarded, because the result is already complete.
        try {
            stmt.close();
        }
        catch (Exception e) {}

        return combinedRes;
    }

    @Override
    public ResultSet getTables(String catalog, String schemaPattern,
                               String tableNamePattern, String[] types)
                               throws SQLException {

        LightningQueryResultSet res = null;
        Connection conn = this.getConnection();

        // A null pattern lists tables of every schema. Calling getSchemas here also refreshes the
        // builder map before the lookups.
        if (schemaPattern == null) {
            ResultSet schemaRes;

            try {
                List<LightningQueryResultSet> resultSets = new ArrayList<>();
                schemaRes = getSchemas(catalog, "%");

                while (schemaRes.next()) {
                    String schema = schemaRes.getString("TABLE_SCHEM");
                    // Every name returned by getSchemas was just put in the map, so the lookup
                    // finds a builder.
                    LightningTableResultSetBuilder resultSetBuilder = tableBuilderMap.get(schema);

                    LightningQueryResultSet rs = resultSetBuilder.buildResultSet(conn,
                            schema, catalog, types);

                    resultSets.add(rs);
                }

                // getSchemas always returns PERMANENT_VIEWS, so this list is not empty here.
                if (!resultSets.isEmpty()) {
                    // All table builders share the same five-column layout, so the first one's
                    // schemas fit every merged set.
                    res = new LightningQueryResultSet(resultSets.get(0).getFieldSchemas());

                    for (LightningQueryResultSet rs : resultSets) {
                        res.mergeResultSet(rs);
                    }
                }
            }

            catch (Exception e) {
                throw new SQLException(e.getMessage(), e);
            }

        }

        else {
            // The map is filled only when it is empty, so a schema created after the first fill is
            // not found.
            if (tableBuilderMap.isEmpty()) {
                getSchemas();  // init the map of schemas for search
            }

            try {
                // schemaPattern is used as an exact schema name, with no wildcards. An unknown
                // name yields a null builder, and the resulting NullPointerException is rethrown
                // as SQLException.
                LightningTableResultSetBuilder resultSetBuilder = tableBuilderMap.get(schemaPattern);
                res = resultSetBuilder.buildResultSet(conn, schemaPattern, catalog, types);
            }
            catch (Exception e) {
                throw new SQLException(e.getMessage(), e);
            }
        }

        return res;

    }

    @Override
    public ResultSet getColumns(String catalog, String schemaPattern,
                                String tableNamePattern, String columnNamePattern)
                                throws SQLException {

        Connection conn = this.getConnection();

        // The patterns are joined literally, e.g. "sales" and "orders" give "sales.orders". A null
        // schema gives "null.orders". All columns are returned, whatever columnNamePattern is.
        String qualifier = schemaPattern + "." + tableNamePattern;

        try {
            LightningTableResultSetBuilder resultSetBuilder
                = new DescribeColumnBuilder();
            return resultSetBuilder.buildResultSet(conn, qualifier, catalog, null);
        }
        catch (Exception e) {
            throw new SQLException(e.getMessage(), e);
        }
    }

    @Override
    public ResultSet getTableTypes() throws SQLException {
        return new TableTypeBuilder().buildResultSet(null, null, null, null);
    }

    @Override
    public String getCatalogTerm() throws SQLException {
        return "database";
    }

    @Override
    public String getSchemaTerm() throws SQLException {
        return "schema";
    }

    @Override
    public int getDefaultTransactionIsolation() throws SQLException {
        return Connection.TRANSACTION_NONE;
    }

    @Override
    public int getDriverMajorVersion() {
        return LightningDriver.getMajorDriverVersion();
    }

    @Override
    public int getDriverMinorVersion() {
        return LightningDriver.getMinorDriverVersion();
    }

    @Override
    public String getDriverName() throws SQLException {
        return LightningDriver.fetchManifestAttribute(Attributes.Name.IMPLEMENTATION_TITLE);
    }

    @Override
    public String getDriverVersion() throws SQLException {
        return LightningDriver.fetchManifestAttribute(Attributes.Name.IMPLEMENTATION_VERSION);
    }

    @Override
    public String getIdentifierQuoteString() throws SQLException {
        return "`";   // `field` is a valid SQL identifier
    }

    @Override
    public String getExtraNameCharacters() throws SQLException {
        return "`";
    }

    /**
     * Registers a builder without running any commands. A non-empty map also stops getTables from
     * calling getSchemas.
     */
    @VisibleForTesting
    public void setSchemaForTest(String schema, LightningTableResultSetBuilder resultSetBuilder) {
        this.tableBuilderMap.put(schema, resultSetBuilder);
    }

}
