// Stands in for DBFlow's Model (library not served).
package com.raizlabs.android.dbflow.structure;

public interface g {
    void save();
}
