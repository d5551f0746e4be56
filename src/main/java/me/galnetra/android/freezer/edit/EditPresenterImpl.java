/*
 * Loads installed apps, splits them into user and system lists, and writes the user's selection
 * back to storage, keeping the view in step through its loading, progress and saving callbacks.
 * loadApps fills the two lists on an IO thread and marks the presenter loaded; the view reads
 * those same list objects through getUserApps and getSystemApps and changes each item's state.
 * save checks the selection limit, then on an IO thread re-enables deselected apps that are
 * disabled and stores only changed or new records, reporting back on the main thread. Unless
 * Prefs.isNightMode is true, at most 50 user and 5 system apps are shown and may be active.
 */
package me.galnetra.android.freezer.edit;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.widget.Toast;

import com.orhanobut.logger.Logger;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import me.galnetra.android.freezer.util.Preconditions;
import me.galnetra.android.freezer.util.Prefs;
import me.galnetra.android.freezer.core.AppPolicyHelper;
import me.galnetra.android.freezer.core.AppState;
import me.galnetra.android.freezer.core.CoreService;
import me.galnetra.android.freezer.data.AppItem;
import me.galnetra.android.freezer.data.MyContentUtils;
import me.galnetra.android.freezer.data.PackagesDataSource;
import me.galnetra.android.freezer.settings.UpgradeDialog;
import me.galnetra.android.samsungevil.R;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class EditPresenterImpl implements EditContract.EditPresenter {

    private EditContract.EditView view;
    /**
     * Both lists are handed out by reference, so the items the view changes are the ones save
     * reads; they start empty and only loadApps fills them.
     */
    private List<AppItem> userApps = new ArrayList<>();
    private List<AppItem> systemApps = new ArrayList<>();
    /**
     * Set only after the first load finishes; nothing resets it.
     */
    private boolean loaded;
    /**
     * True from the start of save until the save stream completes or fails; read through isSaving.
     */
    private boolean saving;
    /**
     * Holds the load subscription so unsubscribe can cancel it; the save subscription is not added
     * here, so unsubscribe does not stop a running save.
     */
    private CompositeSubscription subscriptions = new CompositeSubscription();
    private PackagesDataSource dataSource = PackagesDataSource.getInstance();
    /**
     * Package used by removeApp; it must be set through setPackageName first.
     */
    private String packageName;

    /**
     * Registers itself with the view at construction, so the view can reach the presenter as soon
     * as this returns.
     */
    public EditPresenterImpl(EditContract.EditView view) {
        this.view = Preconditions.checkNotNull(view);
        this.view.setPresenter(this);
    }

    /**
     * Counts items whose state is ACTIVE; an empty list counts as 0 and so passes
     * checkSelectionLimit.
     */
    public static int countActive(List<AppItem> apps) {
        int count = 0;
        for (AppItem appItem : apps) {
            if (appItem.getState() == AppItem.State.ACTIVE) {
                count++;
            }
        }
        return count;
    }

    @Override
    public boolean isLoaded() {
        return loaded;
    }

    /**
     * The limit check runs first and, if it fails, shows the upgrade dialog and returns before
     * anything is written or the saving indicator appears.
     */
    @Override
    public void save() {
        if (!checkSelectionLimit()) {
            UpgradeDialog.showDialog(view.getBillingActivity().getSupportFragmentManager());
            return;
        }

        Prefs.saveTime(view.getContext());
        // System apps come first, then user apps; the loop below walks them in that order.
        final ArrayList<AppItem> allApps = new ArrayList<>();
        allApps.addAll(systemApps);
        allApps.addAll(userApps);
        final long currentTimeMillis = System.currentTimeMillis();
        view.showSaving();
        saving = true;
        // The stored records are read on the calling thread before the stream starts, then looked
        // up by package id inside it.
        final Map<String, AppItem> packagesMap = PackagesDataSource.listToMap(MyContentUtils.queryAllApps());
        Observable.create(new Observable.OnSubscribe<List<AppItem>>() {

            @Override
            public void call(Subscriber<? super List<AppItem>> subscriber) {
                List<AppItem> toSave = new ArrayList<>();
                for (AppItem appItem : allApps) {
                    if (appItem.getState() != AppItem.State.ACTIVE && AppPolicyHelper.getAppState(view.getContext(), appItem.getPackageid()) == AppState.DISABLED) {
                        // Apps no longer selected are enabled again.
                        appItem.enableSelf(view.getContext());
                    }
                    // If stored A is ACTIVE and the screen also shows A as ACTIVE, nothing is
                    // saved; if the states differ, the stored record takes the new state and is
                    // saved; a package with no stored record is saved as the item itself.
                    AppItem temp = packagesMap.get(appItem.getPackageid());
                    if (temp != null) {
                        if (temp.getState() != appItem.getState()) {
                            temp.setState(appItem.getState());
                            toSave.add(temp);
                        }
                    } else {
                        toSave.add(appItem);
                    }
                }
                // Only changed or new records reach bulkSave, so an unchanged selection writes an
                // empty list.
                MyContentUtils.bulkSave(AppItem.CONTENT_URI, AppItem.class, toSave);
                // The saved list is emitted, but onNext below ignores it; the follow-up work
                // happens in onCompleted.
                subscriber.onNext(toSave);
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<List<AppItem>>() {
                    @Override
                    public void onCompleted() {
                        // The saving flag is reset and the saving indicator hidden on both success
                        // and error paths. On error, onSaveFinished is not called.
                        saving = false;
                        view.hideSaving();
                        Logger.d("Save success in :" + (System.currentTimeMillis() - currentTimeMillis) + "ms", new Object[0]);
                        // If the view has no context any more, the locale and broadcast steps are
                        // skipped, but onSaveFinished still runs.
                        if (view.getContext() != null) {
                            Prefs.saveLocale(view.getContext());
                            CoreService.sendAppsStatusBroadcast(view.getContext());
                        }
                        view.onSaveFinished();
                    }

                    @Override
                    public void onError(Throwable e) {
                        Logger.e(e, "Save error");
                        Answers.getInstance().logCustom(new CustomEvent("Edit Save Error").putCustomAttribute("error", e.getMessage()));
                        saving = false;
                        view.hideSaving();
                    }

                    @Override
                    public void onNext(List<AppItem> appItems) {
                    }
                });
    }


    @Override
    public List<AppItem> getSystemApps() {
        return systemApps;
    }

    @Override
    public List<AppItem> getUserApps() {
        return userApps;
    }

    /**
     * Stores one item and then enables its package, both on the calling thread, unlike save which
     * works on an IO thread.
     */
    @Override
    public void saveApp(Context context, AppItem appItem) {
        appItem.save();
        AppPolicyHelper.enableApp(context, appItem.getPackageid());
    }

    /**
     * With 120 user apps and isNightMode false, type 0 gives min(120, 50) = 50; with 3 system apps
     * type 1 gives 3; any other type gives 0.
     */
    @Override
    public int getItemCount(int adapterViewType) {
        boolean unlocked = Prefs.isNightMode(view.getContext());
        int ret = 0;
        // Type 0 lists user apps, type 1 system apps; the free version shows at most 50 and 5.
        if (adapterViewType == 0) {
            ret = unlocked ? userApps.size() : Math.min(userApps.size(), 50);
        } else if (adapterViewType == 1) {
            ret = unlocked ? systemApps.size() : Math.min(systemApps.size(), 5);
        }
        return ret;
    }

    /**
     * Removes packageName from the data source and from whichever list holds it, then refreshes
     * the view.
     */
    public void removeApp() {
        dataSource.removeApp(packageName);
        for (AppItem appItem: systemApps) {
            if (appItem.getPackageid().equals(packageName)) {
                systemApps.remove(appItem);
                // Breaking right after remove ends the for-each loop before its iterator advances,
                // which could otherwise throw ConcurrentModificationException; only the first
                // match in each list is removed.
                break;
            }
        }
        for (AppItem appItem: userApps) {
            if (appItem.getPackageid().equals(packageName)) {
                userApps.remove(appItem);
                break;
            }
        }
        view.refreshList();
    }

    @Override
    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public boolean isSaving() {
        return saving;
    }

    /**
     * Shows loading, streams apps from the data source on an IO thread with progress updates, then
     * on the main thread fills the lists, refreshes, hides loading and sets loaded.
     */
    @Override
    public void loadApps() {
        view.showLoading();
        Subscription subscription = dataSource.getAllApps(new PackagesDataSource.OnLoadingUpdateListener() {
            @Override
            public void onLoadingUpdate(int current, int total) {
                // Percent is computed in float and truncated: 3 of 8 gives 37.5, shown as "37%".
                int percent = (int) (current * 100f / total);
                view.showProgress(percent + "%");
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<List<AppItem>>() {
            @Override
            public void call(List<AppItem> apps) {
                // Items are appended into the lists the view already holds, so refreshList shows
                // them; items whose getInfo is null go into neither list.
                collectUserApps(apps, userApps);
                collectSystemApps(apps, systemApps);
                view.refreshList();
                view.hideLoading();
                loaded = true;
            }
        });
        // Kept so unsubscribe can drop the pending result.
        subscriptions.add(subscription);
    }

    /**
     * clear unsubscribes everything held but leaves the composite usable, so loadApps can be
     * called again afterwards.
     */
    @Override
    public void unsubscribe() {
        subscriptions.clear();
    }

    /**
     * Passes at once when Prefs.isNightMode is true; otherwise fails with a toast when more than
     * 50 user apps or more than 5 system apps are ACTIVE, so exactly 50 and 5 still pass while 51
     * user apps fails.
     */
    private boolean checkSelectionLimit() {
        if (Prefs.isNightMode(view.getContext()))
            return true;
        if (countActive(userApps) > 50 ||
                countActive(systemApps) > 5) {
            Toast.makeText(view.getContext().getApplicationContext(), R.string.max_selecatble_exceed, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Adds each item whose package flags include FLAG_SYSTEM to target and returns target.
     */
    private List<AppItem> collectSystemApps(List<AppItem> src, List<AppItem> target) {
        for (AppItem item : src) {
            PackageInfo info = item.getInfo();
            if (info != null) {
                if ((info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                    target.add(item);
                }
            }
        }
        return target;
    }

    /**
     * Adds each item whose flags lack FLAG_SYSTEM; an item with no PackageInfo is skipped here and
     * in collectSystemApps alike.
     */
    private List<AppItem> collectUserApps(List<AppItem> src, List<AppItem> target) {
        for (AppItem item : src) {
            PackageInfo info = item.getInfo();
            if (info != null) {
                if ((info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                    target.add(item);
                }
            }
        }
        return target;
    }
}
