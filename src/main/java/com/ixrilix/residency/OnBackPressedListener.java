package com.ixrilix.residency;

/**
 * Lets a fragment take the Back press before its activity does; true consumes it.
 */
public interface OnBackPressedListener {
	boolean onBackPressed();
}
