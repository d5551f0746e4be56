/*
 * Maps AppItem to the AppItem table. It binds the eight persisted fields either into ContentValues
 * or into a prepared statement, in the column order of the insert query. It reads the same fields
 * back from a cursor and identifies a row by packageid alone. Fields such as icon, intent and the
 * list-display flags never reach the table.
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

import me.galnetra.android.freezer.core.AppState;

/**
 * This is generated code. Please do not modify
 */
public final class AppItem_Adapter extends h<AppItem> {
  public AppItem_Adapter(d_2 databaseHolder,
      c_2 databaseDefinition) {
    super(databaseDefinition);
  }

  @Override
  public final Class<AppItem> getModelClass() {
    return AppItem.class;
  }

  @Override
  public final String getTableName() {
    return "`AppItem`";
  }

  @Override
  public final b_2[] getAllColumnProperties(
      ) {
    return AppItem_Table.getAllColumnProperties();
  }

  /**
   * Enums are written by name() rather than ordinal, and a null field becomes SQL NULL, so each of
   * the eight columns is always present in the values.
   */
  @Override
  public final void bindToInsertValues(ContentValues contentValues,
      AppItem model) {
    if (model.label != null) {
      contentValues.put(AppItem_Table.label.d(), model.label);
    } else {
      contentValues.putNull(AppItem_Table.label.d());
    }

    if (model.packageid != null) {
      contentValues.put(AppItem_Table.packageid.d(), model.packageid);
    } else {
      contentValues.putNull(AppItem_Table.packageid.d());
    }

    String refStateState;
    refStateState = model.state != null ? model.state.name() : null;
    if (refStateState != null) {
      contentValues.put(AppItem_Table.state.d(), refStateState);
    } else {
      contentValues.putNull(AppItem_Table.state.d());
    }

    String refStateAppState;
    refStateAppState = model.appState != null ? model.appState.name() : null;
    if (refStateAppState != null) {
      contentValues.put(AppItem_Table.appState.d(), refStateAppState);
    } else {
      contentValues.putNull(AppItem_Table.appState.d());
    }

    contentValues.put(AppItem_Table.hide.d(), model.hide);
    contentValues.put(AppItem_Table.system.d(), model.system);

    if (model.pinyin != null) {
      contentValues.put(AppItem_Table.pinyin.d(), model.pinyin);
    } else {
      contentValues.putNull(AppItem_Table.pinyin.d());
    }

    contentValues.put(AppItem_Table.lastUpdateTime.d(), model.lastUpdateTime);
  }

  @Override
  public final void bindToContentValues(ContentValues contentValues,
      AppItem model) {
    bindToInsertValues(contentValues, model);
  }

  /**
   * Placeholders are numbered from 1 plus start, in the same column order as
   * getInsertStatementQuery. For example, with start 0 the label binds to 1, pinyin to 7 and
   * lastUpdateTime to 8. Adding a column means adding it to the query and shifting these offsets.
   */
  @Override
  public final void bindToInsertStatement(
      f databaseStatement, AppItem model, int start) {
    if (model.label != null) {
      databaseStatement.a(1 + start, model.label);
    } else {
      databaseStatement.a(1 + start);
    }

    if (model.packageid != null) {
      databaseStatement.a(1 + start + 1, model.packageid);
    } else {
      databaseStatement.a(1 + start + 1);
    }

    String refStateState;
    refStateState = model.state != null ? model.state.name() : null;
    if (refStateState != null) {
      databaseStatement.a(1 + start + 2, refStateState);
    } else {
      databaseStatement.a(1 + start + 2);
    }

    String refStateAppState;
    refStateAppState = model.appState != null ? model.appState.name() : null;
    if (refStateAppState != null) {
      databaseStatement.a(1 + start + 3, refStateAppState);
    } else {
      databaseStatement.a(1 + start + 3);
    }

    databaseStatement.a(1 + start + 4, model.hide);

    databaseStatement.a(1 + start + 5, model.system);

    if (model.pinyin != null) {
      databaseStatement.a(1 + start + 6, model.pinyin);
    } else {
      databaseStatement.a(1 + start + 6);
    }

    databaseStatement.a(1 + start + 7, model.lastUpdateTime);
  }

  @Override
  public final void bindToStatement(
      f databaseStatement, AppItem model) {
    bindToInsertStatement(databaseStatement, model, 0);
  }

