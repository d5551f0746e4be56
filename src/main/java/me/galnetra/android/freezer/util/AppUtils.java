/*
 * Static helpers that put launcher shortcuts on the home screen for single apps and for a
 * freeze-all action, and that build the shortcut icons. A per-app shortcut goes from
 * addShortcutWithFeedback through hasLauncherFavorites, then loadAppIcon, which briefly enables a
 * disabled package to read its icon and passes it through scaling, cropBorder and decorateIcon.
 * The shortcut is then broadcast to the launcher as an uninstall followed by an install, and
 * stored as a ShortcutItem. The other helpers stand alone: current locale, hiding the keyboard,
 * opening the help page in a Custom Tab, and reading and writing text files.
 */
package me.galnetra.android.freezer.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.content.ContextCompat;
import android.support.v7.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Locale;

import me.galnetra.android.freezer.core.AppState;
import me.galnetra.android.freezer.data.AppItem;
import me.galnetra.android.freezer.data.ShortcutItem;
import me.galnetra.android.freezer.support.FreezeAllActivity;
import me.galnetra.android.freezer.support.LaunchAppActivity;
import me.galnetra.android.freezer.support.customtabs.CustomTabFallback;
import me.galnetra.android.freezer.support.customtabs.CustomTabHelper;
import me.galnetra.android.samsungevil.R;

public class AppUtils {

    /**
     * Does nothing, not even a toast, when hasLauncherFavorites finds a favorites row titled with
     * this app's name. The inner intent starts LaunchAppActivity with the package id extra. If the
     * icon cannot be loaded, only the failure toast is shown: nothing is broadcast or saved.
     */
    public static void addShortcutWithFeedback(Context context, AppItem appItem, boolean needFeedback) {
        if (!AppUtils.hasLauncherFavorites(context)) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setClass(context, LaunchAppActivity.class);
            intent.putExtra("me.galnetra.android.samsungevil.EXTRA_PACKAGE_NAME", appItem.getPackageid());
            // Create a short cut
            Intent shortcutIntent = new Intent();
            shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
            shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, appItem.getLabel());
            Bitmap bitmap = loadAppIcon(context, appItem);
            if (bitmap == null) {
                Toast.makeText(context.getApplicationContext(), R.string.add_shortcut_failed,
                        Toast.LENGTH_SHORT).show();
            } else {
                shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, bitmap);
                shortcutIntent.putExtra("duplicate", false);
                // Remove shortcut at first
                shortcutIntent.setAction("com.android.launcher.action.UNINSTALL_SHORTCUT");
                context.sendBroadcast(shortcutIntent);
                // then add shortcut
                shortcutIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
                context.sendBroadcast(shortcutIntent);

                // Stores the inner launch intent, not the broadcast wrapper, so the record points
                // at LaunchAppActivity with the package extra.
                saveShortcutItem(appItem.getPackageid(), appItem.getLabel(), intent);

