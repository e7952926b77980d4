/*
 * Listener used by the reader-handler tests. Each callback appends its name and arguments to a
 * queue; a test waits for a named event with await or inspects what is left with names. The two
 * answering callbacks return whatever application and onlineResult hold when they are called, so a
 * test sets them before the reader asks.
 */
package ru.valvovo.hardware.reader;

import static org.junit.Assert.assertNotNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Records the reader events of a test, in order, and answers application choice and online
 * processing with the values a test sets.
 */
public class RecordingReaderListener implements ReaderListener {
	public final BlockingQueue<Object[]> events = new LinkedBlockingQueue<Object[]>();
	/**
	 * Index returned from onSelectApplication.
	 */
	public volatile int application = 0;
	/**
	 * Returned as the online processing result; the WisePad chip test checks that the reader
	 * received exactly this string.
	 */
	public volatile String onlineResult = "8A023030";

	/** Waits for the named event, skipping others, and returns its arguments. */
	public Object[] await(String name) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		Object[] event;
		do {
			// The wait shrinks on each pass, so the whole call rather than each poll is bounded by
			// 10 seconds; once time is up the poll gives null and the assertion fails. Skipped
			// events are removed from the queue for good.
			event = events.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
			assertNotNull("no " + name, event);
		} while (!event[0].equals(name));
		return Arrays.copyOfRange(event, 1, event.length);
	}

	/** The names of the events recorded so far that nobody awaited. */
	public List<Object> names() {
		// Iterating the queue reads it without removing anything, so this lists only what await
		// has not consumed.
		List<Object> names = new ArrayList<Object>();
		for (Object[] event : events) {
			names.add(event[0]);
		}
		return names;
	}

	private void record(Object... event) {
		events.add(event);
	}

	@Override
	public void onConnectionChanged(boolean connected) {
		record("onConnectionChanged", connected);
	}

	@Override
	public void onCardSwiped(String PAN) {
		record("onCardSwiped", PAN);
	}

	@Override
	public void onEMVInserted() {
		record("onEMVInserted");
	}

	@Override
	public int onSelectApplication(List<String> appList) {
		// Copied so that a later change to the caller's list does not alter the record.
		record("onSelectApplication", new ArrayList<String>(appList));
		return application;
	}

	@Override
	public String onProcessOnline(String TLV) {
		record("onProcessOnline", TLV);
		return onlineResult;
	}

	@Override
	public void onEMVFinished(transactionResult result, String trueCardNumber) {
		record("onEMVFinished", result, trueCardNumber);
	}

	@Override
	public void onBatteryStatus(int value) {
		record("onBatteryStatus", value);
	}

	@Override
	public void onError() {
		record("onError");
	}

	@Override
	public void onPinEntered(String PIN) {
		record("onPinEntered", PIN);
	}

	@Override
	public void onPinPadPressed(PinPadKeyCode key) {
		record("onPinPadPressed", key);
	}

	@Override
	public void onWaitingForCard() {
		record("onWaitingForCard");
	}

	@Override
	public void onWaitingForCardCanceled() {
		record("onWaitingForCardCanceled");
	}

	@Override
	public void StartInit() {
		record("StartInit");
	}

	@Override
	public void StopInit(boolean success) {
		record("StopInit", success);
	}
}
