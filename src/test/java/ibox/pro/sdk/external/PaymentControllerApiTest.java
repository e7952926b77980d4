/*
 * Calls PaymentController's server-side methods, adjust for a transaction or a schedule and
 * getHistory, against one ProcessingServer started for the whole class. Before each test the
 * dispatch property points at the server and the credentials are set. The processing URL cached
 * inside the singleton controller is cleared by reflection both before and after each test, and
 * the property's earlier value is restored afterwards. Tests read back what the server stored, or
 * list dead URLs in the property to see how the controller passes over them or gives null.
 */
package ibox.pro.sdk.external;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ibox.pro.sdk.external.entities.APIGetHistoryResult;
import ibox.pro.sdk.external.entities.APIResult;
import ibox.pro.sdk.external.entities.TransactionItem;
import standin.ProcessingServer;

@RunWith(RobolectricTestRunner.class)
public class PaymentControllerApiTest {

	private static final String DISPATCH = "ibox.pro.sdk.dispatch";
	private static final String LOGIN = "merchant@example.com";
	private static final String PASSWORD = "secret";

	private static ProcessingServer server;
	private static String url;

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * getInstance returns a shared controller, so the credentials and session from one test carry
	 * into the next unless they are reset.
	 */
	private final PaymentController controller = PaymentController.getInstance();
	private String savedDispatch;

	@BeforeClass
	public static void startServer() {
		server = new ProcessingServer(LOGIN, PASSWORD, "Terminal 1");
		url = server.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void pointAtTheServer() throws Exception {
		// The earlier value is kept so that restoreTheProperty can put it back, or clear the
		// property if it was unset.
		savedDispatch = System.getProperty(DISPATCH);
		System.setProperty(DISPATCH, url);
		controller.setCredentials(LOGIN, PASSWORD);
		// The processing URL found by an earlier test stays cached and no public call clears it.
		forgetProcessingServer(controller);
	}

	@After
	public void restoreTheProperty() throws Exception {
		if (savedDispatch == null)
			System.clearProperty(DISPATCH);
		else
			System.setProperty(DISPATCH, savedDispatch);
		forgetProcessingServer(controller);
	}

	/** Forgets the cached processing URL; the payment tests share this. */
	static void forgetProcessingServer(PaymentController controller) throws Exception {
		// The field names mSessionData and processing must match the controller's declared fields;
		// if either is renamed, getDeclaredField throws NoSuchFieldException.
		Field session = PaymentController.class.getDeclaredField("mSessionData");
		session.setAccessible(true);
		Object data = session.get(controller);
		Field field = data.getClass().getDeclaredField("processing");
		field.setAccessible(true);
		field.set(data, null);
	}

	private static String deadUrl() throws Exception {
		// Port 0 picks a free port, and the socket closes on return, leaving a URL with no
		// listener behind it.
		try (ServerSocket socket = new ServerSocket(0)) {
			return "http://127.0.0.1:" + socket.getLocalPort() + "/";
		}
	}

	@Test
	public void adjustStoresTheReceiptContactsAndTheSignature() throws Exception {
		String id = server.addTransaction(120.5, "Coffee");
		// The zero byte and 0xFF check that the signature comes back byte for byte.
		byte[] signature = { 1, 2, 3, 0, (byte) 0xFF };

		APIResult result = controller.adjust(context, id, "+79001234567", "buyer@example.com", signature);

		assertTrue(result.isValid());
		JSONObject stored = server.getTransaction(id);
		assertEquals("+79001234567", stored.getString("ReceiptPhone"));
		assertEquals("buyer@example.com", stored.getString("ReceiptEmail"));
		assertArrayEquals(signature, server.getSignature(id));
	}

	@Test
	public void adjustScheduleStoresTheSignature() throws Exception {
		int id = server.addSchedule(300, "Rent");
		byte[] signature = { 9, 8, 7 };

		APIResult result = controller.adjust(context, id, signature);

		assertTrue(result.isValid());
		assertArrayEquals(signature, server.getScheduleSignature(id));
	}

	@Test
	public void historyGivesThePageAsTransactionItems() throws Exception {
		String id = server.addTransaction(42, "Tea");

		APIGetHistoryResult result = controller.getHistory(context, 0);

		assertTrue(result.isValid());
		List<TransactionItem> items = result.getTransactions();
		assertEquals(id, items.get(0).getID());
		// A delta of 0 requires the amount to be exactly 42.
		assertEquals(42, items.get(0).getAmount(), 0);
		assertEquals("Tea", items.get(0).getDescription());
	}

	@Test
	public void wrongPasswordGivesTheServersError() throws Exception {
		String id = server.addTransaction(10, "Cake");
		// Wrong credentials, with empty contacts and no signature; the server refuses the call.
		controller.setCredentials(LOGIN, "wrong");

		APIResult result = controller.adjust(context, id, "", "", null);

		assertFalse(result.isValid());
		// The error message is the server's own text, passed through unchanged.
		assertEquals("The login or the signature is wrong", result.getErrorMessage());
	}

	@Test
	public void aDeadDispatchServerIsPassedOver() throws Exception {
		String id = server.addTransaction(15, "Juice");
		// The property holds a comma-separated list: the dead URL comes first, and the call
		// succeeds through the second.
		System.setProperty(DISPATCH, deadUrl() + "," + url);

		assertTrue(controller.adjust(context, id, "", "", null).isValid());
	}

	@Test
	public void noServerGivesNull() throws Exception {
		System.setProperty(DISPATCH, deadUrl() + "," + deadUrl());

		// With every dispatch URL dead, getHistory returns null instead of a failed result.
		assertNull(controller.getHistory(context, 0));
	}
}
