package com.bbpos.command;

/**
 * Settings read when a reader driver is started.
 */
public final class Settings {
	/**
	 * Passed to EmvSwipeController.setAutoConfig when not empty. Must not be null.
	 */
	public static String autoConfig = "";
}
