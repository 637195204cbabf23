/*
 * Maps RegEntity to the registry table, whose rows are looked up by path and by combinations of
 * id, path and key. Reads return new entities filled from the mainModule, path, key, value and
 * params columns.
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
import com.telmerex.module.db.entity.RegEntity;

import java.util.List;

public class RegDao extends DBBase<RegEntity> {

    public RegDao(Context context) {
        super(context);
    }

    @Override
    public void createTable(SQLiteDatabase db) {
        String sql = "CREATE TABLE IF NOT EXISTS " + getTableName()
                + "(id integer primary key autoincrement,mainModule text,path text,key text,value text,params text,parent integer);";
        db.execSQL(sql);
    }

    @Override
    public String getTableName() {
        return "registry";
    }

    @Override
    public String[] getColumns() {
        return new String[] { "id", "mainModule", "path", "key", "value", "params"};
    }

    @Override
    public int getTableVersion() {
        return 3;
    }

    /**
     * String.valueOf turns a null path into the text "null", so that value is matched literally;
     * results come in no set order.
     */
    public List<RegEntity> queryRegs(String path) {
        return super.query("path=" + DatabaseUtils.sqlEscapeString(String.valueOf(path)), null);
    }

    @Override
    public String entityToSelection(RegEntity entity) {
        // Unlike the other selections, every present condition is kept. Example: id 4, path "a/b"
        // and key "k" give id=4 and path='a/b' and key='k'. With none set the result is empty,
        // which matches every row.
        StringBuilder selection = new StringBuilder();
        if (entity == null) {
            Log.d("ModuleDao",
                    "convert entity to selection return null,there is a lack of necessary parameters");
        } else {
            if (entity.id > 0) {
                selection.append("id=")
                         .append(entity.id)
                         .append(" and ");
            }
            if (!TextUtils.isEmpty(entity.path)) {
                selection.append("path=")
                         .append(DatabaseUtils.sqlEscapeString(entity.path))
                         .append(" and ");
            }
            if (!TextUtils.isEmpty(entity.key)) {
                selection.append("key=")
                         .append(DatabaseUtils.sqlEscapeString(entity.key))
                         .append(" and ");
            }

            // Five is the length of " and ". On an empty builder lastIndexOf gives -1 and length
            // minus five gives -5, so nothing is cut.
            if (selection.lastIndexOf(" and ") == (selection.length() - 5)) {
                selection.delete(selection.length() - 5, selection.length());
            }

            Log.d("//", "/// RegDao entityToSelection:"+selection.toString());
        }
        return selection.toString();
    }

    @Override
    public ContentValues entityToContentValues(RegEntity entity) {
        ContentValues values = new ContentValues();
        if (entity == null) {
            values = null;
        } else {
            // Only a positive id is written; otherwise the autoincrement key assigns one.
            if (entity.id > 0) {
                values.put("id", entity.id);
            }
            values.put("mainModule", entity.mainModule);
            values.put("key", entity.key);
            values.put("value", entity.value);
            values.put("params", entity.params);
            values.put("path", entity.path);
        }
        return values;
    }

    @Override
    public RegEntity cursorToEntity(Cursor cursor, RegEntity entity) {
        RegEntity newEntity = entity;
        if (newEntity == null) {
            newEntity = new RegEntity();
        }

        // Exactly six columns are read, and each must be in getColumns, since indexes are looked
        // up by name.
        newEntity.id = cursor.getInt(cursor.getColumnIndex("id"));
        newEntity.mainModule = cursor.getString(cursor.getColumnIndex("mainModule"));
        newEntity.path = cursor.getString(cursor.getColumnIndex("path"));
        newEntity.key = cursor.getString(cursor.getColumnIndex("key"));
        newEntity.value = cursor.getString(cursor.getColumnIndex("value"));
        newEntity.params = cursor.getString(cursor.getColumnIndex("params"));

        return newEntity;
    }
}
