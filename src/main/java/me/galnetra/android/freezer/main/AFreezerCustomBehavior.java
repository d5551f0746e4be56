/*
 * Scrolling-view behavior for views laid out below an app bar. It leaves RecyclerView children
 * untouched when the app bar changes and gives every other child the default handling.
 */
package me.galnetra.android.freezer.main;

import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * ScrollingViewBehavior that skips the default handling for RecyclerView children.
 * */
public class AFreezerCustomBehavior extends AppBarLayout.ScrollingViewBehavior {

    public AFreezerCustomBehavior() {
        super();
    }

    public AFreezerCustomBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        // Returning false without calling the parent reports no change to the coordinator, so the
        // app bar's movement does not offset a RecyclerView.
        if (child instanceof RecyclerView) {
            // do nothing
            return false;
        } else {
            return super.onDependentViewChanged(parent, child, dependency);
        }
    }
}
