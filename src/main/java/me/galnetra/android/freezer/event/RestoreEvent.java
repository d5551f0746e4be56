package me.galnetra.android.freezer.event;

/**
 * 要求 BillingActivity 尝试恢复已付款的需求
 */
public class RestoreEvent {
}
