/*
 * Maps the AppService table's column names to typed property objects for packageid, className and
 * state. The converter and getProperty resolve a name through the same switch, and
 * getAllColumnProperties returns all three properties in declaration order.
 */
package me.galnetra.android.freezer.data;

import com.raizlabs.android.dbflow.d.a_2;
import com.raizlabs.android.dbflow.e.a.a.b_2;
import com.raizlabs.android.dbflow.e.a.a.e;
import com.raizlabs.android.dbflow.e.c_2;

public final class AppService_Table {
  public static final a_2.a_3 PROPERTY_CONVERTER = new a_2.a_3() {
    @Override
    public b_2 fromName(String columnName) {
      return getProperty(columnName);
    }
  };

  public static final e<String> packageid = new e<String>(AppService.class, "packageid");

  public static final e<String> className = new e<String>(AppService.class, "className");

  public static final e<Boolean> state = new e<Boolean>(AppService.class, "state");

  public static final b_2[] getAllColumnProperties() {
    return new b_2[]{packageid,className,state};
  }

  public static com.raizlabs.android.dbflow.e.a.a.a_2 getProperty(String columnName) {
    // The cases match only the backtick-quoted forms, so the name must arrive in that form after
    // c_2.c; any other name throws IllegalArgumentException.
    switch (c_2.c(columnName)) {
      case "`packageid`": {
        return packageid;
      }
      case "`className`": {
        return className;
      }
      case "`state`": {
        return state;
      }
      default: {
        throw new IllegalArgumentException("Invalid column name passed. Ensure you are calling the correct table's column");
      }
    }
  }
}
