package com.ixrilix.residency.utils;

import com.ixrilix.residency.messaging.User;

/**
 * This class contains data inputs for debugging in the app
 * 
 */
public class DebugUtils {
	
	private static User sUser;

	/**
	 * Builds a debug user to use
	 * 
	 */
	public static User buildDebugUser() {
		// Built once and cached, so every call returns the same instance and changes made by
		// callers persist.
		if (sUser == null) {
			sUser = new User();
			sUser.setFirstName("Jane");
			sUser.setLastName("Sample");
			sUser.setYear("1");
			sUser.setRemoteId(9);
		}
		return sUser;
	}
	
}
