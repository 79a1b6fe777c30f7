/*
 * Runs jdbc:garrezo:lightning@host[:port][/db][;key=value...] URLs through LightningUrlParser and
 * checks the connection parameters it returns. The asserts show that the port defaults to 10000,
 * the database defaults to default, and lightning_catalogtype defaults to datafabric in the hive
 * vars. Session keys come out lower-cased, and a Lightning_ key is also copied into the hive vars,
 * while other keys are not. A non-numeric port, a key repeated in another case, and a jdbc:hive2
 * prefix each raise JdbcUriParseException.
 */
package com.garrezo.lightning.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.apache.hive.jdbc.JdbcUriParseException;
import org.junit.jupiter.api.Test;
import org.zetarisapache.hive.jdbc.Utils;

class LightningUrlParserTest {
    /**
     * getURLType runs first because genConnectionParam takes its result as an argument.
     */
    private static Utils.JdbcConnectionParams parse(String url) throws Exception {
        return LightningUrlParser.genConnectionParam(url, LightningUrlParser.getURLType(url));
    }

    @Test
    void defaultsPortAndDb() throws Exception {
        Utils.JdbcConnectionParams params = parse("jdbc:garrezo:lightning@db.example");
        assertEquals("db.example", params.getHost());
        assertEquals(10000, params.getPort());
        assertEquals("default", params.getDbName());
        assertEquals("datafabric", params.getHiveVars().get("lightning_catalogtype"));
        // The authority carries the defaulted port even though the URL gave none.
        assertEquals("db.example:10000", params.getSuppliedURLAuthority());
    }

    @Test
    void readsDbAndSessionProperties() throws Exception {
        Utils.JdbcConnectionParams params = parse("jdbc:garrezo:lightning@h:2000/sales;a=1;b=two");
        assertEquals(2000, params.getPort());
        assertEquals("sales", params.getDbName());
        assertEquals(Map.of("a", "1", "b", "two"), params.getSessionVars());
        assertFalse(params.getHiveVars().containsKey("a"));
    }

    @Test
    void loneSemicolonGivesNoSessionProperties() throws Exception {
        // A trailing semicolon with nothing after it adds no property.
        Utils.JdbcConnectionParams params = parse("jdbc:garrezo:lightning@h/sales;");
        assertEquals("sales", params.getDbName());
        assertTrue(params.getSessionVars().isEmpty());
    }

    @Test
    void copiesLightningKeysIntoHiveVars() throws Exception {
        Utils.JdbcConnectionParams params = parse("jdbc:garrezo:lightning@h/db;Lightning_Mode=fast");
        assertEquals("fast", params.getHiveVars().get("lightning_mode"));
        assertEquals("fast", params.getSessionVars().get("lightning_mode"));
    }

    @Test
    void rejectsBadPortDuplicateKeyAndUnknownPrefix() {
        assertThrows(JdbcUriParseException.class, () -> parse("jdbc:garrezo:lightning@h:port/db"));
        // A and a count as the same key, so the second one is rejected as a duplicate.
        assertThrows(JdbcUriParseException.class, () -> parse("jdbc:garrezo:lightning@h/db;A=1;a=2"));
        assertThrows(JdbcUriParseException.class, () -> LightningUrlParser.getURLType("jdbc:hive2://h:10000/db"));
    }
}
