package com.bbpos.command;

/**
 * Status passed to DeviceListener.onStatusChanged. It has no members yet.
 */
public final class Status {
}
