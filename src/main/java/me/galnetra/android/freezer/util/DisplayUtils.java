package me.galnetra.android.freezer.util;

import android.content.Context;

public class DisplayUtils {

    /**
     * Calculates the pixel value for the given sp value using the current
     * device's {@link android.util.DisplayMetrics}.
     */
    public static float spToPx(Context context, float sp) {
        // Uses scaledDensity, so the result follows the user's font scale.
        return sp * context.getResources()
                .getDisplayMetrics().scaledDensity;
    }
}
