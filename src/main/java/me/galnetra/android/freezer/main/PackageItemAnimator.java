package me.galnetra.android.freezer.main;

import android.support.v7.widget.DefaultItemAnimator;

/**
 * Rows that only change (selection, frozen state) are rebound in place without a cross-fade.
 */
public class PackageItemAnimator extends DefaultItemAnimator {

    public PackageItemAnimator() {
        // Otherwise notifyItemChanged would cross-fade an old and a new holder.
        setSupportsChangeAnimations(false);
    }
}
