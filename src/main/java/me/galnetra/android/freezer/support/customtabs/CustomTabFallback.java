package me.galnetra.android.freezer.support.customtabs;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Used when no browser supports Custom Tabs: opens the Uri with whatever handles ACTION_VIEW.
 */
public class CustomTabFallback {

    public void openUri(Activity activity, Uri uri) {
        // startActivity throws ActivityNotFoundException when no app handles ACTION_VIEW for this
        // Uri.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }
}
