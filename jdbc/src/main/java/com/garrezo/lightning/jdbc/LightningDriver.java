package com.garrezo.lightning.jdbc;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.logging.Logger;

import org.apache.hive.jdbc.JdbcUriParseException;

/**
 * The JDBC entry point for jdbc:garrezo:lightning@ and jdbc:garrezo:clouddatafabric@ URLs. It
 * registers itself with DriverManager when the class is loaded.
 */
public class LightningDriver implements Driver {
    static {
        try {
            DriverManager.registerDriver(new LightningDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        // JDBC asks a driver to answer null for a URL that another driver may take.
        if (!acceptsURL(url)) {
            return null;
        }
        LightningUrlParser.JDBC_URL_TYPE urlType = LightningUrlParser.getURLType(url);
        try {
            return new LightningConnection(urlType, url, info, LightningUrlParser.genConnectionParam(url, urlType));
        } catch (IOException e) {
            // the REST lookup of a clouddatafabric endpoint failed
            throw new SQLException(e.getMessage(), e);
        }
    }

    @Override
    public boolean acceptsURL(String url) {
        try {
            LightningUrlParser.getURLType(url);
            return true;
        } catch (JdbcUriParseException e) {
            return false;
        }
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return getMajorDriverVersion();
    }

    @Override
    public int getMinorVersion() {
        return getMinorDriverVersion();
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException("Method not supported");
    }

    public static int getMajorDriverVersion() {
        return getDriverVersionPart(0);
    }

    public static int getMinorDriverVersion() {
        return getDriverVersionPart(1);
    }

    /**
     * A dot-separated part of the jar's Implementation-Version, e.g. 1 and 0 of "1.0.0", or -1
     * when the version is unknown.
     */
    private static int getDriverVersionPart(int index) {
        try {
            String[] parts = fetchManifestAttribute(Attributes.Name.IMPLEMENTATION_VERSION).split("[.-]");
            return Integer.parseInt(parts[index]);
        } catch (SQLException | RuntimeException e) {
            return -1;
        }
    }

    /**
     * Reads a main attribute from the manifest of the jar that holds the driver.
     */
    public static String fetchManifestAttribute(Attributes.Name attributeName) throws SQLException {
        String value = null;
        try (JarFile jar = new JarFile(new File(
                LightningDriver.class.getProtectionDomain().getCodeSource().getLocation().toURI()))) {
            Manifest manifest = jar.getManifest();
            if (manifest != null) {
                value = manifest.getMainAttributes().getValue(attributeName);
            }
        } catch (IOException | URISyntaxException e) {
            throw new SQLException("Cannot read the driver's manifest: " + e.getMessage(), e);
        }
        if (value == null) {
            throw new SQLException("The driver's manifest has no " + attributeName);
        }
        return value;
    }
}
