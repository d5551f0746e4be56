package me.galnetra.android.freezer;

import android.accessibilityservice.AccessibilityService;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityEvent;

import me.galnetra.android.freezer.data.AppItem;
import me.galnetra.android.freezer.data.MyContentUtils;
import me.galnetra.android.samsungevil.R;

/**
 * Accessibility service behind "freeze when exit": when another app's activity comes to the front,
 * the managed app that was in front before is frozen again.
 */
public class MainService extends AccessibilityService {

  private String foregroundPackage;

  @Override
  public void onAccessibilityEvent(AccessibilityEvent event) {
    if (event.getEventType() != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED
        || event.getPackageName() == null || event.getClassName() == null) {
      return;
    }
    String packageName = event.getPackageName().toString();
    try {
      getPackageManager().getActivityInfo(
          new ComponentName(packageName, event.getClassName().toString()), 0);
    } catch (PackageManager.NameNotFoundException e) {
      return;
    }
    String leftPackage = foregroundPackage;
    foregroundPackage = packageName;
    if (leftPackage == null || TextUtils.equals(leftPackage, packageName)
        || !PreferenceManager.getDefaultSharedPreferences(this)
        .getBoolean(getString(R.string.pref_freeze_when_exit_key), false)) {
      return;
    }
    AppItem app = MyContentUtils.queryAppByPackageName(leftPackage);
    if (app != null && app.getState() == AppItem.State.ACTIVE) {
      app.disableSelf(this);
    }
  }

  @Override
  public void onInterrupt() {
  }
}
