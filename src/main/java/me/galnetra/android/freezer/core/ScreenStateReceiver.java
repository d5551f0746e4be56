/*
 * Reacts to screen, unlock, locale, ongoing-notification and license broadcasts for the running
 * CoreService, and decides when every app is frozen after the screen turns off. Screen off turns
 * off showing hidden apps, sends the app status broadcast and calls scheduleFreeze, which either
 * freezes at once or queues a delayed job or alarm. Screen on or unlock calls cancelPendingFreeze
 * to drop that pending work, so the two methods must build the same job id or an equal
 * PendingIntent. The ongoing-notification actions keep PackagesDataSource's has-noti list current,
 * and scheduleFreeze reads that list to skip freezing during a call.
 */
package me.galnetra.android.freezer.core;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.widget.Toast;

import com.orhanobut.logger.Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import me.galnetra.android.freezer.util.Prefs;
import me.galnetra.android.freezer.data.PackagesDataSource;
import me.galnetra.android.freezer.support.MultiprocessPreferences;
import me.galnetra.android.samsungevil.R;

public class ScreenStateReceiver extends BroadcastReceiver {

    /**
     * Built lazily and shared by all instances; getIntentFilter is the path that fills it.
     */
    public static IntentFilter intentFilter;
    private final CoreService coreService;

    public ScreenStateReceiver(CoreService coreService) {
        super();

        this.coreService = coreService;
    }

    /**
     * Double-checked lazy init under the class lock, so concurrent first calls build one filter
     * and later calls return the cached one. The filter holds exactly the nine actions that
     * onReceive has cases for.
     */
    public static IntentFilter getIntentFilter() {
        if (intentFilter == null) {
            synchronized (ScreenStateReceiver.class) {
                if (intentFilter == null) {
                    intentFilter = new IntentFilter();
                    intentFilter.addAction(Intent.ACTION_SCREEN_ON);
                    intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
                    intentFilter.addAction(Intent.ACTION_USER_PRESENT);
                    intentFilter.addAction(Intent.ACTION_LOCALE_CHANGED);
                    intentFilter.addAction("example.appdev.android.samsungevil.action.ACTION_ON_GOING_NOTI_POSTED");
                    intentFilter.addAction("example.appdev.android.samsungevil.action.ACTION_ON_GOING_NOTI_REMOVE");
                    intentFilter.addAction("example.appdev.android.samsungevil.action.ACTION_ON_GOING_NOTI_REMOVE_ALL");
                    intentFilter.addAction("example.appdev.android.samsungevil.action.ACTION_ON_GOING_NOTI_ADD_LIST");
                    intentFilter.addAction("edm.intent.action.license.status");
                }
            }
        }

        return intentFilter;
    }

