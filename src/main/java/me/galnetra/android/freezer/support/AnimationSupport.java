package me.galnetra.android.freezer.support;

import android.os.Build;

/**
 * Which launch animation the platform offers: clip reveal from M, scale-up before L, and the
 * custom task animation from L MR1.
 */
public class AnimationSupport {
  /**
   * Clip reveal exists from M on.
   */
  public static final boolean clipReveal = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
  /**
   * True from L on. The scale-up animation is used only below L.
   */
  public static final boolean skipScaleUp = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
  public static final boolean customAnimation =
      Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1;
}
