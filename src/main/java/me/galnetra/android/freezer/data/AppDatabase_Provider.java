/*
 * Exposes the AppItem, AppService and ShortcutItem tables of the freezer database through a
 * ContentProvider. Each method matches the URI against MATCHER and passes the table name and the
 * caller's arguments to the database handle reached through FlowManager for AppDatabase.NAME.
 * Afterwards it notifies observers of that URI. Only the three bare table paths under the
 * authority are registered, so the methods all branch on the same three match codes.
 */
package me.galnetra.android.freezer.data;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.d.a_2;
import com.raizlabs.android.dbflow.structure.h;

public final class AppDatabase_Provider extends a_2 {

    /**
     * Duplicates AppDatabase.AUTHORITY; the two must stay equal for URIs built with one to match
     * here.
     */
    private static final String AUTHORITY = "example.appdev.android.samsungevil.provider";

    /**
     * Match codes returned by MATCHER, which every switch below branches on. UriMatcher.NO_MATCH
     * (-1) falls to each switch's default.
     */
    private static final int AppItem_CONTENT_URI = 0;
    private static final int AppService_CONTENT_URI = 1;
    private static final int ShortcutItem_CONTENT_URI = 2;

    /**
     * Filled once in the static block. Only paths without a trailing id are added, so a URI such
     * as .../AppItem/5 gets NO_MATCH.
     */
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(AUTHORITY, "AppItem", AppItem_CONTENT_URI);
        MATCHER.addURI(AUTHORITY, "AppService", AppService_CONTENT_URI);
        MATCHER.addURI(AUTHORITY, "ShortcutItem", ShortcutItem_CONTENT_URI);
    }

    @Override
    public final String getDatabaseName() {
        return AppDatabase.NAME;
    }

    @Override
    public final String getType(Uri uri) {
        // Every table is reported as a directory MIME type, for example
        // vnd.android.cursor.dir/AppItem. An unmatched URI throws IllegalArgumentException.
        final int match = MATCHER.match(uri);
        switch (match) {
            case AppItem_CONTENT_URI:
                return "vnd.android.cursor.dir/" + "AppItem";
            case AppService_CONTENT_URI:
                return "vnd.android.cursor.dir/" + "AppService";
            case ShortcutItem_CONTENT_URI:
                return "vnd.android.cursor.dir/" + "ShortcutItem";
            default:
                throw new IllegalArgumentException("Unknown URI" + uri);
        }
    }

    @Override
    public final Cursor query(Uri uri, String[] projection, String selection,
                              String[] selectionArgs, String sortOrder) {
        // This switch has no default, so for an unmatched URI the cursor stays null and the caller
        // gets null instead of an exception.
        Cursor cursor = null;
        final int match = MATCHER.match(uri);
        switch (match) {
            case AppItem_CONTENT_URI:
                // Group-by and having are passed as null; projection, selection, its arguments and
                // sort order come straight from the caller.
                cursor = FlowManager.a(AppDatabase.NAME).m().a("AppItem", projection,
                        selection, selectionArgs,
                        null, null, sortOrder);
                break;
            case AppService_CONTENT_URI:
                cursor = FlowManager.a(AppDatabase.NAME).m().a("AppService", projection,
                        selection, selectionArgs,
                        null, null, sortOrder);
                break;
            case ShortcutItem_CONTENT_URI:
                cursor = FlowManager.a(AppDatabase.NAME).m().a("ShortcutItem", projection,
                        selection, selectionArgs,
                        null, null, sortOrder);
                break;
        }
        if (cursor != null) {
            // Ties the cursor to the request URI, so the notifyChange calls in insert, delete and
            // update on that same URI reach the cursor's observers.
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }


        return cursor;
    }

    @Override
    public final Uri insert(Uri uri, ContentValues values) {
        Uri outUri;

        final int match = MATCHER.match(uri);
        long id = -1;
        switch (match) {
            case AppItem_CONTENT_URI:
                // The table's adapter supplies its insert conflict action, which goes into the
                // insert call along with the values.
                @SuppressWarnings("unchecked")
                h adapter = FlowManager.g(FlowManager.a(AppDatabase.NAME, "AppItem"));
                id = FlowManager.a(AppDatabase.NAME).m()
                        .a("AppItem", null, values,
                                com.raizlabs.android.dbflow.a.a_2.a(adapter.getInsertOnConflictAction()));

                // Observers are notified whatever id comes back, while delete and update notify
                // only on a positive count.
                getContext().getContentResolver().notifyChange(uri, null);

                // The returned id is appended to the request URI: id 12 on .../AppItem yields
                // .../AppItem/12.
                outUri = ContentUris.withAppendedId(uri, id);

                break;
            case AppService_CONTENT_URI:
                @SuppressWarnings("unchecked")
                h adapter_AppService = FlowManager.g(FlowManager.a(AppDatabase.NAME, "AppService"));
                id = FlowManager.a(AppDatabase.NAME).m()
                        .a("AppService", null, values,
                                com.raizlabs.android.dbflow.a.a_2.a(adapter_AppService.getInsertOnConflictAction()));

                getContext().getContentResolver().notifyChange(uri, null);

                outUri = ContentUris.withAppendedId(uri, id);

                break;
            case ShortcutItem_CONTENT_URI:
                @SuppressWarnings("unchecked")
                h adapter_ShortcutInfo = FlowManager.g(FlowManager.a(AppDatabase.NAME, "ShortcutItem"));
                id = FlowManager.a(AppDatabase.NAME).m()
                        .a("ShortcutItem", null, values,
                                com.raizlabs.android.dbflow.a.a_2.a(adapter_ShortcutInfo.getInsertOnConflictAction()));

                getContext().getContentResolver().notifyChange(uri, null);

                outUri = ContentUris.withAppendedId(uri, id);

                break;
            default:
                // Unknown URIs throw IllegalStateException here and in bulkInsert and update, but
                // IllegalArgumentException in getType and delete.
                throw new IllegalStateException("Unknown Uri" + uri);
        }

        return outUri;
    }

    @Override
    protected final int bulkInsert(Uri uri, ContentValues values) {
        int retCode;

        final int match = MATCHER.match(uri);
        long id = -1;
        switch (match) {
            case AppItem_CONTENT_URI:
                @SuppressWarnings("unchecked")
                h adapter = FlowManager.g(FlowManager.a(AppDatabase.NAME, "AppItem"));
                id = FlowManager.a(AppDatabase.NAME).m()
                        .a("AppItem", null, values,
                                com.raizlabs.android.dbflow.a.a_2.a(adapter.getInsertOnConflictAction()));

                getContext().getContentResolver().notifyChange(uri, null);

                retCode = id > 0 ? 1 : 0;
                break;
            case AppService_CONTENT_URI:
                @SuppressWarnings("unchecked")
                h adapterAppService = FlowManager.g(FlowManager.a(AppDatabase.NAME, "AppService"));
                id = FlowManager.a(AppDatabase.NAME).m()
                        .a("AppService", null, values,
                                com.raizlabs.android.dbflow.a.a_2.a(adapterAppService.getInsertOnConflictAction()));

                getContext().getContentResolver().notifyChange(uri, null);

                retCode = id > 0 ? 1 : 0;
                break;
            case ShortcutItem_CONTENT_URI:
                @SuppressWarnings("unchecked")
                h adapter_ShortcutInfo = FlowManager.g(FlowManager.a(AppDatabase.NAME, "ShortcutItem"));
                id = FlowManager.a(AppDatabase.NAME).m()
                        .a("ShortcutItem", null, values,
                                com.raizlabs.android.dbflow.a.a_2.a(adapter_ShortcutInfo.getInsertOnConflictAction()));

                getContext().getContentResolver().notifyChange(uri, null);

                retCode = id > 0 ? 1 : 0;
                break;
            default:
                throw new IllegalStateException("Unknown Uri" + uri);
        }

        return retCode;
    }

    @Override
    public final int delete(Uri uri, String selection, String[] selectionArgs) {
        // Starts at 0; each branch stores the returned count cast to int. notifyChange runs only
        // when that count is positive.
        int deleted = 0;

        final int match = MATCHER.match(uri);

        switch (match) {
            case AppItem_CONTENT_URI:
                // Selection and its arguments are passed through unchanged.
                deleted = (int) FlowManager.a(AppDatabase.NAME).m()
                        .a("AppItem",
                                selection, selectionArgs);
                if (deleted > 0)
                    getContext().getContentResolver().notifyChange(uri, null);

                break;

            case AppService_CONTENT_URI:
                deleted = (int) FlowManager.a(AppDatabase.NAME).m()
                        .a("AppService",
                                selection, selectionArgs);
                if (deleted > 0)
                    getContext().getContentResolver().notifyChange(uri, null);

                break;

            case ShortcutItem_CONTENT_URI:
                deleted = (int) FlowManager.a(AppDatabase.NAME).m()
                        .a("ShortcutItem",
                                selection, selectionArgs);
                if (deleted > 0)
                    getContext().getContentResolver().notifyChange(uri, null);

                break;

            default:
                throw new IllegalArgumentException("Unknown URI" + uri);
        }

        return deleted;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Starts at 0; each branch stores the returned count cast to int, and notifies observers
        // only when it is positive.
        int updated = 0;

        final int match = MATCHER.match(uri);

        switch (match) {
            case AppItem_CONTENT_URI:
                // Update uses the adapter's update conflict action, not its insert one, so a table
                // can resolve conflicts differently on update.
                @SuppressWarnings("unchecked")
                h adapter = FlowManager.g(FlowManager.a(AppDatabase.NAME, "AppItem"));
                updated = (int) FlowManager.a(AppDatabase.NAME).m()
                        .a("AppItem", values,
                                selection, selectionArgs, com.raizlabs.android.dbflow.a.a_2.a(adapter.getUpdateOnConflictAction()));
                if (updated > 0)
                    getContext().getContentResolver().notifyChange(uri, null);

                break;

            case AppService_CONTENT_URI:
                @SuppressWarnings("unchecked")
                h adapter_AppService = FlowManager.g(FlowManager.a(AppDatabase.NAME, "AppService"));
                updated = (int) FlowManager.a(AppDatabase.NAME).m()
                        .a("AppService", values,
                                selection, selectionArgs, com.raizlabs.android.dbflow.a.a_2.a(adapter_AppService.getUpdateOnConflictAction()));
                if (updated > 0)
                    getContext().getContentResolver().notifyChange(uri, null);

                break;

            case ShortcutItem_CONTENT_URI:
                @SuppressWarnings("unchecked")
                h adapter_ShortcutInfo = FlowManager.g(FlowManager.a(AppDatabase.NAME, "ShortcutItem"));
                updated = (int) FlowManager.a(AppDatabase.NAME).m()
                        .a("ShortcutItem", values,
                                selection, selectionArgs, com.raizlabs.android.dbflow.a.a_2.a(adapter_ShortcutInfo.getUpdateOnConflictAction()));
                if (updated > 0)
                    getContext().getContentResolver().notifyChange(uri, null);

                break;

            default:
                throw new IllegalStateException("Unknown Uri" + uri);
        }

        return updated;
    }
}
