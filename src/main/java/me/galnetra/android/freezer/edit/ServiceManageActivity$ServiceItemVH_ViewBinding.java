/*
 * Attaches a ServiceItemVH to the views of its row layout: it fills the holder's four view fields
 * by id and routes clicks on the switch button to the holder's onClick. unbind undoes this once,
 * nulling the fields and removing the click listener, and a second call throws because target is
 * nulled at its end.
 */
package me.galnetra.android.freezer.edit;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import me.galnetra.android.samsungevil.R;

public class ServiceManageActivity$ServiceItemVH_ViewBinding<T extends ServiceManageActivity.ServiceItemVH> implements Unbinder {
  protected T target;

  private View serviceSwitchView;

  public ServiceManageActivity$ServiceItemVH_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    // Each required lookup fails with the quoted field name if the id is missing from the layout,
    // so a layout change shows up when the row is bound.
    target.serviceName = Utils.findRequiredViewAsType(source, R.id.service_name, "field 'serviceName'", TextView.class);
    target.serviceClass = Utils.findRequiredViewAsType(source, R.id.service_class, "field 'serviceClass'", TextView.class);
    // The switch view is looked up once and used both for the typed field and for the click
    // listener, then kept in serviceSwitchView so unbind can detach that listener.
    view = Utils.findRequiredView(source, R.id.service_switch, "field 'serviceSwitch' and method 'onClick'");
    target.serviceSwitch = Utils.castView(view, R.id.service_switch, "field 'serviceSwitch'", ImageButton.class);
    serviceSwitchView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick();
      }
    });
    target.runningInfo = Utils.findRequiredViewAsType(source, R.id.service_running_info, "field 'runningInfo'", TextView.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.serviceName = null;
    target.serviceClass = null;
    target.serviceSwitch = null;
    target.runningInfo = null;

    serviceSwitchView.setOnClickListener(null);
    serviceSwitchView = null;

    this.target = null;
  }
}
