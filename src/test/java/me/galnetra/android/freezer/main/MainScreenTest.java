/*
 * Exercises MainActivity and its MainFragment grid end to end. setUp stores two managed apps, Beta
 * before Alpha, and turns any uncaught exception on the test thread into a failure. start builds
 * the activity and waits for app rows. Tests act through the fragment's menu handlers, its action
 * mode, the long-press dialog tagged "fragment_edit_name" and the drawer. They check the grid's
 * tagged rows, AppPolicyHelper's enabled state, stored AppItems and started intents. Hide features
 * depend on night mode and a stored pattern hash.
 */
package me.galnetra.android.freezer.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static me.galnetra.android.freezer.TestDevice.idle;
import static me.galnetra.android.freezer.TestDevice.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.arlib.floatingsearchview.FloatingSearchView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import me.galnetra.android.freezer.EnterKeyActivity;
import me.galnetra.android.freezer.TestDevice;
import me.galnetra.android.freezer.core.AppPolicyHelper;
import me.galnetra.android.freezer.core.AppState;
import me.galnetra.android.freezer.data.AppItem;
import me.galnetra.android.freezer.data.MyContentUtils;
import me.galnetra.android.freezer.edit.EditActivity;
import me.galnetra.android.freezer.settings.UpgradeDialog;
import me.galnetra.android.freezer.support.AppInfoDialog;
import me.galnetra.android.freezer.support.DummyActivity;
import me.galnetra.android.freezer.util.Prefs;
import me.galnetra.android.samsungevil.R;

