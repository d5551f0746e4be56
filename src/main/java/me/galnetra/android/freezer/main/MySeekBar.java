/*
 * A SeekBar that reports it is never inside a scrolling container, so a touch starts dragging the
 * thumb at once instead of first waiting to see whether the parent will scroll.
 */
package me.galnetra.android.freezer.main;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

public class MySeekBar extends SeekBar {
    public MySeekBar(Context context) {
        super(context);
    }

    public MySeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MySeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override public boolean isInScrollingContainer() {
        return false;
    }
}
