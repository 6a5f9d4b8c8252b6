/*
 * Thin wrapper passing raw SQL to a caller-supplied SQLite database, which this class never opens
 * or closes.
 */
package com.velvalix.frame.common.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * The local store a DataSource reads rows from: an open SQLite database queried with SQL and
 * positional arguments.
 */
public class LocalDatabase {
    private final SQLiteDatabase db;

    public LocalDatabase(SQLiteDatabase db) {
        this.db = db;
    }

    public Cursor query(String sql, String[] selectionArgs) {
        // The caller owns the returned Cursor and must close it.
        return db.rawQuery(sql, selectionArgs);
    }
}
