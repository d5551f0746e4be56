package me.galnetra.android.freezer;

import android.content.Context;

/**
 * A view bound to a presenter of type T, with access to its BillingActivity.
 */
public interface Presenter<T> {

    void setPresenter(T presenter);

    BillingActivity getBillingActivity();

    Context getContext();
}
