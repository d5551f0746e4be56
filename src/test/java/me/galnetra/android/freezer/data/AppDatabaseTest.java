/*
 * Checks how app and service rows are persisted, working only through MyContentUtils and the model
 * save calls. The checks cover updates by package id, bulk-save and delete counts, and enum and
 * boolean columns read back. One test hand-writes a version 2 database file before anything opens
 * the database, so the first query runs the upgrade on it.
 */
package me.galnetra.android.freezer.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.raizlabs.android.dbflow.e.a.e;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import me.galnetra.android.freezer.core.AppState;

/**
 * The app database as FreezerApplication sets it up, used through the manifest's provider.
 */
@RunWith(RobolectricTestRunner.class)
public class AppDatabaseTest {

    /**
     * Builds an unsaved row; the package id is its primary key, as the version 2 schema below also
     * declares.
     */
    private static AppItem app(String packageid, String label, AppItem.State state) {
        AppItem item = new AppItem();
        item.setPackageid(packageid);
        item.setLabel(label);
        item.setState(state);
        return item;
    }

    @Test
    public void savesQueriesBulkSavesAndDeletesAppsThroughTheProvider() {
        AppItem alpha = app("com.test.alpha", "Alpha", AppItem.State.ACTIVE);
        // Saving twice with one package id updates the same row, so the second label is read back
        // and one active app exists.
        alpha.save();
        alpha.setLabel("Alpha 2");
        alpha.save();
        assertEquals("Alpha 2", MyContentUtils.queryAppByPackageName("com.test.alpha").getLabel());
        assertEquals(1, MyContentUtils.queryActiveApps().size());

        alpha.setState(AppItem.State.NORMAL);
        AppItem beta = app("com.test.beta", "Beta", AppItem.State.ACTIVE);
        // Alpha already has a row and beta is new; the count asserted for this pair is 1.
        assertEquals(1, MyContentUtils.bulkSave(AppItem.CONTENT_URI, AppItem.class, Arrays.asList(alpha, beta)));
        assertEquals(2, MyContentUtils.queryAllApps().size());
        // Alpha was switched to NORMAL before the bulk save, so beta is now the only active app.
        assertEquals("com.test.beta", MyContentUtils.queryActiveApps().get(0).getPackageid());

        assertEquals(1, MyContentUtils.delete(AppItem.CONTENT_URI, beta));
        assertNull(MyContentUtils.queryAppByPackageName("com.test.beta"));
        assertEquals(1, MyContentUtils.queryAllApps().size());
    }

    @Test
    public void enumAndBooleanColumnsRoundTrip() {
        AppItem item = app("com.test.alpha", "Alpha", AppItem.State.IGNORE);
        item.setAppState(AppState.DISABLED);
        item.save();
        AppItem saved = MyContentUtils.queryAppByPackageName("com.test.alpha");
        assertEquals(AppItem.State.IGNORE, saved.getState());
        assertEquals(AppState.DISABLED, saved.getAppState());

        // The state comes from the name's suffix: "com.test.On" saves true and "com.test.Off"
        // saves false. The query filters on package id and false, so only Off comes back.
        for (String className : new String[]{"com.test.On", "com.test.Off"}) {
            AppService service = new AppService();
            service.setPackageid("com.test.alpha");
            service.setClassName(className);
            service.setState(className.endsWith("On"));
            service.save();
        }
        List<AppService> off = MyContentUtils.queryList(AppService.CONTENT_URI, AppService.class,
                e.a(AppService_Table.packageid.a("com.test.alpha")).b(AppService_Table.state.a(false)), null);
        assertEquals(1, off.size());
        assertEquals("com.test.Off", off.get(0).getClassName());
    }

    @Test
    public void upgradesAVersion2DatabaseAddingTheNewColumns() {
        Application context = RuntimeEnvironment.getApplication();
        // The file is written at the database's own path before anything opens it. Its table lacks
        // the hide, system, pinyin and lastUpdateTime columns, and setVersion(2) marks it as the
        // old version.
        File file = context.getDatabasePath(AppDatabase.NAME + ".db");
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("CREATE TABLE `AppItem`(`label` TEXT,`packageid` TEXT NOT NULL,`state` null,`appState` null, PRIMARY KEY(`packageid`))");
        old.execSQL("INSERT INTO `AppItem` VALUES ('Alpha', 'com.test.alpha', 'ACTIVE', 'DISABLED')");
        old.setVersion(2);
        old.close();

        // This first query opens the database and runs the upgrade; the old row's ACTIVE state
        // survives it.
        AppItem item = MyContentUtils.queryAppByPackageName("com.test.alpha");
        assertEquals(AppItem.State.ACTIVE, item.getState());
        item.setHide(AppItem.HIDE);
        item.setSystem(1);
        item.setPinyin("alpha");
        item.setLastUpdateTime(42L);
        // Saving and rereading the four new fields shows the upgrade added their columns.
        item.save();

        AppItem upgraded = MyContentUtils.queryAppByPackageName("com.test.alpha");
        assertEquals(AppItem.HIDE, upgraded.getHide());
        assertEquals(1, upgraded.getSystem());
        assertEquals("alpha", upgraded.getPinyin());
        assertEquals(42L, upgraded.getLastUpdateTime());
    }
}
