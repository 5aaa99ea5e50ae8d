/*
 * Gson target for a messaging response whose "users" array is read into an ArrayList of User
 * objects.
 */
package com.ixrilix.residency.messaging.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.ixrilix.residency.messaging.MessagingApiItem;
import com.ixrilix.residency.messaging.User;

import java.util.ArrayList;

public class UserApiResponse extends MessagingApiItem {

	/**
	 * Stays null, not an empty list, when the response has no "users" key.
	 */
	@Expose
	@SerializedName("users")
	private ArrayList<User> users;

	public ArrayList<User> getUsers() {
		return users;
	}
}
