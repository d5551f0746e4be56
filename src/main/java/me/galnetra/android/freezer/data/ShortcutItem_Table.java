package me.galnetra.android.freezer.data;

import com.raizlabs.android.dbflow.e.a.a.b_2;
import com.raizlabs.android.dbflow.e.a.a.c_2;
import com.raizlabs.android.dbflow.e.a.a.e;

/**
 * This is generated code. Please do not modify
 */
public final class ShortcutItem_Table {
  public static final c_2 shortcutId = new c_2(ShortcutItem.class, "shortcutId");

  public static final e<String> packageid = new e(ShortcutItem.class, "packageid");

  public static final e<String> shortcutName = new e(ShortcutItem.class, "shortcutName");

  public static final e<String> intentUri = new e(ShortcutItem.class, "intentUri");

  public static final b_2[] getAllColumnProperties() {
    return new b_2[]{ shortcutId, packageid, shortcutName, intentUri};
  }

  public static com.raizlabs.android.dbflow.e.a.a.a_2 getProperty(String columnName) {
    switch (com.raizlabs.android.dbflow.e.c_2.c(columnName)) {
      case "`shortcutId`": {
        return shortcutId;
      }
      case "`packageid`": {
        return packageid;
      }
      case "`shortcutName`": {
        return shortcutName;
      }
      case "`intentUri`": {
        return intentUri;
      }
      default: {
        throw new IllegalArgumentException("Invalid column name passed. Ensure you are calling the correct table's column");
      }
    }
  }
}
