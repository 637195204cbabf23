/*
 * Maps ModuleEntity to the module table, stamping a local install time on insert when none is set.
 * Rows are identified by name, version and action rather than by id whenever a name is set.
 * Deleting by id loads the row first; a row with moduleType 2 is then deleted through its field
 * selection, which can remove several rows.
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
import com.telmerex.module.db.entity.ModuleEntity;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ModuleDao extends DBBase<ModuleEntity> {

	public ModuleDao(Context context) {
		super(context);
	}

	@Override
	public String getTableName() {
		return "module";
	}

	@Override
	public int getTableVersion() {
		return 0;
	}

	@Override
	public void createTable(SQLiteDatabase db) {
		String sql = "CREATE TABLE IF NOT EXISTS " + getTableName()
				+ "(id integer primary key autoincrement, name text,"
				+ "version text,moduleType integer,packagePath text,"
				+ "className text,installDate text,action text,"
				+ "iconPath text,dispName text,dispDesc text);";
		db.execSQL(sql);
	}

	@Override
	public String[] getColumns() {
		return new String[] { "id", "name", "version", "moduleType",
				"packagePath", "className", "installDate", "action",
				"iconPath", "dispName", "dispDesc" };
	}

	@Override
	public boolean insert(SQLiteDatabase pdb, ModuleEntity entity) {
        // Overriding the two-argument form catches insert(entity) and save as well, since both
        // reach it. entity is read before the base null check, so it must not be null.
        if(TextUtils.isEmpty(entity.installDate)) {
            // The default locale and time zone apply; the formatted text is stored as-is in the
            // text column.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                entity.installDate = df.format(new Date());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
		return super.insert(pdb, entity);
	}

	@Override
	public ContentValues entityToContentValues(ModuleEntity entity) {
		ContentValues values = new ContentValues();
		if (entity == null) {
			values = null;
		} else {
			// Only a positive id is written; otherwise the autoincrement key assigns one.
			if (entity.id > 0) {
				values.put("id", entity.id);
			}
			values.put("name", entity.name);
			values.put("version", entity.version);
			values.put("moduleType", entity.moduleType);
			values.put("packagePath", entity.packagePath);
			values.put("className", entity.className);
			values.put("installDate", entity.installDate);
			values.put("action", entity.action);
			values.put("iconPath", entity.iconPath);
			values.put("dispName", entity.dispName);
			values.put("dispDesc", entity.dispDesc);
		}
		return values;
	}

	@Override
	public String entityToSelection(ModuleEntity entity) {
		String strSelection = "";
		if (entity == null) {
			Log.d("ModuleDao",
					"convert entity to selection return null,there is a lack of necessary parameters");
		} else {
			if (entity.id > 0) {
				strSelection = strSelection + "id=" + entity.id + " and ";
			}

			// a name, when present, replaces the id condition
			if (!TextUtils.isEmpty(entity.name)) {
				strSelection = "name=" + DatabaseUtils.sqlEscapeString(entity.name) + " and ";
			}

			// version and action are appended to whatever came before. Example: id 3, name "cam"
			// and version "1.0" give name='cam' and version='1.0'. With none of id, name, version
			// or action set the result is empty, which matches every row.
			if (!TextUtils.isEmpty(entity.version)) {
				strSelection = strSelection + "version=" + DatabaseUtils.sqlEscapeString(entity.version) + " and ";
			}

			if (!TextUtils.isEmpty(entity.action)) {
				strSelection = strSelection + "action=" + DatabaseUtils.sqlEscapeString(entity.action) + " and ";
			}

			if (strSelection.endsWith(" and ")) {
				strSelection = strSelection.substring(0, strSelection.length() - " and ".length());
			}
			Log.d(TAG, "search Module, get the selection string:" + strSelection);
		}
		return strSelection;
	}

	@Override
	public ModuleEntity cursorToEntity(Cursor cursor, ModuleEntity entity) {
		ModuleEntity newEntity = entity;
		if (newEntity == null) {
			newEntity = new ModuleEntity();
		}

		newEntity.id = cursor.getInt(cursor.getColumnIndex("id"));
		newEntity.name = cursor.getString(cursor.getColumnIndex("name"));
		newEntity.version = cursor.getString(cursor.getColumnIndex("version"));
		newEntity.moduleType = cursor.getInt(cursor.getColumnIndex("moduleType"));
		newEntity.action = cursor.getString(cursor.getColumnIndex("action"));
		newEntity.packagePath = cursor.getString(cursor.getColumnIndex("packagePath"));
		newEntity.className = cursor.getString(cursor.getColumnIndex("className"));
		newEntity.installDate = cursor.getString(cursor.getColumnIndex("installDate"));
		newEntity.iconPath = cursor.getString(cursor.getColumnIndex("iconPath"));
		newEntity.dispName = cursor.getString(cursor.getColumnIndex("dispName"));
		newEntity.dispDesc = cursor.getString(cursor.getColumnIndex("dispDesc"));

		return newEntity;
	}

	@Override
	public boolean delete(int id) {
		ModuleEntity entity = new ModuleEntity();
		entity.id = id;
		// refreshEntity selects by id=N here because only the id is set; a row found fills name,
		// version, action and moduleType.
		refreshEntity(entity);
		if (entity.moduleType == 2) {
			// This selection is rebuilt from the loaded fields, so name replaces the id. Every row
			// with the same name, and the same version and action when set, is deleted. Example:
			// row 7 named "x" at version "2" deletes all rows with name 'x' and version '2'.
			return delete(entity);
		} else {
			// Any other type deletes only the single row with this id.
			return super.delete(id);
		}
	}
}
