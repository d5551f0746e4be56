package me.galnetra.android.freezer.core;

import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;

import com.orhanobut.logger.Logger;

import java.util.ArrayList;

import me.galnetra.android.freezer.data.AppItem;
import me.galnetra.android.freezer.data.MyContentUtils;
import me.galnetra.android.freezer.data.PackagesDataSource;
import me.galnetra.android.freezer.util.Prefs;
import me.galnetra.android.samsungevil.R;

import rx.Completable;
import rx.functions.Action0;
import rx.schedulers.Schedulers;

/**
 * Carries every freeze and unfreeze. While it runs it listens for the screen, locale,
 * notification and licence broadcasts through ScreenStateReceiver; the freezing work itself runs
 * off the main thread.
 */
public class CoreService extends Service {

  public static boolean charging;

  private ScreenStateReceiver screenStateReceiver;

  @Override public void onCreate() {
    super.onCreate();
    screenStateReceiver = new ScreenStateReceiver(this);
    registerReceiver(screenStateReceiver, ScreenStateReceiver.getIntentFilter());
  }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    return START_STICKY;
  }

  @Override public void onDestroy() {
    unregisterReceiver(screenStateReceiver);
    super.onDestroy();
  }

  @Override public IBinder onBind(Intent intent) {
    return null;
  }

  public static void sendAppsStatusBroadcast(Context context) {
    context.sendBroadcast(new Intent("me.galnetra.android.samsungevil.ACTION_UPDATE_APPS_STATUS"));
  }

  public static void refresh(Context context) {
    sendAppsStatusBroadcast(context);
  }

  public static void refreshApps(Context context) {
    sendAppsStatusBroadcast(context);
  }

  public static void startFreezeAll(Context context) {
    freezeAllWithMode(context, false);
  }

  /**
   * Freezes every saved ACTIVE app but those the settings say to skip, then sends
   * ACTION_FREEZE_ALL_FINISH.
   */
  public static void freezeAllWithMode(Context context, boolean mode) {
    final Context appContext = context.getApplicationContext();
    runInBackground(new Action0() {
      @Override public void call() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(appContext);
        boolean ignoreWithNoti = sp.getBoolean(
            appContext.getString(R.string.pref_ignore_unclearable_noti_app_key), false);
        String foregroundPackage = sp.getBoolean(
            appContext.getString(R.string.pref_ignore_foreground_app_key), false)
            ? getForegroundPackage(appContext) : null;
        for (AppItem app : MyContentUtils.queryActiveApps()) {
          if (PackagesDataSource.shouldIgnoreWithNoti(ignoreWithNoti, app)
              || app.getPackageid().equals(foregroundPackage)) {
            Logger.d("Freeze all skips " + app.getPackageid());
            continue;
          }
          app.disableSelf(appContext);
        }
        appContext.sendBroadcast(
            new Intent("me.galnetra.android.samsungevil.ACTION_FREEZE_ALL_FINISH"));
      }
    });
  }

  public static void freezeApps(Context context, final ArrayList<String> packages, boolean mode) {
    final Context appContext = context.getApplicationContext();
    runInBackground(new Action0() {
      @Override public void call() {
        for (String packageName : packages) {
          AppItem app = MyContentUtils.queryAppByPackageName(packageName);
          if (app != null) {
            app.disableSelf(appContext);
          }
        }
        sendAppsStatusBroadcast(appContext);
      }
    });
  }

  public static void unfreezeApps(Context context, final ArrayList<String> packages,
      boolean mode) {
    final Context appContext = context.getApplicationContext();
    runInBackground(new Action0() {
      @Override public void call() {
        for (String packageName : packages) {
          AppItem app = MyContentUtils.queryAppByPackageName(packageName);
          if (app != null) {
            app.enableSelf(appContext);
          }
        }
        sendAppsStatusBroadcast(appContext);
      }
    });
  }

  /**
   * Unfreezes every saved app.
   */
  public static void enableAllApps(Context context) {
    final Context appContext = context.getApplicationContext();
    runInBackground(new Action0() {
      @Override public void call() {
        for (AppItem app : MyContentUtils.queryAllApps()) {
          app.enableSelf(appContext);
        }
        sendAppsStatusBroadcast(appContext);
      }
    });
  }

  /**
   * Activates the stored key again; the answer comes back on edm.intent.action.license.status.
   */
  public static void checkLicence(Context context) {
    AppPolicyHelper.activateLicense(context.getApplicationContext(), Prefs.getLicenseKey(context));
  }

  /**
   * Adds a new install to the managed apps and freezes it. Runs on the caller's thread, since
   * adding its shortcut may show a toast.
   */
  public static void requestPackageAdd(Context context, String packageName) {
    Context appContext = context.getApplicationContext();
    PackagesDataSource.getInstance().addFreezePackage(packageName);
    AppItem app = MyContentUtils.queryAppByPackageName(packageName);
    if (app != null) {
      app.disableSelf(appContext);
    }
    sendAppsStatusBroadcast(appContext);
  }

  /**
   * Drops the saved row of a package that is no longer installed.
   */
  public static void requestPackageUpdate(Context context, final String packageName) {
    final Context appContext = context.getApplicationContext();
    runInBackground(new Action0() {
      @Override public void call() {
        PackagesDataSource.getInstance().updatePackage(packageName);
        sendAppsStatusBroadcast(appContext);
      }
    });
  }

  public static void requestLabelUpdate(Context context) {
    onLocaleChanged(context);
  }

  /**
   * Stores the labels of the saved apps in the current language, then the locale they belong to.
   */
  public static void onLocaleChanged(Context context) {
    final Context appContext = context.getApplicationContext();
    runInBackground(new Action0() {
      @Override public void call() {
        PackageManager pm = appContext.getPackageManager();
        for (AppItem app : MyContentUtils.queryAllApps()) {
          try {
            app.setLabel(pm.getApplicationInfo(app.getPackageid(), 0).loadLabel(pm).toString());
            app.save();
          } catch (PackageManager.NameNotFoundException e) {
            Logger.d("Label not updated, not installed: " + app.getPackageid());
          }
        }
        Prefs.saveLocale(appContext);
        sendAppsStatusBroadcast(appContext);
      }
    });
  }

  /**
   * The package last moved to the foreground today, or null.
   */
  private static String getForegroundPackage(Context context) {
    UsageStatsManager usageStatsManager =
        (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
    long now = System.currentTimeMillis();
    UsageEvents events = usageStatsManager.queryEvents(now - DateUtils.DAY_IN_MILLIS, now);
    UsageEvents.Event event = new UsageEvents.Event();
    String foregroundPackage = null;
    while (events != null && events.hasNextEvent()) {
      events.getNextEvent(event);
      if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
        foregroundPackage = event.getPackageName();
      }
    }
    return foregroundPackage;
  }

  private static void runInBackground(Action0 work) {
    Completable.fromAction(work).subscribeOn(Schedulers.io()).subscribe();
  }
}
