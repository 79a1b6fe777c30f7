package com.garrezo.lightning.jdbc;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.Properties;

import org.apache.hive.jdbc.HiveConnection;
import org.apache.hive.jdbc.Utils;

public class LightningConnection extends HiveConnection {

    private String catalogType;
    private String catalog;

    public LightningConnection(String uri, Properties info, Utils.JdbcConnectionParams params) throws SQLException {
        super(uri, info, params);
        // catalogType comes from the hive variable lightning_catalogtype, and catalog is the
        // database name in the connection URL.
        this.catalogType = (String) params.getHiveVars().get("lightning_catalogtype");
        this.catalog = params.getDbName();
    }

    @Override
    public DatabaseMetaData getMetaData() throws SQLException {
        if (isClosed()) {
            throw new SQLException("Connection is closed");
        }
        // Each call builds a new metadata object, so its schema-to-builder map starts empty every
        // time.
        return new LightningDatabaseMetaData(this, client, sessHandle, catalogType, catalog);
    }
}
