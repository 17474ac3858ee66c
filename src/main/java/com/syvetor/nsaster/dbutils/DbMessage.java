package com.syvetor.nsaster.dbutils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.syvetor.nsaster.model.MessageInfoSub;

import java.util.ArrayList;
import java.util.List;

/**
 * Chat rows stored per partner (user_id). id is the server id, 0 while the row is pending;
 * state 0 pending, 1 sent, 2 failed.
 */
public class DbMessage {
	private DbOpenHelper helper;

	public DbMessage(Context context) {
		helper = new DbOpenHelper(context);
	}

	// Smallest server id stored for the partner, 0 when none.
	public long selectMinIdByUserId(int userId) {
		Cursor cursor = helper.getReadableDatabase().rawQuery(
				"SELECT MIN(id) FROM message WHERE user_id = ? AND id > 0", new String[]{String.valueOf(userId)});
		long minId = 0;
		if (cursor.moveToFirst() && !cursor.isNull(0)) {
			minId = cursor.getLong(0);
		}
		cursor.close();
		return minId;
	}

	// The server list: a row whose server id is already stored replaces it.
	public void insertMessageListBySql(List<MessageInfoSub> list) {
		SQLiteDatabase db = helper.getWritableDatabase();
		db.beginTransaction();
		try {
			for (int i = 0; i < list.size(); i++) {
				insertRow(db, list.get(i));
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public void insertMessageInfoBySql(MessageInfoSub info) {
		insertRow(helper.getWritableDatabase(), info);
	}

	private void insertRow(SQLiteDatabase db, MessageInfoSub info) {
		if (info.id > 0) {
			db.delete("message", "id = ?", new String[]{String.valueOf(info.id)});
		}
		ContentValues values = new ContentValues();
		values.put("id", info.id);
		values.put("from_id", info.from_id);
		values.put("to_id", info.to_id);
		values.put("message", info.message);
		values.put("type", info.type);
		values.put("state", info.state);
		values.put("user_id", info.user_id);
		values.put("reqId", info.reqId);
		values.put("addtime", info.addtime);
		values.put("time", info.time);
		db.insert("message", null, values);
	}

	// Newest first (same second: pending, then by server id), perPage rows after the first offset;
	// pending rows included.
	public List<MessageInfoSub> selectMessageInfoByUserId(int userId, int offset, int perPage) {
		Cursor cursor = helper.getReadableDatabase().rawQuery(
				"SELECT id, from_id, to_id, message, type, state, user_id, reqId, addtime, time FROM message"
						+ " WHERE user_id = ? ORDER BY time DESC, id = 0 DESC, id DESC, _id DESC LIMIT ? OFFSET ?",
				new String[]{String.valueOf(userId), String.valueOf(perPage), String.valueOf(offset)});
		List<MessageInfoSub> list = new ArrayList<MessageInfoSub>();
		while (cursor.moveToNext()) {
			MessageInfoSub info = new MessageInfoSub();
			info.id = cursor.getInt(0);
			info.from_id = cursor.getInt(1);
			info.to_id = cursor.getInt(2);
			info.message = cursor.getString(3);
			info.type = cursor.getInt(4);
			info.state = cursor.getInt(5);
			info.user_id = cursor.getInt(6);
			info.reqId = cursor.getLong(7);
			info.addtime = cursor.getString(8);
			info.time = cursor.getLong(9);
			list.add(info);
		}
		cursor.close();
		return list;
	}

	// id 0 marks pending rows, not one row, so only server ids are matched.
	public void updateMessageContent(String content, int id) {
		ContentValues values = new ContentValues();
		values.put("message", content);
		helper.getWritableDatabase().update("message", values, "id = ? AND id > 0", new String[]{String.valueOf(id)});
	}

	// Ack: the row sent with reqId gets its server id and is sent.
	public void updateMessageInfo(int msgId, long reqId) {
		ContentValues values = new ContentValues();
		values.put("id", msgId);
		values.put("state", 1);
		helper.getWritableDatabase().update("message", values, "reqId = ?", new String[]{String.valueOf(reqId)});
	}

	public void updateMessageStateByReqId(long reqId, int state) {
		ContentValues values = new ContentValues();
		values.put("state", state);
		helper.getWritableDatabase().update("message", values, "reqId = ?", new String[]{String.valueOf(reqId)});
	}

	// Rows still pending are marked failed.
	public void updateMessageState() {
		ContentValues values = new ContentValues();
		values.put("state", 2);
		helper.getWritableDatabase().update("message", values, "state = ?", new String[]{"0"});
	}

	public void delMessageInfo(int userId) {
		helper.getWritableDatabase().delete("message", "user_id = ?", new String[]{String.valueOf(userId)});
	}
}
