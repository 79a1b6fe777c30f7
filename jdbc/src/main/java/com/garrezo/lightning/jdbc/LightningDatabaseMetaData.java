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
import org.apache.hive.service.rpc.thrift.TCLIService;
import org.apache.hive.service.rpc.thrift.TSessionHandle;
import org.zetarisapache.hive.jdbc.HiveDatabaseMetaData;

/**
 * JDBC metadata that records a table builder for each schema name it lists. getSchemas fills
 * tableBuilderMap, and getTables uses the builder recorded for a schema to list that schema's
 * tables.
 */
public class LightningDatabaseMetaData extends HiveDatabaseMetaData {
    public static final String PERMANENT_VIEW_SCHEMA_NAME = "PERMANENT_VIEWS";
    static final String SHOW_NAMESPACES_OR_TABLES = "SHOW NAMESPACES OR TABLES";
    private static final int MAX_NAMESPACE_DEPTH = 20;
    /**
     * Keyed by schema name. When two sources report the same name, the source handled later in
     * getSchemas overwrites the earlier builder. The shown code only adds or replaces entries and
     * never removes them.
     */
    private Map<String, LightningTableResultSetBuilder> tableBuilderMap = new HashMap<>();
    private String catalog;
    private String catalogType;

    public LightningDatabaseMetaData(LightningConnection connection,
                                     TCLIService.Iface client, TSessionHandle sessHandle,
                                     String catalogType, String catalog) throws SQLException {
        super(connection, client, sessHandle);
        this.catalogType = catalogType;
        this.catalog = catalog;
    }

    @Override
    public synchronized ResultSet getIndexInfo(String catalog, String schema, String table,
                                               boolean unique, boolean approximate) throws SQLException{
        return super.getIndexInfo(catalog, schema, table, unique, approximate);
    }

    @Override
    public ResultSet getCatalogs() throws SQLException {
        // Always exactly one row: the catalog given to the constructor, whatever the server holds.
        LightningQueryResultSet res = null;
        // Only the catalog of this connection is listed
        FieldSchema fieldCatalog = new FieldSchema("TABLE_CAT", "String", "");

        List<FieldSchema> fieldSchemas = new ArrayList<>();
        fieldSchemas.add(fieldCatalog);
        res = new LightningQueryResultSet(fieldSchemas);
        res.addRow(new Object[]{ catalog });
        return res;
    }

    @Override
    public synchronized ResultSet getSchemas() throws SQLException {
        return getSchemas(catalog, null);
    }

    /**
     * Returns one {name, catalog} row per result row, in the same order as the TABLE_SCHEM and
     * TABLE_CATALOG columns. On success it closes only its own ResultSet, so the
     * caller must close the Statement. Any failure, including a missing column, is rethrown as
     * SQLException.
     * A failure closes the Statement too, as the caller's close is then skipped.
     */
    private List<Object[]> getSchemaByRunningCommand(Statement stmt, String catalog, String command, String columnName) throws SQLException {
        List<Object[]> schemas = new ArrayList<>();
        ResultSet rs = null;
        String name = null;
        try {
            rs = stmt.executeQuery(command);
            while (rs.next()) {
                name = rs.getString(columnName);
                schemas.add(new Object[]{name, catalog});
            }
        } catch (Exception e) {
            LightningUtils.closeJdbcStuffs(null, stmt, null);
            throw new SQLException(e.getMessage(), e);
        } finally {
            LightningUtils.closeJdbcStuffs(null, null, rs);
        }
        return schemas;
    }

    /**
     * Same as getSchemaByRunningCommand, but each row is {name, catalog, metastore}. The third
     * element is used to build a HiveTableBuilder and is not returned as a column.
     */
    private List<Object[]> getHiveSchemaByRunningCommand(Statement stmt, String catalog, String command, String columnName) throws SQLException {
        List<Object[]> schemas = new ArrayList<>();
        ResultSet rs = null;
        String name = null;
        String metaStoreName = null;
        try {
            rs = stmt.executeQuery(command);
            while (rs.next()) {
                name = rs.getString(columnName);
                metaStoreName = rs.getString("metastore");
                schemas.add(new Object[]{name, catalog, metaStoreName});
            }
        } catch (Exception e) {
            LightningUtils.closeJdbcStuffs(null, stmt, null);
            throw new SQLException(e.getMessage(), e);
        } finally {
            LightningUtils.closeJdbcStuffs(null, null, rs);
        }
        return schemas;
    }

