/*
 * Holds a conversation as Gson reads it from the messaging api, and carries it between screens as
 * a Parcelable. A new conversation starts with only a subject and recipients. Its guid, sent_to
 * and disabled stay unset until a server answer is parsed. The Message overload of toJsonObject
 * builds on the text one and adds the media fields.
 */
package com.ixrilix.residency.messaging;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A conversation: {"guid", "subject", "sent_to", "disabled", "users":[User]}. A new one is built
 * from a subject and recipients and posted with its first message (toJsonObject).
 */
public class Chat implements Parcelable {

	@Expose
	@SerializedName("guid")
	private String guid;

	@Expose
	@SerializedName("subject")
	private String subject;

	@Expose
	@SerializedName("sent_to")
	private String sentTo;

	@Expose
	@SerializedName("disabled")
	private boolean disabled;

	@Expose
	@SerializedName("users")
	private List<User> users;

	public Chat(String subject, List<User> recipients) {
		this.subject = subject;
		this.users = recipients;
	}

	public String getGuid() {
		return guid;
	}

	public String getSubject() {
		return subject;
	}

	public String getSentTo() {
		return sentTo;
	}

	public boolean isDisabled() {
		return disabled;
	}

	public List<User> getUsers() {
		return users;
	}

	/**
	 * The POST chats body: {"subject", "users":[remote ids], "message"}.
	 */
	public JsonObject toJsonObject(String message) {
		JsonObject o = new JsonObject();
		o.addProperty("subject", subject);
		JsonArray ids = new JsonArray();
		// Recipients go out by remote id only: users 12 and 40 give "users":[12,40]. users must
		// not be null at this point.
		for (User user : users) {
			ids.add(user.getRemoteId());
		}
		o.add("users", ids);
		o.addProperty("message", message);
		return o;
	}

	/**
	 * The same body with a picture as the first message: "media" and "media_type".
	 */
	public JsonObject toJsonObject(Message message) {
		// Reuses the text body, so the subject, the ids and the message's text are in place before
		// the media fields are added.
		JsonObject o = toJsonObject(message.getMessage());
		o.addProperty("media", message.getMedia());
		o.addProperty("media_type", message.getMediaType());
		return o;
	}

	protected Chat(Parcel in) {
		guid = in.readString();
		subject = in.readString();
		sentTo = in.readString();
		// The boolean travels as an int, 1 for true, matching writeToParcel.
		disabled = in.readInt() == 1;
		users = in.createTypedArrayList(User.CREATOR);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The fields must be written in exactly the order the Parcel constructor reads them;
		// changing only one side misreads every later field.
		dest.writeString(guid);
		dest.writeString(subject);
		dest.writeString(sentTo);
		dest.writeInt(disabled ? 1 : 0);
		// The list goes through User's own writeToParcel, which carries fewer fields than Gson
		// does: no password and no rotations.
		dest.writeTypedList(users);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<Chat> CREATOR = new Parcelable.Creator<Chat>() {
		public Chat createFromParcel(Parcel in) {
			return new Chat(in);
		}

		public Chat[] newArray(int size) {
			return new Chat[size];
		}
	};
}
