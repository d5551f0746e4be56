// Stands in for DBFlow's BaseContentProvider (library not served): the base of the app's
// generated provider; a bulk insert goes row by row through the provider's own bulkInsert.
package com.raizlabs.android.dbflow.d;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.net.Uri;

import com.raizlabs.android.dbflow.e.a.a.b_2;

public abstract class a_2 extends ContentProvider {

    /**
     * Resolves a column name to its property.
     */
    public interface a_3 {
        b_2 fromName(String columnName);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    public abstract String getDatabaseName();

    protected abstract int bulkInsert(Uri uri, ContentValues values);

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        int count = 0;
        // Unlike DBFlow, these rows run without a transaction or a change notification.
        for (ContentValues contentValues : values) {
            count += bulkInsert(uri, contentValues);
        }
        return count;
    }
}
