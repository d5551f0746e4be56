package me.galnetra.android.freezer.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.text.TextUtils;

/**
 * Keeps CoreService.charging in step with the charging broadcasts.
 */
public class PowerConnectionReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    if (TextUtils.equals(BatteryManager.ACTION_CHARGING, intent.getAction()) || TextUtils
        .equals(BatteryManager.ACTION_DISCHARGING, intent.getAction())) {
      // -1 when the extra is missing, so charging ends up false; only AC and USB count, other plug
      // types give false.
      int status = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
      CoreService.charging = status == BatteryManager.BATTERY_PLUGGED_AC || status == BatteryManager.BATTERY_PLUGGED_USB;
    }
  }
}
