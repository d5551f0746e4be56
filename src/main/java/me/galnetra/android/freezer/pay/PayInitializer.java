/*
 * Calls BP.init with a fixed application id string.
 */
package me.galnetra.android.freezer.pay;

import c.b.BP;

public class PayInitializer {

  public static void init() {
    BP.init("YOUR_BMOB_APP_ID");
  }
}