    /**
     * Sets a one-shot wake-up alarm at an absolute wall-clock time using the best API the device
     * has: setAndAllowWhileIdle on M and later so it can fire while idle, setAlarmClock on
     * Lollipop, and plain set before that. It returns silently on a null context or PendingIntent,
     * a negative time, or no AlarmManager.
     */
    public static void scheduleAlarm(Context

                                             context, long
            triggerAtMillis, PendingIntent pendingIntent) {
        if (context == null || triggerAtMillis < 0 || pendingIntent == null) return;

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        if (alarmManager == null) return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The same PendingIntent serves as the alarm clock's show intent and as the operation
            // that fires.
            alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(triggerAtMillis, pendingIntent), pendingIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.d("Received " + intent.getAction());

        // Each case must match an action added in getIntentFilter; an action with no case is only
        // logged.
        switch (intent.getAction()) {
            case Intent.ACTION_SCREEN_ON:
            case Intent.ACTION_USER_PRESENT:
                // Turns NotificationService's static flag back on before cancelling, so
                // notifications are handled again as soon as the screen is back.
                NotificationService.enabled = true;

                Logger.d("Start receiving notifications");
                // Drops the freeze queued by the last screen-off, so unlocking within the delay
                // leaves apps unfrozen.
                cancelPendingFreeze(context);
                break;

            case Intent.ACTION_SCREEN_OFF:
                // Showing hidden apps is switched off before the status broadcast goes out, so the
                // broadcast reflects it.
                Prefs.setShowHiddenApps(context, false);
                CoreService.sendAppsStatusBroadcast(context);
                scheduleFreeze(context);

                break;

            case Intent.ACTION_LOCALE_CHANGED:
                Logger.d("Language changed!");
                CoreService.requestLabelUpdate(context);
                break;

            case "example.appdev.android.samsungevil.action.ACTION_ON_GOING_NOTI_POSTED":
                // A missing extra yields null, which is passed on to the data source as is.
                String packageName = intent.getStringExtra("example.appdev.android.samsungevil.extra.EXTRA_PACKAGE_NAME");
                PackagesDataSource.getInstance().addToHasNotiList(packageName);
                break;

            case "example.appdev.android.samsungevil.action.ACTION_ON_GOING_NOTI_REMOVE":
                packageName = intent.getStringExtra("example.appdev.android.samsungevil.extra.EXTRA_PACKAGE_NAME");
                PackagesDataSource.getInstance().removeFromHasNotiList(packageName);
                break;

            case "example.appdev.android.samsungevil.action.ACTION_ON_GOING_NOTI_REMOVE_ALL":
                PackagesDataSource.getInstance().removeAllHasNotiList();
                break;

            case "example.appdev.android.samsungevil.action.ACTION_ON_GOING_NOTI_ADD_LIST":
                // A missing list extra is skipped; otherwise each package is added one at a time.
                ArrayList<String> packages = intent.getStringArrayListExtra("example.appdev.android.samsungevil.extra.EXTRA_PACKAGE_NAME_LIST");
                if (packages != null) {
                    for (String pkg : packages) PackagesDataSource.getInstance().addToHasNotiList(pkg);
                }

                break;

            case "edm.intent.action.license.status":
                handleLicenseStatus(context, intent);
                break;

        }
    }

    /**
     * Reads the error code, or -1 when it is absent. Code 0 broadcasts the OK action and stores
     * activation in Prefs. Six other codes each show a short toast with their own string. Any
     * other code, including -1, is only logged.
     */
    private void handleLicenseStatus(Context context, Intent intent) {
        int status = intent.getIntExtra("edm.intent.extra.license.errorcode", -1);
        Logger.d(status);
        switch (status) {
            case 0: {
                context.sendBroadcast(new Intent("com.example.android.samsungevil.action.ACTION_LICENCE_STATUS_OK"));
                Prefs.setKnoxActivated(context, true);
                break;
            }
            case 201: {
                Toast.makeText(context.getApplicationContext(), R.string.invalid_licence, Toast.LENGTH_SHORT).show();
                break;
            }
            case 203: {
                Toast.makeText(context.getApplicationContext(), R.string.licence_terminated, Toast.LENGTH_SHORT).show();
                break;
            }

            case 204: {
                Toast.makeText(context.getApplicationContext(), R.string.invalid_package, Toast.LENGTH_SHORT).show();
                break;
            }

            case 601: {
                Toast.makeText(context.getApplicationContext(), R.string.user_disagree, Toast.LENGTH_SHORT).show();
                break;
            }

            case 501: {
                Toast.makeText(context.getApplicationContext(), R.string.network_disconnected, Toast.LENGTH_SHORT).show();
                break;
            }
            case 102: {
                Toast.makeText(context.getApplicationContext(), R.string.unknown_error, Toast.LENGTH_SHORT).show();
                break;
            }
        }
    }

