/*
 * Maps AppService rows, each a package id, a class name and a boolean state, to the AppService
 * table. The pair of package id and class name forms the composite key, used both in the table
 * definition and in the primary condition. The boolean is stored as 1 or 0. Cursor loading
 * tolerates missing or NULL columns by falling back to null or false.
 */
package me.galnetra.android.freezer.data;

import android.content.ContentValues;
import android.database.Cursor;

import com.raizlabs.android.dbflow.config.c_2;
import com.raizlabs.android.dbflow.config.d_2;
import com.raizlabs.android.dbflow.e.a.a.a_2;
import com.raizlabs.android.dbflow.e.a.a.b_2;
import com.raizlabs.android.dbflow.e.a.e;
import com.raizlabs.android.dbflow.e.a.k;
import com.raizlabs.android.dbflow.e.a.o;
import com.raizlabs.android.dbflow.structure.b.f;
import com.raizlabs.android.dbflow.structure.b.g;
import com.raizlabs.android.dbflow.structure.h;

/**
 * This is generated code. Please do not modify
 */
public final class AppService_Adapter extends h<AppService> {
  public AppService_Adapter(d_2 databaseHolder,
      c_2 databaseDefinition) {
    super(databaseDefinition);
  }

  @Override
  public final Class<AppService> getModelClass() {
    return AppService.class;
  }

  @Override
  public final String getTableName() {
    return "`AppService`";
  }

  @Override
  public final b_2[] getAllColumnProperties(
      ) {
    return AppService_Table.getAllColumnProperties();
  }

  @Override
  public final void bindToInsertValues(ContentValues contentValues,
      AppService model) {
    if (model.packageid != null) {
      contentValues.put(AppService_Table.packageid.d(), model.packageid);
    } else {
      contentValues.putNull(AppService_Table.packageid.d());
    }

    if (model.className != null) {
      contentValues.put(AppService_Table.className.d(), model.className);
    } else {
      contentValues.putNull(AppService_Table.className.d());
    }

    // The boolean becomes the integer 1 or 0, matching the INTEGER column and the == 1 test in
    // loadFromCursor.
    contentValues.put(AppService_Table.state.d(), model.state ? 1 : 0);
  }

  @Override
  public final void bindToContentValues(ContentValues contentValues,
      AppService model) {
    bindToInsertValues(contentValues, model);
  }

  /**
   * Placeholders run from 1 plus start in insert-query order: packageid, then className, then
   * state.
   */
  @Override
  public final void bindToInsertStatement(f databaseStatement,
      AppService model, int start) {
    if (model.packageid != null) {
      databaseStatement.a(1 + start, model.packageid);
    } else {
      databaseStatement.a(1 + start);
    }

    if (model.className != null) {
      databaseStatement.a(1 + start + 1, model.className);
    } else {
      databaseStatement.a(1 + start + 1);
    }

    // Bound as a long, 1L or 0L, so the statement stores the same integers that the ContentValues
    // path writes.
    databaseStatement.a(1 + start + 2, model.state ? 1L : 0L);
  }

  @Override
  public final void bindToStatement(f databaseStatement,
      AppService model) {
    bindToInsertStatement(databaseStatement, model, 0);
  }

  @Override
  public final String getInsertStatementQuery() {
    return "INSERT INTO `AppService`(`packageid`,`className`,`state`) VALUES (?,?,?)";
  }

  @Override
  public final String getCompiledStatementQuery() {
    return "INSERT INTO `AppService`(`packageid`,`className`,`state`) VALUES (?,?,?)";
  }

  @Override
  public final String getCreationQuery(
      ) {
    // The same column pair is both the primary key and a UNIQUE constraint with ON CONFLICT FAIL,
    // so inserting a second row with an existing packageid and className pair fails.
    return "CREATE TABLE IF NOT EXISTS `AppService`(`packageid` TEXT,`className` TEXT,`state` INTEGER, UNIQUE(`packageid`,`className`) ON CONFLICT FAIL, PRIMARY KEY(`packageid`,`className`));";
  }

  @Override
  public final void loadFromCursor(Cursor cursor,
      AppService model) {
    int index_packageid = cursor.getColumnIndex("packageid");
    if (index_packageid != -1 && !cursor.isNull(index_packageid)) {
      model.packageid = cursor.getString(index_packageid);
    } else {
      model.packageid = null;
    }

    int index_className = cursor.getColumnIndex("className");
    if (index_className != -1 && !cursor.isNull(index_className)) {
      model.className = cursor.getString(index_className);
    } else {
      model.className = null;
    }

    int index_state = cursor.getColumnIndex("state");
    if (index_state != -1 && !cursor.isNull(index_state)) {
      // Only a stored 1 reads as true; any other integer, for example 2, reads as false, as does a
      // missing or NULL column.
      model.state = cursor.getInt(index_state) == 1;
    } else {
      model.state = false;
    }
  }

  @Override
  public final boolean exists(AppService model,
      g databaseWrapper) {
    return new o(k.a(
        )).a(AppService.class).a(getPrimaryConditionClause(model)).a(databaseWrapper) > 0;
  }

  /**
   * Both key columns go into the clause, so exists and updates target one package and class pair,
   * not every row for the package.
   */
  @Override
  public final e getPrimaryConditionClause(
      AppService model) {
    e clause = e.h();
    clause.b(AppService_Table.packageid.a(model.packageid));
    clause.b(AppService_Table.className.a(model.className));
    return clause;
  }

  @Override
  public final AppService newInstance(
      ) {
    return new AppService();
  }

  @Override
  public final a_2 getProperty(
      String columnName) {
    return AppService_Table.getProperty(columnName);
  }
}
