/*
 * Reacts to package install and removal broadcasts, and always sends an app-status broadcast
 * first. A fresh install is handed to CoreService for freezing when the user preference is on. An
 * update of a stored package that reads as disabled is enabled and then disabled again. A full
 * uninstall asks the launcher to remove that package's recorded shortcuts and then deletes their
 * rows.
 */
package me.galnetra.android.freezer.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.orhanobut.logger.Logger;

import java.net.URISyntaxException;
import java.util.List;

import me.galnetra.android.freezer.data.MyContentUtils;
import me.galnetra.android.freezer.data.ShortcutItem;
import me.galnetra.android.freezer.data.ShortcutItem_Table;
import me.galnetra.android.samsungevil.R;

public class PackageAddRemoveReceiver extends BroadcastReceiver {
  @Override public void onReceive(Context context, Intent intent) {
    Logger.d("Received " + intent.getAction());
    switch (intent.getAction()) {
      case Intent.ACTION_PACKAGE_ADDED:
      case Intent.ACTION_PACKAGE_INSTALL:
      case Intent.ACTION_PACKAGE_REMOVED:
        // Runs before the null-data check, so even a broadcast without a package URI refreshes the
        // app status.
        CoreService.sendAppsStatusBroadcast(context);
        if (intent.getData() == null) break;
        // For a package: URI the scheme-specific part is the package name.
        String pkgName = intent.getData().getEncodedSchemeSpecificPart();
        boolean added =
            Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction()) || Intent.ACTION_PACKAGE_INSTALL
                .equals(intent.getAction());
        // An update sends REMOVED and then ADDED, both with this extra set to true, so the
        // branches below can tell an update from a fresh install or a full uninstall.
        boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);

        if (added && !replacing) {
          Logger.d("安装卸载app" + pkgName + ", replacing is " + intent
              .getBooleanExtra(Intent.EXTRA_REPLACING, false));
          // Here we freeze a new install app
          SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
          // Defaults to false, so nothing is frozen automatically until the user enables the
          // preference.
          boolean freezeNewInstall = sp.getBoolean(
              context.getString(R.string.pref_auto_freeze_new_install_key), false);
          if (freezeNewInstall) {
            CoreService.requestPackageAdd(context, pkgName);
          }
        }

        // Only an update of a package with a stored row that reads DISABLED; a failed state read
        // gives UNKNOWN and skips this branch.
        if (added && replacing && MyContentUtils.queryAppByPackageName(pkgName) != null
            && AppPolicyHelper.getAppState(context, pkgName) == AppState.DISABLED) {
          Logger.d("重装应用，防止出现图标：" + pkgName);
          // Enabling and then disabling in this order re-applies the disabled state to the updated
          // package.
          AppPolicyHelper.enableApp(context, pkgName);
          AppPolicyHelper.disableApp(context, pkgName);
        }

        // A REMOVED broadcast that belongs to an update has replacing set to true, so shortcuts
        // are kept across upgrades.
        if (!added && !replacing) {
          // Remove the launcher shortcuts of the uninstalled package
          List<ShortcutItem> shortcuts = MyContentUtils
              .queryList(ShortcutItem.CONTENT_URI, ShortcutItem.class,
                  com.raizlabs.android.dbflow.e.a.e.a(ShortcutItem_Table.packageid.a(pkgName)), null);
          for (ShortcutItem sc : shortcuts) {
            Intent removeShortCut = new Intent();
            removeShortCut.putExtra(Intent.EXTRA_SHORTCUT_NAME, sc.getShortcutName());
            try {
              removeShortCut.putExtra(Intent.EXTRA_SHORTCUT_INTENT,
                  Intent.parseUri(sc.getIntentUri(), 0));
            } catch (URISyntaxException e) {
              // The broadcast still goes out, carrying the shortcut name but no intent.
              e.printStackTrace();
            }
            removeShortCut.setAction("com.android.launcher.action.UNINSTALL_SHORTCUT");
            context.sendBroadcast(removeShortCut);
          }

          // Rows are deleted only after the loop has read them to build the removal broadcasts.
          MyContentUtils.delete(ShortcutItem.CONTENT_URI, ShortcutItem.class,
              com.raizlabs.android.dbflow.e.a.e.a(ShortcutItem_Table.packageid.a(pkgName)));
        }
        break;
    }
  }
}