    /**
     * Undoes scheduleFreeze. Above Lollipop it cancels job 880824. Otherwise it rebuilds a
     * PendingIntent equal to the one scheduleFreeze set, with the same receiver, action and
     * request code 1, so AlarmManager can match and cancel it. Changing the id, action or request
     * code in one method but not the other leaves the freeze uncancelled.
     */
    private void cancelPendingFreeze(Context context) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            jobScheduler.cancel(880824);
            Logger.d("Job canceled");
        } else {
            AlarmManager mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (mAlarmManager == null) return;

            Intent mAlarmIntent = new Intent(context.getApplicationContext(), FreezeAfterScreenOffReceiver.class);
            mAlarmIntent.setAction("example.appdev.android.samsungevil.action.FREEZE_ALL_AFTER_LOCK");
            PendingIntent mAlarmPendingIntent = PendingIntent.getBroadcast(context, 1, mAlarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            mAlarmManager.cancel(mAlarmPendingIntent);
            Logger.d("Alarm canceled");
        }
    }

    /**
     * Runs at screen off. It skips freezing when the incallui package has a positive count in the
     * has-noti list, or when the charging preference is on and the device is on AC or USB power.
     * The delay preference is in seconds with a default of 60: -1 turns freezing off, 0 freezes at
     * once, and any other value queues delayed work.
     */
    private void scheduleFreeze(Context context) {
        // check if in calling
        Map<String, Integer> notiList = PackagesDataSource.getInstance().getHasNotiList();
        if (notiList.get("com.android.incallui") != null && notiList.get("com.android.incallui") > 0) {
            Logger.d("In calling, ignore freeze");
            return;
        }

        MultiprocessPreferences.PreferenceReader myPreferences = MultiprocessPreferences.getReader(context);
        if (myPreferences.getBoolean(context.getString(R.string.pref_ignore_when_charging_key), false)) {
            IntentFilter iFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            // Registering a null receiver for the sticky battery intent returns the last battery
            // status without listening any further.
            Intent batteryStatus = context.registerReceiver(null, iFilter);

            int plugged = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);

            // Only AC and USB count as charging; any other plug value still lets the freeze go
            // ahead.
            boolean isCharging = plugged == BatteryManager.BATTERY_PLUGGED_AC || plugged == BatteryManager.BATTERY_PLUGGED_USB;

            if (isCharging) {
                Logger.d("Charging, ignore freeze");
                return;
            }
        }
        long delay;
        long wallClock = System.currentTimeMillis();

        // Stored as a string. Long.decode also accepts hex and octal forms, and any parse failure
        // falls back to 60 seconds.
        String delayShownPref = myPreferences.getString(context.getString(R.string.pref_freeze_after_screen_off_key), "60");

        try {
            delay = Long.decode(delayShownPref);
        } catch (Exception ignore) {
            delay = 60;
        }

        if (delay == -1) return;

        if (delay == 0) {
            CoreService.startFreezeAll(context);
        } else {
            // Absolute wall-clock target: a delay of 60 gives now + 60000 ms. The job path only
            // logs it, while the alarm path fires at it.
            long time = wallClock + delay * 1000;

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                ComponentName jobService = new ComponentName(context, FreezeAllJobService.class);
                JobInfo.Builder builder = new JobInfo.Builder(880824, jobService);

                // The job window is relative to scheduling: for a delay of 60 it may run from
                // 59000 ms and must run by 70000 ms. Scheduling with the same id replaces a job
                // still pending from an earlier screen-off.
                builder.setMinimumLatency((delay - 1) * 1000);
                builder.setOverrideDeadline((delay + 10) * 1000);

                int result = jobScheduler.schedule(builder.build());
                Logger.d("JobScheduler result :" + result + "time: " + new Date(time).toString());
            } else {
                Intent mAlarmIntent = new Intent(context.getApplicationContext(), FreezeAfterScreenOffReceiver.class);
                mAlarmIntent.setAction("example.appdev.android.samsungevil.action.FREEZE_ALL_AFTER_LOCK");
                // FLAG_UPDATE_CURRENT with request code 1 reuses one PendingIntent, so a later
                // screen-off replaces the earlier alarm instead of adding a second one.
                PendingIntent mAlarmPendingIntent = PendingIntent.getBroadcast(context, 1, mAlarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                scheduleAlarm(context, time, mAlarmPendingIntent);

                Logger.d("Alarm set on " + new Date(time).toString());
            }
        }
    }
}
