/*
 * RecyclerView adapter that renders the flat item list held by AppListModel. Each position's
 * viewType picks an app row, a section header, or an empty-state or blank row; the app row shows
 * icon, label, state markers, index letter and selection. Items are read live from
 * dataSource.getAdapterItems(), so the model list must change before the adapter is notified.
 * Selection comes from the SelectionChecker passed in, and the bound AppItem and position are
 * stored as view tags for the shared click and long-click listeners to read.
 */
package me.galnetra.android.freezer.main;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import me.galnetra.android.freezer.core.AppState;
import me.galnetra.android.freezer.data.AppItem;
import me.galnetra.android.freezer.edit.EditActivity;
import me.galnetra.android.freezer.support.AppIconLoader;
import me.galnetra.android.samsungevil.R;

public class PackageListAdapter extends RecyclerView.Adapter {
  /**
   * Only used to get a Context for colours and for starting EditActivity.
   */
  private RecyclerView recyclerView;
  private AppListModel dataSource;
  private AppListModel.SectionRange focusedSection;
  private View.OnClickListener clickListener;
  private View.OnLongClickListener longClickListener;
  private SelectionChecker checker;

  /**
   * Decides, at holder creation, whether the fallback view type gets the empty-state layout or a
   * bare View.
   */
  private boolean showingEmpty = false;

  public PackageListAdapter(RecyclerView recyclerView,
      AppListModel dataSource,
      View.OnClickListener clickListener,
      View.OnLongClickListener longClickListener,
      SelectionChecker checker) {
    this.recyclerView = recyclerView;
    this.dataSource = dataSource;
    this.clickListener = clickListener;
    this.longClickListener = longClickListener;
    this.checker = checker;
  }

