/*
 * Binds ShortcutItem objects to the ShortcutItem SQLite table, whose key is an autoincrementing
 * shortcutId. The insert binders leave the id out so SQLite can assign it, and updateAutoIncrement
 * then writes the new id back onto the model. The full binders put the id first, followed by the
 * same three columns. loadFromCursor reads each column by name, and exists and
 * getPrimaryConditionClause identify a row by shortcutId alone.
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

public final class ShortcutItem_Adapter extends h<ShortcutItem> {
  public ShortcutItem_Adapter(d_2 holder,
      c_2 databaseDefinition) {
    super(databaseDefinition);
  }

  @Override
  public final Class<ShortcutItem> getModelClass() {
    return ShortcutItem.class;
  }

  @Override
  public final String getTableName() {
    return "`ShortcutItem`";
  }

  /**
   * Receives the id that the insert generated, narrowed to int, so later updates and exists checks
   * can target that row.
   */
  @Override
  public final void updateAutoIncrement(ShortcutItem model, Number id) {
    model.shortcutId = id.intValue();
  }

  @Override
  public final Number getAutoIncrementingId(ShortcutItem model) {
    return model.shortcutId;
  }

  @Override
  public final String getAutoIncrementingColumnName() {
    return "shortcutId";
  }

  @Override
  public final b_2[] getAllColumnProperties() {
    return ShortcutItem_Table.getAllColumnProperties();
  }

  /**
   * Writes null fields explicitly with putNull, so the values always name all three non-key
   * columns.
   */
  @Override
  public final void bindToInsertValues(ContentValues values, ShortcutItem model) {
    if (model.packageid != null) {
      values.put(ShortcutItem_Table.packageid.d(), model.packageid);
    } else {
      values.putNull(ShortcutItem_Table.packageid.d());
    }
    if (model.shortcutName != null) {
      values.put(ShortcutItem_Table.shortcutName.d(), model.shortcutName);
    } else {
      values.putNull(ShortcutItem_Table.shortcutName.d());
    }
    if (model.intentUri != null) {
      values.put(ShortcutItem_Table.intentUri.d(), model.intentUri);
    } else {
      values.putNull(ShortcutItem_Table.intentUri.d());
    }
  }

  /**
   * Adds the id before the shared columns, so update and provider operations carry the key while
   * plain inserts built from bindToInsertValues do not.
   */
  @Override
  public final void bindToContentValues(ContentValues values, ShortcutItem model) {
    values.put(ShortcutItem_Table.shortcutId.d(), model.shortcutId);
    bindToInsertValues(values, model);
  }

  /**
   * Positions are offset by start. With start 0, packageid, shortcutName and intentUri bind to 1,
   * 2 and 3, matching the three placeholders of getInsertStatementQuery. A null field takes the
   * one-argument call at the same position.
   */
  @Override
  public final void bindToInsertStatement(f statement, ShortcutItem model,
      int start) {
    if (model.packageid != null) {
      statement.a(start + 1, model.packageid);
    } else {
      statement.a(start + 1);
    }
    if (model.shortcutName != null) {
      statement.a(start + 2, model.shortcutName);
    } else {
      statement.a(start + 2);
    }
    if (model.intentUri != null) {
      statement.a(start + 3, model.intentUri);
    } else {
      statement.a(start + 3);
    }
  }

  /**
   * The id takes position 1 and start=1 shifts the other fields to 2, 3 and 4, which matches the
   * four placeholders of getCompiledStatementQuery.
   */
  @Override
  public final void bindToStatement(f statement, ShortcutItem model) {
    statement.a(1, model.shortcutId);
    bindToInsertStatement(statement, model, 1);
  }

  @Override
  public final String getInsertStatementQuery() {
    return "INSERT INTO `ShortcutItem`(`packageid`,`shortcutName`,`intentUri`) VALUES (?,?,?)";
  }

  @Override
  public final String getCompiledStatementQuery() {
    return "INSERT INTO `ShortcutItem`(`shortcutId`,`packageid`,`shortcutName`,`intentUri`) VALUES (?,?,?,?)";
  }

  @Override
  public final String getCreationQuery() {
    // packageid is NOT NULL, so a model with a null packageid is bound as null and SQLite rejects
    // the row.
    return "CREATE TABLE IF NOT EXISTS `ShortcutItem`(`shortcutId` INTEGER PRIMARY KEY AUTOINCREMENT,`packageid` TEXT NOT NULL,`shortcutName` TEXT,`intentUri` TEXT);";
  }

  /**
   * A column that is absent from the cursor or holds NULL yields 0 for the id and null for text.
   * Cursors that project only some columns therefore still load without error.
   */
  @Override
  public final void loadFromCursor(Cursor cursor, ShortcutItem model) {
    int indexshortcutId = cursor.getColumnIndex("shortcutId");
    if (indexshortcutId != -1 && !cursor.isNull(indexshortcutId)) {
      model.shortcutId = cursor.getInt(indexshortcutId);
    } else {
      model.shortcutId = 0;
    }
    int indexpackageid = cursor.getColumnIndex("packageid");
    if (indexpackageid != -1 && !cursor.isNull(indexpackageid)) {
      model.packageid = cursor.getString(indexpackageid);
    } else {
      model.packageid = null;
    }
    int indexshortcutName = cursor.getColumnIndex("shortcutName");
    if (indexshortcutName != -1 && !cursor.isNull(indexshortcutName)) {
      model.shortcutName = cursor.getString(indexshortcutName);
    } else {
      model.shortcutName = null;
    }
    int indexintentUri = cursor.getColumnIndex("intentUri");
    if (indexintentUri != -1 && !cursor.isNull(indexintentUri)) {
      model.intentUri = cursor.getString(indexintentUri);
    } else {
      model.intentUri = null;
    }
  }

  /**
   * An id of 0 or less is treated as unsaved and returns false without querying. Otherwise a query
   * is built from the primary condition, and its long result must be positive.
   */
  @Override
  public final boolean exists(ShortcutItem model, g wrapper) {
    return model.shortcutId > 0 && new o(
        k.a()).a(ShortcutItem.class).a(getPrimaryConditionClause(model)).a(wrapper) > 0L;
  }

  /**
   * The clause is built only from shortcutId, so an unsaved model with id 0 selects no real row.
   */
  @Override
  public final e getPrimaryConditionClause(ShortcutItem model) {
    e clause = e.h();
    clause.b(ShortcutItem_Table.shortcutId.a(model.shortcutId));
    return clause;
  }

  @Override
  public final ShortcutItem newInstance() {
    return new ShortcutItem();
  }

  @Override
  public final a_2 getProperty(String columnName) {
    return ShortcutItem_Table.getProperty(columnName);
  }
}
