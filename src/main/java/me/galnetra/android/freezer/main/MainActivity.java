/*
 * Main screen that gates access on a stored license, starts CoreService and hosts MainFragment
 * with its MainPresenter. onCreate sends a user with no key and no activation to EnterKeyActivity.
 * Otherwise it asks AppPolicyHelper to activate the stored key and registers three receivers: the
 * license status result, an app status update and a freeze-all finish. App status updates reload
 * the presenter at once while the activity is resumed, and are otherwise deferred through
 * pendingUpdate until onResume. onDestroy unregisters the receivers and destroys the presenter.
 */
package me.galnetra.android.freezer.main;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.widget.Toast;

import com.orhanobut.logger.Logger;

import me.galnetra.android.freezer.BillingActivity;
import me.galnetra.android.freezer.EnterKeyActivity;
import me.galnetra.android.freezer.core.AppPolicyHelper;
import me.galnetra.android.freezer.core.CoreService;
import me.galnetra.android.freezer.support.DummyActivity;
import me.galnetra.android.freezer.util.Prefs;
import me.galnetra.android.samsungevil.R;

public class MainActivity extends BillingActivity {

    private MainPresenter presenter;

    private ProgressDialog progressDialog;


    /**
     * Set when an app status broadcast arrives while the activity is not resumed or has no
     * presenter. onResume then does one reload and clears it, so several broadcasts while paused
     * collapse into a single reload.
     */
    private boolean pendingUpdate;
    /**
     * True between onResume and onPause; UpdateAppsReceiver reads it to choose between reloading
     * now and deferring.
     */
    private boolean resumed;

    UpdateAppsReceiver updateAppsReceiver;
    FreezeFinishReceiver freezeFinishReceiver;
    private MainFragment mainFragment;

    /**
     * Handles the license status broadcast registered in onCreate. It first dismisses the
     * activation progress dialog; then code 0 records activation in Prefs, and each other listed
     * code shows its matching toast.
     */
    BroadcastReceiver licenseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Received license activation result
            int errorCode = intent.getIntExtra("edm.intent.extra.license.errorcode",
                    -1);
            Logger.d(errorCode);

