package com.ixrilix.residency.bookmark;

import com.activeandroid.Model;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import java.util.List;

/**
 * A utility class to handle Bookmark database queries to unburden the Bookmark
 * object itself. <br />
 * <br />
 * 
 */
public class BookmarkQueries {

	/**
	 * ORDER BY without a direction sorts ascending, so the oldest bookmark comes first.
	 */
	public static final List<Bookmark> getAllBookmarks() {
		return new Select()
				.from(Bookmark.class)
				.orderBy(Bookmark.Keys.DATE)
				.execute();
	}

	/**
	 * Query the database for the {@link Bookmark} with the given <code>id</code>
	 * and delete it. <br />
	 * <br />
	 * 
	 * @param id
	 *            The id of the {@link Bookmark} you wish to delete.
	 * @return The result of the delete query.
	 */
	public static final Bookmark deleteBookmark(long id) {
		// "Id" is the model's primary key column, not the remote_id column.
		return new Delete()
				.from(Bookmark.class)
				.where("Id =?", id)
				.executeSingle();
	}

	public static final Bookmark deleteBookmarkByRemoteId(int remoteId) {
		return new Delete()
				.from(Bookmark.class)
				.where(Bookmark.Keys.REMOTE_ID + "=?", remoteId)
				.executeSingle();
	}

	/**
	 * True only for a non-null model whose id is set and above zero. A null id or an id of zero or
	 * less counts as not stored.
	 */
	public static final boolean isModelInDb(Model modelObj) {
		boolean isModelInDb = false;
		if (modelObj != null) {
			Long primaryKey = modelObj.getId();
			if (primaryKey != null && primaryKey > 0) {
				isModelInDb = true;
			}
		}
		return isModelInDb;
	}

	public static final boolean isBookmarked(int remoteId) {
		Bookmark bookmark = new Select()
				.from(Bookmark.class)
				.where(Bookmark.Keys.REMOTE_ID + "=?", remoteId)
				.executeSingle();
		if (bookmark != null) {
			// Repeats the where filter. A null result (no match) gives false.
			if (bookmark.remoteId == remoteId) {
				return true;
			}
		}
		return false;
	}
}
