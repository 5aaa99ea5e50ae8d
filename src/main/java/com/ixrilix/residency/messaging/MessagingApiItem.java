/*
 * Base Gson response shape holding the message and success fields that API responses share; Error
 * holds the invalid-authorization message text as a constant.
 */
package com.ixrilix.residency.messaging;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class MessagingApiItem {

	@Expose
	@SerializedName("message")
	public String message;

	@Expose
	@SerializedName("success")
	public boolean success;

	public static class Error {

		public static final String INVALID_AUTHORIZATION_TOKEN = "Invalid Authorization Token.";

	}
}
