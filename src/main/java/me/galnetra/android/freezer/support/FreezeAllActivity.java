package me.galnetra.android.freezer.support;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import me.galnetra.android.freezer.core.CoreService;

/**
 * Target of the "one-click freeze" shortcut: starts a freeze-all and finishes, with no UI.
 */
public class FreezeAllActivity extends AppCompatActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The application context is passed because this activity finishes on the very next line.
    CoreService.startFreezeAll(getApplicationContext());
    finish();
  }
}
