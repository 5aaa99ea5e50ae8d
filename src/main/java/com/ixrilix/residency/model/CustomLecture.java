/*
 * Holds an immutable lecture record (title, date, location, text) that is made through the nested
 * Builder and turned into a Gson JsonObject. Builder setters chain, and build copies the builder's
 * current fields into a new instance. fromPrototype lets a copy be made and then changed.
 */
package com.ixrilix.residency.model;

import com.google.gson.JsonObject;

public class CustomLecture {

	private final String title;
	private final long date;
	private final String location;
	private final String text;

	private CustomLecture(Builder builder) {
		title = builder.title;
		date = builder.date;
		location = builder.location;
		text = builder.text;
	}

	public String getTitle() { return title; }

	public long getDate() { return date; }

	public String getLocation() { return location; }

	public String getText() {
		return text;
	}

	/**
	 * Unset fields are left out rather than written as null: strings are skipped when null and
	 * date when 0, so a lecture built with only title "Intro" gives {"title":"Intro"}.
	 */
	public JsonObject toJson() {
		JsonObject returnObject = new JsonObject();
		if(title != null) { returnObject.addProperty("title", title); }
		if(date != 0) { returnObject.addProperty("date", date); }
		if(location != null) { returnObject.addProperty("location", location); }
		if(text != null) { returnObject.addProperty("text", text); }

		return returnObject;
	}

	public static class Builder {
		private String title;
		private long date;
		private String location;
		private String text;

		public Builder() {
		}

		public Builder title(String val) {
			title = val;
			return this;
		}

		public Builder date(long val) {
			date = val;
			return this;
		}

		public Builder location(String val) {
			location = val;
			return this;
		}

		public Builder text(String val) {
			text = val;
			return this;
		}

		public Builder fromPrototype(CustomLecture prototype) {
			title = prototype.title;
			date = prototype.date;
			location = prototype.location;
			text = prototype.text;
			return this;
		}

		public CustomLecture build() {
			return new CustomLecture(this);
		}
	}
}
