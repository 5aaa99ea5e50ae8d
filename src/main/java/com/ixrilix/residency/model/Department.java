/*
 * Gson fills a Department and its nested Contact list from JSON. The Parcelable methods pass it on
 * as the name followed by a typed list of contacts, so each Contact is written and rebuilt through
 * Contact's own parcel code.
 */
package com.ixrilix.residency.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A department of the phone book with its contacts: {"name", "contacts":[Contact]}.
 */
public class Department implements Parcelable {

	@Expose
	@SerializedName("name")
	private String name;

	@Expose
	@SerializedName("contacts")
	private List<Contact> contacts;

	public String getName() {
		return name;
	}

	public List<Contact> getContacts() {
		return contacts;
	}

	protected Department(Parcel in) {
		name = in.readString();
		// Must mirror writeTypedList below; a null contacts list is written as a -1 length and
		// comes back as null, not empty.
		contacts = in.createTypedArrayList(Contact.CREATOR);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		// Each contact goes through Contact.writeToParcel, so both classes' field orders must stay
		// in step.
		dest.writeTypedList(contacts);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<Department> CREATOR = new Parcelable.Creator<Department>() {
		public Department createFromParcel(Parcel in) {
			return new Department(in);
		}

		public Department[] newArray(int size) {
			return new Department[size];
		}
	};
}
