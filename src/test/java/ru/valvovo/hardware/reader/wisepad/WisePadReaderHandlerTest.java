/*
 * Drives WisePadReaderHandler against the simulated Bluetooth reader, with ShadowReaderDevice
 * registered as a Robolectric shadow. Before each test, the WisePad type is stored, the handler is
 * built for the reader's address and started, and the test waits for the connection, battery 85
 * and a card wait. Teardown stops the handler and closes the reader. Tests cover an
 * online-approved chip with an application choice, PIN entry and its cancellation, loss of the
 * reader, one command at a time, and a second link that outlives the first.
 */
package ru.valvovo.hardware.reader.wisepad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import com.bbpos.wisepad.WisePadController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Locale;

import ru.valvovo.hardware.reader.IReaderHandler;
import ru.valvovo.hardware.reader.ReaderHandlerFactory;
import ru.valvovo.hardware.reader.ReaderListener.transactionResult;
import ru.valvovo.hardware.reader.RecordingReaderListener;
import standin.ShadowReaderDevice;
import standin.SimulatedReader;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowReaderDevice.class)
public class WisePadReaderHandlerTest {
	public static final String ADDRESS = "00:11:22:33:44:55";

	private final Context context = RuntimeEnvironment.getApplication();
	private final RecordingReaderListener listener = new RecordingReaderListener();
	private SimulatedReader reader;
	private IReaderHandler handler;

	@Before
	public void connect() throws Exception {
		reader = new SimulatedReader(ADDRESS);
		reader.setBattery(85);
		ReaderHandlerFactory.setReaderType(context, ReaderHandlerFactory.ReaderType.WisePad_BT_EMVSWIPE);
		handler = ReaderHandlerFactory.getHandler(context, listener, ADDRESS);
		handler.Start();
		assertEquals(true, listener.await("onConnectionChanged")[0]);
		assertEquals(85, listener.await("onBatteryStatus")[0]);
		listener.await("onWaitingForCard");
	}

	@After
	public void stop() {
		handler.Stop();
		reader.close();
	}

	@Test
	public void chipCardIsApprovedOnline() throws Exception {
		Locale locale = Locale.getDefault();
		// The default locale is ar-EG during the transaction and is restored in finally, so the
		// amount the reader receives must still read 12.50.
		Locale.setDefault(Locale.forLanguageTag("ar-EG"));
		try {
			handler.StartEMVTransaction(12.5, "643", 2);
			// Set before the card goes in, because onSelectApplication reads it when the reader
			// asks; index 1 picks MAESTRO, the second of the two offered.
			listener.application = 1;
			reader.present(SimulatedReader.chipCard("5500000000000004", "2612", "MASTERCARD", "MAESTRO"));
			listener.await("onEMVInserted");
			assertEquals(Arrays.asList("MASTERCARD", "MAESTRO"), listener.await("onSelectApplication")[0]);
			String request = (String) listener.await("onProcessOnline")[0];
			// The listener must receive exactly the request the reader sent, and that request must
			// contain the fixed string checked on the next line.
			assertEquals(reader.lastOnlineRequest(), request);
			assertTrue(request.contains("9F0206000000001250"));
			Object[] finished = listener.await("onEMVFinished");
			assertEquals(transactionResult.APPROVED, finished[0]);
			assertEquals(reader.lastBatchData(), finished[1]);
			// The reader must receive the listener's default onlineResult unchanged.
			assertEquals("8A023030", reader.lastOnlineResult());
			assertEquals("12.50", reader.amount());
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	public void requestPinGivesThePinBlock() throws Exception {
		// The card carries the PIN 1234, so the reader has something to answer requestPin with.
		reader.present(SimulatedReader.swipeCard("4111111111111111", "DOE/JOHN", "2612").pin("1234"));
		listener.await("onCardSwiped");
		handler.requestPin();
		String pin = (String) listener.await("onPinEntered")[0];
		// Only the form of the PIN block is checked: exactly 36 uppercase hexadecimal characters.
		assertTrue(pin, pin.matches("[0-9A-F]{36}"));
	}

	@Test
	public void cancelRequestPinEndsThePinEntryOnTheReader() throws Exception {
		reader.present(SimulatedReader.swipeCard("4111111111111111", "DOE/JOHN", "2612"));
		listener.await("onCardSwiped");
		handler.requestPin();
		// Cancelled straight after the request. Exactly one 0x0A frame must reach the reader, the
		// handler returns to waiting for a card, and no key press may be reported.
		handler.cancelRequestPin();
		listener.await("onWaitingForCard");
		assertEquals(1, reader.received(0x0A).size());
		assertFalse(listener.names().contains("onPinPadPressed"));
	}

	@Test
	public void readerGoneIsReported() throws Exception {
		// A disconnect on the reader's side must reach the listener as onConnectionChanged(false)
		// and leave isConnected false.
		reader.disconnect();
		assertEquals(false, listener.await("onConnectionChanged")[0]);
		assertFalse(handler.isConnected());
	}

	@Test
	public void aCommandWaitsForTheReplyOfTheOneBefore() throws Exception {
		reader.present(SimulatedReader.swipeCard("4111111111111111", "DOE/JOHN", "2612").pin("1234"));
		listener.await("onCardSwiped");
		// With replies held, the second requestPin must not go out before the first is answered.
		// After half a second only one 0x0B frame has arrived; once replies are released, both
		// requests complete with no error.
		reader.holdReplies();
		handler.requestPin();
		handler.requestPin();
		Thread.sleep(500);
		assertEquals(1, reader.received(0x0B).size());
		reader.releaseReplies();
		listener.await("onPinEntered");
		listener.await("onPinEntered");
		assertEquals(2, reader.received(0x0B).size());
		assertFalse(listener.names().contains("onError"));
	}

	@Test
	public void aSecondConnectionKeepsItsLinkWhenTheFirstEnds() throws Exception {
		SimulatedReader other = new SimulatedReader("00:11:22:33:44:66");
		other.setBattery(40);
		try {
			// Opens a second link through the WisePadController instance that serves the same
			// handler; its battery value of 40 shows events now come from the other reader. After
			// the first reader disconnects and 300 ms pass, a card request must still get a card
			// wait, and the handler must stay connected.
			WisePadController.getInstance(context, (WisePadReaderHandler) handler)
					.startBTv2(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66"));
			assertEquals(40, listener.await("onBatteryStatus")[0]);
			listener.await("onWaitingForCard");
			reader.disconnect();
			Thread.sleep(300);
			handler.requestInsertCard();
			listener.await("onWaitingForCard");
			assertTrue(handler.isConnected());
		} finally {
			other.close();
		}
	}
}
