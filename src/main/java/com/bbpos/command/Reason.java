package com.bbpos.command;

/**
 * Reason captured by DeviceController$53 and DeviceController$57. It has no members yet.
 */
public final class Reason {
}
