/*
 * Throws NullPointerException for a null argument and otherwise returns the argument, so the check
 * can wrap an expression.
 */
package me.galnetra.android.freezer.util;

/**
 * Preconditions for apps.
 */

public final class Preconditions {
    public static <T> T checkNotNull(T obj) {
        if (obj == null) {
            throw new NullPointerException();
        }
        return obj;
    }
}
