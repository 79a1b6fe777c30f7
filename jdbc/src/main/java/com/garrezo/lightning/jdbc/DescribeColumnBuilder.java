/*
 * Answers a column-metadata request by running a DESC query on one schema-qualified table and
 * turning each returned row into a row shaped like JDBC getColumns output. The constructor fixes
 * the 23 result columns. buildResultSet parses the qualifier, builds the query and reads col_name,
 * data_type and comment from every source row. From these it derives size, precision, nullability
 * and auto-increment, then appends one 23-value row. The order of values in each appended row must
 * match the order of the field schemas added in the constructor, and any failure inside the query
 * loop surfaces as an SQLException.
 */
package com.garrezo.lightning.jdbc;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.regex.Pattern;

import org.apache.hadoop.hive.metastore.api.FieldSchema;
import org.apache.hadoop.hive.serde2.thrift.Type;

/**
 * Builder whose field schemas describe the getColumns-style result that buildResultSet fills from
 * DESC output.
 */
public class DescribeColumnBuilder extends LightningTableResultSetBuilder {
    /**
     * Registers the output columns in result order; each position here is the index that the
     * numbered comments on the row array refer to, so adding or moving a column needs the same
     * change in buildResultSet.
     */
    public DescribeColumnBuilder() {
        super("DESC ", false);
        fieldSchemas.add(new FieldSchema(
                "TABLE_CAT", "STRING", "Catalog name. NULL if not applicable"));
        fieldSchemas.add(new FieldSchema(
                "TABLE_SCHEM", "STRING", "Schema name"));
        fieldSchemas.add(new FieldSchema(
                "TABLE_NAME", "STRING", "Table name"));
        fieldSchemas.add(new FieldSchema(
                "COLUMN_NAME", "STRING", "Column name"));
        fieldSchemas.add(new FieldSchema(
                "DATA_TYPE", "INT",
                "SQL type from java.sql.Types"));
        fieldSchemas.add(new FieldSchema(
                "TYPE_NAME", "STRING", "Data source dependent type name, for a UDT the type name is fully qualified"));
        fieldSchemas.add(new FieldSchema(
                "COLUMN_SIZE", "INT", "Column size. For char or date types this is the maximum number of characters, for numeric or decimal types this is precision."));
        fieldSchemas.add(new FieldSchema(
                "BUFFER_LENGTH", "INT",
                "Unused"));
        fieldSchemas.add(new FieldSchema(
                "DECIMAL_DIGITS", "INT",
                "The number of fractional digits"));
        fieldSchemas.add(new FieldSchema(
                "NUM_PREC_RADIX", "INT", "Radix (typically either 10 or 2)"));
        fieldSchemas.add(new FieldSchema(
                "NULLABLE", "INT",
                "Is NULL allowed"));
        fieldSchemas.add(new FieldSchema(
                "REMARKS", "STRING",
                "Comment describing column (may be null)"));
        fieldSchemas.add(new FieldSchema(
                "COLUMN_DEF", "STRING",
                "Default value (may be null)"));
        fieldSchemas.add(new FieldSchema(
                "SQL_DATA_TYPE", "INT",
                "Unused"));
        fieldSchemas.add(new FieldSchema(
                "SQL_DATETIME_SUB", "INT",
                "Unused"));
        fieldSchemas.add(new FieldSchema(
                "CHAR_OCTET_LENGTH", "INT",
                "For char types the maximum number of bytes in the column"));
        fieldSchemas.add(new FieldSchema(
                "ORDINAL_POSITION", "INT",
                "Index of column in table (starting at 1)"));
        fieldSchemas.add(new FieldSchema(
                "IS_NULLABLE", "STRING",
                "\"NO\" means column definitely does not allow NULL values; \"YES\" means the column might allow NULL values. An empty string means nobody knows."));
        fieldSchemas.add(new FieldSchema(
                "SCOPE_CATALOG", "STRING",
                "Catalog of table that is the scope of a reference attribute (null if DATA_TYPE isn't REF)"));
        fieldSchemas.add(new FieldSchema(
                "SCOPE_SCHEMA", "STRING",
                "Schema of table that is the scope of a reference attribute (null if the DATA_TYPE isn't REF)"));
        fieldSchemas.add(new FieldSchema(
                "SCOPE_TABLE", "STRING",
                "Table name that this the scope of a reference attribure (null if the DATA_TYPE isn't REF)"));
        fieldSchemas.add(new FieldSchema(
                "SOURCE_DATA_TYPE", "INT",
                "Source type of a distinct type or user-generated Ref type, SQL type from java.sql.Types (null if DATA_TYPE isn't DISTINCT or user-generated REF)"));
        fieldSchemas.add(new FieldSchema(
                "IS_AUTO_INCREMENT","STRING",
                "Indicates whether this column is auto incremented."
        ));
    }

