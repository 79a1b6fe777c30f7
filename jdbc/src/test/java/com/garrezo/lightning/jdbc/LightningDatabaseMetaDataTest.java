/*
 * Checks the DatabaseMetaData answers built from commands sent to a local Lightning server loaded
 * with StandIns.testCatalog, plus a few Connection basics. One connection is opened in @BeforeAll
 * through a lightning URL whose database is default. Every test shares it, and @AfterAll closes
 * it. The expected lists therefore depend on that catalog's contents and on the order in which the
 * driver queries each kind of schema.
 */
package com.garrezo.lightning.jdbc;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The metadata jobs, end to end through DriverManager and the Lightning stand-in. */
class LightningDatabaseMetaDataTest {
    private static Connection connection;
    private static DatabaseMetaData metaData;

    @BeforeAll
    static void connect() throws Exception {
        int port = StandIns.startLightningServer(StandIns.testCatalog());
        connection = DriverManager.getConnection("jdbc:garrezo:lightning@localhost:" + port + "/default", "user", "secret");
        metaData = connection.getMetaData();
    }

    @AfterAll
    static void close() throws SQLException {
        connection.close();
    }

    /** Each row's named columns, joined with '|'. */
    private static List<String> rows(ResultSet rs, String... columns) throws SQLException {
        // Reads labels with getString and walks the result set to its end without closing it; an
        // empty result gives an empty list.
        List<String> rows = new ArrayList<>();
        while (rs.next()) {
            List<String> values = new ArrayList<>();
            for (String column : columns) {
                values.add(rs.getString(column));
            }
            rows.add(String.join("|", values));
        }
        return rows;
    }

    @Test
    void getCatalogsGivesTheUrlDatabase() throws SQLException {
        // The catalog is the database named at the end of the URL.
        assertEquals(List.of("default"), rows(metaData.getCatalogs(), "TABLE_CAT"));
    }

    @Test
    void getSchemasListsEveryKind() throws SQLException {
        // The order matches the REMARKS of the next test: each kind of schema in turn, ending with
        // the PERMANENT_VIEWS pseudo-schema.
        assertEquals(List.of("web shop", "db1", "mart 1", "lake1", "hivedb", "gluedb", "pipe1", "stream1",
                        "uc1.sales", "ns1.inner.usl1", "PERMANENT_VIEWS"),
                rows(metaData.getSchemas(), "TABLE_SCHEM"));
    }

    // "web shop" and "mart 1" reach the server only as quoted names
    @Test
    void getTablesWithoutSchemaRunsEveryBuilder() throws SQLException {
        // REMARKS names the command family behind each row; for pipe1 and stream1 it is the second
        // constructor argument of PipeLineTableBuilder and StreamingTableBuilder, while the hivedb
        // and gluedb rows end with hms1 and glue1 instead.
        assertEquals(List.of(
                        "web shop|active_customers|VIEW|TABLES IN DATA SOURCE",
                        "web shop|customers|TABLE|TABLES IN DATA SOURCE",
                        "db1|sales|TABLE|TABLES IN DATABASE",
                        "mart 1|ledger|TABLE|TABLES IN DATA MART",
                        "lake1|clicks|TABLE|TABLES IN DATA LAKE",
                        "hivedb|facts|TABLE|TABLES IN hms1",
                        "gluedb|refunds|TABLE|TABLES IN glue1",
                        "pipe1|orders_stream|TABLE|TABLES IN PIPELINE CONTAINER",
                        "stream1|page_views|TABLE|TABLES IN STREAMING DATASOURCE",
                        "uc1.sales|orders|TABLE|TABLES IN UNITY CATALOG",
                        "ns1.inner.usl1|routes|TABLE|TABLES IN USL",
                        "PERMANENT_VIEWS|top_customers|VIEW|Permanent View"),
                rows(metaData.getTables("default", null, null, null), "TABLE_SCHEM", "TABLE_NAME", "TABLE_TYPE", "REMARKS"));
    }

    @Test
    void getTablesOfOneSchemaFiltersByNameAndType() throws SQLException {
        // Name patterns match without regard to case, so %CUSTOMERS finds active_customers, and
        // the type filter view matches VIEW; customers matches the name too and is excluded only
        // by its type.
        assertEquals(List.of("active_customers"),
                rows(metaData.getTables("default", "web shop", "%CUSTOMERS", new String[]{"view"}), "TABLE_NAME"));
        // A trailing % is a prefix match, so active_customers is left out.
        assertEquals(List.of("customers"),
                rows(metaData.getTables("default", "web shop", "cust%", null), "TABLE_NAME"));
        // db1 holds only a TABLE, so asking for views gives no rows rather than an error.
        assertEquals(List.of(), rows(metaData.getTables("default", "db1", null, new String[]{"VIEW"}), "TABLE_NAME"));
        // An unknown schema also yields an empty result, not an exception.
        assertFalse(metaData.getTables("default", "no_such_schema", null, null).next());
    }

