/*
 * Stand-in for the REST service that tells the host and port of an organisation's warehouse, which
 * can't be had here. It answers from the "warehouses" section of the same JSON catalog as the
 * Lightning stand-in: {"<organisation>": {"<warehouse>": "<host>:<port>"}}.
 *   HTTP:  GET /warehouse_endpoint/<organisation>/<warehouse>
 *   HTTPS: GET /<organisation>/<warehouse>, with the certificate of a PKCS12 key store given at start
 * Both answer {"host": "...", "port": ...}, or 404 for an unknown organisation or warehouse.
 *
 * Start: java -cp ... com.garrezo.lightning.stubs.WarehouseRestStub <catalog.json> <http port>
 *        [<https port> <keystore.p12> <store password>]
 */
package com.garrezo.lightning.stubs;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import org.json.JSONObject;

public class WarehouseRestStub {
    public static void main(String[] args) throws Exception {
        JSONObject catalog = new JSONObject(Files.readString(Path.of(args[0])));
        HttpServer http = startHttp(catalog, Integer.parseInt(args[1]));
        System.out.println("Warehouse REST stand-in serving HTTP on localhost:" + http.getAddress().getPort());
        if (args.length >= 5) {
            HttpsServer https = startHttps(catalog, Integer.parseInt(args[2]), Path.of(args[3]), args[4].toCharArray());
            System.out.println("Warehouse REST stand-in serving HTTPS on localhost:" + https.getAddress().getPort());
        }
    }

    /** Serves /warehouse_endpoint/... on a loopback port; 0 takes a free one. */
    public static HttpServer startHttp(JSONObject catalog, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        return start(server, "/warehouse_endpoint/", catalog);
    }

    /** Serves /... over TLS on a loopback port; 0 takes a free one. */
    public static HttpsServer startHttps(JSONObject catalog, int port, Path keyStore, char[] password)
            throws IOException, GeneralSecurityException {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore.toFile())) {
            store.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(store, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        return start(server, "/", catalog);
    }

    private static <T extends HttpServer> T start(T server, String prefix, JSONObject catalog) {
        server.createContext(prefix, exchange -> answer(exchange, prefix, catalog));
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, String prefix, JSONObject catalog) throws IOException {
        String[] names = exchange.getRequestURI().getPath().substring(prefix.length()).split("/");
        JSONObject warehouses = catalog.optJSONObject("warehouses");
        JSONObject organisation = warehouses == null ? null : warehouses.optJSONObject(names[0]);
        String endpoint = organisation == null || names.length != 2 ? null : organisation.optString(names[1], null);
        int status = 404;
        String body = "{\"error\": \"unknown organisation or warehouse\"}";
        if (endpoint != null) {
            int colon = endpoint.lastIndexOf(':');
            status = 200;
            body = new JSONObject().put("host", endpoint.substring(0, colon))
                    .put("port", Integer.parseInt(endpoint.substring(colon + 1))).toString();
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
