/*
 * Checks that patternMatch follows JDBC LIKE rules, as these asserts show: a null or % pattern
 * matches any name, letter case is ignored, _ takes exactly one character, and the pattern must
 * cover the whole name.
 */
package com.garrezo.lightning.jdbc;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class LightningTableResultSetBuilderTest {
    @Test
    void patternMatchFollowsJdbcLike() {
        LightningTableResultSetBuilder builder = new DataLakeTableBuilder();
        assertTrue(builder.patternMatch(null, "orders"));
        assertTrue(builder.patternMatch("%", "orders"));
        assertTrue(builder.patternMatch("ORD%", "orders"));
        assertTrue(builder.patternMatch("o_ders", "orders"));
        // The _ needs exactly one character, so the six-character o_ders cannot match the
        // five-letter oders.
        assertFalse(builder.patternMatch("o_ders", "oders"));
        assertFalse(builder.patternMatch("ord", "orders"));
        // characters other than % and _ are literal, not regular expression syntax
        assertTrue(builder.patternMatch("a.b%", "a.bc"));
        assertFalse(builder.patternMatch("a.b%", "axbc"));
    }
}
