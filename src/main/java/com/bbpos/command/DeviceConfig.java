package com.bbpos.command;

/**
 * Configuration passed to DeviceListener.setConfig. It has no members yet.
 */
public final class DeviceConfig {
}
