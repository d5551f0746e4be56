package me.galnetra.android.freezer.data;

import com.raizlabs.android.dbflow.config.c_2;
import com.raizlabs.android.dbflow.config.d_2;

/**
 * Registers AppDatabase with the database layer: its name and version, the three tables, the
 * migrations and Booleans stored as 0/1. FreezerApplication hands it to FlowManager.
 */
public final class AppDatabaseHolder extends d_2 {

    public AppDatabaseHolder() {
        putTypeConverter(Boolean.class, new TypeConverter() {
            @Override
            public Object getDBValue(Object value) {
                return (Boolean) value ? 1 : 0;
            }
        });

        c_2 database = new c_2(AppDatabase.NAME, AppDatabase.VERSION);
        database.putModelAdapter(new AppItem_Adapter(this, database));
        database.putModelAdapter(new AppService_Adapter(this, database));
        database.putModelAdapter(new ShortcutItem_Adapter(this, database));
        database.putMigration(3, new AppDatabase.Migration3(AppItem.class));
        database.putMigration(4, new AppDatabase.Migration4(AppItem.class));
        database.putMigration(5, new AppDatabase.Migration5(AppItem.class));
        database.putMigration(6, new AppDatabase.Migration6(AppItem.class));
        putDatabase(database);
    }
}
