/*
 * Gson model of the stories answer: the list comes from the "stories" key and stays null when the
 * answer has none.
 */
package com.ixrilix.residency.api.responses;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.ixrilix.residency.messaging.MessagingApiItem;
import com.ixrilix.residency.model.Story;

import java.util.List;

public class StoryResponseItem extends MessagingApiItem {

	@Expose
	@SerializedName("stories")
	private List<Story> stories;

	public List<Story> getStories() {
		return stories;
	}
}
