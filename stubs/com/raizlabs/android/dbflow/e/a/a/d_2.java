// Stands in for DBFlow's LongProperty (library not served): a long column.
package com.raizlabs.android.dbflow.e.a.a;

public class d_2 extends a_2 {

    public d_2(Class<?> table, String columnName) {
        super(table, columnName);
    }
}
