/*
 * Checks how AppListModel turns apps sorted by AppSortOrder's comparator into adapter items and
 * fast-scroll sections. model sets four apps per row, with compact choosing whether letter
 * sections get rows of their own. rows and sectionNames flatten the model's output into strings,
 * so each test compares a whole grid as one list. Filtering, the compact layout and the empty case
 * are checked the same way.
 */
package me.galnetra.android.freezer.main;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import me.galnetra.android.freezer.data.AppItem;
import me.galnetra.android.freezer.support.AppSortOrder;

/**
 * The grid's rows as MainFragment builds them: apps sorted by AppSortOrder, 4 per row.
 */
@RunWith(RobolectricTestRunner.class)
public class AppListModelTest {

  private static List<AppItem> sortedApps(String... labels) {
    List<AppItem> apps = new ArrayList<>();
    for (String label : labels) {
      AppItem app = new AppItem();
      app.setLabel(label);
      // Package ids come from insertion position before sorting, so each one is unique.
      app.setPackageid("com.test." + apps.size());
      apps.add(app);
    }
    Collections.sort(apps, AppSortOrder.comparator());
    return apps;
  }

  private static AppListModel model(boolean compact, List<AppItem> apps) {
    AppListModel model = new AppListModel(RuntimeEnvironment.getApplication());
    model.setNumAppsPerRow(4, 4, compact);
    model.setApps(apps);
    return model;
  }

  /** Each row as "type:label/section/row", so a whole grid reads as one list. */
  private static List<String> rows(AppListModel model) {
    List<String> rows = new ArrayList<>();
    for (AppListModel.ListItem item : model.getAdapterItems()) {
      // Items with no app, such as section breaks (viewType 4) and the empty row (viewType 1),
      // show their type alone.
      rows.add(item.viewType + (item.appItem == null ? ""
          : ":" + item.appItem.getLabel() + "/" + item.title + "/" + item.rowIndex + "/" + item.subType));
    }
    return rows;
  }

  private static List<String> sectionNames(AppListModel model) {
    List<String> names = new ArrayList<>();
    for (AppListModel.SectionEntry entry : model.getFastScrollerSections()) {
      // Each entry shows the fraction that selects it, its first app and its range of adapter
      // positions.
      names.add(entry.sectionName + "@" + entry.touchFraction + "=" + entry.scrollToItem.appItem.getLabel()
          + "[" + entry.sectionRange.start + "+" + entry.sectionRange.length + "]");
    }
    return names;
  }

  @Test
  public void labelOrderPutsSymbolsFirstAndReadsChineseAsPinyin() {
    List<String> labels = new ArrayList<>();
    for (AppItem app : sortedApps("Zoom", "微信", "1Password", "alarm", "Browser", "支付宝")) {
      labels.add(app.getLabel() + "/" + app.getFirstChar());
    }
    // A label starting with a digit falls under '#' and sorts first. Chinese labels take the
    // letter of their reading and sort among the Latin ones, so both come before "Zoom".
    assertEquals(Arrays.asList("1Password/#", "alarm/A", "Browser/B", "微信/W", "支付宝/Z", "Zoom/Z"),
        labels);
  }

  @Test
  public void sectionsStartOnTheirOwnRowWithTheLetterOnTheFirstApp() {
    AppListModel model = model(false,
        sortedApps("Alpha", "Atlas", "Beta", "Bravo", "Bolt", "Blink", "Bus", "Camera"));

    // Worked example: A's two apps fill row 0 and a break follows. B's five apps take row 1 (Beta,
    // Blink, Bolt, Bravo) and spill to row 2 (Bus), then another break. Camera opens row 3.
    // subType is 0 only on a section's first app.
    assertEquals(Arrays.asList(
        "0:Alpha/A/0/0", "0:Atlas/A/0/1", "4",
        "0:Beta/B/1/0", "0:Blink/B/1/1", "0:Bolt/B/1/1", "0:Bravo/B/1/1", "0:Bus/B/2/1", "4",
        "0:Camera/C/3/0"), rows(model));
    assertEquals(4, model.getNumAppRows());
    // Each fraction is the section's first row over the 4 rows: 0/4, 1/4 and 3/4. Ranges are
    // adapter positions, so B starts at 3, after Alpha, Atlas and a break, and spans 5 items.
    assertEquals(Arrays.asList("A@0.0=Alpha[0+2]", "B@0.25=Beta[3+5]", "C@0.75=Camera[9+1]"),
        sectionNames(model));
  }

  @Test
  public void compactGridAndSearchResultsFlowWithoutBreaks() {
    List<AppItem> apps = sortedApps("Alpha", "Atlas", "Beta", "Camera", "Calendar", "微信");
    AppListModel compact = model(true, apps);
    // The compact layout has no breaks: the row changes every four apps whatever the letter, while
    // subType still marks each letter's first app.
    assertEquals(Arrays.asList("0:Alpha/A/0/0", "0:Atlas/A/0/1", "0:Beta/B/0/0", "0:Calendar/C/0/0",
        "0:Camera/C/1/1", "0:微信/W/1/0"), rows(compact));
    assertEquals(2, compact.getNumAppRows());

    AppListModel sections = model(false, apps);
    sections.setFilter("CA");
    // The filter ignores case, and the matches restart at row 0 with no breaks.
    assertEquals(Arrays.asList("0:Calendar/C/0/0", "0:Camera/C/0/1"), rows(sections));
    sections.setFilter("weix");
    // A Chinese label matches by its romanised reading.
    assertEquals(Arrays.asList("0:微信/W/0/0"), rows(sections));
    sections.setFilter("");
    // With no filter, the 9 items are the 6 apps plus 3 breaks between the A, B, C and W sections.
    assertEquals(9, sections.getAdapterItems().size());
    assertEquals(6, sections.getApps().size());
  }

  @Test
  public void noAppsGiveOneEmptyRowAndNoSections() {
    AppListModel model = model(false, new ArrayList<AppItem>());
    // An empty list gives one item of viewType 1, no app rows and no sections.
    assertEquals(Arrays.asList("1"), rows(model));
    assertEquals(0, model.getNumAppRows());
    assertEquals(0, model.getFastScrollerSections().size());
  }
}
