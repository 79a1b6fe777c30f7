/*
 * Extends HiveConnection so that each connection also carries its URL type, plus a catalog type
 * and catalog name read from the connection parameters. Commit and rollback only log a warning.
 * getMetaData reads two superclass fields and passes them, with the stored catalog values, to a
 * new LightningDatabaseMetaData, which uses that catalog for its listings.
 */
package com.garrezo.lightning.jdbc;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.Properties;

import org.apache.hive.service.rpc.thrift.TCLIService;
import org.apache.hive.service.rpc.thrift.TSessionHandle;
import org.zetarisapache.hive.jdbc.HiveConnection;
import org.zetarisapache.hive.jdbc.Utils;

public class LightningConnection extends HiveConnection {
    private String catalogType = null;
    private String catalog = null;

    private LightningUrlParser.JDBC_URL_TYPE urlType;

    public LightningConnection(LightningUrlParser.JDBC_URL_TYPE urlType,
                               String uri, Properties info, Utils.JdbcConnectionParams connParam) throws SQLException {
        super(uri, info, connParam);
        this.urlType = urlType;
        // catalogType comes from the hive variable lightning_catalogtype, and catalog is the
        // database name in the connection URL.
        catalogType = connParam.getHiveVars().get(LightningUrlParser.CATALOGUE_TYPE);
        catalog = connParam.getDbName();
    }

    /**
     * Only logs a warning and returns, so nothing is rolled back and no exception reaches the
     * caller.
     */
    public void rollback() throws SQLException {
        LOG.warn("Roll back is not supported, ignore it");
    }

    public void commit() throws SQLException {
        LOG.warn("commit is not supported, ignore it");
    }

    public LightningUrlParser.JDBC_URL_TYPE getUrlType() {
        return this.urlType;
    }

    @Override
    public DatabaseMetaData getMetaData() throws SQLException {
        if (this.isClosed()) {
            throw new SQLException("Connection is closed");
        } else {
            // Each call builds a new metadata object, so its schema-to-builder map starts empty every
            // time.
            try {
                // The superclass fields named client and sessHandle are read through
                // LightningUtils.getSuperField, and a failed lookup or cast surfaces as an
                // SQLException.
                TCLIService.Iface client = (TCLIService.Iface)LightningUtils.getSuperField(this, "client");
                TSessionHandle sessHandle = (TSessionHandle)LightningUtils.getSuperField(this, "sessHandle");
                return new LightningDatabaseMetaData(this,client, sessHandle,
                        this.catalogType,this.catalog);
            } catch (Exception e) {
                throw new SQLException(e);
            }
        }
    }
}
