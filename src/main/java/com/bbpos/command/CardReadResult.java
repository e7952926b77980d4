/*
 * Card read outcomes, handed on by handleCardResult and onCardError runnables.
 */
package com.bbpos.command;

public enum CardReadResult {
	NO_CARD,
	ICC,
	NOT_ICC,
	BAD_SWIPE,
	MCR,
	MAG_HEAD_FAIL,
	TAP_CARD_DETECTED,
	USE_ICC_CARD
}
