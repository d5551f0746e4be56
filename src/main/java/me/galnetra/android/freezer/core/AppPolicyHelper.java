package me.galnetra.android.freezer.core;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityOptions;
import android.app.enterprise.ApplicationPolicy;
import android.app.enterprise.EnterpriseDeviceManager;
import android.app.enterprise.license.EnterpriseLicenseManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.orhanobut.logger.Logger;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.List;

import me.galnetra.android.freezer.MainService;
import me.galnetra.android.freezer.data.AppItem;
import me.galnetra.android.freezer.data.PackagesDataSource;
import me.galnetra.android.freezer.support.AnimationSupport;
import me.galnetra.android.freezer.util.HashUtils;
import me.galnetra.android.samsungevil.R;

/**
 * Class for App control and policy check, including the following functions:
 * <p>
 * 1. Application setting
 */

public class AppPolicyHelper {

  /**
   * May return null when the enterprise service is absent; getApplicationPolicy then throws a
   * NullPointerException.
   */
  public static EnterpriseDeviceManager getEnterpriseDeviceManager(Context context) {
    return (EnterpriseDeviceManager) context.getSystemService("enterprise_policy");
  }

  public static void activateLicense(Context context, String license) {
    // Activate your license.
    EnterpriseLicenseManager licenseManager = EnterpriseLicenseManager.getInstance(context);
    licenseManager.activateLicense(license);
  }

  /**
   * Use your license to make your application function with the maximum capacity.
   * Disabling the specified app.
   *
   * @param context
   * @param pkgName The package name of a target app
   * @return boolean "true" means the action is succeeded.)
   */
  public static boolean disableApp(Context context, String pkgName) {
    boolean result = false;

    // Refuses to disable this app's own package, so the app stays usable.
    if (pkgName.equals(context.getPackageName())) {
      Logger.d("Cannot disable ourselves");
    } else {
      /**
       * Once your license is instantiated, you can get an instance of the ApplicationPolicy class.
       * You can use License Manager for ApplicationPolicy APIs.
       */
      ApplicationPolicy appPolicy = getApplicationPolicy(context);
      // Only SecurityException is caught; any other exception reaches the caller.
      try /** Always use the try-catch statement to handle exceptions. */ {
        // Disabling the specified app.
        result = appPolicy.setDisableApplication(pkgName);

        if (result) {
          Log.d("CoreFuntions", "Disabling an app successfully!" + pkgName);
        } else {
          Logger.e("Disabling an app failed." + pkgName);
        }
      } catch (SecurityException ex) {
        Logger.e("SecurityException: " + ex);
      }
    }

    return result;
  }

  /**
   * Whether the specified component from the specified package is enabled.
   *
   * @param context
   * @param packageName
   * @param componentName
   * @return boolean "true" means the component is enabled.
   */
  public static boolean isComponentEnabled(Context context, String packageName,
      String componentName) {
    boolean result = false;

    /**
     * Once your license is instantiated, you can get an instance of the ApplicationPolicy class.
     * You can use License Manager for ApplicationPolicy APIs.
     */
    ApplicationPolicy appPolicy = getApplicationPolicy(context);
    try /** Always use the try-catch statement to handle exceptions. */ {
      // Whether the specified component from the specified package is enabled.
      ComponentName component = new ComponentName(packageName, componentName);
      // A SecurityException is reported as disabled, so false can mean either disabled or not
      // allowed to check.
      result = appPolicy.getApplicationComponentState(component);

      if (result) {
        Log.d("CoreFuntions", "Component " + component + "is enabled");
      } else {
        Log.d("CoreFuntions", "Component " + component + "is diabled");
      }
    } catch (SecurityException ex) {
      Logger.e("SecurityException: " + ex);
      result = false;
    }

    return result;
  }

  public static boolean setComponentEnabled(Context context, String packageName,
      String componentName, boolean enabled) {
    boolean result = false;

    /**
     * Once your license is instantiated, you can get an instance of the ApplicationPolicy class.
     * You can use License Manager for ApplicationPolicy APIs.
     */
    ApplicationPolicy appPolicy = getApplicationPolicy(context);
    try /** Always use the try-catch statement to handle exceptions. */ {
      // Set the state of the specified component from the specified package.
      ComponentName component = new ComponentName(packageName, componentName);
      result = appPolicy.setApplicationComponentState(component, enabled);

      if (result) {
        Logger.d("Set Component " + component + "to " + enabled + "is success");
      } else {
        Logger.d("Set Component " + component + "to " + enabled + "is faild");
      }
    } catch (SecurityException ex) {
      Logger.e("SecurityException: " + ex);
      result = false;
    }

    return result;
  }

