/*
 * Opens an SQLite database named after a base name. It first copies a bundled asset file into the
 * app's database directory when no file exists yet, or, when offline, when the stored build time
 * is older than the app's. open must run before execSQL, rawQuery or close, because they use the
 * helper and database it sets. The Context is static, so every instance shares the one passed most
 * recently.
 */
package com.alvetra.android.caponate.collection;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.alvetra.android.caponate.SectionManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SQLiteManager {
	private SQLiteDatabase db;
	private static Context ctx;
	private DemoSQLiteHelper dbHelper;

	public SQLiteManager(Context ctx) {
		SQLiteManager.ctx = ctx;
	}

	public void open(String s, boolean isOnline) throws SQLException {
		dbHelper = new DemoSQLiteHelper(ctx, s + ".db", null, 1);
		boolean needsGenerate = false;

		// Example: with the file present and offline, a stored appBuildTime of 100 against an app
		// value of 120 forces a fresh copy. Being online, or equal times, keeps the existing file.
		if(dataBaseExists(s + ".db")) {
			if(!isOnline){
				if(SectionManager.settings.getInt("appBuildTime", 0) < SectionManager.instance.appBuildTime)
					needsGenerate = true;

			} else if(isOnline) {
				needsGenerate = false;
			}
		} else {
			needsGenerate = true;
		}

		if(needsGenerate)
			generateSQLiteDB(s);

		// The helper's onCreate is empty, so this opens the copied file as it is. If the copy
		// failed, it opens the empty database created during generation.
		db = dbHelper.getWritableDatabase();
	}

	private boolean dataBaseExists(String s) {
		File dbFile = ctx.getDatabasePath(s);
		return dbFile.exists();
	}

	public void close() {
		dbHelper.close();
	}

	public void execSQL(String sql) {
		db.execSQL(sql);
	}

	public Cursor rawQuery(String sql) {

		Cursor cursor = db.rawQuery(sql, null);
		return cursor;
	}

	public void clearDB() {
		dbHelper.clearDb(db);
	}

	public class DemoSQLiteHelper extends SQLiteOpenHelper {
		public DemoSQLiteHelper(Context contexto, String nombre,
				SQLiteDatabase.CursorFactory factory, int version) {
			super(contexto, nombre, factory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {}

		@Override
		public void onUpgrade(SQLiteDatabase db, int versionAnterior,
				int versionNueva) {}

		public void clearDb(SQLiteDatabase db) {
			onCreate(db);
		}
	}

	private void generateSQLiteDB(String dbName) {
		// Opening and closing once makes the helper create the databases directory
		SQLiteDatabase db = dbHelper.getReadableDatabase();

		db.close();

		OutputStream myOutput	= null;
		InputStream myInput		= null;

		try {
			try {
				myInput = ctx.getAssets().open(dbName + ".db");
			} catch(Exception e) {
				// Falls back to the capitalized asset name, for example menu.db and then Menu.db.
				// It then restores the lower-case first letter, so the copy is still written as
				// menu.db.
				dbName = dbName.substring(0, 1).toUpperCase() + dbName.substring(1); // First letter Uppercase
				myInput = ctx.getAssets().open(dbName + ".db");
				dbName = dbName.substring(0, 1).toLowerCase() + dbName.substring(1); // First letter lower case
			}

			myOutput = new FileOutputStream(ctx.getDatabasePath(dbName + ".db"));
			copyFile(myOutput, myInput);
		} catch (Exception e) {
			// Any failure is only logged, and open still goes on with whatever file exists.
			Log.e("DB","Database not found", e);
		} finally {
			try {
				if (myOutput!=null)
					myOutput.close();
				if (myInput!=null)
					myInput.close();
			} catch (IOException e) {
				Log.e("DB","Can't close adapters");
			}
		}
	}

	private void copyFile(OutputStream myOutput, InputStream myInput) throws IOException {
		byte[] buffer = new byte[1024];
		int length;
		// Copies in 1024-byte chunks until read reports no more bytes.
		while((length = myInput.read(buffer))>0){
			myOutput.write(buffer, 0, length); 
		}
		myOutput.flush();	
	}
}
