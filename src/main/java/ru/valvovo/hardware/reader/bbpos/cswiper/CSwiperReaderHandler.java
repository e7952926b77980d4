package ru.valvovo.hardware.reader.bbpos.cswiper;

import android.content.Context;

import ru.valvovo.hardware.reader.ReaderListener;
import ru.valvovo.hardware.reader.iMagPayReaderHandler;

/**
 * Handler for a wired swipe-only reader (no chip, no PIN): it behaves as iMagPayReaderHandler.
 */
public class CSwiperReaderHandler extends iMagPayReaderHandler {

	public CSwiperReaderHandler(Context context, ReaderListener readerListener) {
		super(context, readerListener);
	}
}
