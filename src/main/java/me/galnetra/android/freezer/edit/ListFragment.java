/*
 * Shows a searchable, fast-scrolling list of apps. In it the user can check apps, mark them
 * ignored, run or uninstall them, and see the memory use of running apps. The fragment owns the
 * items list: setItems replaces it through the adapter, which filters it into visibleItems by the
 * search text and redraws, while a checkbox change writes the item's state and recomputes the
 * activity title. Row menus and the info dialog report changes back through presenter. Because
 * updateTitle calls presenter, it must be set before setItems runs or any checkbox changes. For
 * any listType other than 0, a single warning row stands in for the list until the user dismisses
 * it.
 */
package me.galnetra.android.freezer.edit;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.Formatter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.futuremind.recyclerviewfastscroll.FastScroller;
import com.futuremind.recyclerviewfastscroll.SectionTitleProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.galnetra.android.freezer.BaseFragment;
import me.galnetra.android.freezer.BillingActivity;
import me.galnetra.android.freezer.util.AppUtils;
import me.galnetra.android.freezer.util.Preconditions;
import me.galnetra.android.freezer.util.Prefs;
import me.galnetra.android.freezer.core.AppPolicyHelper;
import me.galnetra.android.freezer.core.AppState;
import me.galnetra.android.freezer.data.AppItem;
import me.galnetra.android.freezer.support.AppIconLoader;
import me.galnetra.android.freezer.support.AppInfoDialog;
import me.galnetra.android.samsungevil.R;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ListFragment extends BaseFragment implements TextWatcher, EditContract.BaseEdit {
    @BindView(R.id.recycler_view)
    RecyclerView mRecyclerView;
    @BindView(R.id.fastscroll)
    FastScroller mFastScroll;
    @BindView(R.id.search)
    EditText mSearch;

    ItemAdapter adapter;
    EditContract.EditPresenter presenter;

    /**
     * Shared with the adapter. storeItems replaces this reference, and with an empty filter
     * visibleItems is this same list, so select-all and the title count see exactly what setItems
     * passed in.
     */
    List<AppItem> items = new ArrayList<>();
    /**
     * 0 shows the plain list; any other value shows only the warning row until it is dismissed.
     */
    private int listType;

    public ListFragment() {

    }

    /**
     * Puts type in the arguments, where onCreate reads it. A fragment created any other way has no
     * arguments, and onCreate fails.
     */
    public static ListFragment newInstance(int type) {
        ListFragment fragment = new ListFragment();
        Bundle args = new Bundle();
        args.putInt("listType", type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void setPresenter(EditContract.EditPresenter presenter) {
        this.presenter = Preconditions.checkNotNull(presenter);
    }

    @Override
    public BillingActivity getBillingActivity() {
        return (BillingActivity) getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance keeps items and presenter across configuration changes; onCreateView
        // then builds a fresh adapter around the retained items.
        setRetainInstance(true);
        listType = getArguments().getInt("listType");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list, container, false);
        // Views must be bound before setupRecyclerView and bindSearchListeners run, since both use
        // the bound fields.
        ButterKnife.bind(this, view);
        setHasOptionsMenu(true);
        setupRecyclerView();
        bindSearchListeners();
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_edit_fragment, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_select_all:
                // The loop walks items rather than visibleItems, so every item that is not ignored
                // becomes ACTIVE, including items the search hides.
                for (AppItem app : items) {
                    if (app.getState() != AppItem.State.IGNORE) {
                        app.setState(AppItem.State.ACTIVE);
                    }
                }
                adapter.notifyDataSetChanged();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int
            after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Every keystroke filters again: setFilter strips spaces, rebuilds visibleItems and
        // redraws.
        adapter.setFilter(s.toString());
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    /**
     * Works only after onCreateView has created the adapter, and updateTitle also needs presenter.
     */
    public void setItems(List<AppItem> items) {
        adapter.setItems(items);
        updateTitle(items);
    }

    public void showItemMenu(View view, AppItem item) {
        PopupMenu popup = new PopupMenu(view.getContext(), view);
        // The menu resource depends on whether the item is ignored; the same listener below
        // handles the items of both menus.
        if (item.getState() == AppItem.State.IGNORE) {
            popup.getMenuInflater().inflate(R.menu.edit_item_menu_items_ignore, popup.getMenu());
        } else {
            popup.getMenuInflater().inflate(R.menu.edit_item_menu_items_normal, popup.getMenu());
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    // Ignore and remove-ignore change the state in memory, store it through
                    // presenter.saveApp and redraw, so the strike line and checkbox update.
                    case R.id.action_ignore:
                        item.setState(AppItem.State.IGNORE);
                        presenter.saveApp(getContext(), item);
                        adapter.notifyDataSetChanged();
                        break;
                    case R.id.action_uninstall:
                        // Starts the uninstall, then passes the package id to presenter, which is
                        // the same call the info dialog's uninstall listener makes.
                        AppPolicyHelper.uninstallApp(getActivity(), item);

                        presenter.setPackageName(item.getPackageid());
                        break;
                    case R.id.action_remove_ignore:
                        item.setState(AppItem.State.NORMAL);
                        presenter.saveApp(getContext(), item);
                        adapter.notifyDataSetChanged();
                        break;
                    case R.id.action_run:
                        AppPolicyHelper.launchApp(getContext(), item);

                        // Redrawing binds every row again, which checks once more whether each app
                        // is running.
                        adapter.notifyDataSetChanged();
                        break;
                    default:
                        break;
                }
                // Returns true for every id, unknown ones included, so the click always counts as
                // handled.
                return true;
            }
        });
        popup.show();
    }

    public void refreshList() {
        updateTitle(items);
    }

    private void bindSearchListeners() {
        mSearch.addTextChangedListener(this);
        mSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                AppUtils.hideSoftInput(view);
                return true;
            }
        });
    }

    private void setupRecyclerView() {
        // A new adapter wraps the current items each time the view is created.
        adapter = new ItemAdapter(items);
        mRecyclerView.setAdapter(adapter);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mFastScroll.setRecyclerView(mRecyclerView);
    }

    private void updateTitle(List<AppItem> items) {
        // The active count comes from items, not from the filtered rows, and is shown against
        // presenter.getItemCount(listType) in the formatted title.
        int activeCount = EditPresenterImpl.countActive(items);

        String title = String.format(getString(R.string.activity_label_edit_count),
                activeCount, presenter.getItemCount(listType));

        getActivity().setTitle(title);
    }

    private class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements
            CompoundButton.OnCheckedChangeListener, SectionTitleProvider {

        /**
         * Laid over ignored rows as the container's foreground.
         */
        private Drawable ignoredForeground = new
                ColorDrawable(0x6e838383);
        /**
         * The rows actually shown: either items itself when the filter is empty, or a new list of
         * the matches.
         */
        private List<AppItem> visibleItems = new ArrayList<>();
        /**
         * Search text with its spaces removed; an empty value means no filtering.
         */
        private String filterText = "";

        /**
         * Only stores the list. visibleItems stays empty until setItems or setFilter runs
         * filterItems.
         */
        public ItemAdapter(List<AppItem> items) {
            storeItems(items);
        }

        public void setItems(List<AppItem> items) {
            storeItems(items);
            visibleItems = filterItems();
            notifyDataSetChanged();
        }

        @Override
        public int getItemViewType(int position) {
            // With listType 0, every row gets the default type 0, which is an app row.
            if (listType == 0) {
                return super.getItemViewType(position);
            } else {
                // type 1 is the system apps warning row
                if (Prefs.isSysAppDismissed(ListFragment.this.getContext())) {
                    return 0;
                } else {
                    return 1;
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            LayoutInflater inflater = LayoutInflater.from(context);
            // Type 0 inflates an app row; any other type inflates the warning row.
            if (viewType == 0) {
                View view = inflater.inflate(R.layout.item_edit_select, parent, false);
                return new ItemVH(view);
            } else {
                View view = inflater.inflate(R.layout.item_first_sys_apps, parent, false);
                return new WarningItemVH(view);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof ItemVH) {
                ItemVH itemHolder = (ItemVH) holder;
                AppItem item = visibleItems.get(position);

                // The tags let click handlers find the item without asking the adapter: a row
                // click opens the info dialog, and a click on the more icon opens the menu.
                itemHolder.itemView.setTag(R.id.item_tag_info, item);
                itemHolder.itemView.setTag(R.id.item_tag_pos, position);

                // A cached bitmap that is still valid is shown directly. A missing or recycled one
                // goes through AppIconLoader, since drawing a recycled Bitmap throws.
                if (item.getIcon() != null && !item.getIcon().isRecycled()) {
                    itemHolder.image.setImageBitmap(item.getIcon());
                } else {
                    AppIconLoader.loadIcon(itemHolder.image, item);
                }

                itemHolder.name.setText(item.getLabel());

                if (item.getAppState() == AppState.DISABLED) {
                    itemHolder.name.setTextColor(ContextCompat.getColor(ListFragment.this.getContext(), R
                            .color
                            .disabled_text));
                } else {
                    itemHolder.name.setTextColor(ContextCompat.getColor(ListFragment.this.getContext(), R
                            .color
                            .enabled_text));
                }
                itemHolder.packageName.setText(item.getPackageid());

                itemHolder.more.setTag(R.id.item_tag_info, item);
                itemHolder.more.setTag(R.id.item_tag_pos, position);

                // Memory use is fetched only for running apps. For other apps the line is hidden,
                // so a recycled row does not show the previous app's usage.
                if (AppPolicyHelper.isAppRunning(ListFragment.this.getContext(), item.getPackageid())) {
                    loadRunningInfo(ListFragment.this.getContext(), item, itemHolder.runningInfo);

                    itemHolder.runningInfo.setVisibility(View.VISIBLE);
                } else {
                    itemHolder.runningInfo.setVisibility(View.GONE);
                }

                // onCheckedChanged reads this plain tag, which is separate from the keyed
                // item_tag_info tag.
                itemHolder.checkbox.setTag(item);
                if (item.getState() == AppItem.State.IGNORE) {
                    itemHolder.deleteLine.setVisibility(View.VISIBLE);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        itemHolder.container.setForeground(ignoredForeground);
                    }
                    // The listener is removed before the checkbox is hidden, so binding cannot
                    // call onCheckedChanged and rewrite the state. INVISIBLE keeps the box's space
                    // in the layout.
                    itemHolder.checkbox.setOnCheckedChangeListener(null);
                    itemHolder.checkbox.setVisibility(View.INVISIBLE);
                } else {
                    // Detached while setChecked runs so that only user taps reach
                    // onCheckedChanged, then attached again below.
                    itemHolder.checkbox.setOnCheckedChangeListener(null);
                    if (item.getState() == AppItem.State.ACTIVE) {
                        itemHolder.checkbox.setChecked(true);
                    } else {
                        itemHolder.checkbox.setChecked(false);
                    }
                    itemHolder.deleteLine.setVisibility(View.GONE);
                    // View.setForeground exists only from API 23, so on older devices an ignored
                    // row shows just the strike line.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        itemHolder.container.setForeground(null);
                    }
                    itemHolder.checkbox.setOnCheckedChangeListener(this);
                    itemHolder.checkbox.setVisibility(View.VISIBLE);
                }
            } else if (holder instanceof WarningItemVH) {
                WarningItemVH vh = (WarningItemVH) holder;
                // Once the preference is set, getItemCount and getItemViewType switch to app rows,
                // so notifyDataSetChanged puts the list where the warning was.
                vh.dontShow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Prefs.setSysAppDismissed(ListFragment.this.getContext(), true);
                        // refresh the list
                        ItemAdapter.this.notifyDataSetChanged();
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            // For example, 40 matching apps under a listType other than 0 still count as 1 row
            // while the warning has not been dismissed.
            if (listType == 0) {
                return visibleItems.size();
            } else {
                if (Prefs.isSysAppDismissed(ListFragment.this.getContext())) {
                    return visibleItems.size();
                } else {
                    // only the warning item is shown
                    return 1;
                }
            }
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // A checked box sets ACTIVE and a cleared one sets NORMAL. Rows are not redrawn; only
            // the title's active count is recomputed.
            AppItem tag = (AppItem) buttonView.getTag();
            if (isChecked) {
                tag.setState(AppItem.State.ACTIVE);
            } else {
                tag.setState(AppItem.State.NORMAL);
            }

            updateTitle(items);
        }

        @Override
        public String getSectionTitle(int position) {
            // Supplies the fast scroller's bubble text. The warning row has no first character, so
            // it gets an empty string.
            if (getItemViewType(position) == 0) {
                return visibleItems.get(position).getFirstChar();
            } else {
                return "";
            }
        }

        public void setFilter(String filter) {
            // Spaces are stripped, so "fa ce" filters the same as "face".
            filterText = filter.replaceAll(" ", "");
            visibleItems = filterItems();
            notifyDataSetChanged();
        }

        /**
         * An item matches when the filter's characters appear in order, not necessarily next to
         * each other, in its getPinyin() text, its label or its package id. For example, filter
         * "fb" builds .*\Qf\E.*\Qb\E.*, which matches com.foo.bar. Matching is case sensitive, and
         * each item's matching flag is set along the way.
         */
        private List<AppItem> filterItems() {
            if (TextUtils.isEmpty(filterText)) {
                return items;
            }

            List<AppItem> result = new ArrayList<>();

            StringBuilder regexBuilder = new StringBuilder(".*");
            for (int i = 0; i < filterText.length(); i++) {
                // Each character is quoted, so a dot or other regex symbol typed into the search
                // matches literally.
                regexBuilder.append(Pattern.quote(String.valueOf(filterText.charAt(i)))).append(".*");
            }

            Pattern pattern = Pattern.compile(regexBuilder.toString());
            for (AppItem item : items) {
                Matcher matcherForPinyin = pattern.matcher(item.getPinyin());
                Matcher matcherForLabel = pattern.matcher(item.getLabel());
                Matcher matcherForPackage = pattern.matcher(item.getPackageid());

                // One matching field out of the three is enough for the item to be kept.
                if (matcherForPinyin.find() || matcherForLabel.find() || matcherForPackage.find
                        ()) {
                    item.setMatching(true);
                    result.add(item);
                } else {
                    item.setMatching(false);
                }
            }

            return result;
        }

        private void loadRunningInfo(Context context, final AppItem item, final TextView view) {
            // The TextView's tag holds the subscription of the previous lookup. A recycled row
            // cancels it first, so a slow earlier result cannot overwrite the text for the new
            // item.
            if (view.getTag() != null) {
                final Subscription subscription = (Subscription) view.getTag();
                if (!subscription.isUnsubscribed()) {
                    subscription.unsubscribe();
                }
            }

            // The memory lookup runs on the io scheduler and the text is set on the main thread.
            // The new subscription becomes the tag that the next bind checks.
            view.setTag(Observable.create(new Observable.OnSubscribe<String>() {
                @Override
                public void call(Subscriber<? super String> subscriber) {
                    // The text is built from the running label, " : ", the short formatted size
                    // and "(RAM)", for example a size shown as 45 MB.
                    String running = ListFragment.this.getString(R.string.running) + " : ";

                    running += Formatter.formatShortFileSize(context, AppPolicyHelper
                            .getAppMemoryUsage(context, item.getPackageid()));
                    // The single onNext carries the result, and errors are dropped silently.
                    subscriber.onNext(running + "(RAM)");
                    subscriber.onCompleted();
                }
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<String>() {
                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(Throwable e) {

                }

                @Override
                public void onNext(String s) {
                    view.setText(s);
                }
            }));
        }

        private void storeItems(List<AppItem> items) {
            // Null is rejected here, so items is never null after construction or setItems.
            ListFragment.this.items = Preconditions.checkNotNull(items);
        }
    }

    /**
     * Holds one app row. ButterKnife fills these fields from the row layout and sends clicks on
     * the more icon to moreClicked.
     */
    public class ItemVH extends RecyclerView.ViewHolder implements View.OnClickListener {
        @BindView(R.id.item_check)
        CheckBox checkbox;
        @BindView(R.id.item_name)
        TextView name;
        @BindView(R.id.package_name)
        TextView packageName;
        @BindView(R.id.item_image)
        ImageView image;
        @BindView(R.id.icon_more)
        ImageView more;
        @BindView(R.id.delete_line)
        View deleteLine;
        @BindView(R.id.running_info)
        TextView runningInfo;
        @BindView(R.id.container)
        View container;

        public ItemVH(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
            // A tap anywhere on the row other than the more icon opens the info dialog through
            // onClick.
            itemView.setOnClickListener(this);
        }

        @OnClick(R.id.icon_more)
        public void moreClicked(View v) {
            // Reads the item that onBindViewHolder stored on the icon.
            AppItem app = (AppItem) v.getTag(R.id.item_tag_info);
            showItemMenu(v, app);
        }

        @Override
        public void onClick(View v) {
            // The info dialog is shown on the fragment manager that holds this fragment.
            FragmentManager manager = ListFragment.this.getFragmentManager();
            // The row view carries its item under item_tag_info, set in onBindViewHolder.
            AppInfoDialog dialog = AppInfoDialog.newInstance((AppItem) v.getTag(R.id.item_tag_info));
            // After an uninstall from the dialog, the package name goes to presenter, just as
            // after an uninstall from the row menu.
            dialog.setUninstallListener(new AppInfoDialog.PackageRemovedListener() {
                @Override
                public void onPackageRemoved(String packageName) {
                    presenter.setPackageName(packageName);
                }
            });
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                }
            });
            dialog.show(manager, "fragment_app_info");
        }
    }

    /**
     * Static because it uses no fragment state; only the button listener set in onBindViewHolder
     * refers back to the fragment.
     */
    static class WarningItemVH extends RecyclerView.ViewHolder {
        @BindView(R.id.dont_show)
        Button dontShow;

        public WarningItemVH(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }
}
