// Replacement for PermissionsDispatcher's PermissionUtils (the permission checks),
// done through the support library and the app's target SDK.
package permissions.dispatcher;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public final class PermissionUtils {

    /** Whether every permission is held. */
    public static boolean hasSelfPermissions(Context context, String... permissions) {
        // PermissionsDispatcher skips permissions the running SDK lacks and also checks app ops;
        // this loop checks each only through ContextCompat.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission)
                    != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /** Whether a rationale should be shown for any of the permissions. */
    public static boolean shouldShowRequestPermissionRationale(Activity activity, String... permissions) {
        for (String permission : permissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                return true;
            }
        }
        return false;
    }

    /** The app's target SDK version. */
    public static int getTargetSdkVersion(Context context) {
        return context.getApplicationInfo().targetSdkVersion;
    }

    /** Whether every result is a grant; an empty result (a cancelled request) is not. */
    public static boolean verifyPermissions(int... grantResults) {
        if (grantResults.length == 0) {
            return false;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
