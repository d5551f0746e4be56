/*
 * Holds the constants for the freezer database: its name, provider authority, content scheme
 * prefix and schema version 9. It also holds four migration classes for AppItem. Each migration's
 * onPreMigrate calls addColumn with one column name: hide, system, pinyin or lastUpdateTime, typed
 * through d_2.
 */
package me.galnetra.android.freezer.data;

import com.raizlabs.android.dbflow.e.b.a_2;
import com.raizlabs.android.dbflow.e.d_2;

public class AppDatabase {

    public static final String NAME = "freezer";

    /**
     * AppDatabase_Provider repeats this authority in its own constant, so the two values must stay
     * equal.
     */
    public static final String AUTHORITY = "example.appdev.android.samsungevil.provider";

    public static final String BASE_CONTENT_URI = "content://";

    public static final int VERSION = 9;

    public static class Migration3 extends a_2<AppItem> {

        public Migration3(Class<AppItem> table) {
            super(table);
        }

        @Override
        public void onPreMigrate() {
            this.addColumn(d_2.INTEGER, "hide");
        }
    }

    public static class Migration4 extends a_2<AppItem> {

        public Migration4(Class<AppItem> table) {
            super(table);
        }

        @Override
        public void onPreMigrate() {
            this.addColumn(d_2.INTEGER, "system");
        }
    }

    public static class Migration5 extends a_2<AppItem> {

        public Migration5(Class<AppItem> table) {
            super(table);
        }

        @Override
        public void onPreMigrate() {
            this.addColumn(d_2.TEXT, "pinyin");
        }
    }

    public static class Migration6 extends a_2<AppItem> {

        public Migration6(Class<AppItem> table) {
            super(table);
        }

        @Override
        public void onPreMigrate() {
            this.addColumn(d_2.INTEGER, "lastUpdateTime");
        }
    }
}
