/*
 * Exercises the settings screen and the screens it opens under Robolectric, on a device that
 * TestDevice prepares with an active device admin and a fresh data source. Most tests open
 * SettingsFragment inside SettingsActivity through openSettings, click one preference by its
 * string-resource key, and follow the effect through the latest dialog, the next started activity,
 * the latest toast, the database through MyContentUtils, or the preference's own state. Work that
 * finishes later is awaited with TestDevice.waitFor, and main-thread work with idle. Only
 * openSettings sets the controller field, and tearDown closes the activity only when it was
 * opened.
 */
package me.galnetra.android.freezer.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static me.galnetra.android.freezer.TestDevice.idle;
import static me.galnetra.android.freezer.TestDevice.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v14.preference.SwitchPreference;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.github.angads25.filepicker.model.FileListItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.galnetra.android.freezer.AboutActivity;
import me.galnetra.android.freezer.EnterKeyActivity;
import me.galnetra.android.freezer.MyDeviceAdminReceiver;
import me.galnetra.android.freezer.TestDevice;
import me.galnetra.android.freezer.core.AppState;
import me.galnetra.android.freezer.core.CoreService;
import me.galnetra.android.freezer.core.NotificationService;
import me.galnetra.android.freezer.data.AppItem;
import me.galnetra.android.freezer.data.MyContentUtils;
import me.galnetra.android.freezer.event.SyncEvent;
import me.galnetra.android.freezer.main.MainActivity;
import me.galnetra.android.freezer.pattern.PatternActivity;
import me.galnetra.android.freezer.pattern.PatternConfirmActivity;
import me.galnetra.android.freezer.pattern.PatternLock;
import me.galnetra.android.freezer.support.EventBus;
import me.galnetra.android.freezer.support.FreezeAllActivity;
import me.galnetra.android.freezer.util.Prefs;
import me.galnetra.android.samsungevil.R;
import me.zhanghai.android.patternlock.ConfirmPatternActivity;
import me.zhanghai.android.patternlock.PatternView;
import me.zhanghai.android.patternlock.SetPatternActivity;

