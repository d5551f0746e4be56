package me.galnetra.android.freezer.support;

import android.app.Activity;
import android.os.Bundle;

/**
 * Started when the main screen is left with Back: it has no UI and finishes at once.
 */
public class DummyActivity extends Activity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Finishing inside onCreate means this activity never draws anything.
    finish();
  }
}
