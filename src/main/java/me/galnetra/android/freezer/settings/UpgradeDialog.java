/*
 * Shows an upgrade offer in a dialog fragment with buy and restore-purchase actions. Its arguments
 * decide whether those buttons show, and restore is also hidden without Play services. Buying
 * passes through a confirmation alert, then either posts a RefreshEvent when Play services exist
 * or opens PayActivity. Restoring posts a RestoreEvent and closes the dialog.
 */
package me.galnetra.android.freezer.settings;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import me.galnetra.android.freezer.core.AppPolicyHelper;
import me.galnetra.android.freezer.event.RefreshEvent;
import me.galnetra.android.freezer.event.RestoreEvent;
import me.galnetra.android.freezer.pay.PayActivity;
import me.galnetra.android.samsungevil.R;
import me.galnetra.android.freezer.support.EventBus;

public class UpgradeDialog extends DialogFragment {

  @BindView(R.id.buy) Button mBuy;
  private DialogInterface.OnDismissListener dismissListener;

  /**
   * Defaults to true so both factories, including newInstance with its empty bundle, show the
   * buttons.
   */
  private boolean showButton = true;

  public static void showDialog(FragmentManager fragmentManager) {
    UpgradeDialog upgradeDialog = UpgradeDialog.newInstance();
    upgradeDialog.show(fragmentManager, "fragment_upgrade_dialog");
  }

  public static UpgradeDialog newInstance() {
    UpgradeDialog fragment = new UpgradeDialog();
    Bundle args = new Bundle();
    fragment.setArguments(args);
    return fragment;
  }

  public static UpgradeDialog newInstanceWithButton(boolean showButton) {
    UpgradeDialog fragment = new UpgradeDialog();
    Bundle args = new Bundle();
    args.putBoolean("ShowButton", showButton);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Bundle args = getArguments();
    if (args != null) {
      // A missing key yields true, matching the field default.
      showButton = args.getBoolean("ShowButton", true);
    }
  }

  @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
    Dialog dialog = super.onCreateDialog(savedInstanceState);
    Window window = dialog.getWindow();
    // requestFeature must run before the dialog gets its content, which is set later from the view
    // built in onCreateView.
    window.requestFeature(Window.FEATURE_NO_TITLE);

    return dialog;
  }

  @Override public void onDismiss(DialogInterface dialogInterface) {
    super.onDismiss(dialogInterface);
    // Passes the dismissal on to an optional listener after the fragment's own handling.
    if (dismissListener != null) {
      dismissListener.onDismiss(dialogInterface);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.upgrade_dialog, container, false);
    ButterKnife.bind(this, view);

    // Restore is hidden without Play services; when showButton is false the next block hides it
    // again along with buy, leaving no action buttons.
    if (!AppPolicyHelper.isPlayServicesAvailable(getActivity())) {
      view.findViewById(R.id.restore_purchase).setVisibility(View.GONE);
    }

    if (!showButton) {
      view.findViewById(R.id.restore_purchase).setVisibility(View.GONE);
      view.findViewById(R.id.buy).setVisibility(View.GONE);
    }

    return view;
  }

  /**
   * Both buttons share this handler and are told apart by view id; any other id does nothing.
   */
  @OnClick({ R.id.buy, R.id.restore_purchase }) void onActionClicked(View view) {
    switch (view.getId()) {
      case R.id.buy:
        showBuyWarning();
        break;
      case R.id.restore_purchase:
        EventBus.getInstance().post(new RestoreEvent());
        // Dismissed right after posting, so the restore result is handled by whatever subscribes
        // to RestoreEvent, not by this dialog.
        UpgradeDialog.this.dismiss();
        break;
    }
  }

  private void startPurchase() {
    // With Play services the purchase is left to the RefreshEvent subscriber and no PayActivity is
    // opened.
    if (AppPolicyHelper.isPlayServicesAvailable(getActivity())) {
      EventBus.getInstance().post(new RefreshEvent());
      return;
    }
    // build flavor compared against the Google Play flavor
    if (!"coolapk".equals("google")) {
      PayActivity.start(getActivity());
      return;
    }
    Toast.makeText(getContext().getApplicationContext(), R.string.google_play_need, Toast.LENGTH_SHORT)
        .show();
  }

  private void showBuyWarning() {
    new AlertDialog.Builder(getActivity()).setTitle(R.string.buy_warning_title)
        .setMessage(R.string.buy_warning_message)
        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface dialog, int which) {
            // The purchase starts before this dialog is dismissed, so getActivity is read while
            // the fragment is still attached.
            startPurchase();
            UpgradeDialog.this.dismiss();
          }
        })
        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface dialog, int which) {
            // Cancel closes only the warning alert and leaves the upgrade dialog open for another
            // choice.
            dialog.dismiss();
          }
        })
        .show();
  }
}
