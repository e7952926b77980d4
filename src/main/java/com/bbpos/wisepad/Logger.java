package com.bbpos.wisepad;

import android.util.Log;

/**
 * Debug log of the reader link, under the tag "WisePad".
 */
final class Logger {

	private Logger() {
	}

	static void log(String message) {
		Log.d("WisePad", message);
	}
}
