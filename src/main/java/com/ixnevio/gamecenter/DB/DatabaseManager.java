/*
 * Keeps one SQLite helper per application context over a single table of resource records, with
 * inserts, deletes and lookups by file path. getIntence rebuilds the helper when it is handed a
 * different application context, closing the old one first. Each method opens the database through
 * the helper, so callers need no open or close step.
 */
package com.ixnevio.gamecenter.DB;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The records of the resource files: file, hash, v (0 bundled, 1 downloaded). */
public class DatabaseManager extends SQLiteOpenHelper {
	private static final String TABLE = "resfile";
	/**
	 * Guarded by the synchronized getIntence.
	 */
	private static DatabaseManager intence;
	private final Context app;

	private DatabaseManager(Context app) {
		// Schema version 1; raising it would call the empty onUpgrade, which leaves the table and
		// its rows as they are.
		super(app, "ixnevio.db", null, 1);
		this.app = app;
	}

	public static synchronized DatabaseManager getIntence(Context context) {
		// The application context is used so that helpers built from different activities compare
		// equal and no activity is held.
		Context app = context.getApplicationContext();
		// The identity test means a new application, as in each Robolectric test, closes the old
		// helper and builds a fresh one.
		if (intence == null || intence.app != app) {
			if (intence != null) {
				intence.close();
			}
			intence = new DatabaseManager(app);
		}
		return intence;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// There is no key or unique constraint, so inserting a file twice leaves two rows, and
		// SelectHash then returns whichever row the query yields first.
		db.execSQL("CREATE TABLE " + TABLE
				+ " (file TEXT, hash TEXT, v INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public void insert(ContentValues values) {
		getWritableDatabase().insert(TABLE, null, values);
	}

	public void delete(String file) {
		// Removes every row for that file path.
		getWritableDatabase().delete(TABLE, "file = ?", new String[] { file });
	}

	public void deleteAll() {
		getWritableDatabase().delete(TABLE, null, null);
	}

	public String SelectHash(String file) {
		Cursor cursor = getReadableDatabase().query(TABLE,
				new String[] { "hash" }, "file = ?", new String[] { file },
				null, null, null);
		try {
			// Returns null when the file has no row.
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			cursor.close();
		}
	}

	public JSONArray SelectAll() {
		JSONArray rows = new JSONArray();
		Cursor cursor = getReadableDatabase().query(TABLE,
				new String[] { "file", "hash", "v" }, null, null, null, null,
				null);
		try {
			while (cursor.moveToNext()) {
				JSONObject row = new JSONObject();
				// A NULL column reads as null, and put with null drops the key, so such a row
				// comes out without that field.
				row.put("file", cursor.getString(0));
				row.put("hash", cursor.getString(1));
				row.put("v", cursor.getInt(2));
				rows.put(row);
			}
		} catch (JSONException e) {
			// On a JSON error, the rows gathered so far are still returned.
			e.printStackTrace();
		} finally {
			cursor.close();
		}
		return rows;
	}
}
