// Stands in for DBFlow's FlowManager (library not served): holds the app's database holder and
// the context, and hands out databases, table classes and model adapters.
package com.raizlabs.android.dbflow.config;

import android.content.Context;

import com.raizlabs.android.dbflow.structure.h;

public class FlowManager {

    private static Context context;
    private static d_2 holder;

    public static void init(Context context, d_2 databaseHolder) {
        FlowManager.context = context;
        holder = databaseHolder;
    }

    public static Context b() {
        return context;
    }

    public static c_2 a(String databaseName) {
        return holder.getDatabase(databaseName);
    }

    public static Class<?> a(String databaseName, String tableName) {
        return a(databaseName).getModelClassForName(tableName);
    }

    public static <T> h<T> g(Class<T> table) {
        return holder.getModelAdapter(table);
    }

    public static d_2.TypeConverter getTypeConverter(Class<?> type) {
        return holder.getTypeConverter(type);
    }
}
