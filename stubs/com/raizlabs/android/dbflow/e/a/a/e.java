// Stands in for DBFlow's Property (library not served): a typed column.
package com.raizlabs.android.dbflow.e.a.a;

import com.raizlabs.android.dbflow.e.a.m;

public class e<T> extends a_2 {

    public e(Class<?> table, String columnName) {
        super(table, columnName);
    }

    public m a(T value) {
        return eq(value);
    }
}
