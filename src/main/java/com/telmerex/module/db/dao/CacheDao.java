/*
 * Stores CacheEntity objects in the cache table, finding a row by resKey when one is set and by id
 * otherwise. cacheTime is stamped with the current time in milliseconds whenever it is missing at
 * write time.
 */
package com.telmerex.module.db.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.telmerex.module.db.DBBase;
import com.telmerex.module.db.entity.CacheEntity;

public class CacheDao extends DBBase<CacheEntity> {

	public CacheDao(Context context) {
		super(context);
	}

	@Override
	public void createTable(SQLiteDatabase db) {
		String sql = "CREATE TABLE IF NOT EXISTS " + getTableName()
				+ "(id integer primary key autoincrement,resKey text,type integer,mainResKey text,value text,cacheTime text);";
		db.execSQL(sql);
	}

	@Override
	public String getTableName() {
		return "cache";
	}

	@Override
	public String[] getColumns() {
		return new String[] { "id", "resKey", "type", "mainResKey",
				"value", "cacheTime" };
	}

	@Override
	public int getTableVersion() {
		return 0;
	}

	@Override
	public boolean insert(CacheEntity entity) {
		// Only this one-argument form is overridden, so save and insert with a database skip it;
		// entityToContentValues stamps cacheTime as well, so those paths still store a time.
		if(entity.cacheTime == null)
			entity.cacheTime = System.currentTimeMillis();
		return super.insert(entity);
	}

	@Override
	public ContentValues entityToContentValues(CacheEntity entity) {
		ContentValues values = new ContentValues();
		if (entity == null) {
			values = null;
		} else {
			// The id is written only once positive, letting the autoincrement key pick it for a
			// new row.
			if (entity.id > 0) {
				values.put("id", entity.id);
			}
			values.put("resKey", entity.resKey);
			values.put("type", entity.type);
			values.put("mainResKey", entity.mainResKey);
			values.put("value", entity.value);
			// This also writes the time back into the entity itself.
			if (entity.cacheTime == null)
				entity.cacheTime = System.currentTimeMillis();
			values.put("cacheTime", entity.cacheTime);
		}
		return values;
	}

	@Override
	public String entityToSelection(CacheEntity entity) {
		String strSelection = "";
		if (entity == null) {
			Log.d("ModuleDao",
					"convert entity to selection return null,there is a lack of necessary parameters");
		} else {
			// Example: id 5 with resKey "a" gives resKey='a'; id 5 alone gives id=5.
			if (entity.id > 0) {
				strSelection = strSelection + "id=" + entity.id + " and ";
			}

			// a resKey, when present, replaces the id condition
			if (!TextUtils.isEmpty(entity.resKey)) {
				strSelection = "resKey=" + DatabaseUtils.sqlEscapeString(entity.resKey) + " and ";
			}

			// With neither set, id=-1 is used, which no autoincrement row has, so update and
			// delete touch nothing and save inserts.
			if (TextUtils.isEmpty(strSelection)) {
				strSelection = "id=-1 ";
			}

			if (strSelection.endsWith(" and ")) {
				strSelection = strSelection.substring(0, strSelection.length() - " and ".length());
			}
			Log.d(TAG, "search Module, get the selection string:" + strSelection);
		}
		return strSelection;
	}

	@Override
	public CacheEntity cursorToEntity(Cursor cursor, CacheEntity entity) {
		CacheEntity newEntity = entity;
		if (newEntity == null) {
			newEntity = new CacheEntity();
		}

		// Columns are looked up by name, so every name read here must also be in getColumns.
		newEntity.id = cursor.getInt(cursor.getColumnIndex("id"));
		newEntity.resKey = cursor.getString(cursor.getColumnIndex("resKey"));
		newEntity.type = cursor.getInt(cursor.getColumnIndex("type"));
		newEntity.mainResKey = cursor.getString(cursor.getColumnIndex("mainResKey"));
		newEntity.value = cursor.getString(cursor.getColumnIndex("value"));
		newEntity.cacheTime = cursor.getLong(cursor.getColumnIndex("cacheTime"));

		return newEntity;
	}

}
