/*
 * Stand-in for the Lightning server, which can't be had here. It speaks the HiveServer2 Thrift
 * protocol on a loopback port and answers the Lightning commands that the driver sends, each
 * computed from a JSON catalog file (stubs/catalog.json; the README gives its format). Sign-in is
 * not rebuilt: SASL PLAIN with any user and password passes.
 *
 * Start: java -cp ... com.garrezo.lightning.stubs.LightningServerStub <catalog.json> <port>
 */
package com.garrezo.lightning.stubs;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Security;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.security.auth.callback.Callback;
import javax.security.sasl.AuthorizeCallback;

import org.apache.hive.org.apache.thrift.TException;
import org.apache.hive.org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.hive.org.apache.thrift.server.TServer;
import org.apache.hive.org.apache.thrift.server.TThreadPoolServer;
import org.apache.hive.org.apache.thrift.transport.TSaslServerTransport;
import org.apache.hive.org.apache.thrift.transport.TServerSocket;
import org.apache.hive.service.auth.PlainSaslServer;
import org.apache.hive.service.cli.RowSet;
import org.apache.hive.service.cli.RowSetFactory;
import org.apache.hive.service.cli.TableSchema;
import org.apache.hive.service.rpc.thrift.*;
import org.json.JSONArray;
import org.json.JSONObject;

public class LightningServerStub implements TCLIService.Iface {
    /** A command's answer: string columns, and rows that are sent on the first fetch only. */
    private static class Result {
        final TableSchema schema = new TableSchema();
        final List<Object[]> rows = new ArrayList<>();
        boolean fetched;

        Result(String... columns) {
            for (String column : columns) {
                schema.addStringColumn(column, "");
            }
        }

        Result add(Object... row) {
            rows.add(row);
            return this;
        }
    }

    /**
     * Sections whose entries hold a list of table names: the command that lists the entries, the
     * command that lists one entry's tables, the section, and the column that names an entry.
     */
    private static final String[][] LISTINGS = {
        {"SHOW LIGHTNING DATABASES", "SHOW LIGHTNING TABLES", "lightning_databases", "name"},
        {"SHOW DATAMARTS", "SHOW DATAMART TABLES", "datamarts", "name"},
        {"SHOW DATALAKES", "SHOW DATALAKE TABLES", "datalakes", "name"},
        {"LIST PIPELINE CONTAINER", "LIST PIPELINE CONTAINER TABLES", "pipeline_containers", "name"},
        {"SHOW STREAMING DATASOURCE", "SHOW STREAMING DATASOURCE TABLES", "streaming_datasources", "source_name"},
    };

    /** Backtick-quoted text, where a doubled backtick stands for one. */
    private static final Pattern QUOTED = Pattern.compile("`((?:[^`]|``)*)`");
    /** One name, and a dotted path of names; any part may be quoted. */
    private static final String NAME = "((?:`(?:[^`]|``)*`|[^\\s.`])+)";
    private static final String PATH = "((?:`(?:[^`]|``)*`|[^\\s`])+)";

    private final JSONObject catalog;
    private final Map<ByteBuffer, Result> operations = new ConcurrentHashMap<>();
    private volatile TProtocolVersion protocol = TProtocolVersion.HIVE_CLI_SERVICE_PROTOCOL_V10;

    public LightningServerStub(JSONObject catalog) {
        this.catalog = catalog;
    }

    public static void main(String[] args) throws Exception {
        JSONObject catalog = new JSONObject(Files.readString(Path.of(args[0])));
        ServerSocket socket = new ServerSocket(Integer.parseInt(args[1]), 50, InetAddress.getLoopbackAddress());
        System.out.println("Lightning stand-in serving " + args[0] + " on localhost:" + socket.getLocalPort());
        newServer(catalog, socket).serve();
    }

    /** A server over the given socket; serve() runs it until stop(). */
    public static TServer newServer(JSONObject catalog, ServerSocket socket) throws TException {
        // The JDK has no PLAIN SASL server; Hive's provider has one.
        Security.addProvider(new PlainSaslServer.SaslPlainProvider());
        TSaslServerTransport.Factory saslFactory = new TSaslServerTransport.Factory();
        saslFactory.addServerDefinition("PLAIN", "NONE", null, new HashMap<>(), callbacks -> {
            for (Callback callback : callbacks) {
                if (callback instanceof AuthorizeCallback) {
                    ((AuthorizeCallback) callback).setAuthorized(true);
                }
            }
        });
        return new TThreadPoolServer(new TThreadPoolServer.Args(new TServerSocket(socket))
                .processor(new TCLIService.Processor<>(new LightningServerStub(catalog)))
                .transportFactory(saslFactory)
                .protocolFactory(new TBinaryProtocol.Factory(true, true)));
    }

