package com.garrezo.lightning.jdbc;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

public class LightningUtils {
    /**
     * Returns the value of the named field, declared by the object's class or by a superclass,
     * whatever its access.
     */
    public static Object getSuperField(Object object, String fieldName) throws NoSuchFieldException, IllegalAccessException {
        for (Class<?> type = object.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field.get(object);
            } catch (NoSuchFieldException e) {
                // declared higher up, if at all
            }
        }
        throw new NoSuchFieldException(fieldName);
    }

    /**
     * Closes those that are not null. Errors on close are discarded, because the result is
     * already complete.
     */
    public static void closeJdbcStuffs(Connection conn, Statement stmt, ResultSet rs) {
        for (AutoCloseable closeable : new AutoCloseable[]{rs, stmt, conn}) {
            try {
                if (closeable != null) {
                    closeable.close();
                }
            }
            catch (Exception e) {}
        }
    }
}
