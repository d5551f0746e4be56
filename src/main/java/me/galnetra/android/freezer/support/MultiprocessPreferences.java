package me.galnetra.android.freezer.support;

import android.annotation.SuppressLint;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;

import java.util.Map;
import java.util.Set;

/**
 * Content provider that gives other processes access to the default shared preferences.
 */
public class MultiprocessPreferences extends ContentProvider {

  /**
   * Set by init; null until the provider or a client in this process first builds a URI.
   */
  public static String authority;

  public static Uri contentUri;

  private static UriMatcher uriMatcher;

  private static void init(Context context) {
    authority = "org.example.freezer.PREFFERENCE_AUTHORITY";
    uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    // The pattern matches exactly two path segments after the authority: the key, then the value
    // type.
    uriMatcher.addURI(authority, "*/*", 0x10000);
    contentUri = Uri.parse("content://" + authority);
  }

  /**
   * Returns the first column of the first row, or the default when the cursor is null or empty;
   * the cursor is closed either way.
   */
  private static String readString(Cursor c, String def) {
    if (c != null) {
      String result = def;
      if (c.moveToFirst()) {
        result = c.getString(0);
      }
      c.close();
      return result;
    } else {
      return def;
    }
  }

  /**
   * Booleans travel as 1 or 0, so any positive value reads as true.
   */
  private static boolean readBoolean(Cursor c, boolean def) {
    if (c != null) {
      boolean result = def;
      if (c.moveToFirst()) {
        result = c.getInt(0) > 0;
      }
      c.close();
      return result;
    } else {
      return def;
    }
  }

  public static PreferenceReader getReader(Context context) {
    return new PreferenceReader(context);
  }

  private final static Uri buildUri(Context c, String key, String type) {
    if (contentUri == null) {
      init(c);
    }
    return contentUri.buildUpon().appendPath(key).appendPath(type).build();
  }

  public static class PreferenceReader {

    private Context context;

    private PreferenceReader(Context c) {
      context = c;
    }

    public PreferenceEditor edit() {
      return new PreferenceEditor(context);
    }

    public String getString(String key, String defaultValue) {
      return readString(context.getContentResolver()
          .query(buildUri(context, key, "string"),
              null, null, null, null), defaultValue);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
      return readBoolean(context.getContentResolver().query(buildUri(context, key, "boolean"),
          null, null, null, null), defaultValue);
    }
  }

  public static class PreferenceEditor {

    Context context;
    /**
     * Collects every put until apply; it is not cleared afterwards, so a second apply sends the
     * same values again.
     */
    private ContentValues values = new ContentValues();

    private PreferenceEditor(Context c) {
      context = c;
    }

    public void apply() {
      // These path segments only need to match the two-segment pattern; the provider takes keys
      // and types from the values themselves.
      context.getContentResolver()
          .insert(buildUri(context, "key", "type"), values);
    }

    public void commit() {
      // Sends the same insert as apply.
      apply();
    }

    public PreferenceEditor putString(String key, String value) {
      values.put(key, value);
      return this;
    }

    public PreferenceEditor putLong(String key, long value) {
      values.put(key, value);
      return this;
    }

    public PreferenceEditor putBoolean(String key, boolean value) {
      values.put(key, value);
      return this;
    }
  }

  @Override
  public boolean onCreate() {
    if (uriMatcher == null) {
      init(getContext());
    }
    return true;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
      String sortOrder) {
    switch (uriMatcher.match(uri)) {
      case 0x10000:
        String key = uri.getPathSegments().get(0);
        String type = uri.getPathSegments().get(1);
        // The single column is named after the key; a missing key yields a cursor with no rows,
        // which the reader turns into its default.
        MatrixCursor cursor = new MatrixCursor(new String[] { key });
        Context context = getContext()
            .getApplicationContext();
        SharedPreferences defaultSharedPreferences =
            PreferenceManager.getDefaultSharedPreferences(context);
        if (defaultSharedPreferences.contains(key)) {
          MatrixCursor.RowBuilder builder = cursor.newRow();
          Object value = null;
          if ("string".equals(type)) {
            value = defaultSharedPreferences.getString(key, null);
          } else if ("boolean".equals(type)) {
            // Stored as 1 or 0 because the reader decodes booleans from an int column.
            value = defaultSharedPreferences.getBoolean(key, false) ? 1 : 0;
          } else if ("long".equals(type)) {
            value = defaultSharedPreferences.getLong(key, 0L);
          } else if ("integer".equals(type)) {
            value = defaultSharedPreferences.getInt(key, 0);
          } else if ("float".equals(type)) {
            value = defaultSharedPreferences.getFloat(key, 0);
          } else {
            // An unknown type name is rejected only when the key exists; for a missing key, the
            // empty cursor is returned instead.
            throw new IllegalArgumentException("Unsupported type " + uri);
          }
          builder.add(value);
        }
        return cursor;
      default:
        throw new IllegalArgumentException("Unsupported uri " + uri);
    }
  }

  @Override
  public String getType(Uri uri) {
    return "vnd.android.cursor.item/vnd." + authority + ".item";
  }

  @SuppressLint("NewApi")
  @Override
  public Uri insert(Uri uri, ContentValues values) {
    switch (uriMatcher.match(uri)) {
      case 0x10000:
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(getContext()
            .getApplicationContext())
            .edit();
        Set<Map.Entry<String, Object>> valueSet = values.valueSet();
        for (Map.Entry<String, Object> item : valueSet) {
          Object value = item.getValue();
          String k = item.getKey();
          // A null value removes the key, so putString with null deletes it.
          if (value == null) {
            edit.remove(k);
          } else if (value instanceof String) {
            edit.putString(k, (String) value);
          } else if (value instanceof Boolean) {
            edit.putBoolean(k, (Boolean) value);
          } else if (value instanceof Long) {
            edit.putLong(k, (Long) value);
          } else if (value instanceof Integer) {
            edit.putInt(k, (Integer) value);
          } else if (value instanceof Float) {
            edit.putFloat(k, (Float) value);
          } else {
            // One unsupported value type aborts the whole batch, because the edit is never
            // applied.
            throw new IllegalArgumentException("Unsupported type " + uri);
          }
        }
        // On GINGERBREAD and later, apply writes in the background; older versions use a blocking
        // commit.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
          edit.apply();
        } else {
          edit.commit();
        }
        return null;
      default:
        throw new IllegalArgumentException("Unsupported uri " + uri);
    }
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    switch (uriMatcher.match(uri)) {
      case 0x10000:
        SharedPreferences defaultSharedPreferences =
            PreferenceManager.getDefaultSharedPreferences(getContext()
                .getApplicationContext());
        // Clears every preference whichever key the URI names, and always reports zero rows.
        defaultSharedPreferences.edit()
            .clear()
            .commit();
        break;
      default:
        throw new IllegalArgumentException("Unsupported uri " + uri);
    }
    return 0;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    // Updates are not supported; all writes go through insert.
    throw new UnsupportedOperationException();
  }
}
