package me.galnetra.android.freezer.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Alarm target of the delayed freeze-all after the screen goes off, where no JobScheduler is used.
 */
public class FreezeAfterScreenOffReceiver extends BroadcastReceiver {

  @Override public void onReceive(Context context, Intent intent) {
    CoreService.startFreezeAll(context);
  }
}
