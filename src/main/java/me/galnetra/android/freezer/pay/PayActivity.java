/*
 * Starts a payment tied to the hashed device id and lets the user ask about it again later. The
 * pay button hands the device id to PayPermissionHelper, which also receives the permission
 * results. The rationale, denied and never-ask methods only show a dialog or set status text. The
 * second pay handler selects mAli and calls performStorageAction directly. The order id from the
 * payment callback is kept so that queryOrder can ask again. A success from either path runs
 * onPaid.
 */
package me.galnetra.android.freezer.pay;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import c.b.BP;
import permissions.dispatcher.GrantableRequest;

import me.galnetra.android.freezer.core.AppPolicyHelper;
import me.galnetra.android.freezer.event.ProStateEvent;
import me.galnetra.android.freezer.support.EventBus;
import me.galnetra.android.freezer.util.Prefs;
import me.galnetra.android.samsungevil.R;

/**
 * Pays for pro through Bmob pay with WeChat or Alipay. Only a paid answer of the payment service
 * turns pro on.
 */
public class PayActivity extends AppCompatActivity {

  /**
   * Bound by ButterKnife in onCreate, so these views are null until then.
   */
  @BindView(R.id.pay_button) Button mPay;
  @BindView(R.id.device_id) TextView mDeviceId;
  @BindView(R.id.pay_status) TextView mPayStatus;
  @BindView(R.id.pay_query) Button mQuery;
  @BindView(R.id.method_wechat) TextView mWechat;
  @BindView(R.id.method_alipay) TextView mAli;

  /**
   * Set by the payment callback. It is null until a payment has reported an order, and queryOrder
   * passes it on as it is.
   */
  private String orderId;

  public static void start(Context context) {
    context.startActivity(new Intent(context, PayActivity.class));
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_pay);
    ButterKnife.bind(this);
    // The pay paths read the device id back from this view, so it must be set before any click.
    mDeviceId.setText(AppPolicyHelper.getHashedDeviceId(this));
    // mAli starts as the chosen method.
    setAliSelected();
  }

  /**
   * The payment service keeps its pay plugin on external storage, so storage access comes first.
   */
  @OnClick(R.id.pay_button) void pay(View view) {
    PayPermissionHelper.runWithStoragePermission(this, mDeviceId.getText().toString());
  }

  @OnClick(R.id.ali_pay) void pay() {
    setAliSelected();
    performStorageAction(mDeviceId.getText().toString());
  }

  /**
   * Pays with the chosen method. The order carries the device id that pro is bound to.
   */
  void performStorageAction(String deviceId) {
    mPayStatus.setText(R.string.pay_paying);
    // The third argument is mAli's selected state, so the method chosen in the two labels decides
    // the payment method. onOrderId keeps the id for queryOrder, and onFailure shows the given
    // reason in the status line.
    BP.pay(getString(R.string.pay_product), deviceId, mAli.isSelected(), new BP.PayListener() {
      @Override public void onOrderId(String id) {
        orderId = id;
      }

      @Override public void onSuccess() {
        onPaid();
      }

      @Override public void onFailure(String reason) {
        mPayStatus.setText(getString(R.string.pay_failed, reason));
      }
    });
  }

  @OnClick(R.id.pay_query) void queryOrder() {
    // Asks about the last order. A paid answer runs the same onPaid as a direct success; any other
    // answer shows the not-paid status.
    BP.query(orderId, new BP.QueryListener() {
      @Override public void onResult(boolean paid) {
        if (paid) {
          onPaid();
        } else {
          mPayStatus.setText(R.string.pay_not_paid);
        }
      }
    });
  }

  /**
   * The two method views act as a pair. Selecting one clears the other, so after onCreate exactly
   * one is selected.
   */
  @OnClick(R.id.method_wechat) void setWechatSelected() {
    mWechat.setSelected(true);
    mAli.setSelected(false);
  }

  @OnClick(R.id.method_alipay) void setAliSelected() {
    mAli.setSelected(true);
    mWechat.setSelected(false);
  }

  @OnClick(R.id.pay_uninstall_plugin) void uninstallPlugin() {
    AppPolicyHelper.uninstallPackage(this, BP.PLUGIN_PACKAGE);
  }

  /**
   * Copies the device id under the label device_id and confirms with a short toast on the
   * application context.
   */
  @OnClick(R.id.pay_copy) void copyDeviceId() {
    ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
    clipboard.setPrimaryClip(ClipData.newPlainText("device_id", mDeviceId.getText()));
    Toast.makeText(getApplicationContext(), R.string.device_id_copied, Toast.LENGTH_SHORT).show();
  }

  /**
   * proceed lets the pending permission request go on and cancel drops it.
   */
  void showStorageRationale(final GrantableRequest request) {
    new AlertDialog.Builder(this).setMessage(R.string.pay_storage_rationale)
        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface dialog, int which) {
            request.proceed();
          }
        })
        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface dialog, int which) {
            request.cancel();
          }
        })
        .show();
  }

  void onStorageDenied() {
    mPayStatus.setText(R.string.pay_storage_denied);
  }

  void onStorageNeverAskAgain() {
    mPayStatus.setText(R.string.pay_storage_never_ask);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Forwards the grant results so the helper can act on its own request.
    PayPermissionHelper.onRequestPermissionsResult(this, requestCode, grantResults);
  }

  /**
   * Only a paid answer of the payment service gets here.
   */
  private void onPaid() {
    // Sets the night-mode preference, then posts ProStateEvent so listeners can update. Success is
    // shown both in the status line and as a toast.
    Prefs.setNightMode(this, true);
    EventBus.getInstance().post(new ProStateEvent());
    mPayStatus.setText(R.string.purchase_success);
    Toast.makeText(getApplicationContext(), R.string.purchase_success, Toast.LENGTH_SHORT).show();
  }
}
