/*
 * Gson target for a messaging response whose "messages" array is read into a list of Message
 * objects.
 */
package com.ixrilix.residency.messaging.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.ixrilix.residency.messaging.Message;
import com.ixrilix.residency.messaging.MessagingApiItem;

import java.util.List;

public class MessageApiResponse extends MessagingApiItem {

	/**
	 * Stays null, not an empty list, when the response has no "messages" key.
	 */
	@Expose
	@SerializedName("messages")
	private List<Message> messages;

	public List<Message> getMessages() {
		return messages;
	}
}
