package com.bbpos.wisepad;

/**
 * Turns the audio samples the reader sends into frames. Not implemented yet: no sample completes
 * a frame.
 */
final class ToneDetector {

	enum Silence {
		SILENCE
	}

	enum GainProfile {
		NORMAL, DiffNew4K
	}

	static final class Settings {
	}

	ToneDetector(Silence silence, Settings settings, int sampleRate, GainProfile gain, Object unused, int offset) {
	}

	/**
	 * Returns true when the sample completes a frame, which getPacket then returns.
	 */
	boolean addSample(short sample) {
		return false;
	}

	byte[] getPacket() {
		return new byte[0];
	}
}
