// Stands in for DBFlow's Method (library not served): the COUNT function.
package com.raizlabs.android.dbflow.e.a;

import com.raizlabs.android.dbflow.e.a.a.b_2;

public class k {

    public static b_2 a(b_2... properties) {
        StringBuilder names = new StringBuilder();
        for (b_2 property : properties) {
            names.append(names.length() > 0 ? "," : "").append(property.d());
        }
        final String query = "COUNT(" + (names.length() > 0 ? names : "*") + ")";
        return () -> query;
    }
}
