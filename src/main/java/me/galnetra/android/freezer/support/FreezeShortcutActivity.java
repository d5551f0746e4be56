/*
 * Answers a launcher's create-shortcut request with the freeze-all intent as the shortcut result;
 * started with any other action, it closes without setting a result.
 */
package me.galnetra.android.freezer.support;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.orhanobut.logger.Logger;

import me.galnetra.android.freezer.util.AppUtils;

public class FreezeShortcutActivity extends AppCompatActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Logger.d("Create shortcut");
    Intent intent = getIntent();
    if (Intent.ACTION_CREATE_SHORTCUT.equals(intent.getAction())) {
      setResult(RESULT_OK, AppUtils.buildFreezeAllIntent(this));
      finish();
    } else {
      finish();
    }
  }
}
