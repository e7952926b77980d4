/*
 * Captures mono 16-bit PCM audio on a background thread, feeds each sample to a ToneDetector, and
 * turns every packet the detector finishes into a checked frame. The constructor picks the
 * detector's gain profile and offset from Build.MODEL. start() opens the recorder under a shared
 * lock and launches the reader thread. The thread discards an initial stretch of audio, marks
 * frames that fail length or checksum checks with a leading 0xFD or 0xFE byte, logs them and calls
 * controller.onIncomingData(), then dispatches good frames as a DeviceMessage or a Packet. stop()
 * clears the flag, joins the thread, then stops and releases the recorder.
 */
package com.bbpos.wisepad;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Process;

import java.util.Locale;

final class AudioReader {

	/**
	 * Bytes still to discard at the start of a recording; the reader thread sets it and counts it
	 * down by each read's byte count.
	 */
	private int skipBytes;
	/**
	 * Volatile so the reader thread's loop sees the false written by stop() on another thread.
	 */
	private volatile boolean recording = false;

	private Thread thread;
	/**
	 * A new recorder is created by each start(), and stop() releases it and sets it to null.
	 */
	private AudioRecord recorder;

	/**
	 * Recording buffer of 50 times the platform minimum for mono 16-bit PCM at
	 * ToneWriter.SAMPLE_RATE, computed once when the class loads.
	 */
	private static final int BUFFER_SIZE = AudioRecord.getMinBufferSize(ToneWriter.SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
			AudioFormat.ENCODING_PCM_16BIT) * 50;
	/**
	 * Static, so one lock is shared by every AudioReader and recorder creation and teardown are
	 * serialized across instances.
	 */
	private static final Object LOCK = new Object();

	private WisePadController controller;
	private ToneDetector detector;

	protected AudioReader(WisePadController controller) {
		this.controller = controller;

		// Defaults used for most models: SILENCE, NORMAL gain and an offset of 0.
		ToneDetector.Silence silence = ToneDetector.Silence.SILENCE;
		ToneDetector.GainProfile gain = ToneDetector.GainProfile.NORMAL;
		int offset = 0;
		if (Build.MODEL.equalsIgnoreCase("ST25i") || Build.MODEL.equalsIgnoreCase("LT22i")) {
			gain = ToneDetector.GainProfile.DiffNew4K;
		} else if (Build.MODEL.equalsIgnoreCase("L39H") || Build.MODEL.equalsIgnoreCase("C6902")
				|| Build.MODEL.equalsIgnoreCase("C6903") || Build.MODEL.equalsIgnoreCase("C6906")
				|| Build.MODEL.equalsIgnoreCase("GT-I8268") || Build.MODEL.equalsIgnoreCase("vivo S3")
				|| Build.MODEL.equalsIgnoreCase("G17") || Build.MODEL.equalsIgnoreCase("GHONG W100")
				|| Build.MODEL.equalsIgnoreCase("Lenovo A366t") || Build.MODEL.equalsIgnoreCase("Lenovo A520")
				|| Build.MODEL.equalsIgnoreCase("Lenovo A500") || Build.MODEL.equalsIgnoreCase("XT390")
				|| Build.MODEL.equalsIgnoreCase("MT620") || Build.MODEL.equalsIgnoreCase("VS930 4G")
				|| Build.MODEL.equalsIgnoreCase("GT-S6102") || Build.MODEL.equalsIgnoreCase("SCH-R680")) {
			offset = 34;
		}

		// The detector is built once per reader and kept across start/stop cycles; its settings
		// come from the static WisePadController.detectorSettings.
		detector = new ToneDetector(silence, WisePadController.detectorSettings, ToneWriter.SAMPLE_RATE, gain, null, offset);
	}

