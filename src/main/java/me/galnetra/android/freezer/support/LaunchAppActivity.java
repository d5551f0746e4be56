/*
 * Takes a package name from an intent extra and either freezes everything, launches that app, or
 * falls back to the main screen. The app's own package name together with the freeze-all flag
 * triggers freeze-all. Any other name is resolved to an AppItem from stored data or, failing that,
 * from the package manager, and is launched if found. A missing intent, an empty name or an
 * unknown package opens the main activity instead, and every path finishes this activity.
 */
package me.galnetra.android.freezer.support;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import me.galnetra.android.freezer.core.AppPolicyHelper;
import me.galnetra.android.freezer.core.CoreService;
import me.galnetra.android.freezer.data.AppItem;
import me.galnetra.android.freezer.data.MyContentUtils;
import me.galnetra.android.freezer.main.MainActivity;
import me.galnetra.android.samsungevil.R;

public class LaunchAppActivity extends AppCompatActivity {
  /**
   * Becomes true when the item comes from stored data or when the package manager lookup succeeds.
   */
  private boolean appFound = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_lauch_app);
    Intent intent = getIntent();
    if (intent == null) {
      MainActivity.start(this);
      finish();
      return;
    }
    String packageName = intent.getStringExtra("me.galnetra.android.samsungevil.EXTRA_PACKAGE_NAME");
    if (TextUtils.isEmpty(packageName)) {
      MainActivity.start(this);
      finish();
    } else {
      if (packageName.equals(getPackageName()) &&
          intent.getBooleanExtra("me.galnetra.android.samsungevil.EXTRA_FREEZE_ALL", false)) {
        CoreService.freezeAllWithMode(getApplicationContext(), false);
        finish();
      } else {
        // Stored items are used as they are; only apps with no stored entry are built from live
        // package info.
        AppItem appItem = MyContentUtils.queryAppByPackageName(packageName);
        if (appItem == null) {
          appItem = new AppItem();
          PackageManager pm = getPackageManager();
          try {
            PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_META_DATA);
            appItem.setInfo(info);
            appItem.setLabel(info.applicationInfo.loadLabel(pm).toString());
            appItem.setPackageid(info.applicationInfo.packageName);
            // Passes the masked flag value, which is nonzero only for system apps.
            appItem.setSystem(info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM);
            appItem.setAppState(AppPolicyHelper.getAppState(this, info.packageName));
            appFound = true;
          } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
          }
        } else {
          appFound = true;
        }
        if (appFound) {
          AppPolicyHelper.launchApp(this, appItem);
          finish();
        } else {
          MainActivity.start(this);
          finish();
        }
      }
    }
  }
}