    private static THandleIdentifier newHandleIdentifier() {
        return new THandleIdentifier(randomBytes(), randomBytes());
    }

    private static ByteBuffer randomBytes() {
        UUID id = UUID.randomUUID();
        return ByteBuffer.allocate(16).putLong(id.getMostSignificantBits()).putLong(id.getLeastSignificantBits()).flip();
    }

    /** Operations are kept under their handle's guid. */
    private static ByteBuffer operationKey(TOperationHandle handle) {
        return ByteBuffer.wrap(handle.getOperationId().getGuid());
    }

    private static TStatus success() {
        return new TStatus(TStatusCode.SUCCESS_STATUS);
    }

    private static TStatus error(String message) {
        TStatus status = new TStatus(TStatusCode.ERROR_STATUS);
        status.setErrorMessage(message);
        return status;
    }

    private Result operation(TOperationHandle handle) throws TException {
        Result result = operations.get(operationKey(handle));
        if (result == null) {
            throw new TException("Unknown operation");
        }
        return result;
    }

    @Override
    public TOpenSessionResp OpenSession(TOpenSessionReq req) {
        // The client's protocol version is echoed back as is, where HiveServer2 answers the lower
        // of its own and the client's; it is also kept in one field for all sessions, so row sets
        // follow the most recently opened session.
        protocol = req.getClient_protocol();
        TOpenSessionResp resp = new TOpenSessionResp(success(), protocol);
        resp.setSessionHandle(new TSessionHandle(newHandleIdentifier()));
        resp.setConfiguration(new HashMap<>());
        return resp;
    }

    @Override
    public TCloseSessionResp CloseSession(TCloseSessionReq req) {
        return new TCloseSessionResp(success());
    }

    @Override
    public TGetInfoResp GetInfo(TGetInfoReq req) {
        switch (req.getInfoType()) {
            case CLI_DBMS_NAME:
                return new TGetInfoResp(success(), TGetInfoValue.stringValue("Lightning stand-in"));
            case CLI_DBMS_VER:
                return new TGetInfoResp(success(), TGetInfoValue.stringValue("1.0"));
            default:
                return new TGetInfoResp(error("Unsupported info type " + req.getInfoType()), TGetInfoValue.stringValue(""));
        }
    }

    @Override
    public TExecuteStatementResp ExecuteStatement(TExecuteStatementReq req) {
        Result result;
        try {
            result = answer(req.getStatement());
        } catch (RuntimeException e) {
            return new TExecuteStatementResp(error(e.getMessage()));
        }
        TOperationHandle handle = new TOperationHandle(newHandleIdentifier(), TOperationType.EXECUTE_STATEMENT, true);
        operations.put(operationKey(handle), result);
        TExecuteStatementResp resp = new TExecuteStatementResp(success());
        resp.setOperationHandle(handle);
        return resp;
    }

    @Override
    public TGetOperationStatusResp GetOperationStatus(TGetOperationStatusReq req) throws TException {
        operation(req.getOperationHandle());
        TGetOperationStatusResp resp = new TGetOperationStatusResp(success());
        // Every known operation reports FINISHED with a result set at once, because its rows were
        // built inside ExecuteStatement; HiveServer2 can also report pending or running states for
        // operations it runs in the background.
        resp.setOperationState(TOperationState.FINISHED_STATE);
        resp.setHasResultSet(true);
        return resp;
    }

    @Override
    public TCloseOperationResp CloseOperation(TCloseOperationReq req) {
        operations.remove(operationKey(req.getOperationHandle()));
        return new TCloseOperationResp(success());
    }

    @Override
    public TGetResultSetMetadataResp GetResultSetMetadata(TGetResultSetMetadataReq req) throws TException {
        TGetResultSetMetadataResp resp = new TGetResultSetMetadataResp(success());
        resp.setSchema(operation(req.getOperationHandle()).schema.toTTableSchema());
        return resp;
    }