    @Test
    void getColumnsDerivesSizesAndFlags() throws SQLException {
        ResultSet rs = metaData.getColumns("default", "web shop", "customers", "%");

        assertTrue(rs.next());
        assertEquals("id", rs.getString("COLUMN_NAME"));
        assertEquals(1, rs.getInt("ORDINAL_POSITION"));
        assertEquals(DatabaseMetaData.columnNoNulls, rs.getInt("NULLABLE"));
        assertEquals("NO", rs.getString("IS_NULLABLE"));
        assertEquals("YES", rs.getString("IS_AUTO_INCREMENT"));

        assertTrue(rs.next());
        assertEquals("amount", rs.getString("COLUMN_NAME"));
        assertEquals("decimal", rs.getString("TYPE_NAME"));
        assertEquals(10, rs.getInt("COLUMN_SIZE"));
        // For the decimal column, precision lands in COLUMN_SIZE and scale in DECIMAL_DIGITS: 10
        // and 2.
        assertEquals(2, rs.getInt("DECIMAL_DIGITS"));
        assertEquals("YES", rs.getString("IS_NULLABLE"));
        // The nullable column reports its default as the text NULL, not a SQL null; the next
        // column shows the opposite case.
        assertEquals("NULL", rs.getString("COLUMN_DEF"));
        assertEquals("NO", rs.getString("IS_AUTO_INCREMENT"));

        // a NOT NULL column after a nullable one has no default
        assertTrue(rs.next());
        assertEquals("name", rs.getString("COLUMN_NAME"));
        assertEquals(3, rs.getInt("ORDINAL_POSITION"));
        assertEquals(65535, rs.getInt("COLUMN_SIZE"));
        assertEquals(65535, rs.getInt("CHAR_OCTET_LENGTH"));
        assertNull(rs.getString("COLUMN_DEF"));

        // no comment: nullable, but nobody knows IS_NULLABLE
        assertTrue(rs.next());
        assertEquals("born", rs.getString("COLUMN_NAME"));
        assertEquals(32, rs.getInt("COLUMN_SIZE"));
        assertEquals(DatabaseMetaData.columnNullable, rs.getInt("NULLABLE"));
        assertNull(rs.getString("IS_NULLABLE"));
        assertFalse(rs.next());
    }

    @Test
    void getColumnsOfPermanentViewAndUnknownTable() throws SQLException {
        // Permanent view columns are reported under the PERMANENT_VIEWS schema; a null column
        // pattern lists them all, numbered from 1.
        assertEquals(List.of("PERMANENT_VIEWS|top_customers|name|1", "PERMANENT_VIEWS|top_customers|revenue|2"),
                rows(metaData.getColumns("default", "PERMANENT_VIEWS", "top_customers", null),
                        "TABLE_SCHEM", "TABLE_NAME", "COLUMN_NAME", "ORDINAL_POSITION"));
        // An unknown table gives no rows rather than an error.
        assertFalse(metaData.getColumns("default", "web shop", "no_such_table", null).next());
    }

    @Test
    void getColumnsWithoutSchemaLooksInEverySchema() throws SQLException {
        // A null schema searches every schema; only web shop has customers, so its four columns
        // come back in the same order as above.
        assertEquals(List.of("web shop|id", "web shop|amount", "web shop|name", "web shop|born"),
                rows(metaData.getColumns("default", null, "customers", "%"), "TABLE_SCHEM", "COLUMN_NAME"));
    }

    @Test
    void getTableTypesGivesTableAndView() throws SQLException {
        // Exactly these two types, in this order.
        assertEquals(List.of("TABLE", "VIEW"), rows(metaData.getTableTypes(), "TABLE_TYPE"));
    }

    @Test
    void commitAndRollbackAreIgnored() {
        // Both calls must return normally; nothing else about transactions is checked.
        assertDoesNotThrow(() -> connection.commit());
        assertDoesNotThrow(() -> connection.rollback());
    }

    @Test
    void typedCommandReturnsRows() throws SQLException {
        // A command string goes straight to executeQuery and comes back as ordinary rows, here
        // with a name column listing the one data source.
        assertEquals(List.of("web shop"), rows(connection.createStatement().executeQuery("SHOW DATASOURCES"), "name"));
    }
}
