package me.galnetra.android.freezer.support;

import android.content.res.Resources;
import android.view.View;

/**
 * Layout direction of the current configuration.
 */
public class RtlUtils {

  public static boolean isRtl(Resources res) {
    // Read from the current configuration on each call, so the result follows a locale change.
    return res.getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
  }
}
