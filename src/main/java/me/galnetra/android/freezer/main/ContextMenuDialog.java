/*
 * Shows a title-less popup menu for one app entry, which newInstance stores in the argument bundle
 * and onCreate reads back. onCreateView fills the header with icon, label, package id and version,
 * and picks the freeze and hide labels from the app's current state. Every action row routes to
 * onActionClicked, which switches on the clicked view's id to freeze or unfreeze, launch,
 * uninstall, open store or settings pages, add a shortcut, toggle hiding, open the detail dialog
 * or reset the item. A dismiss listener and a presenter for removal callbacks are set through
 * setters, not through the arguments.
 */
package me.galnetra.android.freezer.main;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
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

import me.galnetra.android.freezer.core.AppPolicyHelper;
import me.galnetra.android.freezer.core.AppState;
import me.galnetra.android.freezer.data.AppItem;
import me.galnetra.android.freezer.data.PackagesDataSource;
import me.galnetra.android.freezer.pattern.PatternLock;
import me.galnetra.android.freezer.util.AppUtils;
import me.galnetra.android.freezer.util.Prefs;
import me.galnetra.android.freezer.settings.UpgradeDialog;
import me.galnetra.android.freezer.support.AppIconLoader;
import me.galnetra.android.freezer.support.AppInfoDialog;
import me.galnetra.android.samsungevil.R;

public class ContextMenuDialog extends DialogFragment {

    /**
     * Assigned by the binding that ButterKnife.bind creates in onCreateView; these fields are null
     * before that call and after the binding is unbound.
     */
    @BindView(R.id.menu_icon) ImageView mIcon;
    @BindView(R.id.menu_app_name) TextView mName;
    @BindView(R.id.menu_app_package) TextView mPackage;
    @BindView(R.id.menu_action_run) View mRun;
    @BindView(R.id.menu_action_freeze_unfreeze) View mFreezeUnfreeze;
    @BindView(R.id.menu_action_uninstall) View mUninstall;
    @BindView(R.id.text_freeze) TextView mFreezeTV;
    @BindView(R.id.text_hide) TextView mHideTV;
    @BindView(R.id.menu_app_version) TextView mVersion;