/**
 * The main screen, run through MainActivity on the Knox stand-in with a stored key and an
 * active device admin.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

  private Application app;
  private ActivityController<MainActivity> controller;
  private MainActivity activity;

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    // A crash on the main thread fails the test, rather than only being printed.
    Thread.currentThread().setUncaughtExceptionHandler((thread, e) -> {
      throw new AssertionError(e);
    });
    TestDevice.knox(app);
    TestDevice.storeKey(app);
    TestDevice.activateAdmin(app);
    TestDevice.freshDataSource(app);
    TestDevice.manage(app, "com.test.beta", "Beta");
    TestDevice.manage(app, "com.test.alpha", "Alpha");
  }

  @After
  public void tearDown() {
    // This clears the handler set in setUp so it does not carry over to later tests on the same
    // thread.
    Thread.currentThread().setUncaughtExceptionHandler(null);
    // The controller is null when a test cleared it itself.
    if (controller != null) {
      controller.pause().stop().destroy();
    }
  }

  private void start() {
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    // The grid fills after an asynchronous load, so tests wait for the first app row.
    waitFor(() -> !shownLabels().isEmpty());
  }

  private MainFragment fragment() {
    return (MainFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
  }

  private RecyclerView grid() {
    return (RecyclerView) activity.findViewById(R.id.recycler_view);
  }

  /**
   * Only attached children carrying an AppItem tag count, so off-screen apps and the empty row are
   * left out.
   */
  private List<String> shownLabels() {
    List<String> labels = new ArrayList<>();
    RecyclerView grid = grid();
    for (int i = 0; i < grid.getChildCount(); i++) {
      AppItem item = (AppItem) grid.getChildAt(i).getTag(R.id.item_tag_info);
      if (item != null) {
        labels.add(item.getLabel());
      }
    }
    return labels;
  }

  private View row(String label) {
    RecyclerView grid = grid();
    for (int i = 0; i < grid.getChildCount(); i++) {
      AppItem item = (AppItem) grid.getChildAt(i).getTag(R.id.item_tag_info);
      if (item != null && label.equals(item.getLabel())) {
        return grid.getChildAt(i);
      }
    }
    throw new AssertionError(label + " is not in the grid");
  }

  private void waitForGrid(List<String> expected) {
    waitFor(() -> expected.equals(shownLabels()));
  }

  private void actionMode(int itemId) {
    // This calls the fragment's action-mode callback directly with a null mode and a Robolectric
    // menu item, so only the id matters.
    fragment().onActionItemClicked(null, new RoboMenuItem(itemId));
    idle();
  }

  private String actionModeTitle() {
    // The action mode's title is read from appcompat's action bar title view.
    return ((TextView) activity.findViewById(android.support.v7.appcompat.R.id.action_bar_title))
        .getText().toString();
  }

  private void setPattern() {
    // This stores a value under the prefixed pattern-hash key, so the screens see a pattern as
    // set. Its content is never compared here.
    PreferenceManager.getDefaultSharedPreferences(app).edit()
        .putString(Prefs.getPrefix() + "KEY_PATTERN_HASH", "hash").apply();
  }

  private void startMultiSelectWith(String label) {
    // Multi-select is entered through the options menu. Idling lets the action mode start before
    // the row tap selects that app.
    fragment().onOptionsItemSelected(new RoboMenuItem(R.id.action_multi_select));
    idle();
    row(label).performClick();
  }

  private boolean upgradeShown() {
    // Any UpgradeDialog counts, whatever tag it was shown under.
    return activity.getSupportFragmentManager().getFragments().stream()
        .anyMatch(f -> f instanceof UpgradeDialog);
  }

  private Dialog dialogOf(String tag) {
    // Idling lets a pending show transaction commit before the lookup. A missing dialog fails with
    // its tag as the message.
    idle();
    DialogFragment fragment =
        (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    assertNotNull(tag, fragment);
    return fragment.getDialog();
  }

  @Test
  public void startShowsManagedAppsInLabelOrderWithFrozenOnesGreyed() {
    // Beta is frozen through its stored item before the screen opens.
    MyContentUtils.queryAppByPackageName("com.test.beta").disableSelf(app);
    start();

    // Alpha is listed first even though Beta was stored first, because the grid is sorted by
    // label.
    assertEquals(Arrays.asList("Alpha", "Beta"), shownLabels());
    TextView beta = row("Beta").findViewById(R.id.text);
    // A frozen app's label uses the disabled text colour.
    assertEquals(ContextCompat.getColor(app, R.color.disabled_text), beta.getCurrentTextColor());
  }

  @Test
  public void withNoManagedAppTheEmptyRowOpensTheEditor() {
    for (String pkg : Arrays.asList("com.test.alpha", "com.test.beta")) {
      AppItem item = MyContentUtils.queryAppByPackageName(pkg);
      // Setting both apps back to NORMAL leaves no managed app.
      item.setState(AppItem.State.NORMAL);
      item.save();
    }
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    // The select button exists only on the empty row, and it appears once loading is done.
    waitFor(() -> activity.findViewById(R.id.select) != null);

    activity.findViewById(R.id.select).performClick();
    Intent next = shadowOf(activity).getNextStartedActivity();
    assertEquals(EditActivity.class.getName(), next.getComponent().getClassName());
  }

  @Test
  public void withoutKeyTheKeyScreenOpensAndNothingElseStarts() {
    // An empty key and cleared activation make the activity send the user to key entry.
    Prefs.setKnoxKey(app, "");
    Prefs.setKnoxActivated(app, false);
    // Only create is run, since the activity finishes during it.
    controller = Robolectric.buildActivity(MainActivity.class).create();
    activity = controller.get();

    Intent next = shadowOf(activity).getNextStartedActivity();
    assertEquals(EnterKeyActivity.class.getName(), next.getComponent().getClassName());
    assertTrue(activity.isFinishing());
    // Nothing else starts: no dialog is shown and, once pending transactions run, no fragment has
    // been added.
    assertNull(ShadowDialog.getLatestDialog());
    activity.getSupportFragmentManager().executePendingTransactions();
    assertNull(fragment());
    // Clearing the controller skips teardown's pause, stop and destroy on an activity that only
    // went through create.
    controller = null;
  }

  @Test
  public void backLeavesThroughTheDummyActivity() {
    start();
    activity.onBackPressed();

    Intent next = shadowOf(activity).getNextStartedActivity();
    assertEquals(DummyActivity.class.getName(), next.getComponent().getClassName());
    assertTrue(activity.isFinishing());
  }

  @Test
  public void tapUnfreezesAndLaunchesTheApp() {
    AppPolicyHelper.disableApp(app, "com.test.alpha");
    start();

    row("Alpha").performClick();

    // The tap unfreezes the app before launching it, and the launch intent targets its package.
    assertEquals(AppState.ENABLED, AppPolicyHelper.getAppState(app, "com.test.alpha"));
    Intent launch = shadowOf(activity).getNextStartedActivity();
    assertEquals("com.test.alpha", launch.getComponent().getPackageName());
  }

  @Test
  public void searchFiltersTheGridAndLeavingItRestoresIt() {
    start();
    FloatingSearchView search = (FloatingSearchView) activity.findViewById(R.id.floating_search_view);

    search.setSearchFocused(true);
    // Focus is set before the text, and taking focus away clears the filter.
    search.setSearchText("alp");
    waitForGrid(Arrays.asList("Alpha"));

    search.clearSearchFocus();
    waitForGrid(Arrays.asList("Alpha", "Beta"));
  }

  @Test
  public void searchBarMenuShowsTheHiddenStateAndHidesConsume() {
    Prefs.setShowHiddenApps(app, true);
    start();
    FloatingSearchView search = (FloatingSearchView) activity.findViewById(R.id.floating_search_view);

    for (MenuItem item : search.getCurrentMenuItems()) {
      if (item.getItemId() == R.id.action_list_show_hide) {
        assertTrue(item.isChecked());
      }
      if (item.getItemId() == R.id.action_consume) {
        assertFalse(item.isVisible());
      }
    }
    // The search bar shows five menu items in this state.
    assertEquals(5, search.getCurrentMenuItems().size());
  }

  @Test
  public void drawerFiltersByTypeAndRemembersIt() {
    AppItem system = TestDevice.manage(app, "com.test.system", "System");
    // System set to 1 is what the drawer's system filter selects on.
    system.setSystem(1);
    system.save();
    start();
    NavigationView nav = (NavigationView) activity.findViewById(R.id.nav_view);

    nav.getMenu().performIdentifierAction(R.id.nav_sys_apps, 0);
    waitForGrid(Arrays.asList("System"));
    // The chosen filter is saved: 2 for system apps and, below, 1 for user apps.
    assertEquals(2, Prefs.getMainListShowType(app));

    nav.getMenu().performIdentifierAction(R.id.nav_user_apps, 0);
    waitForGrid(Arrays.asList("Alpha", "Beta"));
    assertEquals(1, Prefs.getMainListShowType(app));
  }

  @Test
  public void openingTheDrawerFillsTheMemoryAndStorageGauges() {
    start();
    DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);

    // The drawer opens without animation, so its views are in place at once.
    drawer.openDrawer(GravityCompat.START, false);

    TextView memory = (TextView) activity.findViewById(R.id.memory);
    TextView storage = (TextView) activity.findViewById(R.id.storage);
    // A copy-on-write list can be read safely whichever thread adds to it.
    List<Thread> writers = new CopyOnWriteArrayList<>();
    storage.addTextChangedListener(new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
        writers.add(Thread.currentThread());
      }

      @Override public void afterTextChanged(Editable s) {
      }
    });
    // The gauges fill only after the drawer opens, so the watcher added above sees the first
    // write.
    waitFor(() -> storage.getText().length() > 0);
    assertTrue(memory.getText().toString().startsWith("Memory"));
    assertTrue(storage.getText().toString().startsWith("Storage"));
    // The first write to the storage text must happen on the main looper's thread.
    assertEquals(Looper.getMainLooper().getThread(), writers.get(0));
  }

  @Test
  public void multiSelectCountsAllNoneAndReverse() {
    start();
    startMultiSelectWith("Alpha");
    // The title counts selected apps over managed apps.
    assertEquals("Select: 1/2", actionModeTitle());
    actionMode(R.id.action_select_reverse);
    // Reverse flips each app: Alpha goes off and Beta comes on.
    assertTrue(fragment().isSelected("com.test.beta"));
    assertFalse(fragment().isSelected("com.test.alpha"));
    actionMode(R.id.action_select_all);
    assertEquals("Select: 2/2", actionModeTitle());
    actionMode(R.id.action_select_none);
    assertEquals("Select: 0/2", actionModeTitle());
  }

  @Test
  public void multiSelectFreezesAndUnfreezesTheSelection() {
    start();
    startMultiSelectWith("Beta");

    actionMode(R.id.action_add_multi_freeze);
    // Only the selection is frozen, and the wait covers the background work.
    waitFor(() -> AppPolicyHelper.getAppState(app, "com.test.beta") == AppState.DISABLED);
    assertEquals(AppState.ENABLED, AppPolicyHelper.getAppState(app, "com.test.alpha"));

    actionMode(R.id.action_add_multi_unfreeze);
    waitFor(() -> AppPolicyHelper.getAppState(app, "com.test.beta") == AppState.ENABLED);
  }

  @Test
  public void removingTheSelectionAsksFirstThenDropsItFromTheList() {
    start();
    startMultiSelectWith("Beta");

    actionMode(R.id.action_select_remove);
    android.support.v7.app.AlertDialog confirm =
        (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
    confirm.getButton(Dialog.BUTTON_POSITIVE).performClick();
    // The main looper is stepped one task at a time only until the dialog closes, so the removal
    // it started is still running when back is pressed.
    while (confirm.isShowing()) {
      shadowOf(Looper.getMainLooper()).runOneTask();
    }
    // Back leaves multi-select before the removal completes.
    View decor = activity.getWindow().getDecorView();
    // A down and up pair sent to the decor view acts as a real press of the back key.
    decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    assertFalse(fragment().isSelected("com.test.beta"));

    // Removal sets Beta back to NORMAL and leaves the unselected Alpha ACTIVE.
    waitFor(() -> MyContentUtils.queryAppByPackageName("com.test.beta").getState()
        == AppItem.State.NORMAL);
    assertEquals(AppItem.State.ACTIVE,
        MyContentUtils.queryAppByPackageName("com.test.alpha").getState());
  }

  @Test
  public void hidingTheSelectionNeedsProThenAPattern() {
    start();
    startMultiSelectWith("Beta");

    actionMode(R.id.action_select_hide);
    idle();
    // Without night mode, hiding only shows the upgrade dialog.
    assertTrue(upgradeShown());

    Prefs.setNightMode(app, true);
    actionMode(R.id.action_select_hide);
    // With night mode but no pattern, the user is told a pattern is needed and nothing is hidden.
    TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
    assertEquals(app.getString(R.string.pattern_need_message), message.getText().toString());
    assertEquals(AppItem.SHOW, MyContentUtils.queryAppByPackageName("com.test.beta").getHide());
  }

  @Test
  public void showingHiddenAppsNeedsAPatternCheckThenRevealsThem() {
    AppItem hidden = TestDevice.manage(app, "com.test.hidden", "Hidden");
    hidden.setHide(AppItem.HIDE);
    hidden.save();
    start();

    fragment().onOptionsItemSelected(new RoboMenuItem(R.id.action_list_show_hide));
    TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
    assertEquals(app.getString(R.string.pattern_need_message), message.getText().toString());
    // With no pattern, the request stops at the message and the preference stays off.
    assertFalse(Prefs.isShowHiddenApps(app));

    setPattern();
    fragment().onOptionsItemSelected(new RoboMenuItem(R.id.action_list_show_hide));
    // Once a pattern exists, a confirm screen is started for result, and faking RESULT_OK
    // completes the request.
    Intent confirm = shadowOf(activity).getNextStartedActivityForResult().intent;
    shadowOf(activity).receiveResult(confirm, android.app.Activity.RESULT_OK, null);

    waitForGrid(Arrays.asList("Alpha", "Beta", "Hidden"));
    assertTrue(Prefs.isShowHiddenApps(app));
  }

  @Test
  public void showingHiddenAppsWithTheFingerprintLockTakesAFingerprint() {
    AppItem hidden = TestDevice.manage(app, "com.test.hidden", "Hidden");
    hidden.setHide(AppItem.HIDE);
    hidden.save();
    setPattern();
    // This sets the lock type preference to fingerprint.
    PreferenceManager.getDefaultSharedPreferences(app).edit()
        .putString(app.getString(R.string.pref_lock_type_dialog_key),
            app.getString(R.string.lock_type_fingerprint_key)).apply();
    start();

    fragment().onOptionsItemSelected(new RoboMenuItem(R.id.action_list_show_hide));
    idle();
    // The hidden app stays out of the grid until a fingerprint is accepted.
    assertEquals(Arrays.asList("Alpha", "Beta"), shownLabels());
    ((ShadowFingerprintManager) Shadow.extract(app.getSystemService(FingerprintManager.class)))
        .authenticationSucceeds();

    waitForGrid(Arrays.asList("Alpha", "Beta", "Hidden"));
  }

  @Test
  public void longPressMenuFreezesTheAppAndRemovesIt() {
    start();

    row("Alpha").performLongClick();
    dialogOf("fragment_edit_name").findViewById(R.id.menu_action_freeze_unfreeze).performClick();
    // Freezing from the long-press dialog takes effect before the call returns.
    assertEquals(AppState.DISABLED, AppPolicyHelper.getAppState(app, "com.test.alpha"));

    row("Alpha").performLongClick();
    dialogOf("fragment_edit_name").findViewById(R.id.menu_action_remove).performClick();
    waitForGrid(Arrays.asList("Beta"));
    // Removing the app drops it from the grid and also unfreezes it.
    assertEquals(AppState.ENABLED, AppPolicyHelper.getAppState(app, "com.test.alpha"));
  }

  @Test
  public void longPressMenuHidesTheAppOnlyWithProAndAPattern() {
    start();

    row("Beta").performLongClick();
    dialogOf("fragment_edit_name").findViewById(R.id.menu_action_hide).performClick();
    idle();
    assertTrue(upgradeShown());
    // The upgrade dialog appears and the app stays shown.
    assertEquals(AppItem.SHOW, MyContentUtils.queryAppByPackageName("com.test.beta").getHide());

    Prefs.setNightMode(app, true);
    setPattern();
    row("Beta").performLongClick();
    dialogOf("fragment_edit_name").findViewById(R.id.menu_action_hide).performClick();
    // With night mode and a pattern, hiding drops Beta from the grid and stores HIDE.
    waitForGrid(Arrays.asList("Alpha"));
    assertEquals(AppItem.HIDE, MyContentUtils.queryAppByPackageName("com.test.beta").getHide());
  }

  @Test
  public void longPressMenuUninstallReloadsOnceTheUninstallSucceeded() {
    start();

    row("Beta").performLongClick();
    dialogOf("fragment_edit_name").findViewById(R.id.menu_action_uninstall).performClick();
    ShadowActivity.IntentForResult uninstall = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, uninstall.intent.getAction());
    // The request code is pinned by this test, so the result can be matched to it.
    assertEquals(824, uninstall.requestCode);

    // The package is removed before the result arrives, as the uninstaller would have done.
    shadowOf(app.getPackageManager()).removePackage("com.test.beta");
    shadowOf(activity).receiveResult(uninstall.intent, android.app.Activity.RESULT_OK, null);
    waitForGrid(Arrays.asList("Alpha"));
  }

  @Test
  public void longPressMenuOpensTheStorePageAndSystemAppInfo() {
    start();

    row("Beta").performLongClick();
    Dialog menu = dialogOf("fragment_edit_name");
    menu.findViewById(R.id.menu_action_app_info).performClick();
    Intent details = shadowOf(activity).getNextStartedActivity();
    // App info opens the system settings page for this package's URI.
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
    assertEquals("package:com.test.beta", details.getDataString());

    // This runs the queued re-enable of clicks after the first tap, which the second tap needs to
    // get through.
    idle();
    menu.findViewById(R.id.menu_action_store).performClick();
    assertEquals("market://details?id=com.test.beta",
        shadowOf(activity).getNextStartedActivity().getDataString());
    // Runs ButterKnife's re-enable of clicks, which is static and would outlive the test.
    idle();
  }

  @Test
  public void freezeButtonFreezesEveryManagedApp() {
    start();

    // One tap disables every managed app, and the wait covers the background work.
    activity.findViewById(R.id.fab_freeze).performClick();

    waitFor(() -> AppPolicyHelper.getAppState(app, "com.test.alpha") == AppState.DISABLED
        && AppPolicyHelper.getAppState(app, "com.test.beta") == AppState.DISABLED);
  }

  @Test
  public void longPressAdvancedShowsTheAppInfoDialog() {
    start();

    row("Beta").performLongClick();
    dialogOf("fragment_edit_name").findViewById(R.id.menu_action_advanced).performClick();
    // Advanced opens a second dialog, tagged "fragment_app_info".
    Dialog info = dialogOf("fragment_app_info");

    assertEquals("com.test.beta",
        ((TextView) info.findViewById(R.id.menu_app_package)).getText().toString());
    TextView status = info.findViewById(R.id.value_status);
    // The status text is filled in asynchronously.
    waitFor(() -> status.getText().length() > 0);
    assertEquals(app.getString(R.string.enabled), status.getText().toString());
    assertTrue(activity.getSupportFragmentManager().findFragmentByTag("fragment_app_info")
        instanceof AppInfoDialog);

    // A package that is gone, with no info kept, still shows its dialog.
    AppItem gone = new AppItem();
    // This item has only a package id, with no label and no installed package behind it.
    gone.setPackageid("com.test.gone");
    // A separate tag keeps this dialog apart from the one already shown.
    AppInfoDialog.newInstance(gone).show(activity.getSupportFragmentManager(), "fragment_gone");
    assertEquals("com.test.gone", ((TextView) dialogOf("fragment_gone")
        .findViewById(R.id.menu_app_package)).getText().toString());
  }

  @Test
  public void restoredSelectionTakesTheAppFromTheGridRows() {
    start();
    startMultiSelectWith("Beta");

    // Recreating rebuilds the activity and fragment from saved state, and the grid must reload
    // before the selection can be matched to a row.
    controller.recreate();
    activity = controller.get();
    waitFor(() -> fragment().isSelected("com.test.beta"));
    assertFalse(fragment().isSelected("com.test.alpha"));
  }
}
