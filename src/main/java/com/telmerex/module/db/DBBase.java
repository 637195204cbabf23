/*
 * Generic SQLite data access: each subclass names one table and its columns, and maps its entity
 * to ContentValues, to a WHERE clause and from a cursor row. The methods here build reads, writes
 * and save on top of that. Each operation has a form without a database, which passes null. With
 * null the method opens its own database and closes it before returning, while a database passed
 * in is used and left open. Writes lock one shared static object; reads take no lock.
 */
package com.telmerex.module.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public abstract class DBBase<T extends EntityBase> {

	public final static String TAG = "DBBase";
	public final static String DB_NAME = "module";
	public final static int DB_VERSION = 1;

	/**
	 * Static, so insert, update, both delete forms and clear serialise across every subclass and
	 * instance, not per table.
	 */
	private final static Byte syncFlag = 0;
	public Context context;
	public DatabaseHelper databaseHelper;

	public abstract void createTable(SQLiteDatabase db);

	public abstract String getTableName();

	public abstract String[] getColumns();

	public abstract int getTableVersion();

	/**
	 * Must return the WHERE clause that identifies the entity's row; refreshEntity, save, update
	 * and delete(entity) all depend on it, and an empty string adds no WHERE at all, so it matches
	 * every row.
	 */
	public abstract String entityToSelection(T entity);

	/**
	 * Fills the given entity from the current row, or a new one when null is passed; query passes
	 * null, refreshEntity passes the caller's entity.
	 */
	public abstract T cursorToEntity(Cursor cursor, T entity);

	public abstract ContentValues entityToContentValues(T entity);

	public DBBase(Context context) {
		this.context = context;
		databaseHelper = new DatabaseHelper(context, DB_NAME, this, null,
												DB_VERSION);
		databaseHelper.initTable();
	}

	public void deleteTable(SQLiteDatabase db) {
		String sql = "DROP TABLE IF EXISTS " + getTableName();
		db.execSQL(sql);
	}

	public SQLiteDatabase getWritableDatabase() {
		if (databaseHelper == null) {
			databaseHelper = new DatabaseHelper(context, DB_NAME, this, null,
													DB_VERSION);
			databaseHelper.initTable();
		}
		return databaseHelper.getWritableDatabase();
	}

	public SQLiteDatabase getReadableDatabase() {
		if (databaseHelper == null) {
			databaseHelper = new DatabaseHelper(context, DB_NAME, this, null,
													DB_VERSION);
			databaseHelper.initTable();
		}
		return databaseHelper.getReadableDatabase();
	}

	public boolean refreshEntity(T entity) {
		return refreshEntity(null, entity);
	}

	public boolean refreshEntity(SQLiteDatabase pdb, T entity) {
		boolean isGet = false;
		SQLiteDatabase db = null;
		try {
			// With a caller's database the query joins whatever the caller has open, and the close
			// below is skipped.
			db = (pdb == null) ? getReadableDatabase() : pdb;
			Cursor cursor = db.query(getTableName(),
											getColumns(),
											entityToSelection(entity), null,
											null, null, null);
			// Only the first matching row is copied into the entity; with no match the entity
			// keeps its fields and false is returned.
			if (cursor.moveToFirst()) {
				cursorToEntity(cursor, entity);
				isGet = true;
			}
			cursor.close();
			if (pdb == null)
				db.close();
		} catch (Exception e) {
			// Any failure is printed and reported as false, the same as no match.
			e.printStackTrace();
		}
		return isGet;
	}

	public T getEntity(String property, Object value) {
		return getEntity(null, property, value);
	}

	public T getEntity(SQLiteDatabase pdb, String property, Object value) {
		EntityBase entity = null;
		if (property != null) {
			String selection = null;
			// Strings are quoted and escaped and the four numeric wrapper types go in raw. Any
			// other type, or a null value, leaves selection null, so nothing is queried and null
			// is returned. Example: getEntity("id", 7) runs id=7.
			if (value instanceof String) {
				selection = property + "=" + DatabaseUtils.sqlEscapeString((String) value);
			} else if (value instanceof Integer || value instanceof Long
						|| value instanceof Float || value instanceof Double) {
				selection = property + "=" + value;
			}

			List<T> list = (selection == null) ? new ArrayList<T>() : query(pdb, selection, null);
			if (list.size() > 0) {
				// With several matches the first row is taken; query is given no ordering.
				entity = (T)list.get(0);
			} else {
				Log.i(TAG, "there is't a module, property:" + property + " value:" + value);
			}
		}
		return (T)entity;
	}

	public List<T> query(String selection, String orderBy) {
		return query(null, selection, orderBy);
	}

	public List<T> query(SQLiteDatabase pdb, String selection, String orderBy) {
		List<T> entityList = new ArrayList<T>();
		SQLiteDatabase db = null;
		try {
			db = (pdb == null) ? getReadableDatabase() : pdb;
			Cursor cursor = db.query(getTableName(), getColumns(), selection,
										null, null, null, orderBy);
			while (cursor.moveToNext()) {
				T newEntity = cursorToEntity(cursor, null);
				entityList.add(newEntity);
			}
			cursor.close();
			if (pdb == null) {
				db.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return entityList;
	}

	// Save
	public boolean save(T entity) {
		return save(null, entity);
	}

	public boolean save(SQLiteDatabase pdb, T entity) {
		boolean saved = false;
		if (entity == null) {
			Log.e(TAG, "this entity is null,so can not save the entity");
		} else {
			SQLiteDatabase db = null;
			try {
				// The existence check uses the same selection that update would use. The open
				// database is handed on, so insert or update do not close it. save itself takes no
				// lock; only the insert or update it calls does.
				db = (pdb == null) ? getReadableDatabase() : pdb;
				Cursor cursor = db.query(getTableName(),
												getColumns(),
												entityToSelection(entity), null,
												null, null, null);
				int cursorCount = cursor.getCount();
				cursor.close();
				if (cursorCount > 0) {
					Log.d(TAG, "entity has exited,so will use update method as save process");
					saved = update(db, entity);
				} else {
					Log.d(TAG, "entity hasn't exited,so will use insert method as save process");
					saved = insert(db, entity);
				}

				if (pdb == null) {
					db.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return saved;
	}

	public boolean insert(T entity) {
		return insert(null, entity);
	}

	public boolean insert(SQLiteDatabase pdb, T entity) {
		synchronized (syncFlag) {
			boolean inserted = false;
			if (entity == null) {
				Log.e(TAG, "this entity is null,so can not insert the entity");
			} else {
				// The database is opened outside the try, so a failure to open reaches the caller
				// instead of returning false.
				SQLiteDatabase db = (pdb == null) ? getWritableDatabase() : pdb;
				try {
					db.insert(getTableName(), null, entityToContentValues(entity));
					// Success is judged by reading the row back through entityToSelection into the
					// entity, which sets entity.id. If that selection finds nothing, id keeps its
					// prior value and false is returned unless it is above zero.
					refreshEntity(db, entity);
					inserted = (entity.id > 0) ? true : false;
					if (pdb == null) {
						db.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return inserted;
		}
	}

	public boolean update(T entity) {
		return update(null, entity);
	}

	public boolean update(SQLiteDatabase pdb, T entity) {
		synchronized (syncFlag) {
			boolean updated = false;
			if (entity == null) {
				Log.e(TAG, "this entity is null,so can not update the entity");
			} else {
				SQLiteDatabase db = (pdb == null) ? getWritableDatabase() : pdb;
				try {
					// Every row the selection matches is updated; true means at least one changed.
					// As in insert, opening the database happens outside the try.
					int result = db.update(getTableName(), entityToContentValues(entity),
												entityToSelection(entity), null);
					if (pdb == null) {
						db.close();
					}
					if (result > 0)
						updated = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return updated;
		}
	}

	public boolean delete(int id) {
		return delete(null, id);
	}

	public boolean delete(SQLiteDatabase pdb, int id) {
		synchronized (syncFlag) {
			boolean deleted = false;
			if (id > 0) {
				int result = 0;
				SQLiteDatabase db = null;
				try {
					db = (pdb == null) ? getWritableDatabase() : pdb;
					result = db.delete(getTableName(), "id=" + id, null);
					if (pdb == null) {
						db.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				if (result > 0)
					deleted = true;
			}
			return deleted;
		}
	}

	public void clear() {
		clear(null);
	}

	public void clear(SQLiteDatabase pdb) {
		synchronized (syncFlag) {
			SQLiteDatabase db = null;
			try {
				db = (pdb == null) ? getWritableDatabase() : pdb;
				// A null WHERE removes every row of this table only; the table itself stays.
				db.delete(getTableName(), null, null);
				if (pdb == null) {
					db.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public boolean delete(T entity) {
		return delete(null, entity);
	}

	public boolean delete(SQLiteDatabase pdb, T entity) {
		synchronized (syncFlag) {
			boolean deleted = false;
			int result = 0;
			SQLiteDatabase db = null;
			try {
				db = (pdb == null) ? getWritableDatabase() : pdb;
				result = db.delete(getTableName(), entityToSelection(entity), null);
				if (pdb == null) {
					db.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			deleted = (result > 0) ? true : false;
			return deleted;
		}
	}

}
