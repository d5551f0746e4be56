package me.galnetra.android.freezer.data;

import android.net.Uri;

import com.raizlabs.android.dbflow.structure.c.b_2;

/**
 * ShortcutItem DB class: a launcher shortcut the app added for a package
 */
public class ShortcutItem extends com.raizlabs.android.dbflow.structure.c.a_2<ShortcutItem> {

    int shortcutId;
    String packageid;
    String shortcutName;
    String intentUri;

    public void setPackageid(String packageid) {
        this.packageid = packageid;
    }

    public String getShortcutName() {
        return shortcutName;
    }

    public void setShortcutName(String shortcutName) {
        this.shortcutName = shortcutName;
    }

    public String getIntentUri() {
        return intentUri;
    }

    public void setIntentUri(String intentUri) {
        this.intentUri = intentUri;
    }

    public static final String ENDPOINT = "ShortcutItem";
    public static final Uri CONTENT_URI = b_2.buildUriWithAuthority(AppDatabase.AUTHORITY, ENDPOINT);

    @Override
    public Uri getDeleteUri() {
        return CONTENT_URI;
    }

    @Override
    public Uri getInsertUri() {
        return CONTENT_URI;
    }

    @Override
    public Uri getUpdateUri() {
        return CONTENT_URI;
    }

    @Override
    public Uri getQueryUri() {
        return CONTENT_URI;
    }
}
