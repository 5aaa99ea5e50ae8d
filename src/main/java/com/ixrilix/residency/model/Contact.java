/*
 * Gson fills a Contact from JSON, and the Parcelable methods carry it between screens as two
 * strings. The parcel holds name, then phone.
 */
package com.ixrilix.residency.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One phone number of a department: {"name", "phone"}.
 */
public class Contact implements Parcelable {

	@Expose
	@SerializedName("name")
	private String name;

	@Expose
	@SerializedName("phone")
	private String phone;

	public String getName() {
		return name;
	}

	public String getPhone() {
		return phone;
	}

	/**
	 * Only the name is returned, so any text built from a Contact this way shows no phone number.
	 */
	@Override
	public String toString() {
		return name;
	}

	/**
	 * Reads in the same order writeToParcel writes; changing one order without the other swaps
	 * name and phone.
	 */
	protected Contact(Parcel in) {
		name = in.readString();
		phone = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeString(phone);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Also used by Department to rebuild its typed contact list from a parcel.
	 */
	public static final Parcelable.Creator<Contact> CREATOR = new Parcelable.Creator<Contact>() {
		public Contact createFromParcel(Parcel in) {
			return new Contact(in);
		}

		public Contact[] newArray(int size) {
			return new Contact[size];
		}
	};
}
