// Stands in for DBFlow's BaseProperty (library not served): a column of a table; its conditions
// render the value into SQL the way the adapters store it (converted by the registered type
// converter, strings and enum names quoted and escaped, numbers as digits).
package com.raizlabs.android.dbflow.e.a.a;

import android.database.DatabaseUtils;

import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.config.d_2;
import com.raizlabs.android.dbflow.e.a.m;

public abstract class a_2 implements b_2 {

    private final String name;

    protected a_2(Class<?> table, String columnName) {
        this.name = com.raizlabs.android.dbflow.e.c_2.c(columnName);
    }

    @Override
    public String d() {
        return name;
    }

    protected m eq(Object value) {
        final String condition = name + "=" + literal(value);
        return () -> condition;
    }

    private static String literal(Object value) {
        if (value != null) {
            d_2.TypeConverter converter = FlowManager.getTypeConverter(value.getClass());
            if (converter != null) {
                value = converter.getDBValue(value);
            }
        }
        if (value == null) {
            return "NULL";
        } else if (value instanceof Number) {
            return value.toString();
        } else if (value instanceof Enum) {
            return DatabaseUtils.sqlEscapeString(((Enum<?>) value).name());
        }
        return DatabaseUtils.sqlEscapeString(value.toString());
    }
}
