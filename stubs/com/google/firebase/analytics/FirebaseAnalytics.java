// Stand-in for Firebase Analytics (analytics service, not served here), under the obfuscated
// names its caller uses: a(Context) gives the instance, a(String, Bundle) logs an event. It only
// logs the event.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class FirebaseAnalytics {

  private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();

  public static FirebaseAnalytics a(Context context) {
    return INSTANCE;
  }

  public void a(String name, Bundle params) {
    Log.i("FirebaseAnalytics", name + " " + params);
  }
}
