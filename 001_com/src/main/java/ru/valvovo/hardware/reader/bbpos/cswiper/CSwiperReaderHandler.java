package ru.valvovo.hardware.reader.bbpos.cswiper;

import android.content.Context;

import ru.valvovo.hardware.reader.IReaderHandler;
import ru.valvovo.hardware.reader.ReaderListener;

/**
 * Handler for a wired swipe-only reader (no chip, no PIN). It returns the reader's constants and
 * stores the listener; the reader itself is not driven yet.
 */
public class CSwiperReaderHandler implements IReaderHandler {

	private ReaderListener mReaderListener;

	public CSwiperReaderHandler(Context context, ReaderListener readerListener) {
		SetListener(readerListener);
	}

	@Override
	public void Stop() {
	}

	@Override
	public void Start() {
	}

	@Override
	public void pause() {
	}

	@Override
	public void resume() {
	}

	@Override
	public boolean isConnected() {
		return false;
	}

	@Override
	public boolean isWireless() {
		return false;
	}

	@Override
	public boolean canDetectChip() {
		return false;
	}

	@Override
	public boolean isPinInputSupported() {
		return false;
	}

	@Override
	public void requestInsertCard() {
	}

	@Override
	public void requestPin() {
	}

	@Override
	public void cancelRequestPin() {
	}

	@Override
	public boolean requestSignForSwipe() {
		return true;
	}

	@Override
	public boolean requestSignForEMV() {
		return false;
	}

	@Override
	public void setAcceptEMV(boolean acceptEMV) {
	}

	@Override
	public void SetListener(ReaderListener readerListener) {
		mReaderListener = readerListener;
	}

	@Override
	public void StartEMVTransaction(double amount, String currency, int decimals) {
	}

	@Override
	public boolean EMVSupported() {
		return false;
	}
}
