// Stand-in for Google Play services' GoogleApiAvailability (not served here): this host has no
// Play services, so every check reports them missing.
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {

  private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

  public static GoogleApiAvailability getInstance() {
    return INSTANCE;
  }

  public int isGooglePlayServicesAvailable(Context context) {
    return ConnectionResult.SERVICE_MISSING;
  }

  /**
   * Always false, even for SERVICE_MISSING, which Play services counts as user-resolvable.
   */
  public boolean isUserResolvableError(int errorCode) {
    return false;
  }
}
