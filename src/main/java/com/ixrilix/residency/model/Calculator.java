package com.ixrilix.residency.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A calculator entry of the calculators list: the id picks the screen, the name is its title.
 */
public class Calculator {

	@Expose
	@SerializedName("id")
	private int id;

	@Expose
	@SerializedName("name")
	private String name;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