  /**
   * Return the app data size
   *
   * @param context
   * @param pkgName The package name of a target app
   * @return data size of target app
   */
  public static long getAppDataSize(Context context, String pkgName) {
    // Stays 0 if the call throws, so 0 can also mean the size was not readable.
    long appDataSize = 0;
    /**
     * Once your license is instantiated, you can get an instance of the ApplicationPolicy class.
     * You can use License Manager for ApplicationPolicy APIs.
     */
    ApplicationPolicy appPolicy = getApplicationPolicy(context);
    try /** Always use the try-catch statement to handle exceptions. */ {
      // Getting the total size of the specified app.
      appDataSize = appPolicy.getApplicationTotalSize(pkgName);
      Log.d("CoreFuntions", "The app '" + pkgName + "' data size is " + appDataSize);
    } catch (SecurityException ex) {
      Logger.e("SecurityException: " + ex);
    }

    return appDataSize;
  }

  /**
   * Return the app memory usage
   *
   * @param context
   * @param pkgName The package name of a target app
   * @return memory usage of target app
   */
  public static long getAppMemoryUsage(Context context, String pkgName) {
    // Stays 0 on a SecurityException.
    long memoryUsage = 0;
    /**
     * Once your license is instantiated, you can get an instance of the ApplicationPolicy class.
     * You can use License Manager for ApplicationPolicy APIs.
     */
    ApplicationPolicy appPolicy = getApplicationPolicy(context);
    try /** Always use the try-catch statement to handle exceptions. */ {
      // Getting the memory usage of the specified app.
      memoryUsage = appPolicy.getApplicationMemoryUsage(pkgName);
      Log.d("CoreFuntions", "The app '" + pkgName + "' data size is " + memoryUsage);
    } catch (SecurityException ex) {
      Logger.e("SecurityException: " + ex);
    }

    return memoryUsage;
  }

  /**
   * Check wether an app is disabled or enabled
   *
   * @param context
   * @param pkgName The package name of a target app
   * @return the state of the app, UNKNOWN if it could not be read
   */
  public static AppState getAppState(Context context, String pkgName) {
    // UNKNOWN only when a SecurityException blocks the read; callers comparing with DISABLED treat
    // that as not disabled.
    AppState appState = AppState.UNKNOWN;
    /**
     * Once your license is instantiated, you can get an instance of the ApplicationPolicy class.
     * You can use License Manager for ApplicationPolicy APIs.
     */
    ApplicationPolicy appPolicy = getApplicationPolicy(context);
    try /** Always use the try-catch statement to handle exceptions. */ {
      // Reading the state of the specified app.
      boolean enabled = appPolicy.getApplicationStateEnabled(pkgName);
      appState = enabled ? AppState.ENABLED : AppState.DISABLED;
      Log.d("CoreFuntions", "The app '" + pkgName + "' state is " + enabled);
    } catch (SecurityException ex) {
      Logger.e("SecurityException: " + ex);
    }
    return appState;
  }


  /**
   * Return Application Policy instance
   *
   * @param context
   * @return Application Policy instance
   */
  private static ApplicationPolicy getApplicationPolicy(Context context) {
    EnterpriseDeviceManager edm = getEnterpriseDeviceManager(context);
    return edm.getApplicationPolicy();
  }


  /**
   * Enabling the specified app.
   *
   * @param context
   * @param pkgName The package name of a target app
   * @return boolean "true" means the action is succeeded.)
   */
  public static boolean enableApp(Context context, String pkgName) {
    boolean result = false;

    ApplicationPolicy appPolicy = getApplicationPolicy(context);

    try {
      result = appPolicy.setEnableApplication(pkgName);

      if (result) {
        Log.d("CoreFuntions", "Enabling an application package!" + pkgName);
      } else {
        Logger.e("Enabling an application package has failed.");
      }
    } catch (SecurityException ex) {
      Logger.e("SecurityException: " + ex);
      result = false;
    }

    return result;
  }

  public static boolean isAppRunning(Context context, String pkgName) {
    ApplicationPolicy appPolicy = getApplicationPolicy(context);
    boolean result = false;
    try {
      result = appPolicy.isApplicationRunning(pkgName);

      if (result) {
        Log.d("CoreFuntions", "Application " + pkgName + " running:" + result);
      }
    } catch (SecurityException ex) {
      Logger.e("SecurityException: " + ex);
      result = false;
    }
    return result;
  }