    /**
     * Row shape matches the Hive variant: {name, catalog, metastore}.
     */
    private List<Object[]> getGlueSchemaByRunningCommand(Statement stmt, String catalog, String command, String columnName) throws SQLException {
        List<Object[]> schemas = new ArrayList<>();
        ResultSet rs = null;
        String name = null;
        String metaStoreName = null;
        try {
            rs = stmt.executeQuery(command);
            while (rs.next()) {
                name = rs.getString(columnName);
                metaStoreName = rs.getString("metastore");
                schemas.add(new Object[]{name, catalog, metaStoreName});
            }
        } catch (Exception e) {
            LightningUtils.closeJdbcStuffs(null, stmt, null);
            throw new SQLException(e.getMessage(), e);
        } finally {
            LightningUtils.closeJdbcStuffs(null, null, rs);
        }
        return schemas;
    }

    /**
     * schemaPattern is not used: every schema from every source is returned. Each row carries the
     * catalog argument, not this.catalog. The sources run in a fixed order, so later sources
     * overwrite earlier entries in tableBuilderMap with the same name. An error from any of the
     * first eight commands aborts the whole listing. Only the Unity and USL steps swallow
     * failures.
     */
    @Override
    public synchronized ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException {

        Connection conn = this.getConnection();

        FieldSchema schemaSpec = new FieldSchema("TABLE_SCHEM", "String", "");
        FieldSchema catalogSpec = new FieldSchema("TABLE_CATALOG", "String", "");

        List<FieldSchema> fieldSchemas = new ArrayList<>();
        fieldSchemas.add(schemaSpec);
        fieldSchemas.add(catalogSpec);
        LightningQueryResultSet combinedRes = new LightningQueryResultSet(fieldSchemas);

        Statement stmt = conn.createStatement();
        List<Object[]> schemas = getSchemaByRunningCommand(stmt, catalog, "SHOW DATASOURCES", "name");
        LightningTableResultSetBuilder dataSourceTableBuilder = new DataSourceTableBuilder();
        for (Object[] catalogSchema: schemas) {
            combinedRes.addRow(catalogSchema);
            tableBuilderMap.put(catalogSchema[0].toString(), dataSourceTableBuilder);
        }
        LightningUtils.closeJdbcStuffs(null, stmt, null);

        stmt = conn.createStatement();
        schemas = getSchemaByRunningCommand(stmt, catalog, "SHOW LIGHTNING DATABASES", "name");
        LightningTableResultSetBuilder lightningDatabaseTableBuilder = new LightningDatabaseTableBuilder();
        for (Object[] catalogSchema: schemas) {
            combinedRes.addRow(catalogSchema);
            tableBuilderMap.put(catalogSchema[0].toString(), lightningDatabaseTableBuilder);
        }
        LightningUtils.closeJdbcStuffs(null, stmt, null);

        stmt = conn.createStatement();
        schemas = getSchemaByRunningCommand(stmt, catalog, "SHOW DATAMARTS", "name");
        LightningTableResultSetBuilder dataMartTableBuilder = new DataMartTableBuilder();
        for (Object[] catalogSchema: schemas) {
            combinedRes.addRow(catalogSchema);
            tableBuilderMap.put(catalogSchema[0].toString(), dataMartTableBuilder);
        }
        LightningUtils.closeJdbcStuffs(null, stmt, null);

        stmt = conn.createStatement();
        schemas = getSchemaByRunningCommand(stmt, catalog, "SHOW DATALAKES", "name");
        LightningTableResultSetBuilder dataLakeTableBuilder = new DataLakeTableBuilder();
        for (Object[] catalogSchema: schemas) {
            combinedRes.addRow(catalogSchema);
            tableBuilderMap.put(catalogSchema[0].toString(), dataLakeTableBuilder);
        }
        LightningUtils.closeJdbcStuffs(null, stmt, null);

        stmt = conn.createStatement();
        schemas = getHiveSchemaByRunningCommand(stmt, catalog, "LIST ALL HIVE METASTORE DATABASES LOCAL", "name");
        for (Object[] catalogSchema: schemas) {
            String dbName = catalogSchema[0].toString();
            String metaStoreName = catalogSchema[2].toString();
            // The metastore name is dropped from the visible row. It is kept only inside a
            // per-database HiveTableBuilder, so each Hive database gets its own builder instance.
            combinedRes.addRow(new Object[]{dbName, catalog});
            LightningTableResultSetBuilder builder = new HiveTableBuilder(metaStoreName);
            tableBuilderMap.put(dbName, builder);
        }
        LightningUtils.closeJdbcStuffs(null, stmt, null);

        stmt = conn.createStatement();
        schemas = getGlueSchemaByRunningCommand(stmt, catalog, "LIST ALL AWS GLUE METASTORE DATABASES LOCAL", "name");
        for (Object[] catalogSchema: schemas) {
            String dbName = catalogSchema[0].toString();
            String metaStoreName = catalogSchema[2].toString();
            combinedRes.addRow(new Object[]{dbName, catalog});
            LightningTableResultSetBuilder builder = new GlueTableBuilder(metaStoreName);
            tableBuilderMap.put(dbName, builder);
        }
        LightningUtils.closeJdbcStuffs(null, stmt, null);

        stmt = conn.createStatement();
        schemas = getSchemaByRunningCommand(stmt, catalog, "LIST PIPELINE CONTAINER", "name");
        LightningTableResultSetBuilder pipeLineBuilder = new PipeLineTableBuilder();
        for (Object[] catalogSchema: schemas) {
            combinedRes.addRow(catalogSchema);
            tableBuilderMap.put(catalogSchema[0].toString(), pipeLineBuilder);
        }
        LightningUtils.closeJdbcStuffs(null, stmt, null);

        stmt = conn.createStatement();
        // Streaming sources report their name in "source_name", not "name".
        schemas = getSchemaByRunningCommand(stmt, catalog, "SHOW STREAMING DATASOURCE", "source_name");
        LightningTableResultSetBuilder streamingTableBuilder = new StreamingTableBuilder();
        for (Object[] catalogSchema: schemas) {
            combinedRes.addRow(catalogSchema);
            tableBuilderMap.put(catalogSchema[0].toString(), streamingTableBuilder);
        }
        LightningUtils.closeJdbcStuffs(null, stmt, null);

        // Unity Catalog schemas are exposed as <alias>.<namespace>. Problems accessing
        // Unity Catalog must not break the whole catalog listing.
        try {
            registerUnityCatalogSchemas(conn, catalog, combinedRes, tableBuilderMap);
        } catch (SQLException e) {
        }

        // USL schemas are the entries of type "usl" found while walking the namespaces
        // from the root, up to MAX_NAMESPACE_DEPTH levels deep. Failures are ignored.
        try {
            collectUslNamespaces(conn, catalog, "", combinedRes,
                    new USLTableBuilder(), tableBuilderMap, 0);
        } catch (SQLException e) {
        }

        // add the PERMANENT VIEW schema
        // PERMANENT_VIEWS is always listed, even if no permanent view exists.
        combinedRes.addRow(new Object[]{PERMANENT_VIEW_SCHEMA_NAME, catalog});
        // Added last, so PERMANENT_VIEWS always appears and its builder replaces any same-named
        // schema from an earlier source.
        tableBuilderMap.put(PERMANENT_VIEW_SCHEMA_NAME, new PermanentViewBuilder());

        return combinedRes;
    }

