// Stands in for DBFlow's BaseProviderModel (library not served): a model kept through the
// content provider at its URIs.
package com.raizlabs.android.dbflow.structure.c;

import android.net.Uri;

import com.raizlabs.android.dbflow.structure.g;

public abstract class a_2<T> implements g {

    public abstract Uri getDeleteUri();

    public abstract Uri getInsertUri();

    public abstract Uri getUpdateUri();

    public abstract Uri getQueryUri();

    /**
     * Updates the model's row, or inserts it when no row was updated.
     */
    @Override
    public void save() {
        if (b_2.update(getUpdateUri(), this) == 0) {
            b_2.insert(getInsertUri(), this);
        }
    }
}
