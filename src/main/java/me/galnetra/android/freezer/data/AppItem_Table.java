/*
 * Holds one property constant per persisted AppItem column, plus name-based lookup.
 * getAllColumnProperties lists the columns in the same order the adapter's insert query and bind
 * offsets use.
 */
package me.galnetra.android.freezer.data;

import com.raizlabs.android.dbflow.d.a_2;
import com.raizlabs.android.dbflow.e.a.a.b_2;
import com.raizlabs.android.dbflow.e.a.a.c_2;
import com.raizlabs.android.dbflow.e.a.a.d_2;
import com.raizlabs.android.dbflow.e.a.a.e;

import me.galnetra.android.freezer.core.AppState;

/**
 * This is generated code. Please do not modify
 */
public final class AppItem_Table {
  /**
   * Lets code convert a column name to its property; it uses the same lookup and the same
   * exception for unknown names.
   */
  public static final a_2.a_3 PROPERTY_CONVERTER = new a_2.a_3() {
    @Override
    public b_2 fromName(
        String columnName) {
      return AppItem_Table.getProperty(columnName);
    }
  };

  public static final e<String> label = new e(AppItem.class, "label");

  public static final e<String> packageid = new e(AppItem.class, "packageid");

  public static final e<AppItem.State> state = new e(AppItem.class, "state");

  public static final e<AppState> appState = new e(AppItem.class, "appState");

  public static final c_2 hide = new c_2(AppItem.class, "hide");

  public static final c_2 system = new c_2(AppItem.class, "system");

  public static final e<String> pinyin = new e(AppItem.class, "pinyin");

  public static final d_2 lastUpdateTime = new d_2(AppItem.class, "lastUpdateTime");

  public static final b_2[] getAllColumnProperties() {
    return new b_2[]{ label, packageid, state, appState, hide, system, pinyin, lastUpdateTime};
  }

  /**
   * The name is converted before the switch, and every case is backtick-quoted, so an unrecognized
   * name reaches default and raises IllegalArgumentException.
   */
  public static com.raizlabs.android.dbflow.e.a.a.a_2 getProperty(String columnName) {
    switch (com.raizlabs.android.dbflow.e.c_2.c(columnName)) {
      case "`label`": {
        return label;
      }
      case "`packageid`": {
        return packageid;
      }
      case "`state`": {
        return state;
      }
      case "`appState`": {
        return appState;
      }
      case "`hide`": {
        return hide;
      }
      case "`system`": {
        return system;
      }
      case "`pinyin`": {
        return pinyin;
      }
      case "`lastUpdateTime`": {
        return lastUpdateTime;
      }
      default: {
        throw new IllegalArgumentException("Invalid column name passed. Ensure you are calling the correct table's column");
      }
    }
  }
}
