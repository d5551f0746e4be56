/*
 * Fieldless marker event type; only its class identifies it.
 */
package me.galnetra.android.freezer.event;

public class SyncEvent {
}
