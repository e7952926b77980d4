/*
 * Two battery warning levels, passed to onBatteryLow by DeviceController$61.
 */
package com.bbpos.command;

public enum BatteryLevel {
	LOW,
	CRITICALLY_LOW
}
