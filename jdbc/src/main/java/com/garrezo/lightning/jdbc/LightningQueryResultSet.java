/*
 * Holds a metadata result in memory: column names, lowercased names and types come from the
 * FieldSchema list given to the constructor, and rows are Object arrays appended with addRow or
 * mergeResultSet. A cursor index walks the row list; next copies the current array into the
 * inherited row field and advances, and beforeFirst rewinds so the same rows can be read again.
 * Closing only sets a flag that beforeFirst, isBeforeFirst and next check.
 */
package com.garrezo.lightning.jdbc;

import java.sql.Date;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.hadoop.hive.metastore.api.FieldSchema;
import org.apache.hive.service.cli.TableSchema;
import org.zetarisapache.hive.jdbc.HiveBaseResultSet;

public class LightningQueryResultSet extends HiveBaseResultSet {

    /**
     * Rows are stored by reference and never removed; each array is expected to follow the column
     * order of fieldSchemas, which addRow does not check.
     */
    protected List<Object[]> rowSet = new ArrayList<>();
    /**
     * Count of rows already returned: 0 before the first next, so after the first next getRow
     * gives 1, matching JDBC's 1-based row numbers.
     */
    private int curCursorPos = 0;
    private boolean isClosed = false;
    private List<FieldSchema> fieldSchemas;

    public LightningQueryResultSet(List<FieldSchema> fieldSchemas) {
        super();
        this.columnNames = new ArrayList<String>();
        this.normalizedColumnNames = new ArrayList<String>();
        this.columnAttributes = new ArrayList<>();
        this.columnTypes = new ArrayList<String>();

        String fieldName = null;
        for (FieldSchema fieldSchema: fieldSchemas) {
            fieldName = fieldSchema.getName();
            this.columnNames.add(fieldName);
            this.normalizedColumnNames.add(fieldName.toLowerCase());
            this.columnTypes.add(fieldSchema.getType());
            // One null attribute per column keeps columnAttributes the same length as the other
            // column lists.
            this.columnAttributes.add(null);
        }

        this.fieldSchemas = fieldSchemas;
        this.setSchema(new TableSchema(fieldSchemas));
    }

    public void addRow(Object[] row) {
        rowSet.add(row);
    }

    @Override
    public void beforeFirst() throws SQLException {
        if (isClosed) {
            throw new SQLException("Resultset is closed");
        }

        curCursorPos = 0;
    }

    @Override
    public boolean isBeforeFirst() throws SQLException {
        if (isClosed) {
            throw new SQLException("Resultset is closed");
        }

        // Also true on an empty result set, where the cursor never moves.
        return curCursorPos == 0;
    }

    @Override
    public boolean next() throws SQLException {
        if (isClosed) {
            throw new SQLException("Resultset is closed");
        }

        // Past the last row the cursor stays at rowSet.size(), so later calls keep returning
        // false.
        if (curCursorPos < rowSet.size()) {
            row = rowSet.get(curCursorPos);
            curCursorPos++;
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void close() throws SQLException {
        isClosed = true;
    }

    @Override
    public boolean isClosed() {
        return isClosed;
    }

    @Override
    public int getRow() throws SQLException {
        return curCursorPos;
    }

    @Override
    public <T> T getObject(String columnLabel, Class<T> type) throws SQLException {
        throw new SQLException("Method not supported");
    }

    @Override
    public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
        throw new SQLException("Method not supported");
    }

    public List<Object[]> getRowSet() {
        return this.rowSet;
    }

    /**
     * Appends the other set's row arrays, shared rather than copied, without comparing column
     * layouts; the other set's cursor and closed flag are not touched.
     */
    public void mergeResultSet(LightningQueryResultSet aResultSet) {
         this.rowSet.addAll(aResultSet.getRowSet());
    }

    public List<FieldSchema> getFieldSchemas() {
        return this.fieldSchemas;
    }

    private Date convertDateWithCalender(Date date, Calendar cal) {
        if (date == null) {
            return null;
        }
        // The passed Calendar is changed: its time is set to the date. A null date returns null
        // and leaves cal untouched.
        cal.setTime(date);
        return new Date(cal.getTimeInMillis());
    }

    @Override
    public Date getDate(int columnIndex,
                        Calendar cal) throws SQLException {
        Date date = this.getDate(columnIndex);
        return convertDateWithCalender(date, cal);
    }

    /**
     * Method to get the value of the specified column in the current row
     * as a <code>java.sql.Date</code> object in the given timezone.
     *
     * @param columnName is the column name
     * @param cal the timezone
     * @return the column value; if the value is SQL <code>NULL</code>,
     *         the value returned is <code>null</code>
     * @exception SQLException if a database access error occurs
     */
    @Override
    public Date getDate(String columnName,
                        Calendar cal) throws SQLException {
        Date date = this.getDate(columnName);
        return convertDateWithCalender(date, cal);
    }
}
