/*
 * Recycler view for an app list that drives a fast scroller from the list model. A touch on the
 * scroller is mapped to a section, and the view then scrolls there in ten equal steps posted one
 * per animation frame. When the steps run out, or a fast-scroll drag reaches the idle state, the
 * section's range is marked focused in the adapter and its attached item views are collected in
 * pendingViews. onUpdateScrollbar places the thumb from the same row-based scroll state held in
 * scrollInfo. setApps must be called before any scrolling or scrollbar update, since those read
 * the model directly.
 */
package me.galnetra.android.freezer.main;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import me.galnetra.android.freezer.support.RtlUtils;
import me.galnetra.android.freezer.util.DisplayUtils;

public class AllAppsRecyclerView extends FastScrollRecyclerView {
    /**
     * The apps and fast scroll sections shown by this view.
     */
    private AppListModel appSections;

    /**
     * Zero means not yet set; getCurScrollState and onUpdateScrollbar then report no scroll
     * position.
     */
    private int numAppsPerRow;

    /**
     * True if fast scrolling is active.
     */
    private boolean fastScrollDragging;

    /**
     * Currently scrolling to this section.
     */
    private int currentSectionIndex;

    private final int thresholdPx;

    /**
     * Currently scrolling to this range.
     */
    private AppListModel.SectionRange currentSectionRange;

    public AllAppsRecyclerView(Context context) {
        this(context, null);
    }

