// Stands in for DBFlow's IProperty (library not served): something named in a query.
package com.raizlabs.android.dbflow.e.a.a;

public interface b_2 {
    /**
     * The name as written in a query (and as the content-values key of a column).
     */
    String d();
}
