/*
 * Runs a wired swipe-only handler against the simulated reader on the audio link. Setup plugs the
 * reader in with battery value 60. start stores the type, builds the handler through the factory
 * with no address and waits until the handler reports a connection, the battery value and a card
 * wait. Teardown stops any handler before closing the reader. The single test swipes a card
 * through iMagPay and compares the reported data.
 */
package ru.valvovo.hardware.reader;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Hashtable;

import ru.valvovo.hardware.reader.ReaderHandlerFactory.ReaderType;
import standin.SimulatedReader;

/** The wired swipe-only readers (iMagPay, CSwiper), with the simulated reader on the audio link. */
@RunWith(RobolectricTestRunner.class)
public class SwipeOnlyReaderHandlerTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final RecordingReaderListener listener = new RecordingReaderListener();
	private SimulatedReader reader;
	private IReaderHandler handler;

	@Before
	public void plugIn() {
		reader = new SimulatedReader(null);
		reader.setBattery(60);
		reader.plugInAudio(context);
	}

	@After
	public void stop() {
		if (handler != null) {
			handler.Stop();
		}
		reader.close();
	}

	/** Starts the handler of that type and waits until it waits for a swipe. */
	private void start(ReaderType type) throws InterruptedException {
		ReaderHandlerFactory.setReaderType(context, type);
		handler = ReaderHandlerFactory.getHandler(context, listener, null);
		handler.Start();
		// The three events must arrive in this order; await skips other events between them.
		assertEquals(true, listener.await("onConnectionChanged")[0]);
		assertEquals(60, listener.await("onBatteryStatus")[0]);
		listener.await("onWaitingForCard");
	}

	@Test
	public void swipeGivesTheCardData() throws Exception {
		start(ReaderType.iMagPay_SWIPE);
		reader.present(SimulatedReader.swipeCard("4111111111111111", "DOE/JOHN", "2612"));
		String swiped = (String) listener.await("onCardSwiped")[0];
		Hashtable<String, String> data = reader.lastCardData();
		// The reported string is ksn, encTrack2, a semicolon and encTrack1, joined in that order.
		assertEquals(data.get("ksn") + data.get("encTrack2") + ";" + data.get("encTrack1"), swiped);
	}
}
