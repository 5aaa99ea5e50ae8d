/*
 * Serves three stores at once. Gson maps the @Expose fields to and from the api, ActiveAndroid
 * keeps the @Column fields in the Users table, and Parcelable copies a subset between screens.
 * Each store covers a different set of fields, so a field added for one store reaches the others
 * only with their annotation or parcel code. saveUser keeps the table to a single row, which
 * DatabaseQueries.getUser reads back.
 */
package com.ixrilix.residency.messaging;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.ixrilix.residency.messaging.api.RotationObject;
import com.ixrilix.residency.model.Rotation;
import com.ixrilix.residency.utils.PreferenceUtils;

/**
 * A portal account as the profiles and users calls return it. The signed-in user is also kept in
 * the database (one row) and parcelled between screens.
 */
@Table(name = "Users")
public class User extends Model implements Parcelable {

	/**
	 * The server's id. It is separate from the local row id that Model keeps, and
	 * deleteUserByRemoteId matches on this column.
	 */
	@Expose
	@SerializedName("id")
	@Column(name = "remote_id")
	private int remoteId;

	@Expose
	@SerializedName("first_name")
	@Column(name = "first_name")
	private String firstName;

	@Expose
	@SerializedName("last_name")
	@Column(name = "last_name")
	private String lastName;

	@Expose
	@SerializedName("email")
	@Column(name = "email")
	private String email;

	@Expose
	@SerializedName("image")
	@Column(name = "image")
	private String image;

	@Expose
	@SerializedName("type")
	@Column(name = "type")
	private String type;

	@Expose
	@SerializedName("year")
	@Column(name = "year")
	private String year;

	@Expose
	@SerializedName("title")
	@Column(name = "title")
	private String title;

	/**
	 * This and the three fields below have no column, so a user loaded back from the database has
	 * default values for them.
	 */
	@Expose
	@SerializedName("needs_new_password")
	private boolean needsNewPassword;

	@Expose
	@SerializedName("password")
	private String password;

	@Expose
	@SerializedName("current_rotation")
	private Rotation currentRotation;

	@Expose
	@SerializedName("rotations")
	private RotationObject rotations;

	public User() {
		super();
	}

	public int getRemoteId() {
		return remoteId;
	}

	public void setRemoteId(int remoteId) {
		this.remoteId = remoteId;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getFullName() {
		// A null part prints as "null": first name Ann with no last name gives "Ann null".
		return firstName + " " + lastName;
	}

	public String getEmail() {
		return email;
	}

	public String getImage() {
		return image;
	}

	public String getType() {
		return type;
	}

	public boolean isResident() {
		// The comparison ignores case, and a null type gives false.
		return "residents".equalsIgnoreCase(type);
	}

	public String getYear() {
		return year;
	}

	public void setYear(String year) {
		this.year = year;
	}

	public String getTitle() {
		return title;
	}

	public Rotation getCurrentRotation() {
		return currentRotation;
	}

	public RotationObject getUsersSubscribedRotations() {
		return rotations;
	}

	public boolean needsNewPassword() {
		return needsNewPassword;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * The body of PUT profiles: the user's fields, the password included when set.
	 */
	public JsonObject getJsonPostParameters() {
		// Every exposed field goes into the body, including the nested rotations and
		// needsNewPassword; password appears only when it is not null, because Gson skips null
		// fields by default.
		return new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJsonTree(this).getAsJsonObject();
	}

	/**
	 * Keeps this user as the single stored user.
	 */
	public void saveUser() {
		// Deletes every stored user first, so the table holds only this one row.
		new Delete().from(User.class).execute();
		save();
	}

	/**
	 * Only the email and the remote id go to preferences; the rest of the user lives in the
	 * database row.
	 */
	public void saveUserToPreferences(Context context) {
		PreferenceUtils.setUserEmail(context, email);
		PreferenceUtils.setCurrentUserId(context, remoteId);
	}

	@Override
	public String toString() {
		return getFullName();
	}

	protected User(Parcel in) {
		// The read order must match writeToParcel. Only these nine fields travel, so password,
		// currentRotation and rotations arrive null.
		super();
		remoteId = in.readInt();
		firstName = in.readString();
		lastName = in.readString();
		email = in.readString();
		image = in.readString();
		type = in.readString();
		year = in.readString();
		title = in.readString();
		needsNewPassword = in.readInt() == 1;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(remoteId);
		dest.writeString(firstName);
		dest.writeString(lastName);
		dest.writeString(email);
		dest.writeString(image);
		dest.writeString(type);
		dest.writeString(year);
		dest.writeString(title);
		dest.writeInt(needsNewPassword ? 1 : 0);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
		@Override
		public User createFromParcel(Parcel in) {
			return new User(in);
		}

		@Override
		public User[] newArray(int size) {
			return new User[size];
		}
	};
}
