package me.galnetra.android.freezer.pattern;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.List;

import me.galnetra.android.freezer.util.HashUtils;
import me.galnetra.android.freezer.util.Prefs;
import me.galnetra.android.samsungevil.R;
import me.zhanghai.android.patternlock.PatternUtils;
import me.zhanghai.android.patternlock.PatternView;

/**
 * The unlock pattern that guards hidden apps. Only its hash is kept, in the default preferences.
 * PatternActivity sets it; PatternConfirmActivity checks it for request code 1214.
 */
public class PatternLock {

    /**
     * The key includes Prefs.getPrefix(), read once when the class loads. A different prefix no
     * longer finds a stored pattern.
     */
    private static final String patternKey = Prefs.getPrefix() + "KEY_PATTERN_HASH";

    public interface PatternCallback {
        void onResult(boolean success);
    }

    public static boolean isPatternSet(Context context) {
        // A missing value and an empty value both count as not set.
        return !TextUtils.isEmpty(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(patternKey, null));
    }

    public static void openSetPattern(Context context) {
        PatternActivity.start(context);
    }

    /**
     * The result comes back to the activity's onActivityResult with request code 1214: RESULT_OK
     * only after the stored pattern was drawn.
     */
    public static void startConfirm(Activity activity) {
        // 1214 must match the request code the calling activity checks.
        activity.startActivityForResult(new Intent(activity, PatternConfirmActivity.class), 1214);
    }

    static void savePattern(Context context, List<PatternView.Cell> pattern) {
        // apply writes in the background. The in-memory preferences change at once, so a check
        // right after sees the new hash.
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putString(patternKey, hash(pattern))
                .apply();
    }

    static boolean isPatternCorrect(Context context, List<PatternView.Cell> pattern) {
        // With no stored hash this compares against null, which is false, so no pattern confirms.
        return hash(pattern).equals(
                PreferenceManager.getDefaultSharedPreferences(context).getString(patternKey, null));
    }

    static boolean isPatternVisible(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(context.getString(R.string.pref_pattern_visible_key), true);
    }

    private static String hash(List<PatternView.Cell> pattern) {
        // Saving and checking must both go through this method, or equal patterns would not match.
        return HashUtils.md5(PatternUtils.patternToString(pattern));
    }
}
