package com.ixrilix.residency.api.responses;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.ixrilix.residency.messaging.MessagingApiItem;
import com.ixrilix.residency.model.Rotation;

import java.util.List;

public class RotationResponse extends MessagingApiItem {

	/**
	 * Every rotation of the programme, each flagged subscribed or not for the signed-in user.
	 */
	@Expose
	@SerializedName("rotations")
	private List<Rotation> rotations;

	public List<Rotation> getRotations() {
		return rotations;
	}
}
