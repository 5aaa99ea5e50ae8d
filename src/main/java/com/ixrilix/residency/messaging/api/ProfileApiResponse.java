/*
 * Gson target for a messaging response whose "profiles" array is read into a list of User objects.
 */
package com.ixrilix.residency.messaging.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.ixrilix.residency.messaging.MessagingApiItem;
import com.ixrilix.residency.messaging.User;

import java.util.List;

public class ProfileApiResponse extends MessagingApiItem {

	/**
	 * Stays null, not an empty list, when the response has no "profiles" key.
	 */
	@Expose
	@SerializedName("profiles")
	private List<User> profiles;

	public List<User> getProfiles() {
		return profiles;
	}
}
