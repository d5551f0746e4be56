/*
 * Wires PayActivity's views to its fields and click handlers, in the style ButterKnife generates.
 * The constructor looks up each required view in source and fills six activity fields. It keeps
 * seven clicked views here and gives each a debouncing listener that forwards to the matching
 * activity method. unbind undoes all of it and may run only once, because it clears target and
 * throws if target is already null.
 */
package me.galnetra.android.freezer.pay;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import me.galnetra.android.samsungevil.R;

public class PayActivity_ViewBinding<T extends PayActivity> implements Unbinder {
    /**
     * The bound activity; it becomes null after unbind, which is how a second unbind call is
     * detected.
     */
    protected T target;

    /**
     * Each clicked view is kept so unbind can remove its listener, including the three views that
     * have no matching field on the activity.
     */
    private View viewPayButton;

    private View viewPayQuery;

    private View viewMethodWechat;

    private View viewMethodAlipay;

    private View viewUninstallPlugin;

    private View viewCopy;

    private View viewAliPay;

    public PayActivity_ViewBinding(final T target, View source) {
        this.target = target;

        View view;
        // findRequiredView fails with the quoted description in its message when the id is absent
        // from source, so a layout without pay_button cannot be bound.
        view = Utils.findRequiredView(source, R.id.pay_button, "field 'mPay' and method 'pay'");
        target.mPay = Utils.castView(view, R.id.pay_button, "field 'mPay'", Button.class);
        viewPayButton = view;
        // A tap is ignored while an earlier tap's re-enable has not yet run on the main thread,
        // which stops a quick double tap from calling pay twice.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.pay(v);
            }
        });
        // These two text views get no listener, so unbind only has to null them.
        target.mDeviceId = Utils.findRequiredViewAsType(source, R.id.device_id, "field 'mDeviceId'", TextView.class);
        target.mPayStatus = Utils.findRequiredViewAsType(source, R.id.pay_status, "field 'mPayStatus'", TextView.class);
        view = Utils.findRequiredView(source, R.id.pay_query, "field 'mQuery' and method 'queryOrder'");
        target.mQuery = Utils.castView(view, R.id.pay_query, "field 'mQuery'", Button.class);
        viewPayQuery = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.queryOrder();
            }
        });
        view = Utils.findRequiredView(source, R.id.method_wechat, "field 'mWechat' and method 'setWechatSelected'");
        target.mWechat = Utils.castView(view, R.id.method_wechat, "field 'mWechat'", TextView.class);
        viewMethodWechat = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.setWechatSelected();
            }
        });
        view = Utils.findRequiredView(source, R.id.method_alipay, "field 'mAli' and method 'setAliSelected'");
        target.mAli = Utils.castView(view, R.id.method_alipay, "field 'mAli'", TextView.class);
        viewMethodAlipay = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.setAliSelected();
            }
        });
        // pay_uninstall_plugin, pay_copy and ali_pay bind a method only, so they have no field on
        // the activity.
        view = Utils.findRequiredView(source, R.id.pay_uninstall_plugin, "method 'uninstallPlugin'");
        viewUninstallPlugin = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.uninstallPlugin();
            }
        });
        view = Utils.findRequiredView(source, R.id.pay_copy, "method 'copyDeviceId'");
        viewCopy = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.copyDeviceId();
            }
        });
        view = Utils.findRequiredView(source, R.id.ali_pay, "method 'pay'");
        viewAliPay = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                // ali_pay calls the no-argument pay overload, while pay_button above passes the
                // clicked view to pay(View).
                target.pay();
            }
        });
    }

    @Override
    public void unbind() {
        T target = this.target;
        // Rejects a second unbind, since the first one clears target at the end.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        // Nulling the fields drops the activity's references to views from a layout that may be
        // torn down.
        target.mPay = null;
        target.mDeviceId = null;
        target.mPayStatus = null;
        target.mQuery = null;
        target.mWechat = null;
        target.mAli = null;

        // Listeners are removed because each one captures target; leaving them would keep the
        // activity reachable from the views.
        viewPayButton.setOnClickListener(null);
        viewPayButton = null;
        viewPayQuery.setOnClickListener(null);
        viewPayQuery = null;
        viewMethodWechat.setOnClickListener(null);
        viewMethodWechat = null;
        viewMethodAlipay.setOnClickListener(null);
        viewMethodAlipay = null;
        viewUninstallPlugin.setOnClickListener(null);
        viewUninstallPlugin = null;
        viewCopy.setOnClickListener(null);
        viewCopy = null;
        viewAliPay.setOnClickListener(null);
        viewAliPay = null;

        this.target = null;
    }
}
