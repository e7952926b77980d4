package com.bbpos.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Looper;

import com.bbpos.controller.ControllerCore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.ShadowReaderDevice;
import standin.SimulatedReader;

/** DeviceController and CommandController as a caller uses them, with the simulated reader. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowReaderDevice.class)
public class CommandControllerTest {
	private static final String ADDRESS = "00:11:22:33:44:55";

	private final Context context = RuntimeEnvironment.getApplication();
	/** The listener's calls: method name and arguments. */
	private final BlockingQueue<Object[]> heard = new LinkedBlockingQueue<Object[]>();
	private final DeviceListener listener = (DeviceListener) Proxy.newProxyInstance(DeviceListener.class.getClassLoader(),
			new Class<?>[] { DeviceListener.class }, (proxy, method, args) -> {
				heard.add(new Object[] { method.getName(), args });
				return null;
			});
	private SimulatedReader reader;
	private DeviceController controller;
	private CommandController commands;

	@After
	public void tearDown() {
		if (DeviceController.wisePadController != null) {
			DeviceController.wisePadController.stopBTv2();
		}
		if (DeviceController.emvSwipeController != null) {
			DeviceController.emvSwipeController.stopAudio();
		}
		DeviceController.wisePadController = null;
		DeviceController.emvSwipeController = null;
		DeviceController.legacyController = null;
		CommandController.setCommLink(null);
		new CommandController(null);
		ControllerCore.setFrameReceiver(null);
		if (reader != null) {
			reader.close();
		}
	}

	/** Runs the main looper until the listener hears the named call, skipping others; returns its arguments. */
	private Object[] await(String name) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Object[] call = heard.poll(10, TimeUnit.MILLISECONDS);
			if (call != null && call[0].equals(name)) {
				return (Object[]) call[1];
			}
		}
		throw new AssertionError("no " + name);
	}

	private void awaitError(String error) throws InterruptedException {
		Object[] event = await("onEvent");
		assertEquals(EventType.ERROR, event[0]);
		assertEquals(error, event[1]);
	}

	/** Connects to the reader at ADDRESS, a bonded device, and waits until the listener hears of it. */
	private void connectBluetooth(ConnectionType type) throws InterruptedException {
		reader = new SimulatedReader(ADDRESS);
		reader.setBattery(85);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
		shadowOf(adapter).setBondedDevices(Set.of(device));
		controller = new DeviceController(context, listener, type, () -> new ConnectionTarget(device));
		commands = new CommandController(controller);
		controller.connect();
		assertEquals(Status.CONNECTED, await("onStatusChanged")[0]);
	}

	private void connectAudio() throws InterruptedException {
		reader = new SimulatedReader(null);
		reader.setBattery(85);
		reader.plugInAudio(context);
		controller = new DeviceController(context, listener, ConnectionType.AUDIO, null);
		commands = new CommandController(controller);
		controller.connect();
		assertEquals(Status.CONNECTED, await("onStatusChanged")[0]);
	}

	@Test
	public void bluetoothConnectionIsHeard() throws Exception {
		connectBluetooth(ConnectionType.BLUETOOTH_4);
		assertTrue(controller.isDeviceReady());
	}

	@Test
	public void audioConnectionIsHeard() throws Exception {
		connectAudio();
		assertSame(DeviceController.emvSwipeController, DeviceController.legacyController);
	}

	@Test
	public void deviceInfoReachesTheListener() throws Exception {
		connectBluetooth(ConnectionType.BLUETOOTH_2);
		commands.getDeviceInfo();
		Object[] data = await("onDataReceived");
		assertEquals(DataType.DEVICE_INFO, data[0]);
		Hashtable<?, ?> info = (Hashtable<?, ?>) data[1];
		assertEquals("55", info.get("D3"));
		assertEquals("070B63", info.get("D7"));
		assertEquals("001122334455", info.get("DF12"));
	}

	@Test
	public void swipeGivesTheCardTags() throws Exception {
		connectBluetooth(ConnectionType.BLUETOOTH_2);
		commands.checkCard(new Hashtable<String, Object>());
		reader.present(SimulatedReader.swipeCard("4111111111111111", "DOE/JOHN", "2612"));
		Object[] result = await("handleCardResult");
		assertEquals(CardReadResult.MCR, result[0]);
		Hashtable<?, ?> tags = (Hashtable<?, ?>) result[1];
		Hashtable<String, String> card = reader.lastCardData();
		assertEquals(card.get("ksn"), tags.get("C1"));
		assertEquals(card.get("encTrack1"), tags.get("C2"));
		assertEquals(card.get("encTrack2"), tags.get("C3"));
		assertEquals(CodecUtil.toHex(card.get("maskedPAN").getBytes(StandardCharsets.US_ASCII)), tags.get("C4"));
	}

	@Test
	public void startEmvSendsTheAmountAsEncoded() throws Exception {
		connectBluetooth(ConnectionType.BLUETOOTH_2);
		Hashtable<String, Object> params = new Hashtable<String, Object>();
		params.put("amount", "12.50");
		params.put("currencyCode", "643");
		params.put("transactionType", DeviceController.TransactionType.GOODS);
		commands.startEmv(params);
		long end = System.currentTimeMillis() + 10000;
		while (reader.startEmvData() == null && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		assertEquals("000000001250", reader.startEmvData().get("9F02"));
		String sent = CodecUtil.toHex(reader.receivedApi(CommandCode.START_EMV).get(0));
		assertTrue(sent, sent.contains(CodecUtil.encodeAmount("12.50", null, "643", DeviceController.TransactionType.GOODS)));
	}

	@Test
	public void overAudioACommandGoesThroughTheLegacyController() throws Exception {
		connectAudio();
		commands.getDeviceInfo();
		Object[] data = await("onDataReceived");
		assertEquals(DataType.DEVICE_INFO, data[0]);
		assertEquals("85", ((Hashtable<?, ?>) data[1]).get("batteryPercentage"));
		assertEquals(1, reader.received(0x08).size());
		assertTrue(reader.receivedApi(CommandCode.GET_DEVICE_INFO).isEmpty());
	}

	@Test
	public void overAudioACommandWithoutLegacyFormIsNotSupported() throws Exception {
		connectAudio();
		commands.readCard(null);
		awaitError("CMD_NOT_SUPPORT");
	}

	@Test
	public void nonHexInputIsInvalidAndNotSent() throws Exception {
		connectBluetooth(ConnectionType.BLUETOOTH_2);
		commands.exchangeApdu("00A4ZZ");
		awaitError("INPUT_INVALID");
		assertTrue(reader.receivedApi(CommandCode.EXCHANGE_APDU).isEmpty());
	}

	@Test
	public void noLinkIsReported() throws Exception {
		controller = new DeviceController(context, listener, ConnectionType.BLUETOOTH_2, null);
		new CommandController(controller).getDeviceInfo();
		awaitError("COMM_LINK_UNINITIALIZED");
	}

	@Test
	public void batchEntryWithoutTypeIsInvalid() throws Exception {
		connectBluetooth(ConnectionType.BLUETOOTH_2);
		Hashtable<Integer, String[]> batch = new Hashtable<Integer, String[]>();
		batch.put(1, new String[] { null, "20240101120000", "00A40400" });
		commands.batchExchangeApdu(batch);
		awaitError("INPUT_INVALID");
	}

	@Test
	public void batchExchangeAnswersEveryApduUnderItsKey() throws Exception {
		connectBluetooth(ConnectionType.BLUETOOTH_2);
		Hashtable<Integer, String[]> batch = new Hashtable<Integer, String[]>();
		batch.put(2, new String[] { "01", "20240101120000", "00B0000000" });
		batch.put(1, new String[] { "01", "20240101120000", "00A4040007A0000000031010" });
		commands.batchExchangeApdu(batch);
		Object[] data = await("onDataReceived");
		assertEquals(DataType.APDU_RESULTS, data[0]);
		Map<?, ?> results = (Map<?, ?>) data[1];
		assertEquals(Set.of(1, 2), results.keySet());
		assertTrue(((String) results.get(1)).endsWith("9000"));
		assertTrue(((String) results.get(2)).endsWith("9000"));
		assertNotEquals(results.get(1), results.get(2));
		assertEquals(2, reader.receivedApi(CommandCode.EXCHANGE_APDU).size());
	}
}
