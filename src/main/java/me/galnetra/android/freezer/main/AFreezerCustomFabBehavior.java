/*
 * Animates a FABProgressCircle out of view when nested scroll content moves down and back in when
 * it moves up. The coordinator layout calls onStartNestedScroll to opt in for vertical scrolls,
 * then onNestedScroll with the consumed distances. hide and show run scale and alpha property
 * animations on the view. The hiding flag, set and cleared by the hide animation's listener, keeps
 * a new hide from restarting while one is already running.
 */
package me.galnetra.android.freezer.main;

import android.content.Context;
import android.os.Build;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorListener;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;

import com.github.jorgecastilloprz.FABProgressCircle;

/**
 * Hides the FAB when the content scrolls down and shows it again when it scrolls up.
 * */
public class AFreezerCustomFabBehavior extends CoordinatorLayout.Behavior<FABProgressCircle> {
    /**
     * One easing curve for both directions; it is static, so every instance shares the same
     * object.
     */
    private static final Interpolator interpolator = new android.support.v4.view.animation.FastOutSlowInInterpolator();

    /**
     * True only between the start and the end or cancel of a hide animation; onNestedScroll reads
     * it so that repeated downward scroll events do not restart the hide.
     */
    private boolean hiding = false;

    public AFreezerCustomFabBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, FABProgressCircle child,
                                       View directTargetChild, View target, int nestedScrollAxes) {
        // Accepts a gesture whose axes equal exactly the vertical flag; any other axes value falls
        // through to the parent's answer.
        return nestedScrollAxes == ViewCompat.SCROLL_AXIS_VERTICAL ||
                super.onStartNestedScroll(coordinatorLayout, child, directTargetChild, target, nestedScrollAxes);
    }

    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, FABProgressCircle child,
                               View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
        // Only the consumed vertical distance matters: positive dy hides, negative dy shows, and
        // zero leaves the FAB as it is.
        if (dyConsumed > 0 && !hiding) {
            hide(child);
        } else if (dyConsumed < 0) {
            show(child);
        }
    }

    private void hide(FrameLayout frameLayout) {
        // Below Ice Cream Sandwich neither hide nor show does anything, so the FAB keeps its
        // current scale and alpha.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            ViewCompat.animate(frameLayout)
                    .scaleX(0f)
                    .scaleY(0f)
                    .alpha(0f)
                    .setInterpolator(interpolator)
                    .withLayer()
                    .setListener(new ViewPropertyAnimatorListener() {
                        @Override
                        public void onAnimationStart(View view) {
                            hiding = true;
                        }

                        @Override
                        public void onAnimationEnd(View view) {
                            hiding = false;
                        }

                        @Override
                        public void onAnimationCancel(View view) {
                            hiding = false;
                        }
                    })
                    .start();
        }
    }

    private void show(FrameLayout frameLayout) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // ViewCompat.animate hands back the view's reused animator, so the hide listener would
            // otherwise stay attached; clearing it keeps the show animation from changing the
            // hiding flag.
            ViewCompat.animate(frameLayout)
                    .scaleX(1f)
                    .scaleY(1f)
                    .alpha(1f)
                    .setInterpolator(interpolator)
                    .withLayer()
                    .setListener(null)
                    .start();
        }
    }
}
