/*
 * Connects an ItemVH to the views of its row layout through ButterKnife. The constructor looks up
 * each required view by id, casts it to the holder field's type and stores it there, and sends
 * clicks on the more icon to moreClicked. unbind undoes all of this and can run only once, because
 * the first call sets target to null and a second call then throws.
 */
package me.galnetra.android.freezer.edit;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import me.galnetra.android.samsungevil.R;

public class ListFragment$ItemVH_ViewBinding<T extends ListFragment.ItemVH> implements Unbinder {
	protected T target;
	/**
	 * Kept so that unbind can remove the click listener after the holder's more field has been set
	 * to null.
	 */
	private View moreView;

	public ListFragment$ItemVH_ViewBinding(final T target, View source) {
		this.target = target;

		target.checkbox = Utils.findRequiredViewAsType(source, R.id.item_check, "field 'checkbox'", CheckBox.class);
		target.name = Utils.findRequiredViewAsType(source, R.id.item_name, "field 'name'", TextView.class);
		target.packageName = Utils.findRequiredViewAsType(source, R.id.package_name, "field 'packageName'", TextView.class);
		target.image = Utils.findRequiredViewAsType(source, R.id.item_image, "field 'image'", ImageView.class);
		View view;
		view = Utils.findRequiredView(source, R.id.icon_more, "field 'more' and method 'moreClicked'");
		target.more = Utils.castView(view, R.id.icon_more, "field 'more'", ImageView.class);
		moreView = view;
		// The debouncing listener calls moreClicked with the tapped icon, which carries the row's
		// item in its item_tag_info tag.
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View clicked) {
				target.moreClicked(clicked);
			}
		});
		target.deleteLine = Utils.findRequiredView(source, R.id.delete_line, "field 'deleteLine'");
		target.runningInfo = Utils.findRequiredViewAsType(source, R.id.running_info, "field 'runningInfo'", TextView.class);
		target.container = Utils.findRequiredView(source, R.id.container, "field 'container'");
	}

	@Override
	public void unbind() {
		T target = this.target;
		// A repeated unbind finds target already cleared and fails here.
		if (target == null) throw new IllegalStateException("Bindings already cleared.");

		target.checkbox = null;
		target.name = null;
		target.packageName = null;
		target.image = null;
		target.more = null;
		target.deleteLine = null;
		target.runningInfo = null;
		target.container = null;

		moreView.setOnClickListener(null);
		moreView = null;
		this.target = null;
	}
}
