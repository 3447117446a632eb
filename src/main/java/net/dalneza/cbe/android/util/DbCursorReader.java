/*
 * Wraps a database Cursor so that column values are read by name. Each getter looks up the column
 * index with getColumnIndex and reads that column from the current row, while the move methods and
 * close pass straight through to the cursor.
 */
package net.dalneza.cbe.android.util;

import android.database.Cursor;

public class DbCursorReader {
    private Cursor _cursor;

    public DbCursorReader(Cursor cursor) {
        this._cursor = cursor;
    }

    public boolean moveToNext() {
        return this._cursor.moveToNext();
    }

    public boolean moveToFirst() {
        return this._cursor.moveToFirst();
    }

    public boolean moveToLast() {
        return this._cursor.moveToLast();
    }

    public boolean moveToPosition(int position) {
        return this._cursor.moveToPosition(position);
    }

    /**
     * Reads make sense only after a move method has returned true; getColumnIndex returns -1 for a
     * name that is not in the result.
     */
    public String getString(String columnName) {
        return _cursor.getString(_cursor.getColumnIndex(columnName));
    }

    public short getShort(String columnName) {
        return _cursor.getShort(_cursor.getColumnIndex(columnName));
    }

    public int getInt(String columnName) {
        return _cursor.getInt(_cursor.getColumnIndex(columnName));
    }

    public long getLong(String columnName) {
        return _cursor.getLong(_cursor.getColumnIndex(columnName));
    }

    public float getFloat(String columnName) {
        return _cursor.getFloat(_cursor.getColumnIndex(columnName));
    }

    public double getDouble(String columnName) {
        return _cursor.getDouble(_cursor.getColumnIndex(columnName));
    }

    public byte[] getBlob(String columnName) {
        return _cursor.getBlob(_cursor.getColumnIndex(columnName));
    }

    /**
     * Closes the wrapped cursor itself, so no reads may follow.
     */
    public void close() {
        this._cursor.close();
    }
}
