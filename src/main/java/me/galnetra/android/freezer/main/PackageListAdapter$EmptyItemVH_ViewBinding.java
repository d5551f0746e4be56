/*
 * Binds the select button field of PackageListAdapter.EmptyItemVH to the view with id select under
 * the given root, failing if that view is missing or is not a Button. unbind clears the field and
 * the target, and throws if called a second time.
 */
package me.galnetra.android.freezer.main;

import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import me.galnetra.android.samsungevil.R;

public class PackageListAdapter$EmptyItemVH_ViewBinding<T extends PackageListAdapter.EmptyItemVH> implements Unbinder {
  protected T target;

  public PackageListAdapter$EmptyItemVH_ViewBinding(T target, View source) {
    this.target = target;

    target.select = Utils.findRequiredViewAsType(source, R.id.select, "field 'select'", Button.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.select = null;

    this.target = null;
  }
}
