// Stand-in for Samsung Knox's EnterpriseDeviceManager (the device side, not served by any
// registry). The device hands it out as the "enterprise_policy" system service; on this host the
// start runner and the tests register it.
package android.app.enterprise;

import android.content.Context;

public class EnterpriseDeviceManager {

  private final ApplicationPolicy applicationPolicy;

  public EnterpriseDeviceManager(Context context) {
    applicationPolicy = new ApplicationPolicy(context.getApplicationContext());
  }

  public ApplicationPolicy getApplicationPolicy() {
    return applicationPolicy;
  }
}
