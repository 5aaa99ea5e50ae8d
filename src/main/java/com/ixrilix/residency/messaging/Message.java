/*
 * Chat message model that Gson maps from message, time, username, user_id, media and media_type.
 * It can also be built from socket JSON arrays, from a Media upload, or from text plus a user id,
 * and it is passed between components as a Parcelable. hasImage follows whether media is
 * non-empty. setMedia, the object-array constructor and the Parcel constructor keep it in step;
 * Gson field filling and setHasImage can leave it out of step until setHasMedia is called.
 * isSender and user are local state with no JSON mapping, but they do travel through the Parcel.
 */
package com.ixrilix.residency.messaging;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple POJO/Wrapper class to represent a "Message" that can be displayed in
 * a {@link RecyclerView} for our Live Chat Application. Supports sending an
 * image URL as well which can be displayed as an image in the live chat
 * application.<br />
 * <br />
 * 
 */
public class Message implements Parcelable {

	public static final int FLAG_ARRAY = 10;
	public static final int FLAG_JSON_OBJECT = 11;

	public static final String TAG = "Message";

	/**
	 * IMAGE_NODE_FULL is a format template: String.format(IMAGE_NODE_FULL, "x.png") gives
	 * "[{image:x.png}]".
	 */
	public static final String IMAGE_NODE_PREFIX = "[{image:";
	public static final String IMAGE_NODE_SUFFIX = "}]";
	public static final String IMAGE_NODE_FULL = IMAGE_NODE_PREFIX + "%s" + IMAGE_NODE_SUFFIX;

	@Expose
	@SerializedName("message")
	private String message;

	/**
	 * The constructors in this class store Unix seconds (currentTimeMillis / 1000), not
	 * milliseconds.
	 */
	@Expose
	@SerializedName("time")
	private long time;

	@Expose
	@SerializedName("username")
	private String username;

	@Expose
	@SerializedName("user_id")
	private int userId;

	@Expose
	@SerializedName("media")
	private String media;

	@Expose
	@SerializedName("media_type")
	private String mediaType;

	private boolean isSender;
	private User user;

	private boolean hasImage;

	/**
	 * Sets mediaType to "image" and the time in seconds. User and sender are set only when
	 * isSender is true; otherwise user stays null and isSender false, and the message text is null
	 * in either case.
	 */
	public static Message constructMessageWithMedia(Media media, User user, boolean isSender) {
		Message m = new Message();
		m.setMediaType("image");
		m.setMedia(media.getMediaUrl());
		m.setTime(System.currentTimeMillis() / 1000);
		if (isSender) {
			m.setUser(user);
			m.setSender(true);
		}

		return m;
	}

	public Message() {

	}

	/**
	 * Reads positional slots [userId, username, message, time], e.g. [7, "ann", "hi", 120]. Each
	 * slot is read separately, so a bad slot only logs and keeps its default. A null array leaves
	 * all defaults, and hasImage is never set here.
	 */
	@Deprecated
	public Message(JSONArray a) {
		if (a == null) {
			return;
		}

		try {
			userId = a.getInt(0);
		} catch (JSONException e) {
			Log.e(TAG, "Error getting userId from JSON Array: " + a.toString(), e);
		}

		try {
			username = a.getString(1);
		} catch (JSONException e) {
			Log.e(TAG, "Error getting username from JSON array: " + a.toString(), e);
		}

		try {
			message = a.getString(2);
		} catch (JSONException e) {
			Log.e(TAG, "Error getting message from JSON array: " + a.toString(), e);
		}

		try {
			time = a.getLong(3);
		} catch (JSONException e) {
			Log.e(TAG, "Error getting time from JSON array: " + a.toString(), e);
		}
	}

