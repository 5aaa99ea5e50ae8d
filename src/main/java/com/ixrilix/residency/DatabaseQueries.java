package com.ixrilix.residency;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.ixrilix.residency.messaging.User;

/**
 * Database queries for the stored user.
 */
public class DatabaseQueries {

	/**
	 * The signed-in user, or null when none is stored.
	 */
	public static User getUser() {
		return new Select()
				.from(User.class)
				.executeSingle();
	}

	public static void deleteUserByRemoteId(int remoteId) {
		new Delete()
				.from(User.class)
				.where("remote_id=?", remoteId)
				.execute();
	}
}
