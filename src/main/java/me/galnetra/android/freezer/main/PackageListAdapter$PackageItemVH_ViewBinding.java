/*
 * Assigns the seven views of a package row to PackageListAdapter.PackageItemVH's fields: icon,
 * index letter, label, system and visibility markers, selection overlay and check mark. Each is
 * looked up by id under the row root and must exist with the stated type. unbind nulls every field
 * and the target.
 */
package me.galnetra.android.freezer.main;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import me.galnetra.android.samsungevil.R;

public class PackageListAdapter$PackageItemVH_ViewBinding<T extends PackageListAdapter.PackageItemVH> implements Unbinder {
  protected T target;

  public PackageListAdapter$PackageItemVH_ViewBinding(T target, View source) {
    this.target = target;

    target.imageView = Utils.findRequiredViewAsType(source, R.id.image, "field 'imageView'", ImageView.class);
    target.appIndex = Utils.findRequiredViewAsType(source, R.id.app_index, "field 'appIndex'", TextView.class);
    target.textView = Utils.findRequiredViewAsType(source, R.id.text, "field 'textView'", TextView.class);
    target.systemIcon = Utils.findRequiredViewAsType(source, R.id.system_app_icon, "field 'systemIcon'", ImageView.class);
    target.visibilityIcon = Utils.findRequiredViewAsType(source, R.id.visibility_icon, "field 'visibilityIcon'", ImageView.class);
    target.overlay = Utils.findRequiredViewAsType(source, R.id.item_overlay, "field 'overlay'", ViewGroup.class);
    target.check = Utils.findRequiredViewAsType(source, R.id.check_icon, "field 'check'", ImageView.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    // Guards against a second unbind, after which target is already null and an
    // IllegalStateException is thrown instead.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.imageView = null;
    target.appIndex = null;
    target.textView = null;
    target.systemIcon = null;
    target.visibilityIcon = null;
    target.overlay = null;
    target.check = null;

    this.target = null;
  }
}
