/*
 * Binds the four memory and storage views of the navigation header onto a
 * MainFragment.NavViewHolder and clears them again. The constructor looks up each view by id in
 * the given source view and casts it to its widget type. unbind() nulls those fields and drops the
 * target.
 */
package me.galnetra.android.freezer.main;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import me.galnetra.android.samsungevil.R;

public class MainFragment$NavViewHolder_ViewBinding<T extends MainFragment.NavViewHolder>
    implements Unbinder {
  protected T target;

  /**
   * Each lookup is a required one, so the layout passed as source must contain all four ids with
   * these widget types.
   */
  public MainFragment$NavViewHolder_ViewBinding(T target, View source) {
    this.target = target;

    target.mMemory = Utils.findRequiredViewAsType(source, R.id.memory, "field 'mMemory'", TextView.class);
    target.mMemoryPercent = Utils.findRequiredViewAsType(source, R.id.memory_percent, "field 'mMemoryPercent'", ProgressBar.class);
    target.mStorage = Utils.findRequiredViewAsType(source, R.id.storage, "field 'mStorage'", TextView.class);
    target.mStoragePercent = Utils.findRequiredViewAsType(source, R.id.storage_percent, "field 'mStoragePercent'", ProgressBar.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    // A second unbind on the same binding throws, because the first one nulls target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mMemory = null;
    target.mMemoryPercent = null;
    target.mStorage = null;
    target.mStoragePercent = null;

    this.target = null;
  }
}
