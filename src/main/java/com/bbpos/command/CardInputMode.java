/*
 * Card entry modes that DeviceController$5 passes to setCardInputMode.
 */
package com.bbpos.command;

public enum CardInputMode {
	SWIPE,
	INSERT,
	TAP,
	SWIPE_OR_INSERT
}
