/*
 * Gson target for a titled web link with an id, a title and a url.
 */
package com.ixrilix.residency.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A titled web link (quick links and homepage links).
 */
public class Link {

	@Expose
	@SerializedName("id")
	private int id;

	@Expose
	@SerializedName("title")
	private String title;

	@Expose
	@SerializedName("url")
	private String url;

	public int getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * The title is the only field with a setter; id and url come only from JSON.
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	public String getUrl() {
		return url;
	}
}
