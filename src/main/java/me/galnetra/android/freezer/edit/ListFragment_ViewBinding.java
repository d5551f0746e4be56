/*
 * Fills the ListFragment's recycler view, fast scroller and search field from its inflated layout
 * by id, each cast to its field's type. unbind sets all three to null and throws if called again,
 * because target is already cleared.
 */
package me.galnetra.android.freezer.edit;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.futuremind.recyclerviewfastscroll.FastScroller;

import me.galnetra.android.samsungevil.R;

public class ListFragment_ViewBinding<T extends ListFragment> implements Unbinder {
	protected T target;

	public ListFragment_ViewBinding(T target, View source) {
		this.target = target;

		target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'mRecyclerView'", RecyclerView.class);
		target.mFastScroll = Utils.findRequiredViewAsType(source, R.id.fastscroll, "field 'mFastScroll'", FastScroller.class);
		target.mSearch = Utils.findRequiredViewAsType(source, R.id.search, "field 'mSearch'", EditText.class);
	}

	@Override
	public void unbind() {
		T target = this.target;
		// A second unbind finds target null and fails here instead of quietly doing nothing.
		if (target == null) throw new IllegalStateException("Bindings already cleared.");

		target.mRecyclerView = null;
		target.mFastScroll = null;
		target.mSearch = null;

		this.target = null;
	}
}
