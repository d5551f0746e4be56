package me.galnetra.android.freezer.main;

import android.support.v7.widget.GridLayoutManager;

/**
 * Apps take one column of the 4-column grid; every other row (section title, section break,
 * empty row) takes the whole width.
 */
public class SpanSizeLookup extends GridLayoutManager.SpanSizeLookup {
    /**
     * Must match the GridLayoutManager's span count, or full-width rows will not fill their row.
     */
    private static final int SPAN_COUNT = 4;

    private final PackageListAdapter adapter;

    public SpanSizeLookup(PackageListAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public int getSpanSize(int position) {
        int viewType = adapter.getItemViewType(position);
        // View type 3 takes a single column like an app. Every other type spans all four.
        return viewType == AppListModel.VIEW_TYPE_APP || viewType == 3 ? 1 : SPAN_COUNT;
    }
}
