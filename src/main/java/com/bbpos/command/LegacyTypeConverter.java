package com.bbpos.command;

import com.bbpos.emvswipe.EmvSwipeController;

/**
 * Converts values of DeviceController to the types of the legacy controller.
 */
final class LegacyTypeConverter {

	/**
	 * Returns the legacy constant of the same name, or null when there is none (or mode is null).
	 */
	static EmvSwipeController.CheckCardMode toLegacyCheckCardMode(DeviceController.CardInputMode mode)
	{
		if (mode == null) {
			return null;
		}
		for (EmvSwipeController.CheckCardMode legacyMode : EmvSwipeController.CheckCardMode.values()) {
			if (legacyMode.name().equals(mode.name())) {
				return legacyMode;
			}
		}
		return null;
	}
}
