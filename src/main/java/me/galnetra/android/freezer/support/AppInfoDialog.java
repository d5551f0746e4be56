/*
 * Shows a dialog for one app item: its icon, label, package and version, plus status rows and
 * buttons to uninstall, manage services, force-stop, launch or close. The item arrives through the
 * fragment arguments and is read back in onCreate. onCreateView fills the static header, and each
 * onResume starts refreshInfo, which gathers enabled state, running state, memory and data size on
 * an IO thread, shows them on the main thread, then counts services on IO again before showing
 * that count. Refreshes are collected so dismissing the dialog cancels any still in flight, and
 * optional listeners report dismissal and uninstall to the caller.
 */
package me.galnetra.android.freezer.support;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.orhanobut.logger.Logger;

import me.galnetra.android.freezer.core.AppPolicyHelper;
import me.galnetra.android.freezer.core.AppState;
import me.galnetra.android.freezer.data.AppItem;
import me.galnetra.android.freezer.edit.ServiceManageActivity;
import me.galnetra.android.samsungevil.R;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * This dialog will show application basic information, and action buttons.
 */

public class AppInfoDialog extends DialogFragment {
  /**
   * Optional; told the package ID right after an uninstall is requested from the dialog.
   */
  private PackageRemovedListener mUninstallListener;
  private DialogInterface.OnDismissListener mDismissListener;
  /**
   * Set in onActivityCreated and used by the status helpers and by the force-stop and run actions;
   * onResume, which starts the first refresh, comes after it in the fragment lifecycle.
   */
  private FragmentActivity hostActivity;

  /**
   * Holds the formatted strings of one refresh as it moves between threads; the service count is
   * filled in a later step than the other four values.
   */
  private static class InfoSnapshot {
    String status;
    String runningStatus;
    String ramSize;
    String storageSize;
    String serviceCount;
  }

  @BindView(R.id.menu_icon)
  ImageView mIcon;

  @BindView(R.id.menu_app_name)
  TextView mName;

  @BindView(R.id.menu_app_package)
  TextView mPackage;

  @BindView(R.id.menu_app_version)
  TextView mVersion;

  @BindView(R.id.menu_action_service)
  View mActionService;

  @BindView(R.id.menu_action_status)
  View mActionStatus;

  @BindView(R.id.menu_action_running_status)
  View mActionRunning;

  @BindView(R.id.menu_action_ram_size)
  View mActionRamSize;

  @BindView(R.id.menu_action_store)
  View mActionStorage;

  @BindView(R.id.value_status)
  TextView mValueStatus;

  @BindView(R.id.value_service_count)
  TextView mValueService;

  @BindView(R.id.value_running_status)
  TextView mValueRunningStatus;

  @BindView(R.id.value_ram_size)
  TextView mValueRamSize;

  @BindView(R.id.value_total_storage)
  TextView mValueStorage;

  @BindView(R.id.action_run)
  TextView mRun;

  /**
   * Created in onCreate and cleared on dismiss, which unsubscribes every refresh that has not
   * finished yet.
   */
  private CompositeSubscription subscriptions;

  /**
   * Read from the arguments in onCreate and may stay null when none were set; then the header
   * stays empty, clicks do nothing and a refresh emits nothing.
   */
  AppItem appItem;

  /**
   * The item goes into the arguments bundle rather than a field so the framework can hand it back
   * when it recreates the fragment.
   */
  public static AppInfoDialog newInstance(AppItem appItem) {
    AppInfoDialog appInfoDialog = new AppInfoDialog();
    Bundle args = new Bundle();
    args.putParcelable("KEY_APP_ITEM", appItem);
    appInfoDialog.setArguments(args);

    return appInfoDialog;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Bundle bundle = getArguments();
    if (bundle != null) {
      appItem = bundle.getParcelable("KEY_APP_ITEM");
    }
    subscriptions = new CompositeSubscription();
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    Dialog dialog = super.onCreateDialog(savedInstanceState);
    // A window feature must be requested before the dialog content is set, so this runs on the
    // fresh dialog before it is returned.
    dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    return dialog;
  }

