package io.arise;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The MySQLiteHelper class creates the database that holds the event log. One
 * instance is shared by the whole process.
 */
class MySQLiteHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "arise.db";
	private static final int DATABASE_VERSION = 1;

	private static MySQLiteHelper instance;

	private MySQLiteHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * @return the helper of this process, made with the application context on
	 *         the first call
	 */
	static synchronized MySQLiteHelper getInstance(Context context) {
		if (instance == null) {
			instance = new MySQLiteHelper(context.getApplicationContext());
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		database.execSQL("create table eventlog (_id integer primary key autoincrement, "
				+ "timestamp integer, type text, tag_name text)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		database.execSQL("drop table if exists eventlog");
		onCreate(database);
	}
}
