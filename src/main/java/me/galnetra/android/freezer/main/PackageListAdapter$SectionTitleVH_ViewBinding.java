/*
 * Binds the section_title TextView of a section header row to
 * PackageListAdapter.SectionTitleVH.title, failing if the view is absent or of another type.
 * unbind clears the field and the target; calling it again throws.
 */
package me.galnetra.android.freezer.main;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import me.galnetra.android.samsungevil.R;

public class PackageListAdapter$SectionTitleVH_ViewBinding<T extends PackageListAdapter.SectionTitleVH> implements Unbinder {
  protected T target;

  public PackageListAdapter$SectionTitleVH_ViewBinding(T target, View source) {
    this.target = target;

    target.title = Utils.findRequiredViewAsType(source, R.id.section_title, "field 'title'", TextView.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.title = null;

    this.target = null;
  }
}