    // Registers every Unity Catalog alias/namespace combination as a schema.
    // A failing alias is skipped.
    static void registerUnityCatalogSchemas(java.sql.Connection conn, String catalog,
                                            LightningQueryResultSet combinedRes,
                                            Map<String, LightningTableResultSetBuilder> tableBuilderMap) throws SQLException {
        // The aliases are read and the statement is closed before any per-alias query runs. This
        // way only one statement is open at a time. A failure here propagates to the caller.
        List<String> aliases = new ArrayList<>();
        Statement stmt = null;
        ResultSet rs = null;
        try {
            stmt = conn.createStatement();
            rs = stmt.executeQuery("SHOW UNITY CATALOG");
            while (rs.next()) {
                aliases.add(rs.getString("alias"));
            }
        } finally {
            LightningUtils.closeJdbcStuffs(null, stmt, rs);
        }

        // A single builder instance is registered for every Unity schema of every alias.
        LightningTableResultSetBuilder unityBuilder = new UnityCatalogTableBuilder();
        for (String alias: aliases) {
            try {
                collectUnityNamespaces(conn, catalog, alias, combinedRes, unityBuilder, tableBuilderMap);
            } catch (Exception e) {
            }
        }
    }

    // Resolves the namespaces under a Unity alias (level 1 only) and registers
    // each one as the schema <alias>.<namespace>.
    static void collectUnityNamespaces(java.sql.Connection conn, String catalog, String alias,
                                       LightningQueryResultSet combinedRes,
                                       LightningTableResultSetBuilder builder,
                                       Map<String, LightningTableResultSetBuilder> tableBuilderMap) throws SQLException {
        // Example: alias "uc1" with namespaces "sales" and "hr" registers "uc1.sales" and
        // "uc1.hr". The alias is inserted into the command text as is.
        List<String> namespaces = new ArrayList<>();
        Statement stmt = null;
        ResultSet rs = null;
        try {
            stmt = conn.createStatement();
            rs = stmt.executeQuery("SHOW UC NAMESPACES IN " + alias);
            while (rs.next()) {
                namespaces.add(rs.getString("namespace"));
            }
        } finally {
            LightningUtils.closeJdbcStuffs(null, stmt, rs);
        }

        for (String namespace: namespaces) {
            String schema = alias + "." + namespace;
            combinedRes.addRow(new Object[]{schema, catalog});
            tableBuilderMap.put(schema, builder);
        }
    }

