package com.ixrilix.residency.bookmark;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;

/**
 * This is a user sided "Bookmark" object to keep track of items that they
 * bookmark so they can be viewable in an "offline" state. Each bookmark has a
 * remoteId which is the id of the associated object (i.e. the id of the NCH
 * Story) and a "date" timestamp that represents the date time the bookmark was
 * created. <br />
 * <br />
 * 
 */
public class Bookmark extends Model {

	@Column(name = Keys.REMOTE_ID)
	public int remoteId;

	@Column(name = Keys.DATE)
	public long date;

	@Column(name = Keys.NAME)
	public String name;

	/**
	 * Column names shared by the annotations above and by BookmarkQueries. The date column is
	 * named "date_time", not after the field.
	 */
	public static class Keys {
		public static final String DATE = "date_time";
		public static final String REMOTE_ID = "remote_id";
		public static final String NAME = "name";
	}
}
