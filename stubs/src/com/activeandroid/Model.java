// Small replacement for ActiveAndroid's Model (the library is served by no registry): a row of
// the table named by @Table (or the class name), with an "Id" primary key and one column per
// @Column field (String, int and long fields).
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public abstract class Model {

	private Long mId;

	public final Long getId() {
		return mId;
	}

	/** Inserts the row, or replaces it when it already has an id; returns the id. */
	public final Long save() {
		ContentValues values = new ContentValues();
		if (mId != null) {
			values.put("Id", mId);
		}
		try {
			for (Field f : columnFields(getClass())) {
				Object v = f.get(this);
				String name = f.getAnnotation(Column.class).name();
				if (v instanceof Number) {
					values.put(name, ((Number) v).longValue());
				} else {
					values.put(name, (String) v);
				}
			}
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
		mId = ActiveAndroid.getDatabase().insertWithOnConflict(tableName(getClass()), null, values,
				SQLiteDatabase.CONFLICT_REPLACE);
		return mId;
	}

	/** The table name of a model class; creates the table on first use. */
	public static synchronized String tableName(Class<?> type) {
		Table table = type.getAnnotation(Table.class);
		String name = table != null ? table.name() : type.getSimpleName();
		if (ActiveAndroid.sCreatedTables.add(type)) {
			StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(name)
					.append(" (Id INTEGER PRIMARY KEY AUTOINCREMENT");
			for (Field f : columnFields(type)) {
				sql.append(", ").append(f.getAnnotation(Column.class).name())
						.append(f.getType() == String.class ? " TEXT" : " INTEGER");
			}
			ActiveAndroid.getDatabase().execSQL(sql.append(')').toString());
		}
		return name;
	}

	/** Builds models of the given class from every row of the cursor, then closes it. */
	public static <T extends Model> List<T> fromCursor(Class<T> type, Cursor c) {
		List<T> list = new ArrayList<T>();
		try {
			Constructor<T> ctor = type.getDeclaredConstructor();
			ctor.setAccessible(true);
			while (c.moveToNext()) {
				T model = ctor.newInstance();
				((Model) model).mId = c.getLong(c.getColumnIndex("Id"));
				for (Field f : columnFields(type)) {
					int i = c.getColumnIndex(f.getAnnotation(Column.class).name());
					Class<?> t = f.getType();
					if (t == String.class) {
						f.set(model, c.getString(i));
					} else if (t == int.class) {
						f.setInt(model, c.getInt(i));
					} else {
						f.setLong(model, c.getLong(i));
					}
				}
				list.add(model);
			}
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		} finally {
			c.close();
		}
		return list;
	}

	private static List<Field> columnFields(Class<?> type) {
		List<Field> fields = new ArrayList<Field>();
		for (Class<?> k = type; k != Model.class && k != null; k = k.getSuperclass()) {
			for (Field f : k.getDeclaredFields()) {
				if (f.isAnnotationPresent(Column.class)) {
					f.setAccessible(true);
					fields.add(f);
				}
			}
		}
		return fields;
	}
}
