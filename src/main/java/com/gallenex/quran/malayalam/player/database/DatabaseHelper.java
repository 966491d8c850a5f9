/*
 * Supplies the bundled SQLite file suras.db. On first use, createDatabase copies it from the app
 * assets into the app's databases directory, and later calls find the file and skip the copy. The
 * directory path is computed in each constructor and kept in a static field. openDatabase and
 * close manage a direct handle alongside the helper's own connection. onCreate and onUpgrade are
 * empty, so no schema is built in code.
 */
package com.gallenex.quran.malayalam.player.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DatabaseHelper extends SQLiteOpenHelper {

	private static String TAG = "DataBaseHelper"; // Tag just for the LogCat window
	/**
	 * Static and rewritten by every constructor call, so it stays empty until the first helper is
	 * built.
	 */
	private static String databasePath = "";
	private static String databaseName = "suras.db";
	private SQLiteDatabase database;
	private final Context context;

	public DatabaseHelper(Context context) {
		super(context, databaseName, null, 1);
		// From API 17 the data directory comes from ApplicationInfo; older versions use the fixed
		// /data/data form.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			databasePath = context.getApplicationInfo().dataDir + "/databases/";
		} else {
			databasePath = "/data/data/" + context.getPackageName() + "/databases/";
		}
		Log.e("DB_PATH: ", databasePath);
		this.context = context;
	}


	private boolean databaseExists() {
		File file = new File(databasePath + databaseName);
		return file.exists();
	}


	private void copyDatabaseFromAssets() throws IOException {

		// The asset stream is opened before the try, so the outer finally always closes it.
		InputStream databaseAsset = context.getAssets().open(databaseName);
		String outputFile = databasePath + databaseName;
		try {
			OutputStream database = new FileOutputStream(outputFile);
			try {
				byte[] buffer = new byte[1024];
				int length;
				// The copy runs in 1024-byte chunks; a 2500-byte file is read as 1024, 1024 and
				// 452 bytes, then -1 ends the loop.
				while ((length = databaseAsset.read(buffer)) > 0) {
					database.write(buffer, 0, length);
				}
				database.flush();
			} finally {
				database.close();
			}
		} catch (IOException e) {
			// A failed copy leaves no file behind, so the next call copies again.
			new File(outputFile).delete();
			throw e;
		} finally {
			databaseAsset.close();
		}
	}


	public void createDatabase() throws IOException {
		if (!databaseExists()) {
			// Opening and closing through the helper first makes it create the databases directory
			// and a file that the copy then overwrites.
			this.getReadableDatabase();
			this.close();
			try {
				copyDatabaseFromAssets();
				Log.e(TAG, "createDatabase database created");
			} catch (IOException e) {
				// Any copy failure reaches callers as an Error rather than as the declared
				// IOException.
				throw new Error("ErrorCopyingDataBase");
			}
		}
	}


	public boolean openDatabase() {
		// CREATE_IF_NECESSARY yields an empty database when the file is missing instead of
		// failing.
		database = SQLiteDatabase.openDatabase(databasePath + databaseName, null, SQLiteDatabase.CREATE_IF_NECESSARY);
		return database != null;
	}

	@Override
	public synchronized void close() {
		// The direct handle from openDatabase is closed first, then the helper's own connection.
		if (database != null) database.close();
		super.close();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}


}
