/*
 * Merges the device's installed packages with the AppItem rows saved through MyContentUtils, and
 * tracks which packages currently show an ongoing notification. initWith must run before
 * getInstance, which throws until then. The Observable methods do nothing until subscribed: each
 * one then queries the store, drops saved rows whose package is no longer installed, emits one
 * list and completes. That work runs on the subscribing thread. addFreezePackage and the removal
 * helpers write single rows, and shouldIgnoreWithNoti reads the shared notification map that
 * setOnGoingNotification and the add and remove calls keep up to date.
 */
package me.galnetra.android.freezer.data;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.orhanobut.logger.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import me.galnetra.android.freezer.core.AppPolicyHelper;
import me.galnetra.android.freezer.core.AppState;
import me.galnetra.android.freezer.core.CoreService;
import me.galnetra.android.freezer.event.Payload;
import me.galnetra.android.freezer.support.EventBus;
import me.galnetra.android.freezer.support.AppSortOrder;
import me.galnetra.android.freezer.support.MultiprocessPreferences;
import me.galnetra.android.freezer.util.AppUtils;
import me.galnetra.android.freezer.util.Preconditions;
import me.galnetra.android.freezer.util.Prefs;
import me.galnetra.android.samsungevil.R;

import rx.Observable;
import rx.Subscriber;

/**
 * Loads the installed and saved app data
 */
public class PackagesDataSource {

    private static final String TAG = "PackagesDataSource";

    /**
     * Set only by the first initWith call; later calls leave the existing instance in place.
     */
    private static PackagesDataSource INSTANCE;
    private PackageManager mPackageManager;
    private Intent mMainIntent;
    private Context mContext;

    /**
     * Packages getAllApps never lists. Only the key's presence is tested, because the code checks
     * get() for null, so the value 1 carries no meaning. A listed package found DISABLED is
     * re-enabled during the scan.
     */
    private static Map<String, Integer> WHITE_LIST = new HashMap<>();
    static {
        WHITE_LIST.put("android", 1);
        WHITE_LIST.put("com.samsung.aasaservice", 1);
        WHITE_LIST.put("com.google.android.webview", 1);
        WHITE_LIST.put("com.sec.android.providers.security", 1);
        WHITE_LIST.put("com.samsung.safetyinformation", 1);
        WHITE_LIST.put("com.policydm", 1);
        WHITE_LIST.put("com.samsung.klmsagent", 1);
        WHITE_LIST.put("com.sec.knox.switcher", 1);
        WHITE_LIST.put("com.sec.knox.knoxsetupwizardclient", 1);
        WHITE_LIST.put("com.samsung.knox.appsupdateagent", 1);
        WHITE_LIST.put("com.sec.knox.foldercontainer", 1);
        WHITE_LIST.put("com.samsung.android.dlp.service", 1);
        WHITE_LIST.put("com.sec.enterprise.knox.myknoxsetupwizard", 1);
        WHITE_LIST.put("com.android.systemui", 1);
        WHITE_LIST.put("com.android.defcontainer", 1);
        WHITE_LIST.put("com.sec.phone", 1);
        WHITE_LIST.put("com.android.keychain", 1);
        WHITE_LIST.put("com.android.externalstorage", 1);
        WHITE_LIST.put("com.wssnps", 1);
        WHITE_LIST.put("com.samsung.android.providers.context", 1);
        WHITE_LIST.put("com.sec.android.emergencymode.service", 1);
        WHITE_LIST.put("com.sec.android.provider.emergencymode", 1);
        WHITE_LIST.put("com.sec.android.app.popupuireceiver", 1);
        WHITE_LIST.put("com.samsung.ucs.agent.boot", 1);
    }

    // Contains all apps which has active notifications
    private Map<String,  Integer> mHasNotiList = new HashMap<>();

    /**
     * Both arguments are required; Preconditions rejects null before any field is used.
     */
    private PackagesDataSource(Context context, PackageManager packageManager) {
        mContext = Preconditions.checkNotNull(context);
        mPackageManager = Preconditions.checkNotNull(packageManager);

        mMainIntent = new Intent(Intent.ACTION_MAIN, null);
        mMainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
    }

