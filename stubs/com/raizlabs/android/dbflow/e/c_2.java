// Stands in for DBFlow's QueryBuilder (library not served): quoting of names.
package com.raizlabs.android.dbflow.e;

public class c_2 {

    /**
     * The name in backticks, unless it is quoted already.
     */
    public static String c(String name) {
        return name.startsWith("`") ? name : "`" + name + "`";
    }
}
