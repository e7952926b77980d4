package com.bbpos.command;

/**
 * Result captured by DeviceController$69. It has no members yet.
 */
public final class Result {
}
