/*
 * Both methods are empty, so calling them has no effect.
 */
package com.lm.fm.core;

/**
 * Usage tracking hook called at each lifecycle step. This build tracks nothing and sends nothing.
 */
final class Tracker {
	
	static void track() {
	}
	
	static void release() {
	}
}
