package com.bbpos.command;

/**
 * State captured by DeviceController$52. It has no members yet.
 */
public final class State {
}
