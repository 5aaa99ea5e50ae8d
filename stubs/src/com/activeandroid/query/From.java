// Small replacement for ActiveAndroid's From (the library is served by no registry): the table
// part of a Select or Delete; where-values are bound as SQL parameters.
package com.activeandroid.query;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;

import java.util.List;

public final class From {

	private final Class<? extends Model> mType;
	private final boolean mDelete;
	private String mWhere;
	private String[] mArgs;
	private String mOrderBy;

	From(Class<? extends Model> type, boolean delete) {
		mType = type;
		mDelete = delete;
	}

	public From where(String clause, Object... args) {
		mWhere = clause;
		mArgs = new String[args.length];
		for (int i = 0; i < args.length; i++) {
			mArgs[i] = String.valueOf(args[i]);
		}
		return this;
	}

	public From orderBy(String orderBy) {
		mOrderBy = orderBy;
		return this;
	}

	/** A Select gives the matching rows; a Delete deletes them and gives null. */
	@SuppressWarnings("unchecked")
	public <T extends Model> List<T> execute() {
		String table = Model.tableName(mType);
		if (mDelete) {
			ActiveAndroid.getDatabase().delete(table, mWhere, mArgs);
			return null;
		}
		return (List<T>) Model.fromCursor(mType,
				ActiveAndroid.getDatabase().query(table, null, mWhere, mArgs, null, null, mOrderBy));
	}

	/** A Select gives the first matching row or null; a Delete deletes the matching rows and gives null. */
	public <T extends Model> T executeSingle() {
		List<T> rows = execute();
		return rows == null || rows.isEmpty() ? null : rows.get(0);
	}
}
