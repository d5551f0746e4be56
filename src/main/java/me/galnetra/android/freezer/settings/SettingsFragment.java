package me.galnetra.android.freezer.settings;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v14.preference.SwitchPreference;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import me.galnetra.android.freezer.AboutActivity;
import me.galnetra.android.freezer.BillingActivity;
import me.galnetra.android.freezer.EnterKeyActivity;
import me.galnetra.android.freezer.MyDeviceAdminReceiver;
import me.galnetra.android.freezer.core.AppPolicyHelper;
import me.galnetra.android.freezer.core.CoreService;
import me.galnetra.android.freezer.data.AppItem;
import me.galnetra.android.freezer.data.Backup;
import me.galnetra.android.freezer.data.MyContentUtils;
import me.galnetra.android.freezer.event.ProStateEvent;
import me.galnetra.android.freezer.event.SyncEvent;
import me.galnetra.android.freezer.pattern.PatternActivity;
import me.galnetra.android.freezer.pattern.PatternLock;
import me.galnetra.android.freezer.pattern.PatternLock.PatternCallback;
import me.galnetra.android.freezer.support.EventBus;
import me.galnetra.android.freezer.util.AppUtils;
import me.galnetra.android.freezer.util.Prefs;
import me.galnetra.android.samsungevil.R;

import rx.Observable;
import rx.Single;
import rx.SingleSubscriber;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * Settings screen. Listens to shared-preference changes so it can report them to analytics, and to
 * per-preference changes so it can keep summaries and dependent preferences in step with the
 * chosen value.
 */
