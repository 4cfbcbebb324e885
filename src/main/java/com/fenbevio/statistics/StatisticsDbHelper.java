/*
 * Owns the schema and one shared connection. getInstance returns a single helper. openDatabase and
 * closeDatabase update a use counter under the instance lock, so callers on several threads get
 * the same SQLiteDatabase. Each openDatabase call must be matched by exactly one closeDatabase
 * call.
 */
package com.fenbevio.statistics;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The statistics database: one row per session (SessionInformation) and one per routed click
 * (SessionClick), kept until the upload to url_statistics succeeds. One instance for the process;
 * the database is opened counted, so it is closed only when its last user closes it.
 */
public class StatisticsDbHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "statistics.db";
	private static final int DATABASE_VERSION = 1;

	private static StatisticsDbHelper instance = null;

	/**
	 * Counts the current users of the database; it is guarded by the synchronized open and close
	 * methods.
	 */
	private int openCounter = 0;
	private SQLiteDatabase database;

	private StatisticsDbHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	public static synchronized StatisticsDbHelper getInstance(Context context) {
		if (instance == null) {
			instance = new StatisticsDbHelper(context.getApplicationContext());
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// SessionInformation is keyed by sessionId, so it holds one row per session. SessionClick
		// has no key, so it holds many rows per session, linked by sessionId.
		db.execSQL("CREATE TABLE SessionInformation (sessionId TEXT PRIMARY KEY, timestamp INTEGER, information TEXT)");
		db.execSQL("CREATE TABLE SessionClick (sessionId TEXT, timestamp INTEGER, click TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public synchronized SQLiteDatabase openDatabase() {
		openCounter++;
		// Only the first opener fetches the writable database; later openers get the same object.
		if (openCounter == 1) {
			database = getWritableDatabase();
		}
		return database;
	}

	public synchronized void closeDatabase() {
		openCounter--;
		// For example, with two users open the counter is 2; the first close leaves 1 and the
		// database stays open, and the second close reaches 0 and closes it.
		if (openCounter == 0) {
			database.close();
		}
	}
}
