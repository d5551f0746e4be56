/*
 * Covers the freezing paths end to end on one shared setup: a Knox service, a stored key, a fresh
 * data source and three installed packages. Two of these packages are managed and one is left
 * alone. Freeze state is read back from the package manager's enabled setting, and sent broadcasts
 * from the shadow application's record. Preferences are written before the service or receiver
 * under test is created or called, and tearDown restores Rx's schedulers after each test.
 */
package me.galnetra.android.freezer.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static me.galnetra.android.freezer.TestDevice.idle;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.admin.DeviceAdminReceiver;
import android.app.job.JobScheduler;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;
import android.view.accessibility.AccessibilityEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNotificationListenerService;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.galnetra.android.freezer.MainService;
import me.galnetra.android.freezer.MyDeviceAdminReceiver;
import me.galnetra.android.freezer.TestDevice;
import me.galnetra.android.freezer.data.AppItem;
import me.galnetra.android.freezer.data.MyContentUtils;
import me.galnetra.android.freezer.data.PackagesDataSource;
import me.galnetra.android.freezer.data.ShortcutItem;
import me.galnetra.android.freezer.event.SyncEvent;
import me.galnetra.android.freezer.main.MainActivity;
import me.galnetra.android.freezer.support.EventBus;
import me.galnetra.android.freezer.util.Prefs;
import me.galnetra.android.samsungevil.R;

import rx.Subscription;
import rx.plugins.RxJavaHooks;
import rx.schedulers.Schedulers;

