package me.galnetra.android.freezer;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.app.enterprise.EnterpriseDeviceManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowPackageManager;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import me.galnetra.android.freezer.data.AppItem;
import me.galnetra.android.freezer.data.PackagesDataSource;
import me.galnetra.android.freezer.util.Prefs;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's side of the device for tests: the Knox policy service, a stored licence key, the
 * device admin, installed packages and the main looper.
 */
public final class TestDevice {

  private TestDevice() {
  }

  /** Registers the Knox stand-in as the "enterprise_policy" system service. */
  public static EnterpriseDeviceManager knox(Application app) {
    // Set on the base context, where this application's system service lookups resolve.
    EnterpriseDeviceManager edm = new EnterpriseDeviceManager(app);
    ((ShadowContextImpl) Shadow.extract(app.getBaseContext()))
        .setSystemService("enterprise_policy", edm);
    return edm;
  }

  /** A test's own setup: a licence key and the activated flag, as after a past activation. */
  public static void storeKey(Context context) {
    Prefs.setKnoxKey(context, "TEST-KEY");
    Prefs.setKnoxActivated(context, true);
  }

  public static void activateAdmin(Context context) {
    DevicePolicyManager dpm =
        (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    // Marks MyDeviceAdminReceiver as an active admin in the shadow, without running any enable
    // flow.
    shadowOf(dpm).setActiveAdmin(new ComponentName(context, MyDeviceAdminReceiver.class));
  }

  /** Installs a package with one launcher activity. */
  public static void install(Context context, String pkg, String label) {
    PackageInfo info = new PackageInfo();
    info.packageName = pkg;
    info.applicationInfo = new ApplicationInfo();
    info.applicationInfo.packageName = pkg;
    info.applicationInfo.nonLocalizedLabel = label;
    ShadowPackageManager pm = shadowOf(context.getPackageManager());
    pm.installPackage(info);
    // The activity is the package name plus ".MainActivity", which is the class the
    // freeze-when-exit test puts in its window event.
    ComponentName main = new ComponentName(pkg, pkg + ".MainActivity");
    pm.addActivityIfNotPresent(main);
    IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
    launcher.addCategory(Intent.CATEGORY_LAUNCHER);
    // The MAIN plus LAUNCHER filter makes the package count as launchable in queries for launcher
    // activities.
    pm.addIntentFilterForActivity(main, launcher);
  }

  /** Installs a package and saves it as a managed app; the caller may change and save the row. */
  public static AppItem manage(Context context, String pkg, String label) {
    install(context, pkg, label);
    // Runs after install, so the package is already present when the row is built.
    AppItem item = AppItem.createAppItem(context, pkg);
    // ACTIVE rows are the ones the freeze-all tests expect to be frozen.
    item.setState(AppItem.State.ACTIVE);
    item.save();
    return item;
  }

  /** PackagesDataSource's singleton outlives a test's application; starts it afresh on this one. */
  public static void freshDataSource(Application app) throws ReflectiveOperationException {
    // The private static field is looked up by name; renaming INSTANCE makes this throw
    // NoSuchFieldException at run time.
    Field instance = PackagesDataSource.class.getDeclaredField("INSTANCE");
    instance.setAccessible(true);
    instance.set(null, null);
    PackagesDataSource.initWith(app);
  }

  public static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Runs the main looper until the condition holds; loads and saves run on Rx's io threads. */
  public static void waitFor(Callable<Boolean> condition) {
    try {
      // 1500 rounds with a 10 ms sleep each: about 15 s before the test fails.
      for (int i = 0; i < 1500; i++) {
        idle();
        if (condition.call()) {
          return;
        }
        Thread.sleep(10);
      }
    } catch (Exception e) {
      throw new AssertionError(e);
    }
    fail("condition never held");
  }
}
