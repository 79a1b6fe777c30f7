/*
 * Runs clouddatafabric URLs end to end: the driver first asks a local REST server which address
 * serves a warehouse, then connects to a local Lightning server at that address. The @BeforeAll
 * setup starts both servers once. It maps warehouse wh1 of organisation acme to the Lightning port
 * and makes a generated certificate the JVM trust store so HTTPS lookups succeed. Each test builds
 * a URL whose host part names warehouse, organisation and REST host, then checks for a working
 * connection or the exception the lookup raises.
 */
package com.garrezo.lightning.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import com.garrezo.lightning.stubs.WarehouseRestStub;
import com.sun.net.httpserver.HttpServer;
import org.apache.hive.jdbc.JdbcUriParseException;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** clouddatafabric URLs, end to end through the REST and Lightning stand-ins. */
class CloudDataFabricConnectionTest {
    private static final String PREFIX = "jdbc:garrezo:clouddatafabric@";
    /**
     * Both ports are chosen by the OS because the servers bind port 0; they are read back after
     * start so URLs can name them.
     */
    private static int httpPort;
    private static int httpsPort;

    @BeforeAll
    static void startStandIns() throws Exception {
        JSONObject catalog = StandIns.testCatalog();
        int lightningPort = StandIns.startLightningServer(catalog);
        // The REST lookup answers with this host and port for wh1 in acme, which is how the driver
        // reaches the Lightning server.
        catalog.getJSONObject("warehouses").getJSONObject("acme").put("wh1", "localhost:" + lightningPort);

        // A self-signed RSA key for localhost, with a matching subject alternative name so
        // hostname checks pass, kept in a fresh temporary PKCS12 store.
        Path keyStore = Files.createTempDirectory("rest").resolve("rest.p12");
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "rest", "-keyalg", "RSA", "-validity", "2", "-dname", "CN=localhost",
                "-ext", "SAN=dns:localhost", "-storetype", "PKCS12", "-keystore", keyStore.toString(),
                "-storepass", "changeit").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        // The JVM-wide trust store is that same file, so the driver's HTTPS client accepts the
        // REST server's self-signed certificate.
        System.setProperty("javax.net.ssl.trustStore", keyStore.toString());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");