    /**
     * Reports true only when freezing and the app's package has a map entry above zero. For
     * example, freeze=true with the package mapped to 1 returns true, while freeze=false always
     * returns false. This goes through getInstance, so it throws if initWith has not run.
     */
    public static boolean shouldIgnoreWithNoti(boolean freeze, AppItem app) {
        if (freeze) {
            for (Map.Entry<String, Integer> entry: getInstance().getHasNotiList().entrySet()) {
                if (TextUtils.equals(app.getPackageid(), entry.getKey())
                        && entry.getValue() != null && entry.getValue() > 0) {
                    Log.d(TAG, "Should ignore because its notification is active: " + entry.getKey());
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Keeps the application context rather than the caller's context, so the stored context has
     * application lifetime.
     */
    public static void initWith(Context context) {

        if (INSTANCE == null) {
            INSTANCE = new PackagesDataSource(context.getApplicationContext(),
                    context.getPackageManager());
        }
    }

    public static PackagesDataSource getInstance() {
        if (INSTANCE == null) {
            throw new IllegalStateException("Not initialized, you must call " +
                    "PackagesDataSource.initWith(context) first");
        }
        return INSTANCE;
    }

    public Map<String, Integer> getHasNotiList() {
        return mHasNotiList;
    }

    public void addToHasNotiList(String packageid) {
        mHasNotiList.put(packageid, 1);
    }

    public void removeFromHasNotiList(String packageid) {
        mHasNotiList.remove(packageid);
    }


    /**
     * Keys each item by packageid. If two items share a package id, the later one in the list
     * overwrites the earlier one. The list must not be null, since its size is read first.
     */
    public static Map<String, AppItem> listToMap(List<AppItem> list) {
        Map<String, AppItem> apps = new HashMap<>(list.size());
        for (AppItem item : list) {
            apps.put(item.getPackageid(), item);
        }

        return apps;
    }

    /**
     * Called once for each installed package with a 1-based position and the total, for example 1
     * of 120, then 2 of 120, and so on.
     */
    public interface OnLoadingUpdateListener {
        void onLoadingUpdate(int current, int total);
    }


    /**
     * Builds a fresh AppItem for every installed package that is not skipped, seeds it from the
     * saved row with the same package name, then sorts and emits the list. No saved rows are
     * written here, so callers persist the result themselves.
     */
    public Observable<List<AppItem>> getAllApps(final OnLoadingUpdateListener listener) {
        return Observable.create(new Observable.OnSubscribe<List<AppItem>>() {

            @Override
            public void call(Subscriber<? super List<AppItem>> subscriber) {
                int progress = 0;
                List<PackageInfo> list = mPackageManager.getInstalledPackages(PackageManager.GET_META_DATA);

                List<AppItem> dbList = MyContentUtils.queryAllApps();
                Map<String, AppItem> dbAppsMap = listToMap(dbList);
                List<AppItem> newAppsList = new ArrayList<>();

                long startTime = System.currentTimeMillis();
                // Test if the language is changed
                String newLocale = AppUtils.getCurrentLocale(mContext).toString();
                String oldLocale = Prefs.getSavedLocale(mContext);
                boolean languageChanged = false;;
                Logger.d("Locale old:" +oldLocale + ", new:"+newLocale);
                // TextUtils.equals treats two nulls as equal, so an absent saved locale compared
                // with a real locale counts as a change. The saved locale is not updated in this
                // method.
                if(!TextUtils.equals(newLocale, oldLocale)) {
                    Logger.d("Locale changed");
                    languageChanged = true;
                }

                if(list != null) {
                    for (PackageInfo packageInfo : list) {
                        progress++;
                        if(listener != null) {
                            listener.onLoadingUpdate(progress, list.size());
                        }

                        // Skips packages without an ApplicationInfo, white-listed packages and
                        // this app itself. Any of these found DISABLED is enabled again, so they
                        // can never remain frozen.
                        if(packageInfo.applicationInfo == null || WHITE_LIST.get(packageInfo.packageName) != null
                            || packageInfo.packageName.equals(mContext.getPackageName())) {
                            if(AppPolicyHelper.getAppState(mContext, packageInfo.packageName) ==  AppState.DISABLED) {
                                AppPolicyHelper.enableApp(mContext, packageInfo.packageName);
                            }
                            continue;
                        }

                        AppItem dbApp = dbAppsMap.get(packageInfo.packageName);
                        AppItem appItem = createAppItem(packageInfo, dbApp, languageChanged);

                        // Preserve freeze state when refreshing
                        if(dbApp != null) {
                            // Any other saved state is dropped, so the fresh item keeps whatever
                            // state createAppItem produced.
                            if(dbApp.getState() == AppItem.State.ACTIVE
                                    || dbApp.getState() == AppItem.State.IGNORE) {
                                appItem.setState(dbApp.getState());
                            }
                        }
                        newAppsList.add(appItem);
                    }
                }
                // Runs once, after the whole scan, no matter how many items were rebuilt.
                if(languageChanged) {
                    CoreService.onLocaleChanged(mContext);
                }
                Logger.d("Load all apps in "+ (System.currentTimeMillis() - startTime) + "ms");
                startTime = System.currentTimeMillis();
                Collections.sort(newAppsList, AppSortOrder.comparator());
                Logger.d("Sort all apps in "+ (System.currentTimeMillis() - startTime) + "ms");
                subscriber.onNext(newAppsList);

                subscriber.onCompleted();
            }
        });
    }


    /**
     * Emits the installed ACTIVE apps, sorted. Rows for uninstalled packages are deleted from the
     * store as a side effect, and hidden rows are left out unless the show-hidden preference is
     * on.
     */
    public Observable<List<AppItem>> getActiveApps() {
        return Observable.create(new Observable.OnSubscribe<List<AppItem>>() {
            @Override
            public void call(Subscriber<? super List<AppItem>> subscriber) {
                List<AppItem> list = MyContentUtils.queryActiveApps();
                List<AppItem> appsList = new ArrayList<>();
                long startTime = System.currentTimeMillis();
                boolean showHiddenApps = Prefs.isShowHiddenApps(mContext);
                Iterator<AppItem> iterator = list.iterator();
                while (iterator.hasNext()) {
                    AppItem appItem = iterator.next();
                    String pkgName = appItem.getPackageid();
                    if(!AppPolicyHelper.isPackageInstalled(mPackageManager, pkgName)) {
                        MyContentUtils.delete(AppItem.CONTENT_URI, appItem);
                        Logger.d("Remove unavailable package: " + pkgName);
                        continue;
                    }
                    // An item passes when hidden apps are shown or its hide field equals
                    // AppItem.SHOW; any other hide value is filtered out.
                    if(showHiddenApps || appItem.hide == AppItem.SHOW) {
                        appItem.getFirstChar();
                        appsList.add(appItem);
                    }
                }
                Collections.sort(appsList, AppSortOrder.comparator());
                Logger.d("Load freezed apps in "+ (System.currentTimeMillis() - startTime) + "ms");
                subscriber.onNext(appsList);
                subscriber.onCompleted();
            }
        });
    }

    /**
     * Same pruning and sorting as getActiveApps, but it ignores the hide flag and the show-hidden
     * preference, so every installed ACTIVE app is emitted.
     */
    public Observable<List<AppItem>> getAllActiveApps() {
        return Observable.create(new Observable.OnSubscribe<List<AppItem>>() {

            @Override
            public void call(Subscriber<? super List<AppItem>> subscriber) {
                List<AppItem> list = MyContentUtils.queryActiveApps();
                List<AppItem> appsList = new ArrayList<>();
                long startTime = System.currentTimeMillis();
                Iterator<AppItem> iterator = list.iterator();
                while (iterator.hasNext()) {
                    AppItem appItem = iterator.next();
                    String pkgName = appItem.getPackageid();
                    if(!AppPolicyHelper.isPackageInstalled(mPackageManager, pkgName)) {
                        MyContentUtils.delete(AppItem.CONTENT_URI, appItem);
                        Logger.d("Remove unavailable package: " + pkgName);
                        continue;
                    }
                    appItem.getFirstChar();
                    appsList.add(appItem);
                }
                Collections.sort(appsList, AppSortOrder.comparator());
                Logger.d("Load hided freezed apps in "+ (System.currentTimeMillis() - startTime) + "ms");
                subscriber.onNext(appsList);
                subscriber.onCompleted();
            }
        });
    }


    /**
     * Covers saved rows of every state, prunes uninstalled packages the same way, and emits them
     * in query order without sorting.
     */
    public Observable<List<AppItem>> getAllSavedApps() {
        return Observable.create(new Observable.OnSubscribe<List<AppItem>>() {

            @Override
            public void call(Subscriber<? super List<AppItem>> subscriber) {
                List<AppItem> list = MyContentUtils.queryAllApps();
                List<AppItem> appsList = new ArrayList<>();
                long startTime = System.currentTimeMillis();
                Iterator<AppItem> iterator = list.iterator();
                while (iterator.hasNext()) {
                    AppItem appItem = iterator.next();
                    String pkgName = appItem.getPackageid();
                    if(!AppPolicyHelper.isPackageInstalled(mPackageManager, pkgName)) {
                        MyContentUtils.delete(AppItem.CONTENT_URI, appItem);
                        Logger.d("Remove unavailable package: " + pkgName);
                        continue;
                    }
                    appsList.add(appItem);
                }
                Logger.d("Load hided freezed apps in "+ (System.currentTimeMillis() - startTime) + "ms");
                subscriber.onNext(appsList);
                subscriber.onCompleted();
            }
        });
    }

    public PackageManager getPackageManager() {
        return mPackageManager;
    }

    public void removeAllHasNotiList() {
        mHasNotiList.clear();
    }

    /**
     * Null or empty names are ignored. An installed package leaves the store unchanged; only a
     * lookup failure deletes the saved row, using an item that carries just the package id.
     */
    public void updatePackage(String pkgName) {
        if(!TextUtils.isEmpty(pkgName)) {
            try{
                PackageInfo packageInfo = mPackageManager.getPackageInfo(pkgName, PackageManager.GET_META_DATA);
            } catch (PackageManager.NameNotFoundException e) {
                AppItem item = new AppItem();
                item.packageid = pkgName;
                MyContentUtils.delete(AppItem.CONTENT_URI, item);
                e.printStackTrace();
            }
        }
    }

    /**
     * The label comes from the saved row only when one exists and the language has not changed. In
     * every other case it is loaded again from the PackageManager, so that it follows the current
     * locale.
     */
    public AppItem createAppItem(PackageInfo packageInfo, AppItem dbApp, boolean languageChanged) {
        AppItem appItem = new AppItem();
        appItem.setInfo(packageInfo);
        if(!languageChanged && dbApp != null) {
            appItem.setLabel(dbApp.getLabel());
        }else if(languageChanged && dbApp != null) {
            // The language is changed
            appItem.setLabel(packageInfo.applicationInfo
                    .loadLabel(mPackageManager).toString());
        }else {
            appItem.setLabel(packageInfo.applicationInfo
                    .loadLabel(mPackageManager).toString());
        }
        appItem.setPackageid(packageInfo.applicationInfo.packageName);
        // Stores the masked flag bit, which is 0 for non-system apps and FLAG_SYSTEM for system
        // apps, not a boolean.
        appItem.setSystem(packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM);
        appItem.setAppState(AppPolicyHelper.getAppState(mContext, packageInfo.packageName));
        appItem.setLastUpdateTime(packageInfo.lastUpdateTime);
        return appItem;
    }

    /**
     * Passing languageChanged=true forces a freshly loaded label. The item is saved as ACTIVE
     * before the shortcut check and the event post. If the package cannot be found, the exception
     * is printed and nothing is saved or posted.
     */
    public void addFreezePackage(String packageName) {
        PackageInfo packageInfo = null;
        try {
            packageInfo = mPackageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA);
            AppItem app = createAppItem(packageInfo, null, true);
            app.setState(AppItem.State.ACTIVE);
            app.save();

            createShortcutIfNeeded(packageName, app);

            Logger.d("New app added:" + packageName);

            EventBus.getInstance().post(Payload.of(packageName));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the whole map instead of merging, so a package missing from the new list stops
     * blocking freezes. A null list throws during iteration.
     */
    public void setOnGoingNotification(List<String> onGoingNotificationPkgs) {
        mHasNotiList.clear();
        for (String pkg: onGoingNotificationPkgs) {
            mHasNotiList.put(pkg, 1);
        }
    }

    /**
     * Copies only appState and state from the saved row into the caller's object. The label and
     * other fields stay as they are, and if no row exists the item is left untouched.
     */
    public void refreshItem(AppItem appItem) {
        if(appItem == null) {
            return;
        }
        AppItem savedItem = MyContentUtils.queryAppByPackageName(appItem.getPackageid());
        if(savedItem != null) {
            appItem.appState = savedItem.appState;
            appItem.state = savedItem.state;
        }

    }

    /**
     * The delete is driven by an item that carries only the package id.
     */
    public void removeApp(String packageName) {
        AppItem appItem = new AppItem();
        appItem.packageid = packageName;
        MyContentUtils.delete(AppItem.CONTENT_URI, appItem);
    }

    /**
     * A shortcut is added only when both preferences are on (each defaults to false when unset)
     * and the package has a launch intent. Packages without a launcher entry never get one.
     */
    private void createShortcutIfNeeded(String packageName, AppItem app) {
        MultiprocessPreferences.PreferenceReader preferenceReader = MultiprocessPreferences.getReader(mContext);
        boolean isAutoFreezeOn = preferenceReader.getBoolean(mContext.getString(R.string.pref_auto_freeze_new_install_key), false);
        boolean isShouldCreateShortcut = preferenceReader
                .getBoolean(mContext.getString(R.string.pref_auto_freeze_new_install_add_shortcut_key), false);

        PackageManager packageManager = mContext.getPackageManager();
        android.content.Intent launchIntent = packageManager.getLaunchIntentForPackage(packageName);

        if (isAutoFreezeOn && isShouldCreateShortcut && launchIntent != null) {
            AppUtils.addShortcutWithFeedback(mContext, app, true);
        }
    }
}
