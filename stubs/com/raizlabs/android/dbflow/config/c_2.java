// Stands in for DBFlow's DatabaseDefinition (library not served): one SQLite database opened
// through Android's SQLiteOpenHelper; creates the tables of its adapters and runs its migrations.
package com.raizlabs.android.dbflow.config;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.raizlabs.android.dbflow.structure.b.g;
import com.raizlabs.android.dbflow.structure.h;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class c_2 {

    private final String name;
    private final int version;
    private final Map<Class<?>, h<?>> adapters = new LinkedHashMap<>();
    private final Map<String, Class<?>> tableClasses = new HashMap<>();
    private final TreeMap<Integer, List<com.raizlabs.android.dbflow.e.b.a_2<?>>> migrations = new TreeMap<>();
    private g database;

    public c_2(String name, int version) {
        this.name = name;
        this.version = version;
    }

    public String getDatabaseName() {
        return name;
    }

    public void putModelAdapter(h<?> adapter) {
        adapters.put(adapter.getModelClass(), adapter);
        tableClasses.put(adapter.getTableName().replace("`", ""), adapter.getModelClass());
    }

    public void putMigration(int version, com.raizlabs.android.dbflow.e.b.a_2<?> migration) {
        if (!migrations.containsKey(version)) {
            migrations.put(version, new ArrayList<com.raizlabs.android.dbflow.e.b.a_2<?>>());
        }
        migrations.get(version).add(migration);
    }

    @SuppressWarnings("unchecked")
    public <T> h<T> getModelAdapter(Class<T> table) {
        return (h<T>) adapters.get(table);
    }

    public Class<?> getModelClassForName(String tableName) {
        return tableClasses.get(tableName);
    }

    /**
     * The writable database, opened (and created or upgraded) on first use.
     */
    public synchronized g m() {
        if (database == null) {
            database = new g(new OpenHelper().getWritableDatabase());
        }
        return database;
    }

    private class OpenHelper extends SQLiteOpenHelper {

        OpenHelper() {
            super(FlowManager.b(), name + ".db", null, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createTables(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Tables added in later versions are created, then each later version's migrations run.
            createTables(db);
            g wrapper = new g(db);
            for (List<com.raizlabs.android.dbflow.e.b.a_2<?>> list
                    : migrations.subMap(oldVersion, false, newVersion, true).values()) {
                for (com.raizlabs.android.dbflow.e.b.a_2<?> migration : list) {
                    migration.onPreMigrate();
                    // Unlike DBFlow, which calls onPostMigrate after each migrate, this stub never
                    // calls onPostMigrate.
                    migration.migrate(wrapper);
                }
            }
        }

        private void createTables(SQLiteDatabase db) {
            for (h<?> adapter : adapters.values()) {
                db.execSQL(adapter.getCreationQuery());
            }
        }
    }
}
