/*
 * Stand-in for the maker's relocated Hive JDBC client (org.zetarisapache.hive.jdbc), which can't be had.
 * It hands on to Apache Hive JDBC 3.1.3.
 */
package org.zetarisapache.hive.jdbc;

public abstract class HiveBaseResultSet extends org.apache.hive.jdbc.HiveBaseResultSet {
}
