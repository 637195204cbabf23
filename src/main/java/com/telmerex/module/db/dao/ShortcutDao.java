/*
 * Maps ShortcutEntity to the shortcut table and links each shortcut to a module row through
 * pluginId. Reading a shortcut also loads its module with a fresh ModuleDao. Deleting one through
 * delete(entity) also deletes that module.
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
import com.telmerex.module.db.entity.ShortcutEntity;

public class ShortcutDao extends DBBase<ShortcutEntity> {

    public ShortcutDao(Context context) {
        super(context);
    }

    @Override
    public String getTableName() {
        return "shortcut";
    }

    @Override
    public int getTableVersion() {
        return 0;
    }

    @Override
    public void createTable(SQLiteDatabase db) {
        String sql = "CREATE TABLE IF NOT EXISTS " + getTableName()
                + "(id integer primary key autoincrement, location text,pluginId integer,deadline integer);";
        db.execSQL(sql);
    }

    @Override
    public String[] getColumns() {
        return new String[]{"id", "location", "pluginId", "deadline"};
    }

    @Override
    public boolean delete(ShortcutEntity entity) {
        boolean isDeleteSuccess = super.delete(entity);
        if (isDeleteSuccess) {
            // Which module rows go is decided by ModuleDao's selection on entity.plugin, built
            // from its name, version and action when a name is set; cursorToEntity fills plugin
            // when pluginId is positive.
            new ModuleDao(context).delete(entity.plugin);
        }
        return isDeleteSuccess;
    }

    @Override
    public String entityToSelection(ShortcutEntity entity) {
        String strSelection = "";
        if (entity == null) {
            Log.d("MOduleDao", "convert entity to selection return null,there is a lack of necessary parameters");
        } else {
            // Both id and location are kept when present, e.g. id=2 and location='home'; with
            // neither the result is empty and matches every row.
            if (entity.id > 0) {
                strSelection = strSelection + "id=" + entity.id + " and ";
            }

            if (!TextUtils.isEmpty(entity.location)) {
                strSelection = strSelection + "location=" + DatabaseUtils.sqlEscapeString(entity.location) + " and ";
            }

            if (strSelection.endsWith(" and ")) {
                strSelection = strSelection.substring(0, strSelection.length() - " and ".length());
            }
        }
        return strSelection;
    }

    @Override
    public ContentValues entityToContentValues(ShortcutEntity entity) {
        ContentValues values = new ContentValues();
        if (entity == null) {
            values = null;
        } else {
            if (entity.id > 0) {
                values.put("id", entity.id);
            }
            values.put("location", entity.location);
            // Without a plugin the key is left out, so an insert leaves pluginId empty and an
            // update leaves its stored value.
            if (entity.plugin != null)
                values.put("pluginId", entity.plugin.id);
            values.put("deadline", entity.deadline);
        }
        return values;
    }

    @Override
    public ShortcutEntity cursorToEntity(Cursor cursor, ShortcutEntity entity) {
        ShortcutEntity newEntity = entity;
        if (newEntity == null) {
            newEntity = new ShortcutEntity();
        }

        newEntity.id = cursor.getInt(cursor.getColumnIndex("id"));
        newEntity.location = cursor.getString(cursor.getColumnIndex("location"));
        newEntity.deadline = cursor.getLong(cursor.getColumnIndex("deadline"));
        int pluginId = cursor.getInt(cursor.getColumnIndex("pluginId"));
        Log.d("//", "//// get new shortcut. id:" + newEntity.id + " loaction:" + newEntity.location + " pluginId:" + pluginId);
        // Each row with a positive pluginId builds a new ModuleDao and runs its own query. Reading
        // n shortcuts therefore adds up to n module queries, each opening and closing its own
        // database.
        if (pluginId > 0) {
            newEntity.plugin = new ModuleDao(context).getEntity("id", pluginId);
        }
        return newEntity;
    }
}
