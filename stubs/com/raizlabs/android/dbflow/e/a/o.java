// Stands in for DBFlow's Select (library not served): SELECT of properties from a model's table
// where conditions hold, run on a database for a single number.
package com.raizlabs.android.dbflow.e.a;

import android.database.Cursor;

import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.e.a.a.b_2;
import com.raizlabs.android.dbflow.structure.b.g;

public class o {

    private final b_2[] properties;
    private Class<?> table;
    private final e where = e.h();

    public o(b_2... properties) {
        this.properties = properties;
    }

    public o a(Class<?> table) {
        this.table = table;
        return this;
    }

    public o a(m... conditions) {
        for (m condition : conditions) {
            where.b(condition);
        }
        return this;
    }

    public long a(g database) {
        StringBuilder query = new StringBuilder("SELECT ");
        // With no properties nothing is written between SELECT and FROM in this stub, where
        // DBFlow's Select writes *.
        for (int i = 0; i < properties.length; i++) {
            query.append(i > 0 ? "," : "").append(properties[i].d());
        }
        query.append(" FROM ").append(FlowManager.g(table).getTableName());
        String conditions = where.a();
        if (!conditions.isEmpty()) {
            query.append(" WHERE ").append(conditions);
        }
        Cursor cursor = database.rawQuery(query.toString(), null);
        try {
            return cursor.moveToFirst() ? cursor.getLong(0) : 0;
        } finally {
            cursor.close();
        }
    }
}
