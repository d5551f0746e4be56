// Stand-in for Samsung Knox's licence server client. A licence server cannot be had here, so
// every activation is refused: the answer comes back later on the main thread as the
// "edm.intent.action.license.status" broadcast carrying the invalid-licence error code (201).
package android.app.enterprise.license;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class EnterpriseLicenseManager {

  private static final int ERROR_INVALID_LICENSE = 201;

  private final Context context;

  private EnterpriseLicenseManager(Context context) {
    this.context = context.getApplicationContext();
  }

  public static EnterpriseLicenseManager getInstance(Context context) {
    return new EnterpriseLicenseManager(context);
  }

  public void activateLicense(String licenseKey) {
    final Intent status = new Intent("edm.intent.action.license.status");
    status.putExtra("edm.intent.extra.license.errorcode", ERROR_INVALID_LICENSE);
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override public void run() {
        context.sendBroadcast(status);
      }
    });
  }
}
