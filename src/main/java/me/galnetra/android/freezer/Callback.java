/*
 * Listener with a success and a failure outcome; no result data is passed.
 */
package me.galnetra.android.freezer;

public interface Callback {
    void onSuccess();
    void onFailure();
}
