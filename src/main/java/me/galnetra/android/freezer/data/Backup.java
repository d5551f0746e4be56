/*
 * Serialization wrapper for a list of app items, marked @Expose for Gson.
 */
package me.galnetra.android.freezer.data;

import com.google.gson.annotations.Expose;

import java.util.List;

public class Backup {
    @Expose
    public List<AppItem> apps;

}
