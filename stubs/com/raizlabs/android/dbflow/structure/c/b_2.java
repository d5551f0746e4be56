// Stands in for DBFlow's ContentUtils (library not served): models saved, queried and deleted
// through a content provider with the app's ContentResolver.
package com.raizlabs.android.dbflow.structure.c;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.config.f;
import com.raizlabs.android.dbflow.e.a.e;
import com.raizlabs.android.dbflow.structure.g;
import com.raizlabs.android.dbflow.structure.h;

import java.util.ArrayList;
import java.util.List;

public class b_2 {

    public static Uri buildUriWithAuthority(String authority, String... paths) {
        Uri.Builder builder = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(authority);
        for (String path : paths) {
            builder.appendPath(path);
        }
        return builder.build();
    }

    /**
     * The rows matching the clause, each loaded into a new model; empty when the provider
     * returns no cursor.
     */
    public static <T extends g> List<T> queryList(Uri uri, Class<T> table, e whereClause,
                                                  String orderBy, String... columns) {
        h<T> adapter = FlowManager.g(table);
        // An empty column list goes to the resolver as a null projection here, so every column
        // comes back; DBFlow's ContentUtils passes the array as given.
        Cursor cursor = FlowManager.b().getContentResolver().query(uri,
                columns.length == 0 ? null : columns, whereClause.a(), null, orderBy);
        List<T> models = new ArrayList<>();
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    T model = adapter.newInstance();
                    adapter.loadFromCursor(cursor, model);
                    models.add(model);
                }
            } finally {
                cursor.close();
            }
        }
        return models;
    }

    /**
     * The first matching row, or null.
     */
    public static <T extends g> T querySingle(Uri uri, Class<T> table, e whereClause,
                                              String orderBy, String... columns) {
        List<T> models = queryList(uri, table, whereClause, orderBy, columns);
        return models.isEmpty() ? null : models.get(0);
    }

    /**
     * Deletes the model's row (by primary key); a deleted model loses its auto-increment id.
     */
    public static <T extends g> int delete(Uri uri, T model) {
        h<T> adapter = adapterOf(model);
        int count = FlowManager.b().getContentResolver().delete(uri,
                adapter.getPrimaryConditionClause(model).a(), null);
        if (count > 0) {
            adapter.updateAutoIncrement(model, 0);
        } else {
            f.a(f.a_2.W, "A delete on " + model.getClass() + " within the ContentResolver appeared to fail.");
        }
        return count;
    }

    static <T extends g> int update(Uri uri, T model) {
        h<T> adapter = adapterOf(model);
        ContentValues values = new ContentValues();
        adapter.bindToContentValues(values, model);
        return FlowManager.b().getContentResolver().update(uri, values,
                adapter.getPrimaryConditionClause(model).a(), null);
    }

    static <T extends g> void insert(Uri uri, T model) {
        h<T> adapter = adapterOf(model);
        ContentValues values = new ContentValues();
        adapter.bindToInsertValues(values, model);
        Uri row = FlowManager.b().getContentResolver().insert(uri, values);
        adapter.updateAutoIncrement(model, Long.valueOf(row.getLastPathSegment()));
    }

    @SuppressWarnings("unchecked")
    private static <T extends g> h<T> adapterOf(T model) {
        return FlowManager.g((Class<T>) model.getClass());
    }
}
