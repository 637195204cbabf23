/*
 * onCreate and onUpgrade only make the shared table_version table; initTable creates the DBBase's
 * own table on demand and compares the stored version with getTableVersion.
 */
package com.telmerex.module.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 模块数据库（registry、module、shortcut、cache 等表共用一个库）。
 * 每个 DBBase 建一个 helper，initTable() 按 DBBase.getTableVersion() 建表或重建表。
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	private static final String VERSION_TABLE = "table_version";

	private DBBase<?> dbBase;

	public DatabaseHelper(Context context, String name, DBBase<?> dbBase,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
		this.dbBase = dbBase;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS " + VERSION_TABLE + "(name text primary key,version integer);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Raising the database version changes no data table; each table is rebuilt only by
		// initTable when its own version changes.
		onCreate(db);
	}

	/**
	 * 确保 dbBase 的表存在且与其表版本一致，版本变化时删表重建
	 */
	public synchronized void initTable() {
		SQLiteDatabase db = getWritableDatabase();
		String table = dbBase.getTableName();
		Cursor cursor = db.query(VERSION_TABLE, new String[] { "version" }, "name=?",
				new String[] { table }, null, null, null);
		Integer version = cursor.moveToFirst() ? cursor.getInt(0) : null;
		cursor.close();
		// E.g. stored 2, current 3: deleteTable, then createTable, then the row is replaced with
		// 3; no row yet: createTable only; equal versions: nothing is done.
		if (version == null || version != dbBase.getTableVersion()) {
			if (version != null) {
				dbBase.deleteTable(db);
			}
			dbBase.createTable(db);
			ContentValues values = new ContentValues();
			values.put("name", table);
			values.put("version", dbBase.getTableVersion());
			db.replace(VERSION_TABLE, null, values);
		}
		// The database is closed before returning, so later use must open it again.
		db.close();
	}
}
