package me.galnetra.android.freezer.pattern;

import java.util.List;

import me.zhanghai.android.patternlock.ConfirmPatternActivity;
import me.zhanghai.android.patternlock.PatternView;

/**
 * Asks for the stored pattern; finishes with RESULT_OK only when it is drawn right.
 */
public class PatternConfirmActivity extends ConfirmPatternActivity {

    @Override
    protected boolean isStealthModeEnabled() {
        // Reads the same preference as when the pattern was set.
        return !PatternLock.isPatternVisible(this);
    }

    @Override
    protected boolean isPatternCorrect(List<PatternView.Cell> pattern) {
        // Compares hashes. The drawn pattern itself is not stored.
        return PatternLock.isPatternCorrect(this, pattern);
    }
}