            // progressDialog is only created when the app was not yet activated, so it can be null
            // here.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            // A missing error code extra reads as -1, which reaches the default branch, so only
            // the dialog dismissal above happens.
            switch (errorCode) {
                case 0:
                    Prefs.setKnoxActivated(MainActivity.this, true);
                    break;
                case 601:
                    // User pressed cancel in license agreement screen
                    Toast.makeText(getApplicationContext(), R.string.user_disagree, Toast.LENGTH_SHORT).show();
                    break;
                case 501:
                    Toast.makeText(getApplicationContext(), R.string.network_disconnected, Toast.LENGTH_SHORT).show();
                    break;
                case 201:
                    Toast.makeText(getApplicationContext(), R.string.invalid_licence, Toast.LENGTH_SHORT).show();
                    break;
                case 204:
                    Toast.makeText(getApplicationContext(), R.string.invalid_package, Toast.LENGTH_SHORT).show();
                    break;
                case 203:
                    Toast.makeText(getApplicationContext(), R.string.licence_terminated, Toast.LENGTH_SHORT).show();
                    break;
                case 102:
                    Toast.makeText(getApplicationContext(), R.string.unknown_error, Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    };


    /**
     * Plain launcher with no extras or flags.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        context.startActivity(intent);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Logger.d("ConfigurationsChanged");
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // After the default back handling, DummyActivity is started and this activity is finished.
        startActivity(new Intent(this, DummyActivity.class));
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // CoreService is started on every resume; starting a service that is already running
        // delivers another start request rather than creating a second instance.
        startService(new Intent(this, CoreService.class));
        // Same gate as onCreate: with no stored key and no activation, the user is sent to
        // EnterKeyActivity. There is no return here, so the pending update check below still runs.
        if (TextUtils.isEmpty(Prefs.getLicenseKey(this)) && !Prefs.isActivated(this)) {
            EnterKeyActivity.start(this);
            finish();
        }
        // Applies a reload deferred by UpdateAppsReceiver while the activity was not resumed, with
        // first load switched off as the receiver does.
        if (pendingUpdate) {
            presenter.setFirstLoad(false);
            presenter.reload();
            pendingUpdate = false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The receivers are built before the license check, so they exist even after the early
        // return. In that case onDestroy's unregister calls fail and are only logged.
        updateAppsReceiver = new UpdateAppsReceiver();
        freezeFinishReceiver = new FreezeFinishReceiver();
        setupToolbar();

        if (TextUtils.isEmpty(Prefs.getLicenseKey(this)) && !Prefs.isActivated(this)) {
            EnterKeyActivity.start(this);
            finish();
            return;
        }
        try {
            // The progress dialog is indeterminate and cancelable, and is only shown when not yet
            // activated. Activation is requested in both cases, and licenseReceiver dismisses the
            // dialog when the result arrives.
            if (!Prefs.isActivated(this)) {
                progressDialog = ProgressDialog.show(
                        this,
                        getString(R.string.activating),
                        getString(R.string.processing),
                        true, true);
            }
            AppPolicyHelper.activateLicense(getApplicationContext(), Prefs.getLicenseKey(this));
        } catch (Throwable t) {
            Prefs.setKnoxAvailable(this, false);
        }


        // Registered without a Handler, so onReceive runs on the main thread, the same thread that
        // touches the presenter elsewhere.
        IntentFilter intentFilter = new IntentFilter("me.galnetra.android.samsungevil.ACTION_UPDATE_APPS_STATUS");
        this.registerReceiver(updateAppsReceiver, intentFilter);

        IntentFilter freezeFinishFilter = new IntentFilter("me.galnetra.android.samsungevil.ACTION_FREEZE_ALL_FINISH");
        this.registerReceiver(freezeFinishReceiver, freezeFinishFilter);

        IntentFilter licenseFilter = new IntentFilter("edm.intent.action.license.status");
        registerReceiver(licenseReceiver, licenseFilter);

        // A fragment already in content_frame means the activity is being recreated, for example
        // after rotation. The existing instance is then reused instead of stacking a second one.
        FragmentManager manager = getSupportFragmentManager();
        if (manager.findFragmentById(R.id.content_frame) == null) {
            mainFragment = MainFragment.newInstance(this);
            replaceFragment(getSupportFragmentManager(), mainFragment, R.id.content_frame);
            presenter = new MainPresenter(mainFragment);
        } else {
            mainFragment = (MainFragment) manager.findFragmentById(R.id.content_frame);
            // If the recreated fragment holds no presenter, a new one is built; otherwise the
            // existing presenter is reused and first load is switched off.
            if (mainFragment.getPresenter() == null) {
                presenter = new MainPresenter(mainFragment);
            } else {
                // presenter already created, screen rotated
                presenter = (MainPresenter) mainFragment.getPresenter();
                presenter.setFirstLoad(false);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Checked on each start, after onCreate may have cleared the flag.
        if (!Prefs.isKnoxAvailable(this)) showSamsungDeviceRequiredDialog();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering a receiver that was never registered, as after onCreate's early return,
        // throws IllegalArgumentException, which is only logged. freezeFinishReceiver has its own
        // try, so a failure above does not skip it.
        try {
            unregisterReceiver(licenseReceiver);
            unregisterReceiver(updateAppsReceiver);
        } catch (Exception e) {
            Logger.e(e.toString());
        }
        try {
            unregisterReceiver(freezeFinishReceiver);
        } catch (Exception e) {
            Logger.e(e.toString());
        }

        // presenter is null when onCreate returned early.
        if (presenter != null) {
            presenter.destroy();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 only logs the result. Request code 824 with RESULT_OK tells the presenter
        // an app was uninstalled. Any other code goes to BillingActivity.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                Logger.d("Request admin successful!", new Object[0]);
            } else if (resultCode == RESULT_CANCELED) {
                Logger.d("Request admin canceled!", new Object[0]);
            }
        } else if (requestCode == 824) {
            if (resultCode == RESULT_OK) {
                Logger.d("Uninstall success", new Object[0]);
                if (presenter != null) {
                    presenter.onAppUninstalled();
                }
            } else if (resultCode == RESULT_CANCELED) {
                Logger.d("Request admin canceled!", new Object[0]);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    /**
     * Builds a dialog whose only button is Exit. Both the button and any other dismissal finish
     * the activity, so the main screen cannot stay open while the flag is false.
     */
    private void showSamsungDeviceRequiredDialog() {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.samsung_device_required)
                .setMessage(R.string.only_work_for_samsung)
                .setPositiveButton(R.string.exit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        finish();
                    }
                })
                .create();

        dialog.show();
        // Attached after show(); it still fires on any later dismissal, including back or a touch
        // outside.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                finish();
            }
        });
    }

    /**
     * Reloads the list immediately only while resumed with a presenter; otherwise it sets
     * pendingUpdate so onResume does the reload.
     */
    private class UpdateAppsReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("me.galnetra.android.samsungevil.ACTION_UPDATE_APPS_STATUS".equals(intent.getAction())) {
                if (resumed && presenter != null) {
                    presenter.setFirstLoad(false);
                    presenter.reload();
                    pendingUpdate = false;
                } else {
                    pendingUpdate = true;
                }
            }
        }
    }

    /**
     * Forwards the freeze-all finish broadcast to the presenter when one exists; a broadcast
     * arriving with no presenter is dropped.
     */
    private class FreezeFinishReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("me.galnetra.android.samsungevil.ACTION_FREEZE_ALL_FINISH".equals(intent.getAction())) {
                if (presenter != null) {
                    presenter.onFreezeAllFinished();
                }
            }
        }
    }
}
