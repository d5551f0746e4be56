/*
 * Binds UpgradeDialog's buy button to mBuy and routes clicks on buy and restore_purchase to
 * onActionClicked with the clicked view, which tells them apart by id. unbind clears the field and
 * both listeners and may run only once.
 */
package me.galnetra.android.freezer.settings;

import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import me.galnetra.android.samsungevil.R;

public class UpgradeDialog_ViewBinding<T extends UpgradeDialog> implements Unbinder {
    protected T target;

    private View viewBuy;

    /**
     * restore_purchase has no field, so this is the only reference unbind can use to detach its
     * listener.
     */
    private View viewRestorePurchase;

    public UpgradeDialog_ViewBinding(final T target, View source) {
        this.target = target;

        View view;
        view = Utils.findRequiredView(source, R.id.buy, "field 'mBuy' and method 'onActionClicked'");
        target.mBuy = Utils.castView(view, R.id.buy, "field 'mBuy'", Button.class);
        viewBuy = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onActionClicked(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.restore_purchase, "method 'onActionClicked'");
        viewRestorePurchase = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onActionClicked(v);
            }
        });
    }

    @Override
    public void unbind() {
        T target = this.target;
        // target is nulled at the end of unbind, so a second call fails here.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.mBuy = null;

        viewBuy.setOnClickListener(null);
        viewBuy = null;
        viewRestorePurchase.setOnClickListener(null);
        viewRestorePurchase = null;

        this.target = null;
    }
}