        httpPort = WarehouseRestStub.startHttp(catalog, 0).getAddress().getPort();
        httpsPort = WarehouseRestStub.startHttps(catalog, 0, keyStore, "changeit".toCharArray()).getAddress().getPort();
    }

    private static void assertConnectsToWarehouse(String url) throws SQLException {
        try (Connection connection = DriverManager.getConnection(url, "user", "secret")) {
            DatabaseMetaData metaData = connection.getMetaData();
            ResultSet catalogs = metaData.getCatalogs();
            assertTrue(catalogs.next());
            // The catalog reported is the warehouse name from the URL.
            assertEquals("wh1", catalogs.getString("TABLE_CAT"));
            assertTrue(metaData.getSchemas().next());
        }
    }

    @Test
    void connectsThroughHttpsAndHttp() throws SQLException {
        // Host wh1.acme.localhost splits into warehouse, organisation and REST host, and with
        // restPrefix present no extra label goes in front of localhost. The first lookup uses
        // HTTPS with no RestClient key, and the second uses plain HTTP.
        assertConnectsToWarehouse(PREFIX + "wh1.acme.localhost:" + httpsPort + "/;restPrefix=");
        assertConnectsToWarehouse(PREFIX + "wh1.acme.localhost:" + httpPort + "/;restPrefix=;RestClient=HTTP");
    }

    @Test
    void unknownWarehouseIsReported() {
        SQLException e = assertThrows(SQLException.class, () -> DriverManager.getConnection(
                PREFIX + "wh9.acme.localhost:" + httpsPort + "/;restPrefix=", "user", "secret"));
        // An unknown warehouse yields this fixed message rather than the HTTP status and body seen
        // in the next test.
        assertEquals("organisation id or dataware house does not exist", e.getMessage());
    }

    @Test
    void otherErrorStatusTakesTheIoPath() throws IOException {
        HttpServer failing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        failing.createContext("/", exchange -> {
            byte[] body = "warehouse service down".getBytes();
            exchange.sendResponseHeaders(500, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        failing.start();
        try {
            SQLException e = assertThrows(SQLException.class, () -> DriverManager.getConnection(PREFIX
                    + "wh1.acme.localhost:" + failing.getAddress().getPort() + "/;restPrefix=;RestClient=HTTP"));
            // LightningDriver.connect wraps the lookup's IOException, keeping it as the cause and
            // reusing its message.
            assertInstanceOf(IOException.class, e.getCause());
            assertEquals("http error code : 500,error message: warehouse service down", e.getMessage());
        } finally {
            failing.stop(0);
        }
    }

    @Test
    void httpsWithoutPortAsksPort443() throws Exception {
        // a proxy is told the REST host's port; nothing need listen on 443
        try (ServerSocket proxy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The JVM's HTTPS proxy settings send the lookup to this socket, which first receives
            // a CONNECT line naming the target host and port.
            System.setProperty("https.proxyHost", "localhost");
            System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));
            CompletableFuture<String> request = CompletableFuture.supplyAsync(() -> {
                // Accepts one connection on another thread and returns only the request line; no
                // reply is ever sent, so the driver's lookup fails.
                try (Socket socket = proxy.accept()) {
                    return new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
            assertThrows(SQLException.class,
                    () -> DriverManager.getConnection(PREFIX + "wh1.acme.example/;restPrefix=", "user", "secret"));
            // Host wh1.acme.example leaves example as the REST host, and with no port in the URL
            // the HTTPS lookup targets 443.
            assertEquals("CONNECT example:443 HTTP/1.1", request.get(10, TimeUnit.SECONDS));
        } finally {
            // Cleared so later tests in this JVM are not routed to the closed proxy.
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
        }
    }

    @Test
    void hostNeedsWarehouseOrganisationAndRestHost() {
        // A two-part host lacks the REST host. The exception type shows acceptsURL took the URL
        // and parameter parsing then rejected it, because a refused URL would give DriverManager's
        // no-suitable-driver SQLException instead.
        assertThrows(JdbcUriParseException.class,
                () -> DriverManager.getConnection(PREFIX + "wh1.localhost:" + httpPort + "/;RestClient=HTTP"));
    }

    @Test
    void restHostRules() throws SQLException {
        // a given prefix goes in front: "127" and "0.0.1" ask 127.0.0.1
        assertConnectsToWarehouse(PREFIX + "wh1.acme.0.0.1:" + httpPort + "/;restPrefix=127;RestClient=HTTP");

        // without one, "rest" goes in front
        SQLException e = assertThrows(SQLException.class, () -> DriverManager.getConnection(
                PREFIX + "wh1.acme.localhost:" + httpPort + "/;RestClient=HTTP"));
        // The name rest.localhost does not resolve, so the UnknownHostException, whose message is
        // the host name, is wrapped as in the 500 case.
        assertInstanceOf(UnknownHostException.class, e.getCause());
        assertEquals("rest.localhost", e.getMessage());

        // unless the JVM says so; the REST port may come from the JVM too
        System.setProperty(LightningUrlParser.DISABLE_PREPEND_REST_PREFIX_ENV, "yes");
        // With the REST port taken from this property, the URL can leave out its port.
        System.setProperty(LightningUrlParser.DEFAULT_PORT_THUNDERSTORM_RESTFUL_ENV, String.valueOf(httpPort));
        try {
            assertConnectsToWarehouse(PREFIX + "wh1.acme.localhost/;RestClient=HTTP");
        } finally {
            // Cleared in finally so other tests keep the default host rules even if this
            // connection fails.
            System.clearProperty(LightningUrlParser.DISABLE_PREPEND_REST_PREFIX_ENV);
            System.clearProperty(LightningUrlParser.DEFAULT_PORT_THUNDERSTORM_RESTFUL_ENV);
        }
    }
}