    /**
     * Returns one row per row of DESC output for the table named by qualifier; catalog is copied
     * into every row as given, while tableNamePattern and types are not read.
     */
    @Override
    public LightningQueryResultSet buildResultSet(Connection connection,
                                                  String qualifier, String catalog, String tableNamePattern, String[] types) throws SQLException{
        ResultSet res = null;
        // The table is the part after the last dot and the schema everything before it, so a
        // schema may hold dots itself, e.g. "uc1.sales.orders". Every part is quoted into the
        // query.
        int lastDot = qualifier.lastIndexOf('.');
        // A bare name with no dot is rejected before any query runs, since schema and table cannot
        // be told apart.
        if (lastDot < 0) {
            throw new SQLException("Qualifier '" + qualifier + "' contains no dot; expected schema.table or ns.name.table");
        }
        String schema = qualifier.substring(0, lastDot);
        String table = qualifier.substring(lastDot + 1);
        String colName = null;
        String dataTypeName = null;
        Integer columnSize = null;
        // Fixed for every row: BUFFER_LENGTH is 65535 and the radix 10, and the SQL_DATA_TYPE,
        // SQL_DATETIME_SUB, scope and source-type values never change from their initial 0 or
        // null.
        int bufferLength = 65535;
        Integer decimalDigits = null;
        int numPrecRadix = 10;
        String remarks = null;
        String columnDefault = null;
        int sqlDataType = 0;
        int sqlDateTimeSub = 0;
        int charOctetLength = 0;
        int ordinalPosition = 1;
        String isNullable = null;
        String scopeCatalog = null;
        String scopeSchema = null;
        String scopeTable = null;
        Integer sourceDataType = null;
        String isAutoIncrement = null;
        Statement stmt = null;
        Type dataType = null;
        LightningQueryResultSet manipulatedRes = null;
        String queryToRun;
        // permanent views are described by their bare table name
        if (!schema.equals(LightningDatabaseMetaData.PERMANENT_VIEW_SCHEMA_NAME)) {
            // Every dot splits the qualifier, so "uc1.sales.orders" becomes three separately
            // quoted parts joined into the DESC target.
            queryToRun = command + " " + quoteQualifiedName(qualifier.split(Pattern.quote(".")));
        } else {
            // Only the table part is quoted here; the view schema name is still reported in each
            // row's TABLE_SCHEM.
            queryToRun = command + " " + quoteIdentifier(table);
        }
        // This check sits outside the try block, so a null connection raises NullPointerException
        // rather than a wrapped SQLException.
        if (connection == null) {
            throw new NullPointerException("connection handle null");
        }
        try {
            stmt = connection.createStatement();
            res = stmt.executeQuery(queryToRun);
            // Created before reading, so a DESC that returns no rows still yields an empty result
            // with all 23 columns.
            manipulatedRes = new LightningQueryResultSet(fieldSchemas);
            while (res.next()) {
                // per-column values must not carry over from the previous row
                // These variables live outside the loop, so they are reset per row. Without the
                // reset, a decimal's precision and scale would carry into the next column.
                // isNullable and isAutoIncrement need no reset because both branches below assign
                // them.
                columnSize = null;
                decimalDigits = null;
                charOctetLength = 0;
                columnDefault = null;
                colName = res.getString("col_name");    // 4
                dataTypeName = res.getString("data_type");
                // e.g. "decimal(10,2)": precision becomes the column size, scale the decimal digits
                if (dataTypeName.startsWith("decimal")) {    // Get Precision and Scale for this datatype
                    // For "decimal(10,2)" the text after the prefix is "10,2)", and splitting
                    // gives "10" and "2)", so columnSize is 10 and the scale, read up to the
                    // closing parenthesis, is 2; the name is then cut to "decimal" so Type.getType
                    // can look it up.
                    String precisionScaleStr = dataTypeName.substring("decimal(".length()); // Getting Precision
                    String[] precisionScales = precisionScaleStr.split(",");
                    columnSize = Integer.parseInt(precisionScales[0]);
                    String scaleStr = precisionScales[1].substring(0, precisionScales[1].indexOf(")")); // Getting Scale
                    decimalDigits = Integer.parseInt(scaleStr);
                    dataTypeName = "decimal";
                }
                dataType = Type.getType(dataTypeName);
                // The JDBC type code fills DATA_TYPE, while TYPE_NAME keeps the source name,
                // shortened only for decimals.
                int colDataType = dataType.toJavaSQLType(); // 5
                if (dataType.isNumericType()) {
                    // A decimal keeps the precision and scale parsed above; other numeric types
                    // take the type's maximum precision and zero fractional digits.
                    if (columnSize == null) {
                        columnSize = dataType.getMaxPrecision(); // 7
                    }
                    if (decimalDigits == null) {
                        decimalDigits = 0; // 9
                    }
                } else if (dataTypeName.equalsIgnoreCase("string")) {
                    // Strings report 65535 both as size and as octet length, the same figure used
                    // for BUFFER_LENGTH.
                    charOctetLength = 65535; // 16
                    columnSize = 65535; // 7
                } else if (dataType.toJavaSQLType() == Types.DATE) {
                    // Non-numeric, non-string types get fixed sizes, 32 for dates and 13 for
                    // everything else, with charOctetLength left at 0.
                    columnSize = 32; // 7
                } else {
                    columnSize = 13; // 7
                }
                int nullable;
                remarks = res.getString("comment");
                if (remarks != null) {
                    // The comment text is scanned for markers: "NOT NULL" anywhere, with any
                    // whitespace between the words, marks the column non-nullable; otherwise it is
                    // reported nullable with a default of "NULL".
                    if (remarks.matches(".*NOT\\s+NULL.*")) {
                        nullable = DatabaseMetaData.columnNoNulls;
                        isNullable = "NO";
                    } else {
                        columnDefault = "NULL";
                        nullable = DatabaseMetaData.columnNullable;
                        isNullable = "YES"; // 18
                    }
                    // Auto-increment is likewise inferred from an "Auto Increment" marker anywhere
                    // in the comment.
                    if (remarks.matches(".*Auto\\s+Increment.*")) {
                        isAutoIncrement = "YES";
                    } else {
                        isAutoIncrement = "NO";
                    }
                } else {
                    // Without a comment, NULLABLE still reports columnNullable, but IS_NULLABLE,
                    // IS_AUTO_INCREMENT and COLUMN_DEF are null.
                    nullable = DatabaseMetaData.columnNullable; // 11
                    isNullable = null; // 18
                    isAutoIncrement = null;
                    columnDefault = null; // 13
                }
                // The comment only drives the flags above; the REMARKS value placed in the row is
                // always an empty string.
                remarks = "";
                // Values must follow the constructor's schema order; the trailing numbers give
                // each one's 1-based column.
                manipulatedRes.addRow(new Object[]{
                        catalog, // 1
                        schema, // 2
                        table, // 3
                        colName, // 4
                        colDataType, // 5
                        dataTypeName, // 6
                        columnSize, // 7
                        bufferLength, // 8
                        decimalDigits, // 9
                        numPrecRadix, // 10
                        nullable, // 11
                        remarks, // 12
                        columnDefault, // 13
                        sqlDataType, // 14
                        sqlDateTimeSub, // 15
                        charOctetLength, // 16
                        ordinalPosition, // 17
                        isNullable, // 18
                        scopeCatalog, // 19
                        scopeSchema, // 20
                        scopeTable, // 21
                        sourceDataType, // 22
                        isAutoIncrement // 23
                });
                // Positions follow the order in which DESC returns rows, starting at 1.
                ordinalPosition++;
            }
        } catch (Exception e) {
            // Any failure while querying or parsing, such as a malformed type string or an unknown
            // type name, is rethrown as an SQLException keeping the original as cause.
            throw new SQLException(e.getMessage(), e);
        } finally {
            // Runs on success and failure alike, so the statement is released even when a row
            // fails to parse.
            closeAutoCloseable(stmt);
        }
        return manipulatedRes;
    }
}
