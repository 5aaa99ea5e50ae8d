/*
 * Gson response model that carries a list of Calculator objects under the JSON key "calculators",
 * alongside the message and success fields inherited from MessagingApiItem.
 */
package com.ixrilix.residency.api.responses;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.ixrilix.residency.messaging.MessagingApiItem;
import com.ixrilix.residency.model.Calculator;

import java.util.List;

public class CalculatorsResponse extends MessagingApiItem {
	
	@Expose
	@SerializedName("calculators")
	private List<Calculator> calulators;

	public List<Calculator> getCalulators() {
		return calulators;
	}

	public void setCalulators(List<Calculator> calulators) {
		this.calulators = calulators;
	}
	
}