    // Walks the namespace tree with SHOW NAMESPACES OR TABLES: without an object it lists
    // the root, and with "IN <namespace>" it lists the entries nested in that namespace.
    // Entries of type "usl" become schemas keyed by their full path; entries of type
    // "namespace" are recursed into. The depth limit guards against unbounded recursion.
    static void collectUslNamespaces(java.sql.Connection conn, String catalog, String namespacePath,
                                     LightningQueryResultSet combinedRes,
                                     LightningTableResultSetBuilder builder,
                                     Map<String, LightningTableResultSetBuilder> tableBuilderMap,
                                     int depth) throws SQLException {
        // The root is depth 0, so at most 21 levels (0 to 20) are queried. Deeper namespaces are
        // silently not listed.
        if (depth > MAX_NAMESPACE_DEPTH) {
            return;
        }
        // A null or empty path is the root, where the command is sent without an IN clause.
        boolean atRoot = namespacePath == null || namespacePath.isEmpty();

        // Children are buffered and the statement is closed before recursing, so open statements
        // do not pile up one per level.
        List<String[]> children = new ArrayList<>();
        Statement stmt = null;
        ResultSet rs = null;
        try {
            stmt = conn.createStatement();
            rs = stmt.executeQuery(atRoot ? SHOW_NAMESPACES_OR_TABLES
                    : SHOW_NAMESPACES_OR_TABLES + " IN " + namespacePath);
            while (rs.next()) {
                children.add(new String[]{rs.getString("name"), rs.getString("type")});
            }
        } finally {
            LightningUtils.closeJdbcStuffs(null, stmt, rs);
        }

        for (String[] child: children) {
            String name = child[0];
            String type = child[1];
            // Example: path "ns1" with child "sales" gives "ns1.sales". Entries whose type is
            // neither "usl" nor "namespace", such as "table", are ignored.
            String childPath = atRoot ? name : namespacePath + "." + name;
            if ("usl".equalsIgnoreCase(type)) {
                combinedRes.addRow(new Object[]{childPath, catalog});
                tableBuilderMap.put(childPath, builder);
            } else if ("namespace".equalsIgnoreCase(type)) {
                // A failing subtree is skipped and its siblings are still walked. A failure of the
                // root query reaches the caller instead.
                try {
                    collectUslNamespaces(conn, catalog, childPath, combinedRes, builder,
                            tableBuilderMap, depth + 1);
                } catch (Exception e) {
                }
            }
        }
    }