  @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    RecyclerView.ViewHolder holder;
    LayoutInflater inflater = LayoutInflater.from(parent.getContext());
    // View types VIEW_TYPE_APP and 3 share the package row layout, and 2 is a section header. Any
    // other type falls through to the empty or blank branch.
    if (viewType == AppListModel.VIEW_TYPE_APP
        || viewType == 3) {
      View view = inflater.inflate(R.layout.item_package_info, parent, false);
      holder = new PackageItemVH(view);
    } else if (viewType == 2) {
      View view = inflater.inflate(R.layout.item_section_title, parent, false);
      holder = new SectionTitleVH(view);
    } else {
      // The choice is made when the holder is created. RecyclerView recycles holders by view type,
      // so a holder built under the other showingEmpty value keeps its layout until it is
      // discarded.
      if (showingEmpty) {
        View view = inflater.inflate(R.layout.item_empty_view, parent, false);
        holder = new EmptyItemVH(view);
      } else {
        // blank placeholder item
        View view = new View(parent.getContext());
        holder = new BlankItemVH(view);
      }
    }
    return holder;
  }

  @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    if (holder instanceof PackageItemVH) {
      PackageItemVH viewHolder = (PackageItemVH) holder;
      // A cached icon that is not recycled is shown directly. Otherwise a placeholder is set
      // first, so a reused row does not keep the previous app's icon, and AppIconLoader is given
      // the view and the item.
      AppItem item = dataSource.getAdapterItems().get(position).appItem;
      if (item.getIcon() != null && !item.getIcon().isRecycled()) {
        viewHolder.imageView.setImageBitmap(item.getIcon());
      } else {
        viewHolder.imageView.setImageResource(R.drawable.ic_android_black_36dp);
        AppIconLoader.loadIcon(viewHolder.imageView, item);
      }
      viewHolder.textView.setText(item.getLabel());
      // Label colour follows the app state: DISABLED uses disabled_text, and every other state
      // uses enabled_text.
      if (item.getAppState() == AppState.DISABLED) {
        viewHolder.textView.setTextColor(ContextCompat.getColor(getContext(), R.color.disabled_text));
      } else {
        viewHolder.textView.setTextColor(ContextCompat.getColor(getContext(), R.color.enabled_text));
      }
      // The system marker stays INVISIBLE, keeping its space, when getSystem() is 0, while the
      // visibility marker is GONE unless getHide() is 1.
      viewHolder.systemIcon.setVisibility(item.getSystem() == 0 ? View.INVISIBLE : View.VISIBLE);
      viewHolder.visibilityIcon.setVisibility(item.getHide() == 1 ? View.VISIBLE : View.GONE);

      // The index letter shows only on a section-start app item in the unfiltered list. Other rows
      // hide it with INVISIBLE, which keeps its space so the labels stay aligned.
      if (isIndexItemAt(position)) {
        viewHolder.appIndex.setText(item.getFirstChar());
        viewHolder.appIndex.setVisibility(View.VISIBLE);
      } else {
        viewHolder.appIndex.setVisibility(View.INVISIBLE);
      }
      // Selected rows show the check at full scale with the overlay and shrink the icon to 0.8.
      // Unselected rows hide the check by scaling it to 0 and restore the icon to 1.0, so every
      // bind resets state left behind on a reused holder.
      if (checker != null && checker.isSelected(item.getPackageid())) {
        viewHolder.check.setScaleX(1.0f);
        viewHolder.check.setScaleY(1.0f);
        viewHolder.check.setVisibility(View.VISIBLE);
        viewHolder.overlay.setVisibility(View.VISIBLE);
        viewHolder.imageView.setScaleX(0.8f);
        viewHolder.imageView.setScaleY(0.8f);
      } else {
        viewHolder.check.setScaleX(0.0f);
        viewHolder.check.setScaleY(0.0f);
        viewHolder.overlay.setVisibility(View.INVISIBLE);
        viewHolder.imageView.setScaleX(1.0f);
        viewHolder.imageView.setScaleY(1.0f);
      }
      // Click listeners read the item and position back from these tags, so the tags are refreshed
      // on each bind.
      viewHolder.itemView.setTag(R.id.item_tag_info, item);
      viewHolder.itemView.setTag(R.id.item_tag_pos, position);
      viewHolder.itemView.setOnClickListener(clickListener);
      viewHolder.itemView.setOnLongClickListener(longClickListener);
    } else if (holder instanceof SectionTitleVH) {
      String title = dataSource.getAdapterItems().get(position).title;
      SectionTitleVH viewHolder = (SectionTitleVH) holder;
      viewHolder.title.setText(title);
    } else if (holder instanceof EmptyItemVH) {
      EmptyItemVH viewHolder = (EmptyItemVH) holder;
      viewHolder.select.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View view) {
          EditActivity.start(getContext());
        }
      });
    }
  }

  /**
   * Both view type and item count come straight from the model list, so they change as soon as
   * that list changes.
   */
  @Override public int getItemViewType(int position) {
    return dataSource.getAdapterItems().get(position).viewType;
  }

  @Override public int getItemCount() {
    return dataSource.getAdapterItems().size();
  }

  public Context getContext() {
    return recyclerView.getContext();
  }

  /**
   * Whether the item at position is an app item that can be selected
   */
  public boolean isSelectableAt(int position) {
    // True only while the model is filtered, the position is in range and the item is an app item
    // marked SUB_TYPE_SECTION_START. A negative or too-large position gives false.
    if (dataSource.isFiltered() && position >= 0 && position < dataSource.getAdapterItems().size()) {
      AppListModel.ListItem item = dataSource.getAdapterItems().get(position);
      return item.appItem != null && item.subType == AppListModel.SUB_TYPE_SECTION_START;
    }
    return false;
  }

  /**
   * Whether the item at position is an app item that shows its index letter
   */
  public boolean isIndexItemAt(int position) {
    // The mirror of isSelectableAt for the unfiltered list: the same app item and
    // SUB_TYPE_SECTION_START test, applied only when the model is not filtered. For a given
    // position at most one of the two can be true.
    if (!dataSource.isFiltered() && position >= 0 && position < dataSource.getAdapterItems().size()) {
      AppListModel.ListItem item = dataSource.getAdapterItems().get(position);
      return item.appItem != null && item.subType == AppListModel.SUB_TYPE_SECTION_START;
    }
    return false;
  }

  public String getSectionTitle(int position) {
    // Requires a position within getAdapterItems(); unlike the two checks above, this one does no
    // range check.
    return dataSource.getAdapterItems().get(position).title;
  }

  public void setFocusedSection(AppListModel.SectionRange focusedSection) {
    this.focusedSection = focusedSection;
  }

  /**
   * Takes effect only for holders created afterwards; nothing here rebinds or notifies the list.
   */
  public void showEmptyView() {
    showingEmpty = true;
  }

  public void hideEmptyView() {
    showingEmpty = false;
  }

  public static class SectionTitleVH extends RecyclerView.ViewHolder {
    @BindView(R.id.section_title) TextView title;

    public SectionTitleVH(View itemView) {
      super(itemView);
      ButterKnife.bind(this, itemView);
    }
  }

  /**
   * Holder for a bare View with no bindings; onBindViewHolder leaves it untouched.
   */
  public static class BlankItemVH extends RecyclerView.ViewHolder {

    public BlankItemVH(View itemView) {
      super(itemView);
    }
  }

  public static class EmptyItemVH extends RecyclerView.ViewHolder {

    @BindView(R.id.select) Button select;

    public EmptyItemVH(View itemView) {
      super(itemView);
      ButterKnife.bind(this, itemView);
    }
  }

  public static class PackageItemVH extends RecyclerView.ViewHolder {
    @BindView(R.id.image) ImageView imageView;
    @BindView(R.id.app_index) TextView appIndex;
    @BindView(R.id.text) TextView textView;
    @BindView(R.id.system_app_icon) ImageView systemIcon;
    @BindView(R.id.visibility_icon) ImageView visibilityIcon;
    @BindView(R.id.item_overlay) ViewGroup overlay;
    @BindView(R.id.check_icon) ImageView check;

    public PackageItemVH(View itemView) {
      super(itemView);
      ButterKnife.bind(this, itemView);
    }
  }

  /**
   * Lets the adapter ask, by package id, whether a row is selected without holding the selection
   * itself. With a null checker, every row is drawn unselected.
   */
  public interface SelectionChecker {
    boolean isSelected(String packageId);
  }
}
