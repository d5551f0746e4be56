package me.galnetra.android.freezer.data;

import android.net.Uri;

import com.raizlabs.android.dbflow.structure.c.b_2;

/**
 * AppService DB class: the enabled state recorded for a service of a package
 */
public class AppService extends com.raizlabs.android.dbflow.structure.c.a_2<AppService> {

    String packageid;
    String className;
    boolean state;

    public String getPackageid() {
        return packageid;
    }

    public void setPackageid(String packageid) {
        this.packageid = packageid;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public void setState(boolean state) {
        this.state = state;
    }

    public static final String ENDPOINT = "AppService";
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
