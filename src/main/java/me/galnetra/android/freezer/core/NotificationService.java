/*
 * Keeps a list of the packages that currently show non-clearable notifications and hands it to
 * PackagesDataSource. Each posted or removed notification triggers a full rescan of the active
 * notifications rather than an update based on the single notification. On Lollipop and later,
 * scans run only while the listener is connected. On disconnect, a remove-all broadcast goes out
 * instead of a scan.
 */
package me.galnetra.android.freezer.core;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import com.orhanobut.logger.Logger;

import java.util.ArrayList;
import java.util.List;

import me.galnetra.android.freezer.data.PackagesDataSource;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class NotificationService extends NotificationListenerService {

  private final static String TAG = "NotificationService";
  /**
   * Public and static, so any code in the process can silence both notification callbacks;
   * onListenerConnected still rescans regardless of it.
   */
  public static boolean enabled = true;

  @Override public void onNotificationPosted(StatusBarNotification sbn) {
    if (enabled) {
      Log.d(TAG, "Posted: " + sbn.getPackageName() + " clearable:" + sbn.isClearable());
      // Below Lollipop the connected callback is not delivered, so listenerConnected would stay
      // false there; the SDK check lets updates run anyway.
      if (listenerConnected || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
        updateOngoingNotifications();
      }
    }
  }

  @Override public void onNotificationRemoved(StatusBarNotification sbn) {
    if (enabled) {
      Log.d(TAG, "Removed: " + sbn.getPackageName() + " clearable:" + sbn.isClearable());
      if (listenerConnected || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
        updateOngoingNotifications();
      }
    }
  }

  /**
   * Set only by the connect and disconnect callbacks.
   */
  private boolean listenerConnected;

  @Override public void onListenerConnected() {
    super.onListenerConnected();
    Logger.d("Connected");
    listenerConnected = true;
    updateOngoingNotifications();
  }

  @Override public void onListenerDisconnected() {
    super.onListenerDisconnected();
    Logger.d("Disconnected");
    listenerConnected = false;
    // The stored package list is not cleared here; clearing is left to whoever receives this
    // broadcast.
    Intent removeAll = new Intent("example.appdev.android.samsungevil.action.ACTION_ON_GOING_NOTI_REMOVE_ALL");
    sendBroadcast(removeAll);
  }

  private void updateOngoingNotifications() {
    if (listenerConnected || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {

      List<String> ongoingNotifications = new ArrayList<>();
      StatusBarNotification[] activeNotifications = getActiveNotifications();

      if (activeNotifications != null) {
        for (StatusBarNotification noti : activeNotifications) {
          // Non-clearable notifications count as ongoing. A package with two such notifications is
          // added twice, and an empty list is still passed on.
          if (!noti.isClearable()) {
            ongoingNotifications.add(noti.getPackageName());
          }
        }
      }

      PackagesDataSource.getInstance().setOnGoingNotification(ongoingNotifications);

    }
  }
}
