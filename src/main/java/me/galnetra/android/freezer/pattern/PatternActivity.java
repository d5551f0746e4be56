/*
 * Lets the user set the unlock pattern. The parent activity collects the pattern, and onSetPattern
 * passes the confirmed pattern to PatternLock, which keeps only its hash.
 */
package me.galnetra.android.freezer.pattern;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.List;

import me.zhanghai.android.patternlock.PatternView;
import me.zhanghai.android.patternlock.SetPatternActivity;

/**
 * Sets a new unlock pattern: drawn once, then again to confirm, and stored hashed.
 */
public class PatternActivity extends SetPatternActivity {

    public static void start(Context context) {
        context.startActivity(new Intent(context, PatternActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hides the drawn path when the visible-pattern preference is off. That preference
        // defaults to visible.
        mPatternView.setInStealthMode(!PatternLock.isPatternVisible(this));
    }

    @Override
    protected void onSetPattern(List<PatternView.Cell> pattern) {
        PatternLock.savePattern(this, pattern);
    }
}
