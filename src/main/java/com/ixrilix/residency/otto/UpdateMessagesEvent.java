/*
 * Otto event with no fields; its type alone is the signal.
 */
package com.ixrilix.residency.otto;

public class UpdateMessagesEvent {
	
	public UpdateMessagesEvent() {
		
	}
}
