/*
 * Maps plain Java objects to SQLite rows by reflection and announces every change through the
 * ContentResolver. Column metadata comes from helper.getTableColumn, field values go out through
 * loadContentValues and come back through loadModel, and table names come from
 * DatabaseHelper.getTableName. Each public data method takes the one static lock, opens a database
 * from the shared helper, does its work (list variants inside a single transaction), closes the
 * database and then notifies a table URI plus one URI per row built from primary-key values. The
 * private helpers take no lock and work on a database opened by a caller that already holds it.
 * The context and helper are static, so a DefaultDAO must be constructed before any method that
 * uses them runs.
 */
package com.telmerex.globalLibrary.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import com.telmerex.globalLibrary.util.MediaUtil;
import com.telmerex.globalLibrary.util.Pinyin4JUtil;
import com.telmerex.model.MusicInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class DefaultDAO {

    /**
     * Held as the application context so it does not tie the DAO to whatever Context was passed
     * in. It is static, so constructing a DAO with a different application context replaces it for
     * every existing instance.
     */
    private static Context mContext;
    /**
     * One static monitor shared by all instances and both URI builders, so only one database
     * operation runs at a time. Java monitors are reentrant, which lets delete call queryToModel
     * and deleteByPrimaryKey call delete while already holding it.
     */
    private static final Object lock = new Object();//数据库操作互斥锁

    /**
     * Source of column metadata and database connections; it is replaced only together with
     * mContext in the constructor.
     */
    private static DatabaseHelper helper;

    /**
     * A new helper is built only on first use or when the caller's application context differs
     * from the stored one; otherwise the existing helper is kept and reused.
     */
    public DefaultDAO(Context context) {
        if (mContext == null || context.getApplicationContext() != mContext.getApplicationContext()) {
            mContext = context.getApplicationContext();
            helper = new DatabaseHelper(context.getApplicationContext());
        }
    }

    /**
     * Raw delete on one table of a database the caller opened; returns the row count SQLite
     * reports and sends no notifications.
     */
    private long delete(SQLiteDatabase db, Class<?> clz, String whereClause,
                        String[] whereArgs) {
        return db.delete(DatabaseHelper.getTableName(clz), whereClause, whereArgs);
    }

    public static Uri getContentPresolverUri(Context context, Class<?> clz) {
        synchronized (lock) {
            String dbBame = DatabaseHelper.getDbName(context);
            String uri = "content://" + dbBame + "/" + DatabaseHelper.getTableName(clz);
            return Uri.parse(uri);
        }
    }

    /**
     * 获取contnet相应uri
     *
     * @param context
     * @param clz
     * @param primaryValue 数据唯一拼值
     * @return
     */
    public static Uri getContentPresolverUri(Context context, Class<?> clz, List<String> primaryValue) {
        synchronized (lock) {
            StringBuilder sb = new StringBuilder();
            sb.append("content://")
                    .append(DatabaseHelper.getDbName(context))
                    .append("/").append(DatabaseHelper.getTableName(clz));
            if (primaryValue != null) {
                for (String value : primaryValue) {
                    sb.append("/").append(value);
                }
            }
            return Uri.parse(sb.toString());
        }
    }

    /**
     * Inserts one entity and returns the new row id, or -1 when SQLite rejects the row.
     * Autoincrement columns are left out so SQLite assigns them, and null fields are left out so
     * those columns take their defaults.
     */
    private long insertModel(SQLiteDatabase db, Object entity) {
        ContentValues cv = new ContentValues();
        List<ColumnAttribute> columns = helper.getTableColumn(entity.getClass());
        for (ColumnAttribute column : columns) {
            if (!column.autoincrement) {
                Object val = null;
                try {
                    val = column.field.get(entity);
                    if (val == null) {
                        continue;
                    }
                } catch (IllegalAccessException e) {
                    // If the field can't be read, val stays null and loadContentValues ignores it,
                    // so the column is simply omitted from the insert.
                    e.printStackTrace();
                }
                loadContentValues(cv, column, val);
            }
        }
        long newId = db.insert(DatabaseHelper.getTableName(entity.getClass()),
                null, cv);
        // last_insert_rowid is meaningful only after a successful insert, so the generated key is
        // copied back only then. This has to happen before the primary values below are read, or
        // the row URI would miss the new key.
        if (newId != -1)
            setAutoID(db, entity);
        // This notification is sent even when the insert failed; the per-row URI below uses the
        // entity's primary values, which now include any generated key.
        mContext.getContentResolver().notifyChange(getContentPresolverUri(mContext, entity.getClass()), null);
        List<String> primaryValue = new ArrayList<String>();
        for (ColumnAttribute col : helper.getTableColumn(entity.getClass())) {
            if (col.primary) {
                try {
                    primaryValue.add(col.field.get(entity).toString());
                } catch (IllegalAccessException e1) {
                    e1.printStackTrace();
                }
            }
        }
        mContext.getContentResolver().notifyChange(getContentPresolverUri(mContext, entity.getClass(), primaryValue), null);
        return newId;
    }

    /**
     * Upsert keyed by whereClause: if the query finds at least one row, all matching rows get the
     * listed updateColumns; otherwise the whole entity is inserted. The result is either the
     * update's affected-row count or the insert's new row id (-1 on failure), so a sum of results
     * mixes counts and row ids.
     */
    private long insertOrUpdate(SQLiteDatabase db, Object entity,
                                String[] updateColumns, String whereClause, String[] whereArgs) {
        Cursor cursor = query(db, entity.getClass(), true, whereClause,
                whereArgs, null);
        long rsl = 0;
        // A null cursor is treated like an empty one and falls through to an insert.
        if (cursor != null) {// 有数据用更新
            if (cursor.moveToFirst())
                rsl = update(db, entity, updateColumns, whereClause, whereArgs);
            else
                rsl = insertModel(db, entity);
            cursor.close();
        } else
            rsl = insertModel(db, entity);
        return rsl;
    }

    /**
     * Converts one field value to its stored form: Boolean becomes 1 or 0, java.util.Date and
     * java.sql.Date become epoch milliseconds, numbers are stored as they are, and String or
     * Character become text. A null value, a null cv or any other type adds nothing, so that
     * column is left out of the insert or update.
     */
    private void loadContentValues(ContentValues cv, ColumnAttribute col,
                                   Object val) {
        if (val != null && cv != null) {
            // Values arrive boxed from Field.get, so getClass yields the wrapper class and the
            // wrapper checks are the ones that match.
            Class<?> type = val.getClass();
            if (Boolean.class.equals(type) || boolean.class.equals(type))
                cv.put(col.name, (Boolean) val ? 1 : 0);
            else if (Date.class.equals(type)) {
                long time = ((Date) val).getTime();
                cv.put(col.name, time);
            } else if (java.sql.Date.class.equals(type)) {
                long time = ((java.sql.Date) val).getTime();
                cv.put(col.name, time);
            } else if (Double.class.equals(type) || double.class.equals(type)) {
                cv.put(col.name, (Double) val);
            } else if (Float.class.equals(type) || float.class.equals(type))
                cv.put(col.name, (Float) val);
            else if (Integer.class.equals(type) || int.class.equals(type)) {
                cv.put(col.name, (Integer) val);
            } else if (Long.class.equals(type) || long.class.equals(type)) {
                cv.put(col.name, (Long) val);
            } else if (String.class.equals(type) || Character.class.equals(type)) {
                cv.put(col.name, val.toString());
            }
        }
    }

    /**
     * Fills entity from the cursor's current row, the reverse of loadContentValues: columns absent
     * from the cursor are skipped, any integer other than 0 becomes true, longs become Dates, and
     * a char field takes the first character of the stored text. Fields whose type has no branch
     * keep their current value.
     */
    private void loadModel(Object entity, Cursor cursor) {
        List<ColumnAttribute> columns = helper.getTableColumn(entity.getClass());
        for (ColumnAttribute col : columns) {
            int index = cursor.getColumnIndex(col.name);
            if (index >= 0) {
                Class<?> type = col.field.getType();
                try {
                    if (Boolean.class.equals(type) || boolean.class.equals(type))
                        col.field.set(entity,
                                cursor.getInt(index) != 0);
                    else if (char.class.equals(type)) {
                        // An empty or NULL stored string makes this throw; queryToModel catches
                        // that and leaves the whole row out of its result.
                        col.field.setChar(entity, cursor.getString(index).charAt(0));
                    } else if (Date.class.equals(type))
                        col.field.set(entity, new Date(cursor.getLong(index)));
                    else if (java.sql.Date.class.equals(type))
                        col.field.set(entity, new java.sql.Date(cursor
                                .getLong(index)));
                    else if (Double.class.equals(type)
                            || double.class.equals(type))
                        col.field.set(entity, cursor.getDouble(index));
                    else if (Float.class.equals(type)
                            || float.class.equals(type))
                        col.field.set(entity, cursor.getFloat(index));
                    else if (Integer.class.equals(type)
                            || int.class.equals(type))
                        col.field.set(entity, cursor.getInt(index));
                    else if (Long.class.equals(type) || long.class.equals(type))
                        col.field.set(entity, cursor.getLong(index));
                    else if (String.class.equals(type))
                        col.field.set(entity, cursor.getString(index));
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Reads the rowid SQLite assigned and writes it into every autoincrement field of int or long
     * type. It must use the same db right after the insert, because last_insert_rowid reports the
     * latest insert on that connection. The id is read as an int and widened for long fields.
     */
    private void setAutoID(SQLiteDatabase db, Object entity) {
        try {
            Cursor cursor = db.rawQuery("select last_insert_rowid()",
                    null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int pkId = cursor.getInt(0);
                    List<ColumnAttribute> columns = helper
                            .getTableColumn(entity.getClass());
                    for (ColumnAttribute col : columns) {
                        if (col.autoincrement) {
                            Class<?> type = col.field.getType();
                            if (Integer.class.equals(type)
                                    || int.class.equals(type))
                                col.field.set(entity, pkId);
                            else if (Long.class.equals(type)
                                    || long.class.equals(type))
                                col.field.set(entity, (long) pkId);
                        }
                    }
                }
                cursor.close();
            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes only the columns whose names appear in updateColumns, taking values from entity, to
     * every row matching whereClause, and returns the affected-row count. It returns 0 when entity
     * or updateColumns is null, updateColumns is empty, or any exception occurs. Null fields add
     * nothing to cv, so they leave existing columns unchanged rather than clearing them.
     */
    private long update(SQLiteDatabase db, Object entity,
                        String[] updateColumns, String whereClause, String[] whereArgs) {
        if (entity != null && updateColumns != null)
            try {
                if (updateColumns.length > 0) {
                    ContentValues cv = new ContentValues();
                    List<String> ucs = Arrays.asList(updateColumns);
                    List<ColumnAttribute> columns = helper
                            .getTableColumn(entity.getClass());
                    for (ColumnAttribute col : columns) {
                        // Matched against column names, unlike the fieldColumns of the ByField
                        // methods, which are Java field names.
                        if (ucs.contains(col.name))
                            loadContentValues(cv, col, col.field.get(entity));
                    }
                    return db.update(
                            DatabaseHelper.getTableName(entity.getClass()), cv,
                            whereClause, whereArgs);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        return 0;
    }

    /**
     * 删除指定对象数据
     *
     * @param clz
     * @param whereClause
     * @param whereArgs
     * @return
     */
    public long delete(Class<?> clz, String whereClause, String[] whereArgs) {
        synchronized (lock) {
            long rsl = 0;
            SQLiteDatabase db = helper.getWritableDatabase(clz);
            // Matching rows are read before deleting because once they are gone their primary
            // values can no longer be queried for the per-row notifications.
            List<?> list = queryToModel(db, clz, true, whereClause, whereArgs, null);
            rsl = delete(db, clz, whereClause, whereArgs);
            db.close();
            // Notifications go out after the database is closed: the table URI first, then one URI
            // per deleted row.
            mContext.getContentResolver().notifyChange(getContentPresolverUri(mContext, clz), null);
            List<String> primaryValue = new ArrayList<String>();
            for (Object obj : list) {
                // The key list is reused for each row, so it is cleared before collecting that
                // row's values.
                primaryValue.clear();
                for (ColumnAttribute col : helper.getTableColumn(clz)) {
                    if (col.primary) {
                        try {
                            primaryValue.add(col.field.get(obj).toString());
                        } catch (IllegalAccessException e1) {
                            e1.printStackTrace();
                        }
                    }
                }
                mContext.getContentResolver().notifyChange(getContentPresolverUri(mContext, clz, primaryValue), null);
            }
            return rsl;
        }
    }

    /**
     * 根据主键删除对象数据
     *
     * @param entity
     * @return
     */
    public long deleteByPrimaryKey(Object entity) {
        synchronized (lock) {
            long rsl = 0;
            List<ColumnAttribute> columns = helper.getTableColumn(entity.getClass());
            StringBuilder stringBuilder = new StringBuilder();
            List<String> whereArgsList = new ArrayList<String>();
            // Joins every primary column into the where clause with and; for primary columns id
            // and type holding 7 and "a" this gives "id=? and type=?" with arguments ["7", "a"].
            for (ColumnAttribute column : columns) {
                if (column.primary) {//主键
                    if (stringBuilder.length() > 0) {
                        stringBuilder.append(" and ");
                    }
                    stringBuilder.append(column.name).append("=?");
                    try {
                        whereArgsList.add(column.field.get(entity).toString());
                    } catch (IllegalAccessException e1) {
                        e1.printStackTrace();
                    }
                }
            }

            // With no primary column there is no key to match, so nothing is deleted and -1 is
            // returned.
            if (whereArgsList.size() > 0) {
                // delete re-enters the lock and already sends the table and row notifications; the
                // two calls below send them again.
                rsl = delete(entity.getClass(), stringBuilder.toString(), whereArgsList.toArray(new String[whereArgsList.size()]));
                //通知主键修改 对应查询刷新
                mContext.getContentResolver().notifyChange(getContentPresolverUri(mContext, entity.getClass()), null);
                mContext.getContentResolver().notifyChange(getContentPresolverUri(mContext, entity.getClass(), whereArgsList), null);
            } else {
                rsl = -1;
            }
            return rsl;
        }
    }

    /**
     * 删除一个对象集合
     *
     * @param entities
     * @param whereClause
     * @param whereArgs
     * @return
     */
    public <T> long deleteList(List<T> entities, String whereClause,
                               String[] whereArgs) {
        synchronized (lock) {
            long rsl = 0;
            // A null or empty list touches nothing and returns 0. The database is opened for the
            // first entity's class.
            if (entities != null && entities.size() > 0) {
                Class<?> clazz = entities.get(0).getClass();
                SQLiteDatabase db = helper
                        .getWritableDatabase(clazz);
                db.beginTransaction();
                // Every entity runs the same whereClause and whereArgs against its own class's
                // table, so the entities' field values play no part in what is deleted. For a list
                // of one class the first pass removes the matches and later passes find nothing
                // left, adding 0.
                for (Object entity : entities) {
                    rsl += delete(db, entity.getClass(), whereClause, whereArgs);
                }
                // Marking success before endTransaction is what commits; the notifications wait
                // until the work is committed and the database closed.
                db.setTransactionSuccessful();
                db.endTransaction();
                db.close();
                // Per-row URIs come from the entities passed in, not from the rows that were
                // actually deleted.
                if (rsl > 0) {
                    mContext.getContentResolver().notifyChange(getContentPresolverUri(mContext, clazz), null);
                    List<String> primaryValue = new ArrayList<String>();
                    for (Object entity : entities) {
                        primaryValue.clear();
                        for (ColumnAttribute col : helper.getTableColumn(clazz)) {
                            if (col.primary) {
                                try {
                                    primaryValue.add(col.field.get(entity).toString());
                                } catch (IllegalAccessException e1) {
                                    e1.printStackTrace();
                                }
                            }
                        }
                        mContext.getContentResolver().notifyChange(getContentPresolverUri(mContext, clazz, primaryValue), null);
                    }
                }
            }
            return rsl;
        }
    }

    /**
     * 根据filed删除一个对象集合
     *
     * @param entities
     * @param whereClause
     * @param fieldColumns
     * @return
     */
    public <T> long deleteListByField(List<T> entities, String whereClause,
                                      String[] fieldColumns) {
        synchronized (lock) {
            long rsl = 0;
            if (entities != null && entities.size() > 0) {
                Class<?> clazz = entities.get(0).getClass();
                SQLiteDatabase db = helper
                        .getWritableDatabase(clazz);
                db.beginTransaction();
                List<String> whereArgsList = new ArrayList<String>();
                List<ColumnAttribute> columns = null;
                for (Object entity : entities) {
                    whereArgsList.clear();
                    //查询类型值
                    if (columns == null) {
                        columns = helper.getTableColumn(entity.getClass());
                    }
                    // fieldColumns holds Java field names and must be non-null. Each matched name
                    // adds that field's value as the next argument in fieldColumns order, so
                    // whereClause placeholders must follow the same order; fieldColumns
                    // {"path","size"} on an entity with size 3 gives [path value, "3"]. A null
                    // field becomes the text "null" and an unknown name adds no argument.
                    for (String filedColumn : fieldColumns) {
                        for (ColumnAttribute column : columns) {//获取指定列条件值
                            if (filedColumn.equals(column.field.getName())) {
                                try {
                                    whereArgsList.add(String.valueOf(column.field.get(entity)));
                                } catch (IllegalAccessException e1) {
                                    e1.printStackTrace();
                                }
                                break;
                            }
                        }

                    }
                    // Each entity deletes with its own arguments but the shared whereClause, and
                    // the counts are summed.
                    rsl += delete(db, entity.getClass(), whereClause, whereArgsList.toArray(new String[whereArgsList.size()]));
                }
                db.setTransactionSuccessful();
                db.endTransaction();
                db.close();
                //通知修改的应用刷新查询
                if (rsl > 0) {
                    mContext.getContentResolver().notifyChange(getContentPresolverUri(mContext, clazz), null);
                    List<String> primaryValue = new ArrayList<String>();
                    for (Object entity : entities) {
                        primaryValue.clear();
                        for (ColumnAttribute col : helper.getTableColumn(clazz)) {
                            if (col.primary) {
                                try {
                                    primaryValue.add(col.field.get(entity).toString());
                                } catch (IllegalAccessException e1) {
                                    e1.printStackTrace();
                                }
                            }
                        }
                        mContext.getContentResolver().notifyChange(getContentPresolverUri(mContext, clazz, primaryValue), null);
                    }
                }
            }
            return rsl;
        }
    }

    /**
     * Runs arbitrary SQL on the no-argument writable database. Null or empty input is ignored, and
     * no change notification is sent, so observers are not told about anything this changes.
     */
    public void executeSQL(String sql) {
        synchronized (lock) {
            if (!TextUtils.isEmpty(sql)) {
                SQLiteDatabase db = helper.getWritableDatabase();
                db.execSQL(sql);
                db.close();
            }
        }
    }

    /**
     * Returns the new row id, or -1 if the insert failed. insertModel has already notified the
     * table and row URIs; when the id is positive they are notified again here, after the database
     * is closed.
     */
    public long insert(Object entity) {
        synchronized (lock) {
            long newID = 0;
            Class<?> clazz = entity.getClass();
            SQLiteDatabase db = helper.getWritableDatabase(clazz);
            newID = insertModel(db, entity);
            db.close();
            if (newID > 0) {
                mContext.getContentResolver().notifyChange(getContentPresolverUri(mContext, entity.getClass()), null);
                List<String> primaryValue = new ArrayList<String>();
                for (ColumnAttribute col : helper.getTableColumn(clazz)) {
                    if (col.primary) {
                        try {
                            primaryValue.add(col.field.get(entity).toString());
                        } catch (IllegalAccessException e1) {
                            e1.printStackTrace();
                        }
                    }
                }
                mContext.getContentResolver().notifyChange(getContentPresolverUri(mContext, clazz, primaryValue), null);
            }
            return newID;
        }
    }

    /**
     * Inserts all entities in one transaction and returns how many inserts succeeded, not their
     * ids. A rejected row returns -1 from insertModel without aborting, so the rest still commit.
     */
    public <T> long insertList(List<T> entities) {
        synchronized (lock) {
            long rsl = 0;
            if (entities != null && !entities.isEmpty()) {
                Class<?> clazz = entities.get(0).getClass();
                SQLiteDatabase db = helper.getWritableDatabase(clazz);
                db.beginTransaction();
                for (Object entity : entities) {
                    long newID = insertModel(db, entity);
                    if (newID != -1)
                        rsl++;
                }
                db.setTransactionSuccessful();
                db.endTransaction();
                db.close();
                if (rsl > 0) {
                    mContext.getContentResolver().notifyChange(getContentPresolverUri(mContext, clazz), null);
                    List<String> primaryValue = new ArrayList<String>();
                    for (Object entity : entities) {
                        primaryValue.clear();
                        for (ColumnAttribute col : helper.getTableColumn(clazz)) {
                            if (col.primary) {
                                try {
                                    primaryValue.add(col.field.get(entity).toString());
                                } catch (IllegalAccessException e1) {
                                    e1.printStackTrace();
                                }
                            }
                        }
                        mContext.getContentResolver().notifyChange(getContentPresolverUri(mContext, clazz, primaryValue), null);
                    }
                }
            }
            return rsl;
        }
    }

    /**
     * Upsert for one entity; the private overload decides between update and insert. Notifications
     * follow only when the result is positive, which a zero-row update or a failed insert does not
     * give.
     */
    public long insertOrUpdate(Object entity, String[] updateColumns,
                               String whereClause, String[] whereArgs) {
        synchronized (lock) {
            long newID = 0;
            Class<?> clazz = entity.getClass();
            SQLiteDatabase db = helper.getWritableDatabase(clazz);
            newID = insertOrUpdate(db, entity, updateColumns, whereClause, whereArgs);
            db.close();
            if (newID > 0) {
                mContext.getContentResolver().notifyChange(getContentPresolverUri(mContext, entity.getClass()), null);
                List<String> primaryValue = new ArrayList<String>();
                for (ColumnAttribute col : helper.getTableColumn(clazz)) {
                    if (col.primary) {
                        try {
                            primaryValue.add(col.field.get(entity).toString());
                        } catch (IllegalAccessException e1) {
                            e1.printStackTrace();
                        }
                    }
                }
                mContext.getContentResolver().notifyChange(getContentPresolverUri(mContext, clazz, primaryValue), null);
            }
            return newID;
        }
    }

    /**
     * Each entity is upserted with the same whereClause and whereArgs in one transaction. The
     * existence check sees rows written earlier in the same transaction, so an entity inserted
     * first can turn later entities into updates of that row when it matches the clause. The total
     * adds update counts and insert row ids together.
     */
    public <T> long insertOrUpdate(List<T> entities,
                                   String[] updateColumns, String whereClause, String[] whereArgs) {
        synchronized (lock) {
            long rsl = 0;
            if (entities != null && !entities.isEmpty()) {
                Class<?> clazz = entities.get(0).getClass();
                SQLiteDatabase db = helper.getWritableDatabase(clazz);
                db.beginTransaction();
                for (Object entity : entities) {
                    rsl += insertOrUpdate(db, entity, updateColumns, whereClause, whereArgs);
                }
                db.setTransactionSuccessful();
                db.endTransaction();
                db.close();
                if (rsl > 0) {
                    mContext.getContentResolver().notifyChange(getContentPresolverUri(mContext, clazz), null);
                    List<String> primaryValue = new ArrayList<String>();
                    for (Object entity : entities) {
                        primaryValue.clear();
                        for (ColumnAttribute col : helper.getTableColumn(entity.getClass())) {
                            if (col.primary) {
                                try {
                                    primaryValue.add(col.field.get(entity).toString());
                                } catch (IllegalAccessException e1) {
                                    e1.printStackTrace();
                                }
                            }
                        }
                        mContext.getContentResolver().notifyChange(getContentPresolverUri(mContext, entity.getClass(), primaryValue), null);
                    }
                }
            }
            return rsl;
        }
    }

    /**
     * Like the list upsert, but each entity's whereArgs are read from its own fields named in
     * fieldColumns, in that order, with String.valueOf turning null into "null". With whereClause
     * "path=?" and fieldColumns {"path"}, each entity updates the row holding its own path or is
     * inserted. A null fieldColumns gives every entity an empty argument array.
     */
    public <T> long insertOrUpdateByField(List<T> entities,
                                          String[] updateColumns, String whereClause, String[] fieldColumns) {
        synchronized (lock) {
            int rsl = 0;
            if (entities != null && !entities.isEmpty()) {
                Class<?> clazz = entities.get(0).getClass();
                SQLiteDatabase db = helper.getWritableDatabase(clazz);
                db.beginTransaction();
                String[] whereArgs = null;
                List<String> whereArgsList = new ArrayList<String>();
                List<ColumnAttribute> columns = null;
                for (Object entity : entities) {
                    whereArgsList.clear();
                    //查询类型值
                    if (columns == null) {
                        columns = helper.getTableColumn(clazz);
                    }
                    if (fieldColumns != null) {
                        for (String filedColumn : fieldColumns) {
                            for (ColumnAttribute column : columns) {//获取指定列条件值
                                if (filedColumn.equals(column.field.getName())) {
                                    try {
                                        whereArgsList.add(String.valueOf(column.field.get(entity)));
                                    } catch (IllegalAccessException e1) {
                                        e1.printStackTrace();
                                    }
                                    break;
                                }
                            }
                        }
                    }
                    whereArgs = whereArgsList.toArray(new String[whereArgsList.size()]);

                    rsl += insertOrUpdate(db, entity, updateColumns, whereClause, whereArgs);
                }
                db.setTransactionSuccessful();
                db.endTransaction();
                db.close();
                if (rsl > 0) {
                    mContext.getContentResolver().notifyChange(getContentPresolverUri(mContext, clazz), null);
                    List<String> primaryValue = new ArrayList<String>();
                    for (Object entity : entities) {
                        primaryValue.clear();
                        for (ColumnAttribute col : helper.getTableColumn(entity.getClass())) {
                            if (col.primary) {
                                try {
                                    primaryValue.add(col.field.get(entity).toString());
                                } catch (IllegalAccessException e1) {
                                    e1.printStackTrace();
                                }
                            }
                        }
                        mContext.getContentResolver().notifyChange(getContentPresolverUri(mContext, entity.getClass(), primaryValue), null);
                    }
                }
            }
            return rsl;
        }
    }

    /**
     * Imports scanned audio entries into the MusicInfo table in one transaction, matching existing
     * rows by path. Entries whose duration is 20000 or less are skipped entirely. It writes raw
     * SQL against the literal table name, bypasses the reflective mapping and sends no content
     * notifications.
     */
    public void insertOrUpdateSystemDB(final List<MediaUtil.MusicInfo> newList, final Handler handler,
                                       final String defaultArtist) {
        synchronized (lock) {

            SQLiteDatabase db = helper
                    .getWritableDatabase();
            db.beginTransaction();
            int updateCount = 0;
            int insertCount = 0;
            int count = 0;
            for (MediaUtil.MusicInfo musicInfo : newList) {
                if (musicInfo.duration > 20000) {
                    MusicInfo music = new MusicInfo();
                    music.musicName = musicInfo.name;
                    music.album = musicInfo.album;
                    String artist = musicInfo.artist;
                    // The literal "<unknown>" artist is replaced by defaultArtist before storing.
                    if ("<unknown>".equals(artist)) {
                        artist = defaultArtist;
                    }
                    music.artist = artist;
                    music.path = musicInfo.path;
                    music.size = musicInfo.size;
                    // The pinyin column is filled from Pinyin4JUtil's conversion of musicName.
                    music.pinyin = Pinyin4JUtil.converterToSpell(music.musicName);
                    String querySql = "select id from MusicInfo where path=?";
                    boolean isExist = isExistBySql(db, querySql, new String[]{music.path});
                    // An existing path keeps its stored artist and musicName; only album, pinyin
                    // and size are refreshed. A new path stores all six columns, with size bound
                    // as text.
                    if (isExist) {
                        String sql = "update MusicInfo set album=?,pinyin=?,size=? where path=?";
                        db.execSQL(sql, new String[]{music.album, music.pinyin, music.size + "",
                                music.path});
                        updateCount++;
                    } else {
                        String sql = "insert into MusicInfo(album,artist,pinyin,path,musicName,size)" +
                                " values(?,?,?,?,?,?)";
                        db.execSQL(sql, new String[]{music.album, music.artist, music.pinyin, music.path,
                                music.musicName, music.size + ""});
                        insertCount++;
                    }
                    count++;
                    // The handler receives an empty message whose what is the running count of
                    // accepted entries (1, 2, 3 and so on), sent while the transaction is still
                    // open.
                    handler.sendEmptyMessage(count);
                }
            }

            db.setTransactionSuccessful();
            db.endTransaction();
            db.close();
        }
    }

    /**
     * True when the query returns at least one row. It takes no lock and leaves db open; the
     * caller owns both and must hold the lock when needed.
     */
    public boolean isExistBySql(SQLiteDatabase db, String sql, String[] bindArgs) {
        Cursor cursor = db.rawQuery(sql, bindArgs);
        boolean isExist = false;
        if (cursor != null && cursor.getCount() > 0)
            isExist = true;
        cursor.close();
        return isExist;
    }

    /**
     * Returns an open cursor over every column. The lock covers only creating it, so the caller
     * must keep db open while reading and close the cursor afterwards.
     */
    public Cursor query(SQLiteDatabase db, Class<?> clz, boolean distinct,
                        String selection, String[] selectionArgs, String orderBy) {
        synchronized (lock) {
            return db.query(distinct, DatabaseHelper.getTableName(clz),
                    null, selection, selectionArgs, null, null, orderBy, null);
        }
    }

    /**
     * Counts matching rows by running the full query and reading getCount; orderBy has no effect
     * on the number. A failure while opening or querying is printed and 0 is returned.
     */
    public int queryCount(Class<?> clz, boolean distinct,
                          String selection, String[] selectionArgs, String orderBy) {
        synchronized (lock) {
            int count = 0;
            SQLiteDatabase db = null;
            Cursor cursor = null;
            try {
                db = helper.getReadableDatabase();
                cursor = db.query(distinct, DatabaseHelper.getTableName(clz),
                        null, selection, selectionArgs, null, null, orderBy, null);
                if (cursor != null) {
                    count = cursor.getCount();
                }
            } catch (Exception e) {
                e.printStackTrace();
                return count;
            }
            // Cleanup errors are printed and do not change the count already read.
            try {
                if (db != null) {
                    db.close();
                }
                if (cursor != null) {
                    cursor.close();
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            }
            return count;
        }
    }

    /**
     * Maps every result row into a new T through its no-argument constructor and loadModel. A row
     * whose instance can't be created or filled is left out of the list. It uses the caller's db
     * and leaves it open, which delete relies on before deleting.
     */
    public <T> List<T> queryToModel(SQLiteDatabase db, Class<T> clz,
                                    boolean distinct, String selection, String[] selectionArgs,
                                    String orderBy) {
        synchronized (lock) {
            List<T> list = new ArrayList<T>();
            Cursor cursor = db.query(distinct, DatabaseHelper.getTableName(clz),
                    null, selection, selectionArgs, null, null, orderBy, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        try {
                            T entity = clz.newInstance();
                            loadModel(entity, cursor);
                            list.add(entity);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
            return list;
        }
    }


    /**
     * 查询数据，返回对应类型对象集合
     *
     * @param clz
     * @param distinct
     * @param selection
     * @param selectionArgs
     * @param orderBy
     * @return
     */
    public <T> List<T> queryToModel(Class<T> clz,
                                    boolean distinct, String selection, String[] selectionArgs,
                                    String orderBy) {
        // Same mapping as the overload above, but it opens its own readable database and closes it
        // when done; an empty result gives an empty list, never null.
        synchronized (lock) {
            List<T> list = new ArrayList<T>();
            SQLiteDatabase db = helper.getReadableDatabase(clz);
            Cursor cursor = db.query(distinct, DatabaseHelper.getTableName(clz),
                    null, selection, selectionArgs, null, null, orderBy, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        try {
                            T entity = clz.newInstance();
                            loadModel(entity, cursor);
                            list.add(entity);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
            db.close();
            return list;
        }
    }

    /**
     * Updates matching rows with the listed columns and returns the affected-row count. The table
     * URI and the entity's row URI are notified whether or not any row changed.
     */
    public long update(Object entity, String[] updateColumns, String whereClause,
                       String[] whereArgs) {
        synchronized (lock) {
            long rsl = 0;
            Class<?> clazz = entity.getClass();
            SQLiteDatabase db = helper.getWritableDatabase(clazz);
            rsl = update(db, entity, updateColumns, whereClause, whereArgs);
            db.close();
            mContext.getContentResolver().notifyChange(getContentPresolverUri(mContext, clazz), null);
            List<String> primaryValue = new ArrayList<String>();
            for (ColumnAttribute col : helper.getTableColumn(clazz)) {
                if (col.primary) {
                    try {
                        primaryValue.add(col.field.get(entity).toString());
                    } catch (IllegalAccessException e1) {
                        e1.printStackTrace();
                    }
                }
            }
            mContext.getContentResolver().notifyChange(getContentPresolverUri(mContext, clazz, primaryValue), null);
            return rsl;
        }
    }

    /**
     * 根据主键修改数据
     *
     * @param entity
     * @return
     */
    public long updateByPrimaryKey(Object entity) {
        synchronized (lock) {
            //读取主键
            List<ColumnAttribute> columns = helper.getTableColumn(entity.getClass());
            StringBuilder stringBuilder = new StringBuilder();
            List<String> whereArgsList = new ArrayList<String>();
            List<String> updateCloumnList = new ArrayList<String>();
            // Primary columns become the where clause and every other column becomes an update
            // column. For columns id (primary), name and size this gives "id=?" with the id value
            // and updates name and size; null fields leave their columns unchanged.
            for (ColumnAttribute column : columns) {
                if (column.primary) {//主键
                    if (stringBuilder.length() > 0) {
                        stringBuilder.append(" and ");
                    }
                    stringBuilder.append(column.name).append("=?");
                    try {
                        whereArgsList.add(column.field.get(entity).toString());
                    } catch (IllegalAccessException e1) {
                        e1.printStackTrace();
                    }
                } else {//修改的参数
                    updateCloumnList.add(column.name);
                }
            }
            long rsl = 0;
            // Returns -1 without touching the table when the class has no primary column.
            if (whereArgsList.size() > 0) {
                // update re-enters the lock and already sends both notifications; the calls below
                // send them again.
                rsl = update(entity,
                        updateCloumnList.toArray(new String[updateCloumnList.size()]),
                        stringBuilder.toString(),
                        whereArgsList.toArray(new String[whereArgsList.size()]));
                //通知主键修改 对应查询刷新
                mContext.getContentResolver().notifyChange(getContentPresolverUri(mContext, entity.getClass()), null);
                List<String> primaryValue = new ArrayList<String>();
                for (ColumnAttribute col : helper.getTableColumn(entity.getClass())) {
                    if (col.primary) {
                        try {
                            primaryValue.add(col.field.get(entity).toString());
                        } catch (IllegalAccessException e1) {
                            e1.printStackTrace();
                        }
                    }
                }
                mContext.getContentResolver().notifyChange(getContentPresolverUri(mContext, entity.getClass(), primaryValue), null);

            } else {
                rsl = -1;
            }
            return rsl;
        }
    }

    /**
     * Writes every entity against the same whereClause and whereArgs inside one transaction, so
     * when several entities match the same rows, the last entity's values are what remain. The
     * result is the total affected-row count.
     */
    public <T> long updateList(List<T> entities,
                               String[] updateColumns, String whereClause, String[] whereArgs) {
        synchronized (lock) {
            long rsl = 0;
            if (entities != null && !entities.isEmpty()) {
                Class<?> clazz = entities.get(0).getClass();
                SQLiteDatabase db = helper.getWritableDatabase(clazz);
                db.beginTransaction();
                for (Object entity : entities) {
                    rsl += update(db, entity, updateColumns, whereClause, whereArgs);
                }
                db.setTransactionSuccessful();
                db.endTransaction();
                db.close();
                if (rsl > 0) {
                    mContext.getContentResolver().notifyChange(getContentPresolverUri(mContext, clazz), null);
                    List<String> primaryValue = new ArrayList<String>();
                    for (Object entity : entities) {
                        primaryValue.clear();
                        for (ColumnAttribute col : helper.getTableColumn(clazz)) {
                            if (col.primary) {
                                try {
                                    primaryValue.add(col.field.get(entity).toString());
                                } catch (IllegalAccessException e1) {
                                    e1.printStackTrace();
                                }
                            }
                        }
                        mContext.getContentResolver().notifyChange(getContentPresolverUri(mContext, clazz, primaryValue), null);
                    }
                }
            }
            return rsl;
        }
    }

    /**
     * Each entity supplies its own whereArgs from the fields named in fieldColumns, which must be
     * non-null Java field names listed in placeholder order. With whereClause "path=?" and
     * fieldColumns {"path"}, each entity updates only the row holding its own path. A null field
     * becomes the text "null".
     */
    public <T> long updateListByField(List<T> entities,
                                      String[] updateColumns, String whereClause, String[] fieldColumns) {
        synchronized (lock) {
            long rsl = 0;
            if (entities != null && !entities.isEmpty()) {
                Class<?> clazz = entities.get(0).getClass();
                SQLiteDatabase db = helper.getWritableDatabase(clazz);
                db.beginTransaction();
                String[] whereArgs = null;
                List<ColumnAttribute> columns = null;
                List<String> whereArgsList = new ArrayList<String>();
                for (Object entity : entities) {
                    whereArgsList.clear();
                    //查询类型值
                    if (columns == null) {
                        // Column metadata is read once from the first entity, so all entities are
                        // expected to share its class.
                        columns = helper.getTableColumn(entity.getClass());
                    }
                    for (String filedColumn : fieldColumns) {
                        for (ColumnAttribute column : columns) {//获取指定列条件值
                            if (filedColumn.equals(column.field.getName())) {
                                try {
                                    whereArgsList.add(String.valueOf(column.field.get(entity)));
                                } catch (IllegalAccessException e1) {
                                    e1.printStackTrace();
                                }
                                break;
                            }
                        }

                    }
                    whereArgs = whereArgsList.toArray(new String[whereArgsList.size()]);
                    rsl += update(db, entity, updateColumns, whereClause, whereArgs);
                }
                db.setTransactionSuccessful();
                db.endTransaction();
                db.close();
                // Notifications go out only when at least one row changed, using each entity's
                // primary values for the per-row URIs.
                if (rsl > 0) {
                    mContext.getContentResolver().notifyChange(getContentPresolverUri(mContext, clazz), null);
                    List<String> primaryValue = new ArrayList<String>();
                    for (Object entity : entities) {
                        primaryValue.clear();
                        for (ColumnAttribute col : helper.getTableColumn(clazz)) {
                            if (col.primary) {
                                try {
                                    primaryValue.add(col.field.get(entity).toString());
                                } catch (IllegalAccessException e1) {
                                    e1.printStackTrace();
                                }
                            }
                        }
                        mContext.getContentResolver().notifyChange(getContentPresolverUri(mContext, clazz, primaryValue), null);
                    }
                }
            }
            return rsl;
        }
    }
}
