/*
 * Gson response model that carries a list of Link objects under the JSON key "homepage_links",
 * plus the message and success fields inherited from MessagingApiItem.
 */
package com.ixrilix.residency.api.responses;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.ixrilix.residency.messaging.MessagingApiItem;
import com.ixrilix.residency.model.Link;

import java.util.List;

public class HomepageLinkResponse extends MessagingApiItem {
	
	@Expose
	@SerializedName("homepage_links")
	private List<Link> homepageLinks;

	public List<Link> getHomepageLinks() {
		return homepageLinks;
	}

	public void setHomepageLinks(List<Link> homepageLinks) {
		this.homepageLinks = homepageLinks;
	}

	
}
