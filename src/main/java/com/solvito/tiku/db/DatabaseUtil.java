/*
 * Stores one row per recording in table live_vod of database tiku.db, keyed by vodId, holding its
 * download status and local file path. queryByVodId reads a row into a LiveVod, and UpdateVodId
 * writes a LiveVod's two fields back to the row with the given id.
 */
package com.solvito.tiku.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.solvito.tiku.json.LiveVod;

/**
 * @描述 数据库操作：录制件表，以 vodId 为键，记录下载状态和本地路径
 */
public class DatabaseUtil extends SQLiteOpenHelper {

	public DatabaseUtil(Context context) {
		super(context, "tiku.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// vodId is the primary key, so a second row with the same id cannot be inserted.
		db.execSQL("CREATE TABLE live_vod (vodId TEXT PRIMARY KEY, status TEXT, localPath TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/* 按 vodId 查询录制件，没有时返回 null */
	public LiveVod queryByVodId(String vodId) {
		Cursor cursor = getReadableDatabase().rawQuery(
				"SELECT status, localPath FROM live_vod WHERE vodId = ?", new String[] { vodId });
		try {
			if (!cursor.moveToFirst()) {
				return null;
			}
			LiveVod vod = new LiveVod();
			vod.status = cursor.getString(0);
			vod.localPath = cursor.getString(1);
			return vod;
		} finally {
			// The finally block closes the cursor on both the null path and the found path.
			cursor.close();
		}
	}

	/* 写入录制件的状态和本地路径 */
	public void UpdateVodId(LiveVod vod, String vodId) {
		ContentValues values = new ContentValues();
		values.put("status", vod.status);
		values.put("localPath", vod.localPath);
		// update only changes an existing row; when no row has this vodId nothing is written, so
		// the row must be inserted beforehand.
		getWritableDatabase().update("live_vod", values, "vodId = ?", new String[] { vodId });
	}
}