    /**
     * The item goes into the argument bundle under KEY_APP_ITEM, the same key onCreate reads it
     * back from.
     */
    public static ContextMenuDialog newInstance(AppItem appItem) {
        ContextMenuDialog dialog = new ContextMenuDialog();
        Bundle args = new Bundle();
        args.putParcelable("KEY_APP_ITEM", appItem);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Optional; onDismiss forwards to it only when it has been set.
     */
    private DialogInterface.OnDismissListener dismissListener;
    /**
     * Stays null when the fragment has no arguments; onCreateView and onActionClicked both check
     * it before any use.
     */
    AppItem appItem;
    /**
     * Receives the package id after an uninstall request, or when the detail dialog reports a
     * removal.
     */
    private MainContract.MainPresenter uninstallListener;

    /**
     * Without arguments appItem stays null, and the inflated layout is returned without being
     * filled.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            appItem = arguments.getParcelable("KEY_APP_ITEM");
        }
    }

    @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Removes the title bar so only the inflated layout is shown; requestFeature must run
        // before the dialog's content view is set, so it happens here on the freshly created
        // dialog.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override public void onDismiss(DialogInterface dialog) {
        // The fragment's own dismissal handling runs first, then the same DialogInterface is
        // passed to the external listener.
        super.onDismiss(dialog);
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.main_context_menu, container, false);
        // Binding has to come before any use of the view fields below.
        ButterKnife.bind(this, view);

        if(appItem!=null) {
            AppIconLoader.loadIcon(mIcon, appItem);
            mName.setText(appItem.getLabel());
            // Package info is fetched only when the item has none, then cached on the item; if the
            // package is not found, the exception is printed and the version text is left unset.
            if (appItem.getInfo() == null) {
                try {
                    PackageInfo info = getContext().getPackageManager().getPackageInfo(appItem.getPackageid(), PackageManager.GET_META_DATA);
                    appItem.setInfo(info);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
            if (appItem.getInfo() != null) {
                mVersion.setText(appItem.getInfo().versionName);
            }
            mPackage.setText(appItem.getPackageid());
            // The live system state decides the label: a DISABLED app offers unfreeze and shows
            // its name in the disabled colour, and any other state offers freeze.
            AppState state = AppPolicyHelper.getAppState(getContext(), appItem.getPackageid());
            if (state == AppState.DISABLED) {
                mFreezeTV.setText(R.string.unfreeze);
                mName.setTextColor(ContextCompat.getColor(getContext(), R.color.disabled_text));
            } else {
                mFreezeTV.setText(R.string.freeze);
                mName.setTextColor(ContextCompat.getColor(getContext(), R.color.enabled_text));
            }
            // A hide value of 0 offers hiding, with the label chosen by Prefs.isNightMode; any
            // other value offers to stop hiding.
            if(appItem.getHide()==0){
                if(!Prefs.isNightMode(getContext())) {
                    mHideTV.setText(R.string.hide_premium);
                }else{
                    mHideTV.setText(R.string.hide);
                }
            }else{
                mHideTV.setText(R.string.dont_hide);
            }
        }
        return view;
    }

    public void setDismissListener(DialogInterface.OnDismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    public void setUninstallListener(MainContract.MainPresenter listener) {
        this.uninstallListener = listener;
    }

    /**
     * One handler serves all nine action views, telling them apart by id; when appItem is null a
     * click does nothing.
     */
    @OnClick({R.id.menu_action_uninstall, R.id.menu_action_add_shortcut, R.id.menu_action_store, R.id.menu_action_run, R.id.menu_action_app_info,
            R.id.menu_action_freeze_unfreeze, R.id.menu_action_hide, R.id.menu_action_remove, R.id.menu_action_advanced})
    void onActionClicked(final View view) {
        if (appItem != null) {
            switch (view.getId()) {
                case R.id.menu_action_freeze_unfreeze:

                    // The state is read again at click time instead of trusting the label. The
                    // state returned by enableSelf or disableSelf decides success, and only on
                    // success is the data source refreshed and the label flipped. The menu closes
                    // in both cases.
                    if (AppPolicyHelper.getAppState(getContext(), appItem.getPackageid()) == AppState.DISABLED) {
                        if (appItem.enableSelf(getContext()) == AppState.ENABLED) {
                            String unfreezeSuccess = String.format(getString(R.string.unfreeze_success), appItem.getLabel());
                            Toast.makeText(getContext().getApplicationContext(), unfreezeSuccess, Toast.LENGTH_SHORT).show();
                            PackagesDataSource.getInstance().updatePackage(appItem.getPackageid());
                            mFreezeTV.setText(R.string.freeze);
                        } else {
                            Toast.makeText(getContext().getApplicationContext(), R.string.unfreeze_failed, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        if (appItem.disableSelf(getContext()) == AppState.DISABLED) {
                            String freezeSuccess = String.format(getString(R.string.freeze_success), appItem.getLabel());
                            Toast.makeText(getContext().getApplicationContext(), freezeSuccess, Toast.LENGTH_SHORT).show();
                            PackagesDataSource.getInstance().updatePackage(appItem.getPackageid());
                            mFreezeTV.setText(R.string.unfreeze);
                        } else {
                            Toast.makeText(getContext().getApplicationContext(), R.string.freeze_failed, Toast.LENGTH_SHORT).show();
                        }
                    }
                    dismiss();
                    break;
                case R.id.menu_action_run:
                    AppPolicyHelper.launchAppAnimated(getContext(), appItem, mRun);
                    dismiss();
                    break;
                case R.id.menu_action_uninstall:
                    // The presenter is told right after uninstallApp returns.
                    AppPolicyHelper.uninstallApp(getActivity(), appItem);
                    if (uninstallListener != null) {
                        uninstallListener.onPackageRemoved(appItem.getPackageid());
                    }
                    dismiss();
                    break;
                case R.id.menu_action_store:
                    AppPolicyHelper.openMarketPage(getContext(), appItem.getPackageid());
                    dismiss();
                    break;
                // This is the only action that leaves the menu open.
                case R.id.menu_action_app_info:
                    AppPolicyHelper.openAppDetailsSettings(getContext(), appItem.getPackageid());
                    break;
                case R.id.menu_action_add_shortcut:
                    addShortcut();
                    dismiss();
                    break;
                case R.id.menu_action_hide:
                    // Hiding is gated and unhiding is not. When Prefs.isNightMode is false, the
                    // menu closes and the upgrade dialog opens. When it is true but no pattern is
                    // set, an alert asks for one. In both cases the method returns before the flag
                    // changes.
                    if(appItem.getHide()==0){//will hide
                        if(Prefs.isNightMode(getContext())){
                            if(!PatternLock.isPatternSet(getContext())){
                                // Either button of this alert also dismisses the menu; the
                                // positive one first opens the pattern setup.
                                new AlertDialog.Builder(getActivity())
                                        .setTitle(R.string.pattern_need)
                                        .setMessage(R.string.pattern_need_message)
                                        .setPositiveButton(R.string.set_now, new DialogInterface.OnClickListener() {
                                            @Override public void onClick(DialogInterface dialog, int which) {
                                                PatternLock.openSetPattern(getContext());
                                                dialog.cancel();
                                                dismiss();
                                            }
                                        })
                                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                            @Override public void onClick(DialogInterface dialog, int which) {
                                                dialog.cancel();
                                                dismiss();
                                            }
                                        }).create().show();
                                return;
                            }
                        }else{
                            dismiss();
                            UpgradeDialog.showDialog(getFragmentManager());
                            return;
                        }
                    }
                    // toggles the hide flag between 0 and 1
                    appItem.setHide(1-appItem.getHide());
                    // For example, a hide value of 1 becomes 1 - 1 = 0, which shows the app again,
                    // and save stores the new value.
                    appItem.save();
                    dismiss();
                    break;
                case R.id.menu_action_advanced: {
                    // Opens the detail dialog for the same item and relays its removal callback to
                    // this menu's presenter. The menu then closes with dismissAllowingStateLoss,
                    // which does not throw if the host's state is already saved.
                    FragmentManager fragmentManager = getFragmentManager();
                    AppInfoDialog dialog = AppInfoDialog.newInstance(appItem);
                    dialog.setUninstallListener(new AppInfoDialog.PackageRemovedListener() {
                        @Override public void onPackageRemoved(String packageid) {
                            // uninstallListener is read when the callback fires, not when it is
                            // registered.
                            uninstallListener.onPackageRemoved(packageid);
                        }
                    });
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override public void onDismiss(DialogInterface dialog) {
                        }
                    });
                    dialog.show(fragmentManager, "fragment_app_info");
                    dismissAllowingStateLoss();
                    break;
                }case R.id.menu_action_remove:{
                    // Resets the entry: the package is re-enabled, the state is set to NORMAL and
                    // the item is saved, without checking the state enableSelf returns.
                    appItem.enableSelf(getContext());
                    appItem.setState(AppItem.State.NORMAL);
                    appItem.save();
                    dismiss();
                }
            }
        }
    }

    private void addShortcut() {
        // The application context is passed instead of the fragment's context.
        AppUtils.addShortcut(getContext().getApplicationContext(), appItem);
    }
}
