package me.galnetra.android.freezer.main;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import me.galnetra.android.freezer.data.AppItem;

/**
 * The rows of the app grid, built from the app list (already in AppSortOrder), the number of apps
 * per row and the search filter. Apps are grouped into sections by their first letter. Without a
 * filter and in the sections layout, each section starts on a new row.
 */
public class AppListModel {
    public static final int VIEW_TYPE_APP = 0;
    public static final int VIEW_TYPE_EMPTY = 1;
    /** A full-width row of no height that makes the next section start on a new row. */
    public static final int VIEW_TYPE_SECTION_BREAK = 4;

    /** The first app of a section (its index letter shows). */
    public static final int SUB_TYPE_SECTION_START = 0;
    public static final int SUB_TYPE_SECTION_MEMBER = 1;

    /**
     * One row of the adapter.
     */
    public static class ListItem {
        public int viewType;
        public int subType;
        /** Adapter position. */
        public int position;
        /** Index of the grid row holding this app, counting app rows only. */
        public int rowIndex;
        /** The section name of an app. */
        public String title;
        public AppItem appItem;
    }

    /**
     * Adapter positions of a section's apps.
     */
    public static class SectionRange {
        public int start;
        public int length;
    }

    /**
     * A section as the fast scrollers see it.
     */
    public static class SectionEntry {
        public String sectionName;
        /** The section's first row as a fraction of all app rows. */
        public float touchFraction;
        public SectionRange sectionRange;
        /** The section's first app. */
        public ListItem scrollToItem;
    }

    private final List<AppItem> apps = new ArrayList<>();
    private final List<ListItem> adapterItems = new ArrayList<>();
    private final List<SectionEntry> fastScrollerSections = new ArrayList<>();
    private PackageListAdapter adapter;
    private String filter;
    private int numAppsPerRow;
    private boolean compact;
    private int numAppRows;

    public AppListModel(Context context) {
    }

    public void setAdapter(PackageListAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * Takes effect with the next setApps or setFilter. The predicted count is not used: the grid
     * shows no predicted apps.
     */
    public void setNumAppsPerRow(int numAppsPerRow, int numPredictedAppsPerRow, boolean compact) {
        this.numAppsPerRow = numAppsPerRow;
        this.compact = compact;
    }

    public void setApps(List<AppItem> apps) {
        this.apps.clear();
        this.apps.addAll(apps);
        updateAdapterItems();
    }

    public List<AppItem> getApps() {
        return apps;
    }

    public void setFilter(String filter) {
        this.filter = filter;
        updateAdapterItems();
    }

    public boolean isFiltered() {
        return !TextUtils.isEmpty(filter);
    }

    public List<ListItem> getAdapterItems() {
        return adapterItems;
    }

    public List<SectionEntry> getFastScrollerSections() {
        return fastScrollerSections;
    }

    public int getNumAppRows() {
        return numAppRows;
    }

    /**
     * A filter matches the label, its pinyin or the package name, ignoring case.
     */
    private boolean matches(AppItem app) {
        String query = filter.toLowerCase();
        return app.getLabel().toLowerCase().contains(query)
                || app.getPinyin().toLowerCase().contains(query)
                || app.getPackageid().toLowerCase().contains(query);
    }

    private void updateAdapterItems() {
        adapterItems.clear();
        fastScrollerSections.clear();
        int row = -1;
        if (apps.isEmpty()) {
            ListItem empty = new ListItem();
            empty.viewType = VIEW_TYPE_EMPTY;
            adapterItems.add(empty);
        }
        boolean breakSections = !compact && !isFiltered();
        int column = 0;
        SectionEntry section = null;
        for (AppItem app : apps) {
            if (isFiltered() && !matches(app)) {
                continue;
            }
            String sectionName = app.getFirstChar();
            boolean sectionStart = section == null || !section.sectionName.equals(sectionName);
            if (sectionStart && section != null && breakSections) {
                ListItem sectionBreak = new ListItem();
                sectionBreak.viewType = VIEW_TYPE_SECTION_BREAK;
                sectionBreak.position = adapterItems.size();
                sectionBreak.rowIndex = row;
                adapterItems.add(sectionBreak);
                column = 0;
            }
            if (column == 0) {
                row++;
            }
            ListItem item = new ListItem();
            item.viewType = VIEW_TYPE_APP;
            item.subType = sectionStart ? SUB_TYPE_SECTION_START : SUB_TYPE_SECTION_MEMBER;
            item.position = adapterItems.size();
            item.rowIndex = row;
            item.title = sectionName;
            item.appItem = app;
            adapterItems.add(item);
            if (sectionStart) {
                section = new SectionEntry();
                section.sectionName = sectionName;
                section.scrollToItem = item;
                section.sectionRange = new SectionRange();
                section.sectionRange.start = item.position;
                fastScrollerSections.add(section);
            }
            section.sectionRange.length++;
            column = (column + 1) % numAppsPerRow;
        }
        numAppRows = row + 1;
        for (SectionEntry entry : fastScrollerSections) {
            entry.touchFraction = (float) entry.scrollToItem.rowIndex / numAppRows;
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
