/*
 * App bar behavior that declines nested scrolls started from a direct child that cannot scroll in
 * either vertical direction, so content that does not scroll never moves the app bar. For scrolls
 * it does accept, it lets the app bar react to pre-scroll but reports none of the vertical
 * distance as consumed.
 */
package me.galnetra.android.freezer.main;

import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.view.View;

/**
 * AppBarLayout.Behavior that ignores nested scrolls of content that cannot scroll
 * and never reports vertical pre-scroll as consumed.
 * */

public class AFreezerCustomHeaderBehavior extends AppBarLayout.Behavior {
    public AFreezerCustomHeaderBehavior() {
        super();
    }

    public AFreezerCustomHeaderBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onStartNestedScroll(
            CoordinatorLayout parent, AppBarLayout child,
            View directTargetChild, View target, int nestedScrollAxes) {
        if (!(directTargetChild.canScrollVertically(-1) || directTargetChild.canScrollVertically(1))) {
            return false;
        } else {
            return super.onStartNestedScroll(
                    parent, child, directTargetChild,
                    target, nestedScrollAxes);
        }

    }

    @Override
    public void onNestedPreScroll(
            CoordinatorLayout parent, AppBarLayout child, View target,
            int dx, int dy, int[] consumed) {

        super.onNestedPreScroll(parent, child, target, dx, dy, consumed);
        // Zeroing the vertical slot after the parent has run lets the app bar move while the
        // scrolling child still gets the whole dy to handle.
        consumed[1] = 0;
    }
}
