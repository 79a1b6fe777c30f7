/*
 * Exercises an in-memory result set that addRow fills row by row, with columns taken from Hive
 * FieldSchema entries.
 */
package com.garrezo.lightning.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.SQLException;
import java.util.List;

import org.apache.hadoop.hive.metastore.api.FieldSchema;
import org.junit.jupiter.api.Test;

class LightningQueryResultSetTest {
    @Test
    void readsRowsAgainAfterBeforeFirstAndNotAfterClose() throws Exception {
        // Column order follows the list, so NAME is column 1.
        LightningQueryResultSet rs = new LightningQueryResultSet(List.of(
                new FieldSchema("NAME", "String", ""), new FieldSchema("KIND", "String", "")));
        rs.addRow(new Object[]{"a", "table"});
        rs.addRow(new Object[]{"b", "view"});

        assertTrue(rs.next());
        assertEquals(1, rs.getRow());
        // Labels are looked up without regard to case.
        assertEquals("table", rs.getString("kind"));
        assertTrue(rs.next());
        assertEquals("b", rs.getString("NAME"));
        assertFalse(rs.next());

        // beforeFirst rewinds the cursor, so the rows can be read again from the first.
        rs.beforeFirst();
        assertTrue(rs.next());
        assertEquals("a", rs.getString(1));

        rs.close();
        // After close, next throws rather than returning false.
        assertThrows(SQLException.class, rs::next);
    }
}
