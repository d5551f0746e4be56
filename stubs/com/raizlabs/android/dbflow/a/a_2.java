// Stands in for DBFlow's ConflictAction (library not served): the SQLite conflict algorithm the
// adapters use.
package com.raizlabs.android.dbflow.a;

import android.database.sqlite.SQLiteDatabase;

public enum a_2 {
    ABORT;

    public static int a(a_2 action) {
        switch (action) {
            case ABORT:
                return SQLiteDatabase.CONFLICT_ABORT;
            default:
                return SQLiteDatabase.CONFLICT_NONE;
        }
    }
}