/**
 * The system side: freezing through CoreService, screen off, ongoing notifications, package
 * changes, the licence check, freeze when exit and the device admin. Rx's io work runs inline.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreServiceTest {

  /**
   * ALPHA and BETA get ACTIVE rows in setUp; GAMMA is only installed, so it is the app every
   * freeze-all must leave enabled.
   */
  private static final String ALPHA = "com.test.alpha";
  private static final String BETA = "com.test.beta";
  private static final String GAMMA = "com.test.gamma";

  private Application app;

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    // With the io scheduler replaced by the immediate one, loads and saves finish on the test
    // thread before a call returns, so assertions can follow at once.
    RxJavaHooks.setOnIOScheduler(s -> Schedulers.immediate());
    TestDevice.knox(app);
    TestDevice.storeKey(app);
    TestDevice.freshDataSource(app);
    TestDevice.manage(app, ALPHA, "Alpha");
    TestDevice.manage(app, BETA, "Beta");
    TestDevice.install(app, GAMMA, "Gamma");
  }

  @After
  public void tearDown() {
    // Restores the default schedulers so the inline io hook does not carry over into later test
    // classes.
    RxJavaHooks.reset();
  }

  /**
   * Only an explicit DISABLED setting counts as frozen; the default state and ENABLED both read as
   * not frozen.
   */
  private boolean frozen(String pkg) {
    return app.getPackageManager().getApplicationEnabledSetting(pkg)
        == PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
  }

  /**
   * Writes under the string resource's key with commit, so the value is in place before the code
   * under test reads it.
   */
  private void pref(int key, String value) {
    PreferenceManager.getDefaultSharedPreferences(app).edit()
        .putString(app.getString(key), value).commit();
  }

  private void pref(int key, boolean value) {
    PreferenceManager.getDefaultSharedPreferences(app).edit()
        .putBoolean(app.getString(key), value).commit();
  }

  /**
   * Scans every broadcast sent in this test and returns true on the first matching action, false
   * when none match.
   */
  private boolean sent(String action) {
    for (Intent intent : shadowOf(app).getBroadcastIntents()) {
      if (action.equals(intent.getAction())) return true;
    }
    return false;
  }

  /**
   * Idling after sending lets the registered receivers run before the caller asserts.
   */
  private void screen(String action) {
    app.sendBroadcast(new Intent(action));
    idle();
  }

  @Test
  public void freezeAllFromTheMainScreenFreezesEveryActiveApp() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    activity.findViewById(R.id.fab_freeze).performClick();
    idle();
    assertTrue(frozen(ALPHA));
    assertTrue(frozen(BETA));
    assertFalse(frozen(GAMMA));
    // Besides the two frozen apps, the finish broadcast and ALPHA's stored DISABLED state show the
    // whole freeze-all path ran.
    assertTrue(sent("me.galnetra.android.samsungevil.ACTION_FREEZE_ALL_FINISH"));
    assertEquals(AppState.DISABLED, MyContentUtils.queryAppByPackageName(ALPHA).getAppState());
  }

  @Test
  public void freezeAndUnfreezeAChosenSet() {
    // Only ALPHA is in the set, so BETA stays enabled even though it is also ACTIVE.
    CoreService.freezeApps(app, new ArrayList<>(Arrays.asList(ALPHA)), false);
    assertTrue(frozen(ALPHA));
    assertFalse(frozen(BETA));
    assertTrue(sent("me.galnetra.android.samsungevil.ACTION_UPDATE_APPS_STATUS"));

    CoreService.unfreezeApps(app, new ArrayList<>(Arrays.asList(ALPHA)), false);
    assertFalse(frozen(ALPHA));
    assertEquals(AppState.ENABLED, MyContentUtils.queryAppByPackageName(ALPHA).getAppState());
  }

  @Test
  public void screenOffWithNoDelayFreezesAllAndHidesHiddenApps() {
    // A delay of "0" makes screen off freeze at once; the next test uses "30", which schedules a
    // job instead.
    pref(R.string.pref_freeze_after_screen_off_key, "0");
    Prefs.setShowHiddenApps(app, true);
    // The service is created before the broadcast, since the screen handling under test is reached
    // through it.
    Robolectric.buildService(CoreService.class).create();
    screen(Intent.ACTION_SCREEN_OFF);
    assertTrue(frozen(ALPHA));
    assertTrue(frozen(BETA));
    assertFalse(Prefs.isShowHiddenApps(app));
  }

  @Test
  public void screenOffWithADelaySchedulesTheJobAndScreenOnCancelsIt() {
    pref(R.string.pref_freeze_after_screen_off_key, "30");
    JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    Robolectric.buildService(CoreService.class).create();
    screen(Intent.ACTION_SCREEN_OFF);
    // The same job id is looked up after each broadcast: present after screen off, gone after
    // screen on, and present again naming FreezeAllJobService.
    assertNotNull(jobs.getPendingJob(880824));
    assertFalse(frozen(ALPHA));
    screen(Intent.ACTION_SCREEN_ON);
    assertNull(jobs.getPendingJob(880824));

    screen(Intent.ACTION_SCREEN_OFF);
    assertEquals(FreezeAllJobService.class.getName(),
        jobs.getPendingJob(880824).getService().getClassName());
    // The job is run by hand, with null parameters, to show that the job service itself performs
    // the freeze.
    Robolectric.buildService(FreezeAllJobService.class).create().get().onStartJob(null);
    assertTrue(frozen(ALPHA));
  }

  @Test
  public void anAppWithAnOngoingNotificationIsSkippedUntilTheNotificationIsGone() {
    pref(R.string.pref_ignore_unclearable_noti_app_key, true);
    NotificationService listener = Robolectric.buildService(NotificationService.class).create().get();
    Notification ongoing = new Notification();
    ongoing.flags = Notification.FLAG_ONGOING_EVENT;
    // The notification is added before onListenerConnected is called, so the listener finds it
    // already active when it connects.
    String key = ((ShadowNotificationListenerService) Shadow.extract(listener))
        .addActiveNotification(ALPHA, 1, ongoing);
    listener.onListenerConnected();

    CoreService.startFreezeAll(app);
    assertFalse(frozen(ALPHA));
    assertTrue(frozen(BETA));

    // The record is taken before cancelling so that the removal callback, called here by hand, can
    // be given that same record.
    StatusBarNotification gone = listener.getActiveNotifications()[0];
    listener.cancelNotification(key);
    listener.onNotificationRemoved(gone);
    CoreService.startFreezeAll(app);
    assertTrue(frozen(ALPHA));
  }

  /** Delivered straight to the manifest receiver: Robolectric drops its package: data filter. */
  private void packageBroadcast(String action, String pkg) {
    // The data is a package URI such as "package:com.test.delta"; idling runs whatever the
    // receiver posts.
    new PackageAddRemoveReceiver().onReceive(app, new Intent(action, Uri.parse("package:" + pkg)));
    idle();
  }

  @Test
  public void aNewInstallIsAddedAndFrozen() {
    pref(R.string.pref_auto_freeze_new_install_key, true);
    TestDevice.install(app, "com.test.delta", "Delta");
    packageBroadcast(Intent.ACTION_PACKAGE_ADDED, "com.test.delta");
    assertEquals(AppItem.State.ACTIVE,
        MyContentUtils.queryAppByPackageName("com.test.delta").getState());
    assertTrue(frozen("com.test.delta"));
  }

  @Test
  public void aRemovedPackageLosesItsRowAndShortcuts() {
    // A shortcut row for ALPHA is stored first, so removal has a shortcut to uninstall and a row
    // to delete.
    ShortcutItem shortcut = new ShortcutItem();
    shortcut.setPackageid(ALPHA);
    shortcut.setShortcutName("Alpha");
    shortcut.setIntentUri(new Intent(Intent.ACTION_MAIN).toUri(0));
    shortcut.save();
    shadowOf(app.getPackageManager()).removePackage(ALPHA);
    packageBroadcast(Intent.ACTION_PACKAGE_REMOVED, ALPHA);
    assertTrue(sent("com.android.launcher.action.UNINSTALL_SHORTCUT"));
    assertTrue(MyContentUtils.queryList(ShortcutItem.CONTENT_URI, ShortcutItem.class,
        com.raizlabs.android.dbflow.e.a.e.h(), null).isEmpty());
    // The status broadcast reloads the main list, which drops the row.
    assertTrue(sent("me.galnetra.android.samsungevil.ACTION_UPDATE_APPS_STATUS"));
    // Loading the active apps drops rows whose package is no longer installed, so ALPHA's row is
    // gone afterwards; toBlocking waits for the first list.
    PackagesDataSource.getInstance().getActiveApps().toBlocking().first();
    assertNull(MyContentUtils.queryAppByPackageName(ALPHA));
  }

  @Test
  public void enableAllUnfreezesEveryFrozenApp() {
    CoreService.startFreezeAll(app);
    CoreService.enableAllApps(app);
    assertFalse(frozen(ALPHA));
    assertFalse(frozen(BETA));
  }

  @Test
  public void checkingTheLicenceEndsInTheInvalidLicenceToast() {
    // The "TEST-KEY" stored in setUp ends in the invalid-licence toast; idling lets the posted
    // result be shown.
    Robolectric.buildService(CoreService.class).create();
    CoreService.checkLicence(app);
    idle();
    assertEquals(app.getString(R.string.invalid_licence), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void aDisconnectedListenerClearsTheOngoingList() {
    Robolectric.buildService(CoreService.class).create();
    PackagesDataSource.getInstance().addToHasNotiList(ALPHA);
    Robolectric.buildService(NotificationService.class).create().get().onListenerDisconnected();
    idle();
    assertTrue(PackagesDataSource.getInstance().getHasNotiList().isEmpty());
  }

  @Test
  public void ongoingNotificationsAreIgnoredWhenTheSettingIsOff() {
    // The ignore-unclearable setting is left unset here, so ALPHA's entry on the list has no
    // effect and it is frozen.
    PackagesDataSource.getInstance().addToHasNotiList(ALPHA);
    CoreService.startFreezeAll(app);
    assertTrue(frozen(ALPHA));
  }

  @Test
  public void theForegroundAppIsSkippedWhenTheSettingIsOn() {
    // A move-to-foreground event one second old makes ALPHA the foreground app. With the setting
    // unset it is frozen anyway; after enableAllApps and turning the setting on, it is skipped
    // while BETA is frozen.
    UsageStatsManager usage = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
    shadowOf(usage).addEvent(ALPHA, System.currentTimeMillis() - 1000,
        UsageEvents.Event.MOVE_TO_FOREGROUND);
    CoreService.startFreezeAll(app);
    assertTrue(frozen(ALPHA));

    CoreService.enableAllApps(app);
    pref(R.string.pref_ignore_foreground_app_key, true);
    CoreService.startFreezeAll(app);
    assertFalse(frozen(ALPHA));
    assertTrue(frozen(BETA));
  }

  @Test
  public void nothingIsFrozenOnScreenOffWhileChargingIfSetSo() {
    pref(R.string.pref_freeze_after_screen_off_key, "0");
    pref(R.string.pref_ignore_when_charging_key, true);
    // The sticky battery intent reports AC power before the service is created, so screen off with
    // a zero delay still freezes nothing.
    app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
        .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
    Robolectric.buildService(CoreService.class).create();
    screen(Intent.ACTION_SCREEN_OFF);
    assertFalse(frozen(ALPHA));

    // ACTION_CHARGING is checked separately: it sets the static CoreService.charging flag.
    app.sendBroadcast(new Intent(BatteryManager.ACTION_CHARGING));
    idle();
    assertTrue(CoreService.charging);
  }

  @Test
  public void leavingAManagedAppFreezesItWhenFreezeWhenExitIsOn() {
    pref(R.string.pref_freeze_when_exit_key, true);
    // Neither ALPHA's own window nor a systemui window freezes ALPHA; only the installed
    // launcher's window coming to front does.
    TestDevice.install(app, "com.android.launcher", "Launcher");
    MainService service = Robolectric.buildService(MainService.class).create().get();
    service.onAccessibilityEvent(windowOf(ALPHA, ALPHA + ".MainActivity"));
    assertFalse(frozen(ALPHA));
    service.onAccessibilityEvent(windowOf("com.android.systemui", "android.widget.FrameLayout"));
    assertFalse(frozen(ALPHA));
    service.onAccessibilityEvent(windowOf("com.android.launcher", "com.android.launcher.MainActivity"));
    assertTrue(frozen(ALPHA));
  }

  /**
   * Builds a window-state-changed event carrying just a package and class name, which is all the
   * service is given here.
   */
  private static AccessibilityEvent windowOf(String pkg, String cls) {
    AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
    event.setPackageName(pkg);
    event.setClassName(cls);
    return event;
  }

  @Test
  public void disablingTheDeviceAdminPostsSyncEvent() {
    List<SyncEvent> events = new ArrayList<>();
    // The subscription is made before the broadcast because the bus is a PublishSubject, which
    // does not replay earlier events. It is dropped before asserting, and exactly one SyncEvent
    // must have arrived.
    Subscription subscription = EventBus.getInstance().toObservable(SyncEvent.class)
        .subscribe(events::add);
    new MyDeviceAdminReceiver().onReceive(app,
        new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED));
    subscription.unsubscribe();
    assertEquals(1, events.size());
  }
}