  @Override
  public final String getInsertStatementQuery() {
    return "INSERT INTO `AppItem`(`label`,`packageid`,`state`,`appState`,`hide`,`system`,`pinyin`,`lastUpdateTime`) VALUES (?,?,?,?,?,?,?,?)";
  }

  @Override
  public final String getCompiledStatementQuery() {
    return "INSERT INTO `AppItem`(`label`,`packageid`,`state`,`appState`,`hide`,`system`,`pinyin`,`lastUpdateTime`) VALUES (?,?,?,?,?,?,?,?)";
  }

  /**
   * packageid is NOT NULL and the primary key, so an item without a package id cannot be inserted,
   * and a second item with the same id conflicts with the first. The enum columns hold the enum
   * name strings.
   */
  @Override
  public final String getCreationQuery(
      ) {
    return "CREATE TABLE IF NOT EXISTS `AppItem`(`label` TEXT,`packageid` TEXT NOT NULL,`state` null,`appState` null,`hide` INTEGER,`system` INTEGER,`pinyin` TEXT,`lastUpdateTime` INTEGER, PRIMARY KEY(`packageid`));";
  }

  /**
   * Looks columns up by name, so a cursor with fewer columns still loads. A missing or NULL column
   * gives null for objects and 0 for numbers. valueOf throws if a stored name no longer matches an
   * enum constant.
   */
  @Override
  public final void loadFromCursor(
      Cursor cursor, AppItem model) {
    int index_label = cursor.getColumnIndex("label");
    if (index_label != -1 && !cursor.isNull(index_label)) {
      model.label = cursor.getString(index_label);
    } else {
      model.label = null;
    }

    int index_packageid = cursor.getColumnIndex("packageid");
    if (index_packageid != -1 && !cursor.isNull(index_packageid)) {
      model.packageid = cursor.getString(index_packageid);
    } else {
      model.packageid = null;
    }

    int index_state = cursor.getColumnIndex("state");
    if (index_state != -1 && !cursor.isNull(index_state)) {
      model.state = AppItem.State.valueOf(cursor.getString(index_state));
    } else {
      model.state = null;
    }

    int index_appState = cursor.getColumnIndex("appState");
    if (index_appState != -1 && !cursor.isNull(index_appState)) {
      model.appState = AppState.valueOf(cursor.getString(index_appState));
    } else {
      model.appState = null;
    }

    int index_hide = cursor.getColumnIndex("hide");
    if (index_hide != -1 && !cursor.isNull(index_hide)) {
      model.hide = cursor.getInt(index_hide);
    } else {
      model.hide = 0;
    }

    int index_system = cursor.getColumnIndex("system");
    if (index_system != -1 && !cursor.isNull(index_system)) {
      model.system = cursor.getInt(index_system);
    } else {
      model.system = 0;
    }

    int index_pinyin = cursor.getColumnIndex("pinyin");
    if (index_pinyin != -1 && !cursor.isNull(index_pinyin)) {
      model.pinyin = cursor.getString(index_pinyin);
    } else {
      model.pinyin = null;
    }

    int index_lastUpdateTime = cursor.getColumnIndex("lastUpdateTime");
    if (index_lastUpdateTime != -1 && !cursor.isNull(index_lastUpdateTime)) {
      model.lastUpdateTime = cursor.getLong(index_lastUpdateTime);
    } else {
      model.lastUpdateTime = 0;
    }
  }

  /**
   * Builds a query against AppItem.class filtered by getPrimaryConditionClause, runs it on
   * databaseWrapper, and treats a result above zero as the row existing.
   */
  @Override
  public final boolean exists(AppItem model,
      g databaseWrapper) {
    return new o(k.a(
        )).a(AppItem.class).a(getPrimaryConditionClause(model)).a(databaseWrapper) > 0;
  }

  /**
   * Matches on packageid only, in line with the single-column primary key in getCreationQuery.
   */
  @Override
  public final e getPrimaryConditionClause(
      AppItem model) {
    e clause = e.h();
    clause.b(AppItem_Table.packageid.a(model.packageid));
    return clause;
  }

  @Override
  public final AppItem newInstance(
      ) {
    return new AppItem();
  }

  /**
   * Delegates to AppItem_Table, which throws for an unknown column name.
   */
  @Override
  public final a_2 getProperty(
      String columnName) {
    return AppItem_Table.getProperty(columnName);
  }
}
