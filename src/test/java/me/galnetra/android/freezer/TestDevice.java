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

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowPackageManager;

import me.galnetra.android.freezer.util.Prefs;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's side of the device for tests: the Knox policy service, a stored licence key, the
 * device admin and installed packages.
 */
public final class TestDevice {

  private TestDevice() {
  }

  /** Registers the Knox stand-in as the "enterprise_policy" system service. */
  public static EnterpriseDeviceManager knox(Application app) {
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
    ComponentName main = new ComponentName(pkg, pkg + ".MainActivity");
    pm.addActivityIfNotPresent(main);
    IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
    launcher.addCategory(Intent.CATEGORY_LAUNCHER);
    pm.addIntentFilterForActivity(main, launcher);
  }
}
