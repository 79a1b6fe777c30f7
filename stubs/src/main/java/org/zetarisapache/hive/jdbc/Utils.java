/*
 * Stand-in for the maker's relocated Hive JDBC client (org.zetarisapache.hive.jdbc), which can't be had.
 * It hands on to Apache Hive JDBC 3.1.3 and adds only what the driver calls.
 */
package org.zetarisapache.hive.jdbc;

public class Utils {
    public static class JdbcConnectionParams extends org.apache.hive.jdbc.Utils.JdbcConnectionParams {
        /** Apache keeps one authority string; the list is kept as Apache's comma-separated form. */
        public void setSuppliedAuthorityList(String[] authorityList) {
            setSuppliedURLAuthority(String.join(",", authorityList));
        }
    }
}
