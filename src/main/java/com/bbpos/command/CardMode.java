package com.bbpos.command;

/**
 * Card mode captured by DeviceController$27. It has no members yet.
 */
public final class CardMode {
}
