/*
 * Wraps DatabaseHelper for one-shot reads. Callers go through createDatabase, open, query and
 * close in that order, as AyaTextLoader does. query depends on open() having run, since db is only
 * assigned there.
 */
package com.gallenex.quran.malayalam.player.database;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.IOException;

public class DataAdapter {

	private final Context context;
	private DatabaseHelper dbHelper;
	private SQLiteDatabase db;

	public DataAdapter(Context context) {
		this.context = context;
		dbHelper = new DatabaseHelper(this.context);
	}


	public Cursor query(String query) {
		try {
			// An empty query falls back to reading the whole first sura table.
			if ("".equals(query)) query = "select * from sura_001_tbl";
			Cursor cursor = db.rawQuery(query, null);
			// The cursor is moved to the first row so callers can read columns at once; on an
			// empty result it ends up past the end.
			if (cursor != null) cursor.moveToNext();
			return cursor;
		}
		catch (SQLException sqlException) {
			Log.e("DataAdapter", "getTestData >>"+ sqlException.toString());
			throw sqlException;
		}
	}

	public DataAdapter createDatabase() {
		try {
			dbHelper.createDatabase();
		} catch (IOException e) {
			Log.e("DataAdapter", e.toString() + "  UnableToCreateDatabase");
			// The IOException is turned into an Error, which a catch of Exception does not stop.
			throw new Error("UnableToCreateDatabase");
		}
		return this;
	}

	public DataAdapter open() {
		try {
			dbHelper.openDatabase();
			// The file is opened directly and closed again before getReadableDatabase reopens it,
			// so db holds the helper's connection.
			dbHelper.close();
			db = dbHelper.getReadableDatabase();
		} catch (SQLException sqle) {
			Log.e("DataAdapter", "open >>" + sqle.toString());
			throw sqle;
		}
		return this;
	}

	public void close() {
		dbHelper.close();
	}
}
