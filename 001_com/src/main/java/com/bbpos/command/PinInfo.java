package com.bbpos.command;

/**
 * PIN entry information passed to DeviceListener.onPinEntered. It has no members yet.
 */
public final class PinInfo {
}