	public Message(JSONArray a, int flags) {
		// A null or empty array throws instead of producing a blank message.
		if (a == null || a.length() <= 0) {
			throw new RuntimeException("You cannot create a Message with a NULL JSONArray!");
		}


		try {
			// Only element 0 is read, and it must be a JSON object; otherwise the outer catch logs
			// and every field keeps its default.
			JSONObject first = a.getJSONObject(0);
			if (first != null) {
				try {
					userId = first.getInt("id");
				} catch (JSONException e) {
					Log.e(TAG, "JSONException getting id from array. JSON: " + first.toString(), e);
				}

				try {
					message = first.getString("message");
				} catch (JSONException e) {
					Log.e(TAG, "JSONException getting id from array. JSON: " + first.toString());
					Log.e(TAG, "Exception: ", e);
				}

				try {
					time = first.getLong("time");
				} catch (JSONException e) {
					Log.e(TAG, "JSONException getting time from array. JSON: " + first.toString(), e);

				}

				try {
					username = first.getString("username");
				} catch (JSONException e) {
					Log.e(TAG, "JSONException getting username from array. JSON: " + first.toString(), e);
				}

				// Reset first so that absent media keys leave both values null rather than stale.
				media = null;
				mediaType = null;
				if (first.has("media_type")) {
					try {
						mediaType = first.getString("media_type");
					} catch (JSONException e) {
						Log.e(TAG, "JSONException getting mediaType from array. JSON: " + first.toString(), e);
					}
				}

				if (first.has("media")) {
					try {
						media = first.getString("media");
					} catch (JSONException e) {
						Log.e(TAG, "JSONException getting media from array. JSON: " + first.toString(), e);
					}
				}

				// For example, media "a.jpg" sets hasImage true, while a missing key or "" sets it
				// false.
				if (!TextUtils.isEmpty(media)) {
					setHasImage(true);
				} else {
					setHasImage(false);
				}
			}
		} catch (JSONException e) {
			Log.e(TAG, "JSONException getting the JSONObject at pos 0 for the message. JSON: " + a.toString(), e);
		}
	}

	/**
	 * Builds a text-only message stamped in seconds; username and media stay null and hasImage
	 * stays false.
	 */
	public Message(String msg, int userId) {
		this.userId = userId;
		this.message = msg;
		this.time = System.currentTimeMillis() / 1000;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public boolean hasImageNode() {
		// Checks only that both markers occur somewhere in the text: "see [{image:x.png}]" returns
		// true, and text holding only the prefix returns false.
		return (message != null && message.contains(IMAGE_NODE_PREFIX) && message.contains(IMAGE_NODE_SUFFIX));
	}

	public long getTime() {
		return time;
	}

	public void setTime(long currentTime) {
		this.time = currentTime;
	}

	public boolean isSender() {
		return isSender;
	}

	public void setSender(boolean isSender) {
		this.isSender = isSender;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public String getMedia() {
		return this.media;
	}

	public void setMedia(String mediaUrl) {
		this.media = mediaUrl;
		// Keeps hasImage in step with the URL: null or "" gives false.
		this.setHasImage(!TextUtils.isEmpty(mediaUrl));
	}

	public String getMediaType() {
		return mediaType;
	}

	public void setMediaType(String mediaType) {
		this.mediaType = mediaType;
	}

	public boolean hasImage() {
		return hasImage;
	}

	/**
	 * Sets the flag directly, so it can disagree with media until setMedia or setHasMedia runs.
	 */
	public void setHasImage(boolean hasImage) {
		this.hasImage = hasImage;
	}

	public void setHasMedia() {
		// Recomputes hasImage from the current media value, for fields that were filled without
		// setMedia.
		setHasImage(!TextUtils.isEmpty(media));
	}

	// ///////////////////////////////////////////////////////////////////////////
	// Parcelable
	// ///////////////////////////////////////////////////////////////////////////
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order here must match the read order in Message(Parcel); any reordering
		// corrupts every field after it.
		dest.writeString(username);
		dest.writeInt(userId);
		dest.writeString(message);
		dest.writeLong(time);
		// The boolean is stored as 1 or 0 and read back by comparing with 1.
		dest.writeInt(isSender ? 1 : 0);
		// User must itself be Parcelable; it is read back with User's class loader.
		dest.writeParcelable(user, flags);
		dest.writeString(media);
		dest.writeString(mediaType);
	}

	/**
	 * The Parcelable framework looks up this static field to rebuild messages; it delegates to
	 * Message(Parcel).
	 */
	public static final Parcelable.Creator<Message> CREATOR = new Parcelable.Creator<Message>() {
		public Message createFromParcel(Parcel in) {
			return new Message(in);
		}

		public Message[] newArray(int size) {
			return new Message[size];
		}
	};

	public Message(Parcel in) {
		username = in.readString();
		userId = in.readInt();
		message = in.readString();
		time = in.readLong();
		isSender = in.readInt() == 1 ? true : false;
		user = in.readParcelable(User.class.getClassLoader());
		media = in.readString();
		mediaType = in.readString();
		// hasImage is not written; it follows media, as in setMedia.
		setHasMedia();
	}
}
