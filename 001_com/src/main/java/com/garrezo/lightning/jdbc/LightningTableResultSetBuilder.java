package com.garrezo.lightning.jdbc;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.hive.metastore.api.FieldSchema;

/**
 * Each subclass fills fieldSchemas in result-column order in its constructor, and buildResultSet
 * adds rows in that same order.
 */
public abstract class LightningTableResultSetBuilder {
  protected String command;
  protected List<FieldSchema> fieldSchemas;

  public LightningTableResultSetBuilder(String command) {
    fieldSchemas = new ArrayList<FieldSchema>();
    this.command = command;
  }

  public abstract LightningQueryResultSet buildResultSet(Connection connection, String qualifier, String catalog, String[] types) throws SQLException;

  /**
   * A null filter matches every type and an empty array matches none. Comparison ignores case.
   */
  protected boolean isMatchedObject(String[] relationTypes, String aRelationType) {
    if (relationTypes == null) {
      return true;
    }
    for (String relationType : relationTypes) {
      if (relationType.equalsIgnoreCase(aRelationType)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Failures on close are swallowed, so they never replace the result or an earlier exception. A
   * null argument is tolerated too, because its NullPointerException is caught.
   */
  protected void closeAutoCloseable(AutoCloseable autoCloseable) {
    try {
      autoCloseable.close();
    } catch (Exception e) {
    }
  }
}