public class SettingsFragment extends PreferenceFragmentCompat implements
        SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceChangeListener {

    ListPreference freezeAfterScreenOffPref;
    ListPreference lockTypePref;
    private Preference ignoreChargingPref;

    /**
     * Holds the ProStateEvent and SyncEvent subscriptions and any pending uninstall timer, so they
     * can all be dropped together when the fragment stops.
     */
    private CompositeSubscription subscriptions = new CompositeSubscription();

    private FirebaseAnalytics analytics;
    private BillingActivity mainActivity;
    private ProgressDialog uninstallProgress;
    private ProgressDialog importProgress;

    public void a(Bundle savedInstanceState, String rootKey) {
        e(R.xml.settings);

        // Must be looked up before updateFreezeTimeSummary runs below, because that method enables
        // or disables this preference.
        ignoreChargingPref = a(a(R.string.pref_ignore_when_charging_key));

        freezeAfterScreenOffPref = (ListPreference) a(
                a(R.string.pref_freeze_after_screen_off_key));

        freezeAfterScreenOffPref.a(this);
        String summary = String.format(
                a(R.string.freeze_after_time_summary),
                freezeAfterScreenOffPref.p());

        freezeAfterScreenOffPref.a(summary);

        // Overwrites the summary set just above with one built from the current value's entry, and
        // syncs the ignore-charging preference with it.
        updateFreezeTimeSummary(freezeAfterScreenOffPref, freezeAfterScreenOffPref.o());

        a(a(R.string.pref_enable_all_key))
                .a(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean a(Preference preference) {
                        new AlertDialog.Builder(m())
                                .a(R.string.confirm_enable_all_title)
                                .b(R.string.confirm_enable_all_message)
                                .a(android.R.string.yes,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                // Runs only after the user confirms; "no" does
                                                // nothing.
                                                CoreService.enableAllApps(l());
                                                Toast.makeText(
                                                        l(),
                                                        R.string.enabling_all,
                                                        Toast.LENGTH_SHORT)
                                                        .show();
                                            }
                                        }
                                )
                                .b(android.R.string.no, null)
                                .c();
                        return true;
                    }
                });


        lockTypePref = (ListPreference) a(a(R.string.pref_lock_type_dialog_key));
        lockTypePref.a(this);
        lockTypePref.a(lockTypePref.p());

        // Sets the summary, swaps in the non-fingerprint lists where needed and enables or
        // disables the pattern preferences for the stored lock type.
        updateLockTypeUi(lockTypePref, lockTypePref.o());

        a(a(R.string.pref_pattern_change_key)).a(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean a(Preference preference) {
                // An existing pattern must be confirmed before it can be changed. Without one, the
                // user is offered to create one instead.
                if (PatternLock.hasPattern(l())) {
                    mainActivity.startPatternConfirm(new PatternCallback() {
                        @Override
                        public void onResult(boolean success) {
                            if (success) {
                                PatternActivity.start(l());
                            }
                        }
                    });
                } else {
                    new AlertDialog.Builder(l())
                            .a(R.string.set_pattern_title)
                            .b(R.string.empty_pattern)
                            .a(R.string.set_now, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    PatternActivity.start(l());
                                }
                            })
                            .b(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            }).b().show();
                }

                return true;
            }
        });

        a(a(R.string.pref_uninstall_key))
                .a(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean a(Preference preference) {
                        new AlertDialog.Builder(l())
                                .a(R.string.uninstall_self_title)
                                .b(R.string.uninstall_self_message)
                                .a(R.string.yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        // Runs only after the user confirms; cancel just closes
                                        // the dialog.
                                        uninstallSelf();
                                    }
                                }).b(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.cancel();
                            }
                        }).b().show();
                        return true;
                    }
                });

        a(a(R.string.pref_add_shortcut_key))
                .a(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean a(Preference preference) {
                        AppUtils.addShortcut(l());
                        return true;
                    }
                });

        a(a(R.string.pref_clear_icon_key))
                .a(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean a(Preference preference) {
                        clearCache();
                        return true;
                    }
                });

        a(a(R.string.pref_change_licence_key))
                .a(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean a(Preference preference) {
                        changeLicenceKey();
                        return true;
                    }
                });

        a(a(R.string.pref_check_licence_key))
                .a(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean a(Preference preference) {
                        checkLicence();
                        return false;
                    }
                });

        a(a(R.string.pref_help_licence_key))
                .a(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean a(Preference preference) {
                        AppUtils.showLicenceHelp(m());
                        return false;
                    }
                });

    }

    @Override
    public void d(Bundle savedInstanceState) {
        super.d(savedInstanceState);
        // The cast requires a BillingActivity host. startPatternConfirm in the pattern-change
        // click handler relies on it.
        mainActivity = (BillingActivity) m();
        analytics = FirebaseAnalytics.a(l());
    }

    @Override
    public void f() {
        super.f();

        // The upgrade preference is rebuilt on every ProStateEvent, so its visibility follows the
        // current pro state.
        Subscription proStateEventSubscription = EventBus.getInstance().toObservable((ProStateEvent.class))
                .a(AndroidSchedulers.a()).b(new Action1<ProStateEvent>() {
                    @Override
                    public void call(ProStateEvent proStateEvent) {
                        setupUpgradePro();
                    }
                });

        subscriptions.a(proStateEventSubscription);

        // Registered here and unregistered when the fragment stops; the two must stay paired,
        // since unregistering a receiver that is not registered throws IllegalArgumentException.
        IntentFilter intentFilter = new IntentFilter(
                "com.example.android.samsungevil.action.ACTION_LICENCE_STATUS_OK");
        l().registerReceiver(licenceReceiver, intentFilter);
    }

    @Override
    public void g_() {
        super.g_();
        // Drops every collected subscription, including a pending uninstall timer, so a stopped
        // fragment gets no more callbacks.
        subscriptions.a();
        l().unregisterReceiver(licenceReceiver);
    }

    @Override
    public boolean a(Preference preference) {
        String key = preference.B();

        // Preferences are matched by their key string from resources. Keys not listed here fall
        // through to the default handling.
        if (matchesPrefKey(R.string.pref_export_key, key)) {
            PermissionHelper.exportWithPermission(this);
        } else if (matchesPrefKey(R.string.pref_import_key, key)) {
            pickImportFile();
        } else if (matchesPrefKey(R.string.pref_about_key, key)) {
            AboutActivity.start(l());
        }

        return super.a(preference);
    }

    @Override
    public void a(int requestCode, int resultCode, Intent data) {
        // Only request code 1 with RESULT_OK is handled. The returned intent is then expected to
        // carry a data URI with a path.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            PermissionHelper.importWithPermission(this, data.getData().getPath());
        }
        super.a(requestCode, resultCode, data);
    }

    @Override
    public void t() {
        super.t();

        updateUnclearableNotiPref();
        setupForegroundAppPref();
        setupUpgradePro();
        setupFreezeWhenExitPref();
        setupMainListSection();

        // Each resume adds one more SyncEvent subscription. Any SyncEvent runs finishUninstall,
        // which uninstalls only if device admin has been removed.
        Subscription finishUninstallSubscription = EventBus.getInstance().toObservable((SyncEvent.class))
                .b(new Action1<SyncEvent>() {
                    @Override
                    public void call(SyncEvent syncEvent) {
                        finishUninstall();
                    }
                });
        subscriptions.a(finishUninstallSubscription);

        // Paired with the unregister call on pause, so preference changes are tracked only while
        // the screen is resumed.
        a().b().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void u() {
        a().b().unregisterOnSharedPreferenceChangeListener(this);
        super.u();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // The value is null when the key was removed; String.valueOf then reports "null".
        Object value = sharedPreferences.getAll().get(key);
        trackPrefChange(key, String.valueOf(value));
    }


    @Override
    public boolean a(Preference preference, Object newValue) {

        // Both tracked preferences are list preferences, so the new value is always a String entry
        // value.
        if (preference.equals(freezeAfterScreenOffPref)) {
            updateFreezeTimeSummary((ListPreference) preference, (String) newValue);
        } else if (preference.equals(lockTypePref)) {
            updateLockTypeUi((ListPreference) preference, (String) newValue);
        }

        // Returning true lets every change be stored, including for preferences without special
        // handling.
        return true;
    }

    void exportBackup() {
        // Serialises all stored apps to JSON on an io thread and reports the saved path, or the
        // error, on the main thread.
        Single.a(new Single.OnSubscribe<String>() {
            @Override
            public void call(SingleSubscriber<? super String> subscriber) {
                Backup backup = new Backup();
                backup.apps = MyContentUtils.queryAllApps();
                Gson gson = new GsonBuilder()
                        .a()
                        .b()
                        .c();

                Log.d("SettingsFragment", "Exporting...");

                try {
                    String json = gson.b(backup);
                    DateFormat df = new SimpleDateFormat("yyyyMMdd-HHmmss");

                    // The file name has the form <app_name>_backup_yyyyMMdd-HHmmss.json, using
                    // local time, so exports made in different seconds do not overwrite each
                    // other.
                    String filePath = AppUtils.saveFile(
                            SettingsFragment.this.a(R.string.app_name) + "_backup_" + df.format(new Date()) + ".json",
                            json);
                    if (filePath != null) {
                        subscriber.onSuccess(filePath);
                    } else {
                        // A null path from saveFile is reported as an error, so the user never
                        // sees a "saved to null" message.
                        subscriber.onError(new NullPointerException("Error: empty path!"));
                    }
                } catch (Exception e) {
                    subscriber.onError(e);
                }
            }
        }).b(Schedulers.io())
                .a(AndroidSchedulers.a())
                .a(new SingleSubscriber<String>() {
                    @Override
                    public void onSuccess(String value) {
                        String message = String.format(SettingsFragment.this.a(R.string.saved_to_path), value);
                        Toast.makeText(l().getApplicationContext(), message, Toast.LENGTH_SHORT)
                                .show();
                    }

                    @Override
                    public void onError(Throwable error) {
                        Toast.makeText(l().getApplicationContext(), "Error:" + error.getMessage(),
                                Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Shows a file picker limited to files with the json extension and hands the chosen file to
     * importBackup.
     */
    void pickImportFile() {
        com.github.angads25.filepicker.b.a_2 dialogConfigs = new com.github.angads25.filepicker.b.a_2();
        dialogConfigs.a = 0;
        dialogConfigs.b = 0;
        dialogConfigs.c = Environment.getExternalStorageDirectory();
        dialogConfigs.d = new File("/mnt");
        dialogConfigs.e = new File("/mnt");
        dialogConfigs.f = new String[]{"json"};

        com.github.angads25.filepicker.d.a_2 dialog = new com.github.angads25.filepicker.d.a_2(l(), dialogConfigs);

        dialog.setTitle("Select a File");
        dialog.a(new com.github.angads25.filepicker.a.a_2() {
            @Override
            public void a(String[] files) {
                // Only the first selected file is used. A null or empty selection is ignored.
                if (files != null && files.length > 0) {
                    importBackup(files[0]);
                }
            }
        });
        dialog.show();
    }

    void importBackup(final String path) {
        // Indeterminate and not cancelable, so it stays on screen until one of the callbacks below
        // dismisses it.
        importProgress = ProgressDialog.show(l(),
                a(R.string.please_wait),
                a(R.string.processing), true, false);

        Single.a(new Single.OnSubscribe<String>() {
            @Override
            public void call(SingleSubscriber<? super String> subscriber) {
                Gson gson = new GsonBuilder()
                        .a()
                        .b()
                        .c();

                Log.d("SettingsFragment", "Importing...");

                try {
                    String json = AppUtils.readFile(path);
                    Backup backup = gson.a(json, Backup.class);
                    int count = 0;
                    // Gson returns null for empty input. Such a file then counts as a successful
                    // import of zero apps.
                    if (backup != null) {
                        count = MyContentUtils.bulkSave(AppItem.CONTENT_URI,
                                AppItem.class,
                                backup.apps);
                    }

                    // The count is passed as text but the success callback does not read it.
                    subscriber.onSuccess("" + count);
                } catch (Exception e) {
                    subscriber.onError(e);
                }
            }
        }).b(Schedulers.io())
                .a(AndroidSchedulers.a())
                .a(new SingleSubscriber<String>() {
                    @Override
                    public void onSuccess(String value) {
                        if (importProgress != null) {
                            importProgress.dismiss();
                        }
                        // The app list is refreshed so imported items show up without a restart.
                        CoreService.refreshApps(l());
                        Toast.makeText(l().getApplicationContext(),
                                R.string.restore_data_success,
                                Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onError(Throwable error) {
                        if (importProgress != null) {
                            importProgress.dismiss();
                        }

                        Toast.makeText(l().getApplicationContext(),
                                R.string.restore_data_failed,
                                Toast.LENGTH_SHORT).show();
                    }
                });
    }

    void clearCache() {
        // Memory cache is cleared on the main thread, the disk cache on an io thread
        Observable.a(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> subscriber) {
                Glide.a(m()).c();
                subscriber.onNext(true);
                subscriber.onCompleted();
            }
        }).b(AndroidSchedulers.a())
                .a(Schedulers.io())
                .d(new Func1<Boolean, Boolean>() {
                    @Override
                    public Boolean call(Boolean aBoolean) {
                        // The disk cache is cleared only when the memory step emitted true.
                        if (aBoolean) {
                            Glide.a(m()).d();
                            return true;
                        } else {
                            return false;
                        }
                    }
                }).a(AndroidSchedulers.a())
                .b(new Subscriber<Boolean>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        com.b.a.e.a(e, "Clear cache error");
                    }

                    @Override
                    public void onNext(Boolean aBoolean) {
                        // The fragment may have been detached by the time the io work finishes, so
                        // the toast is skipped in that case.
                        if (l() != null) {
                            Toast.makeText(l().getApplicationContext(),
                                    R.string.clear_success,
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                });

    }

    private boolean matchesPrefKey(int stringResId, String key) {
        return TextUtils.equals(a(stringResId), key);
    }

    private BroadcastReceiver licenceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Toast.makeText(context.getApplicationContext(), R.string.licence_ok,
                    Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * The result arrives asynchronously; a licence-OK broadcast is shown as a toast by
     * licenceReceiver while the fragment is started.
     */
    private void checkLicence() {
        Toast.makeText(l().getApplicationContext(),
                R.string.checking_licence_key, Toast.LENGTH_SHORT).show();
        CoreService.checkLicence(l());
    }

    private void setupMainListSection() {

        final SwitchPreference section = (SwitchPreference) a(
                a(R.string.pref_main_list_section_key));

        section.a(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean a(Preference preference, Object newValue) {
                // The main list is refreshed on every toggle so it redraws in the newly selected
                // layout.
                CoreService.refreshApps(l());

                boolean newBooleanValue = (boolean) newValue;
                if (newBooleanValue) {
                    section.a(SettingsFragment.this.a(R.string.pref_main_list_section_summary_sections));
                } else {
                    section.a(SettingsFragment.this.a(R.string.pref_main_list_section_summary_compact));
                }

                return true;
            }
        });

        // Sets the summary for the stored value once; the listener above keeps it in step with
        // later changes.
        if (section.a()) {
            section.a(a(R.string.pref_main_list_section_summary_sections));
        } else {
            section.a(a(R.string.pref_main_list_section_summary_compact));
        }
    }

    private void changeLicenceKey() {
        new AlertDialog.Builder(l())
                .a(R.string.change_key)
                .b(R.string.clear_knox_key)
                .a(R.string.yes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Marks the key as no longer activated before opening key entry,
                                // so the new key starts from a deactivated state.
                                Prefs.setKnoxActivated(l(), false);
                                EnterKeyActivity.start(l());
                                dialog.dismiss();
                            }

                        })
                .b(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    DialogInterface dialog,
                                    int whichButton) {
                            }
                        }
                ).c();
    }


    /**
     * Removing device admin must happen before the app can be uninstalled. The progress dialog
     * stays up until finishUninstall dismisses it.
     */
    private void uninstallSelf() {
        uninstallProgress = new ProgressDialog(l());
        uninstallProgress.setTitle(R.string.processing);
        uninstallProgress.setMessage(a(R.string.please_wait));
        uninstallProgress.setIndeterminate(true);
        uninstallProgress.show();

        ComponentName deviceAdmin = new ComponentName(l(), MyDeviceAdminReceiver.class);
        DevicePolicyManager dpm = (DevicePolicyManager) l().getSystemService(Context.DEVICE_POLICY_SERVICE);

        dpm.removeActiveAdmin(deviceAdmin);

        // If removal has already taken effect, continue now. Otherwise the SyncEvent subscription
        // from resume is expected to call finishUninstall later.
        if (!dpm.isAdminActive(deviceAdmin)) {
            finishUninstall();
        }
    }

    private void finishUninstall() {
        final ComponentName adminName = new ComponentName(l(), MyDeviceAdminReceiver.class);
        final DevicePolicyManager policyManager = (DevicePolicyManager) l().getSystemService(Context.DEVICE_POLICY_SERVICE);

        // After one second, uninstall the app if it is no longer a device admin
        Subscription finishSubscription = Observable.a(1000L, TimeUnit.MILLISECONDS).b(new Subscriber<Long>() {
            @Override
            public void onCompleted() {
                // If the app is still a device admin, no uninstall is attempted, but the progress
                // dialog is still dismissed.
                if (!policyManager.isAdminActive(adminName)) {
                    AppPolicyHelper.uninstallApp(m(), l().getPackageName());
                }

                if (uninstallProgress != null && uninstallProgress.isShowing()) {
                    uninstallProgress.dismiss();
                }
            }

            @Override
            public void onError(Throwable throwable) {

            }

            @Override
            public void onNext(Long aLong) {

            }
        });

        // Added to the shared set, so stopping the fragment within the second cancels the
        // uninstall.
        subscriptions.a(finishSubscription);
    }

    /**
     * Sends each change to the log and to analytics as a "pref_changed" event with the key and
     * value as text.
     */
    private void trackPrefChange(String key, String value) {
        com.b.a.e.a(key + " : " + value);
        Bundle bundle = new Bundle();
        bundle.putString("pref_key", key);
        bundle.putString("pref_value", value);
        analytics.a("pref_changed", bundle);
    }

    @SuppressLint("NewApi")
    private void updateLockTypeUi(ListPreference pref, String value) {
        CharSequence[] summaries = pref.l();
        int index = pref.c(value);
        // The summary is taken from the current list before any swap below.
        pref.a(summaries[index]);

        FingerprintManagerCompat fingerprintCompat = FingerprintManagerCompat.a(l());
        // Below Android M, or when the fingerprint check on the compat manager fails, the lists
        // without a fingerprint option are used instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || !fingerprintCompat.a()) {
            pref.a(R.array.lock_type_list_no_fingerprint);
            pref.b(R.array.lock_type_list_value_no_fingerprint);
        }

        // Enable or disable the pattern preferences according to the lock type
        if (index == 0) {
            a(a(R.string.pref_pattern_change_key)).a(true);
             a(a(R.string.pref_pattern_visible_key)).a(true);
        } else {
            a(a(R.string.pref_pattern_change_key)).a(false);
             a(a(R.string.pref_pattern_visible_key)).a(false);
        }

    }


    /**
     * value must be one of the entry values. The entry text is formatted into the
     * freeze-after-time summary.
     */
    private void updateFreezeTimeSummary(ListPreference pref, String value) {
        CharSequence[] summaries = pref.l();
        int index = pref.c(value);

        String summary = String.format(
                a(R.string.freeze_after_time_summary),
                summaries[index]);

        pref.a(summary);

        // The first entry disables the ignore-when-charging preference; any other entry enables
        // it.
        if (index == 0) {
            ignoreChargingPref.a(false);
        } else {
            ignoreChargingPref.a(true);
        }
    }

    private void setupUpgradePro() {
        // The click listener is reattached each time this runs, on resume and on every
        // ProStateEvent.
        Preference upgradePref = (Preference) a(a(R.string.pref_upgrade_pro_key));
        upgradePref.a(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean a(Preference preference) {
                UpgradeDialog.showDialog(o());
                return true;
            }
        });

        // In night mode the upgrade preference is hidden.
        if (Prefs.isNightMode(l())) {
            upgradePref.b(false);
        }
    }

    private void updateUnclearableNotiPref() {
        SwitchPreference unclearableNotiPref = (SwitchPreference) a(
                a(R.string.pref_ignore_unclearable_noti_app_key));

        // When the feature is not yet allowed, the switch is forced off and tapping it asks for
        // permission instead. Once allowed, the listener is cleared so the switch toggles
        // normally.
        boolean enabled = AppPolicyHelper.canIgnoreUnclearableNoti(m());

        unclearableNotiPref.a(Html.fromHtml(
                a(R.string.pref_ignore_unclearable_noti_app_summary)));

        if (!enabled) {
            unclearableNotiPref.f(false);

            unclearableNotiPref
                    .a(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean a(Preference preference) {
                            AppPolicyHelper.requestIgnoreUnclearableNoti(m());
                            return true;
                        }
                    });
        } else {
            unclearableNotiPref
                    .a((Preference.OnPreferenceClickListener) null);
        }
    }

    private void setupForegroundAppPref() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {

        }

        SwitchPreference fgAppPref = (SwitchPreference) a(
                a(R.string.pref_ignore_foreground_app_key));

        // Below Lollipop the preference is hidden, and none of the permission handling below
        // applies.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            fgAppPref.b(false);
            return;
        }

        // Same pattern as the unclearable-notification switch: forced off with a request-on-tap
        // listener until allowed.
        boolean enabled = AppPolicyHelper.canIgnoreForegroundApp(m());

        if (!enabled) {
            fgAppPref.f(false);

            fgAppPref
                    .a(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean a(Preference preference) {
                            AppPolicyHelper.requestIgnoreForegroundApp(m());
                            return true;
                        }
                    });
        } else {
            fgAppPref
                    .a((Preference.OnPreferenceClickListener) null);
        }
    }

    private void setupFreezeWhenExitPref() {
        SwitchPreference freezeExitPref = (SwitchPreference) a(
                a(R.string.pref_freeze_when_exit_key));

        // Same pattern as the other switches: forced off and request on tap until allowed, plain
        // switch afterwards.
        boolean enabled = AppPolicyHelper.canFreezeWhenExit(m());

        if (!enabled) {
            freezeExitPref.f(false);

            freezeExitPref
                    .a(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean a(Preference preference) {
                            AppPolicyHelper.requestFreezeWhenExit(m());
                            return true;
                        }
                    });
        } else {
            freezeExitPref
                    .a((Preference.OnPreferenceClickListener) null);
        }
    }


}
