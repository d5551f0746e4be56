/*
 * Settings screen for the freezer app, built from the R.xml.settings preference tree.
 * onCreatePreferences wires the click and change listeners. Each onResume re-reads
 * notification-listener, usage-access, accessibility and pro state and updates the dependent
 * preferences, while onStart/onStop and onResume/onPause pair up the event-bus subscriptions, the
 * licence receiver and the shared-preference listener. Backup export and import run on an io
 * thread through RxJava Singles, report back with toasts on the main thread, and are reached
 * through PermissionHelper. Self-uninstall removes the device-admin component first and uninstalls
 * the package only after admin is no longer active.
 */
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
import com.github.angads25.filepicker.controller.DialogSelectionListener;
import com.github.angads25.filepicker.model.DialogConfigs;
import com.github.angads25.filepicker.model.DialogProperties;
import com.github.angads25.filepicker.view.FilePickerDialog;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.orhanobut.logger.Logger;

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
 * Listens both to every shared-preference write, for analytics, and to change events of the two
 * list preferences, which it always accepts after updating their summaries.
 */
public class SettingsFragment extends PreferenceFragmentCompat implements
        SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceChangeListener {

    /**
     * Package-private; onPreferenceChange compares the incoming preference against these two with
     * equals to pick which summary to rebuild.
     */
    ListPreference freezeAfterScreenOffPref;
    ListPreference lockTypePref;
    /**
     * Enabled or disabled by updateFreezeTimeSummary, so it must be looked up before that method
     * first runs.
     */
    private Preference ignoreChargingPref;

    /**
     * Holds the event-bus and uninstall-timer subscriptions; clear in onStop unsubscribes them but
     * leaves the composite usable, so onStart can add to it again.
     */
    private CompositeSubscription subscriptions = new CompositeSubscription();

    private FirebaseAnalytics analytics;
    /**
     * The pattern-change click uses it to have the user confirm the current pattern before
     * changing it.
     */
    private BillingActivity hostActivity;
    /**
     * Showing only during a self-uninstall; the SyncEvent handler checks it to tell whether an
     * uninstall is under way.
     */
    private ProgressDialog uninstallProgress;
    /**
     * Kept so onPause can remove exactly this subscription while the ProStateEvent one stays.
     */
    private Subscription finishUninstallSubscription;
    /**
     * Shown by importBackup and dismissed by either outcome of the import.
     */
    private ProgressDialog importProgress;

    /**
     * Runs from the fragment's onCreate, before onActivityCreated, so hostActivity and analytics
     * are still null here; the listeners set below only use them later, when clicked.
     */
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.settings);

        ignoreChargingPref = findPreference(getString(R.string.pref_ignore_when_charging_key));

        freezeAfterScreenOffPref = (ListPreference) findPreference(
                getString(R.string.pref_freeze_after_screen_off_key));

        freezeAfterScreenOffPref.setOnPreferenceChangeListener(this);
        // updateFreezeTimeSummary below rebuilds this same text from the stored value and also
        // sets whether the charging preference is enabled.
        String summary = String.format(
                getString(R.string.freeze_after_time_summary),
                freezeAfterScreenOffPref.getEntry());

        freezeAfterScreenOffPref.setSummary(summary);

        updateFreezeTimeSummary(freezeAfterScreenOffPref, freezeAfterScreenOffPref.getValue());

        findPreference(getString(R.string.pref_enable_all_key))
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        new AlertDialog.Builder(getActivity())
                                .setTitle(R.string.confirm_enable_all_title)
                                .setMessage(R.string.confirm_enable_all_message)
                                .setPositiveButton(android.R.string.yes,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                // The toast is shown right after the call, without
                                                // waiting for any result from CoreService.
                                                CoreService.enableAllApps(getContext());
                                                Toast.makeText(
                                                        getContext(),
                                                        R.string.enabling_all,
                                                        Toast.LENGTH_SHORT)
                                                        .show();
                                            }
                                        }
                                )
                                .setNegativeButton(android.R.string.no, null)
                                .show();
                        // Returning true tells the preference framework the click was handled.
                        return true;
                    }
                });


        lockTypePref = (ListPreference) findPreference(getString(R.string.pref_lock_type_dialog_key));
        lockTypePref.setOnPreferenceChangeListener(this);
        lockTypePref.setSummary(lockTypePref.getEntry());

        // Applies the stored lock type, so the two pattern preferences start in the matching
        // enabled state.
        updateLockTypeUi(lockTypePref, lockTypePref.getValue());

        findPreference(getString(R.string.pref_pattern_change_key)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // With a pattern already stored, the user must confirm it before changing it;
                // without one, a dialog offers to set one directly.
                if (PatternLock.isPatternSet(getContext())) {
                    hostActivity.startPatternConfirm(new PatternCallback() {
                        @Override
                        public void onResult(boolean success) {
                            if (success) {
                                PatternActivity.start(getContext());
                            }
                        }
                    });
                } else {
                    new AlertDialog.Builder(getContext())
                            .setTitle(R.string.set_pattern_title)
                            .setMessage(R.string.empty_pattern)
                            .setPositiveButton(R.string.set_now, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    PatternActivity.start(getContext());
                                }
                            })
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            }).create().show();
                }

                return true;
            }
        });

        findPreference(getString(R.string.pref_uninstall_key))
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        new AlertDialog.Builder(getContext())
                                .setTitle(R.string.uninstall_self_title)
                                .setMessage(R.string.uninstall_self_message)
                                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        // uninstallSelf begins with the device-admin removal; the
                                        // package is only uninstalled after that.
                                        uninstallSelf();
                                    }
                                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.cancel();
                            }
                        }).create().show();
                        return true;
                    }
                });

        findPreference(getString(R.string.pref_add_shortcut_key))
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        AppUtils.installFreezeAllShortcut(getContext());
                        return true;
                    }
                });

        findPreference(getString(R.string.pref_clear_icon_key))
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        clearCache();
                        return true;
                    }
                });

        findPreference(getString(R.string.pref_change_licence_key))
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        changeLicenceKey();
                        return true;
                    }
                });

        findPreference(getString(R.string.pref_check_licence_key))
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        checkLicence();
                        // Returning false lets the framework's default click handling go on; the
                        // licence check has already been started.
                        return false;
                    }
                });

        findPreference(getString(R.string.pref_help_licence_key))
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        AppUtils.openHelpPage(getActivity());
                        return false;
                    }
                });

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cast means the fragment must be hosted by a BillingActivity, or this throws
        // ClassCastException.
        hostActivity = (BillingActivity) getActivity();
        // trackPrefChange needs this, and the preference listener that calls it is only registered
        // in onResume, after this point.
        analytics = FirebaseAnalytics.getInstance(getContext());
    }

    @Override
    public void onStart() {
        super.onStart();

        // Each ProStateEvent recomputes the upgrade preference's visibility on the main thread,
        // because setupUpgradePro changes preference UI.
        Subscription proStateEventSubscription = EventBus.getInstance().toObservable((ProStateEvent.class))
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<ProStateEvent>() {
                    @Override
                    public void call(ProStateEvent proStateEvent) {
                        setupUpgradePro();
                    }
                });

        subscriptions.add(proStateEventSubscription);

        IntentFilter intentFilter = new IntentFilter(
                "com.example.android.samsungevil.action.ACTION_LICENCE_STATUS_OK");
        // Registered here and unregistered in onStop, so licence-OK toasts appear only while the
        // fragment is started.
        getContext().registerReceiver(licenceReceiver, intentFilter);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unsubscribes everything added since onStart, including the SyncEvent subscription and
        // any pending uninstall timer.
        subscriptions.clear();
        getContext().unregisterReceiver(licenceReceiver);
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        String key = preference.getKey();

        // Export goes straight to the permission check, while import first lets the user pick a
        // file.
        if (matchesPrefKey(R.string.pref_export_key, key)) {
            PermissionHelper.exportWithPermission(this);
        } else if (matchesPrefKey(R.string.pref_import_key, key)) {
            pickImportFile();
        } else if (matchesPrefKey(R.string.pref_about_key, key)) {
            AboutActivity.start(getContext());
        }

        // The superclass still receives every click, including the three handled above.
        return super.onPreferenceTreeClick(preference);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result for request 1 is used; the path of its data URI becomes the import
        // path.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            PermissionHelper.importWithPermission(this, data.getData().getPath());
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // All results are forwarded; PermissionHelper tells export (0) from import (1) by the
        // code.
        PermissionHelper.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Repeated on every resume because the click handlers send the user to system settings for
        // these features, and the screen must reflect any change on return.
        updateUnclearableNotiPref();
        setupForegroundAppPref();
        setupUpgradePro();
        setupFreezeWhenExitPref();
        setupMainListSection();

        // Each resume adds the SyncEvent subscription that pause removes. A SyncEvent runs
        // finishUninstall only while the uninstall the user chose is in progress.
        finishUninstallSubscription = EventBus.getInstance().toObservable((SyncEvent.class))
                .subscribe(new Action1<SyncEvent>() {
                    @Override
                    public void call(SyncEvent syncEvent) {
                        if (uninstallProgress != null && uninstallProgress.isShowing()) {
                            finishUninstall();
                        }
                    }
                });
        subscriptions.add(finishUninstallSubscription);

        // Paired with the unregister in onPause, so only changes made while this screen is in
        // front are tracked.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        // remove also unsubscribes it, so a SyncEvent arriving while paused does not continue an
        // uninstall; the ProStateEvent subscription stays until onStop.
        subscriptions.remove(finishUninstallSubscription);
        super.onPause();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // getAll is read so any value type works; a removed key gives null, which String.valueOf
        // turns into the text "null".
        Object value = sharedPreferences.getAll().get(key);
        trackPrefChange(key, String.valueOf(value));
    }


    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {

        // Only the two list preferences have this fragment as their change listener; returning
        // true always lets the new value be saved.
        if (preference.equals(freezeAfterScreenOffPref)) {
            updateFreezeTimeSummary((ListPreference) preference, (String) newValue);
        } else if (preference.equals(lockTypePref)) {
            updateLockTypeUi((ListPreference) preference, (String) newValue);
        }

        return true;
    }

    void exportBackup() {
        // The application context is kept because the callbacks run later on the main thread,
        // possibly after the fragment has left its activity.
        final Context context = getContext().getApplicationContext();
        // Builds the JSON and writes the file on an io thread, then shows the saved path or the
        // error message as a toast on the main thread.
        Single.create(new Single.OnSubscribe<String>() {
            @Override
            public void call(SingleSubscriber<? super String> subscriber) {
                Backup backup = new Backup();
                // The backup holds the full app list from the content store; this Gson writes only
                // fields marked with @Expose.
                backup.apps = MyContentUtils.queryAllApps();
                Gson gson = new GsonBuilder()
                        .excludeFieldsWithoutExposeAnnotation()
                        .setPrettyPrinting()
                        .create();

                Log.d("SettingsFragment", "Exporting...");

                try {
                    String json = gson.toJson(backup);
                    // The timestamp has one-second resolution, so two exports in the same second
                    // get the same file name.
                    DateFormat df = new SimpleDateFormat("yyyyMMdd-HHmmss");

                    String filePath = AppUtils.writeTextFile(
                            context.getString(R.string.app_name) + "_backup_" + df.format(new Date()) + ".json",
                            json);
                    if (filePath != null) {
                        subscriber.onSuccess(filePath);
                    } else {
                        // A null path from writeTextFile is reported as an error, so the user never
                        // sees a "saved to null" message.
                        subscriber.onError(new NullPointerException("Error: empty path!"));
                    }
                } catch (Exception e) {
                    subscriber.onError(e);
                }
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleSubscriber<String>() {
                    @Override
                    public void onSuccess(String value) {
                        String message = String.format(context.getString(R.string.saved_to_path), value);
                        Toast.makeText(context, message, Toast.LENGTH_SHORT)
                                .show();
                    }

                    @Override
                    public void onError(Throwable error) {
                        // For a null path from writeTextFile, this shows the message of the
                        // NullPointerException built above.
                        Toast.makeText(context, "Error:" + error.getMessage(),
                                Toast.LENGTH_SHORT).show();
                    }
                });
    }

    void pickImportFile() {
        // Picker limited to choosing a single .json file, browsing from the external storage root.
        DialogProperties dialogConfigs = new DialogProperties();
        dialogConfigs.selection_mode = DialogConfigs.SINGLE_MODE;
        dialogConfigs.selection_type = DialogConfigs.FILE_SELECT;
        dialogConfigs.root = Environment.getExternalStorageDirectory();
        dialogConfigs.error_dir = new File(DialogConfigs.DEFAULT_DIR);
        dialogConfigs.offset = new File(DialogConfigs.DEFAULT_DIR);
        dialogConfigs.extensions = new String[]{"json"};

        FilePickerDialog dialog = new FilePickerDialog(getContext(), dialogConfigs);

        dialog.setTitle("Select a File");
        dialog.setDialogSelectionListener(new DialogSelectionListener() {
            @Override
            public void onSelectedFilePaths(String[] files) {
                // A null or empty selection imports nothing; only the first path is used.
                if (files != null && files.length > 0) {
                    importBackup(files[0]);
                }
            }
        });
        dialog.show();
    }

    void importBackup(final String path) {
        final Context context = getContext().getApplicationContext();
        // Indeterminate and not cancelable, so it stays until one of the two callbacks below
        // dismisses it.
        importProgress = ProgressDialog.show(getContext(),
                getString(R.string.please_wait),
                getString(R.string.processing), true, false);

        Single.create(new Single.OnSubscribe<String>() {
            @Override
            public void call(SingleSubscriber<? super String> subscriber) {
                Gson gson = new GsonBuilder()
                        .excludeFieldsWithoutExposeAnnotation()
                        .setPrettyPrinting()
                        .create();

                Log.d("SettingsFragment", "Importing...");

                try {
                    String json = AppUtils.readTextFile(path);
                    // Gson returns null for empty input, and that case counts as zero apps saved
                    // rather than as an error.
                    Backup backup = gson.fromJson(json, Backup.class);
                    int count = 0;
                    if (backup != null) {
                        // The saved count only travels in the success value; the success toast
                        // does not show it.
                        count = MyContentUtils.bulkSave(AppItem.CONTENT_URI,
                                AppItem.class,
                                backup.apps);
                    }

                    subscriber.onSuccess("" + count);
                } catch (Exception e) {
                    subscriber.onError(e);
                }
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleSubscriber<String>() {
                    @Override
                    public void onSuccess(String value) {
                        if (importProgress != null) {
                            importProgress.dismiss();
                        }
                        // Asks CoreService to refresh its app list after the restored rows have
                        // been written.
                        CoreService.refreshApps(context);
                        Toast.makeText(context,
                                R.string.restore_data_success,
                                Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onError(Throwable error) {
                        if (importProgress != null) {
                            importProgress.dismiss();
                        }

                        Toast.makeText(context,
                                R.string.restore_data_failed,
                                Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * The true emitted after the memory clear is what triggers the disk clear on the io thread,
     * followed by a toast back on the main thread.
     */
    void clearCache() {
        // Memory cache is cleared on the main thread, the disk cache on an io thread
        Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> subscriber) {
                Glide.get(getActivity()).clearMemory();
                subscriber.onNext(true);
                subscriber.onCompleted();
            }
        }).subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(Schedulers.io())
                .map(new Func1<Boolean, Boolean>() {
                    @Override
                    public Boolean call(Boolean aBoolean) {
                        // The source only ever emits true, so the disk cache is always cleared
                        // here; the false branch passes false through without clearing.
                        if (aBoolean) {
                            Glide.get(getActivity()).clearDiskCache();
                            return true;
                        } else {
                            return false;
                        }
                    }
                }).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Boolean>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // A failure in either step only logs the error, and no toast is shown.
                        Logger.e(e, "Clear cache error");
                    }

                    @Override
                    public void onNext(Boolean aBoolean) {
                        // The fragment may have been detached while the disk cache was cleared;
                        // getContext is then null and no toast is shown.
                        if (getContext() != null) {
                            Toast.makeText(getContext().getApplicationContext(),
                                    R.string.clear_success,
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                });

    }

    private boolean matchesPrefKey(int stringResId, String key) {
        // TextUtils.equals accepts a null key, so a preference without a key matches none of the
        // resource keys.
        return TextUtils.equals(getString(stringResId), key);
    }

    /**
     * Shows a confirmation toast for each licence-OK broadcast received between onStart and
     * onStop.
     */
    private BroadcastReceiver licenceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Toast.makeText(context.getApplicationContext(), R.string.licence_ok,
                    Toast.LENGTH_SHORT).show();
        }
    };

    private void checkLicence() {
        Toast.makeText(getContext().getApplicationContext(),
                R.string.checking_licence_key, Toast.LENGTH_SHORT).show();
        // Nothing is returned here; this fragment gives feedback on a good licence only through
        // licenceReceiver's toast.
        CoreService.checkLicence(getContext());
    }

    private void setupMainListSection() {

        final SwitchPreference section = (SwitchPreference) findPreference(
                getString(R.string.pref_main_list_section_key));

        // The new value arrives boxed, and the cast unboxes it; each change also asks CoreService
        // to refresh the app list.
        section.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                CoreService.refreshApps(getContext());

                if ((boolean) newValue) {
                    section.setSummary(SettingsFragment.this.getString(R.string.pref_main_list_section_summary_sections));
                } else {
                    section.setSummary(SettingsFragment.this.getString(R.string.pref_main_list_section_summary_compact));
                }

                return true;
            }
        });

        // Sets the summary for the stored state on every resume, since the listener only handles
        // later changes.
        if (section.isChecked()) {
            section.setSummary(getString(R.string.pref_main_list_section_summary_sections));
        } else {
            section.setSummary(getString(R.string.pref_main_list_section_summary_compact));
        }
    }

    private void changeLicenceKey() {
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.change_key)
                .setMessage(R.string.clear_knox_key)
                .setPositiveButton(R.string.yes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // The flag is cleared before the key-entry screen opens, so the
                                // stored state no longer counts the key as activated.
                                Prefs.setKnoxActivated(getContext(), false);
                                EnterKeyActivity.start(getContext());
                                dialog.dismiss();
                            }

                        })
                .setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    DialogInterface dialog,
                                    int whichButton) {
                            }
                        }
                ).show();
    }


    private void uninstallSelf() {
        // Its showing state is what lets a later SyncEvent continue the uninstall, so it must be
        // shown before the admin removal.
        uninstallProgress = new ProgressDialog(getContext());
        uninstallProgress.setTitle(R.string.processing);
        uninstallProgress.setMessage(getString(R.string.please_wait));
        uninstallProgress.setIndeterminate(true);
        uninstallProgress.show();

        ComponentName deviceAdmin = new ComponentName(getContext(), MyDeviceAdminReceiver.class);
        DevicePolicyManager dpm = (DevicePolicyManager) getContext().getSystemService(Context.DEVICE_POLICY_SERVICE);

        dpm.removeActiveAdmin(deviceAdmin);

        // If admin still reports active right after removal, the uninstall continues only when the
        // SyncEvent handler from onResume calls finishUninstall.
        if (!dpm.isAdminActive(deviceAdmin)) {
            finishUninstall();
        }
    }

    private void finishUninstall() {
        final ComponentName adminName = new ComponentName(getContext(), MyDeviceAdminReceiver.class);
        final DevicePolicyManager policyManager = (DevicePolicyManager) getContext().getSystemService(Context.DEVICE_POLICY_SERVICE);

        // After one second, uninstall the app if it is no longer a device admin
        Subscription finishSubscription = Observable.timer(1000L, TimeUnit.MILLISECONDS).subscribe(new Subscriber<Long>() {
            @Override
            public void onCompleted() {
                // Checked again once the timer ends; if admin is still active, the package stays
                // installed and only the dialog is dismissed.
                if (!policyManager.isAdminActive(adminName)) {
                    AppPolicyHelper.uninstallPackage(getActivity(), getContext().getPackageName());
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

        // Added to the composite so onStop cancels a pending uninstall timer.
        subscriptions.add(finishSubscription);
    }

    private void trackPrefChange(String key, String value) {
        Logger.d(key + " : " + value);
        Bundle bundle = new Bundle();
        bundle.putString("pref_key", key);
        bundle.putString("pref_value", value);
        // Each change becomes a pref_changed analytics event carrying the key and value as
        // strings.
        analytics.logEvent("pref_changed", bundle);
    }

    @SuppressLint("NewApi")
    private void updateLockTypeUi(ListPreference pref, String value) {
        // The summary is taken from the entries before the swap below. Example: with entry values
        // [a, b] and value b, index is 1 and the second entry becomes the summary.
        CharSequence[] summaries = pref.getEntries();
        int index = pref.findIndexOfValue(value);
        pref.setSummary(summaries[index]);

        FingerprintManagerCompat fingerprintCompat = FingerprintManagerCompat.from(getContext());
        // Below API 23, or without fingerprint hardware, the entries and values are replaced by
        // the no-fingerprint arrays, so the list dialog offers those choices.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || !fingerprintCompat.isHardwareDetected()) {
            pref.setEntries(R.array.lock_type_list_no_fingerprint);
            pref.setEntryValues(R.array.lock_type_list_value_no_fingerprint);
        }

        // Enable or disable the pattern preferences according to the lock type
        if (index == 0) {
            findPreference(getString(R.string.pref_pattern_change_key)).setEnabled(true);
             findPreference(getString(R.string.pref_pattern_visible_key)).setEnabled(true);
        } else {
            findPreference(getString(R.string.pref_pattern_change_key)).setEnabled(false);
             findPreference(getString(R.string.pref_pattern_visible_key)).setEnabled(false);
        }

    }


    /**
     * Example: a stored value at entry index 2 formats freeze_after_time_summary with the third
     * entry and enables the charging preference; index 0 disables it.
     */
    private void updateFreezeTimeSummary(ListPreference pref, String value) {
        CharSequence[] summaries = pref.getEntries();
        int index = pref.findIndexOfValue(value);

        String summary = String.format(
                getString(R.string.freeze_after_time_summary),
                summaries[index]);

        pref.setSummary(summary);

        if (index == 0) {
            ignoreChargingPref.setEnabled(false);
        } else {
            ignoreChargingPref.setEnabled(true);
        }
    }

    private void setupUpgradePro() {
        Preference upgradePref = findPreference(getString(R.string.pref_upgrade_pro_key));
        // Set again on each resume and each ProStateEvent, replacing the previous listener.
        upgradePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                UpgradeDialog.showDialog(getFragmentManager());
                return true;
            }
        });

        // The upgrade preference is shown only while the pro flag (stored as night mode) is off.
        upgradePref.setVisible(!Prefs.isNightMode(getContext()));
    }

    private void updateUnclearableNotiPref() {
        SwitchPreference unclearableNotiPref = (SwitchPreference) findPreference(
                getString(R.string.pref_ignore_unclearable_noti_app_key));

        // When the listener is off, the switch is forced off and a click opens the system
        // settings; when it is on, the click listener is removed so the switch toggles normally.
        boolean enabled = AppPolicyHelper.isNotificationListenerEnabled(getActivity());

        // The summary text is parsed as HTML, so its markup shows as formatting.
        unclearableNotiPref.setSummary(Html.fromHtml(
                getString(R.string.pref_ignore_unclearable_noti_app_summary)));

        if (!enabled) {
            unclearableNotiPref.setChecked(false);

            unclearableNotiPref
                    .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            AppPolicyHelper.openNotificationListenerSettings(getActivity());
                            return true;
                        }
                    });
        } else {
            unclearableNotiPref
                    .setOnPreferenceClickListener(null);
        }
    }

    private void setupForegroundAppPref() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {

        }

        SwitchPreference fgAppPref = (SwitchPreference) findPreference(
                getString(R.string.pref_ignore_foreground_app_key));

        // Below Lollipop the preference is hidden, and usage access is never checked.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            fgAppPref.setVisible(false);
            return;
        }

        // Same pattern as the notification switch: without usage access the switch is forced off
        // and a click opens the usage-access settings.
        boolean enabled = AppPolicyHelper.hasUsageStats(getActivity());

        if (!enabled) {
            fgAppPref.setChecked(false);

            fgAppPref
                    .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            AppPolicyHelper.openUsageAccessSettings(getActivity());
                            return true;
                        }
                    });
        } else {
            fgAppPref
                    .setOnPreferenceClickListener(null);
        }
    }

    private void setupFreezeWhenExitPref() {
        SwitchPreference freezeExitPref = (SwitchPreference) findPreference(
                getString(R.string.pref_freeze_when_exit_key));

        // Without the accessibility service the switch is forced off and a click opens the
        // accessibility settings; with it, the listener is removed.
        boolean enabled = AppPolicyHelper.isAccessibilityServiceEnabled(getActivity());

        if (!enabled) {
            freezeExitPref.setChecked(false);

            freezeExitPref
                    .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            AppPolicyHelper.openAccessibilitySettings(getActivity());
                            return true;
                        }
                    });
        } else {
            freezeExitPref
                    .setOnPreferenceClickListener(null);
        }
    }


}
