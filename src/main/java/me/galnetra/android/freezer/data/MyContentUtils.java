/*
 * Static helpers that reach the app database through its content provider instead of a direct
 * database handle. delete and bulkSave use the ContentResolver from FlowManager. The query helpers
 * read AppItem rows through AppItem.CONTENT_URI, and PackagesDataSource uses them to load all
 * saved apps, one app by package, or only the ACTIVE ones.
 */
package me.galnetra.android.freezer.data;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.config.f;
import com.raizlabs.android.dbflow.e.a.e;
import com.raizlabs.android.dbflow.structure.c.b_2;
import com.raizlabs.android.dbflow.structure.g;
import com.raizlabs.android.dbflow.structure.h;

import java.util.ArrayList;
import java.util.List;

public class MyContentUtils extends b_2 {

    /**
     * Sends the where clause's text with no selection arguments. A result of zero or less is only
     * logged as a warning, and the count is still returned to the caller.
     */
    public static <TableClass extends g> int delete(Uri uri, Class<TableClass> table, e whereClause) {
        h adapter = FlowManager.g(table);
        ContentResolver contentResolver = FlowManager.b().getContentResolver();
        int count = contentResolver.delete(uri, whereClause.a(), null);
        if (count <= 0) {
            f.a(f.a_2.W, "A delete on " + table + " within the ContentResolver appeared to fail.");
        }
        return count;
    }

    /**
     * Builds one provider operation per model and applies them all in a single batch. Null or
     * empty input returns 0 without touching the resolver.
     */
    public static <TableClass extends g> int bulkSave(Uri uri, Class<TableClass> table, List<TableClass> models) {
        if(models == null || models.size() == 0) {
            return 0;
        }
        h adapter = FlowManager.g(table);
        int updatedCount = 0;
        ArrayList<ContentProviderOperation> operations;
        ContentResolver contentResolver;
        operations = new ArrayList<>(models.size());
        contentResolver = FlowManager.b().getContentResolver();
        for(TableClass model: models) {
            ContentValues contentValues = new ContentValues();
            adapter.bindToContentValues(contentValues, model);
            // The choice is made per model by the adapter. With three models of which two already
            // exist, the batch holds two updates keyed by each model's primary condition and one
            // insert.
            if(adapter.exists(model)) {
                operations.add(ContentProviderOperation.newUpdate(uri)
                        .withSelection(adapter.getPrimaryConditionClause(model).a(), null)
                        .withValues(contentValues).build());
            }else {
                operations.add(ContentProviderOperation.newInsert(uri)
                        .withValues(contentValues).build());
            }
        }
        ContentProviderResult[] results = null;
        try {
            // The whole batch goes to this provider authority; any exception is logged and
            // reported, then thrown on to the caller.
            results = contentResolver.applyBatch(AppDatabase.AUTHORITY, operations);
        } catch (Exception e) {
            e.printStackTrace();
            CustomEvent event = new CustomEvent("bulkSave Error")
                .putCustomAttribute("error", e.getMessage());
            Answers.getInstance().logCustom(event);
            throw new RuntimeException(e);
        }
        if(results == null) {
            updatedCount = 0;
        }else {
            for(ContentProviderResult result : results) {
                // Update results carry a row count, while insert results carry a URI and a null
                // count. The total therefore counts updated rows only: two updates of one row each
                // plus one insert returns 2.
                if(result.count != null) {
                    updatedCount += result.count;
                }
            }
        }

        return updatedCount;
    }

    public static List<AppItem> queryAllApps(){
        return b_2.queryList(AppItem.CONTENT_URI,
                AppItem.class, e.h(), null);
    }

    /**
     * Filters on the packageid property against packageName and returns a single item rather than
     * a list.
     */
    public static AppItem queryAppByPackageName(String packageName){
        return b_2.querySingle(AppItem.CONTENT_URI,
                AppItem.class, e.a(AppItem_Table.packageid.a(packageName)
                ), null);
    }

    /**
     * Filters on state against AppItem.State.ACTIVE. The getActiveApps family in
     * PackagesDataSource builds its lists from these rows.
     */
    public static List<AppItem> queryActiveApps(){
        return b_2.queryList(AppItem.CONTENT_URI,
                AppItem.class, e.a(AppItem_Table.state.a(AppItem.State.ACTIVE)
                ), null);
    }
}
