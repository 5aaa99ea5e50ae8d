/*
 * Gson response model that carries Link objects under the JSON key "quick_links", using the same
 * Link type as the homepage links response.
 */
package com.ixrilix.residency.api.responses;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.ixrilix.residency.messaging.MessagingApiItem;
import com.ixrilix.residency.model.Link;

import java.util.List;

public class QuickLinkResponse extends MessagingApiItem {
	
	@Expose
	@SerializedName("quick_links")
	private List<Link> quickLinks;

	public List<Link> getQuickLinks() {
		return quickLinks;
	}

	public void setQuickLinks(List<Link> quickLinks) {
		this.quickLinks = quickLinks;
	}

	
}
