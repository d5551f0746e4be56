// Stands in for DBFlow's DatabaseHolder (library not served): the registry the annotation
// processor used to generate; the app subclasses it to register its databases and converters.
package com.raizlabs.android.dbflow.config;

import com.raizlabs.android.dbflow.structure.h;

import java.util.HashMap;
import java.util.Map;

public abstract class d_2 {

    private final Map<String, c_2> databases = new HashMap<>();
    private final Map<Class<?>, TypeConverter> typeConverters = new HashMap<>();

    protected void putDatabase(c_2 database) {
        databases.put(database.getDatabaseName(), database);
    }

    /**
     * Registers how values of the type are stored, used when conditions render them.
     */
    protected void putTypeConverter(Class<?> type, TypeConverter converter) {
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

    public TypeConverter getTypeConverter(Class<?> type) {
        return typeConverters.get(type);
    }

    /** Turns a value into the form it is stored in. */
    public interface TypeConverter {
        Object getDBValue(Object value);
    }
}
