package com.bbpos.delegate.types;

/**
 * How the delegate starts EMV processing.
 */
public enum EmvOption {
    START,
    START_WITH_FORCE_ONLINE
}
