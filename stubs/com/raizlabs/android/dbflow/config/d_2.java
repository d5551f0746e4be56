// Stands in for DBFlow's DatabaseHolder (library not served): the registry the annotation
// processor used to generate; the app subclasses it to register its databases and converters.
package com.raizlabs.android.dbflow.config;

import com.raizlabs.android.dbflow.structure.h;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

public abstract class d_2 {

    private final Map<String, c_2> databases = new HashMap<>();
    private final Map<Class<?>, Function<Object, Object>> typeConverters = new HashMap<>();

    protected void putDatabase(c_2 database) {
        databases.put(database.getDatabaseName(), database);
    }

    /**
     * Registers how values of the type are stored, used when conditions render them.
     */
    protected void putTypeConverter(Class<?> type, Function<Object, Object> converter) {
        typeConverters.put(type, converter);
    }

    public c_2 getDatabase(String name) {
        return databases.get(name);
    }

    public <T> h<T> getModelAdapter(Class<T> table) {
        for (c_2 database : databases.values()) {
            h<T> adapter = database.getModelAdapter(table);
            if (adapter != null) {
                return adapter;
            }
        }
        return null;
    }

    public Function<Object, Object> getTypeConverter(Class<?> type) {
        return typeConverters.get(type);
    }
}
