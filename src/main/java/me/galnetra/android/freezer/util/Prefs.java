/*
 * Reads and writes app settings under string keys built from one shared prefix. Entries marked
 * inter-process go through MultiprocessPreferences and the rest through the default
 * SharedPreferences, so each key must be read from the store it was written to. Each getter
 * supplies its own default for a missing entry. Setters use either commit, which writes
 * synchronously, or apply, which writes in the background.
 */
package me.galnetra.android.freezer.util;

import android.content.Context;
import android.preference.PreferenceManager;

import java.util.Locale;

import me.galnetra.android.freezer.support.MultiprocessPreferences;
import me.galnetra.android.samsungevil.R;

/**
 * Preference utilities that ease checking or other useful para storing
 */

public class Prefs {

    /**
     * Every key below is built from this prefix. Changing it makes stored values unreachable, and
     * the getters then return their defaults.
     */
    public static String getPrefix() {
        return "me.galnetra.android.samsungevil.prefs.";
    }

    /* ---- Inter process shared ----- */

    private static final String savedTimeKey = getPrefix() + "KEY_SAVED_TIME";
    public static final String savedLocaleKey = getPrefix() + "KEY_SAVED_LOCALE";
    public static final String showHiddenAppsKey = getPrefix() + "KEY_SHOW_HIDDEN_APPS";

    public static void setShowHiddenApps(Context context, boolean show) {
        MultiprocessPreferences.getReader(context).edit().putBoolean(showHiddenAppsKey, show).apply();
    }

    public static boolean isShowHiddenApps(Context context) {
        return MultiprocessPreferences.getReader(context).getBoolean(showHiddenAppsKey, false);
    }

    /**
     * Falls back to the current default locale in Locale.toString form, such as en_US, when
     * nothing was saved.
     */
    public static String getSavedLocale(Context context) {
        String localeString = Locale.getDefault().toString();
        return MultiprocessPreferences.getReader(context)
                .getString(savedLocaleKey, localeString);
    }

    public static void saveLocale(Context context) {
        Locale locale = AppUtils.getCurrentLocale(context);
        // commit writes synchronously, so a read right after this call sees the new locale.
        MultiprocessPreferences.getReader(context).edit().putString(savedLocaleKey, locale.toString()).commit();
    }

    /**
     * Uses apply, which writes in the background.
     */
    public static void saveTime(Context context) {
        // Stores wall-clock milliseconds since the epoch, which jump if the device clock is
        // changed.
        MultiprocessPreferences.getReader(context).edit().putLong(savedTimeKey,
                                                                   System.currentTimeMillis()).apply();
    }

    /* ---- Normal Prefs ----- */

    public static final String nightModeKey =
            getPrefix() + "KEY_NIGHT_MODE";

    /**
     * False until setNightMode writes a value.
     */
    public static boolean isNightMode(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(nightModeKey, false);
    }

    public static void setNightMode(Context context, boolean isNightMode) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putBoolean(nightModeKey, isNightMode)
                .apply();
    }

    public static final String sysAppDismissedKey = getPrefix() + "KEY_IS_SYS_APP_DISMISSED";

    public static boolean isSysAppDismissed(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(sysAppDismissedKey, false);
    }

    public static void setSysAppDismissed(Context context, boolean dismissed) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putBoolean(sysAppDismissedKey, dismissed)
                .apply();
    }

    /**
     * True only when the stored lock-type string equals the fingerprint key resource. The empty
     * default keeps the value non-null, so equals cannot throw.
     */
    public static boolean isFingerprintLock(Context context) {
        String currentLockType = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(context.getString(R.string.pref_lock_type_dialog_key), "");
        return currentLockType.equals(context.getString(R.string.lock_type_fingerprint_key));
    }

    public static final String knoxAvailableKey = getPrefix() + "KEY_IS_KNOX_AVAILABLE";

    public static void setKnoxAvailable(Context context, boolean isAvailable) {
        MultiprocessPreferences.getReader(context).edit().putBoolean(knoxAvailableKey, isAvailable).commit();
    }

    public static boolean isKnoxAvailable(Context context) {
        // Unlike the other flags, this defaults to true, so availability is assumed until false is
        // written.
        return MultiprocessPreferences.getReader(context).getBoolean(knoxAvailableKey, true);
    }


    public static final String serviceWarningKey = getPrefix() + "KEY_IS_SERVICE_WARNING";

    /**
     * Defaults to true, so the warning shows until dismissServiceWarning writes false; this class
     * offers no way to set it back to true.
     */
    public static boolean isServiceWarning(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(serviceWarningKey, true);
    }

    public static void dismissServiceWarning(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putBoolean(serviceWarningKey, false)
                .apply();
    }

    public static final String knoxKeyPrefKey = getPrefix() + "KEY_KNOX_KEY";

    /**
     * Reads the value written by the key setter below from the inter-process store; it is empty
     * when never set.
     */
    public static String getLicenseKey(Context context) {
        return MultiprocessPreferences.getReader(context).getString(knoxKeyPrefKey, "");
    }

    public static void setKnoxKey(Context context, String key) {
        MultiprocessPreferences.getReader(context)
                .edit()
                .putString(knoxKeyPrefKey, key)
                .apply();
    }

    public static final String knoxActivatedKey = getPrefix() + "KEY_KNOX_ACTIVATED";

    public static boolean isActivated(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(knoxActivatedKey, false);
    }

    /**
     * Kept in the default preferences rather than the inter-process store, and written with commit
     * so it is on disk when this method returns.
     */
    public static void setKnoxActivated(Context context, boolean isActivated) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putBoolean(knoxActivatedKey, isActivated)
                .commit();
    }

    public static final String mainListShowTypeKey = getPrefix() + "KEY_MAIN_LIST_SHOW_TYPE";

    /**
     * Stores a position index; getMainListShowType returns 0 when none was stored.
     */
    public static void setMainListShowType(Context context, int position) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putInt(mainListShowTypeKey, position)
                .apply();
    }

    public static int getMainListShowType(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getInt(mainListShowTypeKey, 0);
    }
}
