// Stands in for DBFlow's SQLCondition (library not served): a condition rendered as SQL.
package com.raizlabs.android.dbflow.e.a;

public interface m {
    String a();
}
