/*
 * Wires a ServiceManageActivity to its layout: it fills the recycler view and warning banner
 * fields, routes clicks on the close view to closeWarning, and loads the two tip strings from
 * resources.
 */
package me.galnetra.android.freezer.edit;

import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import me.galnetra.android.samsungevil.R;

public class ServiceManageActivity_ViewBinding<T extends ServiceManageActivity> implements Unbinder {
  protected T target;

  private View closeView;

  public ServiceManageActivity_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'mRecyclerView'", RecyclerView.class);
    target.mWarning = Utils.findRequiredView(source, R.id.service_warning, "field 'mWarning'");
    view = Utils.findRequiredView(source, R.id.close, "method 'closeWarning'");
    closeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.closeWarning();
      }
    });
    // The tip strings come from the source view's resources; unbind leaves them in place, since it
    // clears only the view fields and the listener.
    Resources res = source.getResources();
    target.mEnableTips = res.getString(R.string.service_enabled);
    target.mDisableTips = res.getString(R.string.service_disabled);
  }

  @Override
  public void unbind() {
    T target = this.target;
    // target is nulled at the end of unbind, so a second call throws here instead of touching
    // cleared views.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mRecyclerView = null;
    target.mWarning = null;

    closeView.setOnClickListener(null);
    closeView = null;

    this.target = null;
  }
}
