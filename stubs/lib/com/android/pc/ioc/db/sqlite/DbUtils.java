// Stands in for the android-pc ioc framework's DbUtils (not served by any registry): stores plain entity objects in
// SQLite, one table per class, one column per field (named as the field). Also backs com.lidroid.xutils.DbUtils.
package com.android.pc.ioc.db.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DbUtils {
	private static final String DB_NAME = "xUtils.db";
	private static DbUtils instance;

	private final Context app;
	private final SQLiteDatabase db;
	// classes whose table is known to exist; CREATE TABLE IF NOT EXISTS may run twice, harmlessly
	private final Set<Class<?>> tables = Collections.newSetFromMap(new ConcurrentHashMap<Class<?>, Boolean>());

	private DbUtils(Context app) {
		this.app = app;
		this.db = app.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);
	}

	/** The application's one database; callable from any thread. */
	public static synchronized DbUtils create(Context context) {
		Context app = context.getApplicationContext();
		if (instance == null || instance.app != app) {
			instance = new DbUtils(app);
		}
		return instance;
	}

	/** The first matching row, or null. */
	@SuppressWarnings("unchecked")
	public <T> T findFirst(Selector selector) {
		List<Object> list = query(selector, 1);
		return list.isEmpty() ? null : (T) list.get(0);
	}

	/** Every matching row; empty, never null, when there is none. */
	@SuppressWarnings("unchecked")
	public <T> List<T> findAll(Selector selector) {
		return (List<T>) query(selector, 0);
	}

	/** Inserts the entity with the field values as they are (its id included). */
	public void save(Object entity) {
		createTableIfNotExist(entity.getClass());
		db.insert(table(entity.getClass()), null, values(entity));
	}

	/** Writes every field of the entity into its row. */
	public void update(Object entity) {
		createTableIfNotExist(entity.getClass());
		List<Field> keys = keys(entity.getClass());
		db.update(table(entity.getClass()), values(entity), keyWhere(keys), keyArgs(keys, entity));
	}

	public void updateAll(List<?> entities) {
		if (entities == null) {
			return;
		}
		db.beginTransaction();
		try {
			for (Object entity : entities) {
				update(entity);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public void delete(Object entity) {
		createTableIfNotExist(entity.getClass());
		List<Field> keys = keys(entity.getClass());
		db.delete(table(entity.getClass()), keyWhere(keys), keyArgs(keys, entity));
	}

	public void createTableIfNotExist(Class<?> entity) {
		if (tables.contains(entity)) {
			return;
		}
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table(entity)).append(" (");
		for (Field f : fields(entity)) {
			Class<?> t = f.getType();
			sql.append(f.getName()).append(t == String.class ? " TEXT" : t == double.class || t == Double.class || t == float.class || t == Float.class ? " REAL" : " INTEGER").append(", ");
		}
		sql.append("PRIMARY KEY (");
		List<Field> keys = keys(entity);
		for (int i = 0; i < keys.size(); i++) {
			sql.append(i == 0 ? "" : ", ").append(keys.get(i).getName());
		}
		db.execSQL(sql.append("))").toString());
		tables.add(entity);
	}

	private List<Object> query(Selector selector, int max) {
		createTableIfNotExist(selector.entity);
		List<Object> list = new ArrayList<Object>();
		Cursor cursor = db.rawQuery(selector.toSql(table(selector.entity), max), selector.args());
		try {
			List<Field> fields = fields(selector.entity);
			Constructor<?> ctor = selector.entity.getDeclaredConstructor();
			ctor.setAccessible(true);
			while (cursor.moveToNext()) {
				Object entity = ctor.newInstance();
				for (Field f : fields) {
					int i = cursor.getColumnIndex(f.getName());
					if (i >= 0 && !cursor.isNull(i)) {
						f.set(entity, read(cursor, i, f.getType()));
					}
				}
				list.add(entity);
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(selector.entity.getName(), e);
		} finally {
			cursor.close();
		}
		return list;
	}

	private static Object read(Cursor cursor, int i, Class<?> t) {
		if (t == String.class) {
			return cursor.getString(i);
		} else if (t == long.class || t == Long.class) {
			return cursor.getLong(i);
		} else if (t == boolean.class || t == Boolean.class) {
			return cursor.getInt(i) != 0;
		} else if (t == double.class || t == Double.class) {
			return cursor.getDouble(i);
		} else if (t == float.class || t == Float.class) {
			return cursor.getFloat(i);
		}
		return cursor.getInt(i);
	}

	private static ContentValues values(Object entity) {
		ContentValues values = new ContentValues();
		try {
			for (Field f : fields(entity.getClass())) {
				Object v = f.get(entity);
				if (v instanceof Boolean) {
					v = (Boolean) v ? 1 : 0;
				}
				// numbers go in as text and the INTEGER/REAL column stores them as numbers
				values.put(f.getName(), v == null ? null : String.valueOf(v));
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
		return values;
	}

	private static String table(Class<?> entity) {
		return entity.getName().replace('.', '_');
	}

	/** The stored fields: the instance fields of the class and its superclasses that hold a number, boolean or String. */
	private static List<Field> fields(Class<?> entity) {
		List<Field> fields = new ArrayList<Field>();
		for (Class<?> c = entity; c != Object.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				Class<?> t = f.getType();
				int m = f.getModifiers();
				if (Modifier.isStatic(m) || Modifier.isTransient(m) || f.isSynthetic()
						|| !(t.isPrimitive() || t == String.class || Number.class.isAssignableFrom(t) || t == Boolean.class)) {
					continue;
				}
				f.setAccessible(true);
				fields.add(f);
			}
		}
		return fields;
	}

	/** A row is known by its id, together with its book_id where the entity has one (word ids restart in each book). */
	private static List<Field> keys(Class<?> entity) {
		List<Field> keys = new ArrayList<Field>();
		for (Field f : fields(entity)) {
			if (f.getName().equals("id") || f.getName().equals("book_id")) {
				keys.add(f);
			}
		}
		return keys;
	}

	private static String keyWhere(List<Field> keys) {
		StringBuilder where = new StringBuilder();
		for (Field f : keys) {
			where.append(where.length() == 0 ? "" : " AND ").append(f.getName()).append(" = ?");
		}
		return where.toString();
	}

	private static String[] keyArgs(List<Field> keys, Object entity) {
		String[] args = new String[keys.size()];
		try {
			for (int i = 0; i < args.length; i++) {
				args[i] = String.valueOf(keys.get(i).get(entity));
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
		return args;
	}
}
