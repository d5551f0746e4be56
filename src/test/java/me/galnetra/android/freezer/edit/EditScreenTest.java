/*
 * Drives the app editor end to end. Each test seeds the package manager and the app store, then
 * opens EditActivity from the intent its own start method records. It then works the two tabbed
 * lists and the toolbar menu: the fragment tagged "list0" holds user apps and "list1" holds system
 * apps. The row helpers find rows by the AppItem tagged on each laid-out view, so they see only
 * rows the RecyclerView has attached. Results are checked against stored AppItem states, against
 * AppPolicyHelper's enabled state and against what the activity starts.
 */
package me.galnetra.android.freezer.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static me.galnetra.android.freezer.TestDevice.idle;
import static me.galnetra.android.freezer.TestDevice.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.galnetra.android.freezer.TestDevice;
import me.galnetra.android.freezer.core.AppPolicyHelper;
import me.galnetra.android.freezer.core.AppState;
import me.galnetra.android.freezer.data.AppItem;
import me.galnetra.android.freezer.data.MyContentUtils;
import me.galnetra.android.freezer.util.Prefs;
import me.galnetra.android.samsungevil.R;

/**
 * The editor, run through EditActivity as the main screen opens it, on the Knox stand-in
 * with a stored key and an active device admin.
 */
@RunWith(RobolectricTestRunner.class)
public class EditScreenTest {

