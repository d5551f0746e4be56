// Stands in for DBFlow's DatabaseWrapper (library not served): Android's SQLiteDatabase.
package com.raizlabs.android.dbflow.structure.b;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Offers only queries, inserts, updates, deletes and raw SQL, where DBFlow's DatabaseWrapper is an
 * interface that also covers transactions and compiled statements.
 */
public class g {

    private final SQLiteDatabase database;

    public g(SQLiteDatabase database) {
        this.database = database;
    }

    public Cursor a(String table, String[] columns, String selection, String[] selectionArgs,
                    String groupBy, String having, String orderBy) {
        return database.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
    }

    public long a(String table, String nullColumnHack, ContentValues values, int conflictAlgorithm) {
        return database.insertWithOnConflict(table, nullColumnHack, values, conflictAlgorithm);
    }

    public int a(String table, String whereClause, String[] whereArgs) {
        return database.delete(table, whereClause, whereArgs);
    }

    public int a(String table, ContentValues values, String whereClause, String[] whereArgs,
                 int conflictAlgorithm) {
        return database.updateWithOnConflict(table, values, whereClause, whereArgs, conflictAlgorithm);
    }

    public void execSQL(String sql) {
        database.execSQL(sql);
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return database.rawQuery(sql, selectionArgs);
    }
}
