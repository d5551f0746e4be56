/*
 * Tests the per-app service screen against one package that declares one service. setUp installs
 * that package. start opens ServiceManageActivity from the intent its static start records for an
 * AppItem, destroying any earlier instance first. This lets a test reopen the screen and check
 * what outlived the first instance. The only row's switch toggles the service through
 * AppPolicyHelper, and night mode decides whether the toggle goes through or shows the upgrade
 * dialog.
 */
package me.galnetra.android.freezer.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static me.galnetra.android.freezer.TestDevice.idle;
import static me.galnetra.android.freezer.TestDevice.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import me.galnetra.android.freezer.TestDevice;
import me.galnetra.android.freezer.core.AppPolicyHelper;
import me.galnetra.android.freezer.data.AppItem;
import me.galnetra.android.freezer.util.Prefs;
import me.galnetra.android.samsungevil.R;

/**
 * The service manager, opened as the app-info dialog opens it, on the Knox stand-in with a stored
 * key and an active device admin.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceManageScreenTest {

  private static final String PKG = "com.test.svc";
  /**
   * This is the fully qualified class name; the row shows only "SyncService", the part after the
   * package.
   */
  private static final String SERVICE = PKG + ".SyncService";

  private Application app;
  private ActivityController<ServiceManageActivity> controller;
  private ServiceManageActivity activity;

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    TestDevice.knox(app);
    TestDevice.storeKey(app);
    TestDevice.activateAdmin(app);
    PackageInfo info = new PackageInfo();
    info.packageName = PKG;
    info.applicationInfo = new ApplicationInfo();
    info.applicationInfo.packageName = PKG;
    ServiceInfo service = new ServiceInfo();
    service.name = SERVICE;
    service.packageName = PKG;
    // The service points at the package's own ApplicationInfo, so the two read as one app.
    service.applicationInfo = info.applicationInfo;
    info.services = new ServiceInfo[] {service};
    shadowOf(app.getPackageManager()).installPackage(info);
  }

  @After
  public void tearDown() {
    // Every test calls start, so the controller is always set by the time teardown runs.
    controller.pause().stop().destroy();
  }

  private void start() {
    // The previous instance is torn down before reopening, so the new one must read its state back
    // from storage.
    if (controller != null) {
      controller.pause().stop().destroy();
    }
    AppItem item = new AppItem();
    item.setPackageid(PKG);
    item.setLabel("Svc");
    ServiceManageActivity.start(app, item);
    Intent intent = shadowOf(app).getNextStartedActivity();
    controller = Robolectric.buildActivity(ServiceManageActivity.class, intent).setup();
    activity = controller.get();
    // The service list fills asynchronously, and this package has exactly one service, hence one
    // row.
    waitFor(() -> list().getChildCount() == 1);
  }

  private RecyclerView list() {
    return (RecyclerView) activity.findViewById(R.id.recycler_view);
  }

  private void tapSwitch() {
    list().getChildAt(0).findViewById(R.id.service_switch).performClick();
    idle();
  }

  @Test
  public void withoutProTurningOffShowsTheUpgradeAndTheBannerClosesForGood() {
    start();
    assertEquals("Svc", activity.getTitle().toString());
    // The row shows the class name stripped of its package prefix, while the title comes from the
    // item's label.
    assertEquals("SyncService", ((TextView) list().getChildAt(0).findViewById(R.id.service_name)).getText().toString());

    tapSwitch();
    assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("fragment_upgrade_dialog"));
    // Without night mode, the tap only shows the upgrade dialog and the service stays enabled.
    assertTrue(AppPolicyHelper.isComponentEnabled(app, PKG, SERVICE));

    assertEquals(View.VISIBLE, activity.findViewById(R.id.service_warning).getVisibility());
    activity.findViewById(R.id.close).performClick();
    // Closing the banner hides it at once, and the restart below shows the choice is stored.
    assertEquals(View.GONE, activity.findViewById(R.id.service_warning).getVisibility());
    start();
    assertEquals(View.GONE, activity.findViewById(R.id.service_warning).getVisibility());
  }

  @Test
  public void withProAServiceTurnsOffIsRememberedAndTurnsOnAgain() {
    // Night mode is the only setting that differs from the test above, and it lets the switch act.
    Prefs.setNightMode(app, true);
    start();

    tapSwitch();
    // The tap disables the component at once and reports it in a toast naming the short service
    // name.
    assertFalse(AppPolicyHelper.isComponentEnabled(app, PKG, SERVICE));
    assertEquals(app.getString(R.string.service_disabled, "SyncService"), ShadowToast.getTextOfLatestToast());

    // Reopened, the screen still lists the service that is off, and turns it back on.
    start();
    tapSwitch();
    // The same tap on a disabled service enables it again.
    assertTrue(AppPolicyHelper.isComponentEnabled(app, PKG, SERVICE));
    assertEquals(app.getString(R.string.service_enabled, "SyncService"), ShadowToast.getTextOfLatestToast());
  }
}
