package me.galnetra.android.freezer.main;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import me.galnetra.android.freezer.core.CoreService;
import me.galnetra.android.freezer.data.AppItem;
import me.galnetra.android.freezer.data.PackagesDataSource;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * Loads the saved ACTIVE apps off the main thread and hands them to the view. The list returned by
 * getApps is the same instance for the presenter's whole life.
 */
public class MainPresenter implements MainContract.MainPresenter {
  private final MainContract.MainView view;
  /**
   * Never reassigned. Views holding this list see every reload.
   */
  private final List<AppItem> apps = new ArrayList<>();
  private final CompositeSubscription subscriptions = new CompositeSubscription();
  private boolean started;
  private boolean firstLoad = true;
  private String removedPackage;

  public MainPresenter(MainContract.MainView view) {
    this.view = view;
    view.setPresenter(this);
  }

  @Override
  public boolean isStarted() {
    return started;
  }

  @Override
  public void start() {
    started = true;
    reload();
  }

  @Override
  public void stop() {
    started = false;
    // clear keeps the composite usable, so start can add to it again.
    subscriptions.clear();
  }

  public void destroy() {
    // After unsubscribe, a later add is unsubscribed at once, so reload must not be relied on
    // after destroy.
    subscriptions.unsubscribe();
  }

  /**
   * Only the first load shows the loading view; later loads replace the grid in place.
   */
  public void setFirstLoad(boolean firstLoad) {
    this.firstLoad = firstLoad;
  }

  @Override
  public List<AppItem> getApps() {
    return apps;
  }

  @Override
  public void reload() {
    view.showLoading(firstLoad);
    subscriptions.add(PackagesDataSource.getInstance().getActiveApps()
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Subscriber<List<AppItem>>() {
          @Override
          public void onCompleted() {
          }

          // The old list stays and firstLoad is unchanged, so the next load shows the loading view
          // again.
          @Override
          public void onError(Throwable e) {
            view.hideLoading();
          }

          @Override
          public void onNext(List<AppItem> list) {
            // Runs on the main thread, where the view reads the list.
            apps.clear();
            apps.addAll(list);
            firstLoad = false;
            view.showApps();
            view.hideLoading();
          }
        }));
  }

  /**
   * The item may have been changed, hidden or removed from the list, so the list is read again.
   */
  @Override
  public void refreshApp(AppItem item) {
    reload();
  }

  @Override
  public void freezeApps(Context context) {
    view.showFreezeProgress(true);
    // The end comes back through onFreezeAllFinished, which hides the progress and reloads.
    CoreService.freezeAllWithMode(context, false);
  }

  public void onFreezeAllFinished() {
    view.showFreezeProgress(false);
    reload();
  }

  /**
   * Called when the uninstall is requested; the package leaves the list once it is gone.
   */
  @Override
  public void onPackageRemoved(String packageid) {
    // Only the latest request is kept. A second one before the uninstall finishes replaces it.
    removedPackage = packageid;
  }

  public void onAppUninstalled() {
    if (removedPackage != null) {
      // Cleared after use, so a repeated call only reloads.
      PackagesDataSource.getInstance().removeApp(removedPackage);
      removedPackage = null;
    }
    reload();
  }
}
