/*
 * Stand-in for the maker's relocated Hive JDBC client (org.zetarisapache.hive.jdbc), which can't be had.
 * It hands on to Apache Hive JDBC 3.1.3.
 */
package org.zetarisapache.hive.jdbc;

import org.apache.hive.service.rpc.thrift.TCLIService;
import org.apache.hive.service.rpc.thrift.TSessionHandle;

public class HiveDatabaseMetaData extends org.apache.hive.jdbc.HiveDatabaseMetaData {
    public HiveDatabaseMetaData(HiveConnection connection, TCLIService.Iface client, TSessionHandle sessHandle) {
        super(connection, client, sessHandle);
    }
}
