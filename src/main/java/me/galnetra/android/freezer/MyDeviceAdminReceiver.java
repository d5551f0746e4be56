package me.galnetra.android.freezer;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;

import me.galnetra.android.freezer.event.SyncEvent;
import me.galnetra.android.freezer.support.EventBus;

/**
 * Device admin of the app; once the admin is removed, a SyncEvent lets the pending
 * self-uninstall go on.
 */
public class MyDeviceAdminReceiver extends DeviceAdminReceiver {

  @Override
  public void onDisabled(Context context, Intent intent) {
    super.onDisabled(context, intent);
    EventBus.getInstance().post(new SyncEvent());
  }
}
