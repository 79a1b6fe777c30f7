/*
 * Checks which URLs LightningDriver claims.
 */
package com.garrezo.lightning.jdbc;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Properties;

import org.junit.jupiter.api.Test;

class LightningDriverTest {
    @Test
    void takesOnlyLightningUrls() throws Exception {
        LightningDriver driver = new LightningDriver();
        assertTrue(driver.acceptsURL("jdbc:garrezo:lightning@localhost:10000/default"));
        // The prefix is matched without regard to case and covers both URL kinds.
        assertTrue(driver.acceptsURL("JDBC:GARREZO:CLOUDDATAFABRIC@wh.org.rest.example/"));
        assertFalse(driver.acceptsURL("jdbc:hive2://localhost:10000/default"));
        // A null URL gives false instead of an exception.
        assertFalse(driver.acceptsURL(null));
        // connect answers null before any parsing or network work, using the same check as
        // acceptsURL.
        assertNull(driver.connect("jdbc:hive2://localhost:10000/default", new Properties()));
    }
}
