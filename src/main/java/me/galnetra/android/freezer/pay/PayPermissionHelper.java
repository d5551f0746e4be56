/*
 * Runs a PayActivity storage action only once WRITE_EXTERNAL_STORAGE is held, and asks for the
 * permission when it is not. runWithStoragePermission either acts at once or stores a pending
 * callback and requests with code 2, possibly after a rationale. The activity must pass its result
 * to onRequestPermissionsResult, which grants the callback or reports denial. The callback lives
 * in a static field, so a newer call replaces any earlier pending one.
 */
package me.galnetra.android.freezer.pay;

import android.Manifest;
import android.os.Build;
import android.support.v4.app.ActivityCompat;

import permissions.dispatcher.GrantableRequest;
import permissions.dispatcher.PermissionUtils;

import java.lang.ref.WeakReference;

final class PayPermissionHelper {
  private static final String[] STORAGE_PERMISSIONS = new String[]{
      Manifest.permission.WRITE_EXTERNAL_STORAGE
  };

  /**
   * Set only when a request starts and cleared after any result for code 2, so a grant with
   * nothing pending does nothing.
   */
  private static GrantableRequest pendingCallback;

  static void runWithStoragePermission(PayActivity target, String pendingArg) {
    if (PermissionUtils.hasSelfPermissions(target, STORAGE_PERMISSIONS)) {
      target.performStorageAction(pendingArg);
    } else {
      pendingCallback = new StoragePermissionCallback(target, pendingArg);
      // The rationale is shown first where one is due, and the callback is handed over so the
      // request can resume from there.
      if (PermissionUtils.shouldShowRequestPermissionRationale(target, STORAGE_PERMISSIONS)) {
        target.showStorageRationale(pendingCallback);
      } else {
        // Request code 2 must match the case in onRequestPermissionsResult, or the result is
        // ignored.
        ActivityCompat.requestPermissions(target, STORAGE_PERMISSIONS, 2);
      }
    }
  }

  static void onRequestPermissionsResult(PayActivity target, int requestCode, int[] grantResults) {
    switch (requestCode) {
      case 2:
        // Below API 23 permissions are fixed at install, so the actual permission state decides
        // rather than the grant results.
        if (PermissionUtils.getTargetSdkVersion(target) < Build.VERSION_CODES.M
            && !PermissionUtils.hasSelfPermissions(target, STORAGE_PERMISSIONS)) {
          target.onStorageDenied();
          return;
        }
        if (PermissionUtils.verifyPermissions(grantResults)) {
          if (pendingCallback != null) {
            pendingCallback.grant();
          }
        } else {
          // A denial with no rationale due means the user chose not to be asked again; otherwise
          // it is a plain denial.
          if (!PermissionUtils.shouldShowRequestPermissionRationale(target, STORAGE_PERMISSIONS)) {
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

  private static final class StoragePermissionCallback implements GrantableRequest {
    /**
     * Held weakly so a pending request does not keep a finished activity alive; each method does
     * nothing once it is gone.
     */
    private final WeakReference<PayActivity> activityRef;
    private final String pendingArg;

    private StoragePermissionCallback(PayActivity activity, String pendingArg) {
      activityRef = new WeakReference<>(activity);
      this.pendingArg = pendingArg;
    }

    @Override
    public void proceed() {
      PayActivity activity = activityRef.get();
      if (activity == null) {
        return;
      }
      ActivityCompat.requestPermissions(activity, STORAGE_PERMISSIONS, 2);
    }

    @Override
    public void cancel() {
      PayActivity activity = activityRef.get();
      if (activity == null) {
        return;
      }
      activity.onStorageDenied();
    }

    @Override
    public void grant() {
      PayActivity activity = activityRef.get();
      if (activity == null) {
        return;
      }
      activity.performStorageAction(pendingArg);
    }
  }
}
