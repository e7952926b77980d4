package com.bbpos.command;

/**
 * Type of the data passed to DeviceListener.onDataReceived. It has no members yet.
 */
public final class DataType {
}
