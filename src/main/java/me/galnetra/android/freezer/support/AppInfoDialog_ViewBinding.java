/*
 * Wires the dialog's fields and click handlers to the views of its inflated layout, and undoes
 * that wiring on unbind. The constructor looks up every bound ID in the root view, checks its type
 * and stores it in the target's fields. Five of the views also get a click listener that forwards
 * to onActionClicked, and those five are kept here so unbind can detach their listeners. unbind
 * nulls every field, listener and the target, so it can succeed only once.
 */
package me.galnetra.android.freezer.support;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import me.galnetra.android.samsungevil.R;

public class AppInfoDialog_ViewBinding<T extends AppInfoDialog> implements Unbinder {
  /**
   * Becomes null after unbind, which is how a second unbind is detected.
   */
  protected T target;

  /**
   * The same view as target.mRun, kept so its listener can still be removed after that field is
   * cleared.
   */
  private View actionRunView;

  private View uninstallView;

  private View serviceManageView;

  private View forceStopView;

  private View cancelView;

  public AppInfoDialog_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    // Each lookup is required: a missing ID or a view of another class fails at bind time, and the
    // quoted field name goes into that error message.
    target.mIcon = Utils.findRequiredViewAsType(source, R.id.menu_icon, "field 'mIcon'", ImageView.class);
    target.mName = Utils.findRequiredViewAsType(source, R.id.menu_app_name, "field 'mName'", TextView.class);
    target.mPackage = Utils.findRequiredViewAsType(source, R.id.menu_app_package, "field 'mPackage'", TextView.class);
    target.mVersion = Utils.findRequiredViewAsType(source, R.id.menu_app_version, "field 'mVersion'", TextView.class);
    target.mActionService = Utils.findRequiredView(source, R.id.menu_action_service, "field 'mActionService'");
    target.mActionStatus = Utils.findRequiredView(source, R.id.menu_action_status, "field 'mActionStatus'");
    target.mActionRunning = Utils.findRequiredView(source, R.id.menu_action_running_status, "field 'mActionRunning'");
    target.mActionRamSize = Utils.findRequiredView(source, R.id.menu_action_ram_size, "field 'mActionRamSize'");
    target.mActionStorage = Utils.findRequiredView(source, R.id.menu_action_store, "field 'mActionStorage'");
    target.mValueStatus = Utils.findRequiredViewAsType(source, R.id.value_status, "field 'mValueStatus'", TextView.class);
    target.mValueService = Utils.findRequiredViewAsType(source, R.id.value_service_count, "field 'mValueService'", TextView.class);
    target.mValueRunningStatus = Utils.findRequiredViewAsType(source, R.id.value_running_status, "field 'mValueRunningStatus'", TextView.class);
    target.mValueRamSize = Utils.findRequiredViewAsType(source, R.id.value_ram_size, "field 'mValueRamSize'", TextView.class);
    target.mValueStorage = Utils.findRequiredViewAsType(source, R.id.value_total_storage, "field 'mValueStorage'", TextView.class);
    // The run button is both a field and a click target, so it is looked up once, cast for the
    // field and then given a listener.
    view = Utils.findRequiredView(source, R.id.action_run, "field 'mRun' and method 'onActionClicked'");
    target.mRun = Utils.castView(view, R.id.action_run, "field 'mRun'", TextView.class);
    actionRunView = view;
    // The debouncing listener ignores clicks that follow one another too closely before calling
    // doClick, so a quick double tap does not run an action twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onActionClicked(v);
      }
    });
    // The other four click targets have no field; each is stored only so unbind can reach it.
    view = Utils.findRequiredView(source, R.id.menu_action_uninstall, "method 'onActionClicked'");
    uninstallView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onActionClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.value_service_manage, "method 'onActionClicked'");
    serviceManageView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onActionClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.value_force_stop, "method 'onActionClicked'");
    forceStopView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onActionClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.action_cancel, "method 'onActionClicked'");
    cancelView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onActionClicked(v);
      }
    });
  }

  @Override public void unbind() {
    T target = this.target;
    // Guards against a second call once the target has been released.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mIcon = null;
    target.mName = null;
    target.mPackage = null;
    target.mVersion = null;
    target.mActionService = null;
    target.mActionStatus = null;
    target.mActionRunning = null;
    target.mActionRamSize = null;
    target.mActionStorage = null;
    target.mValueStatus = null;
    target.mValueService = null;
    target.mValueRunningStatus = null;
    target.mValueRamSize = null;
    target.mValueStorage = null;
    target.mRun = null;

    // The anonymous listeners capture the target, so removing them stops these views from keeping
    // the dialog reachable.
    actionRunView.setOnClickListener(null);
    actionRunView = null;
    uninstallView.setOnClickListener(null);
    uninstallView = null;
    serviceManageView.setOnClickListener(null);
    serviceManageView = null;
    forceStopView.setOnClickListener(null);
    forceStopView = null;
    cancelView.setOnClickListener(null);
    cancelView = null;

    this.target = null;
  }
}
