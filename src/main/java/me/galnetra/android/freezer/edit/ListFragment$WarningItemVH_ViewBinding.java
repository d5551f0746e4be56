/*
 * Binds the dont_show button of a WarningItemVH row by id. unbind clears the button again and
 * throws if called a second time, because the first call sets target to null.
 */
package me.galnetra.android.freezer.edit;

import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import me.galnetra.android.samsungevil.R;

public class ListFragment$WarningItemVH_ViewBinding<T extends ListFragment.WarningItemVH> implements Unbinder {
	protected T target;

	public ListFragment$WarningItemVH_ViewBinding(T target, View source) {
		this.target = target;

		target.dontShow = Utils.findRequiredViewAsType(source, R.id.dont_show, "field 'dontShow'", Button.class);
	}

	@Override
	public void unbind() {
		T target = this.target;
		if (target == null) throw new IllegalStateException("Bindings already cleared.");

		target.dontShow = null;

		this.target = null;
	}
}
