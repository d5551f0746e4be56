/*
 * Shows the upgrade_dialog layout as a full activity over BillingActivity, binding views with
 * ButterKnife only after setContentView has created them.
 */
package me.galnetra.android.freezer.settings;

import android.os.Bundle;

import butterknife.ButterKnife;

import me.galnetra.android.freezer.BillingActivity;
import me.galnetra.android.samsungevil.R;

public class UpgradeActivity extends BillingActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.upgrade_dialog);
        ButterKnife.bind(this);
    }
}