  /**
   * Stopping the refreshes here keeps late background results from being delivered to the views of
   * a dismissed dialog.
   */
  @Override public void onDismiss(DialogInterface dialog) {
    super.onDismiss(dialog);
    if (mDismissListener != null) {
      mDismissListener.onDismiss(dialog);
    }
    subscriptions.clear();
  }

  @Override public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    hostActivity = getActivity();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.info_context_menu, container, false);

    ButterKnife.bind(this, rootView);

    if (appItem != null) {
      AppIconLoader.loadIcon(mIcon, appItem);
      mName.setText(appItem.getLabel());
      // The package info is fetched once and cached on the item, so a later open of the same item
      // skips the lookup; if the package is gone, the version line is left blank.
      if (appItem.getInfo() == null) {
        try {
          PackageInfo packageInfo = getContext().getPackageManager().getPackageInfo(appItem.getPackageid(), PackageManager.GET_META_DATA);
          appItem.setInfo(packageInfo);
        } catch (PackageManager.NameNotFoundException e) {
          e.printStackTrace();
        }
      }
      if (appItem.getInfo() != null) {
        mVersion.setText(appItem.getInfo().versionName);
      }
      mPackage.setText(appItem.getPackageid());
      // A disabled app's label uses the disabled text color; any other state gets the enabled
      // color.
      if (AppPolicyHelper.getAppState(getContext(), appItem.getPackageid()) == AppState.DISABLED) {
        mName.setTextColor(ContextCompat.getColor(getContext(), R.color.disabled_text));
      } else {
        mName.setTextColor(ContextCompat.getColor(getContext(), R.color.enabled_text));
      }
    }

    return rootView;
  }

  @Override public void onResume() {
    super.onResume();
    // Runs on every resume, so returning from the service manager or the launched app shows fresh
    // values.
    refreshInfo();
  }

  public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
    mDismissListener = listener;
  }

  public void setUninstallListener(PackageRemovedListener removedListener) {
    mUninstallListener = removedListener;
  }

  @OnClick({R.id.menu_action_uninstall, R.id.value_service_manage, R.id.value_force_stop,
      R.id.action_cancel, R.id.action_run})
  void onActionClicked(View view) {
    if (appItem == null) {
      return;
    }
    switch (view.getId()) {
      case R.id.menu_action_uninstall:
        // The listener is called and the dialog dismissed as soon as uninstallApp returns; no
        // result of that call is checked.
        AppPolicyHelper.uninstallApp(getActivity(), appItem);
        if (mUninstallListener != null) {
          mUninstallListener.onPackageRemoved(appItem.getPackageid());
        }
        dismiss();
        break;
      case R.id.value_service_manage:
        ServiceManageActivity.start(getActivity(), appItem);
        break;

      case R.id.value_force_stop:
        // Only a successful stop refreshes the rows and shows the toast; a false result leaves the
        // dialog unchanged.
        if (AppPolicyHelper.stopApp(hostActivity, appItem.getPackageid())) {
          refreshInfo();
            Toast.makeText(hostActivity.getApplicationContext(), R.string.force_stop_successfully,
                    Toast.LENGTH_SHORT)
                    .show();
        }
        break;

      case R.id.action_run:
        // The run button view is handed over as the origin of the launch animation.
        AppPolicyHelper.launchAppAnimated(hostActivity, appItem, mRun);
        break;

      case R.id.action_cancel:
        // Allowing state loss lets cancel close the dialog even after the host has saved its
        // state, where a plain dismiss would throw.
        this.dismissAllowingStateLoss();
    }
  }

  /**
   * Loads the status values in the background and shows them, then loads and shows the service count.
   */
  private void refreshInfo() {
    // observeOn switches threads between steps: the four status values are computed on IO, written
    // to the views on the main thread, the service count is computed back on IO, and its text is
    // set on the main thread in onNext.
    subscriptions.add(Observable.create(new Observable.OnSubscribe<InfoSnapshot>() {
      @Override
      public void call(Subscriber<? super InfoSnapshot> subscriber) {
        InfoSnapshot snapshot = new InfoSnapshot();
        // With no item, the stream completes without a value, so none of the later steps runs and
        // no view is touched.
        if (appItem == null) {
          subscriber.onCompleted();
          return;
        }
        snapshot.status = getEnabledStatus();
        snapshot.runningStatus = getRunningStatus();
        snapshot.ramSize = getRamSize();
        snapshot.storageSize = getStorageSize();
        subscriber.onNext(snapshot);
        subscriber.onCompleted();
      }
    }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).map(new Func1<InfoSnapshot, InfoSnapshot>() {
      @Override
      public InfoSnapshot call(InfoSnapshot infoSnapshot) {
        mValueStatus.setText(infoSnapshot.status);
        mValueRunningStatus.setText(infoSnapshot.runningStatus);
        mValueRamSize.setText(infoSnapshot.ramSize);
        mValueStorage.setText(infoSnapshot.storageSize);
        return infoSnapshot;
      }
    }).observeOn(Schedulers.io()).map(new Func1<InfoSnapshot, InfoSnapshot>() {
      @Override
      public InfoSnapshot call(InfoSnapshot infoSnapshot) {
        infoSnapshot.serviceCount = getServiceCountText();
        return infoSnapshot;
      }
    }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<InfoSnapshot>() {
      @Override
      public void onCompleted() {

      }

      @Override
      public void onError(Throwable e) {
        // An exception in any step ends the chain here: it is logged and reported as a custom
        // analytics event, and the rows keep whatever text they had.
        Logger.e(e, "updateInfo error");
        Answers.getInstance()
            .logCustom(new CustomEvent("AppInfoError").putCustomAttribute("error", e.toString()));
      }

      @Override
      public void onNext(InfoSnapshot infoSnapshot) {
        mValueService.setText(infoSnapshot.serviceCount);
      }
    }));
  }

  /**
   * The size comes back in bytes and is formatted into a short readable string for the device's
   * locale.
   */
  private String getStorageSize() {
    long sizeValue = AppPolicyHelper.getAppDataSize(hostActivity, appItem.getPackageid());
    return Formatter.formatShortFileSize(hostActivity, sizeValue);
  }

  /**
   * Same formatting as the storage size, applied to the memory use reported for the package.
   */
  private String getRamSize() {
    long sizeValue = AppPolicyHelper.getAppMemoryUsage(hostActivity, appItem.getPackageid());
    return Formatter.formatShortFileSize(hostActivity, sizeValue);
  }

  private String getRunningStatus() {
    return (AppPolicyHelper.isAppRunning(hostActivity, appItem.getPackageid())) ? getString(R.string.running)
        : getString(R.string.not_running);
  }

  /**
   * Counts enabled services against all declared services; for example, 3 declared with 2 enabled
   * gives "2/3". A package with no services gives "0/0", and so does a package that can no longer
   * be found.
   */
  private String getServiceCountText() {
    String serviceCountText = "0/0";
    PackageManager packageManager = getActivity().getPackageManager();
    try {
      int count = 0;
      ServiceInfo[] services = packageManager.getPackageInfo(appItem.getPackageid(),
          PackageManager.GET_SERVICES).services;
      int serviceCount = services == null ? 0 : services.length;
      for (int i = 0; i < serviceCount; i++) {
        ServiceInfo info = services[i];
        if (AppPolicyHelper.isComponentEnabled(getActivity(), appItem.getPackageid(), info.name)) {
          count++;
        }
      }
      serviceCountText = count + "/" + serviceCount;
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
    return serviceCountText;
  }

  /**
   * Only the ENABLED state shows as enabled; every other state reads as disabled.
   */
  private String getEnabledStatus() {
    return (AppPolicyHelper.getAppState(hostActivity, appItem.getPackageid()) == AppState.ENABLED) ? getString(
        R.string.enabled)
        : getString(
            R.string.disabled);
  }

  /**
   * Lets the caller drop the app from its own list once the dialog has asked for its removal.
   */
  public interface PackageRemovedListener {
    void onPackageRemoved(String pkgId);
  }
}