                if (needFeedback) {
                    Toast.makeText(context.getApplicationContext(), R.string.add_shortcut_success,
                            Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    private static void saveShortcutItem(String packageid, String shortcutName, Intent intent) {
        ShortcutItem shortcutItem = new ShortcutItem();
        shortcutItem.setPackageid(packageid);
        // toUri(0) turns the intent into a string that Intent.parseUri can turn back into an
        // equivalent intent.
        shortcutItem.setIntentUri(intent.toUri(0));
        shortcutItem.setShortcutName(shortcutName);
        shortcutItem.save();
    }

    /**
     * Same as addShortcutWithFeedback with the success toast enabled.
     */
    public static void addShortcut(Context context, AppItem appItem) {
        addShortcutWithFeedback(context, appItem, true);
    }

    /**
     * Unlike addShortcut, there is no favorites check and no prior uninstall, and the success
     * toast is shown right after the broadcast whatever the launcher does. The returned intent is
     * the one that was broadcast.
     */
    public static Intent installFreezeAllShortcut(Context context) {
        Intent intent = buildFreezeAllIntent(context);
        intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        context.sendBroadcast(intent);
        Toast.makeText(context.getApplicationContext(), R.string.add_shortcut_success,
                Toast.LENGTH_SHORT).show();
        return intent;
    }

    /**
     * Only builds the intent and sends nothing. The icon is passed as a resource reference rather
     * than a bitmap, and "duplicate" is true, so each install may add another copy.
     */
    public static Intent buildFreezeAllIntent(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, FreezeAllActivity.class);
        intent.putExtra("me.galnetra.android.samsungevil.EXTRA_FREEZE_ALL", true);

        Intent shortcutIntent = new Intent();
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, context.getString(R.string.one_click_freeze));
        Intent.ShortcutIconResource iconResource =
                Intent.ShortcutIconResource.fromContext(context, R.drawable.freeze_shortcut);

        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
        shortcutIntent.putExtra("duplicate", true);
        return shortcutIntent;
    }

    /**
     * The state is read before enableSelf, so the finally block disables the package again only if
     * it was DISABLED on entry, and it does so even when loading throws. Any exception, such as an
     * unknown package, leaves the result null.
     */
    private static Bitmap loadAppIcon(Context context, AppItem appItem) {
        Bitmap bitmap = null;
        AppState appState = appItem.getAppState();
        try {
            int iconResId = 0;
            appItem.enableSelf(context);
            PackageManager pm = context.getPackageManager();

            Intent intent = appItem.getIntent(pm);
            ApplicationInfo info = pm.getApplicationInfo(appItem.getPackageid(),
                    PackageManager.GET_META_DATA);
            Resources res = pm.getResourcesForApplication(info);

            // The launch activity's own icon comes first. A missing launch intent or a zero
            // activity icon falls back to the application icon, and when that is also zero the
            // system default app icon is decoded.
            if(intent != null) {
                ActivityInfo activityInfo = pm.getActivityInfo(intent.getComponent(),
                        PackageManager.GET_META_DATA);
                iconResId = activityInfo.icon;
            }

            if (iconResId == 0) {
                iconResId = info.icon;
            }

            Bitmap icon = null;
            if (iconResId != 0) {
                icon = BitmapFactory.decodeResource(res, iconResId);
            } else {
                icon = BitmapFactory.decodeResource(Resources.getSystem(),
                        android.R.mipmap.sym_def_app_icon);
            }

            // Steps in order: scale to the app icon size, trim the fully transparent border
            // (colour 0), then pad and maybe badge.
            bitmap = decorateIcon(context, cropBorder(BitmapScaler.scaleToAppIcon(icon, context), 0));

        } catch (Exception e) {
            // TODO: Handle error state when loading an app icon.
        } finally {
            if (appState == AppState.DISABLED) {
                appItem.disableSelf(context);
            }
        }
        return bitmap;
    }

    /**
     * Worked example: a 96x96 input gets padding 6 and a 108x108 canvas. With the corner
     * preference on, a 36-pixel square badge is drawn at the bottom-right. The result is then
     * rescaled to the system app icon size, so padding and badge stay in proportion to the final
     * icon.
     */
    private static Bitmap decorateIcon(Context context, Bitmap bitmap) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setFilterBitmap(true);
        paint.setDither(true);

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int padding = (int) (Math.max(width, height) * 0.0625); // 6.25% of original

        Bitmap target = Bitmap.createBitmap(width + padding * 2, height + padding * 2,
                Bitmap.Config.ARGB_8888);


        Canvas canvas = new Canvas(target);

        // Turns on anti-aliasing and bitmap filtering for every draw on this canvas, on top of the
        // paint flags.
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0,
                Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        canvas.drawBitmap(bitmap, padding, padding, paint);

