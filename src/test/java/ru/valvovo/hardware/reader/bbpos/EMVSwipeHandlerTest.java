/*
 * Drives EMVSwipeHandler against the simulated reader on the audio link. Setup plugs the reader in
 * with battery 85, stores the BBPOS_EMVSWIPE type and starts the handler built by the factory.
 * Each test first waits for the connection and the card wait through awaitCardWait. Tests cover an
 * approved chip transaction and the amount sent, pause and resume, a chip refused while EMV is
 * off, and recovery from damaged frames.
 */
package ru.valvovo.hardware.reader.bbpos;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Hashtable;
import java.util.Locale;

import ru.valvovo.hardware.reader.IReaderHandler;
import ru.valvovo.hardware.reader.ReaderHandlerFactory;
import ru.valvovo.hardware.reader.ReaderListener.transactionResult;
import ru.valvovo.hardware.reader.RecordingReaderListener;
import standin.SimulatedReader;

/** The audio-jack reader through EMVSwipeHandler, with the simulated reader on the audio link. */
@RunWith(RobolectricTestRunner.class)
public class EMVSwipeHandlerTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final RecordingReaderListener listener = new RecordingReaderListener();
	private SimulatedReader reader;
	private IReaderHandler handler;

	@Before
	public void plugIn() {
		reader = new SimulatedReader(null);
		reader.setBattery(85);
		reader.plugInAudio(context);
		ReaderHandlerFactory.setReaderType(context, ReaderHandlerFactory.ReaderType.BBPOS_EMVSWIPE);
		handler = ReaderHandlerFactory.getHandler(context, listener, null);
		handler.Start();
	}

	@After
	public void stop() {
		handler.Stop();
		reader.close();
	}

	/** Waits until the reader is here and waits for a card. */
	private void awaitCardWait() throws InterruptedException {
		assertEquals(true, listener.await("onConnectionChanged")[0]);
		listener.await("onWaitingForCard");
	}

	/**
	 * The layout the handler reports for a swipe: ksn, encTrack2, a semicolon, encTrack1.
	 */
	private static String joined(Hashtable<String, String> data) {
		return data.get("ksn") + data.get("encTrack2") + ";" + data.get("encTrack1");
	}

	@Test
	public void chipCardIsApprovedWithTheAmountAsFormatted() throws Exception {
		awaitCardWait();
		Locale locale = Locale.getDefault();
		// The default locale is ar-EG for the call and is restored in finally, so the amount the
		// reader receives must still read 12.50 under that locale.
		Locale.setDefault(Locale.forLanguageTag("ar-EG"));
		try {
			handler.StartEMVTransaction(12.5, "643", 2);
			reader.present(SimulatedReader.chipCard("5500000000000004", "2612", "MASTERCARD"));
			listener.await("onEMVInserted");
			Object[] finished = listener.await("onEMVFinished");
			assertEquals(transactionResult.APPROVED, finished[0]);
			assertEquals(reader.lastBatchData(), finished[1]);
			assertEquals("12.50", reader.amount());
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	public void aPausedHandlerReportsToItsListenerAgainOnResume() throws Exception {
		awaitCardWait();
		// After pause and resume, the handler must report a connection and a card wait to the same
		// listener again.
		handler.pause();
		handler.resume();
		awaitCardWait();
	}

	@Test
	public void chipCardWhileEmvIsNotAcceptedIsNotAllowed() throws Exception {
		awaitCardWait();
		// With EMV not accepted, an inserted chip ends at once with EMV_NOT_ALLOWED instead of
		// running a transaction.
		handler.setAcceptEMV(false);
		reader.present(SimulatedReader.chipCard("5500000000000004", "2612", "MASTERCARD"));
		assertEquals(transactionResult.EMV_NOT_ALLOWED, listener.await("onEMVFinished")[0]);
	}

	@Test
	public void damagedFramesAreDroppedAndALostReplyTimesOut() throws Exception {
		awaitCardWait();
		reader.corruptNextFrame();
		reader.present(SimulatedReader.swipeCard("4111111111111111", "DOE/JOHN", "2612"));
		// Counted after the damaged swipe. The reply to requestInsertCard is also damaged, so it
		// times out: a card wait, an error and a new card wait follow, and two more 0x7A frames
		// are expected.
		int checks = reader.received(0x7A).size();
		reader.corruptNextFrame();
		handler.requestInsertCard();
		listener.await("onWaitingForCard");
		listener.await("onError");
		listener.await("onWaitingForCard");
		assertEquals(checks + 2, reader.received(0x7A).size());
		reader.present(SimulatedReader.swipeCard("5500000000000004", "ROE/JANE", "2701"));
		// Only the second card's data can match here, so an onCardSwiped from the damaged swipe
		// would fail this check, because await returns the first match.
		assertEquals(joined(reader.lastCardData()), listener.await("onCardSwiped")[0]);
	}
}
