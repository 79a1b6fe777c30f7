package com.garrezo.lightning.jdbc;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import com.garrezo.lightning.stubs.LightningServerStub;
import org.apache.hive.org.apache.thrift.server.TServer;
import org.json.JSONObject;

/** Starts the stand-in servers of stubs/ in process, over the test catalog. */
final class StandIns {
    private StandIns() {
    }

    static JSONObject testCatalog() throws Exception {
        try (InputStream in = StandIns.class.getResourceAsStream("/test-catalog.json")) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** Serves the catalog on a free loopback port until the JVM ends, and returns the port. */
    static int startLightningServer(JSONObject catalog) throws Exception {
        ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        TServer server = LightningServerStub.newServer(catalog, socket);
        Thread thread = new Thread(server::serve, "lightning-stand-in");
        thread.setDaemon(true);
        thread.start();
        return socket.getLocalPort();
    }
}
