package com.ixrilix.residency.messaging;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The answer of the media upload: {"success":true, "media_url": "..."}.
 */
public class Media extends MessagingApiItem {

	@Expose
	@SerializedName("media_url")
	private String mediaUrl;

	public String getMediaUrl() {
		return mediaUrl;
	}
}
