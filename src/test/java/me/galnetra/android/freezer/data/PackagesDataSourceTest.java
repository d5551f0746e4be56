/*
 * Tests the data source's two loaders against shadow-installed packages and saved rows, each on a
 * freshly built data source. getAllApps yields every installed package with its label, saved state
 * and enabled state. A package without a row comes back as NORMAL. getActiveApps yields only
 * ACTIVE rows whose package is still installed, deletes rows of uninstalled packages, and leaves
 * out hidden rows unless the show-hidden preference is on.
 */
package me.galnetra.android.freezer.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.galnetra.android.freezer.TestDevice;
import me.galnetra.android.freezer.core.AppPolicyHelper;
import me.galnetra.android.freezer.core.AppState;
import me.galnetra.android.freezer.util.Prefs;

@RunWith(RobolectricTestRunner.class)
public class PackagesDataSourceTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestDevice.knox(app);
        TestDevice.freshDataSource(app);
    }

    /**
     * Saves a row with an explicit hide flag, which the active-apps test needs to tell hidden rows
     * apart.
     */
    private static void save(String packageid, String label, AppItem.State state, int hide) {
        AppItem item = new AppItem();
        item.setPackageid(packageid);
        item.setLabel(label);
        item.setState(state);
        item.setHide(hide);
        item.save();
    }

    private static List<String> packageids(List<AppItem> apps) {
        List<String> ids = new ArrayList<>();
        for (AppItem item : apps) {
            ids.add(item.getPackageid());
        }
        return ids;
    }

    @Test
    public void getAllAppsListsInstalledAppsSortedWithLabelsAndStates() {
        TestDevice.install(app, "com.test.beta", "Beta");
        TestDevice.install(app, "com.test.alpha", "Alpha");
        // Beta is disabled through the registered policy service and has no row, so it comes back
        // NORMAL and DISABLED.
        AppPolicyHelper.disableApp(app, "com.test.beta");
        save("com.test.alpha", "Alpha", AppItem.State.ACTIVE, AppItem.SHOW);

        // Beta was installed first, yet alpha comes first, so the list is ordered by label rather
        // than by install order.
        List<AppItem> apps = PackagesDataSource.getInstance().getAllApps(null).toBlocking().first();

        assertEquals(Arrays.asList("com.test.alpha", "com.test.beta"), packageids(apps));
        assertEquals("Alpha", apps.get(0).getLabel());
        assertEquals(AppItem.State.ACTIVE, apps.get(0).getState());
        assertEquals(AppState.ENABLED, apps.get(0).getAppState());
        assertEquals(AppItem.State.NORMAL, apps.get(1).getState());
        assertEquals(AppState.DISABLED, apps.get(1).getAppState());
    }

    @Test
    public void getActiveAppsDropsUninstalledAppsAndHidesHiddenUnlessShown() {
        TestDevice.install(app, "com.test.hidden", "Hidden");
        TestDevice.install(app, "com.test.alpha", "Alpha");
        TestDevice.install(app, "com.test.normal", "Normal");
        save("com.test.hidden", "Hidden", AppItem.State.ACTIVE, AppItem.HIDE);
        save("com.test.alpha", "Alpha", AppItem.State.ACTIVE, AppItem.SHOW);
        save("com.test.normal", "Normal", AppItem.State.NORMAL, AppItem.SHOW);
        // The gone row has no installed package, normal is not ACTIVE, and hidden carries HIDE, so
        // only alpha passes the first load.
        save("com.test.gone", "Gone", AppItem.State.ACTIVE, AppItem.SHOW);

        PackagesDataSource source = PackagesDataSource.getInstance();
        assertEquals(Arrays.asList("com.test.alpha"), packageids(source.getActiveApps().toBlocking().first()));
        assertNull(MyContentUtils.queryAppByPackageName("com.test.gone"));

        // With show-hidden on, the hidden row returns, after alpha because "Alpha" sorts before
        // "Hidden".
        Prefs.setShowHiddenApps(app, true);
        assertEquals(Arrays.asList("com.test.alpha", "com.test.hidden"),
                packageids(source.getActiveApps().toBlocking().first()));
    }
}
