/*
 * Shows a plain dialog while fingerprint authentication runs. Each onResume starts a new
 * authenticate call with the set crypto object and a new cancellation signal, and onPause cancels
 * it, so the sensor listens only while the fragment is resumed. Only a match is handled: failures
 * and errors leave the dialog open. On a match the listener is called if it is set, then the
 * dialog is dismissed with state loss allowed, since the callback may arrive after state has been
 * saved.
 */
package me.galnetra.android.freezer.main;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import me.galnetra.android.samsungevil.R;

/**
 * Asks for a fingerprint while it is shown and calls the success listener once one matches.
 */
@TargetApi(Build.VERSION_CODES.M)
public class FingerprintDialog extends DialogFragment {
  /**
   * May stay null, in which case authenticate runs with no crypto operation.
   */
  private FingerprintManager.CryptoObject cryptoObject;
  private SuccessListener successListener;
  private CancellationSignal cancellationSignal;

  public void setCryptoObject(FingerprintManager.CryptoObject cryptoObject) {
    this.cryptoObject = cryptoObject;
  }

  public void setSuccessListener(SuccessListener successListener) {
    this.successListener = successListener;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    return new AlertDialog.Builder(getActivity())
        .setTitle(R.string.fingerprint_title)
        .setMessage(R.string.fingerprint_hint)
        .setNegativeButton(R.string.cancel, null)
        .create();
  }

  @Override
  public void onResume() {
    super.onResume();
    // A new signal is needed on each resume, because a cancelled signal stays cancelled.
    cancellationSignal = new CancellationSignal();
    FingerprintManager manager =
        (FingerprintManager) getContext().getSystemService(Context.FINGERPRINT_SERVICE);
    manager.authenticate(cryptoObject, cancellationSignal, 0,
        new FingerprintManager.AuthenticationCallback() {
          @Override
          public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
            if (successListener != null) {
              successListener.onSuccess();
            }
            dismissAllowingStateLoss();
          }
        }, null);
  }

  @Override
  public void onPause() {
    super.onPause();
    // onPause always follows an onResume, so the signal created there is set here.
    cancellationSignal.cancel();
  }

  public interface SuccessListener {
    void onSuccess();
  }
}