    @Override
    public synchronized ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types) throws SQLException {
        LightningQueryResultSet res = null;
        Connection conn = this.getConnection();

        // With no schema given, the schema list and builder map are rebuilt through getSchemas,
        // and every schema's tables are concatenated. Any builder error aborts the whole call.
        // A null pattern lists tables of every schema. Calling getSchemas here also refreshes the
        // builder map before the lookups.
        if (schemaPattern == null) {
            ResultSet schemaRes = null;
            try {
                List<LightningQueryResultSet> resultSets = new ArrayList<>();
                schemaRes = this.getSchemas(catalog, "%");
                while (schemaRes.next()) {
                    String schema = schemaRes.getString("TABLE_SCHEM");
                    // Every name returned by getSchemas was just put in the map, so the lookup
                    // finds a builder.
                    LightningTableResultSetBuilder resultSetBuilder = tableBuilderMap.get(schema);
                    LightningQueryResultSet rs = resultSetBuilder.buildResultSet(conn, schema, catalog, tableNamePattern, types);
                    resultSets.add(rs);
                }

                // combine the result set
                // getSchemas always returns PERMANENT_VIEWS, so this list is not empty here.
                if (!resultSets.isEmpty()) {
                    // All table builders share the same five-column layout, so the first one's
                    // schemas fit every merged set.
                    // The column layout is taken from the first result set and rows are appended
                    // unchecked, so all builders must emit the same column order.
                    res = new LightningQueryResultSet(resultSets.get(0).getFieldSchemas());
                    for (LightningQueryResultSet rs : resultSets) {
                        res.mergeResultSet(rs);
                    }
                }
            } catch (Exception e) {
                throw new SQLException(e.getMessage(), e);
            }
        } else {
            // schema name is provided, use the builder registered for it; populate the tableBuilderMap cache if it is empty
            if (this.tableBuilderMap.isEmpty()) {
                this.getSchemas();
            }
            // schemaPattern is used as an exact map key, not as a LIKE pattern. An unknown name
            // gives an empty result rather than an error. The map is only filled when it is empty,
            // so schemas created after the first listing stay unknown until getSchemas runs again.
            LightningTableResultSetBuilder resultSetBuilder = tableBuilderMap.get(schemaPattern);
            if (resultSetBuilder == null) {
                res = new LightningDatabaseTableBuilder().buildEmptyResultSet();
            } else {
                res = resultSetBuilder.buildResultSet(conn, schemaPattern, catalog, tableNamePattern, types);
            }
        }

        return res;
    }

    @Override
    public synchronized ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException {
        Connection conn = this.getConnection();

        // The patterns are joined literally, e.g. "sales" and "orders" give "sales.orders". All
        // columns are returned, whatever columnNamePattern is.
        // Example: schema "PERMANENT_VIEWS" and table "v1" give the qualifier
        // "PERMANENT_VIEWS.v1".
        String qualifier = schemaPattern + "." + tableNamePattern;

        // Any failure is reported as an empty column list, never as an exception.
        try {
            // A null schema applies no schema filter: the table is described in every schema
            // that getTables finds it in.
            if (schemaPattern == null) {
                LightningQueryResultSet res = new DescribeColumnBuilder().buildEmptyResultSet();
                ResultSet tables = getTables(catalog, null, tableNamePattern, null);
                while (tables.next()) {
                    res.mergeResultSet((LightningQueryResultSet) getColumns(catalog,
                            tables.getString("TABLE_SCHEM"), tables.getString("TABLE_NAME"), columnNamePattern));
                }
                return res;
            }
            return new DescribeColumnBuilder().buildResultSet(conn, qualifier, catalog, tableNamePattern, null);
        } catch (Exception e) {
            return new DescribeColumnBuilder().buildEmptyResultSet();
        }
    }

    @Override
    public ResultSet getTableTypes() throws SQLException {
        return new TableTypeBuilder().buildResultSet(null, null, null, null, null);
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
        // Reports that transactions are not supported.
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
        return "`";   // `field` is a valid SQL identifier, as DescribeColumnBuilder quotes it
    }

    @Override
    public String getExtraNameCharacters() throws SQLException {
        // The backtick is reported as allowed in unquoted identifiers.
        return "`";
    }

    /**
     * Registers a builder directly, without running any commands. A non-empty map also stops
     * getTables with a named schema from calling getSchemas.
     */
    @VisibleForTesting
    public void setSchemaForTest(String schema, LightningTableResultSetBuilder resultSetBuilder) {
        tableBuilderMap.put(schema, resultSetBuilder);
    }
}
