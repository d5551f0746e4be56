package me.galnetra.android.freezer.pay;

import android.content.Context;
import android.os.Build;
import android.support.v4.app.ActivityCompat;

import d.a.a_2;
import d.a.c_2;

import java.lang.ref.WeakReference;

/**
 * Runs performStorageAction only once write access to external storage is held, and routes denial
 * to the activity's callbacks.
 */
final class PayPermissionHelper {
  private static final String[] STORAGE_PERMISSIONS = new String[]{
      "android.permission.WRITE_EXTERNAL_STORAGE"
  };

  /**
   * This is static so it outlives the request. It keeps the activity only weakly and is cleared
   * after every result for request code 2.
   */
  private static a_2 pendingCallback;

  static void runWithStoragePermission(PayActivity target, String pendingArg) {
    if (c_2.a((Context) target, STORAGE_PERMISSIONS)) {
      target.performStorageAction(pendingArg);
    } else {
      pendingCallback = new StoragePermissionCallback(target, pendingArg);
      // This overload takes the activity. When it holds, the rationale is shown first and the
      // callback is handed over so the request can resume from there.
      if (c_2.a(target, STORAGE_PERMISSIONS)) {
        target.showStorageRationale(pendingCallback);
      } else {
        // The request code 2 must match the case in onRequestPermissionsResult.
        ActivityCompat.requestPermissions(target, STORAGE_PERMISSIONS, 2);
      }
    }
  }

  static void onRequestPermissionsResult(PayActivity target, int requestCode, int[] grantResults) {
    switch (requestCode) {
      case 2:
        // While this value is below M and the permission is still not held, denial is reported
        // without reading grantResults.
        if (c_2.a(target) < Build.VERSION_CODES.M
            && !c_2.a((Context) target, STORAGE_PERMISSIONS)) {
          target.onStorageDenied();
          return;
        }
        if (c_2.a(grantResults)) {
          if (pendingCallback != null) {
            pendingCallback.c();
          }
        } else {
          // A false result here after a refusal is reported as never-ask-again and not as a plain
          // denial.
          if (!c_2.a(target, STORAGE_PERMISSIONS)) {
            target.onStorageNeverAskAgain();
          } else {
            target.onStorageDenied();
          }
        }
        pendingCallback = null;
        break;
      default:
        break;
    }
  }

  private static final class StoragePermissionCallback implements a_2 {
    private final WeakReference<PayActivity> activityRef;
    private final String pendingArg;

    /**
     * The weak reference lets a destroyed activity be collected. Each callback then does nothing.
     */
    private StoragePermissionCallback(PayActivity activity, String pendingArg) {
      activityRef = new WeakReference<>(activity);
      this.pendingArg = pendingArg;
    }

    @Override
    public void a() {
      PayActivity activity = activityRef.get();
      if (activity == null) {
        return;
      }
      ActivityCompat.requestPermissions(activity, STORAGE_PERMISSIONS, 2);
    }

    @Override
    public void b() {
      PayActivity activity = activityRef.get();
      if (activity == null) {
        return;
      }
      activity.onStorageDenied();
    }

    @Override
    public void c() {
      PayActivity activity = activityRef.get();
      if (activity == null) {
        return;
      }
      activity.performStorageAction(pendingArg);
    }
  }
}
