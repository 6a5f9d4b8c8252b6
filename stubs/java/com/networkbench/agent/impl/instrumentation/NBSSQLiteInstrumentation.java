// Stand-in for the network-monitoring agent's SQLite wrapper (not served by any registry).
// Runs the query on the given database and returns its cursor; nothing is recorded.
package com.networkbench.agent.impl.instrumentation;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class NBSSQLiteInstrumentation {
    public static Cursor rawQuery(SQLiteDatabase database, String sql, String[] selectionArgs) {
        return database.rawQuery(sql, selectionArgs);
    }
}
