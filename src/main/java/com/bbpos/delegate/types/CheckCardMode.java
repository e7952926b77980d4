package com.bbpos.delegate.types;

/**
 * How the delegate looks for a card.
 */
public enum CheckCardMode {
    SWIPE,
    INSERT,
    SWIPE_OR_INSERT
}
