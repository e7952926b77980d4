package com.bbpos.command;

/**
 * PIN entry information passed to DeviceListener.onPinEntered: the encrypted PIN block and the
 * KSN it was encrypted under, both hex.
 */
public final class PinInfo {
	private final String ksn;
	private final String epb;

	PinInfo(String ksn, String epb) {
		this.ksn = ksn;
		this.epb = epb;
	}

	public String getKsn() {
		return ksn;
	}

	public String getEpb() {
		return epb;
	}
}