    @Override
    public TFetchResultsResp FetchResults(TFetchResultsReq req) throws TException {
        Result result = operation(req.getOperationHandle());
        // The request's maxRows and fetch orientation are ignored: every row goes out on the first
        // results fetch, with hasMoreRows false, and FETCH_FIRST does not rewind. HiveServer2
        // returns at most maxRows per fetch and can rewind.
        RowSet rowSet = RowSetFactory.create(result.schema, protocol, false);
        // fetch type 1 asks for the query log, which is empty here
        if (req.getFetchType() == 0 && !result.fetched) {
            result.fetched = true;
            result.rows.forEach(rowSet::addRow);
        }
        TFetchResultsResp resp = new TFetchResultsResp(success());
        resp.setResults(rowSet.toTRowSet());
        resp.setHasMoreRows(false);
        return resp;
    }

    /** Runs one Lightning command against the catalog. Keywords may come in any case. */
    private Result answer(String statement) {
        String command = statement.trim().replaceAll("\\s+", " ");
        String[] a;
        if (parse(command, "SHOW DATASOURCES") != null) {
            return names(section("datasources"), "name");
        }
        if ((a = parse(command, "SHOW DATASOURCE TABLES " + NAME)) != null) {
            return pairs(child(section("datasources"), a[0]), "name", "relation");
        }
        for (String[] listing : LISTINGS) {
            if (parse(command, listing[0]) != null) {
                return names(section(listing[2]), listing[3]);
            }
            if ((a = parse(command, listing[1] + " " + NAME)) != null) {
                return names(child(section(listing[2]), a[0]), "name");
            }
        }
        if ((a = parse(command, "LIST ALL (HIVE|AWS GLUE) METASTORE DATABASES LOCAL")) != null) {
            JSONObject metastores = section(metastoreSection(a[0]));
            Result result = new Result("name", "metastore");
            for (String metastore : new TreeSet<>(metastores.keySet())) {
                for (String db : new TreeSet<>(metastores.getJSONObject(metastore).keySet())) {
                    result.add(db, metastore);
                }
            }
            return result;
        }
        if ((a = parse(command, "LIST (HIVE|AWS GLUE) METASTORE TABLES LOCAL " + NAME + "\\." + NAME)) != null) {
            return names(child(child(section(metastoreSection(a[0])), a[1]), a[2]), "table");
        }
        if (parse(command, "SHOW UNITY CATALOG") != null) {
            return names(section("unity_catalogs"), "alias");
        }
        if ((a = parse(command, "SHOW UC NAMESPACES IN " + NAME)) != null) {
            return names(child(section("unity_catalogs"), a[0]), "namespace");
        }
        if ((a = parse(command, "SHOW UC TABLES IN " + NAME + "\\." + NAME)) != null) {
            return names(child(child(section("unity_catalogs"), a[0]), a[1]), "tableName");
        }
        if ((a = parse(command, "SHOW NAMESPACES OR TABLES(?: IN " + PATH + ")?")) != null) {
            return namespaceEntries(a[0]);
        }
        if (parse(command, "SHOW PERMANENT VIEWS") != null) {
            return pairs(section("permanent_views"), "name", "relation");
        }
        if ((a = parse(command, "DESC " + PATH)) != null) {
            return describe(a[0]);
        }
        throw new IllegalArgumentException("Unknown command: " + statement);
    }

    /** The groups of the command, quoted names unquoted, when it matches the pattern; else null. */
    private static String[] parse(String command, String regex) {
        Matcher matcher = Pattern.compile(regex, Pattern.CASE_INSENSITIVE).matcher(command);
        if (!matcher.matches()) {
            return null;
        }
        String[] groups = new String[matcher.groupCount()];
        for (int i = 0; i < groups.length; i++) {
            String group = matcher.group(i + 1);
            groups[i] = group == null ? null : QUOTED.matcher(group)
                    .replaceAll(part -> Matcher.quoteReplacement(part.group(1).replace("``", "`")));
        }
        return groups;
    }

    private static String metastoreSection(String kind) {
        return kind.equalsIgnoreCase("HIVE") ? "hive_metastores" : "glue_metastores";
    }

    /** A missing section is empty. */
    private JSONObject section(String name) {
        JSONObject section = catalog.optJSONObject(name);
        return section == null ? new JSONObject() : section;
    }

    private static Object child(Object parent, String name) {
        if (!(parent instanceof JSONObject) || !((JSONObject) parent).has(name)) {
            throw new IllegalArgumentException("Unknown schema or table: " + name);
        }
        return ((JSONObject) parent).get(name);
    }

