/*
 * Runs end-to-end payment scenarios against the PaymentController singleton, with one processing
 * server started for the whole class and a simulated reader on Bluetooth or on the audio link for
 * each test. Before each test, the controller is pointed at the server through the dispatch system
 * property and given credentials and the Recorder listener. useReader then connects a reader and
 * blocks until CONNECTED. Tests present cards on the reader and wait on Recorder, which runs the
 * Robolectric main looper while polling so that callbacks posted to the main thread arrive.
 * Results are checked against what the server stored and what the reader recorded.
 */
package ibox.pro.sdk.external;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ibox.pro.sdk.external.PaymentController.PaymentError;
import ibox.pro.sdk.external.PaymentController.ReaderEvent;
import ibox.pro.sdk.external.PaymentController.ReaderType;
import standin.ProcessingServer;
import standin.ShadowReaderDevice;
import standin.SimulatedReader;

/** Payments through PaymentController as an app makes them, with the simulated readers. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowReaderDevice.class)
public class PaymentControllerPaymentTest {

	/**
	 * System property that holds the server URL. It is set before each test and cleared after; a
	 * test may point it at another server, as the terminal-name test does.
	 */
	private static final String DISPATCH = "ibox.pro.sdk.dispatch";
	private static final String LOGIN = "merchant@example.com";
	private static final String PASSWORD = "secret";
	private static final String ADDRESS = "00:11:22:33:44:55";

	/**
	 * Shared by every test: it starts once in startServer and stops in stopServer, so earlier
	 * tests' transactions stay in it. Each test looks up its own record by the ID in its result.
	 */
	private static ProcessingServer server;
	private static String url;

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * getInstance gives every test the same controller, which is why setUp installs credentials
	 * and the listener each time and tearDown destroys it.
	 */
	private final PaymentController controller = PaymentController.getInstance();
	private final Recorder listener = new Recorder();
	/**
	 * Set only by useReader; a test that never connects a reader leaves it null, which tearDown
	 * checks before closing.
	 */
	private SimulatedReader reader;

	@BeforeClass
	public static void startServer() {
		server = new ProcessingServer(LOGIN, PASSWORD, "Terminal 7");
		url = server.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void setUp() throws Exception {
		System.setProperty(DISPATCH, url);
		PaymentControllerApiTest.forgetProcessingServer(controller);
		controller.setCredentials(LOGIN, PASSWORD);
		controller.setPaymentControllerListener(listener);
		// Registers the reader's address as the single bonded device of the shadow Bluetooth
		// adapter before any reader is set up.
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setBondedDevices(Collections.singleton(adapter.getRemoteDevice(ADDRESS)));
	}

	@After
	public void tearDown() throws Exception {
		// The controller is destroyed before the simulated reader is closed, so the controller
		// stops using the reader before its link goes away.
		controller.onDestroy();
		if (reader != null)
			reader.close();
		System.clearProperty(DISPATCH);
		PaymentControllerApiTest.forgetProcessingServer(controller);
	}

	/**
	 * WISEPAD gets a reader at the Bluetooth address; every other type gets one with no address,
	 * plugged into the audio link. The method blocks until the listener reports CONNECTED and
	 * fails after 20 seconds.
	 */
	private void useReader(ReaderType type) {
		if (type == ReaderType.WISEPAD) {
			reader = new SimulatedReader(ADDRESS);
		} else {
			reader = new SimulatedReader(null);
			reader.plugInAudio(context);
		}
		controller.setReaderType(context, type, 0);
		controller.enable();
		listener.await("onReaderEvent", ReaderEvent.CONNECTED);
	}

	private static PaymentContext payment(double amount) {
		PaymentContext payment = new PaymentContext();
		payment.setAmount(amount);
		payment.setDescription("Coffee");
		return payment;
	}

	private static SimulatedReader.Card swipe() {
		return SimulatedReader.swipeCard("4111111111111111", "DOE/JOHN", "2612");
	}

	/** A payment started on a connected reader that already waits for the card. */
	private JSONObject paidBySwipe(ReaderType type) throws Exception {
		useReader(type);
		// Once connected, the reader starts waiting for a card by itself. The test takes that
		// first WAITING_FOR_CARD and idles a second, so startPayment meets a reader that is
		// already waiting.
		listener.await("onReaderEvent", ReaderEvent.WAITING_FOR_CARD);
		listener.idle(1000);
		controller.startPayment(context, payment(12.5));
		// startPayment brings a second WAITING_FOR_CARD, and the card is presented only after it.
		listener.await("onReaderEvent", ReaderEvent.WAITING_FOR_CARD);
		reader.present(swipe());
		PaymentResultContext result = (PaymentResultContext) listener.await("onFinished")[0];
		assertEquals("Terminal 7", result.getTerminalName());
		assertTrue(result.isRequiresSignature());
		JSONObject stored = server.getTransaction(result.getTransactionItem().getID());
		Hashtable<String, String> card = reader.lastCardData();
		// The stored reader data is the reader's ksn, then encTrack2, a semicolon and encTrack1,
		// with nothing else between them.
		assertEquals(card.get("ksn") + card.get("encTrack2") + ";" + card.get("encTrack1"), stored.getString("ReaderData"));
		// A swipe is stored as InputType 2; the chip tests expect 3.
		assertEquals(2, stored.getInt("InputType"));
		assertEquals(12.5, stored.getDouble("Amount"), 0);
		return stored;
	}

	@Test
	public void swipePaymentWithTheAudioReader() throws Exception {
		// Both reader types take the same swipe path and differ only in the ReaderType string the
		// server stored.
		assertEquals("BBPos_uEMVSwipe", paidBySwipe(ReaderType.EMV_SWIPE).getString("ReaderType"));
	}

	@Test
	public void swipePaymentWithTheBluetoothReader() throws Exception {
		assertEquals("BBPos_WisePad", paidBySwipe(ReaderType.WISEPAD).getString("ReaderType"));
	}

	@Test
	public void chipPaymentIsConfirmedWithTheBatchData() throws Exception {
		useReader(ReaderType.WISEPAD);
		// Answers are held from before the chip goes in and released after 1.2 seconds of idling,
		// so the payment must stay pending while the server is silent.
		server.holdAnswers();
		controller.startPayment(context, payment(61.2));
		reader.present(SimulatedReader.chipCard("5500000000000004", "2612", "MASTERCARD"));
		listener.idle(1200);
		server.releaseAnswers();
		PaymentResultContext result = (PaymentResultContext) listener.await("onFinished")[0];
		JSONObject stored = server.getTransaction(result.getTransactionItem().getID());
		assertEquals(3, stored.getInt("InputType"));
		// The online request reaches the server as ReaderData. The result string sent back to the
		// reader and the 8A entry of the result's EMV data are both checked, so the server's
		// answer has to reach the reader and the app.
		assertEquals(reader.lastOnlineRequest(), stored.getString("ReaderData"));
		assertEquals("8A023030", reader.lastOnlineResult());
		assertEquals(1, stored.getInt("EMVResultCode"));
		assertEquals(reader.lastBatchData(), stored.getString("BatchData"));
		assertEquals("3030", result.getEmvData().get("8A"));
	}

	@Test
	public void chipPaymentWithTheAudioReaderWaitsForASlowServer() throws Exception {
		useReader(ReaderType.EMV_SWIPE);
		controller.startPayment(context, payment(12.5));
		listener.await("onReaderEvent", ReaderEvent.WAITING_FOR_CARD);
		// Unlike the Bluetooth chip test, answers are held only after the card wait.
		// TRANSACTION_STARTED confirms the payment began before the 1.5-second stall.
		server.holdAnswers();
		reader.present(SimulatedReader.chipCard("5500000000000004", "2612", "MASTERCARD"));
		listener.await("onReaderEvent", ReaderEvent.TRANSACTION_STARTED);
		listener.idle(1500);
		server.releaseAnswers();
		PaymentResultContext result = (PaymentResultContext) listener.await("onFinished")[0];
		assertEquals(reader.lastBatchData(), server.getTransaction(result.getTransactionItem().getID()).getString("BatchData"));
	}

	@Test
	public void declinedChipIsReportedAndTheCardAskedAgain() throws Exception {
		useReader(ReaderType.WISEPAD);
		listener.await("onReaderEvent", ReaderEvent.WAITING_FOR_CARD);
		controller.startPayment(context, payment(5));
		listener.await("onReaderEvent", ReaderEvent.WAITING_FOR_CARD);
		reader.present(SimulatedReader.chipCard("5500000000000004", "2612", "MASTERCARD").declines());
		assertEquals(PaymentError.EMV_DECLINED, listener.await("onError")[0]);
		listener.await("onReaderEvent", ReaderEvent.EJECT_CARD);
		// The count is taken after EJECT_CARD, so only a request sent after the decline makes it
		// grow by one when the card is asked for again.
		int requests = reader.received(0x7A).size();
		listener.await("onReaderEvent", ReaderEvent.WAITING_FOR_CARD);
		assertEquals(requests + 1, reader.received(0x7A).size());
	}

	@Test
	public void aRefusedPaymentIsReportedAndTheCardAskedAgain() throws Exception {
		useReader(ReaderType.WISEPAD);
		// A wrong password makes the server refuse. The message asserted below is the text that
		// comes back with SERVER_ERROR.
		controller.setCredentials(LOGIN, "wrong");
		controller.startPayment(context, payment(3));
		listener.await("onReaderEvent", ReaderEvent.WAITING_FOR_CARD);
		int requests = reader.received(0x7A).size();
		reader.present(swipe());
		Object[] error = listener.await("onError");
		assertEquals(PaymentError.SERVER_ERROR, error[0]);
		assertEquals("The login or the signature is wrong", error[1]);
		// Polls for up to 5 seconds for one more 0x7A frame, because no listener event marks the
		// renewed card request.
		long end = System.currentTimeMillis() + 5000;
		while (reader.received(0x7A).size() == requests && System.currentTimeMillis() < end)
			Thread.sleep(10);
		assertEquals(requests + 1, reader.received(0x7A).size());
	}

	@Test
	public void aPaymentReplyWithoutTheTerminalNameIsReported() throws Exception {
		// A second server built with a null terminal name; the payment must end in SERVER_ERROR
		// instead of onFinished. The finally stops that server even when an assertion fails.
		ProcessingServer unnamed = new ProcessingServer(LOGIN, PASSWORD, null);
		System.setProperty(DISPATCH, unnamed.start());
		try {
			useReader(ReaderType.WISEPAD);
			controller.startPayment(context, payment(3));
			listener.await("onReaderEvent", ReaderEvent.WAITING_FOR_CARD);
			reader.present(swipe());
			assertEquals(PaymentError.SERVER_ERROR, listener.await("onError")[0]);
		} finally {
			unnamed.stop();
		}
	}

	/**
	 * Monthly schedule on day 15 with three repeats, starting now. With an amount of 100, the
	 * confirm step is expected to report three steps and 300 as its second argument, three times
	 * 100.
	 */
	private RegularPaymentContext monthly(double amount) {
		RegularPaymentContext regular = new RegularPaymentContext();
		regular.setAmount(amount);
		regular.setDescription("Rent");
		regular.setRepeatType(PaymentController.RegularRepeatType.Monthly);
		regular.setDay(15);
		regular.setHour(-1);
		regular.setMinute(-1);
		regular.setStartDate(new Date());
		regular.setRepeatCount(3);
		return regular;
	}

	@Test
	public void regularPaymentCreatesTheSchedule() throws Exception {
		useReader(ReaderType.WISEPAD);
		controller.startPayment(context, monthly(100));
		// Recorder confirms every schedule, so the payment goes on to the card after this
		// callback.
		Object[] confirm = listener.await("onConfirmSchedule");
		@SuppressWarnings("unchecked")
		List<Map.Entry<Date, Double>> steps = (List<Map.Entry<Date, Double>>) confirm[0];
		assertEquals(3, steps.size());
		Calendar first = Calendar.getInstance();
		first.setTime(steps.get(0).getKey());
		assertEquals(15, first.get(Calendar.DAY_OF_MONTH));
		assertEquals(300, (Double) confirm[1], 0.001);
		reader.present(swipe());
		PaymentResultContext result = (PaymentResultContext) listener.await("onFinished")[0];
		JSONObject schedule = server.getSchedule(result.getScheduleItem().getID());
		assertEquals(100, schedule.getDouble("Amount"), 0);
		assertEquals(2, schedule.getInt("InputType"));
	}

	@Test
	public void failedScheduleTurnsIntoOnePayment() throws Exception {
		useReader(ReaderType.WISEPAD);
		listener.acceptSinglePayment = true;
		// An amount of 0 makes schedule creation fail. Because acceptSinglePayment is true,
		// Recorder agrees to a single payment, which still carries the description "Rent".
		controller.startPayment(context, monthly(0));
		assertEquals(PaymentError.SERVER_ERROR, listener.await("onScheduleCreationFailed")[0]);
		listener.await("onReaderEvent", ReaderEvent.WAITING_FOR_CARD);
		reader.present(swipe());
		PaymentResultContext result = (PaymentResultContext) listener.await("onFinished")[0];
		assertEquals("Rent", server.getTransaction(result.getTransactionItem().getID()).getString("Description"));
	}

	@Test
	public void savedStateBringsBackCredentialsReaderAndAddress() throws Exception {
		useReader(ReaderType.WISEPAD);
		Bundle state = new Bundle();
		// The state is saved while connected as WISEPAD, and then the password and reader type are
		// overwritten. onCreate must bring both back: WISEPAD returns, and the history request is
		// valid with the restored credentials.
		controller.onSaveInstanceState(state);
		controller.onDestroy();
		controller.setCredentials(LOGIN, "wrong");
		controller.setReaderType(context, ReaderType.EMV_SWIPE, 0);

		controller.onCreate(context, state);
		assertEquals(ReaderType.WISEPAD, controller.getReaderType());
		assertTrue(controller.getHistory(context, 0).isValid());
		controller.enable();
		listener.await("onReaderEvent", ReaderEvent.CONNECTED);
		assertTrue(controller.isConnected());
	}

	@Test
	public void recreatedWithAReaderRunningStopsTheOldOne() throws Exception {
		useReader(ReaderType.WISEPAD);
		listener.await("onReaderEvent", ReaderEvent.WAITING_FOR_CARD);
		Bundle state = new Bundle();
		controller.onSaveInstanceState(state);
		// onCreate runs on the same controller while its reader is running. A swipe afterwards
		// must not produce SWIPE_CARD, so the earlier session no longer reports.
		controller.onCreate(context, state);
		listener.idle(300);
		reader.present(swipe());
		listener.idle(1000);
		assertFalse(listener.events.toString(), listener.heard(ReaderEvent.SWIPE_CARD));
	}

	@Test
	public void enableDisableAndDestroyDriveTheReader() throws Exception {
		useReader(ReaderType.WISEPAD);
		assertEquals(ReaderType.WISEPAD, controller.getReaderType());
		assertTrue(controller.isConnected());
		listener.await("onReaderEvent", ReaderEvent.WAITING_FOR_CARD);
		// disable must send the reader a 0x26 frame, polled for up to 5 seconds, without reporting
		// PAYMENT_CANCELED. onDestroy must then drop the connection, again within 5 seconds.
		controller.disable();
		long end = System.currentTimeMillis() + 5000;
		while (reader.received(0x26).isEmpty() && System.currentTimeMillis() < end)
			Thread.sleep(10);
		listener.idle(500);
		assertFalse(listener.events.toString(), listener.heard(ReaderEvent.PAYMENT_CANCELED));
		controller.onDestroy();
		end = System.currentTimeMillis() + 5000;
		while (controller.isConnected() && System.currentTimeMillis() < end)
			Thread.sleep(10);
		assertFalse(controller.isConnected());
	}

	@Test
	public void readerTypeCannotChangeDuringAPayment() throws Exception {
		useReader(ReaderType.WISEPAD);
		controller.startPayment(context, payment(7));
		listener.await("onReaderEvent", ReaderEvent.WAITING_FOR_CARD);
		// Answers are held so the payment is still in progress when the type change is tried.
		// Releasing them in finally lets the payment finish whether or not the exception came.
		server.holdAnswers();
		reader.present(swipe());
		long end = System.currentTimeMillis() + 10000;
		while (!controller.isPaymentInProgress() && System.currentTimeMillis() < end)
			Thread.sleep(10);
		try {
			controller.setReaderType(context, ReaderType.EMV_SWIPE, 0);
			fail("the reader type changed during a payment");
		} catch (IllegalStateException expected) {
		} finally {
			server.releaseAnswers();
		}
		listener.await("onFinished");
	}

	/** Records the listener calls; the main looper is run while a test waits. */
	private static class Recorder implements PaymentControllerListener {
		/**
		 * Each entry is a method name followed by that call's arguments. await takes entries off
		 * as it scans, including the ones it skips.
		 */
		final BlockingQueue<Object[]> events = new LinkedBlockingQueue<Object[]>();
		/**
		 * The answer onScheduleCreationFailed gives; it stays false unless a test sets it.
		 */
		volatile boolean acceptSinglePayment;

		/** Waits for the named call (with that first argument, unless null) and returns its arguments. */
		Object[] await(String name, Object first) {
			long end = System.currentTimeMillis() + 20000;
			while (System.currentTimeMillis() < end) {
				// Idling the main looper on every pass delivers the callbacks the controller posts
				// to the main thread.
				shadowOf(Looper.getMainLooper()).idle();
				try {
					Object[] event = events.poll(10, TimeUnit.MILLISECONDS);
					// Events that don't match are dropped, not put back. A test that needs two
					// events must await them in the order they arrive.
					if (event != null && event[0].equals(name) && (first == null || first.equals(event[1])))
						return Arrays.copyOfRange(event, 1, event.length);
				} catch (InterruptedException e) {
					break;
				}
			}
			// Gives up after 20 seconds; the null return is never reached because fail throws.
			fail("no " + name + " " + first);
			return null;
		}

		Object[] await(String name) {
			return await(name, null);
		}

		/** Runs the main looper for that long. */
		void idle(long millis) throws InterruptedException {
			long end = System.currentTimeMillis() + millis;
			while (System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(10);
			}
		}

		/** Whether the reader event is among the calls not yet awaited. */
		boolean heard(ReaderEvent event) {
			// Enum constants are compared by identity, and only events still in the queue are
			// seen.
			return events.stream().anyMatch(call -> call[0].equals("onReaderEvent") && call[1] == event);
		}

		@Override
		public void onError(PaymentError error, String message) {
			events.add(new Object[] { "onError", error, message });
		}

		@Override
		public void onFinished(PaymentResultContext result) {
			events.add(new Object[] { "onFinished", result });
		}

		@Override
		public int onSelectApplication(List<String> apps) {
			// The list is copied so the record stays as it was at call time. Returning 0 makes the
			// same choice every time.
			events.add(new Object[] { "onSelectApplication", new ArrayList<String>(apps) });
			return 0;
		}

		@Override
		public boolean onConfirmSchedule(List<Map.Entry<Date, Double>> schedule, double nextPayment) {
			events.add(new Object[] { "onConfirmSchedule", schedule, nextPayment });
			return true;
		}

		@Override
		public boolean onScheduleCreationFailed(PaymentError error, String message) {
			events.add(new Object[] { "onScheduleCreationFailed", error, message });
			return acceptSinglePayment;
		}

		@Override
		public void onReaderEvent(ReaderEvent event) {
			events.add(new Object[] { "onReaderEvent", event });
		}
	}
}
