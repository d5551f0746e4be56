// Stands in for DBFlow's ModelAdapter (library not served): the base of the generated adapters
// that map a model to its table.
package com.raizlabs.android.dbflow.structure;

import android.content.ContentValues;
import android.database.Cursor;

import com.raizlabs.android.dbflow.config.c_2;
import com.raizlabs.android.dbflow.e.a.a.b_2;
import com.raizlabs.android.dbflow.e.a.e;
import com.raizlabs.android.dbflow.structure.b.f;

public abstract class h<T> {

    private final c_2 databaseDefinition;

    public h(c_2 databaseDefinition) {
        this.databaseDefinition = databaseDefinition;
    }

    public abstract Class<T> getModelClass();

    public abstract String getTableName();

    public abstract b_2[] getAllColumnProperties();

    public abstract void bindToInsertValues(ContentValues contentValues, T model);

    public abstract void bindToContentValues(ContentValues contentValues, T model);

    public abstract void bindToInsertStatement(f statement, T model, int start);

    public abstract void bindToStatement(f statement, T model);

    public abstract String getInsertStatementQuery();

    public abstract String getCompiledStatementQuery();

    public abstract String getCreationQuery();

    public abstract void loadFromCursor(Cursor cursor, T model);

    public abstract boolean exists(T model, com.raizlabs.android.dbflow.structure.b.g database);

    /**
     * Whether the model's row is in the local database.
     */
    public boolean exists(T model) {
        return exists(model, databaseDefinition.m());
    }

    public abstract e getPrimaryConditionClause(T model);

    public abstract T newInstance();

    public abstract com.raizlabs.android.dbflow.e.a.a.a_2 getProperty(String columnName);

    public void updateAutoIncrement(T model, Number id) {
    }

    /**
     * Gives null unless overridden in this stub, where DBFlow's ModelAdapter throws an
     * InvalidDBConfiguration.
     */
    public Number getAutoIncrementingId(T model) {
        return null;
    }

    /**
     * Gives null unless overridden in this stub, where DBFlow's ModelAdapter throws an
     * InvalidDBConfiguration.
     */
    public String getAutoIncrementingColumnName() {
        return null;
    }

    public com.raizlabs.android.dbflow.a.a_2 getInsertOnConflictAction() {
        return com.raizlabs.android.dbflow.a.a_2.ABORT;
    }

    public com.raizlabs.android.dbflow.a.a_2 getUpdateOnConflictAction() {
        return com.raizlabs.android.dbflow.a.a_2.ABORT;
    }
}
