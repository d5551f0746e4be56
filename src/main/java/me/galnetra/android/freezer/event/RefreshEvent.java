/*
 * Fieldless marker event; BillingActivity answers it by loading the listing and purchasing.
 */
package me.galnetra.android.freezer.event;

public class RefreshEvent {
}
