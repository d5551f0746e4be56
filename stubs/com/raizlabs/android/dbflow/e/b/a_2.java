// Stands in for DBFlow's AlterTableMigration (library not served): adds the columns given in
// onPreMigrate to the model's table, skipping those the table already has.
package com.raizlabs.android.dbflow.e.b;

import android.database.Cursor;

import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.e.c_2;
import com.raizlabs.android.dbflow.e.d_2;
import com.raizlabs.android.dbflow.structure.b.g;

import java.util.LinkedHashMap;
import java.util.Map;

public class a_2<T> {

    private final Class<T> table;
    private final Map<String, d_2> columns = new LinkedHashMap<>();

    public a_2(Class<T> table) {
        this.table = table;
    }

    public void onPreMigrate() {
    }

    public a_2<T> addColumn(d_2 type, String columnName) {
        columns.put(columnName, type);
        return this;
    }

    public void migrate(g database) {
        String tableName = FlowManager.g(table).getTableName();
        Cursor cursor = database.rawQuery("SELECT * FROM " + tableName + " LIMIT 0", null);
        try {
            for (Map.Entry<String, d_2> column : columns.entrySet()) {
                if (cursor.getColumnIndex(column.getKey()) == -1) {
                    database.execSQL("ALTER TABLE " + tableName + " ADD COLUMN "
                            + c_2.c(column.getKey()) + " " + column.getValue().name());
                }
            }
        } finally {
            cursor.close();
        }
        // Clears the added columns at the end of migrate itself, where DBFlow's
        // AlterTableMigration leaves them for onPostMigrate to release.
        columns.clear();
    }
}
