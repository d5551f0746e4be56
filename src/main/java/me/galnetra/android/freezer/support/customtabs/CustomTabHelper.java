package me.galnetra.android.freezer.support.customtabs;

import android.app.Activity;
import android.net.Uri;
import android.support.customtabs.CustomTabsClient;
import android.support.customtabs.CustomTabsIntent;

/**
 * Opens a Uri in a Custom Tab when a browser on the device supports them, otherwise hands it to
 * the fallback.
 */
public class CustomTabHelper {

    public static void openCustomTab(Activity activity, CustomTabsIntent customTabsIntent, Uri uri,
                                     CustomTabFallback fallback) {
        // A null package list lets the helper choose among all browsers; a null result means none
        // supports Custom Tabs.
        String packageName = CustomTabsClient.getPackageName(activity, null);
        if (packageName == null) {
            fallback.openUri(activity, uri);
        } else {
            // Pinning the package sends the tab straight to the browser found above, without a
            // chooser.
            customTabsIntent.intent.setPackage(packageName);
            customTabsIntent.launchUrl(activity, uri);
        }
    }
}
