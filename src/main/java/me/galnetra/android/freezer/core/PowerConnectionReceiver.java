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
      // The broadcasts carry no plug type: the action itself tells whether charging began.
      CoreService.charging = TextUtils.equals(BatteryManager.ACTION_CHARGING, intent.getAction());
    }
  }
}
