/*
 * Represents one installed app in three roles: a database row, a Parcelable passed between
 * components, and a Glide target that receives the app's icon bitmap. createAppItem fills an
 * instance from PackageManager and AppPolicyHelper, and setLabel derives the pinyin sort key from
 * the label. enableSelf and disableSelf change the app through AppPolicyHelper, re-read the
 * resulting state, then call save(). The launch intent, pinyin and index letter are computed on
 * first use and cached in fields. writeToParcel and the Parcel constructor must keep exactly the
 * same field order.
 */
package me.galnetra.android.freezer.data;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.bumptech.glide.request.target.SizeReadyCallback;
import com.bumptech.glide.request.target.Target;
import com.google.gson.annotations.Expose;
import com.raizlabs.android.dbflow.structure.c.b_2;

import me.galnetra.android.freezer.core.AppPolicyHelper;
import me.galnetra.android.freezer.core.AppState;
import me.galnetra.android.freezer.support.AppSortOrder;
import me.galnetra.android.freezer.support.LaunchComponentProvider;

/**
 * AppItem DB class
 */
public class AppItem extends com.raizlabs.android.dbflow.structure.c.a_2<AppItem>
        implements Parcelable, Target<Bitmap> {
    public static final String EXTRA_PROFILE = "profile";
    public static final int YES = 1;
    public static final int NO = 0;

    /**
     * Values for the hide field; new items start at SHOW, and rows read with a missing or NULL
     * hide column also get 0.
     */
    public static final int SHOW = 0;
    public static final int HIDE = 1;

    Bitmap icon;
    @Expose
    String label;
    /**
     * Package ID / App ID
     */
    @Expose
    String packageid;
    @Expose
    State state = State.NORMAL;
    @Expose
    AppState appState;
    @Expose
    int hide = SHOW;
    /**
     * createAppItem stores the masked FLAG_SYSTEM bit here, not YES or NO, so test for a system
     * app with != 0.
     */
    @Expose
    int system = 0;
    @Expose
    String pinyin;
    @Expose
    long lastUpdateTime;
    /**
     * Kept only so Glide can read back the request it registered through setRequest.
     */
    private com.bumptech.glide.request.Request request;

    /**
     * None of the fields from here down is a database column; firstChar, matching and index are
     * parceled, while mInfo and showIndex are not.
     */
    PackageInfo mInfo;
    Intent intent;
    String firstChar;
    boolean matching;
    int index;
    boolean showIndex;

    public AppItem() {
    }

    /**
     * The context argument is not read. NEW_TASK is needed when the intent is started from a
     * non-activity context.
     */
    public static Intent makeLaunchIntent(Context context, LaunchComponentProvider provider) {
        return new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(provider.getComponent())
                .setFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
    }

    /**
     * Create an AppItem by package name, or null when the package is not installed
     */
    public static AppItem createAppItem(Context context, String packageName) {
        // setLabel also fills pinyin, so the label must be set before the item is saved. A package
        // that is not installed yields null, not an empty item.
        PackageManager pm = context.getPackageManager();
        AppItem item = new AppItem();
        try {
            PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_META_DATA);
            item.setInfo(info);
            item.setLabel(info.applicationInfo.loadLabel(pm).toString());
            item.setPackageid(info.applicationInfo.packageName);
            item.setSystem(info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM);
            item.setAppState(AppPolicyHelper.getAppState(context, info.packageName));
            item.setLastUpdateTime(info.lastUpdateTime);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
        return item;
    }

    /**
     * Reads fields in the order writeToParcel writes them; -1 restores a null enum, and any other
     * value is used as an ordinal index into values().
     */
    protected AppItem(Parcel in) {
        label = in.readString();
        packageid = in.readString();
        int tmpState = in.readInt();
        state = tmpState == -1 ? null : State.values()[tmpState];
        int tmpAppState = in.readInt();
        appState = tmpAppState == -1 ? null : AppState.values()[tmpAppState];
        hide = in.readInt();
        system = in.readInt();
        pinyin = in.readString();
        lastUpdateTime = in.readLong();
        intent = in.readParcelable(Intent.class.getClassLoader());
        firstChar = in.readString();
        matching = in.readByte() != 0;
        index = in.readInt();
    }

    public boolean isShowIndex() {
        return showIndex;
    }

    public void setShowIndex(boolean showIndex) {
        this.showIndex = showIndex;
    }

    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(long lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public boolean isMatching() {
        return matching;
    }

    public void setMatching(boolean matching) {
        this.matching = matching;
    }

    public int getSystem() {
        return system;
    }

    public void setSystem(int system) {
        this.system = system;
    }

    public int getHide() {
        return hide;
    }

    public void setHide(int hide) {
        this.hide = hide;
    }

    /**
     * Caches the launcher intent on first call. If the package has no launcher activity the result
     * stays null and PackageManager is asked again on every call.
     */
    public Intent getIntent(PackageManager pm) {
        if (intent != null) {
            return intent;
        } else {
            setIntent(pm.getLaunchIntentForPackage(packageid));
            return intent;
        }
    }

    public Bitmap getIcon() {
        return icon;
    }

    public void setIcon(Bitmap icon) {
        this.icon = icon;
    }

    public void setIntent(Intent intent) {
        this.intent = intent;
    }

    public AppState getAppState() {
        return appState;
    }

    public void setAppState(AppState appState) {
        this.appState = appState;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Keeps pinyin in step with the label so sorting never sees a key from an older label.
     */
    public void setLabel(String label) {
        this.label = label;
        this.pinyin = AppSortOrder.toPinyin(label);
    }

    /**
     * Fills an empty key lazily, for example after a row was loaded with a NULL pinyin. label must
     * be non-null here, because trim() is called on it.
     */
    public String getPinyin() {
        if (TextUtils.isEmpty(pinyin)) {
            pinyin = AppSortOrder.toPinyin(label.trim());
        }
        return pinyin;
    }

    public void setPinyin(String pinyin) {
        this.pinyin = pinyin;
    }

    public PackageInfo getInfo() {
        return mInfo;
    }

    public void setInfo(PackageInfo info) {
        mInfo = info;
    }

    public String getPackageid() {
        return packageid;
    }

    public void setPackageid(String packageid) {
        this.packageid = packageid;
    }

    @Override
    public String toString() {
        return "AppItem{" +
                "packageid='" + packageid + '\'' +
                ", label='" + label + '\'' +
                ", state=" + state +
                ", lastUpdateTime=" + lastUpdateTime +
                '}';
    }

    /**
     * The state is read back rather than assumed, so the returned value and the saved row show
     * what actually happened after the enable call.
     */
    public AppState enableSelf(Context context) {
        AppPolicyHelper.enableApp(context, packageid);
        appState = AppPolicyHelper.getAppState(context, packageid);
        save();
        return appState;
    }

    public AppState disableSelf(Context context) {
        AppPolicyHelper.disableApp(context, packageid);
        appState = AppPolicyHelper.getAppState(context, packageid);
        save();
        return appState;
    }

    /**
     * Stored in the database by name and in parcels by ordinal, so renaming a constant breaks
     * stored rows and reordering constants changes the parcel encoding.
     */
    public enum State {
        NORMAL, ACTIVE, IGNORE
    }

    /**
     * Caches a single uppercase section letter taken from the pinyin. For example, pinyin "weixin"
     * gives "W", while an empty pinyin or one starting with a digit gives "#".
     */
    public String getFirstChar() {
        if (TextUtils.isEmpty(firstChar)) {
            String pinyin = AppSortOrder.toPinyin(label);
            String firstLetter = pinyin.isEmpty() ? "" : String.valueOf(pinyin.charAt(0));
            if (TextUtils.isEmpty(firstLetter)) {
                firstChar = "#";
            } else {
                String upperCase = firstLetter.toUpperCase();
                if ("ABCDEFGHIJKLMNOPQRSTUVWXYZ".contains(upperCase)) {
                    firstChar = upperCase;
                } else {
                    firstChar = "#";
                }
            }
        }
        return firstChar;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * icon, mInfo and showIndex are not written, so a receiver gets them as null or false; the
     * intent may be null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(label);
        dest.writeString(packageid);
        dest.writeInt(state == null ? -1 : state.ordinal());
        dest.writeInt(appState == null ? -1 : appState.ordinal());
        dest.writeInt(hide);
        dest.writeInt(system);
        dest.writeString(pinyin);
        dest.writeLong(lastUpdateTime);
        dest.writeParcelable(intent, flags);
        dest.writeString(firstChar);
        dest.writeByte((byte) (matching ? 1 : 0));
        dest.writeInt(index);
    }

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<AppItem> CREATOR = new Parcelable.Creator<AppItem>() {
        @Override
        public AppItem createFromParcel(Parcel in) {
            return new AppItem(in);
        }

        @Override
        public AppItem[] newArray(int size) {
            return new AppItem[size];
        }
    };

    /**
     * Of the Glide callbacks, only onResourceReady changes state, so a failed or cleared load
     * leaves any earlier icon in place.
     */
    @Override
    public void onLoadStarted(Drawable placeholder) {

    }

    @Override
    public void onLoadFailed(Exception e, Drawable errorDrawable) {

    }

    @Override
    public void onResourceReady(Bitmap resource, com.bumptech.glide.request.animation.GlideAnimation<? super Bitmap> glideAnimation) {
        setIcon(resource);
    }

    @Override
    public void setRequest(com.bumptech.glide.request.Request request) {
        this.request = request;
    }

    @Override
    public void onLoadCleared(Drawable placeholder) {

    }

    /**
     * Asks Glide for a square bitmap at the system launcher icon size, using the same length for
     * width and height.
     */
    @Override
    public void getSize(SizeReadyCallback cb) {
        Resources systemResources = Resources.getSystem();
        int length = systemResources.getDimensionPixelSize(android.R.dimen.app_icon_size);
        cb.onSizeReady(length, length);
    }

    @Override
    public void onStart() {

    }

    @Override
    public com.bumptech.glide.request.Request getRequest() {
        return request;
    }

    @Override
    public void onStop() {

    }

    @Override
    public void onDestroy() {

    }

    public static final String ENDPOINT = "AppItem";
    /**
     * All four URI getters below return this one URI, so inserts, updates, deletes and queries
     * share one endpoint.
     */
    public static final Uri CONTENT_URI = b_2.buildUriWithAuthority(AppDatabase.AUTHORITY, ENDPOINT);

    @Override
    public Uri getDeleteUri() {
        return CONTENT_URI;
    }

    @Override
    public Uri getInsertUri() {
        return CONTENT_URI;
    }

    @Override
    public Uri getUpdateUri() {
        return CONTENT_URI;
    }

    @Override
    public Uri getQueryUri() {
        return CONTENT_URI;
    }

}
