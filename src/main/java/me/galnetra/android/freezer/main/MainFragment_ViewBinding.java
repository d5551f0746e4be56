/*
 * Binds MainFragment's view fields to the views under a given root and wires up the freeze button.
 * The constructor looks up each required id in source, failing if one is missing or of the wrong
 * type, and assigns it to the target's field. Freeze button clicks go through a debouncing
 * listener to freezeClicked. unbind clears every field, removes the click listener and drops the
 * target, so calling it a second time throws.
 */
package me.galnetra.android.freezer.main;

import android.support.design.widget.AppBarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.arlib.floatingsearchview.FloatingSearchView;
import com.github.jorgecastilloprz.FABProgressCircle;

import me.galnetra.android.samsungevil.R;

public class MainFragment_ViewBinding<T extends MainFragment> implements Unbinder {
  protected T target;

  /**
   * Kept only so unbind can detach the click listener from the freeze button.
   */
  private View viewFabFreeze;

  public MainFragment_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'mRecyclerView'", AllAppsRecyclerView.class);
    // The freeze button is looked up once and used both for the field and for the click listener.
    view = Utils.findRequiredView(source, R.id.fab_freeze, "field 'mFABFreeze' and method 'freezeClicked'");
    target.mFABFreeze = Utils.castView(view, R.id.fab_freeze, "field 'mFABFreeze'", FloatingActionButton.class);
    viewFabFreeze = view;
    // DebouncingOnClickListener ignores further clicks until the current one has been handled and
    // re-enabled on the next frame, so a fast double tap calls freezeClicked once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.freezeClicked();
      }
    });
    target.mLoading = Utils.findRequiredView(source, R.id.loading, "field 'mLoading'");
    target.mAppBar = Utils.findRequiredViewAsType(source, R.id.app_bar, "field 'mAppBar'", AppBarLayout.class);
    target.mSearchView = Utils.findRequiredViewAsType(source, R.id.floating_search_view, "field 'mSearchView'", FloatingSearchView.class);
    target.mScrubberIndicator = Utils.findRequiredViewAsType(source, R.id.scrubberIndicator, "field 'mScrubberIndicator'", TextView.class);
    target.mScrubber = Utils.findRequiredViewAsType(source, R.id.base_scrubber, "field 'mScrubber'", BaseRecyclerViewScrubber.class);
    target.mCircle = Utils.findRequiredViewAsType(source, R.id.fab_progress, "field 'mCircle'", FABProgressCircle.class);
    target.mDrawer = Utils.findRequiredViewAsType(source, R.id.drawer_layout, "field 'mDrawer'", DrawerLayout.class);
    target.mNav = Utils.findRequiredViewAsType(source, R.id.nav_view, "field 'mNav'", NavigationView.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    // A null target means unbind already ran.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mRecyclerView = null;
    target.mFABFreeze = null;
    target.mLoading = null;
    target.mAppBar = null;
    target.mSearchView = null;
    target.mScrubberIndicator = null;
    target.mScrubber = null;
    target.mCircle = null;
    target.mDrawer = null;
    target.mNav = null;

    viewFabFreeze.setOnClickListener(null);
    viewFabFreeze = null;

    this.target = null;
  }
}
