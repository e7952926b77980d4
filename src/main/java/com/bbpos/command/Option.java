package com.bbpos.command;

/**
 * Option captured by DeviceController$68 and DeviceController$69. It has no members yet.
 */
public final class Option {
}