  private Application app;
  private ActivityController<EditActivity> controller;
  private EditActivity activity;

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    TestDevice.knox(app);
    TestDevice.storeKey(app);
    TestDevice.activateAdmin(app);
    TestDevice.freshDataSource(app);
    TestDevice.install(app, "com.test.alpha", "Alpha");
    TestDevice.install(app, "com.test.beta", "Beta");
    installSystem("com.test.sys", "Sys");
  }

  @After
  public void tearDown() {
    // This guards against tearing down an activity that was never built or is already destroyed,
    // so no activity is destroyed twice.
    if (controller != null && !activity.isDestroyed()) {
      controller.pause().stop().destroy();
    }
  }

  /**
   * The package is registered with FLAG_SYSTEM straight through the shadow package manager, which
   * puts it on the system tab (tab 1). Apps added by TestDevice.install land on the user tab
   * instead.
   */
  private void installSystem(String pkg, String label) {
    PackageInfo info = new PackageInfo();
    info.packageName = pkg;
    info.applicationInfo = new ApplicationInfo();
    info.applicationInfo.packageName = pkg;
    info.applicationInfo.nonLocalizedLabel = label;
    info.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
    shadowOf(app.getPackageManager()).installPackage(info);
  }

  /**
   * This writes the record straight to the store, as if an earlier save had chosen this state,
   * before the editor loads it.
   */
  private void save(String pkg, String label, AppItem.State state) {
    AppItem item = new AppItem();
    item.setPackageid(pkg);
    item.setLabel(label);
    item.setState(state);
    item.save();
  }

  /** Opens the editor the way the main screen does, and waits for the user list. */
  private void start() {
    // Under Robolectric, start only records the intent. Taking it back and building the activity
    // from it gives the activity the same intent a real launch would.
    EditActivity.start(app);
    Intent intent = shadowOf(app).getNextStartedActivity();
    controller = Robolectric.buildActivity(EditActivity.class, intent).setup();
    activity = controller.get();
    // The lists load off the main thread and have no rows until that finishes, so every test needs
    // this wait before it touches a row.
    waitFor(() -> !labels(0).isEmpty());
  }

  private ListFragment list(int type) {
    return (ListFragment) activity.getSupportFragmentManager().findFragmentByTag("list" + type);
  }

  private RecyclerView recycler(int type) {
    return list(type).getView().findViewById(R.id.recycler_view);
  }

  private List<String> labels(int type) {
    List<String> labels = new ArrayList<>();
    RecyclerView recycler = recycler(type);
    // Only attached children are read, so an app scrolled out of view is missing. Children with no
    // AppItem tag are skipped.
    for (int i = 0; i < recycler.getChildCount(); i++) {
      AppItem item = (AppItem) recycler.getChildAt(i).getTag(R.id.item_tag_info);
      if (item != null) {
        labels.add(item.getLabel());
      }
    }
    return labels;
  }

  private View row(int type, String label) {
    RecyclerView recycler = recycler(type);
    for (int i = 0; i < recycler.getChildCount(); i++) {
      AppItem item = (AppItem) recycler.getChildAt(i).getTag(R.id.item_tag_info);
      if (item != null && label.equals(item.getLabel())) {
        return recycler.getChildAt(i);
      }
    }
    // Failing here names the missing label, which makes the test's failure message readable.
    throw new AssertionError(label + " is not in the list");
  }

  private void showTab(int position) {
    TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabs);
    tabs.getTabAt(position).select();
    idle();
  }

  /** Taps an item of the toolbar's menu: the activity's save and the shown list's select all. */
  private void menu(int itemId) {
    // Idling first lets the activity and the shown list fragment finish filling the toolbar menu.
    // A false return means no item handled the id.
    idle();
    Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
    assertTrue(toolbar.getMenu().performIdentifierAction(itemId, 0));
    idle();
  }

  private CheckBox checkbox(int type, String label) {
    return row(type, label).findViewById(R.id.item_check);
  }

  /** Opens a row's popup menu and taps one of its items. */
  private void rowMenu(String label, int itemId) {
    row(0, label).findViewById(R.id.icon_more).performClick();
    idle();
    // The popup menu opens in its own window, so each window the shadow window manager holds is
    // searched for a ListView of MenuItems. The first item whose id matches is tapped.
    for (View window : ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews()) {
      ListView items = findList(window);
      for (int i = 0; items != null && i < items.getAdapter().getCount(); i++) {
        if (((MenuItem) items.getAdapter().getItem(i)).getItemId() == itemId) {
          items.performItemClick(null, i, 0);
          idle();
          return;
        }
      }
    }
    // This is reached only when no window's list holds the id.
    fail("no such item in the row menu");
  }

  /**
   * This is a depth-first search that returns the first ListView met, or null when the tree has
   * none.
   */
  private static ListView findList(View view) {
    if (view instanceof ListView) {
      return (ListView) view;
    }
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
      ListView found = findList(((ViewGroup) view).getChildAt(i));
      if (found != null) {
        return found;
      }
    }
    return null;
  }

  private void installUserApps(int count) {
    for (int i = 0; i < count; i++) {
      TestDevice.install(app, "com.test.user" + i, "User " + i);
    }
  }

  private AppItem.State savedState(String pkg) {
    AppItem saved = MyContentUtils.queryAppByPackageName(pkg);
    return saved == null ? null : saved.getState();
  }

  @Test
  public void openingFillsBothListsAndSearchFilters() {
    // Marking the system warning as dismissed keeps tab 1 down to app rows, so its labels are just
    // the system app.
    Prefs.setSysAppDismissed(app, true);
    start();

    assertEquals(Arrays.asList("Alpha", "Beta"), labels(0));
    assertEquals(View.GONE, activity.findViewById(R.id.loading).getVisibility());
    assertEquals("com.test.alpha", ((TextView) row(0, "Alpha").findViewById(R.id.package_name)).getText().toString());
    // The title counts ticked apps against user apps: 0 ticked out of Alpha and Beta gives 0 and
    // 2. The system app is not counted.
    assertEquals(app.getString(R.string.activity_label_edit_count, 0, 2), activity.getTitle().toString());
    showTab(1);
    assertEquals(Arrays.asList("Sys"), labels(1));

    showTab(0);
    ((EditText) list(0).getView().findViewById(R.id.search)).setText("bt");
    waitFor(() -> labels(0).equals(Arrays.asList("Beta")));
  }

  @Test
  public void tickedAppsAreSavedActiveAndUntickedFrozenOnesEnabledAndDropped() {
    // Beta starts saved ACTIVE and frozen, so it opens already ticked.
    save("com.test.beta", "Beta", AppItem.State.ACTIVE);
    AppPolicyHelper.disableApp(app, "com.test.beta");
    start();
    assertTrue(checkbox(0, "Beta").isChecked());

    // These two clicks tick Alpha and untick Beta.
    checkbox(0, "Alpha").performClick();
    checkbox(0, "Beta").performClick();
    menu(R.id.action_save);
    // The activity finishes only once the save is done, so the stored states below can be read
    // straight after.
    waitFor(() -> activity.isFinishing());

    assertEquals(AppItem.State.ACTIVE, savedState("com.test.alpha"));
    assertEquals(AppItem.State.NORMAL, savedState("com.test.beta"));
    // Unticking a frozen app both stores NORMAL and unfreezes it.
    assertEquals(AppState.ENABLED, AppPolicyHelper.getAppState(app, "com.test.beta"));
    List<AppItem> active = MyContentUtils.queryActiveApps();
    assertEquals(1, active.size());
    assertEquals("com.test.alpha", active.get(0).getPackageid());
  }

  @Test
  public void withoutProMoreThanFiftyUserAppsShowTheUpgradeAndSaveNothing() {
    // These 49 apps plus Alpha and Beta make 51 user apps.
    installUserApps(49);
    start();

    menu(R.id.action_select_all);
    menu(R.id.action_save);

    // A refused save shows this toast and the upgrade dialog. It keeps the editor open and stores
    // nothing, which the next lines check.
    assertEquals(app.getString(R.string.max_selecatble_exceed), ShadowToast.getTextOfLatestToast());
    assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("fragment_upgrade_dialog"));
    assertFalse(activity.isFinishing());
    assertNull(savedState("com.test.alpha"));
  }

  @Test
  public void selectAllWithProSavesEveryUserApp() {
    // Night mode is the only setting that differs from the test above, and with it the same 51
    // user apps save.
    Prefs.setNightMode(app, true);
    installUserApps(49);
    start();

    menu(R.id.action_select_all);
    assertTrue(checkbox(0, "Alpha").isChecked());
    menu(R.id.action_save);
    waitFor(() -> activity.isFinishing());

    // The count is 49 installed apps plus Alpha and Beta, which gives 51 active records.
    assertEquals(51, MyContentUtils.queryActiveApps().size());
    // Select all on the user tab leaves the system app unticked, yet saving still writes it a
    // NORMAL record.
    assertEquals(AppItem.State.NORMAL, savedState("com.test.sys"));
  }

  @Test
  public void theFreeLimitTakesFiveSystemAppsButNotSix() {
    Prefs.setSysAppDismissed(app, true);
    // With "Sys" from setUp, these make six system apps.
    for (int i = 0; i < 5; i++) {
      installSystem("com.test.sys" + i, "Sys " + i);
    }
    start();
    showTab(1);

    menu(R.id.action_select_all);
    menu(R.id.action_save);
    // All six ticked are refused, so not even "Sys" is stored.
    assertEquals(app.getString(R.string.max_selecatble_exceed), ShadowToast.getTextOfLatestToast());
    assertNull(savedState("com.test.sys"));

    // Unticking "Sys" leaves five ticked, and five save.
    checkbox(1, "Sys").performClick();
    menu(R.id.action_save);
    waitFor(() -> activity.isFinishing());
    assertEquals(5, MyContentUtils.queryActiveApps().size());
    assertEquals(AppItem.State.NORMAL, savedState("com.test.sys"));
  }

  @Test
  public void ignoringAnAppSavesItUnfrozenAndSelectAllSkipsIt() {
    // Alpha is frozen first, so the test can see that ignoring it also unfreezes it.
    AppPolicyHelper.disableApp(app, "com.test.alpha");
    start();

    rowMenu("Alpha", R.id.action_ignore);
    assertEquals(AppItem.State.IGNORE, savedState("com.test.alpha"));
    assertEquals(AppState.ENABLED, AppPolicyHelper.getAppState(app, "com.test.alpha"));
    // An ignored row is struck through, and its checkbox is hidden so it can't be ticked.
    assertEquals(View.VISIBLE, row(0, "Alpha").findViewById(R.id.delete_line).getVisibility());
    assertEquals(View.INVISIBLE, checkbox(0, "Alpha").getVisibility());

    // Select all ticks Beta but leaves the ignored Alpha unticked and hidden.
    menu(R.id.action_select_all);
    assertTrue(checkbox(0, "Beta").isChecked());
    assertEquals(View.INVISIBLE, checkbox(0, "Alpha").getVisibility());

    // Reopening the editor shows the ignore state is read back from the store rather than kept in
    // memory.
    controller.pause().stop().destroy();
    start();
    assertEquals(View.VISIBLE, row(0, "Alpha").findViewById(R.id.delete_line).getVisibility());
    rowMenu("Alpha", R.id.action_remove_ignore);
    assertEquals(AppItem.State.NORMAL, savedState("com.test.alpha"));
    assertEquals(View.VISIBLE, checkbox(0, "Alpha").getVisibility());
  }

  @Test
  public void rowMenuRunsAndUninstallsAnApp() {
    save("com.test.beta", "Beta", AppItem.State.ACTIVE);
    start();

    rowMenu("Alpha", R.id.action_run);
    // Run starts an activity in the app's own package.
    assertEquals("com.test.alpha", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());

    rowMenu("Beta", R.id.action_uninstall);
    Intent uninstall = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, uninstall.getAction());
    // The package is removed before the result arrives, as the uninstaller would have done.
    // RESULT_OK then makes the editor reload its list.
    shadowOf(app.getPackageManager()).deletePackage("com.test.beta");
    shadowOf(activity).receiveResult(uninstall, Activity.RESULT_OK, null);
    waitFor(() -> labels(0).equals(Arrays.asList("Alpha")));
    // Beta's stored record is deleted along with the package.
    assertNull(savedState("com.test.beta"));
  }

  @Test
  public void systemWarningRowStaysGoneOnceDismissed() {
    start();
    showTab(1);
    // While the warning is not dismissed, tab 1 holds a single child, and it carries the dont_show
    // button.
    assertEquals(1, recycler(1).getChildCount());

    recycler(1).getChildAt(0).findViewById(R.id.dont_show).performClick();
    // Once the warning is dismissed, the tab's rows are just the "Sys" app.
    waitFor(() -> labels(1).equals(Arrays.asList("Sys")));

    // A fresh activity must read the dismissal back from storage.
    controller.pause().stop().destroy();
    start();
    showTab(1);
    assertEquals(Arrays.asList("Sys"), labels(1));
  }
}