    public AllAppsRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AllAppsRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        thresholdPx = (int) DisplayUtils.spToPx(context, 64);
        addOnScrollListener(new ScrollStateListener());
    }

    public void setNumAppsPerRow(int numAppsPerRow) {
        this.numAppsPerRow = numAppsPerRow;
    }

    public void setApps(AppListModel apps) {
        appSections = apps;
    }

    @Override
    public void setFastScrollDragging(boolean active) {
        fastScrollDragging = active;
    }

    /**
     * Picks the last section whose touchFraction is at most pos, starting from section 0, so a pos
     * below every later fraction lands on the first section. Example: fractions 0, 0.4 and 0.7
     * with pos 0.5 give the second section. Returns that section's name, or an empty string when
     * the model has no app rows.
     */
    @Override
    public String scrollToPositionAtProgress(float pos) {
        if (appSections.getNumAppRows() == 0) {
            return "";
        }
        stopScroll();
        List<AppListModel.SectionEntry> allSections = appSections.getFastScrollerSections();
        AppListModel.SectionEntry anchorSection = allSections.get(0);
        for (int i = 1; i < allSections.size(); i++) {
            AppListModel.SectionEntry section = allSections.get(i);
            if (section.touchFraction > pos) {
                break;
            }
            anchorSection = section;
        }

        // Reference comparison: pendingViews is cleared only when the chosen range is a different
        // object from the current one.
        if (currentSectionRange != anchorSection.sectionRange) {
            prefetchSectionViews(currentSectionIndex, true, true);
            clearPendingViews();
        }
        currentSectionIndex = anchorSection.scrollToItem.position;
        currentSectionRange = anchorSection.sectionRange;
        // getCurScrollState refills the shared scrollInfo so the animation starts from the current
        // row position.
        getCurScrollState(scrollInfo);
        startScrollAnimation(currentSectionIndex, scrollInfo);
        prefetchSectionViews(currentSectionIndex, false, true);
        setSectionFastScrollFocused(currentSectionIndex);
        return anchorSection.sectionName;

    }

    @Override
    public void onFastScrollCompleted() {
        setSectionFastScrollFocused(currentSectionIndex);
    }

    /**
     * Tells the adapter which section is focused and remembers the views of its range.
     */
    private void setSectionFastScrollFocused(int fastScrollFocusedPos) {
        if (currentSectionRange != null) {
            // Requires the adapter to be a PackageListAdapter; any other adapter makes this cast
            // throw ClassCastException.
            PackageListAdapter adapter = (PackageListAdapter) getAdapter();
            adapter.setFocusedSection(currentSectionRange);
            // Remember the views of the focused range
            int rangeLength = currentSectionRange.length;
            // Counts length items from the focused position. Null holders and views already
            // remembered are skipped.
            for (int i = 0; i < rangeLength; i++) {
                ViewHolder v = findViewHolderForAdapterPosition(fastScrollFocusedPos+ i);
                if (v != null && !pendingViews.contains(v.itemView)) {
                    pendingViews.add(v.itemView);
                }
            }
        }
    }

    /**
     * Looks up the view holders of the focused range without changing them.
     */
    private void prefetchSectionViews(int fastScrollFocusedPos, boolean removingFocus, boolean requiresBind) {
        if (currentSectionRange != null) {
            int rangeLength = currentSectionRange.length;
            for (int i = 0; i < rangeLength; i++) {
                ViewHolder v = findViewHolderForAdapterPosition(fastScrollFocusedPos + i);
                if (v != null) {
                }
            }
        }
    }

    /**
     * Copies section names in scroller order; a null section list gives an empty array rather than
     * null.
     */
    @Override
    public String[] getSectionNames() {
        String[] sections;
        List<AppListModel.SectionEntry> fastScrollSections = appSections.getFastScrollerSections();
        if (fastScrollSections != null) {
            sections = new String[fastScrollSections.size()];
            for (int i = 0; i < fastScrollSections.size(); i++) {
                sections[i] = fastScrollSections.get(i).sectionName;
            }
        } else {
            sections = new String[]{};
        }
        return sections;
    }

    /**
     * Exact-name linear search; the first match is scrolled to through its touchFraction, which
     * maps back to that section unless a later section has the same fraction. Returns null when
     * the list is null or no name matches.
     */
    @Override
    public String scrollToSection(String sectionName) {
        List<AppListModel.SectionEntry> fastScrollSections = appSections.getFastScrollerSections();
        if (fastScrollSections == null) {
            return null;
        }
        for (int i = 0; i < fastScrollSections.size(); i++) {
            AppListModel.SectionEntry entry = fastScrollSections.get(i);
            if (entry.sectionName.equals(sectionName)) {
                scrollToPositionAtProgress(entry.touchFraction);
                return entry.sectionName;
            }
        }
        return null;
    }

    /**
     * Acts only when scrolling becomes idle, and only while the last setFastScrollDragging call
     * passed true.
     */
    private class ScrollStateListener extends RecyclerView.OnScrollListener {

        public ScrollStateListener() {
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            switch (newState) {
                case RecyclerView.SCROLL_STATE_IDLE:
                    if (fastScrollDragging) {
                        // Refocus the range once scrolling has stopped
                        setSectionFastScrollFocused(currentSectionIndex);
                        prefetchSectionViews(currentSectionIndex, false, true);
                    }
                    break;
                default:
                    break;
            }
        }
    }


    /**
     * Index of the next entry of scrollDeltas to apply; reset to 0 whenever an animation starts.
     */
    int scrollStep;
    /**
     * Per-frame scroll distances; the array length fixes each animation at ten frames.
     */
    final int[] scrollDeltas = new int[10];
    /**
     * Item views of the focused range, added without duplicates by setSectionFastScrollFocused and
     * emptied when the focused range changes.
     */
    ArrayList<View> pendingViews = new ArrayList<>();

    private void startScrollAnimation(int section, ScrollInfo scrollInfo) {
        // Removing any queued step first keeps two animations from scrolling at once when a new
        // section is picked mid-scroll.
        removeCallbacks(smoothScrollRunnable);

        int currentPos = getCurrentScrollY(scrollInfo);
        int newPos = computeSectionOffset(section, scrollInfo.rowHeight);
        int stepCount = scrollDeltas.length;
        // Integer division drops the remainder, so the ten steps can fall up to nine pixels short
        // of the target. Example: from 0 to 1005 each step is 100, moving 1000 in all.
        int delta = (newPos - currentPos) / stepCount;
        for (int i = 0; i < stepCount; i++) {
            scrollDeltas[i] = delta;
        }
        scrollStep = 0;
        postOnAnimation(smoothScrollRunnable);
    }

    /**
     * Offset of an app row from the list top: top padding plus rowIndex times rowHeight, with no
     * padding for row 0 and 0 for any non-app item. Example: row 3, height 120 and padding 16 give
     * 376.
     */
    private int computeSectionOffset(int sectionIndex, int rowHeight) {
        int offset = 0;
        List<AppListModel.ListItem> items = appSections.getAdapterItems();
        AppListModel.ListItem item = items.get(sectionIndex);
        if (item.viewType == AppListModel.VIEW_TYPE_APP) {
            if (item.rowIndex > 0) {
                offset = getPaddingTop();
            }
            offset += item.rowIndex * rowHeight;
        }
        return offset;
    }

    Runnable smoothScrollRunnable = new Runnable() {

        @Override
        public void run() {
            // Each frame applies one delta and reposts itself; after the last delta it focuses the
            // section instead of reposting, which ends the chain.
            if (scrollStep < scrollDeltas.length) {
                prefetchSectionViews(currentSectionIndex, false, true);
                scrollBy(0, scrollDeltas[scrollStep]);
                scrollStep++;
                postOnAnimation(this);
            } else {
                prefetchSectionViews(currentSectionIndex, false, false);

                setSectionFastScrollFocused(currentSectionIndex);
            }
        }
    };


    private void clearPendingViews() {
        for (int i = 0, size = pendingViews.size(); i < size; i++) {
            View view = pendingViews.get(i);
        }
        pendingViews.clear();
    }


    /**
     * Scratch object for scroll state, filled by getCurScrollState before every use.
     */
    private ScrollInfo scrollInfo = new ScrollInfo();

    /**
     * Sets all three fields to -1, then uses the first attached child that has an adapter position
     * and is an app row; that child's row index, decorated top and height describe the scroll
     * position. The -1 values remain when the list is empty, numAppsPerRow is 0, or no app row is
     * attached.
     */
    @Override
    protected void getCurScrollState(ScrollInfo scrollInfo) {
        scrollInfo.rowIndex = -1;
        scrollInfo.rowTopOffset = -1;
        scrollInfo.rowHeight = -1;
        List<AppListModel.ListItem> adapterItems = appSections.getAdapterItems();
        if (adapterItems.isEmpty() || numAppsPerRow == 0) {
            return;
        }

        RecyclerView.LayoutManager layoutManager = getLayoutManager();
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            int position = getChildAdapterPosition(child);
            if (position != NO_POSITION) {
                AppListModel.ListItem item = adapterItems.get(position);
                // Only items of view type 0 give the scroll position
                if (item.viewType == AppListModel.VIEW_TYPE_APP) {
                    scrollInfo.rowIndex = item.rowIndex;
                    scrollInfo.rowTopOffset = layoutManager.getDecoratedTop(child);
                    scrollInfo.rowHeight = child.getHeight();
                    break;
                }
            }
        }
    }

    /**
     * The thumb is set to (-1, -1) whenever no position can be computed: an empty list, no row
     * count, no attached app row, or nothing to scroll.
     */
    @Override
    public void onUpdateScrollbar(int dy) {
        if (!useScrollbar) {
            return;
        }
        if (appSections.getAdapterItems().isEmpty() || numAppsPerRow == 0) {
            scrollbar.setThumbOffset(-1, -1);
            return;
        }

        int x;
        int thumbTop;
        int numAppRows = this.appSections.getNumAppRows();
        getCurScrollState(scrollInfo);
        if (scrollInfo.rowIndex < 0) {
            scrollbar.setThumbOffset(-1, -1);
            return;
        }

        int availableScrollBarHeight = getAvailableScrollBarHeight();

        int availableScrollHeight = getAvailableScrollHeight(appSections.getNumAppRows(), scrollInfo.rowHeight);
        if (availableScrollHeight <= 0) {
            scrollbar.setThumbOffset(-1, -1);
            return;
        }
        // Thumb position for the current scroll position
        int scrollY = getCurrentScrollY(scrollInfo);
        // Maps scroll position to thumb position linearly. Example: scrollY 500 of an available
        // 2000, with an 800 px track, gives thumbTop 200, and newThumbY adds the top padding.
        float scrollFraction = (float) scrollY / availableScrollHeight;
        thumbTop = (int) (scrollFraction * availableScrollBarHeight);
        int newThumbY = scrollbarPadding.top + thumbTop;
        // A detached thumb is positioned here instead of being synced, at the left edge in RTL
        // layouts and at the right edge otherwise; while it is being dragged it follows the last
        // touch y.
        if (scrollbar.isThumbDetached()) {
            if (RtlUtils.isRtl(getResources())) {
                x = scrollbarPadding.left;
            } else {
                x = getWidth() - scrollbarPadding.right - scrollbar.getThumbWidth();
            }
            if (scrollbar.isDraggingThumb()) {
                scrollbar.setThumbOffset(x, (int) scrollbar.getLastTouchY());
            } else {
                int thumbY = scrollbar.getThumbOffset().y;
                int thumbDiffY = newThumbY - thumbY;
                // The thumb moves only when dy points toward newThumbY. The step grows with the
                // remaining room, min/max keep it from passing the target, and reaching the target
                // reattaches the thumb.
                if (thumbDiffY * dy > 0.0f) {
                    int thumbStep;
                    if (dy < 0) {
                        // Example: thumbY 300, newThumbY 100 and dy -20 give -20*300/100 = -60;
                        // the max with -200 keeps -60, so the thumb rises 60 px for 20 px of
                        // scroll.
                        thumbStep = Math.max((int) ((float) (dy * thumbY) / newThumbY), thumbDiffY);
                    } else {
                        // Example: a track of 800, thumbY 100, newThumbY 300 and dy 20 give
                        // 700*20/500 = 28; the min with 200 keeps 28.
                        thumbStep = Math.min((int) ((float) ((availableScrollBarHeight - thumbY) * dy) / (availableScrollBarHeight - newThumbY)), thumbDiffY);
                    }
                    int thumbOffsetY = Math.max(0, Math.min(availableScrollBarHeight, thumbY + thumbStep));
                    scrollbar.setThumbOffset(x, thumbOffsetY);
                    if (newThumbY == thumbOffsetY) {
                        scrollbar.reattachThumbToScroll();
                        return;
                    } else {
                        return;
                    }
                }
                // When dy is zero or points away from the target, the thumb keeps its y and is
                // only placed at the current x.
                scrollbar.setThumbOffset(x, thumbY);
                return;
            }
            return;
        }
        // Only an attached thumb gets here; it is placed from scrollInfo and the row count.
        syncScrollbarToScroll(scrollInfo, numAppRows);
    }

}
