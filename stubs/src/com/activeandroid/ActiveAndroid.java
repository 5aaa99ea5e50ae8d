// Small replacement for ActiveAndroid (the library is served by no registry): opens the app's
// SQLite database that Model, Select and Delete work on.
package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashSet;
import java.util.Set;

public final class ActiveAndroid {

	private static SQLiteDatabase sDatabase;
	static final Set<Class<?>> sCreatedTables = new HashSet<Class<?>>();

	private ActiveAndroid() {
	}

	/** Opens (or creates) the database; tables are created when a model class is first used. */
	public static synchronized void initialize(Context context) {
		if (sDatabase != null) {
			sDatabase.close();
		}
		sDatabase = context.getApplicationContext().openOrCreateDatabase("Application.db", Context.MODE_PRIVATE, null);
		sCreatedTables.clear();
	}

	public static synchronized SQLiteDatabase getDatabase() {
		if (sDatabase == null) {
			throw new IllegalStateException("ActiveAndroid.initialize(Context) was not called");
		}
		return sDatabase;
	}
}
