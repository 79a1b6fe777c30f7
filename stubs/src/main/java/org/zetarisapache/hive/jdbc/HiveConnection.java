/*
 * Stand-in for the maker's relocated Hive JDBC client (org.zetarisapache.hive.jdbc), which can't be had.
 * It hands on to Apache Hive JDBC 3.1.3, whose only public constructor parses a jdbc:hive2:// URL.
 */
package org.zetarisapache.hive.jdbc;

import java.sql.SQLException;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

public class HiveConnection extends org.apache.hive.jdbc.HiveConnection {
    public HiveConnection(String uri, Properties info, Utils.JdbcConnectionParams connParams) throws SQLException {
        // jdbc:hive2://host:port/db;<session vars>#<hive vars>, so that every var reaches the server
        super("jdbc:hive2://" + connParams.getHost() + ":" + connParams.getPort() + "/" + connParams.getDbName()
                + joinVars(";", connParams.getSessionVars()) + joinVars("#", connParams.getHiveVars()), info);
    }

    private static String joinVars(String prefix, Map<String, String> vars) {
        return vars.isEmpty() ? "" : vars.entrySet().stream()
                .map(var -> var.getKey() + "=" + var.getValue()).collect(Collectors.joining(";", prefix, ""));
    }
}
