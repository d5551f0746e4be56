package me.galnetra.android.freezer.data;

import com.google.gson.a.a_2;

import java.util.List;

/**
 * Wrapper serialised by Gson to hold the exported list of apps.
 */
public class Backup {
    /**
     * Only fields carrying this annotation take part in serialisation.
     */
    @a_2
    public List<AppItem> apps;

}
