/*
 * Holds the single Chat that Gson reads from a response's "chat" key, extending MessagingApiItem.
 */
package com.ixrilix.residency.messaging.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.ixrilix.residency.messaging.Chat;
import com.ixrilix.residency.messaging.MessagingApiItem;

public class ChatApiResponse extends MessagingApiItem {

	/**
	 * Gson leaves this null when the response has no "chat" key.
	 */
	@Expose
	@SerializedName("chat")
	private Chat chat;

	public Chat getChat() {
		return chat;
	}
}
