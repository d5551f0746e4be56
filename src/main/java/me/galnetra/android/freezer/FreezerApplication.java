package me.galnetra.android.freezer;

import android.app.Application;

import com.orhanobut.logger.Logger;
import com.raizlabs.android.dbflow.config.FlowManager;

import me.galnetra.android.freezer.data.AppDatabaseHolder;
import me.galnetra.android.freezer.data.PackagesDataSource;
import me.galnetra.android.freezer.pay.PayInitializer;

/**
 * Sets up the database, the installed-apps source, payments and logging for every process.
 */
public class FreezerApplication extends Application {

    private static final String TAG = "Freezer";

    @Override
    public void onCreate() {
        super.onCreate();
        FlowManager.init(this, new AppDatabaseHolder());
        PackagesDataSource.initWith(this);
        PayInitializer.init();
        Logger.init(TAG);
    }
}