/**
 * The settings screen, the licence key screen and the pattern lock, on the Knox stand-in
 * with an active device admin.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {

    private Application app;
    /**
     * Stays null in tests that never call openSettings, which tearDown checks before closing
     * anything.
     */
    private ActivityController<SettingsActivity> controller;
    private SettingsActivity activity;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Runs before every test and before any activity exists, so every screen built later
        // starts with the admin active and a freshly prepared data source.
        TestDevice.knox(app);
        TestDevice.activateAdmin(app);
        TestDevice.freshDataSource(app);
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private SettingsFragment openSettings() {
        // The key is stored before the activity is built, so the settings screen opens with a
        // licence key already in Prefs.
        TestDevice.storeKey(app);
        controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        activity = controller.get();
        // The settings fragment is placed in the activity's R.id.container.
        return (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private Preference pref(SettingsFragment fragment, int key) {
        // Preference keys are string resources, so the resource id is turned into its text before
        // the lookup.
        return fragment.findPreference(app.getString(key));
    }

    private static void confirmLatestDialog() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling after the positive click lets the effects of its handler that are posted to the
        // main thread run before the test checks them.
        idle();
    }

    private Intent nextStarted(Activity from) {
        return shadowOf(from).getNextStartedActivity();
    }

    /** Answers the last permission request the way the system's permission screen does. */
    private void grantStorage() {
        // Grants both storage permissions to the app, then checks that the activity's last request
        // began with WRITE_EXTERNAL_STORAGE.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // The permission request shows up as an activity started for a result. Handing back the
        // requested names together with a GRANTED value delivers the answer to the activity as the
        // system screen would.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent()
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                                new int[]{PackageManager.PERMISSION_GRANTED}));
    }

    private static String toast() {
        // Text of the most recent toast, or null when none has been shown since the last reset.
        // The waits below rely on that null.
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void licenceKeyScreenStoresOnlyAKeyAndMainSendsItForActivation() {
        ActivityController<EnterKeyActivity> keyScreen = Robolectric.buildActivity(EnterKeyActivity.class).setup();
        EnterKeyActivity enter = keyScreen.get();
        // Saving with an empty field stores nothing, so the key stays empty, and the screen stays
        // open.
        enter.findViewById(R.id.save_key).performClick();
        assertEquals("", Prefs.getLicenseKey(app));
        assertFalse(enter.isFinishing());

        ((EditText) enter.findViewById(R.id.licence_key)).setText(" KEY-123 ");
        enter.findViewById(R.id.save_key).performClick();
        assertEquals("KEY-123", Prefs.getLicenseKey(app));
        assertTrue(enter.isFinishing());
        Intent main = nextStarted(enter);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());

        // MainActivity is built from the exact intent the key screen started. After idling, the
        // key is reported invalid and Prefs.isActivated stays false.
        ActivityController<MainActivity> mainScreen = Robolectric.buildActivity(MainActivity.class, main).setup();
        idle();
        assertEquals(app.getString(R.string.invalid_licence), toast());
        assertFalse(Prefs.isActivated(app));
        mainScreen.pause().stop().destroy();
    }

    @Test
    public void changeKeyClearsActivationAndReopensTheKeyScreenAndHelpOpensThePage() {
        SettingsFragment fragment = openSettings();
        // Changing the key asks for confirmation first. Confirming clears activation and starts
        // EnterKeyActivity.
        pref(fragment, R.string.pref_change_licence_key).performClick();
        confirmLatestDialog();
        assertFalse(Prefs.isActivated(app));
        assertEquals(EnterKeyActivity.class.getName(), nextStarted(activity).getComponent().getClassName());

        pref(fragment, R.string.pref_help_licence_key).performClick();
        // The help preference opens the key_help_url string with ACTION_VIEW.
        Intent help = nextStarted(activity);
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals(app.getString(R.string.key_help_url), help.getDataString());
    }

    @Test
    public void checkKeySendsTheStoredKeyAgainAndTheRefusalShowsAsInvalid() {
        // CoreService is created before the check is requested. The checking toast appears at
        // once, and the invalid toast appears only after idling.
        Robolectric.buildService(CoreService.class).create();
        SettingsFragment fragment = openSettings();
        pref(fragment, R.string.pref_check_licence_key).performClick();
        assertEquals(app.getString(R.string.checking_licence_key), toast());
        idle();
        assertEquals(app.getString(R.string.invalid_licence), toast());
    }

    /** The cells as the screen's pattern view hands them to its listener, numbered 0-8. */
    private static List<PatternView.Cell> pattern(Activity screen, int... cells) {
        PatternView view = screen.findViewById(me.zhanghai.android.patternlock.R.id.pl_pattern);
        PatternView.Cell[] list = new PatternView.Cell[cells.length];
        for (int i = 0; i < cells.length; i++) {
            // Index to grid: the row is index / 3 and the column is index % 3, so 5 gives row 1,
            // column 2 and 4 gives row 1, column 1.
            list[i] = view.getCellAt(cells[i] / 3, cells[i] % 3);
        }
        return Arrays.asList(list);
    }

    @Test
    public void patternIsSetByDrawingItTwiceAndChangingItNeedsTheRightOne() {
        SettingsFragment fragment = openSettings();
        // With no pattern set yet, the change preference asks for confirmation and then starts
        // PatternActivity directly.
        pref(fragment, R.string.pref_pattern_change_key).performClick();
        confirmLatestDialog();
        Intent set = nextStarted(activity);
        assertEquals(PatternActivity.class.getName(), set.getComponent().getClassName());

        SetPatternActivity setter = Robolectric.buildActivity(PatternActivity.class, set).setup().get();
        // The setter takes the pattern twice: draw it and press the right button to continue, then
        // draw the same cells and press it again to confirm, after which it finishes and
        // PatternLock reports a pattern as set.
        setter.onPatternDetected(pattern(setter, 0, 1, 2, 5));
        setter.findViewById(me.zhanghai.android.patternlock.R.id.pl_right_button).performClick();
        setter.onPatternDetected(pattern(setter, 0, 1, 2, 5));
        setter.findViewById(me.zhanghai.android.patternlock.R.id.pl_right_button).performClick();
        assertTrue(setter.isFinishing());
        assertTrue(PatternLock.isPatternSet(app));

        // Once a pattern exists, the same preference instead starts PatternConfirmActivity for a
        // result, with the request code 1214 that the test expects.
        pref(fragment, R.string.pref_pattern_change_key).performClick();
        ShadowActivity.IntentForResult confirm = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1214, confirm.requestCode);
        assertEquals(PatternConfirmActivity.class.getName(), confirm.intent.getComponent().getClassName());

        ConfirmPatternActivity checker = Robolectric.buildActivity(PatternConfirmActivity.class, confirm.intent).setup().get();
        // Cells 0,1,2,4 differ from the stored 0,1,2,5 in the last cell and are refused without
        // finishing. The stored cells finish the checker with RESULT_OK.
        checker.onPatternDetected(pattern(checker, 0, 1, 2, 4));
        assertFalse(checker.isFinishing());
        checker.onPatternDetected(pattern(checker, 0, 1, 2, 5));
        assertTrue(checker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(checker).getResultCode());

        // Delivering that OK result back to the settings activity is what starts PatternActivity,
        // so a new pattern can be drawn.
        shadowOf(activity).receiveResult(confirm.intent, Activity.RESULT_OK, null);
        assertEquals(PatternActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
    }

    @Test
    public void freezeDelayShowsInTheSummaryAndEnablesNotWhileCharging() {
        SettingsFragment fragment = openSettings();
        ListPreference delay = (ListPreference) pref(fragment, R.string.pref_freeze_after_screen_off_key);
        Preference charging = pref(fragment, R.string.pref_ignore_when_charging_key);
        // The summary formats the label of the chosen delay into freeze_after_time_summary, and
        // the starting value is expected to be the 1m option.
        assertEquals(app.getString(R.string.freeze_after_time_summary, app.getString(R.string.freeze_delay_1m)),
                delay.getSummary().toString());
        assertTrue(charging.isEnabled());

        // callChangeListener runs the fragment's listener as a user change would, and its true
        // result accepts the change. setValue then stores -1, which shows the never label and
        // disables the ignore-while-charging preference.
        assertTrue(delay.callChangeListener("-1"));
        delay.setValue("-1");
        assertEquals(app.getString(R.string.freeze_after_time_summary, app.getString(R.string.freeze_delay_never)),
                delay.getSummary().toString());
        assertFalse(charging.isEnabled());
    }

    /**
     * Builds an AppItem that is not yet saved, with its label equal to the package name and its
     * state ACTIVE. The caller picks the hide flag and the AppState.
     */
    private static AppItem app(String pkg, int hide, AppState appState) {
        AppItem item = new AppItem();
        item.setPackageid(pkg);
        item.setLabel(pkg);
        item.setHide(hide);
        item.setState(AppItem.State.ACTIVE);
        item.setAppState(appState);
        return item;
    }

    @Test
    public void exportAfterThePermissionPromptThenImportRestoresTheList() throws Exception {
        // The two rows differ in both their hide flag and their AppState, so the restore can be
        // checked field by field.
        app("com.test.alpha", AppItem.HIDE, AppState.DISABLED).save();
        app("com.test.beta", AppItem.SHOW, AppState.ENABLED).save();
        SettingsFragment fragment = openSettings();

        pref(fragment, R.string.pref_export_key).performClick();
        // Export first asks for storage permission. The backup is written after grantStorage
        // answers, and its toast ends in ".json".
        grantStorage();
        waitFor(() -> toast() != null && toast().endsWith(".json"));
        // The backup path in the toast text starts at its first '/', so any words before that
        // slash are dropped.
        File backup = new File(toast().substring(toast().indexOf('/')));
        assertTrue(backup.exists());

        // Empties the apps table, so anything found after the import must have come from the
        // backup file.
        for (AppItem item : MyContentUtils.queryAllApps()) {
            MyContentUtils.delete(AppItem.CONTENT_URI, item);
        }
        assertTrue(MyContentUtils.queryAllApps().isEmpty());

        // Import opens the file picker dialog. The row whose filename matches the backup is
        // clicked to select it, and the select button confirms the choice.
        pref(fragment, R.string.pref_import_key).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        ListView files = picker.findViewById(com.github.angads25.filepicker.R.id.fileList);
        for (int i = 0; i < files.getAdapter().getCount(); i++) {
            if (backup.getName().equals(((FileListItem) files.getAdapter().getItem(i)).getFilename())) {
                files.performItemClick(files.getAdapter().getView(i, null, files), i, i);
            }
        }
        picker.findViewById(com.github.angads25.filepicker.R.id.select).performClick();
        waitFor(() -> app.getString(R.string.restore_data_success).equals(toast()));

        // Keyed by package name, so each restored row is checked by name whatever order the query
        // returns them in.
        Map<String, AppItem> restored = new HashMap<>();
        for (AppItem item : MyContentUtils.queryAllApps()) {
            restored.put(item.getPackageid(), item);
        }
        assertEquals(2, restored.size());
        assertEquals(AppItem.HIDE, restored.get("com.test.alpha").getHide());
        assertEquals(AppState.DISABLED, restored.get("com.test.alpha").getAppState());
        assertEquals(AppItem.SHOW, restored.get("com.test.beta").getHide());
        assertEquals(AppItem.State.ACTIVE, restored.get("com.test.beta").getState());

        // A file handed back while the permission is missing is imported once it is granted.
        for (AppItem item : MyContentUtils.queryAllApps()) {
            MyContentUtils.delete(AppItem.CONTENT_URI, item);
        }
        // Clears earlier toasts, so the wait below sees the success toast from this second import
        // and not the one from the first.
        ShadowToast.reset();
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The result carries request code 1 and the backup's file URI, and it is delivered while
        // write permission is denied.
        fragment.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(backup)));
        grantStorage();
        waitFor(() -> app.getString(R.string.restore_data_success).equals(toast()));
        assertEquals(2, MyContentUtils.queryAllApps().size());
    }

    @Test
    public void enableAllUnfreezesEveryManagedAppAfterConfirming() throws Exception {
        TestDevice.install(app, "com.test.alpha", "Alpha");
        TestDevice.install(app, "com.test.beta", "Beta");
        // disableSelf leaves each package recorded as DISABLED in the database, as the check on
        // alpha confirms before settings opens.
        app("com.test.alpha", AppItem.SHOW, AppState.ENABLED).disableSelf(app);
        app("com.test.beta", AppItem.SHOW, AppState.ENABLED).disableSelf(app);
        assertEquals(AppState.DISABLED, MyContentUtils.queryAppByPackageName("com.test.alpha").getAppState());
        SettingsFragment fragment = openSettings();

        pref(fragment, R.string.pref_enable_all_key).performClick();
        confirmLatestDialog();
        // The enabling_all toast appears at once, while the work itself finishes later. The test
        // therefore waits until every stored app reads ENABLED, then checks the package manager's
        // setting for alpha as well.
        assertEquals(app.getString(R.string.enabling_all), toast());
        waitFor(() -> {
            for (AppItem item : MyContentUtils.queryAllApps()) {
                if (item.getAppState() != AppState.ENABLED) {
                    return false;
                }
            }
            return true;
        });
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                app.getPackageManager().getApplicationEnabledSetting("com.test.alpha"));
    }

    @Test
    public void uninstallRemovesTheAdminFirstThenAsksToUninstallItself() throws Exception {
        SettingsFragment fragment = openSettings();
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // The admin going away while no uninstall was chosen uninstalls nothing.
        dpm.removeActiveAdmin(new ComponentName(app, MyDeviceAdminReceiver.class));
        // After the admin is removed, a SyncEvent is posted, and the sleep and idle give any
        // listener time to react before the test checks that no request was started.
        EventBus.getInstance().post(new SyncEvent());
        Thread.sleep(1500);
        idle();
        assertNull(shadowOf(activity).peekNextStartedActivityForResult());
        // Restores the admin so the uninstall preference has one to remove.
        TestDevice.activateAdmin(app);

        pref(fragment, R.string.pref_uninstall_key).performClick();
        confirmLatestDialog();
        // Confirming removes the admin at once. The uninstall request for this package is started
        // later and has to be waited for.
        assertFalse(dpm.isAdminActive(new ComponentName(app, MyDeviceAdminReceiver.class)));

        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult uninstall = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, uninstall.intent.getAction());
        assertEquals("package:" + app.getPackageName(), uninstall.intent.getDataString());
    }

    @Test
    public void clearIconCacheEndsWithTheSuccessToast() {
        SettingsFragment fragment = openSettings();
        pref(fragment, R.string.pref_clear_icon_key).performClick();
        // The success toast comes later than the click, so the test waits for clear_success.
        waitFor(() -> app.getString(R.string.clear_success).equals(toast()));
    }

    @Test
    public void addShortcutBroadcastsAnInstallShortcutThatOpensFreezeAll() {
        SettingsFragment fragment = openSettings();
        pref(fragment, R.string.pref_add_shortcut_key).performClick();
        // The newest broadcast the app sent must be the install-shortcut intent, and the intent it
        // carries must open FreezeAllActivity.
        Intent install = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", install.getAction());
        Intent opens = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(FreezeAllActivity.class.getName(), opens.getComponent().getClassName());
    }

    @Test
    public void automationSwitchesStayOffAndOpenThePermissionScreenUntilPermitted() {
        SettingsFragment fragment = openSettings();
        int[] keys = {R.string.pref_ignore_unclearable_noti_app_key, R.string.pref_ignore_foreground_app_key,
                R.string.pref_freeze_when_exit_key};
        // Parallel arrays: keys[i] is a switch, and screens[i] is the settings action it opens
        // while its permission is missing.
        String[] screens = {"android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS",
                Settings.ACTION_USAGE_ACCESS_SETTINGS, Settings.ACTION_ACCESSIBILITY_SETTINGS};
        for (int i = 0; i < keys.length; i++) {
            pref(fragment, keys[i]).performClick();
            assertEquals(screens[i], nextStarted(activity).getAction());
        }
        // A pause and resume cycle runs before the switches are read, as happens when the user
        // returns from a settings screen. None of the three is permitted, so each must stay
        // unchecked.
        controller.pause().resume();
        for (int key : keys) {
            assertFalse(((SwitchPreference) pref(fragment, key)).isChecked());
        }

        // Listing NotificationService in the secure setting grants notification listener access.
        // After the next resume, clicking that switch checks it and starts nothing.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, NotificationService.class).flattenToString());
        controller.pause().resume();
        SwitchPreference noti = (SwitchPreference) pref(fragment, R.string.pref_ignore_unclearable_noti_app_key);
        noti.performClick();
        assertNull(nextStarted(activity));
        assertTrue(noti.isChecked());
    }

    @Test
    public void gridLayoutSwitchShowsSectionsOrCompact() {
        SettingsFragment fragment = openSettings();
        SwitchPreference section = (SwitchPreference) pref(fragment, R.string.pref_main_list_section_key);
        // Checked means sections, shown with the sections summary. One click switches to compact
        // and updates the summary.
        assertTrue(section.isChecked());
        assertEquals(app.getString(R.string.pref_main_list_section_summary_sections), section.getSummary());
        section.performClick();
        assertFalse(section.isChecked());
        assertEquals(app.getString(R.string.pref_main_list_section_summary_compact), section.getSummary());
    }

    @Test
    public void aboutShowsTheNameAndVersion() {
        SettingsFragment fragment = openSettings();
        pref(fragment, R.string.pref_about_key).performClick();
        Intent about = nextStarted(activity);
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
        AboutActivity screen = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        // The version line is about_version with "1.0" formatted into it.
        assertEquals(app.getString(R.string.about_version, "1.0"),
                ((TextView) screen.findViewById(R.id.version)).getText().toString());
    }
}
