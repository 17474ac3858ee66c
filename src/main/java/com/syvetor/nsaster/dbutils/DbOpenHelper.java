package com.syvetor.nsaster.dbutils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's one database file: table "message" (chat rows, _id local key, id server id or 0 while
 * pending) and table "search_filter" (one row per user_id).
 */
public class DbOpenHelper extends SQLiteOpenHelper {

	public DbOpenHelper(Context context) {
		super(context.getApplicationContext(), "nsaster.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE message (_id INTEGER PRIMARY KEY AUTOINCREMENT, id INTEGER, from_id INTEGER,"
				+ " to_id INTEGER, message TEXT, type INTEGER, state INTEGER, user_id INTEGER, reqId INTEGER,"
				+ " addtime TEXT, time INTEGER)");
		db.execSQL("CREATE INDEX message_user ON message (user_id)");
		db.execSQL("CREATE TABLE search_filter (user_id INTEGER PRIMARY KEY, country_name TEXT, country_iso TEXT,"
				+ " country_id TEXT, state_id TEXT, state_name TEXT, city_id TEXT, city_name TEXT,"
				+ " filter_showme INTEGER, filter_min_age INTEGER, filter_max_age INTEGER,"
				+ " filter_lookfor INTEGER, filter_activity INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
