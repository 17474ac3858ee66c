/*
 * Stores and loads one search filter per user in the search_filter table of the database opened by
 * DbOpenHelper. selectInfoByUserId maps that row to a SearchFilterInfo, or returns null when the
 * user has no row. insertSearchFilter and updateInfoByUserId both build their columns with
 * toValues, so the two write paths always write the same set of columns. Insert replaces an
 * existing row with the same user_id, while update changes only a row that already exists and does
 * nothing when there is none.
 */
package com.syvetor.nsaster.dbutils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.syvetor.nsaster.model.SearchFilterInfo;

/**
 * The search filter, one row per user_id. String columns are read back as "" when unset.
 */
public class DbSearchFilter {
	private DbOpenHelper helper;

	public DbSearchFilter(Context context) {
		helper = new DbOpenHelper(context);
	}

	public SearchFilterInfo selectInfoByUserId(int userId) {
		// Passing null as the column list selects every column, so each field below is read by
		// name through getColumnIndex rather than by position.
		Cursor cursor = helper.getReadableDatabase().query("search_filter", null, "user_id = ?",
				new String[]{String.valueOf(userId)}, null, null, null);
		// Stays null when the cursor has no row for this user.
		SearchFilterInfo info = null;
		if (cursor.moveToFirst()) {
			info = new SearchFilterInfo();
			info.user_id = cursor.getInt(cursor.getColumnIndex("user_id"));
			info.country_name = getString(cursor, "country_name");
			info.country_iso = getString(cursor, "country_iso");
			info.country_id = getString(cursor, "country_id");
			info.state_id = getString(cursor, "state_id");
			info.state_name = getString(cursor, "state_name");
			info.city_id = getString(cursor, "city_id");
			info.city_name = getString(cursor, "city_name");
			info.filter_showme = cursor.getInt(cursor.getColumnIndex("filter_showme"));
			info.filter_min_age = cursor.getInt(cursor.getColumnIndex("filter_min_age"));
			info.filter_max_age = cursor.getInt(cursor.getColumnIndex("filter_max_age"));
			info.filter_lookfor = cursor.getInt(cursor.getColumnIndex("filter_lookfor"));
			info.filter_activity = cursor.getInt(cursor.getColumnIndex("filter_activity"));
		}
		cursor.close();
		return info;
	}

	// Insert, or replace the row of the same user_id.
	public void insertSearchFilter(SearchFilterInfo info) {
		// user_id is the table's primary key, so CONFLICT_REPLACE deletes the old row and inserts
		// the new one whole; columns are not merged.
		helper.getWritableDatabase().insertWithOnConflict("search_filter", null, toValues(info),
				SQLiteDatabase.CONFLICT_REPLACE);
	}

	public void updateInfoByUserId(SearchFilterInfo info) {
		// values also carries user_id, which is rewritten with the same value it is matched on.
		helper.getWritableDatabase().update("search_filter", toValues(info), "user_id = ?",
				new String[]{String.valueOf(info.user_id)});
	}

	private ContentValues toValues(SearchFilterInfo info) {
		ContentValues values = new ContentValues();
		values.put("user_id", info.user_id);
		values.put("country_name", info.country_name);
		values.put("country_iso", info.country_iso);
		values.put("country_id", info.country_id);
		values.put("state_id", info.state_id);
		values.put("state_name", info.state_name);
		values.put("city_id", info.city_id);
		values.put("city_name", info.city_name);
		values.put("filter_showme", info.filter_showme);
		values.put("filter_min_age", info.filter_min_age);
		values.put("filter_max_age", info.filter_max_age);
		values.put("filter_lookfor", info.filter_lookfor);
		values.put("filter_activity", info.filter_activity);
		return values;
	}

	private String getString(Cursor cursor, String column) {
		String value = cursor.getString(cursor.getColumnIndex(column));
		// A SQL NULL comes back as "", so callers never see null in the string fields.
		return value == null ? "" : value;
	}
}
