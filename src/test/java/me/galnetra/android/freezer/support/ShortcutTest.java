/*
 * Tests home-screen shortcuts end to end under Robolectric: a shortcut is made through AppUtils or
 * through the shortcut picker, then its target activity is opened the way a launcher would open
 * it. The checks cover the INSTALL_SHORTCUT broadcast's extras, the saved ShortcutItem row, the
 * started activity, and the package manager's enabled state of the two packages managed in setUp.
 * setUp prepares the device and data source through TestDevice before any test runs, and tearDown
 * undoes the Rx hook so it does not carry over into other test classes.
 */
package me.galnetra.android.freezer.support;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import me.galnetra.android.freezer.TestDevice;
import me.galnetra.android.freezer.data.MyContentUtils;
import me.galnetra.android.freezer.data.ShortcutItem;
import me.galnetra.android.freezer.main.MainActivity;
import me.galnetra.android.freezer.util.AppUtils;
import me.galnetra.android.samsungevil.R;

import rx.plugins.RxJavaHooks;
import rx.schedulers.Schedulers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Home-screen shortcuts, opened as the launcher opens them. Rx's io work runs inline. */
@RunWith(RobolectricTestRunner.class)
public class ShortcutTest {

    private static final String ALPHA = "com.test.alpha";
    private static final String BETA = "com.test.beta";

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Without this hook, database and package-manager work scheduled on io could still be
        // pending when the assertions right after each call run.
        RxJavaHooks.setOnIOScheduler(s -> Schedulers.immediate());
        TestDevice.knox(app);
        TestDevice.storeKey(app);
        TestDevice.freshDataSource(app);
        // These two managed packages are the ones the one-click freeze test later expects to find
        // disabled.
        TestDevice.manage(app, ALPHA, "Alpha");
        TestDevice.manage(app, BETA, "Beta");
    }

    @After
    public void tearDown() {
        RxJavaHooks.reset();
    }

    /**
     * Only an explicit DISABLED setting counts as frozen, so a package left at the default enabled
     * state reads as not frozen.
     */
    private boolean frozen(String pkg) {
        return app.getPackageManager().getApplicationEnabledSetting(pkg)
                == PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
    }

    /**
     * Returns the first broadcast carrying the launcher's install action, or null if none was
     * sent, so a test whose addShortcut sends nothing fails with a NullPointerException at its
     * first extra read.
     */
    private Intent installedShortcut() {
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    /**
     * Only create() is driven, so everything under test must happen in onCreate, and isFinishing()
     * shows whether onCreate called finish().
     */
    private Activity open(Class<? extends Activity> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).create().get();
    }

    @Test
    public void appShortcutIsInstalledAndSaved() {
        AppUtils.addShortcut(app, MyContentUtils.queryAppByPackageName(ALPHA));
        Intent shortcut = installedShortcut();
        assertEquals("Alpha", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        assertTrue(shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON) instanceof Bitmap);
        Intent launch = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(LaunchAppActivity.class.getName(), launch.getComponent().getClassName());
        // Exactly one row must be saved, and its stored intent URI must equal the launch intent's
        // toUri(0) form, so the saved row describes the same intent the launcher holds.
        List<ShortcutItem> rows = MyContentUtils.queryList(ShortcutItem.CONTENT_URI,
                ShortcutItem.class, com.raizlabs.android.dbflow.e.a.e.h(), null);
        assertEquals(1, rows.size());
        assertEquals("Alpha", rows.get(0).getShortcutName());
        assertEquals(launch.toUri(0), rows.get(0).getIntentUri());
    }

    @Test
    public void appShortcutUnfreezesAndLaunchesTheApp() {
        AppUtils.addShortcut(app, MyContentUtils.queryAppByPackageName(ALPHA));
        Intent launch = installedShortcut().getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        // The app is frozen only after the shortcut exists, so the launch path itself has to
        // unfreeze it before starting it.
        MyContentUtils.queryAppByPackageName(ALPHA).disableSelf(app);
        assertTrue(frozen(ALPHA));

        assertTrue(open(LaunchAppActivity.class, launch).isFinishing());
        assertFalse(frozen(ALPHA));
        // The started activity must belong to the shortcut's package, which shows the app itself
        // was launched and not this app's own screen.
        assertEquals(ALPHA, shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void shortcutOfAGonePackageOpensTheMainScreen() {
        // Built by hand because "com.test.gone" is never managed in setUp, so no saved app matches
        // it and LaunchAppActivity falls back to MainActivity.
        Intent launch = new Intent(app, LaunchAppActivity.class)
                .putExtra("me.galnetra.android.samsungevil.EXTRA_PACKAGE_NAME", "com.test.gone");
        open(LaunchAppActivity.class, launch);
        assertEquals(MainActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void oneClickFreezeShortcutFreezesAllManagedApps() {
        // ACTION_CREATE_SHORTCUT is the launcher's picker request, so the activity answers through
        // its result code and result intent rather than through a broadcast.
        Activity picker = open(FreezeShortcutActivity.class, new Intent(Intent.ACTION_CREATE_SHORTCUT));
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent shortcut = shadowOf(picker).getResultIntent();
        assertEquals(app.getString(R.string.one_click_freeze),
                shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        // This shortcut carries its icon as a resource reference, unlike the app shortcut above,
        // which carries a Bitmap.
        assertNotNull(shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE));

        Intent target = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        Class<? extends Activity> type = FreezeAllActivity.class;
        assertEquals(type.getName(), target.getComponent().getClassName());
        // Opening the target both finishes the activity in onCreate and freezes every package
        // managed in setUp.
        assertTrue(open(type, target).isFinishing());
        assertTrue(frozen(ALPHA));
        assertTrue(frozen(BETA));
    }
}
