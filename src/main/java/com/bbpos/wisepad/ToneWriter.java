package com.bbpos.wisepad;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.bbpos.controller.ControllerCore;

/**
 * Plays frames to the reader as tone bursts on an AudioTrack: 16-bit mono PCM at 44100 Hz, one
 * burst per frame, in the modulation ToneDetector reads. It is the link the audio reader's commands
 * go out on.
 */
final class ToneWriter implements ControllerCore.Link {

	static final int SAMPLE_RATE = 44100;
	/** Samples per bit cell. */
	static final int CELL = 20;
	/** Square wave level. */
	static final short LEVEL = 12000;
	static final int PREAMBLE_CELLS = 16;
	static final int TRAILER_CELLS = 2;
	/** Silent samples before and after each burst. */
	static final int SILENCE = 200;

	private final AudioTrack track;

	/** Creates and starts the track. */
	ToneWriter() {
		int size = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT, Math.max(size, 8192), AudioTrack.MODE_STREAM);
		track.play();
	}

	/** Writes one frame as a burst; blocks until the track has taken it. */
	@Override
	public void write(byte[] frame) {
		short[] samples = modulate(frame);
		byte[] pcm = new byte[samples.length * 2];
		for (int i = 0; i < samples.length; i++) {
			pcm[2 * i] = (byte) samples[i];
			pcm[2 * i + 1] = (byte) (samples[i] >> 8);
		}
		int offset = 0;
		while (offset < pcm.length) {
			int count = track.write(pcm, offset, pcm.length - offset);
			if (count <= 0) {
				break;
			}
			offset += count;
		}
	}

	/** Stops and releases the track. */
	void stop() {
		try {
			track.stop();
		} catch (IllegalStateException e) {
		}
		track.release();
	}

	/**
	 * Builds the burst for a frame: 200 silent samples, 16 zero cells, one 1 cell, the frame bytes
	 * LSB first, two zero cells, 200 silent samples. Each cell is 20 samples at +LEVEL or -LEVEL;
	 * the level flips at every cell boundary, and in the middle of a 1 cell.
	 */
	static short[] modulate(byte[] frame) {
		int cells = PREAMBLE_CELLS + 1 + frame.length * 8 + TRAILER_CELLS;
		short[] out = new short[SILENCE + cells * CELL + SILENCE];
		int position = SILENCE;
		short level = -LEVEL;
		for (int i = 0; i < cells; i++) {
			int k = i - PREAMBLE_CELLS - 1;
			boolean one = k == -1
					|| (k >= 0 && k < frame.length * 8 && ((frame[k >> 3] >> (k & 7)) & 1) != 0);
			level = (short) -level;
			for (int j = 0; j < CELL; j++) {
				if (one && j == CELL / 2) {
					level = (short) -level;
				}
				out[position++] = level;
			}
		}
		return out;
	}
}
