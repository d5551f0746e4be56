package me.galnetra.android.freezer.main;

import android.content.Context;

import java.util.List;

import me.galnetra.android.freezer.BillingActivity;
import me.galnetra.android.freezer.data.AppItem;

/**
 * The main screen: the grid of managed apps and what loads it.
 */
public interface MainContract {

  interface MainView {
    void setPresenter(MainPresenter presenter);

    BillingActivity getBillingActivity();

    /**
     * Reads the presenter's app list again.
     */
    void showApps();

    /**
     * The presenter passes true only until a load has succeeded.
     */
    void showLoading(boolean isLoading);

    void hideLoading();

    void showFreezeProgress(boolean inProgress);
  }

  interface MainPresenter {
    boolean isStarted();

    void start();

    void stop();

    /**
     * The loaded apps; the view filters this list in place.
     */
    List<AppItem> getApps();

    void reload();

    void refreshApp(AppItem item);

    void freezeApps(Context context);

    /**
     * Records the package to drop from the list once the uninstall has finished.
     */
    void onPackageRemoved(String packageid);
  }
}
