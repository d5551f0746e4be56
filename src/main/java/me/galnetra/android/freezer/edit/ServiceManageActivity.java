/*
 * Shows the services declared by one app, passed in as a parcelable AppItem, and lets the user
 * switch each one on or off through AppPolicyHelper. Each resume rebuilds the service list on an
 * IO thread and starts a poll that every five seconds records the memory of the app's running
 * services in runningMemory; the adapter reads serviceInfos and runningMemory whenever it binds a
 * row. On Android N and later each successful toggle is also stored as an AppService record, and
 * while the app is enabled, stored disabled services missing from the package info are added back
 * to the list. Pausing clears subscriptions, which stops the poll.
 */
package me.galnetra.android.freezer.edit;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindString;
import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.orhanobut.logger.Logger;
import com.raizlabs.android.dbflow.e.a.e;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import me.galnetra.android.freezer.BillingActivity;
import me.galnetra.android.freezer.util.Prefs;
import me.galnetra.android.freezer.core.AppPolicyHelper;
import me.galnetra.android.freezer.core.AppState;
import me.galnetra.android.freezer.data.AppItem;
import me.galnetra.android.freezer.data.AppService;
import me.galnetra.android.freezer.data.AppService_Table;
import me.galnetra.android.freezer.data.MyContentUtils;
import me.galnetra.android.freezer.settings.UpgradeDialog;
import me.galnetra.android.samsungevil.R;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class ServiceManageActivity extends BillingActivity {

    /**
     * Format strings filled with a service's short name to build the toast after a toggle.
     */
    @BindString(R.string.service_enabled)
    String mEnableTips;
    @BindString(R.string.service_disabled)
    String mDisableTips;

    @BindView(R.id.recycler_view)
    RecyclerView mRecyclerView;

    @BindView(R.id.service_warning)
    View mWarning;

    private ServiceAdapter adapter;
    /**
     * Null until setupServiceList sets an empty list; each successful load replaces it with a new
     * sorted list that the adapter reads by position.
     */
    private List<ServiceInfo> serviceInfos;

    /**
     * Maps a running service's class name to its formatted memory; written by the poll on a
     * background thread and read on the main thread while rows are bound.
     */
    private ConcurrentHashMap<String, String> runningMemory = new ConcurrentHashMap<>();

    private CompositeSubscription subscriptions = new CompositeSubscription();

    /**
     * Read from the launch intent in onCreate; every lookup in this class goes through its package
     * id.
     */
    private AppItem appItem;
    /**
     * Puts the item in the intent under "AppItem", the key onCreate reads it back from.
     */
    public static void start(Context context, AppItem item) {
        Intent intent = new Intent(context, ServiceManageActivity.class);
        intent.putExtra("AppItem", item);
        context.startActivity(intent);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The layout must be bound before setupServiceList touches mRecyclerView and mWarning, and
     * appItem must be read before the title and list setup use it; without the extra, appItem is
     * null and getLabel throws.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service_manage);
        ButterKnife.bind(this);

        appItem = getIntent().getParcelableExtra("AppItem");
        setupToolbar();
        setTitle(appItem.getLabel());

        setupServiceList();
    }

    /**
     * Only the memory poll is held in subscriptions, so pausing stops polling while a load started
     * in onResume still delivers its result.
     */
    @Override
    protected void onPause() {
        super.onPause();
        subscriptions.clear();
    }

    /**
     * Runs on each resume, the first one included, so the poll stopped in onPause starts again and
     * the service list is rebuilt.
     */
    @Override
    protected void onResume() {
        super.onResume();
        loadServices();
        startMemoryPoll();
    }

    /**
     * Hides the banner and records the dismissal through Prefs; setupServiceList shows the banner
     * only while Prefs.isServiceWarning is true.
     */
    @OnClick(R.id.close)
    void closeWarning() {
        mWarning.setVisibility(View.GONE);
        Prefs.dismissServiceWarning(this);
    }


    /**
     * Asks AppPolicyHelper about the full class name within this app's package; the adapter and
     * onClick call this each time instead of caching the state.
     */
    boolean isServiceEnabled(String className) {
        return AppPolicyHelper.isComponentEnabled(this, appItem.getPackageid(), className);
    }


    /**
     * Returns what setComponentEnabled reports; the AppService record is written only when that
     * call succeeds and the device runs Android N or later.
     */
    boolean setServiceEnabled(String className, boolean state) {
        boolean result = AppPolicyHelper.setComponentEnabled(this, appItem.getPackageid(), className, state);
        if (result && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            //So For Android N
            AppService appService = MyContentUtils.querySingle(AppService.CONTENT_URI, AppService.class, e.a(AppService_Table.packageid.a(appItem.getPackageid())), null);
            // The query matches on package only, but the save goes by package and class name, so
            // each service keeps its own record and each toggle writes its state.
            if (appService == null) {
                // A new record gets package, class and state; an existing one found by package is
                // given this class and state and saved again.
                appService = new AppService();
                appService.setPackageid(appItem.getPackageid());
                appService.setClassName(className);
                appService.setState(state);
                appService.save();
            } else {
                appService.setState(state);
                appService.setClassName(className);
                appService.save();
            }
        }
        return result;
    }

    /**
     * Emits at once and then every 5000 ms; for each tick the map is cleared, running services are
     * read on an IO thread, and the adapter is refreshed on the main thread.
     */
    private void startMemoryPoll() {
        Subscription subscription = Observable.interval(0L, 5000L, TimeUnit.MILLISECONDS).flatMap(new Func1<Long, Observable<String>>() {
            @Override
            public Observable<String> call(Long aLong) {
                Logger.d("refreshRunningService： " + aLong);
                // Clearing first means a service that stopped since the last tick loses its memory
                // label on the next refresh.
                runningMemory.clear();
                return Observable.create(new Observable.OnSubscribe<String>() {
                    @Override
                    public void call(Subscriber<? super String> subscriber) {
                        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                        List<ActivityManager.RunningServiceInfo> runningServices = am.getRunningServices(Integer.MAX_VALUE);
                        Logger.d(runningServices.size());
                        for (ActivityManager.RunningServiceInfo service : runningServices) {
                            // Only this app's services are measured, keyed by class name so rows
                            // can match them against ServiceInfo.name.
                            if (service.service.getPackageName().equals(appItem.getPackageid())) {
                                Debug.MemoryInfo[] mi = am.getProcessMemoryInfo(new int[]{service.pid});
                                // Total PSS is in kilobytes while formatShortFileSize takes bytes:
                                // 20480 KB becomes 20,971,520 bytes.
                                int value = mi[0].getTotalPss() * 1024;
                                runningMemory.put(service.service.getClassName(), Formatter.formatShortFileSize(ServiceManageActivity.this, value));
                            }
                        }
                        // The empty string only signals onNext to refresh the list.
                        subscriber.onNext("");
                        subscriber.onCompleted();
                    }
                }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<String>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(String s) {
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                });
        subscriptions.add(subscription);

    }


    /**
     * Sets up the list, the optional warning banner and the disabled-app notice.
     */
    private void setupServiceList() {
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        // serviceInfos starts empty, so the list shows no rows until the first load delivers.
        adapter = new ServiceAdapter();
        serviceInfos = new ArrayList<>();
        mRecyclerView.setAdapter(adapter);
        if (Prefs.isServiceWarning(this)) {
            mWarning.setVisibility(View.VISIBLE);
        }
        // On Android N and later a disabled app gets a toast asking to enable it first.
        if (AppPolicyHelper.getAppState(getApplicationContext(), appItem.getPackageid()) == AppState.DISABLED &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Toast.makeText(getApplicationContext(), R.string.enable_it_first, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Builds the sorted service list on an IO thread and hands it to the adapter on the main
     * thread; this subscription is not kept in subscriptions, so onPause does not cancel it.
     */
    private void loadServices() {
        Observable.create(new Observable.OnSubscribe<List<ServiceInfo>>() {
            @Override
            public void call(Subscriber<? super List<ServiceInfo>> subscriber) {
                PackageManager pm = getPackageManager();
                try {
                    HashMap<String, ServiceInfo> services = new HashMap<>();

                    PackageInfo info;
                    // Serializes the package lookup with any other block locked on the activity,
                    // such as a second load started by a quick pause and resume.
                    synchronized (ServiceManageActivity.this) {
                        info = pm.getPackageInfo(appItem.getPackageid(), PackageManager.GET_SERVICES);
                    }
                    ServiceInfo[] array = info.services;
                    // A package that declares no services has a null array; it becomes empty so
                    // the copy and the loop still work.
                    array = array == null ? new ServiceInfo[]{} : array;
                    List<ServiceInfo> list = new ArrayList<>();
                    list.addAll(Arrays.asList(array));
                    for (ServiceInfo serviceInfo : array) {
                        services.put(serviceInfo.name, serviceInfo);
                    }

                    // Stored records with state false for this package stand for services the
                    // package info leaves out; they are added only while the app is enabled on
                    // Android N or later.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && AppPolicyHelper.getAppState(getApplicationContext(), appItem.getPackageid()) == AppState.ENABLED) {
                        // For Nougat, deal with the frozen services
                        List<AppService> appServices = MyContentUtils.queryList(AppService.CONTENT_URI, AppService.class, e.a(AppService_Table.packageid.a(appItem.getPackageid()))
                                .b(AppService_Table.state.a(false)), null);
                        for (AppService appService : appServices) {
                            // A class already in the package info is skipped, so no service
                            // appears twice; the added entry carries only a name and a package.
                            if (services.get(appService.getClassName()) == null) {
                                ServiceInfo temp = new ServiceInfo();
                                temp.name = appService.getClassName();
                                temp.packageName = appService.getPackageid();
                                list.add(temp);
                            }
                        }
                    }
                    // Sorts by short name with String.compareTo, which is case-sensitive: "Zeta"
                    // comes before "alpha".
                    Collections.sort(list, new Comparator() {
                        @Override
                        public int compare(Object lhs, Object rhs) {
                            return compareByName(lhs, rhs);
                        }

                        public int compareByName(Object lhs, Object rhs) {
                            return getShortName((ServiceInfo) lhs).compareTo(getShortName((ServiceInfo) rhs));
                        }
                    });
                    subscriber.onNext(list);
                    subscriber.onCompleted();
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                    subscriber.onError(e);
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<List<ServiceInfo>>() {

            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                Logger.e(e, "service list error");
                Answers.getInstance().logCustom(new CustomEvent("ServiceListError").putCustomAttribute("error", e.toString()));
            }

            @Override
            public void onNext(List<ServiceInfo> serviceInfos) {
                setServiceInfos(serviceInfos);
                adapter.notifyDataSetChanged();
            }

            // Replaces the activity's field rather than the parameter, so the adapter sees the new
            // list.
            public void setServiceInfos(List<ServiceInfo> serviceInfos) {
                ServiceManageActivity.this.serviceInfos = serviceInfos;
            }
        });

    }

    /**
     * Passes when Prefs.isNightMode is true; otherwise shows the upgrade dialog and returns false
     * so the caller stops.
     */
    private boolean checkProAccess() {
        if (Prefs.isNightMode(this))
            return true;
        UpgradeDialog.showDialog(getSupportFragmentManager());
        return false;
    }

    /**
     * Keeps the text after the last dot, so "a.b.SyncService" gives "SyncService"; with no dot
     * lastIndexOf is -1, and the whole name is kept.
     */
    private String getShortName(ServiceInfo info) {
        return info.name.substring(info.name.lastIndexOf('.') + 1);
    }

    /**
     * Reads serviceInfos and runningMemory straight from the activity and uses ServiceItemVH for
     * every row.
     */
    private class ServiceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup recyclerView, int i) {

            View view = LayoutInflater.from(recyclerView.getContext()).inflate(R.layout.item_service, recyclerView, false);

            return new ServiceItemVH(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            if (viewHolder instanceof ServiceItemVH) {
                ServiceItemVH vh = (ServiceItemVH) viewHolder;
                ServiceInfo serviceInfo = serviceInfos.get(i);
                // The row's ServiceInfo and position are stored as tags so ServiceItemVH.onClick
                // can tell which service it belongs to.
                vh.itemView.setTag(R.id.item_tag_info, serviceInfo);
                vh.itemView.setTag(R.id.item_tag_pos, i);
                vh.serviceName.setText(getShortName(serviceInfo));
                vh.serviceClass.setText(serviceInfo.name);
                // The state is queried on every bind, so the icon follows the component's real
                // state.
                if (isServiceEnabled(serviceInfo.name)) {
                    vh.serviceSwitch.setImageResource(R.drawable.ic_check_circle_black_24dp);
                } else {
                    vh.serviceSwitch.setImageResource(R.drawable.ic_block_black_24dp);
                }
                if (runningMemory != null && runningMemory.get(serviceInfo.name) != null) {
                    // With an entry the label reads the running string, " : ", the size and
                    // "(RAM)"; without one it is hidden so a recycled row shows no stale value.
                    String runningInfo = getString(R.string.running) + " : " + runningMemory.get(serviceInfo.name);
                    runningInfo += "(RAM)";
                    vh.runningInfo.setText(runningInfo);
                    vh.runningInfo.setVisibility(View.VISIBLE);
                } else {
                    vh.runningInfo.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public int getItemCount() {
            // Covers the time before setupServiceList sets serviceInfos.
            return serviceInfos == null ? 0 : serviceInfos.size();
        }
    }

    /**
     * Its view fields and click handler are wired through ButterKnife.bind in the constructor.
     */
    public class ServiceItemVH extends RecyclerView.ViewHolder {

        @BindView(R.id.service_name)
        TextView serviceName;
        @BindView(R.id.service_class)
        TextView serviceClass;
        @BindView(R.id.service_switch)
        ImageButton serviceSwitch;
        @BindView(R.id.service_running_info)
        TextView runningInfo;

        public ServiceItemVH(View view) {
            super(view);
            ButterKnife.bind(this, view);
        }

        /**
         * Disabling an enabled service needs pro access, while enabling a disabled one is always
         * allowed; the state is read again after the toggle, so the toast reports the real outcome
         * even if setServiceEnabled failed.
         */
        @OnClick(R.id.service_switch)
        void onClick() {
            int pos = (int) itemView.getTag(R.id.item_tag_pos);
            ServiceInfo serviceInfo = (ServiceInfo) itemView.getTag(R.id.item_tag_info);
            boolean serviceEnabled = isServiceEnabled(serviceInfo.name);
            if (serviceEnabled && !checkProAccess())
                return;
            setServiceEnabled(serviceInfo.name, !serviceEnabled);
            String tips = isServiceEnabled(serviceInfo.name) ? String.format(mEnableTips, getShortName(serviceInfo)) : String.format(mDisableTips, getShortName(serviceInfo));

            Toast.makeText(ServiceManageActivity.this, tips, Toast.LENGTH_SHORT).show();
            // Only this row is rebound, at the position stored when it was last bound.
            adapter.notifyItemChanged(pos);
        }
    }
}
