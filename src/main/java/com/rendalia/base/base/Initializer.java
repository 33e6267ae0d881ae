package com.rendalia.base.base;

/**
 * Implementations pair release with initialize, and the order of those calls is up to the caller.
 */
public interface Initializer {
	/**
	 * Sets up what the implementation needs.
	 */
	void initialize();

	/**
	 * Releases what was set up.
	 */
	void release();
}
