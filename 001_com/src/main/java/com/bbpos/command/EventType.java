package com.bbpos.command;

/**
 * Type of the event passed to DeviceListener.onEvent. It has no members yet.
 */
public final class EventType {
}
