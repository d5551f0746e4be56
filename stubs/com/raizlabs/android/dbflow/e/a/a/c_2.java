// Stands in for DBFlow's IntProperty (library not served): an int column.
package com.raizlabs.android.dbflow.e.a.a;

import com.raizlabs.android.dbflow.e.a.m;

public class c_2 extends a_2 {

    public c_2(Class<?> table, String columnName) {
        super(table, columnName);
    }

    public m a(int value) {
        return eq(value);
    }
}