	protected final void start() {
		// A second start() while recording returns at once, so a running instance does not get a
		// second recorder or thread.
		if (recording) {
			return;
		}

		synchronized (LOCK) {
			recording = true;

			// These models record from the VOICE_RECOGNITION source; all other models use MIC with
			// the same rate, channel, encoding and buffer.
			if (Build.MODEL.equalsIgnoreCase("LG-E970")
					|| Build.MODEL.equalsIgnoreCase("LG-D802")
					|| Build.MODEL.equalsIgnoreCase("VS920 4G")
					|| Build.MODEL.equalsIgnoreCase("LG-MS840")
					|| Build.MODEL.equalsIgnoreCase("ADR6410LVW")
					|| Build.MODEL.equalsIgnoreCase("GT-P5210")
					|| Build.MODEL.equalsIgnoreCase("SCH-I739")
					|| Build.MODEL.equalsIgnoreCase("SCH-I869")
					|| Build.MODEL.toUpperCase(Locale.ENGLISH).startsWith("SM-G900")) {
				recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, ToneWriter.SAMPLE_RATE,
						AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, BUFFER_SIZE);
			} else {
				recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, ToneWriter.SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
						AudioFormat.ENCODING_PCM_16BIT, BUFFER_SIZE);
			}

			// Recording starts before the thread is created, so the thread's first read finds a
			// started recorder.
			recorder.startRecording();
		}

		thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Every model except "Q10" raises the reader thread to audio priority.
				if (!Build.MODEL.equalsIgnoreCase("Q10"))
					Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);

				// Each read takes at most 4096 bytes, which is 2048 samples.
				byte[] buffer = new byte[4096];

				// discard the first part of the recording
				skipBytes = 26460;

				while (recording) {
					int count = recorder.read(buffer, 0, buffer.length);
					int sample, i;

					// Whole reads are thrown away until skipBytes reaches zero or below. With full
					// 4096-byte reads, six reads leave 26460 - 24576 = 1884, and the seventh drops
					// it below zero, so seven reads are discarded and no part of the seventh is
					// kept.
					if (skipBytes > 0) {
						skipBytes = skipBytes - count;
						continue;
					}

					if (count <= 0) {
						continue;
					}

					// Samples are little-endian byte pairs: bytes 0x34, 0x12 give 0x1234. The
					// bound count - 1 drops a trailing odd byte.
					for (i = 0; i < count - 1; i += 2) {
						sample = ((buffer[i] & 0x00FF)) | ((buffer[i + 1] & 0x00FF) << 8);

						// Only when addSample returns true does the rest of the loop body fetch
						// and handle a packet.
						if (!detector.addSample((short) (sample & 0x0000FFFF))) {
							continue;
						}

						// decode packet
						byte[] response = detector.getPacket();
						// Packets shorter than 4 bytes get 0xFD prepended, so the marker sits at
						// index 0 and the original bytes follow from index 1.
						if (response.length < 4) {
							byte[] newResponse = new byte[response.length + 1];
							System.arraycopy(response, 0, newResponse, 1, response.length);
							newResponse[0] = (byte) 0xFD; // error: wrong length
							response = newResponse;
						} else if (response[0] == (byte) 0xF1) {
							byte[] byteArray = new byte[3];
							System.arraycopy(response, 0, byteArray, 0, byteArray.length);
							if (Checksum.calculate(byteArray) == response[byteArray.length]) {
								byte[] newResponse = new byte[4];
								System.arraycopy(response, 0, newResponse, 0, newResponse.length);
								response = newResponse;
							} else {
								byte[] newResponse = new byte[5];
								System.arraycopy(response, 0, newResponse, 1, newResponse.length - 1);
								newResponse[0] = (byte) 0xFE; // error: crc fail
								response = newResponse;
							}
						} else if (response.length < 5) {
							byte[] newResponse = new byte[response.length + 1];
							System.arraycopy(response, 0, newResponse, 1, response.length);
							newResponse[0] = (byte) 0xFD; // error: wrong length
							response = newResponse;
						} else {
							// The data length is big-endian in bytes 2 and 3, and a full frame is
							// 4 header bytes, the data and 1 checksum byte. For example, 0x00 0x03
							// gives length 3, so at least 8 bytes are needed; the checksum over
							// the first 7 bytes is compared with byte 7, and the frame is trimmed
							// to 8 bytes.
							int length = ((response[2] & 0x00FF) << 8) | ((response[3] & 0x00FF));
							if (response.length < length + 5) {
								byte[] newResponse = new byte[response.length + 1];
								System.arraycopy(response, 0, newResponse, 1, response.length);
								newResponse[0] = (byte) 0xFD; // error: wrong
																// length
								response = newResponse;
							} else {
								byte[] byteArray = new byte[length + 4];
								System.arraycopy(response, 0, byteArray, 0,
										byteArray.length);
								if (Checksum.calculate(byteArray) == response[byteArray.length]) {
									byte[] newResponse = new byte[length + 5];
									System.arraycopy(response, 0, newResponse,
											0, newResponse.length
													);
									response = newResponse;
								} else {
									// On a checksum mismatch all length + 5 frame bytes are kept
									// behind the 0xFE marker.
									byte[] newResponse = new byte[length + 5 + 1];
									System.arraycopy(response, 0, newResponse,
											1, newResponse.length - 1);
									newResponse[0] = (byte) 0xFE; // error:
																	// crc fail
									response = newResponse;
								}
							}
						}

						// Logging and notification errors are swallowed so the reader loop keeps
						// running.
						try {
							Logger.log("in:" + HexUtil.toHex(response));

							String responseHex = HexUtil.toHex(response);
							// substring throws when the hex string is under 512 characters. The
							// exception is ignored, so shorter strings stay whole and longer ones
							// are cut to 512 characters.
							try {
								responseHex = responseHex.substring(0, 512);
							} catch (Exception ee) {
							}

							// onIncomingData() is called for every decoded frame, whether marked
							// as failed or not.
							if (response[0] == (byte) 0xFE) {
								new StringBuilder("in:").append(responseHex).append(" (CRC Fail)").toString();
								controller.onIncomingData();
							} else if (response[0] == (byte) 0xFD) {
								new StringBuilder("in:").append(responseHex).append(" (Wrong Length)").toString();
								controller.onIncomingData();
							} else {
								new StringBuilder("in:").append(responseHex).append(" (CRC Success)").toString();
								controller.onIncomingData();
							}
						} catch (Exception e) {
						}

						// Frames carrying an error marker go no further than the notification
						// above.
						if (response[0] != (byte) 0xFD && response[0] != (byte) 0xFE) {
							if (response[0] == (byte) 0xF1) {
								// For 0xF1 frames, bytes 1 and 2 become the DeviceMessage.
								controller.onDeviceMessage(new DeviceMessage(response[1], response[2]));
							} else {
								try {
									// The data is the length bytes from index 4, without the
									// trailing checksum. The Packet gets bytes 0 and 1 as its
									// first two arguments, and any failure while building or
									// delivering it is ignored.
									byte[] dataArray = new byte[((response[2] & 0x00FF) << 8)
											| ((response[3] & 0x00FF))];
									System.arraycopy(response, 4, dataArray, 0, dataArray.length);
									WisePadController.onPacket(new Packet(response[0], response[1], dataArray));
								} catch (Exception e) {
								}
							}
						}
					}
				}
			}
		});

		thread.start();
	}

	/**
	 * The order matters. The flag is cleared first, and join waits for the loop to return from its
	 * current read and exit. Only then is the recorder stopped, released and set to null.
	 * Releasing first would leave the thread reading from a released or null recorder. The shared
	 * lock is held throughout, so another reader's start() waits.
	 */
	protected final void stop() {
		synchronized (LOCK) {
			this.recording = false;
			if (thread != null) {
				try {
					thread.join();
				} catch (InterruptedException e) {
				}
			}

			if (recorder != null) {
				try {
					// Exceptions from stopping are ignored so that release() still runs.
					recorder.stop();
				} catch (Exception e) {
				}

				recorder.release();
				// Nulled so a repeated stop() skips teardown and the next start() builds a fresh
				// recorder.
				recorder = null;
			}
		}
	}
}
