package me.galnetra.android.freezer.core;

/**
 * Whether an app is enabled (not frozen) or disabled (frozen), as the policy reports it.
 */
public enum AppState {
    ENABLED, DISABLED, UNKNOWN
}
