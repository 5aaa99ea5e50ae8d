/*
 * Otto event that carries a list of Rotation objects to subscribers by reference, without copying
 * it.
 */
package com.ixrilix.residency.otto;

import com.ixrilix.residency.model.Rotation;

import java.util.ArrayList;

public class RotationsRetrievedEvent {
	public ArrayList<Rotation> rotations;

	public RotationsRetrievedEvent(ArrayList<Rotation> rotations) {
		this.rotations = rotations;
	}

}
