/*
 * Adds in-app billing, pattern-lock confirmation and a device-admin check to an activity's
 * lifecycle. onCreate builds a BillingProcessor only when Play services are available. Once the
 * processor reports it is ready, owned purchases and the pro_version listing load on an io thread,
 * and updateProState stores the pro flag and posts ProStateEvent. While started, the activity
 * listens on EventBus: RefreshEvent leads to loadSkuDetails and then purchaseSku, and RestoreEvent
 * rechecks ownership and shows a toast. onActivityResult lets the processor claim results before
 * the pattern-confirm handling runs.
 */
package me.galnetra.android.freezer;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.Toast;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.SkuDetails;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.orhanobut.logger.Logger;

import me.galnetra.android.freezer.core.AppPolicyHelper;
import me.galnetra.android.freezer.event.ProStateEvent;
import me.galnetra.android.freezer.event.RefreshEvent;
import me.galnetra.android.freezer.event.RestoreEvent;
import me.galnetra.android.freezer.main.MainActivity;
import me.galnetra.android.freezer.pattern.PatternLock;
import me.galnetra.android.freezer.support.EventBus;
import me.galnetra.android.freezer.util.Preconditions;
import me.galnetra.android.freezer.util.Prefs;
import me.galnetra.android.samsungevil.R;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class BillingActivity
        extends AppCompatActivity implements BillingProcessor.IBillingHandler {

    /**
     * Null when Play services are unavailable, so the billing methods check it before use; it is
     * released in onDestroy.
     */
    protected BillingProcessor billingProcessor;
    /**
     * Set to true once onBillingInitialized runs and never reset in this class.
     */
    protected boolean billingReady = false;

    /**
     * 内购校验所用的公钥
     */
    protected String billingPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAwO/PiGhtoJ4t7tjKXs5o"
            + "IuDNHeCE6TQHLcvtGoouo1M4fRmwEQ78r30DiYi/iK6ZfJjH0T21vxzMCSRJwMMd"
            + "FqNU/Khx8qk3imKlxFVLZT1WGCozdHtrl0a70Bw+DMke3X0GrH3Vdkahv8P+MNnF"
            + "TLqqsYwitwzGBsqUWrBTwTVWvfhT7xWZ1BtVTmPuXI2sX+wpsinWMQovStBovqqm"
            + "jNAOTUyCX2tF40ohs/4ijKYD0ElolyE/CEgzWT1N7OOWjp+hl3ws5h28auD5vKVK"
            + "1guIJs4Cv9g8WUT9255DR4U5UVQAEqLlOTcSQvdk3m4+lpSKMQkOxScW9+N0khWs"
            + "vwIDAQAB";

    /**
     * Created in onCreate and holds the bus and billing-init subscriptions; onStop clears it, so
     * their callbacks stop reaching a stopped activity.
     */
    private CompositeSubscription subscriptions;
    /**
     * True while a pattern confirmation is pending. It is saved in onSaveInstanceState and
     * restored in onCreate, so a recreated activity does not launch a second confirmation.
     */
    private boolean confirmStarted;
    /**
     * Used once by onActivityResult and then nulled; it is not saved across recreation.
     */
    private PatternLock.PatternCallback patternCallback;
    /**
     * Cached pro_version listing, filled by fetchProSkuDetails or loadSkuDetails; once it is set,
     * loadSkuDetails skips the lookup and purchases straight away.
     */
    private SkuDetails skuDetails;

    /**
     * Both fields are filled by checkDeviceAdmin, and requestDeviceAdmin relies on adminComponent
     * being set there.
     */
    private DevicePolicyManager devicePolicyManager;
    private ComponentName adminComponent;

    /**
     * Reacts only to the pro_version product: it toasts and posts ProStateEvent, then
     * updateProState writes the flag and posts another ProStateEvent.
     */
    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {
        Logger.d(details);
        if ("pro_version".equals(productId)) {
            Toast.makeText(getApplicationContext(), R.string.purchase_success,
                           Toast.LENGTH_SHORT).show();
            EventBus.getInstance().post(new ProStateEvent());
            updateProState();
        }
    }

    /**
     * Recomputes the pro flag from the processor's restored purchase record.
     */
    @Override
    public void onPurchaseHistoryRestored() {
        Logger.d("onPurchaseHistoryRestored");
        updateProState();
    }

    /**
     * Only the error code is logged; the Throwable is not inspected.
     */
    @Override
    public void onBillingError(int errorCode, Throwable error) {
        Logger.d(errorCode);
    }

    /**
     * The three billing calls below run on Schedulers.io(), so the ProStateEvent that
     * updateProState posts from here comes from that thread, not the main thread.
     */
    @Override
    public void onBillingInitialized() {
        Logger.d("onBillingInitialized");
        billingReady = true;
        Subscription subscription =
                Observable
                        .create(new Observable.OnSubscribe<Object>() {
                            @Override
                            public void call(Subscriber<? super Object> subscriber) {
                                // Owned purchases are refreshed before updateProState reads
                                // isPurchased, so the stored pro flag reflects this load.
                                billingProcessor.loadOwnedPurchasesFromGoogle();
                                fetchProSkuDetails();
                                updateProState();
                                // No item is emitted; only completion reaches the main-thread
                                // subscriber, which logs it.
                                subscriber.onCompleted();
                            }
                        })
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Subscriber<Object>() {
                            @Override
                            public void onCompleted() {
                                Logger.d("Billing service ready");
                            }

                            @Override
                            public void onError(Throwable e) {

                            }

                            @Override
                            public void onNext(Object o) {

                            }
                        });
        // Added to the composite so that onStop drops the completion callback if the activity
        // stops first.
        subscriptions.add(subscription);
    }

    // 防止多次启动密码确认
    public void startPatternConfirm(PatternLock.PatternCallback callback) {
        // A second call while a confirmation is pending is ignored and its callback discarded, so
        // only the first caller hears the result.
        if (!confirmStarted) {
            // The result comes back through onActivityResult under the pattern request code that
            // is checked there.
            PatternLock.startConfirm(this);
            patternCallback = callback;
            confirmStarted = true;
        }
    }

    /**
     * Consumes the pro_version purchase and recomputes the pro flag. It then writes false to the
     * night-mode preference whether or not a processor exists, overriding the value updateProState
     * just wrote.
     */
    public void purchasePro() {
        if (billingProcessor != null) {
            billingProcessor.consumePurchase("pro_version");
            updateProState();
        }
        Prefs.setNightMode(this, false);
    }

    /**
     * 购买产品. 由于SkuDetails 包含了购买所必须的信息, 所以充值需要先调用loadSkuDetails()获取
     * SkuDetails 或从预加载中获取
     */
    protected void purchaseSku() {
        // The purchase call runs on an io thread. No item is ever emitted, so the first action
        // never fires; only an error reaches printStackTrace.
        Observable
                .create(new Observable.OnSubscribe<SkuDetails>() {
                    @Override
                    public void call(Subscriber<? super SkuDetails> subscriber) {
                        // Without cached details or a processor, this just completes and nothing
                        // is bought.
                        if (skuDetails != null && billingProcessor != null) {
                            billingProcessor.purchase(BillingActivity.this, skuDetails.productId);
                        }
                        subscriber.onCompleted();
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<SkuDetails>() {
                    @Override
                    public void call(SkuDetails o) {

                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable o) {
                        o.printStackTrace();
                    }
                });
    }

    /**
     * 从内购专用执行程序异步的请求sku 信息, 如果成功则purchaseSku()
     */
    protected void loadSkuDetails() {
        // Cached details skip the lookup, so later refreshes go straight to the purchase.
        if (skuDetails != null) {
            purchaseSku();
        } else {
            Observable
                    .create(new Observable.OnSubscribe<SkuDetails>() {
                        @Override
                        public void call(Subscriber<? super SkuDetails> subscriber) {
                            // With no processor, the stream only completes and no purchase starts.
                            if (billingProcessor != null) {
                                SkuDetails details =
                                        billingProcessor.getPurchaseListingDetails("pro_version");
                                if (details != null) {
                                    subscriber.onNext(details);
                                } else {
                                    // A missing listing goes to onError, whose handler below is
                                    // empty, so no purchase starts and nothing is shown.
                                    subscriber.onError(
                                            new NullPointerException("Pro version is null"));
                                }
                            }
                            subscriber.onCompleted();
                        }
                    })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<SkuDetails>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {

                        }

                        @Override
                        public void onNext(SkuDetails skuDetails) {
                            // The details are cached before purchasing so that later calls reuse
                            // them.
                            BillingActivity.this.skuDetails = skuDetails;
                            purchaseSku();
                        }
                    });
        }
    }

    /**
     * billingProcessor stays null when Play services are missing. The subscription container is
     * created here because onStart and onBillingInitialized add to it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (AppPolicyHelper.isPlayServicesAvailable(this)) {
            billingProcessor = new BillingProcessor(this, billingPublicKey, this);
        }
        subscriptions = new CompositeSubscription();
        // Restores the pending-confirm flag, so a confirmation already in flight before recreation
        // is not started again.
        if (savedInstanceState != null) {
            confirmStarted = savedInstanceState.getBoolean("confirm_started");
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs on every start, so the admin dialog reappears each time the activity returns while
        // admin is inactive.
        checkDeviceAdmin();

        // These bus subscriptions are made anew on each start because onStop clears them.
        Subscription event = EventBus.getInstance()
                            .toObservable(RefreshEvent.class)
                            .subscribe(new Subscriber<RefreshEvent>() {
                                @Override
                                public void onCompleted() {

                                }

                                @Override
                                public void onError(Throwable e) {

                                }

                                @Override
                                public void onNext(RefreshEvent refreshEvent) {
                                    // A refresh starts the purchase flow: the listing is loaded if
                                    // it is not cached, then purchaseSku launches the purchase.
                                    loadSkuDetails();
                                }
                            });
        subscriptions.add(event);

        event = EventBus.getInstance()
                        .toObservable(RestoreEvent.class)
                        .subscribeOn(Schedulers.io())
                        .map(new Func1<RestoreEvent, Boolean>() {
                            @Override
                            public Boolean call(RestoreEvent restoreEvent) {
                                // Yields false when there is no processor, which leads to the
                                // failure toast.
                                return billingProcessor != null && billingProcessor.isPurchased(
                                        "pro_version");
                            }
                        })
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Action1<Boolean>() {
                            @Override
                            public void call(Boolean restored) {
                                if (!restored) {
                                    Toast.makeText(getApplicationContext(), R.string.restore_failed,
                                                   Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(getApplicationContext(), R.string.restore_success,
                                                   Toast.LENGTH_SHORT).show();
                                    // Only a successful restore rewrites the pro flag and posts
                                    // ProStateEvent.
                                    updateProState();
                                }
                            }
                        });
        subscriptions.add(event);
    }


    @Override
    protected void onStop() {
        super.onStop();
        // clear() unsubscribes everything and keeps the container usable for the next onStart.
        // unsubscribe() would instead cause every later addition to be unsubscribed immediately.
        subscriptions.clear();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the processor's service connection; this is skipped when the processor was
        // never created.
        if (billingProcessor != null) {
            billingProcessor.release();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written under the same key that onCreate reads back.
        outState.putBoolean("confirm_started", confirmStarted);
    }

    /**
     * Both arguments must be non-null or Preconditions throws NullPointerException. commit()
     * schedules the replace to happen later, and it throws IllegalStateException if called after
     * the activity state has been saved.
     */
    protected void replaceFragment(FragmentManager fragmentManager, Fragment fragment,
            int viewId) {
        Preconditions.checkNotNull(fragmentManager);
        Preconditions.checkNotNull(fragment);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(viewId, fragment);
        transaction.commit();
    }

    /**
     * Needs a view with id toolbar in the current layout; without one, nothing happens. The Up
     * arrow is shown for any activity other than MainActivity.
     */
    protected void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            // Zero removes the extra start inset that is applied when a navigation icon is shown.
            toolbar.setContentInsetStartWithNavigation(0);
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (this instanceof MainActivity) {
                actionBar.setDisplayHomeAsUpEnabled(false);
            } else {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The billing processor gets the first claim. Only results it does not handle fall through
        // to the pattern check or to super.
        if (billingProcessor == null
                || !billingProcessor.handleActivityResult(requestCode, resultCode, data)) {
            // 1214: 图案解锁确认的请求码
            if (requestCode == 1214) {
                Logger.d("Pattern 解锁：" + (resultCode == RESULT_OK));
                if (patternCallback != null) {
                    // Only RESULT_OK counts as success; a cancel or any other result code reports
                    // false.
                    patternCallback.onResult(resultCode == RESULT_OK);
                    patternCallback = null;
                }
                // Reset even when no callback is held, for example after recreation, so later
                // confirmations can start.
                confirmStarted = false;
                // Returns before super, so the pattern result is not passed on.
                return;
            }

            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Asks DevicePolicyManager whether MyDeviceAdminReceiver is an active admin. When it is not,
     * the dialog offers Exit, which finishes the activity, or Set now, which requests admin.
     */
    protected void checkDeviceAdmin() {
        adminComponent = new ComponentName(this, MyDeviceAdminReceiver.class);
        devicePolicyManager = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
        boolean isAdminActive = devicePolicyManager.isAdminActive(adminComponent);
        if (!isAdminActive) {
            Logger.d("No admin privilege, request it");

            new AlertDialog.Builder(this)
                    .setTitle(R.string.admin_expaination_title)
                    .setMessage(R.string.admin_expaination)
                    .setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .setPositiveButton(R.string.set_now, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            requestDeviceAdmin();
                        }
                    })
                    .create()
                    .show();
        }
    }

    /**
     * Depends on the adminComponent set by checkDeviceAdmin, so it must run after that method.
     */
    protected void requestDeviceAdmin() {
        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent);
        intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,
                        getString(R.string.admin_expaination));
        // Request code 1 is not the pattern code, so unless billing claims the result, it goes to
        // super.onActivityResult.
        startActivityForResult(intent, 1);
    }

    /**
     * Stores the pro flag under the night-mode preference, posts ProStateEvent and returns the
     * flag. With no processor, the flag is false.
     */
    private boolean updateProState() {
        boolean pro =
                billingProcessor != null && billingProcessor.isPurchased("pro_version");

        Prefs.setNightMode(this, pro);

        EventBus.getInstance().post(new ProStateEvent());
        return pro;
    }

    /**
     * Called on an io thread from onBillingInitialized. It may leave skuDetails null, in which
     * case loadSkuDetails looks the listing up again.
     */
    private void fetchProSkuDetails() {
        if (billingProcessor != null) {
            skuDetails = billingProcessor.getPurchaseListingDetails("pro_version");
            Logger.d(skuDetails);
        }
    }
}
