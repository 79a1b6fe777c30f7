/*
 * Base for builders that answer table-metadata requests with a LightningQueryResultSet. The
 * constructor fixes the command a subclass may run and the column schema, optionally starting with
 * the five getTables columns. Subclasses implement buildResultSet and filter rows with
 * isMatchedObject for the type list and patternMatch for the name pattern. buildEmptyResultSet
 * gives the same columns with no rows, and the quoting helpers wrap names in backticks.
 */
package com.garrezo.lightning.jdbc;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.hadoop.hive.metastore.api.FieldSchema;

public abstract class LightningTableResultSetBuilder {
  protected String command;
  protected List<FieldSchema> fieldSchemas;

  /**
   * With tableColumns, fieldSchemas starts with the five columns of JDBC getTables: catalog,
   * schema, name, type and remarks.
   */
  public LightningTableResultSetBuilder(String command, boolean tableColumns) {
    fieldSchemas = new ArrayList<FieldSchema>();
    this.command = command;
    if (tableColumns) {
      fieldSchemas.add(new FieldSchema("TABLE_CAT", "String", "Catalog name. NULL if not applicable."));
      fieldSchemas.add(new FieldSchema("TABLE_SCHEM", "String", "Schema name."));
      fieldSchemas.add(new FieldSchema("TABLE_NAME", "String", "Table name."));
      fieldSchemas.add(new FieldSchema("TABLE_TYPE", "String", "The table type, e.g. \"TABLE\", \"VIEW\", etc."));
      fieldSchemas.add(new FieldSchema("REMARKS", "String", "Comments about the table."));
    }
  }

  public abstract LightningQueryResultSet buildResultSet(Connection connection, String qualifier, String catalog, String tableNamePattern, String[] types) throws SQLException;

  public LightningQueryResultSet buildEmptyResultSet() {
    return new LightningQueryResultSet(fieldSchemas);
  }

  /**
   * A null type list accepts every type; an empty array accepts none. Otherwise the type must
   * equal an entry ignoring case, and a null type never matches.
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
   * A JDBC LIKE pattern: '%' is any run of characters and '_' one character. A null pattern
   * matches every name. Comparison ignores case, as in isMatchedObject.
   */
  protected boolean patternMatch(String pattern, String name) {
    if (pattern == null) {
      return true;
    }
    StringBuilder regex = new StringBuilder();
    for (char c : pattern.toCharArray()) {
      // Every other character is quoted so regex characters match literally, e.g. "sa_es%" becomes
      // \Qs\E\Qa\E.\Qe\E\Qs\E.*, which matches "SALES_2024" but not "SALE".
      regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
    }
    // DOTALL lets '%' and '_' also match line terminators, and UNICODE_CASE extends case folding
    // beyond ASCII.
    int flags = Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.DOTALL;
    return name != null && Pattern.compile(regex.toString(), flags).matcher(name).matches();
  }

  /**
   * Any failure from close, including the NullPointerException from a null argument, is dropped,
   * so cleanup in a finally block never replaces the real result or exception.
   */
  protected void closeAutoCloseable(AutoCloseable autoCloseable) {
    try {
      autoCloseable.close();
    } catch (Exception e) {
    }
  }

  /**
   * A backtick inside the name is doubled, e.g. a`b becomes `a``b`.
   */
  protected static String quoteIdentifier(String name) {
    return "`" + name.replace("`", "``") + "`";
  }

  /**
   * Each part is quoted on its own and joined with dots, e.g. {"db","t"} gives `db`.`t`; an empty
   * array gives an empty string.
   */
  protected static String quoteQualifiedName(String[] parts) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < parts.length; i++) {
      if (i > 0) {
        sb.append('.');
      }
      sb.append(quoteIdentifier(parts[i]));
    }
    return sb.toString();
  }
}
