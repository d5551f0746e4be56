package me.galnetra.android.freezer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import me.galnetra.android.freezer.main.MainActivity;
import me.galnetra.android.freezer.util.Prefs;
import me.galnetra.android.samsungevil.R;

/**
 * Asks for the Knox licence key. The key is only stored here; MainActivity sends it for
 * activation when it starts again.
 */
public class EnterKeyActivity extends AppCompatActivity {

    private EditText keyInput;

    public static void start(Context context) {
        context.startActivity(new Intent(context, EnterKeyActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enter_key);
        keyInput = (EditText) findViewById(R.id.licence_key);
        findViewById(R.id.save_key).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveKey();
            }
        });
    }

    private void saveKey() {
        String key = keyInput.getText().toString().trim();
        if (TextUtils.isEmpty(key)) {
            keyInput.setError(getString(R.string.enter_key_empty));
            return;
        }
        Prefs.setKnoxKey(this, key);
        MainActivity.start(this);
        finish();
    }
}
