package com.ixrilix.residency;

/**
 * Bus event: the number of unread stories changed.
 */
public class StoryCountAlteredEvent {

	public int storyCount;

	public StoryCountAlteredEvent(int storyCount) {
		this.storyCount = storyCount;
	}
}
