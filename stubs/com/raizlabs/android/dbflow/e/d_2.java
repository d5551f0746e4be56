// Stands in for DBFlow's SQLiteType (library not served): column types for migrations.
package com.raizlabs.android.dbflow.e;

public enum d_2 {
    /**
     * Only INTEGER and TEXT exist here; DBFlow also has REAL and BLOB.
     */
    INTEGER, TEXT
}
