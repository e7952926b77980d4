package com.bbpos.wisepad;

import java.util.Arrays;

/**
 * Turns the audio samples the reader sends into frames. A frame comes as one burst of biphase
 * mark code (the level flips at every 20-sample cell boundary, and a 1 bit also flips mid-cell),
 * followed by silence; ToneWriter.modulate holds the sending rule. The burst starts with at
 * least 8 zero cells and a 1 cell, then the frame bytes, LSB first. Used by one thread only.
 */
final class ToneDetector {

	enum Silence {
		SILENCE
	}

	enum GainProfile {
		NORMAL, DiffNew4K
	}

	/** Detection thresholds, read when a detector is created. */
	static final class Settings {
		/** A sample whose absolute value, after gain, is below this counts as silence. */
		int threshold = 3000;
		/** This many silent samples in a row end a burst. */
		int silenceSamples = 100;
	}

	private static final int IDLE = 0;
	private static final int SYNC = 1;
	private static final int DATA = 2;
	private static final int DROP = 3;

	private static final int MAX_RUN = 1000;

	private final int threshold;
	private final int silenceSamples;
	private final int gain;
	private final int offset;

	private int state = IDLE;
	private int silent;
	private int skip;
	private int sign;
	private int run;
	private boolean first;
	private boolean half;
	private int zeros;
	private int bits;
	private int bitCount;
	private byte[] buffer = new byte[64];
	private int length;
	private byte[] packet = new byte[0];

	/**
	 * Silence.SILENCE is the only mode. The sample rate is taken as 44100; the fifth argument is
	 * not used. The first offset samples of each burst are ignored.
	 */
	ToneDetector(Silence silence, Settings settings, int sampleRate, GainProfile gain, Object unused, int offset) {
		this.threshold = settings.threshold;
		this.silenceSamples = settings.silenceSamples;
		this.gain = gain == GainProfile.DiffNew4K ? 4 : 1;
		this.offset = offset;
	}

	/**
	 * Returns true when the sample completes a frame, which getPacket then returns.
	 */
	boolean addSample(short sample) {
		int value = sample * gain;
		boolean quiet = value < threshold && value > -threshold;
		if (quiet) {
			if (state == IDLE) {
				return false;
			}
			if (++silent >= silenceSamples) {
				return endBurst();
			}
		} else {
			silent = 0;
			if (state == IDLE) {
				state = SYNC;
				skip = offset;
				sign = 0;
				zeros = 0;
				half = false;
			}
		}
		if (skip > 0) {
			skip--;
			return false;
		}
		if (quiet || state == DROP) {
			if (run < MAX_RUN) {
				run++;
			}
			return false;
		}
		int level = value > 0 ? 1 : -1;
		if (sign == 0) {
			// the first run of a burst may start mid-cell and is not measured
			sign = level;
			run = 1;
			first = true;
		} else if (level == sign) {
			if (run < MAX_RUN) {
				run++;
			}
		} else {
			if (!first) {
				cell(run);
			}
			first = false;
			sign = level;
			run = 1;
		}
		return false;
	}

	byte[] getPacket() {
		return packet;
	}

	/** Takes one run between level flips: a whole 0 cell or half a 1 cell. */
	private void cell(int samples) {
		boolean whole = samples >= 15 && samples <= 25;
		if (!whole && (samples < 6 || samples > 14)) {
			state = DROP;
			return;
		}
		if (state == SYNC) {
			if (whole) {
				zeros = half ? 1 : zeros + 1;
				half = false;
			} else if (!half) {
				half = true;
			} else {
				half = false;
				if (zeros >= 8) {
					state = DATA;
					bits = 0;
					bitCount = 0;
					length = 0;
				} else {
					zeros = 0;
				}
			}
		} else if (whole) {
			if (half) {
				state = DROP;
			} else {
				bit(0);
			}
		} else if (half) {
			half = false;
			bit(1);
		} else {
			half = true;
		}
	}

	private void bit(int bit) {
		bits |= bit << bitCount;
		if (++bitCount == 8) {
			if (length == buffer.length) {
				buffer = Arrays.copyOf(buffer, length * 2);
			}
			buffer[length++] = (byte) bits;
			bits = 0;
			bitCount = 0;
		}
	}

	/** Ends the burst; true when it held at least one whole byte. A partial last byte is dropped. */
	private boolean endBurst() {
		boolean done = state == DATA && length > 0;
		if (done) {
			packet = Arrays.copyOf(buffer, length);
		}
		state = IDLE;
		silent = 0;
		skip = 0;
		length = 0;
		return done;
	}
}