        boolean isShowCorner = PreferenceManager.getDefaultSharedPreferences(context).
                getBoolean(context.getString(R.string.pref_shortcut_corner_key), false);

        // The badge is the app's own launcher icon, scaled into a square flush with the
        // bottom-right edges, so it covers the padding and part of the icon.
        if (isShowCorner) {
            Bitmap corner = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
            int cornerSize = (int) (Math.max(width, height) * 0.375); // 37.5% of original
            Rect src = new Rect(0, 0, corner.getWidth(), corner.getWidth());
            Rect dest = new Rect(target.getWidth()- cornerSize, target.getHeight() - cornerSize,
                    target.getWidth(), target.getHeight());
            canvas.drawBitmap(corner, src, dest, paint);
        }

        // getDimension already gives pixels for the current density, and the cast truncates any
        // fraction.
        int shortcutIconSize = (int) context.getResources().getDimension(android.R.dimen.app_icon_size);
        target = Bitmap.createScaledBitmap(target, shortcutIconSize, shortcutIconSize, true);

        return target;
    }

    /**
     * Finds the first and last rows and columns that hold a pixel other than targetColor, compared
     * as packed ARGB ints, and returns the bitmap between them. top and left are margins from the
     * top-left edges, right and bottom margins from the far edges. Example: a 10x10 bitmap whose
     * only differing pixel is at x=3, y=2 (index 23) gives top 2, left 3, bottom 7 and right 6, so
     * the result is 1x1. If every pixel matches, all margins stay 0 and the full bitmap is copied.
     */
    public static Bitmap cropBorder(Bitmap bitmap, int targetColor) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0,
                bitmap.getWidth(), bitmap.getHeight());
        int top = 0;
        int left = 0;
        int right = 0;
        int bottom = 0;

        for(int i = 0; i < pixels.length; i++) {
            if (pixels[i] != targetColor) {
                top = i / bitmap.getWidth();
                break;
            }
        }

        // j starts at column i and steps one whole row each time, so it walks down a column, and
        // the first hit lies in the leftmost column with content.
        findLeft: {
            for (int i = 0; i < bitmap.getWidth(); i++) {
                for (int j = i; j < pixels.length; j+=bitmap.getWidth()) {
                    if (pixels[j] != targetColor) {
                        left = j % bitmap.getWidth();
                        break findLeft;
                    }
                }
            }
        }

        // Scanning backwards, the first hit lies in the last row with content, and bottom counts
        // the rows below it.
        for (int i = pixels.length - 1; i >= 0; i--) {
            if (pixels[i] != targetColor) {
                bottom = bitmap.getHeight() - 1 - i / bitmap.getWidth();
                break;
            }
        }

        // i starts in the rightmost column and moves left one column per step, while j climbs that
        // column a row at a time, so the first hit lies in the rightmost column with content.
        findRight:
        for (int i = pixels.length -1; i >= 0; i--) {
            for (int j = i; j >= 0; j-=bitmap.getWidth()) {
                if (pixels[j] != targetColor) {
                    right = bitmap.getWidth() - 1 - j % bitmap.getWidth();
                    break findRight;
                }
            }
        }

        return Bitmap.createBitmap(bitmap, left, top, bitmap.getWidth() - left - right,
                bitmap.getHeight() - top - bottom);
    }

    /**
     * Tries four launcher favorites providers in order and stops at the first one that returns a
     * cursor, even an empty one. Returns true only when that cursor has at least one row titled
     * with this app's name. The cursor is closed before returning.
     */
    private static boolean hasLauncherFavorites(Context context) {
        Cursor c = null;
        c = queryFavorites(context, "content://com.android.launcher.settings/favorites?notify=true");
        if (c == null)
            c = queryFavorites(context, "content://com.android.launcher2.settings/favorites?notify=true");
        if (c == null)
            c = queryFavorites(context, "content://com.google.android.launcher.settings/favorites?notify=true");
        if (c == null)
            c = queryFavorites(context, "content://com.android.launcher3.settings/favorites?notify=true");
        boolean hasFavorites = c != null && c.getCount() > 0;
        if (c != null)
            c.close();
        return hasFavorites;
    }

    /**
     * Any exception, such as a missing provider or a denied permission, becomes null, so the
     * caller goes on to the next URI.
     */
    private static Cursor queryFavorites(Context context, String uriStr) {
        try {
            return context.getContentResolver().query(Uri.parse(uriStr),
                    new String[] { "title", "iconResource" }, "title=?",
                    new String[] {context.getString(R.string.app_name) }, null);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * From Android N the configuration holds a list of locales, and the first entry is the primary
     * one. Earlier versions expose a single locale field.
     */
    public static Locale getCurrentLocale(Context context) {
        Configuration config = context.getResources().getConfiguration();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return config.getLocales().get(0);
        } else {
            return config.locale;
        }
    }

    /**
     * Does nothing for a null view or context. The keyboard is hidden for the window that the view
     * belongs to.
     */
    public static void hideSoftInput(View focusView) {
        if (focusView != null) {
            Context context = focusView.getContext();
            if (context != null) {
                InputMethodManager inputManager =
                        (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
            }
        }
    }

    /**
     * Tints the toolbar with colorPrimary, and gives CustomTabHelper a CustomTabFallback to use if
     * a Custom Tab cannot be opened.
     */
    public static void openHelpPage(Activity activity) {
        String helpUrl = activity.getString(R.string.key_help_url);

        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
        int colorInt = ContextCompat.getColor(activity, R.color.colorPrimary);
        builder.setToolbarColor(colorInt);

        CustomTabHelper.openCustomTab(activity, builder.build(), Uri.parse(helpUrl), new CustomTabFallback());
    }

    /**
     * Writes to the root of external storage and replaces any existing content. Text is encoded
     * with the platform default charset. Returns the absolute path, or null if an IOException
     * occurred.
     */
    public static String writeTextFile(String fileName, String text) {
        String path = null;
        FileOutputStream fos = null;
        try {
            File root = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/");

            if (!root.exists()) {
                // A failure here is only logged. Creating the file then throws, and the method
                // returns null.
                if(!root.mkdirs()) {
                    Log.e("ALERT","could not create the directories");
                }
            }

            final File file = new File(root, fileName);

            if (!file.exists()) {
                file.createNewFile();
            }
            fos = new FileOutputStream(file);
            fos.write(text.getBytes());
            fos.close();
            path = file.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    Log.e("AssetLoad", "Error closing asset 16842755");
                }
            }
        }
        return path;
    }

    /**
     * Joins the lines with '\n', so "\r\n" endings become '\n' and a trailing line break is
     * dropped. An empty file gives "". A missing or unreadable file gives null, since
     * FileNotFoundException is an IOException. Decoding uses the default charset.
     */
    public static String readTextFile(String filPath)
    {
        String readtext;
        BufferedReader reader = null;
        StringBuilder returnText;

        try {
            returnText = new StringBuilder();
            FileInputStream fis = new FileInputStream(filPath);
            reader = new BufferedReader(new InputStreamReader(fis));
            String text;
            boolean firstline = true;
            while ((text = reader.readLine()) != null)
            {
                if (firstline)
                {
                    firstline = false;
                }
                else
                {
                    // separate lines with a newline
                    returnText.append('\n');
                }
                returnText.append(text);
            }

            readtext = returnText.toString();

        } catch (IOException e) {
            Log.e("AssetLoad","Error opening asset 16842755");
            readtext = null;
        } finally {
            if (reader != null) {
                try {
                    // Closing the reader also closes the wrapped FileInputStream.
                    reader.close();
                } catch (IOException e) {
                    Log.e("AssetLoad","Error closing asset 16842755");
                }
            }
        }

        return readtext;
    }
}
