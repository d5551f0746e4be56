package me.galnetra.android.freezer.res;

import me.galnetra.android.samsungevil.R;

/**
 * The attributes AutoExpandTextView reads from its layout; index 1 is the precision.
 */
public class AutofitStyleable {
  public static final int[] AutofitTextView = R.styleable.AutofitTextView;
}
