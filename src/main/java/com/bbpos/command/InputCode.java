package com.bbpos.command;

/**
 * Input code captured by the power-off task (DeviceController$15). It has no members yet.
 */
public final class InputCode {
}
