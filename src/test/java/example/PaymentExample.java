/*
 * Makes one card payment through PaymentController from start to finish. ProcessingServer answers
 * at the URL given in the dispatch system property, and SimulatedReader sits behind a bonded
 * Bluetooth address. The listener presents a swipe card when the reader waits for one, and sets
 * done on either finish or error. The test idles the main looper until the controller is connected
 * and again until done is set, then shuts down the controller, reader and server.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Looper;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ibox.pro.sdk.external.PaymentContext;
import ibox.pro.sdk.external.PaymentController;
import ibox.pro.sdk.external.PaymentControllerListener;
import ibox.pro.sdk.external.PaymentResultContext;
import ibox.pro.sdk.external.entities.TransactionItem;
import standin.ProcessingServer;
import standin.ShadowReaderDevice;
import standin.SimulatedReader;

/**
 * A card payment as a host app makes it, on Robolectric: the processing stand-in and a simulated
 * Bluetooth reader take the place of the servers and the reader.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowReaderDevice.class)
public class PaymentExample {

	/**
	 * done is written in listener callbacks and read by waitFor's loop.
	 */
	private volatile boolean done;

	@Test
	public void pay() throws Exception {
		ProcessingServer server = new ProcessingServer("merchant@example.com", "secret", "Terminal 1");
		// start() returns the server's URL, and the controller is pointed at it through this
		// property.
		System.setProperty("ibox.pro.sdk.dispatch", server.start());
		SimulatedReader reader = new SimulatedReader("00:11:22:33:44:55");
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// The reader's address is registered as a bonded device on the shadow adapter, the same
		// address the simulated reader answers on.
		shadowOf(adapter).setBondedDevices(Collections.singleton(adapter.getRemoteDevice("00:11:22:33:44:55")));

		Context context = RuntimeEnvironment.getApplication();
		PaymentController controller = PaymentController.getInstance();
		controller.setCredentials("merchant@example.com", "secret");
		controller.setPaymentControllerListener(new PaymentControllerListener() {
			@Override
			public void onReaderEvent(PaymentController.ReaderEvent event) {
				System.out.println("reader: " + event);
				// The card goes in only once the reader reports it is waiting, so the swipe comes
				// during the payment.
				if (event == PaymentController.ReaderEvent.WAITING_FOR_CARD)
					reader.present(SimulatedReader.swipeCard("4111111111111111", "DOE/JOHN", "2612"));
			}

			@Override
			public void onFinished(PaymentResultContext result) {
				TransactionItem transaction = result.getTransactionItem();
				System.out.println("paid: transaction " + transaction.getID() + ", " + transaction.getAmount() + " "
						+ transaction.getCurrencyId() + ", terminal " + result.getTerminalName()
						+ ", signature needed: " + result.isRequiresSignature());
				done = true;
			}

			@Override
			public void onError(PaymentController.PaymentError error, String message) {
				System.out.println("error: " + error + " " + message);
				done = true;
			}

			@Override
			public int onSelectApplication(List<String> apps) {
				// Always picks the first application and declines any schedule, so no choice waits
				// on a user.
				return 0;
			}

			@Override
			public boolean onConfirmSchedule(List<Map.Entry<Date, Double>> schedule, double nextPayment) {
				return false;
			}

			@Override
			public boolean onScheduleCreationFailed(PaymentController.PaymentError error, String message) {
				return false;
			}
		});
		controller.setReaderType(context, PaymentController.ReaderType.WISEPAD, 0);
		controller.enable();
		// waitFor gives up after 30 seconds without failing, so a connection that never comes is
		// not reported here.
		waitFor(controller::isConnected);

		PaymentContext payment = new PaymentContext();
		// The amount is in whole currency units, as the double 250.0.
		payment.setAmount(250.0);
		payment.setDescription("Coffee beans");
		controller.startPayment(context, payment);

		waitFor(() -> done);
		controller.onDestroy();
		reader.close();
		server.stop();
	}

	/** The listener's calls come on the main looper, which Robolectric runs here. */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Returns silently when the 30-second deadline passes; the caller does not learn whether
		// the condition was met.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}
}
