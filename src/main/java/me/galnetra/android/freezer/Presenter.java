package me.galnetra.android.freezer;

import android.content.Context;

/**
 * Presenter bound to a view of type T, with access to its BillingActivity.
 */
public interface Presenter<T> {

    void setPresenter(T view);

    BillingActivity getBillingActivity();

    Context getContext();
}