  public static boolean stopApp(Context context, String pkgName) {
    ApplicationPolicy appPolicy = getApplicationPolicy(context);
    boolean result = false;
    try {
      result = appPolicy.stopApp(pkgName);

      if (result) {
        Log.d("CoreFuntions", "Application " + pkgName + " stopped:" + result);
      }
    } catch (SecurityException ex) {
      Logger.e("SecurityException: " + ex);
      result = false;
    }
    return result;
  }

  public static boolean isPlayServicesAvailable(Activity activity) {
    GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
    int result = googleAPI.isGooglePlayServicesAvailable(activity);
    // The two literals are constants, so this always returns false whatever the Play Services
    // result.
    return "coolapk".equals("google") && (result == ConnectionResult.SUCCESS || googleAPI
        .isUserResolvableError(result));
  }

  public static void uninstallApp(Activity activity, AppItem item) {
    uninstallPackage(activity, item.getPackageid());
  }

  public static void uninstallPackage(Activity activity, String packageName) {
    Uri packageUri = Uri.parse("package:" + packageName);
    Intent uninstallIntent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE, packageUri);
    uninstallIntent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
    // Caller's onActivityResult must check request code 824.
    activity.startActivityForResult(uninstallIntent, 824);
  }

  public static boolean openUsageAccessSettings(Context context) {
    boolean ok;
    try {
      Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
      // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK.
      if (!(context instanceof Activity)) {
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      }
      context.startActivity(intent);
      ok = true;
    } catch (Exception e) {
      e.printStackTrace();
      ok = false;
    }
    return ok;
  }

  public static boolean openNotificationListenerSettings(Context context) {
    boolean ok;
    try {
      Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
      if (!(context instanceof Activity)) {
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      }
      context.startActivity(intent);
      ok = true;
    } catch (Exception e) {
      e.printStackTrace();
      ok = false;
    }
    return ok;
  }

  public static boolean isNotificationListenerEnabled(Context context) {
    ComponentName cn = new ComponentName(context, NotificationService.class);
    String flat = Settings.Secure
        .getString(context.getContentResolver(), "enabled_notification_listeners");
    // Substring match against the colon-separated list of flattened component names.
    return flat != null && flat.contains(cn.flattenToString());
  }

  public static boolean isAccessibilityServiceEnabled(Context context) {
    // Matching is case-insensitive against each colon-separated entry of
    // ENABLED_ACCESSIBILITY_SERVICES.
    final String service = context.getPackageName() + "/" + MainService.class.getCanonicalName();
    // Stays 0 if the setting is missing, which counts as disabled.
    int accessibilityEnabled = 0;
    try {
      accessibilityEnabled = Settings.Secure
          .getInt(context.getApplicationContext().getContentResolver(),
              android.provider.Settings.Secure.ACCESSIBILITY_ENABLED);
      Log.v("CoreFuntions", "accessibilityEnabled = " + accessibilityEnabled);
    } catch (Settings.SettingNotFoundException e) {
      Log.e("CoreFuntions",
          "Error finding setting, default accessibility to not found: " + e.getMessage());
    }
    TextUtils.SimpleStringSplitter mStringColonSplitter = new TextUtils.SimpleStringSplitter(':');

    if (accessibilityEnabled == 1) {
      Log.v("CoreFuntions", "***ACCESSIBILITY IS ENABLED*** -----------------");
      String settingValue = Settings.Secure
          .getString(context.getApplicationContext().getContentResolver(),
              Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
      if (settingValue != null) {
        mStringColonSplitter.setString(settingValue);
        while (mStringColonSplitter.hasNext()) {
          String accessibilityService = mStringColonSplitter.next();

          Log.v("CoreFuntions",
              "-------------- > accessibilityService :: " + accessibilityService + " "
                  + service);
          if (accessibilityService.equalsIgnoreCase(service)) {
            Log.v("CoreFuntions",
                "We've found the correct setting - accessibility is switched on!");
            return true;
          }
        }
      }
    } else {
      Log.v("CoreFuntions", "***ACCESSIBILITY IS DISABLED***");
    }
    return false;
  }

  @TargetApi(Build.VERSION_CODES.LOLLIPOP) public static boolean hasUsageStats(Context context) {
    UsageStatsManager mUsageStatsManager = (UsageStatsManager) context
        .getSystemService(Context.USAGE_STATS_SERVICE);
    // Daily buckets from epoch to now; an empty result means usage access has not been granted.
    List<UsageStats> usage = mUsageStatsManager
        .queryUsageStats(UsageStatsManager.INTERVAL_DAILY, 0, System.currentTimeMillis());
    return usage != null && !usage.isEmpty();
  }

  public static boolean openAccessibilitySettings(Context context) {
    boolean ok;
    try {
      Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
      if (!(context instanceof Activity)) {
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      }
      context.startActivity(intent);
      ok = true;
    } catch (Exception e) {
      e.printStackTrace();
      ok = false;
    }
    return ok;
  }

  public static void openMarketPage(Context context, String pkgName) {
    try {
      Intent intent = new Intent(Intent.ACTION_VIEW);
      // With no market app installed, startActivity throws and a toast is shown.
      intent.setData(Uri.parse("market://details?id=" + pkgName));
      context.startActivity(intent);
    } catch (Exception e) {
      Toast.makeText(context.getApplicationContext(), R.string.no_market, Toast.LENGTH_SHORT)
          .show();
    }
  }

  public static boolean isPackageInstalled(PackageManager manager, String pkgName) {
    try {
      manager.getPackageInfo(pkgName, PackageManager.GET_META_DATA);
      return true;
    } catch (PackageManager.NameNotFoundException e) {
      return false;
    }
  }

  public static void launchApp(Context context, AppItem app) {
    launchAppAnimated(context, app, null);
  }

  public static void launchAppAnimated(Context context, AppItem app, View view) {
    // The app is enabled before getIntent, since a disabled package may have no launch intent.
    app.enableSelf(context);

    Bundle optionsBundle = null;
    app.save();

    Intent intent = app.getIntent(context.getPackageManager());

    CoreService.requestPackageUpdate(context, app.getPackageid());

    if (intent != null) {
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      ActivityOptions options = null;
      if (view != null) {
        // Clip reveal takes precedence, then scale-up, then the custom animation; with no view, no
        // options are passed.
        if (AnimationSupport.clipReveal) {
          options =
              ActivityOptions.makeClipRevealAnimation(view, 0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        } else if (!AnimationSupport.skipScaleUp) {
          options =
              ActivityOptions.makeScaleUpAnimation(view, 0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        } else if (AnimationSupport.customAnimation) {
          options = ActivityOptions
              .makeCustomAnimation(context, R.anim.task_open_enter, R.anim.no_anim);
        }
      }

      if (options != null) {
        optionsBundle = options.toBundle();
      }

      try {
        // Any Throwable at launch becomes a toast, so the caller gets no error.
        context.startActivity(intent, optionsBundle);
      } catch (Throwable t) {
        Toast.makeText(context.getApplicationContext(), R.string.cannot_open_app, Toast.LENGTH_SHORT)
            .show();
      }
    } else {
      Toast.makeText(context.getApplicationContext(), R.string.cannot_open_app, Toast.LENGTH_SHORT)
          .show();
    }

  }

  public static void removeApp(Context context, AppItem app) {
    PackagesDataSource.getInstance().removeApp(app.getPackageid());
  }

  public static void openAppDetailsSettings(Context context, String packageName) {
    try {
      // Open the specific App Info page:
      Intent intent = new Intent(
          android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
      intent.setData(Uri.parse("package:" + packageName));
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      context.startActivity(intent);

    } catch (ActivityNotFoundException e) {
      // Open the generic Apps page:
      Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      context.startActivity(intent);
    }
  }

  /**
   * 获取设备唯一标识
   */
  public static String getDeviceId2() {
    // The hash stays the same for a given serial, model and brand; empty brand or model just add
    // nothing.
    String serial = Build.SERIAL;

    String base = serial + getModel() + getBrand();
    return HashUtils.md5(base);
  }

  public static String getHashedDeviceId(Context context) {
    String serial = getDeviceIdOrSerial(context);
    return HashUtils.md5(serial);
  }

  public static String getDeviceIdOrSerial(Context context) {
    String deviceId;

    try {
      TelephonyManager phoneMgr = (TelephonyManager) context
          .getSystemService(Context.TELEPHONY_SERVICE);
      deviceId = phoneMgr.getDeviceId();
      // An empty or null device id falls back to Build.SERIAL, as does any exception, such as a
      // missing permission.
      if (TextUtils.isEmpty(deviceId)
      ) {
        deviceId = Build.SERIAL;
      } else {
        // Spaces are removed so the id gives the same hash however it is formatted.
        deviceId = deviceId.replace(" ", "");
      }
    } catch (Exception e) {
      e.printStackTrace();
      deviceId = Build.SERIAL;
    }

    return deviceId;
  }

  public static String getBrand() {
    String brand = Build.BRAND;
    // Never returns null, so concatenation in getDeviceId2 never adds the text "null" for brand.
    if (brand != null && brand.length() > 0) {
      return brand;
    } else {
      return "";
    }
  }

  public static String getModel() {
    String model = Build.MODEL;
    if (TextUtils.isEmpty(model)) {
      return "";
    } else {
      return model;
    }
  }

}