    /** One row per key of an object, or per element of an array. */
    private static Result names(Object node, String column) {
        Result result = new Result(column);
        if (node instanceof JSONObject) {
            new TreeSet<>(((JSONObject) node).keySet()).forEach(result::add);
        } else if (node instanceof JSONArray) {
            ((JSONArray) node).forEach(name -> result.add(name.toString()));
        } else {
            throw new IllegalArgumentException("Not a schema: " + node);
        }
        return result;
    }

    /** One row per key of an object, with its value beside it. */
    private static Result pairs(Object node, String keyColumn, String valueColumn) {
        Result result = new Result(keyColumn, valueColumn);
        JSONObject object = (JSONObject) node;
        for (String key : new TreeSet<>(object.keySet())) {
            result.add(key, object.get(key).toString());
        }
        return result;
    }

    /**
     * A namespace lists its child namespaces and usls; a usl lists its tables. A null path is the
     * root.
     */
    private Result namespaceEntries(String path) {
        Object node = section("namespaces");
        if (path != null) {
            for (String name : path.split("\\.")) {
                node = child(node, name);
            }
        }
        Result result = new Result("name", "type");
        if (node instanceof JSONObject) {
            JSONObject namespace = (JSONObject) node;
            for (String name : new TreeSet<>(namespace.keySet())) {
                result.add(name, namespace.get(name) instanceof JSONObject ? "namespace" : "usl");
            }
        } else {
            ((JSONArray) node).forEach(table -> result.add(table.toString(), "table"));
        }
        return result;
    }

    /** DESC of a schema.table, or of a permanent view's bare name. */
    private Result describe(String qualifiedName) {
        JSONArray columns = (JSONArray) child(section("columns"), qualifiedName);
        Result result = new Result("col_name", "data_type", "comment");
        for (int i = 0; i < columns.length(); i++) {
            JSONArray column = columns.getJSONArray(i);
            result.add(column.getString(0), column.getString(1), column.isNull(2) ? null : column.getString(2));
        }
        return result;
    }

    private static TException unsupported() {
        return new TException("Not supported by the Lightning stand-in");
    }

    /**
     * These calls fail with a TException, which reaches the client as a failed call rather than as
     * a response carrying an error status, as HiveServer2 gives for the metadata requests it
     * serves.
     */
    @Override
    public TGetTypeInfoResp GetTypeInfo(TGetTypeInfoReq req) throws TException {
        throw unsupported();
    }

    @Override
    public TGetCatalogsResp GetCatalogs(TGetCatalogsReq req) throws TException {
        throw unsupported();
    }

    @Override
    public TGetSchemasResp GetSchemas(TGetSchemasReq req) throws TException {
        throw unsupported();
    }

    @Override
    public TGetTablesResp GetTables(TGetTablesReq req) throws TException {
        throw unsupported();
    }

    @Override
    public TGetTableTypesResp GetTableTypes(TGetTableTypesReq req) throws TException {
        throw unsupported();
    }

    @Override
    public TGetColumnsResp GetColumns(TGetColumnsReq req) throws TException {
        throw unsupported();
    }

    @Override
    public TGetFunctionsResp GetFunctions(TGetFunctionsReq req) throws TException {
        throw unsupported();
    }

    @Override
    public TGetPrimaryKeysResp GetPrimaryKeys(TGetPrimaryKeysReq req) throws TException {
        throw unsupported();
    }

    @Override
    public TGetCrossReferenceResp GetCrossReference(TGetCrossReferenceReq req) throws TException {
        throw unsupported();
    }

    @Override
    public TCancelOperationResp CancelOperation(TCancelOperationReq req) throws TException {
        throw unsupported();
    }

    @Override
    public TGetDelegationTokenResp GetDelegationToken(TGetDelegationTokenReq req) throws TException {
        throw unsupported();
    }

    @Override
    public TCancelDelegationTokenResp CancelDelegationToken(TCancelDelegationTokenReq req) throws TException {
        throw unsupported();
    }

    @Override
    public TRenewDelegationTokenResp RenewDelegationToken(TRenewDelegationTokenReq req) throws TException {
        throw unsupported();
    }

    @Override
    public TGetQueryIdResp GetQueryId(TGetQueryIdReq req) throws TException {
        throw unsupported();
    }

    @Override
    public TSetClientInfoResp SetClientInfo(TSetClientInfoReq req) throws TException {
        throw unsupported();
    }
}
