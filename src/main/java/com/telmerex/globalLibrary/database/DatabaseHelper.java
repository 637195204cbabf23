/*
 * Maps @Table entity classes to SQLite tables on top of SQLiteOpenHelper. Database name, version,
 * package filter and auto-create flag are read first from the static map filled by
 * setDatabaseConfig and then from the application manifest meta-data, so configuration must be set
 * before the constructor runs. Tables are made either in bulk in onCreate, from classes found by
 * scanning the app's dex file, or lazily through getReadableDatabase(Class) and
 * getWritableDatabase(Class), which call createTable first. Each table's annotation version is
 * recorded in exist_table_info, and a table is dropped and rebuilt when its recorded version is
 * lower. Class lists, column lists and table names are cached in static fields shared by all
 * instances.
 */
package com.telmerex.globalLibrary.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.text.TextUtils;

import com.telmerex.globalLibrary.database.annotation.Column;
import com.telmerex.globalLibrary.database.annotation.Table;

import dalvik.system.DexFile;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     *扫描包的规则配置键
     */
    public static final String DB_FILTER = "DB_FILTER";

    /**
     * 数据库的表建创建或更新是否自自动修改表结构的
     * */
    public static  final String AUTOCREATE = "AUTOCREATE";

    /**
     * 数据名称的键
     * */
    public static final String DB_NAME = "DB_NAME";

    /**
     * 数据版本号配置键
     * */
    public static final String DB_VERSION = "DB_VERSION";
    /**
     * 是否表存在的SQL语句
     * */
    private static final String TABLE_EXIST_SQL = "select count(*) from sqlite_master where type='table' and name=?";

    /**
     * 数据库配置对象
     * */
    private static final Map<String,Object> cfgMap = new HashMap<String,Object>();


    /**
     * 保存所有的实体类
     */
    private static List<Class<?>> allEntityClasses;
    /**
     * 表对象字段映射
     * */
    private static Map<Class<?>, List<ColumnAttribute>> tableAttributes = new HashMap<Class<?>, List<ColumnAttribute>>();
    /**
     * 表名称映射
     * */
    private static Map<Class<?>,String> tableNameMap = new HashMap<Class<?>,String>();
    private Context mContext;

    public DatabaseHelper(Context context ) {
        // Name and version must be known before the superclass is built, which is why both are
        // static lookups taking the context.
        super(context, getDbName(context), null, getDbVersion(context));
        // Kept for onCreate and onUpgrade, which receive no Context of their own.
        this.mContext = context;
    }


    private List<Class<?>> getAllEntityClass(Context context){
        if(allEntityClasses !=null){
            return allEntityClasses;
        }
        List<Class<?>> classesList = new ArrayList<Class<?>>();
        try {
            String filter = null;

            if(getDatabaseConfig(DB_FILTER)!=null){
                filter = getDatabaseConfig(DB_FILTER).toString();
            }
            // The filter comes from setDatabaseConfig first, then from manifest meta-data; with
            // neither, every class not starting with android is considered.
            if(filter == null){
                Bundle metaData = getAppMetaData(context);
                if(metaData == null){
                    filter = null;
                }else{
                    filter = metaData.getString(DB_FILTER);
                }
            }
            Pattern pattern = null;
            if(filter!=null && filter.trim().length()!=0){
                pattern = Pattern.compile(filter);
            }

            PackageManager pm = context.getPackageManager();
            String socurcedir = pm.getApplicationInfo(context.getPackageName(), 0).sourceDir;
            DexFile df = new DexFile(socurcedir);

            Enumeration<String> entries = df.entries();
            while (entries.hasMoreElements()) {
                String className = entries.nextElement();
                if (className.startsWith("android")) {
                    continue;
                }
                if(pattern !=null){
                    // find() matches anywhere in the name, so a filter of \.entity\. keeps any
                    // class whose full name contains .entity. without anchoring.
                    Matcher matcher  = pattern.matcher(className);
                    if(!matcher.find()){
                        continue;
                    }
                }
                // Loading with initialize true runs the static initializers of every candidate
                // class before its annotation is checked.
                Class<?> cls = Class.forName(className, true, context.getClass()
                        .getClassLoader());
                if (cls != null) {
                    Table table = cls.getAnnotation(Table.class);
                    if (table != null) {
                        classesList.add(cls);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        allEntityClasses = classesList;
        return classesList;
    }

    /**
     * Returns null when the package can't be found, and callers then fall back to their defaults.
     */
    private static Bundle getAppMetaData(Context ctx){
        Bundle bundle = null;
        try {
            ApplicationInfo info=ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
            bundle = info.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return bundle;
    }

    /**
     * 根据配置键获取配置值
     * @param key 配置键
     * */
    public static Object getDatabaseConfig(String key){
        if(cfgMap.containsKey(key)){
            return cfgMap.get(key);
        }
        return null;
    }

    /**
     * 获取数据库保存文件名称
     * @param context
     * @return 文件名称（*.db）
     */
    protected static String getDbName(Context context) {
        // Lookup order is config map, then meta-data, then application.db when both are empty.
        String dbName = null;
        if(getDatabaseConfig(DB_NAME)!=null){
            dbName = getDatabaseConfig(DB_NAME).toString();
        }
        if(TextUtils.isEmpty(dbName)) {
            Bundle metaData = getAppMetaData(context);
            if(metaData !=null){
                dbName = metaData.getString(DB_NAME);
            }
        }
        if (TextUtils.isEmpty(dbName)) {
            dbName = "application.db";
        }
        return dbName;
    }

    /**
     * 获取数据库版本号
     * @param context 当前Context
     * @return 数据库版本
     */
    private static int getDbVersion(Context context) {
        // Only an Integer in the config map counts, so a stored 3 gives version 3. Otherwise
        // meta-data getInt is used, which yields 0 for a missing key, and any value of 0 or less
        // becomes 1, so the result is at least 1.
        int version = -1;
        Object ver = getDatabaseConfig(DB_VERSION);
        if(ver instanceof Integer){
            version =  Integer.parseInt(ver.toString());
        }
        if(version<=0) {
            Bundle metaData = getAppMetaData(context);
            if(metaData == null){
                version = 0;
            }else{
                version = metaData.getInt(DB_VERSION);
            }
        }
        if(version<=0){
            version = 1;
        }

        return version;
    }

    /**
     * 根据实体类获取建表的SQL
     *
     * @param clazz 实体类
     * @return 建表的SQL
     */
    private String getTableCreateSql(Class<?> clazz) {
        // Builds the CREATE statement from the cached column list; returns null when the class has
        // no @Column fields.
        String result = null;
        List<ColumnAttribute> list = getTableColumn(clazz);
        if (list != null) {
            if(!list.isEmpty()){
                StringBuilder createSQLBuf = new StringBuilder();
                List<String> keyList = new ArrayList<String>();
                boolean hasIdPrimary = false;
                for (ColumnAttribute col : list) {
                    if (createSQLBuf.length() > 0) {
                        createSQLBuf.append(",");
                    }
                    // For an int id and a String title the loop yields id INTEGER PRIMARY KEY
                    // AUTOINCREMENT,title TEXT.
                    createSQLBuf.append(col.name).append(" ").append(col.type);
                    if (col.primary) {
                        keyList.add(col.name);
                    }


                    // An autoincrement column carries its own PRIMARY KEY, so it gets no size or
                    // default, and the table-level key below is skipped.
                    if (col.autoincrement) {
                        createSQLBuf.append(" PRIMARY KEY AUTOINCREMENT");
                        hasIdPrimary = true;
                    } else {
                        // Only INTEGER columns have a size, giving for example age INTEGER(4).
                        if (col.length > 0) {
                            createSQLBuf.append("(").append(col.length).append( ")");
                        }

                        if(!TextUtils.isEmpty(col.defaultValue)){
                            createSQLBuf.append(" default ").append(col.defaultValue);
                        }
                    }

                }

                // Primary columns without autoincrement form one table key: columns a and b give ,
                // PRIMARY KEY(a,b) once the trailing comma is removed.
                if (!keyList.isEmpty() && !hasIdPrimary) {
                    createSQLBuf.append(", PRIMARY KEY(");
                    for (String key : keyList) {
                        createSQLBuf.append(key).append(",");
                    }
                    createSQLBuf.deleteCharAt(createSQLBuf.length() - 1);
                    createSQLBuf.append(")");
                } else if (createSQLBuf.lastIndexOf(",") == createSQLBuf.length() - 1) {
                    createSQLBuf.deleteCharAt(createSQLBuf.length() - 1);
                }
                result = "CREATE TABLE IF NOT EXISTS " + getTableName(clazz) + "(" + createSQLBuf.toString() + ")";
            }

        }
        return result;
    }

    /**
     * 根据实体类获取映射表名称（如果存在@Table注解，则取注解里面的值）
     * <p>通过反射取得用@Table所注解的表名称
     *
     * @param clazz 实体类
     * @return 表名称字符串
     */
    public static String getTableName(Class<?> clazz) {
        // Names are cached per class; a blank @Table name falls back to the simple class name, and
        // a class without @Table yields null and is not cached.
        String tname = null;
        if(tableNameMap.containsKey(clazz)){
            tname = tableNameMap.get(clazz);
        }
        if(TextUtils.isEmpty(tname)){
            Table table = clazz.getAnnotation(Table.class);
            if (table != null) {
                tname = table.name();
                if (tname == null || tname.trim().length() <= 0) {
                    tname = clazz.getSimpleName();
                }

                tableNameMap.put(clazz, tname);
            }
        }

        return tname;
    }

    public static int getTableVersion(Class<?> clazz) {
        // Stays -1 when the class has no @Table; createTable compares this against the stored
        // version.
        int ver = -1;
        Table table = clazz.getAnnotation(Table.class);
        if(table != null) {
            ver = table.version();
        }
        return ver;
    }

    /**
     * 判断数据库是否自动创建表
     * @param context 当前Context
     * @return true:创建;false:不创建(默认)
     *
     * */
    protected static boolean isAutoCreateTable(Context context) {
        // A value set through setDatabaseConfig wins; otherwise meta-data getBoolean, which gives
        // false for a missing key. Anything that isn't a Boolean counts as false.
        Object obj = getDatabaseConfig(AUTOCREATE);
        if(obj == null){
            Bundle metaData = getAppMetaData(context);
            if(metaData!=null){
                obj = metaData.getBoolean(AUTOCREATE);
            }
        }
        return obj!=null && obj instanceof Boolean &&
                Boolean.parseBoolean(obj.toString());
    }

    public static void setDatabaseConfig(String key,Object obj){
        cfgMap.put(key, obj);
    }

    /**
     * 根据实体类新建表（表不存在或版本较低时重建）
     *
     * @param clazz 实体类
     * @see #DatabaseHelper(android.content.Context)
     */
    public void createTable(Class<?> clazz) {
        String tableName = getTableName(clazz);
        // exist_table_info is handled apart: it is only created when missing and never versioned.
        // This also stops recursion, since getExistTableVersion opens the database through
        // getReadableDatabase(TableInfo.class), which calls createTable for TableInfo; on the
        // normal path that would call getExistTableVersion again without end.
        if ("exist_table_info".equals(tableName)) {
            if (!tableIsExist(tableName)) {
                String sql = this.getTableCreateSql(clazz);
                if (!TextUtils.isEmpty(sql)) {
                    SQLiteDatabase db = this.getWritableDatabase();
                    db.execSQL("DROP TABLE IF EXISTS " + tableName);
                    db.execSQL(sql);
                    db.close();
                }
            }
            return;
        }

        // Example: stored version 1 and @Table(version = 2) gives 1 < 2, so the table is dropped
        // and recreated empty, losing its rows, and its exist_table_info row is updated to 2.
        if (!tableIsExist(tableName) || getExistTableVersion(clazz) < getTableVersion(clazz)) {
            String sql = this.getTableCreateSql(clazz);
            if (!TextUtils.isEmpty(sql)) {
                SQLiteDatabase db = this.getWritableDatabase();
                db.execSQL("DROP TABLE IF EXISTS " + tableName);
                db.execSQL(sql);
                db.close();
                saveTableInfo(clazz);

            }
        }
    }

    /**
     * 获取表的版本号，无则返回-1
     *
     * @param clazz 实体类对应
     * @return 版本号，无则返回-1
     */
    public int getExistTableVersion(Class<?> clazz) {
        // Reads the stored version from exist_table_info, creating that table first if needed
        // through getReadableDatabase(TableInfo.class); -1 when the class has no table name or no
        // row.
        String tn = getTableName(clazz);
        int ver = -1;
        if (!TextUtils.isEmpty(tn)) {
            SQLiteDatabase db = this.getReadableDatabase(TableInfo.class);
            Cursor cursor = db.query(getTableName(TableInfo.class),
                    new String[]{"table_version"}, "table_name=?", new String[]{tn}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    ver = cursor.getInt(cursor.getColumnIndex("table_version"));
                }
                cursor.close();
            }
            db.close();
        }

        return ver;
    }

    public synchronized SQLiteDatabase getReadableDatabase(Class<?> clazz) {
        // Ensures the class's table exists and is current before the database is handed out;
        // getWritableDatabase(Class) does the same.
        createTable(clazz);
        return super.getReadableDatabase();
    }

    /**
     * 根据实体类取得表的所有行对象集合
     *
     * @param clazz 实体类
     * @return 表的所有行对象集合
     * @see Table
     * @see Column
     */
    public List<ColumnAttribute> getTableColumn(Class<?> clazz) {
        // Columns are built once per class from its own declared @Column fields, in the order
        // getDeclaredFields returns them, which sets column order in the CREATE statement; the
        // list is then cached.
        List<ColumnAttribute> list = null;
        if(tableAttributes!=null && tableAttributes.containsKey(clazz)){
            list = tableAttributes.get(clazz);
        }
        if (list == null && clazz != null) {
            list = new ArrayList<ColumnAttribute>();
            Field[] fields = clazz.getDeclaredFields();
            for (Field f : fields) {
                Column col = f.getAnnotation(Column.class);
                if (col != null) {
                    list.add(new ColumnAttribute(f, col));
                }
            }
            tableAttributes.put(clazz, list);
        }
        return list;
    }

    public synchronized SQLiteDatabase getWritableDatabase(Class<?> clazz) {
        createTable(clazz);
        return super.getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // With auto-create off no tables are made here; they are created on first use through
        // createTable instead.
        if(!isAutoCreateTable(mContext)){
            return;
        }
        List<Class<?>> clss = getAllEntityClass(mContext);
        for (Class<?> cls : clss) {
            String sql = getTableCreateSql(cls);
            if (!TextUtils.isEmpty(sql)) {
                db.execSQL(sql);
                // Recording the annotation version here keeps later createTable calls from
                // rebuilding the table.
                saveTableInfo(cls);
            }
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int arg1, int arg2) {
        // Each scanned entity table is dropped, discarding its data, then onCreate rebuilds them;
        // with auto-create off they stay dropped until createTable is called.
        List<Class<?>> clss = getAllEntityClass(mContext);
        for (Class<?> cls : clss) {
            db.execSQL("DROP TABLE IF EXISTS " + getTableName(cls));
        }
        onCreate(db);
    }

    /**
     * 保存表的版本信息（有则更新，无则新建）
     *
     * @param clazz 实体类
     * @see #DatabaseHelper(android.content.Context)
     * @see #getReadableDatabase(Class)
     * @see #getWritableDatabase(Class)
     */
    public void saveTableInfo(Class<?> clazz) {
        // Upserts the class's version row: an existing row, seen as a stored version other than
        // -1, is updated, otherwise a new name and version row is inserted.
        String tn = getTableName(clazz);

        if (!TextUtils.isEmpty(tn)) {
            String tableInfoName = getTableName(TableInfo.class);
            if (getExistTableVersion(clazz) != -1) {
                ContentValues cv = new ContentValues();
                cv.put("table_version",getTableVersion(clazz));
                SQLiteDatabase db = this.getWritableDatabase(TableInfo.class);
                db.update(tableInfoName, cv, "table_name=?",
                        new String[]{tn});
                db.close();
            } else {
                ContentValues cv = new ContentValues();
                cv.put("table_name",tn);
                cv.put("table_version",getTableVersion(clazz));
                SQLiteDatabase db = this.getWritableDatabase(TableInfo.class);
                db.insert(tableInfoName, null, cv);
                db.close();
            }
        }
    }

    /**
     * 判断表在SQLite Master中是否存在
     *
     * @param tableName 表名称
     * @return true存在;false不存在
     */
    public boolean tableIsExist(String tableName) {
        // Counts matching rows in sqlite_master; an empty name returns false without opening the
        // database. Failures are rethrown as RuntimeException, and cursor and database are closed
        // in finally either way.
        boolean isExist = false;
        if (!TextUtils.isEmpty(tableName)) {
            SQLiteDatabase mDb = null;
            Cursor cursor = null;
            try {
                mDb = this.getReadableDatabase();
                cursor = mDb.rawQuery(TABLE_EXIST_SQL, new String[]{tableName});
                if (cursor.moveToFirst()) {
                    int count = cursor.getInt(0);
                    if (count > 0) {
                        isExist = true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                throw new RuntimeException(e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }

                if (mDb != null) {
                    mDb.close();
                }
            }
        }
        return isExist;
    }
}
