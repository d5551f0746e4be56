/*
 * Shows the installed apps in a four-column grid with a drawer, a search bar and a multi-select
 * action mode, acting as the view half of a presenter contract. The presenter supplies the app
 * list. showApps filters it by the drawer's user/system choice and pushes it into an AppListModel
 * that the adapter, scrubber and item decoration read. Multi-selection lives in a map from package
 * id to adapter row, which exists only while an ActionMode is open. Batch actions run over a
 * snapshot of that map on an io thread and report back on the main thread. While the drawer is
 * open, an Rx interval refreshes memory and storage figures in the drawer header every five
 * seconds.
 */
package me.galnetra.android.freezer.main;

import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentManager;
import android.support.v4.util.Pair;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.Formatter;
import android.transition.Transition;
import android.transition.TransitionInflater;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.arlib.floatingsearchview.FloatingSearchView;
import com.arlib.floatingsearchview.util.view.MenuView;
import com.github.jorgecastilloprz.FABProgressCircle;
import com.orhanobut.logger.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import me.galnetra.android.freezer.BaseFragment;
import me.galnetra.android.freezer.BillingActivity;
import me.galnetra.android.freezer.core.AppPolicyHelper;
import me.galnetra.android.freezer.core.CoreService;
import me.galnetra.android.freezer.data.AppItem;
import me.galnetra.android.freezer.data.PackagesDataSource;
import me.galnetra.android.freezer.edit.EditActivity;
import me.galnetra.android.freezer.pattern.PatternLock;
import me.galnetra.android.freezer.settings.SettingsActivity;
import me.galnetra.android.freezer.settings.UpgradeDialog;
import me.galnetra.android.freezer.util.AppUtils;
import me.galnetra.android.freezer.util.Prefs;
import me.galnetra.android.freezer.util.StorageUtils;
import me.galnetra.android.samsungevil.R;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class MainFragment extends BaseFragment implements ActionMode.Callback,
    View.OnClickListener, View.OnLongClickListener, BaseRecyclerViewScrubber.OnScrubListener,
    PackageListAdapter.SelectionChecker, MainContract.MainView {

  @BindView(R.id.recycler_view)
  AllAppsRecyclerView mRecyclerView;
  @BindView(R.id.base_scrubber)
  BaseRecyclerViewScrubber mScrubber;
  @BindView(R.id.scrubberIndicator)
  TextView mScrubberIndicator;
  @BindView(R.id.drawer_layout)
  DrawerLayout mDrawer;
  @BindView(R.id.nav_view)
  NavigationView mNav;
  @BindView(R.id.fab_progress)
  FABProgressCircle mCircle;
  @BindView(R.id.loading)
  View mLoading;
  @BindView(R.id.floating_search_view)
  FloatingSearchView mSearchView;
  @BindView(R.id.app_bar)
  AppBarLayout mAppBar;
  @BindView(R.id.fab_freeze)
  FloatingActionButton mFABFreeze;

  /**
   * Selected rows read back from a saved bundle, kept here until showApps has a list to map them
   * onto; null when there is nothing pending.
   */
  private ArrayList<Integer> selectedPositions;
  /**
   * First visible row to scroll to after the next list arrives; -1 means no scroll is pending.
   */
  private int scrollPosition = -1;
  /**
   * List filter stored in Prefs: 0 shows every app, 1 drops apps whose getSystem() is 1, and 2
   * drops apps whose getSystem() is 0.
   */
  private int appFilter = 0;

  PackageListAdapter mAdapter;
  private AppListModel mModel;
  private AppItemDecoration mItemDecoration;

  private GridLayoutManager mLayoutManager;
  private ActionMode mActionMode;
  /**
   * Selected package id mapped to its adapter row index. It is created empty in onCreateActionMode
   * and set to null in onDestroyActionMode, so most selection code expects an action mode to be
   * open.
   */
  private HashMap<String, Integer> mSelectedMap;
  /**
   * Subscription of the drawer's memory/storage polling; null when no polling is running.
   */
  private Subscription memorySubscription;
  NavViewHolder mNavHolder;
  /**
   * Menu items of the search bar, looked up lazily after the bar has laid out its menu.
   */
  private MenuItem listShowHideItem;
  private MenuItem consumeItem;
  private MainContract.MainPresenter mPresenter;

  public static MainFragment newInstance(Context context) {
    return new MainFragment();
  }

  public MainContract.MainPresenter getPresenter() {
    Logger.d("getPresenter");
    return mPresenter;
  }

  /**
   * Must be called before the fragment resumes, because onResume, onPause and most view callbacks
   * dereference mPresenter without a null check.
   */
  @Override
  public void setPresenter(MainContract.MainPresenter mainPresenter) {
    mPresenter = mainPresenter;
    Logger.d("setPresenter");
  }

  @Override
  public BillingActivity getBillingActivity() {
    return (BillingActivity) getActivity();
  }


  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  /**
   * The order matters: the fragment's own views are bound first, so the drawer header and the
   * recycler exist before the setup methods use them. setupRecyclerView creates mModel, which the
   * search listeners use later.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    setHasOptionsMenu(true);
    View view = inflater.inflate(R.layout.fragment_main, container, false);
    ButterKnife.bind(this, view);

    mNavHolder = new NavViewHolder();
    // The memory and storage widgets sit in the first header view of the NavigationView, not in
    // the fragment layout, so they get their own holder and binding.
    ButterKnife.bind(mNavHolder, mNav.getHeaderView(0));

    setupRecyclerView();
    setupSearchView();
    setupDrawer();
    setupScrubber();

    setupOtherViews();

    return view;
  }

  /**
   * Undoes onSaveInstanceState. The layout manager state and scroll position are put back, and the
   * action mode is reopened if it was open. Saved selections cannot be applied yet, because the
   * app list is loaded later, so they wait in selectedPositions until showApps runs.
   */
  @Override
  public void onViewStateRestored(Bundle savedInstanceState) {
    if (savedInstanceState != null) {
      Parcelable recyclerviewState = savedInstanceState.getParcelable(RECYCLERVIEW_STATE);
      mRecyclerView.getLayoutManager().onRestoreInstanceState(recyclerviewState);
      scrollPosition = savedInstanceState.getInt(SCROLL_POSITION, -1);

      boolean actionMode = savedInstanceState.getBoolean(KEY_ACTION, false);
      if (actionMode) {
        // Opening the action mode runs onCreateActionMode, which starts a new empty selection map.
        // The saved rows below are added to it later in showApps.
        startMultiSelect();
      }

      ArrayList<Integer> integers = savedInstanceState.getIntegerArrayList(KEY_SELECTION);
      if (integers != null) {
        selectedPositions = integers;
      }
    }

    super.onViewStateRestored(savedInstanceState);
  }

  @Override
  public void onResume() {
    super.onResume();
    // A presenter that is already running is not started twice when the fragment resumes again.
    if (!mPresenter.isStarted()) {
      mPresenter.start();
    }
  }

  private static final String RECYCLERVIEW_STATE = "recyclerview_state";
  private static final String SCROLL_POSITION = "ScrollPosition";
  private static final String KEY_SELECTION = "Selections";
  private static final String KEY_ACTION = "ActionMode";

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    // Besides the layout manager's own state, this saves whether multi-select was open and the
    // first visible row. For example, if row 37 is at the top, scrollPosition becomes 37 after a
    // restore and showApps scrolls there once.
    savedInstanceState.putBoolean(KEY_ACTION, mActionMode != null);
    RecyclerView.LayoutManager layoutManager = mRecyclerView.getLayoutManager();
    savedInstanceState.putParcelable(RECYCLERVIEW_STATE, layoutManager.onSaveInstanceState());
    savedInstanceState.putInt(SCROLL_POSITION, mLayoutManager.findFirstVisibleItemPosition());

    ArrayList<Integer> selected = new ArrayList<>();
    // Only the row indices are saved, not the package ids. The selection list is written only
    // while an action mode is open, because mSelectedMap is null otherwise.
    if (mSelectedMap != null) {
      for (Integer pos : mSelectedMap.values()) {
        selected.add(pos);
      }

      savedInstanceState.putIntegerArrayList(KEY_SELECTION, selected);
    }

    super.onSaveInstanceState(savedInstanceState);
  }

  @Override
  public void onPause() {
    super.onPause();
    // Both the header polling and the presenter stop here, and onResume starts the presenter
    // again. Polling restarts only when the drawer opens again.
    stopMemoryRefresh();
    mPresenter.stop();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.menu_main_fragment, menu);
    super.onCreateOptionsMenu(menu, inflater);
  }

  @Override
  public void onPrepareOptionsMenu(Menu menu) {
    // Keeps the show-hidden checkbox in step with the stored preference each time the menu is
    // prepared.
    menu.findItem(R.id.action_list_show_hide).setChecked(Prefs.isShowHiddenApps(getContext()));
    super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    handleMenuItem(item);

    return super.onOptionsItemSelected(item);
  }

  /**
   * Presenter callback with a new app list. It filters the list in place by appFilter, applies the
   * section preference, hands the list to the model and scrubber, and then deals with empty
   * results and pending scroll or selection state.
   */
  @Override
  public void showApps() {
    final List<AppItem> list = mPresenter.getApps();

    final Iterator<AppItem> iterator = list.iterator();
    // For example, with appFilter 1 and a list of 50 apps of which 20 have getSystem() == 1, the
    // model receives the 30 remaining apps.
    if (appFilter == 1) {
      while (iterator.hasNext()) {
        AppItem item = iterator.next();
        if (item.getSystem() == 1) {
          iterator.remove();
        }
      }
    } else if (appFilter == 2) {
      while (iterator.hasNext()) {
        AppItem item = iterator.next();
        if (item.getSystem() == 0) {
          iterator.remove();
        }
      }
    }

    // The section setting is applied before setApps so the model already knows the row layout when
    // it builds adapter rows.
    applySectionSetting();

    mModel.setApps(list);
    refreshScrubber();

    // An empty result ends multi-select, since there would be nothing left to select.
    if (list.size() == 0) {
      mAdapter.showEmptyView();
      if (mActionMode != null) {
        mActionMode.finish();
      }
    } else {
      mAdapter.hideEmptyView();
      updateActionModeTitle(mActionMode);
      // The saved scroll position is used once and then reset to -1, so later reloads keep the
      // user's current position.
      if (scrollPosition != -1) {
        mRecyclerView.scrollToPosition(scrollPosition);
        scrollPosition = -1;

        if (mActionMode != null) {
          setActionModeTitle(mActionMode, 0);
        }
      }

      // Selection saved in the bundle is held as plain positions until the list arrives, then
      // rebuilt into package ids. Each position is an adapter row of the model. It is
      // used once and then cleared.
      if (selectedPositions != null) {
        if (mActionMode != null) {
          mSelectedMap = new HashMap<>();
          for (Integer pos : selectedPositions) {
            mSelectedMap.put(mModel.getAdapterItems().get(pos).appItem.getPackageid(), pos);
          }
          updateActionModeTitle(mActionMode);
        }

        selectedPositions = null;
      }
    }
  }

  /**
   * This can only make the loading view visible: it shows when loading is requested or the
   * presenter has no apps yet. Only hideLoading hides it again.
   */
  @Override
  public void showLoading(boolean isLoading) {
    if (isLoading || mPresenter.getApps().isEmpty()) {
      mLoading.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public void hideLoading() {
    mLoading.setVisibility(View.GONE);
  }

  @Override
  public void showFreezeProgress(boolean inProgress) {
    // Exceptions from the progress circle's show or hide are logged and swallowed, so a failed
    // animation does not stop the freeze flow.
    try {
      if (inProgress) {
        mCircle.show();
      } else {
        mCircle.hide();
      }
    } catch (Exception e) {
      Logger.d("Circle view bug");
    }
  }

  /**
   * Each new action mode starts with an empty selection, and its title shows zero selected.
   */
  @Override
  public boolean onCreateActionMode(ActionMode mode, Menu menu) {
    mode.getMenuInflater().inflate(R.menu.menu_main_multi_action, menu);

    mActionMode = mode;

    mSelectedMap = new HashMap<>();
    setActionModeTitle(mode, 0);

    return true;
  }

  @Override
  public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
    // Hides the search bar, rebinds every row and slides the freeze button off screen each time
    // the mode is prepared.
    onEnterMultiSelect();
    MenuItem item = menu.findItem(R.id.action_select_show_hidden);
    if (item != null) {
      item.setChecked(Prefs.isShowHiddenApps(getContext()));
    }
    return false;
  }

  @Override
  public boolean onActionItemClicked(final ActionMode mode, final MenuItem item) {
    // Every branch returns true, so the action mode treats each item as handled, including unknown
    // ids.
    switch (item.getItemId()) {
      // Selects every app row but skips section headers and other view types, storing each row's
      // index so that row can be redrawn later.
      case R.id.action_select_all:
        final List<AppListModel.ListItem> list = mModel.getAdapterItems();

        for (int i = 0; i < list.size(); i++) {
          AppListModel.ListItem listItem = list.get(i);
          if (listItem.viewType == AppListModel.VIEW_TYPE_APP) {
            mSelectedMap.put(listItem.appItem.getPackageid(), i);
            mAdapter.notifyItemChanged(i);
          }
        }

        updateActionModeTitle(mActionMode);
        break;
      // Entries are removed through the iterator while the map is walked, and each removed row is
      // redrawn from its stored index.
      case R.id.action_select_none:
        Iterator<Map.Entry<String, Integer>> iterator = mSelectedMap.entrySet().iterator();
        while (iterator.hasNext()) {
          Map.Entry<String, Integer> next = iterator.next();
          iterator.remove();
          mAdapter.notifyItemChanged(next.getValue());
        }

        updateActionModeTitle(mActionMode);
        break;
      // Builds a new map holding only the app rows that were not selected. For example, with 10
      // apps and rows 1 and 4 selected, the other 8 become selected. Every row is then redrawn.
      case R.id.action_select_reverse:
        HashMap<String, Integer> reversedMap = new HashMap<>();

        List<AppListModel.ListItem> allList = mModel.getAdapterItems();
        for (int i = 0; i < allList.size(); i++) {
          AppListModel.ListItem listItem = allList.get(i);
          if (listItem.viewType == AppListModel.VIEW_TYPE_APP) {
            // reverse it
            if (mSelectedMap.get(listItem.appItem.getPackageid()) == null) {
              reversedMap.put(listItem.appItem.getPackageid(), i);
            }
          }
        }

        mSelectedMap = reversedMap;

        for (int i = 0; i < allList.size(); i++) {
          mAdapter.notifyItemChanged(i);
        }

        updateActionModeTitle(mActionMode);
        break;
      // Hide and show share setSelectedHidden and run only when something is selected;
      // isSelectionEmpty shows a toast otherwise.
      case R.id.action_select_hide:
        if (isSelectionEmpty()) {
          break;
        }

        setSelectedHidden(true);
        break;
      case R.id.action_select_show:
        if (isSelectionEmpty()) {
          break;
        }

        setSelectedHidden(false);
        break;
      // Goes through the same authentication flow as the overflow menu item, so turning on hidden
      // apps from inside the action mode also needs the pattern or fingerprint.
      case R.id.action_select_show_hidden:
        toggleShowHidden(item);
        updateActionModeTitle(mActionMode);
        break;
      // Freeze and unfreeze send only the selected package ids to CoreService. The stored row
      // indices are not needed here.
      case R.id.action_add_multi_freeze:
        if (isSelectionEmpty()) {
          break;
        }

        ArrayList<String> pkgList = new ArrayList<>();
        for (Map.Entry<String, Integer> entry : mSelectedMap.entrySet()) {
          pkgList.add(entry.getKey());
        }

        CoreService.freezeApps(getContext(), pkgList, false);
        break;
      case R.id.action_add_multi_unfreeze:
        if (isSelectionEmpty()) {
          break;
        }

        ArrayList<String> unfreezeList = new ArrayList<>();
        for (Map.Entry<String, Integer> entry : mSelectedMap.entrySet()) {
          unfreezeList.add(entry.getKey());
        }

        CoreService.unfreezeApps(getContext(), unfreezeList, false);
        break;
      // Removal needs a confirmation dialog first; the work runs only after the user answers yes.
      case R.id.action_select_remove:
        if (isSelectionEmpty()) {
          break;
        }

        confirmRemoveSelected();
        break;
      case R.id.action_add_multi_shortcuts:
        if (isSelectionEmpty()) {
          break;
        }

        addShortcutsForSelection();
        break;
      default:
        break;
    }
    return true;
  }

  /**
   * mActionMode is cleared before onExitMultiSelect runs, so the rows it redraws see isSelected
   * return false. The map is still there at that point to say which rows to redraw, and it is
   * dropped only afterwards.
   */
  @Override
  public void onDestroyActionMode(ActionMode mode) {
    mActionMode = null;
    onExitMultiSelect();
    mSelectedMap = null;
  }

  public void startMultiSelect() {
    getBillingActivity().startSupportActionMode(this);
  }

  /**
   * Row views carry their AppItem and row index as view tags. Outside multi-select a tap launches
   * the app. Inside it, the tap toggles that package in the selection and redraws the row and the
   * title count.
   */
  @Override
  public void onClick(View view) {
    AppItem info = (AppItem) view.getTag(R.id.item_tag_info);
    int pos = (int) view.getTag(R.id.item_tag_pos);
    if (info != null) {
      if (mActionMode == null) {
        mSearchView.clearSearchFocus();
        AppPolicyHelper.launchAppAnimated(getContext(), info, view);
        mAdapter.notifyItemChanged(pos);
      } else {
        if (mSelectedMap.get(info.getPackageid()) != null) {
          mSelectedMap.remove(info.getPackageid());
        } else {
          mSelectedMap.put(info.getPackageid(), pos);
        }

        updateActionModeTitle(mActionMode);

        mAdapter.notifyItemChanged(pos);
      }
    }
  }

  /**
   * Opens the per-app context dialog only outside multi-select. Returning true always consumes the
   * long press.
   */
  @Override
  public boolean onLongClick(View view) {

    if (mActionMode == null) {
      mSearchView.clearSearchFocus();
      final AppItem item = (AppItem) view.getTag(R.id.item_tag_info);
      int pos = (int) view.getTag(R.id.item_tag_pos);
      if (item != null) {
        FragmentManager fm = getFragmentManager();
        ContextMenuDialog dialog = ContextMenuDialog.newInstance(item);

        Transition transition = TransitionInflater.from(getContext())
            .inflateTransition(R.transition.change_bounds);
        dialog.setSharedElementEnterTransition(transition);

        dialog.setUninstallListener(mPresenter);
        // The dismiss callback can run after the fragment has been detached, so the refresh
        // through the presenter happens only while the fragment is still added.
        dialog.setDismissListener(new DialogInterface.OnDismissListener() {
          @Override
          public void onDismiss(DialogInterface dialog) {
            if (!isAdded()) {
              return;
            }

            mPresenter.refreshApp(item);
          }
        });

        dialog.show(fm.beginTransaction(), "fragment_edit_name");
      }
    }

    return true;
  }

  /**
   * Used by the adapter while binding rows. It is always false outside an action mode, even if the
   * map still holds entries.
   */
  @Override
  public boolean isSelected(String packageName) {
    return mActionMode != null && mSelectedMap != null && mSelectedMap.get(packageName) != null;
  }

  /**
   * If the list fits on screen and cannot scroll either way, the app bar is expanded at once so
   * nothing stays hidden behind it. Otherwise it collapses with animation to give the scrubbed
   * list more room.
   */
  @Override
  public void onScrubStart(BaseRecyclerViewScrubber scrubber) {
    if (!mRecyclerView.canScrollVertically(-1)
        && !mRecyclerView.canScrollVertically(1)) {
      mAppBar.setExpanded(true, false);
    } else {
      mAppBar.setExpanded(false, true);
    }
  }

  @Override
  public void onScrubEnd(BaseRecyclerViewScrubber scrubber) {

  }

  @OnClick(R.id.fab_freeze)
  void freezeClicked() {
    mPresenter.freezeApps(getContext());
  }

  /**
   * Reads the section preference (true when unset), gives the model four apps per row, and picks
   * the matching left padding for the recycler.
   */
  private void applySectionSetting() {
    boolean showSection = PreferenceManager.getDefaultSharedPreferences(getContext())
        .getBoolean(getString(R.string.pref_main_list_section_key), true);
    // The model receives the inverse of showSection as its third argument.
    mModel.setNumAppsPerRow(4, 4, !showSection);

    if (!showSection) {
      mRecyclerView.setPadding(getResources().getDimensionPixelSize(
          R.dimen.main_list_padding_left_compact),
          mRecyclerView.getPaddingTop(), mRecyclerView.getPaddingRight(),
          mRecyclerView.getPaddingBottom()
      );
    } else {
      mRecyclerView.setPadding(getResources().getDimensionPixelSize(
          R.dimen.main_list_padding_left_sections),
          mRecyclerView.getPaddingTop(), mRecyclerView.getPaddingRight(),
          mRecyclerView.getPaddingBottom()
      );
    }

    // Padding and row layout change here, so the item decorations are computed again.
    mRecyclerView.invalidateItemDecorations();
  }

  /**
   * The scrubber reads the recycler it is attached to, so refresh runs after setRecycler. showApps
   * refreshes it again whenever the list changes.
   */
  private void setupScrubber() {
    mScrubber.setRecycler(mRecyclerView);
    mScrubber.setScrubberIndicator(mScrubberIndicator);
    mScrubber.refresh();
    mScrubber.setOnScrubListener(this);
  }

  /**
   * Memory polling runs only while the drawer is open. Opening the drawer also expands the app
   * bar.
   */
  private void setupDrawer() {
    mDrawer.addDrawerListener(new DrawerLayout.DrawerListener() {
      @Override
      public void onDrawerSlide(View drawerView, float slideOffset) {

      }

      @Override
      public void onDrawerOpened(View drawerView) {
        startMemoryRefresh();
        mAppBar.setExpanded(true, true);
      }

      @Override
      public void onDrawerClosed(View drawerView) {
        stopMemoryRefresh();
      }

      @Override
      public void onDrawerStateChanged(int newState) {

      }
    });

    setupNavigation(mNav);
  }

  private void stopMemoryRefresh() {
    if (memorySubscription != null && !memorySubscription.isUnsubscribed()) {
      memorySubscription.unsubscribe();
      memorySubscription = null;
    }
  }

  /**
   * Any earlier subscription is stopped first, so at most one polling chain runs at a time. The
   * chain reads memory on an io thread, shows it on the main thread, reads storage on io, and then
   * shows that on the main thread.
   */
  private void startMemoryRefresh() {
    stopMemoryRefresh();
    // The interval fires immediately and then every 5000 ms, so the header is filled as soon as
    // the drawer opens.
    memorySubscription = Observable.interval(0L, 5000L, TimeUnit.MILLISECONDS)
        .flatMap(new Func1<Long, Observable<Pair<Long, Long>>>() {
          @Override
          public Observable<Pair<Long, Long>> call(Long aLong) {
            Logger.d("refreshMemoryAndStorage\uff1a " + aLong);
            return Observable.create(new Observable.OnSubscribe<Pair<Long, Long>>() {
              @Override
              public void call(Subscriber<? super Pair<Long, Long>> subscriber) {
                ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
                ActivityManager activityManager = (ActivityManager) getContext().getSystemService(
                    Context.ACTIVITY_SERVICE);
                activityManager.getMemoryInfo(mi);
                // Used memory is total minus available, paired with the total so the next step can
                // format both and compute a percentage.
                subscriber.onNext(new Pair<>(mi.totalMem - mi.availMem, mi.totalMem));
                subscriber.onCompleted();
              }
            }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
          }
        })
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .map(
            new Func1<Pair<Long, Long>, Object>() {
              @Override
              public Object call(Pair<Long, Long> tmp) {
                String used = Formatter.formatShortFileSize(getContext(), tmp.first);

                String total = Formatter.formatShortFileSize(getContext(), tmp.second);
                String format = String.format(MainFragment.this.getString(R.string.memory), used, total);

                mNavHolder.mMemory.setText(format);

                // The percentage truncates to an int. For example, 3 GB used of 4 GB gives 0.75 *
                // 100 = 75.
                mNavHolder.mMemoryPercent.setProgress((int) (((float) tmp.first / tmp.second) * 100));

                return null;
              }
            })
        .observeOn(Schedulers.io())
        .map(new Func1<Object, Pair<Long, Long>>() {
          @Override
          public Pair<Long, Long> call(Object o) {
            // The value from the memory step is only a trigger and is ignored here; storage is
            // read from StorageUtils on the io thread.
            final long availableSize = StorageUtils.getAvailableSize();
            final long totalSize = StorageUtils.getTotalSize();
            return new Pair<>(totalSize - availableSize, totalSize);
          }
        })
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Subscriber<Pair<Long, Long>>() {
          @Override
          public void onCompleted() {

          }

          @Override
          public void onError(Throwable e) {

          }

          @Override
          public void onNext(Pair<Long, Long> pair) {
            final String used = Formatter.formatShortFileSize(getContext(), pair.first);
            final String total = Formatter.formatShortFileSize(getContext(), pair.second);
            final String format = String.format(MainFragment.this.getString(R.string.storage), used, total);

            mNavHolder.mStorage.setText(format);

            // For example, 24 GB used of 32 GB shows 75 on the storage bar.
            mNavHolder.mStoragePercent.setProgress((int) (((float) pair.first / pair.second) * 100));
          }
        });
  }

  /**
   * Sets or clears the hide flag on every selected app. Hiding is allowed only when
   * Prefs.isNightMode returns true and a lock pattern is set; otherwise a dialog is shown and
   * nothing changes. Showing apps has no such checks.
   */
  private void setSelectedHidden(final boolean hide) {
    if (hide && !Prefs.isNightMode(getContext())) {
      // Open the upgrade dialog.
      UpgradeDialog.showDialog(getFragmentManager());
      return;
    }

    // Without a pattern the user is offered the pattern setup screen instead, and the selection
    // stays unchanged.
    if (hide && !PatternLock.isPatternSet(getContext())) {
      new AlertDialog.Builder(getActivity())
          .setTitle(R.string.pattern_need)
          .setMessage(R.string.pattern_need_message)
          .setPositiveButton(R.string.set_now, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              PatternLock.openSetPattern(getContext());
              dialog.cancel();
            }
          })
          .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              dialog.cancel();
            }
          })
          .create().show();
      return;
    }

    // Copy the model list to a map, and update the list in background thread.
    final Map<String, AppItem> appMap = PackagesDataSource.listToMap(mModel.getApps());
    // The entries are copied into a new list before going to the io thread, so later changes to
    // mSelectedMap on the main thread do not affect the pass that is running.
    Observable.from(new ArrayList<>(mSelectedMap.entrySet()))
        .subscribeOn(Schedulers.io())
        .map(new Func1<Map.Entry<String, Integer>, Boolean>() {
          @Override
          public Boolean call(Map.Entry<String, Integer> next) {

            AppItem tmp = appMap.get(next.getKey());
            if (tmp != null) {
              tmp.setHide(hide ? 1 : 0);
              tmp.save();
            }

            return true;
          }
        })
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Subscriber<Boolean>() {
          // CoreService is refreshed whether the pass completes or fails, so apps saved before an
          // error still take effect.
          @Override
          public void onCompleted() {
            CoreService.refresh(getContext());
          }

          @Override
          public void onError(Throwable e) {
            CoreService.refresh(getContext());
          }

          @Override
          public void onNext(Boolean ignored) {
          }
        });

  }

  /**
   * Requires mSelectedMap to be non-null, so it is called only from action mode items. When
   * nothing is selected it shows a toast and returns true.
   */
  private boolean isSelectionEmpty() {
    if (mSelectedMap.size() == 0) {
      Toast.makeText(getContext().getApplicationContext(), R.string.no_selection, Toast.LENGTH_SHORT)
          .show();
      return true;
    }
    return false;
  }

  /**
   * Holds the drawer header widgets that the memory and storage polling write to; filled by its
   * own view binding in onCreateView.
   */
  static class NavViewHolder {
    @BindView(R.id.memory)
    TextView mMemory;
    @BindView(R.id.memory_percent)
    ProgressBar mMemoryPercent;
    @BindView(R.id.storage)
    TextView mStorage;
    @BindView(R.id.storage_percent)
    ProgressBar mStoragePercent;
  }

  private void setupNavigation(NavigationView navView) {
    appFilter = Prefs.getMainListShowType(getContext());
    // An unknown stored value checks no drawer item, and showApps then filters nothing.
    switch (appFilter) {
      case 0:
        mNav.setCheckedItem(R.id.nav_all);
        break;
      case 1:
        mNav.setCheckedItem(R.id.nav_user_apps);
        break;
      case 2:
        mNav.setCheckedItem(R.id.nav_sys_apps);
        break;
    }
    navView.setNavigationItemSelectedListener(
        new NavigationView.OnNavigationItemSelectedListener() {
          // Picking an item closes the drawer and, for the three filter items, stores the new
          // filter and reloads the list.
          @Override
          public boolean onNavigationItemSelected(MenuItem menuItem) {
            // set item as selected to persist highlight
            menuItem.setChecked(true);
            // close drawer when item is tapped
            mDrawer.closeDrawers();

            switch (menuItem.getItemId()) {
              case R.id.nav_all:
                appFilter = 0;
                onFilterChanged();
                break;
              case R.id.nav_user_apps:
                appFilter = 1;
                onFilterChanged();
                break;
              case R.id.nav_sys_apps:
                appFilter = 2;
                onFilterChanged();
                break;
            }
            return true;
          }
        });
  }

  /**
   * Any open action mode is closed first, because the selection stores row indices of a list that
   * the reload replaces. The loading view is shown until the presenter delivers the new list.
   */
  private void onFilterChanged() {
    if (mActionMode != null) {
      mActionMode.finish();
    }
    showLoading(true);
    Prefs.setMainListShowType(getContext(), appFilter);
    mPresenter.reload();
  }

  /**
   * Adds a home-screen shortcut for each selected app on an io thread, looking each package up in
   * a map built from the model's current list. A toast reports success when the stream completes.
   */
  private void addShortcutsForSelection() {
    final Map<String, AppItem> appMap = PackagesDataSource.listToMap(mModel.getApps());
    Observable.from(new ArrayList<>(mSelectedMap.entrySet()))
        .subscribeOn(Schedulers.io())
        .map(new Func1<Map.Entry<String, Integer>, Boolean>() {
          @Override
          public Boolean call(Map.Entry<String, Integer> next) {

            AppItem tmp = appMap.get(next.getKey());
            if (tmp != null) {
              AppUtils.addShortcutWithFeedback(getContext(), tmp, false);
            }

            return true;
          }
        })
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Subscriber<Boolean>() {
          @Override
          public void onCompleted() {
            // The stream can complete after the fragment has been detached, so the toast is shown
            // only while a context is still available.
            if (getContext() != null) {
              Toast.makeText(getContext().getApplicationContext(),
                  R.string.add_shortcut_success,
                  Toast.LENGTH_SHORT)
                  .show();
            }
          }

          @Override
          public void onError(Throwable e) {
          }

          @Override
          public void onNext(Boolean ignored) {
          }
        });
  }

  /**
   * The count comes from the selection map, so this can run only while an action mode is open.
   */
  private void updateActionModeTitle(ActionMode actionMode) {
    if (actionMode != null) {
      int size = mSelectedMap.size();
      setActionModeTitle(actionMode, size);
    }
  }

  private void setActionModeTitle(ActionMode actionMode, int size) {
    if (actionMode != null) {
      // The title is the select text followed by selected/total. For example, 3 selected out of
      // 120 apps in the model reads as the select text then 3/120.
      actionMode.setTitle(getString(R.string.select)
          + size
          + "/"
          + mModel.getApps().size());
    }
  }

  /**
   * After confirmation, every selected app is re-enabled, set back to NORMAL state and saved on an
   * io thread. Then the service refreshes and the selection is cleared while the action mode stays
   * open.
   */
  private void confirmRemoveSelected() {
    new AlertDialog.Builder(getContext())
        .setMessage(R.string.remove_notice)
        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface d, int which) {

          }
        })
        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface d, int which) {
            Observable.from(new ArrayList<>(mSelectedMap.entrySet()))
                .subscribeOn(Schedulers.io())
                .map(new Func1<Map.Entry<String, Integer>, Boolean>() {
                  @Override
                  public Boolean call(Map.Entry<String, Integer> next) {
                    // The model's app list is scanned for each selected entry, matching on package
                    // id.
                    for (AppItem appItem : mModel.getApps()) {
                      if (Objects.equals(appItem.getPackageid(), next.getKey())) {
                        appItem.enableSelf(getContext());
                        appItem.setState(AppItem.State.NORMAL);
                        appItem.save();
                      }
                    }

                    return true;
                  }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Boolean>() {
                  // The selection map may be gone if the action mode closed while the work ran, so
                  // it is cleared only when it still exists.
                  @Override
                  public void onCompleted() {

                    CoreService.refresh(getContext());
                    if (mSelectedMap != null) {
                      mSelectedMap.clear();
                    }
                    setActionModeTitle(mActionMode, 0);
                  }

                  @Override
                  public void onError(Throwable e) {
                  }

                  @Override
                  public void onNext(Boolean ignored) {
                  }
                });
          }
        }).show();
  }

  /**
   * All rows are rebound so they can draw their selection state. The freeze button moves down by
   * twice its height over 300 ms, which takes it off screen.
   */
  private void onEnterMultiSelect() {
    mSearchView.setVisibility(View.GONE);
    mAdapter.notifyDataSetChanged();
    mFABFreeze.animate()
        .translationY(mFABFreeze.getHeight() * 2)
        .setDuration(300)
        .setInterpolator(new AccelerateDecelerateInterpolator())
        .start();
  }

  /**
   * Only rows that were selected are redrawn, using their stored indices, and the freeze button
   * slides back to its resting place.
   */
  private void onExitMultiSelect() {
    mSearchView.setVisibility(View.VISIBLE);
    if (mSelectedMap != null) {
      for (Map.Entry<String, Integer> selected : mSelectedMap.entrySet()) {
        final int index = selected.getValue();
        mAdapter.notifyItemChanged(index);
      }
    }
    mFABFreeze.animate()
        .translationY(0)
        .setDuration(300)
        .setInterpolator(new AccelerateDecelerateInterpolator())
        .start();
  }

  private void setupOtherViews() {
  }

  /**
   * Routes the search bar's menu through handleMenuItem, links its menu button to the drawer, and
   * turns query text into the model filter.
   */
  private void setupSearchView() {
    mSearchView.setOnMenuItemClickListener(new FloatingSearchView.OnMenuItemClickListener() {
      @Override
      public void onActionMenuItemSelected(MenuItem item) {
        handleMenuItem(item);
      }
    });
    // Posted so it runs after the search bar has laid out its menu; findMenuItem can only find
    // items that already exist. The show-hidden check mark is synced from Prefs, and the consume
    // item is hidden.
    mSearchView.post(new Runnable() {
      @Override
      public void run() {
        mRecyclerView.stopScroll();
        if (listShowHideItem == null) {
          listShowHideItem = findMenuItem(R.id.action_list_show_hide);
        }

        if (listShowHideItem != null) {
          boolean isShowHidden = Prefs.isShowHiddenApps(getContext());
          listShowHideItem.setChecked(isShowHidden);
        }

        if (consumeItem == null) {
          consumeItem = findMenuItem(R.id.action_consume);
        }
        consumeItem.setVisible(false);
      }
    });

    mSearchView.attachNavigationDrawerToMenuButton(mDrawer);
    mSearchView.setDimBackground(false);
    mSearchView.setDismissOnOutsideClick(false);
    mSearchView.setSearchHint(getString(R.string.hint_filter));
    // Each change of query text filters the model directly, with no delay between keystrokes.
    mSearchView.setOnQueryChangeListener(new FloatingSearchView.OnQueryChangeListener() {
      @Override
      public void onSearchTextChanged(String oldQuery, String newQuery) {
        mModel.setFilter(newQuery);
      }
    });

    mSearchView.setOnFocusChangeListener(new FloatingSearchView.OnFocusChangeListener() {
      @Override
      public void onFocus() {
      }

      // Leaving the search clears the filter and restores the hint as the bar title, so the full
      // list comes back.
      @Override
      public void onFocusCleared() {
        mModel.setFilter("");
        mSearchView.setSearchBarTitle(MainFragment.this.getString(R.string.hint_filter));
      }
    });
  }

  /**
   * Searches only the items currently shown by the search bar and returns null when the id is not
   * among them.
   */
  private MenuItem findMenuItem(int id) {
    for (MenuItem menuItem : mSearchView.getCurrentMenuItems()) {
      if (menuItem.getItemId() == id) {
        return menuItem;
      }
    }
    return null;
  }

  /**
   * Shared by the options menu and the search bar's menu, so each action behaves the same from
   * either place.
   */
  private void handleMenuItem(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.action_multi_select:
        startMultiSelect();
        break;
      case R.id.action_select_apps:
        EditActivity.start(getContext());
        break;
      case R.id.action_list_show_hide:
        toggleShowHidden(item);
        break;
      case R.id.action_settings:
        SettingsActivity.start(getContext());
        return;
      case R.id.action_consume:
        ((BillingActivity) getActivity()).purchasePro();
        return;
    }
  }

  /**
   * Turning hidden apps off happens at once and also drops hidden apps from the selection. Turning
   * them on needs a lock pattern: fingerprint on Android M and later when that preference is on,
   * pattern confirmation otherwise. Only a successful check flips the preference, checks the item
   * and reloads.
   */
  private void toggleShowHidden(final MenuItem item) {
    Prefs.isFingerprintLock(getContext());
    final boolean isShowHidden = Prefs.isShowHiddenApps(getContext());
    if (isShowHidden) {
      Prefs.setShowHiddenApps(getContext(), !isShowHidden);
      item.setChecked(!isShowHidden);
      mPresenter.reload();

      removeHiddenFromSelection();
    } else {
      // With no pattern set, the user is offered the pattern setup screen, and the setting stays
      // off.
      if (!PatternLock.isPatternSet(getContext())) {
        new AlertDialog.Builder(getContext())
            .setTitle(R.string.pattern_need)
            .setMessage(R.string.pattern_need_message)
            .setPositiveButton(R.string.set_now, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                PatternLock.openSetPattern(getContext());
                dialog.cancel();
              }
            })
            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
              }
            })
            .create().show();
      } else {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Prefs.isFingerprintLock(
            getContext())) {
          FingerprintDialog fingerprintDialog = new FingerprintDialog();
          fingerprintDialog.setCryptoObject(null);
          fingerprintDialog.setSuccessListener(new FingerprintDialog.SuccessListener() {
            @Override
            public void onSuccess() {
              Prefs.setShowHiddenApps(getContext(), !isShowHidden);
              item.setChecked(!isShowHidden);
              mPresenter.reload();
            }
          });
          fingerprintDialog.show(getFragmentManager(), "DIALOG_FRAGMENT_TAG");
        } else {
          getBillingActivity().startPatternConfirm(new PatternLock.PatternCallback() {
            @Override
            public void onResult(boolean result) {
              if (result) {
                Prefs.setShowHiddenApps(getContext(), !isShowHidden);
                item.setChecked(!isShowHidden);
                mPresenter.reload();
              }
            }
          });
        }
      }
    }
  }

  /**
   * Drops from the selection every package whose model item has hide set to 1, then updates the
   * title count. It does nothing when no action mode is open.
   */
  private void removeHiddenFromSelection() {
    if (mSelectedMap != null) {
      final Map<String, AppItem> appMap = PackagesDataSource.listToMap(mModel.getApps());
      Iterator<Map.Entry<String, Integer>> iterator = mSelectedMap.entrySet()
          .iterator();
      while (iterator.hasNext()) {
        Map.Entry<String, Integer> next = iterator.next();
        AppItem appItem = appMap.get(next.getKey());
        if (appItem.getHide() == 1) {
          iterator.remove();
        }
      }
      updateActionModeTitle(mActionMode);
    }
  }

  /**
   * Builds the model and adapter and wires them both ways. The adapter receives this fragment,
   * which implements the click, long-click and selection-checker interfaces. The grid uses four
   * spans with span sizes taken from the adapter, and the model's row layout follows the section
   * preference, just as applySectionSetting sets it later.
   */
  private void setupRecyclerView() {
    // Setup Model
    mModel = new AppListModel(getContext());

    // Setup Adapter
    mAdapter = new PackageListAdapter(mRecyclerView, mModel, this, this, this);
    mRecyclerView.setAdapter(mAdapter);
    mLayoutManager = new GridLayoutManager(getContext(), 4);
    mLayoutManager.setSpanSizeLookup(new SpanSizeLookup(mAdapter));
    mRecyclerView.setLayoutManager(mLayoutManager);
    mRecyclerView.setItemAnimator(new PackageItemAnimator());
    mItemDecoration = new AppItemDecoration(getContext(), mAdapter);
    mRecyclerView.addItemDecoration(mItemDecoration);
    // Pass the model to all the objects that need it.
    mModel.setAdapter(mAdapter);
    // The recycler and the model both use four apps per row, matching the grid's four spans.
    mRecyclerView.setNumAppsPerRow(4);

    final boolean showSection = PreferenceManager.getDefaultSharedPreferences(getContext())
        .getBoolean(getString(R.string.pref_main_list_section_key), true);
    mModel.setNumAppsPerRow(4, 4, !showSection);
    mRecyclerView.setApps(mModel);
  }

  /**
   * Called after each new list so the scrubber matches the current rows.
   */
  private void refreshScrubber() {
    mScrubber.refresh();
  }

}
