package com.garrezo.lightning.jdbc;

/**
 * A host and port: one read from a JDBC URL, or a warehouse endpoint answered by the REST service.
 */
public class LightningConnectionDetail {
    private final String host;
    private final int port;

    public LightningConnectionDetail(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getHostPortString() {
        return host + ":" + port;
    }
}
