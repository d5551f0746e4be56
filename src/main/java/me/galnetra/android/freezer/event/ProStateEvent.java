/*
 * Fieldless marker event that BillingActivity posts whenever the pro state is recomputed.
 */
package me.galnetra.android.freezer.event;

public class ProStateEvent {
}
