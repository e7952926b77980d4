/*
 * Drives DeviceController and CommandController against SimulatedReader under Robolectric, with
 * ShadowReaderDevice standing in for the reader device class. A proxy DeviceListener records each
 * callback's name and arguments in a queue. The await helpers run the main looper and poll that
 * queue until the wanted call arrives or ten seconds pass. Each test connects over Bluetooth or
 * audio, issues commands, and compares what the listener hears with what the simulated reader
 * recorded. tearDown stops and clears the static controllers, the link and the frame receiver, so
 * state left by one test does not carry into the next.
 */
package com.bbpos.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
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
import java.util.Arrays;
import java.util.HashMap;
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
	/**
	 * The simulated reader and the bonded Bluetooth device share this address; DEVICE_INFO's DF12
	 * returns it as "001122334455", without the colons.
	 */
	private static final String ADDRESS = "00:11:22:33:44:55";

	private final Context context = RuntimeEnvironment.getApplication();
	/** The listener's calls: method name and arguments. */
	private final BlockingQueue<Object[]> heard = new LinkedBlockingQueue<Object[]>();
	/**
	 * Each call of any listener method is queued as {name, args}; for a method without parameters,
	 * Proxy passes args as null.
	 */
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
		// These controllers are static fields, so they outlive the test instance and must be
		// stopped and nulled here.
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
		// This constructor is called only for its effect on shared state; the instance is thrown
		// away.
		new CommandController(null);
		ControllerCore.setFrameReceiver(null);
		if (reader != null) {
			reader.close();
		}
	}

	/** Runs the main looper until the listener hears the named call, skipping others; returns its arguments. */
	private Object[] await(String name) throws InterruptedException {
		return awaitAll(name).get(name);
	}

	/** Runs the main looper until the listener has heard each named call, in any order, skipping others; returns their arguments by name. */
	private Map<Object, Object[]> awaitAll(String... names) throws InterruptedException {
		Map<Object, Object[]> calls = new HashMap<Object, Object[]>();
		// The deadline is ten seconds. Each pass idles the main looper first, because the
		// listener's callbacks posted there only run during idle(). It then waits up to 10 ms for
		// a queued call.
		long end = System.currentTimeMillis() + 10000;
		while (calls.size() < names.length && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Object[] call = heard.poll(10, TimeUnit.MILLISECONDS);
			if (call != null && Arrays.asList(names).contains(call[0])) {
				// Calls whose names are not wanted are taken off the queue and lost. Later calls
				// of a name already found are dropped, so only the first call of each name counts.
				calls.putIfAbsent(call[0], (Object[]) call[1]);
			}
		}
		if (calls.size() < names.length) {
			// For example, awaitAll("disconnect", "onStatusChanged") that hears only
			// onStatusChanged fails with the names it wanted and the one it got.
			throw new AssertionError("no " + Arrays.toString(names) + ", heard " + calls.keySet());
		}
		return calls;
	}

	/** Waits for the listener's onEvent of that type, skipping others; returns its data. */
	private String awaitEvent(EventType type) throws InterruptedException {
		Object[] event;
		do {
			// Each pass consumes one onEvent. Events of other types are discarded; the type is
			// compared by identity, which holds for enum constants.
			event = await("onEvent");
		} while (event[0] != type);
		return (String) event[1];
	}

	private Hashtable<?, ?> awaitData(DataType type) throws InterruptedException {
		Object[] data;
		do {
			data = await("onDataReceived");
		} while (data[0] != type);
		return (Hashtable<?, ?>) data[1];
	}

	private void awaitError(String error) throws InterruptedException {
		assertEquals(error, awaitEvent(EventType.ERROR));
	}

	private static String ascii(String text) {
		// For example, "MAESTRO" becomes the hex of its seven ASCII bytes, the form tag 50
		// carries.
		return CodecUtil.toHex(text.getBytes(StandardCharsets.US_ASCII));
	}

	private static SimulatedReader.Card chip() {
		return SimulatedReader.chipCard("5500000000000004", "2612", "MASTERCARD", "MAESTRO");
	}

	private static SimulatedReader.Card swipe() {
		return SimulatedReader.swipeCard("4111111111111111", "DOE/JOHN", "2612");
	}

	/** Answers each step of an EMV run as the reader asks, choosing the second application; returns the online request. */
	private String runEmv() throws InterruptedException {
		// Applications are keyed by their index as a string; "1" is MAESTRO, the second
		// application of chip().
		assertEquals("MAESTRO", awaitData(DataType.APPLICATIONS).get("1"));
		commands.selectApplication(1);
		awaitEvent(EventType.REQUEST_TERMINAL_TIME);
		// The date part of this time string, 261216, reappears in the online request as
		// 9A03261216, which the EMV test checks.
		commands.sendTerminalTime("261216103000");
		String request = awaitEvent(EventType.REQUEST_ONLINE_PROCESS);
		commands.sendOnlineProcessResult("8A023030");
		awaitEvent(EventType.REQUEST_FINAL_CONFIRM);
		commands.sendFinalConfirmResult(true);
		// The batch data and online request heard through the listener must equal what the
		// simulated reader says it sent.
		String batch = awaitEvent(EventType.BATCH_DATA);
		assertEquals("APPROVED", awaitEvent(EventType.TRANSACTION_RESULT));
		assertEquals(reader.lastBatchData(), batch);
		assertEquals(reader.lastOnlineRequest(), request);
		return request;
	}

	private static Hashtable<String, Object> amount() {
		Hashtable<String, Object> params = new Hashtable<String, Object>();
		// In the EMV run, "12.50" with currency 643 shows up in the online request as
		// 9F0206000000001250.
		params.put("amount", "12.50");
		params.put("currencyCode", "643");
		params.put("transactionType", DeviceController.TransactionType.GOODS);
		return params;
	}

	/** Connects to the reader at ADDRESS, a bonded device, and waits until the listener hears of it. */
	private void connectBluetooth(ConnectionType type) throws InterruptedException {
		reader = new SimulatedReader(ADDRESS);
		reader.setBattery(85);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
		// The reader's address is registered as a bonded device on the shadow adapter; the target
		// supplier passed below hands out this device.
		shadowOf(adapter).setBondedDevices(Set.of(device));
		// The fourth argument supplies the ConnectionTarget; audio connections pass null instead.
		controller = new DeviceController(context, listener, type, () -> new ConnectionTarget(device));
		commands = new CommandController(controller);
		controller.connect();
		// The first onStatusChanged heard must carry CONNECTED.
		assertEquals(Status.CONNECTED, await("onStatusChanged")[0]);
	}

	private void connectAudio() throws InterruptedException {
		reader = new SimulatedReader(null);
		reader.setBattery(85);
		// Audio needs the simulated reader plugged in on the app context before connect() is
		// called.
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
	public void deviceInfoReachesTheListener() throws Exception {
		connectBluetooth(ConnectionType.BLUETOOTH_2);
		commands.getDeviceInfo();
		Object[] data = await("onDataReceived");
		assertEquals(DataType.DEVICE_INFO, data[0]);
		Hashtable<?, ?> info = (Hashtable<?, ?>) data[1];
		// D3 is 85, the battery level set at connect, in hex (0x55). D7 is the firmware version
		// the reader reports, and DF12 is ADDRESS.
		assertEquals("55", info.get("D3"));
		assertEquals("070B63", info.get("D7"));
		assertEquals("001122334455", info.get("DF12"));
	}

	@Test
	public void swipeGivesTheCardTags() throws Exception {
		connectBluetooth(ConnectionType.BLUETOOTH_2);
		commands.checkCard(new Hashtable<String, Object>());
		reader.present(swipe());
		Object[] result = await("handleCardResult");
		assertEquals(CardReadResult.MCR, result[0]);
		Hashtable<?, ?> tags = (Hashtable<?, ?>) result[1];
		Hashtable<String, String> card = reader.lastCardData();
		// C1 to C3 carry the KSN and the encrypted tracks unchanged, while C4 carries the masked
		// PAN as hex of its ASCII bytes.
		assertEquals(card.get("ksn"), tags.get("C1"));
		assertEquals(card.get("encTrack1"), tags.get("C2"));
		assertEquals(card.get("encTrack2"), tags.get("C3"));
		assertEquals(CodecUtil.toHex(card.get("maskedPAN").getBytes(StandardCharsets.US_ASCII)), tags.get("C4"));
	}

	@Test
	public void emvRunAsksForEachStepAndEndsWithItsResult() throws Exception {
		connectBluetooth(ConnectionType.BLUETOOTH_2);
		// Over Bluetooth the card is presented before startEmv, without checkCard first.
		reader.present(chip());
		commands.startEmv(amount());
		String request = runEmv();
		assertTrue(request, request.contains("9F0206000000001250") && request.contains("9A03261216"));
		// A run with no data makes the reader ask for an amount; cancelling at that point ends the
		// transaction with CANCEL.
		commands.startWithoutData();
		awaitEvent(EventType.REQUEST_SET_AMOUNT);
		commands.cancelStartWithoutData();
		assertEquals("CANCEL", awaitEvent(EventType.TRANSACTION_RESULT));
	}

	@Test
	public void overAudioAnEmvRunGoesThroughTheLegacyController() throws Exception {
		connectAudio();
		commands.checkCard(new Hashtable<String, Object>());
		reader.present(chip());
		// Over audio, checkCard has to report the chip card before startEmv is called.
		assertEquals(CardReadResult.ICC, await("handleCardResult")[0]);
		commands.startEmv(amount());
		runEmv();
		// The amount reaches the reader as "12.50" through the legacy path, and no START_EMV
		// command in the new form arrives at all.
		assertEquals("12.50", reader.amount());
		assertTrue(reader.receivedApi(CommandCode.START_EMV).isEmpty());
	}

	@Test
	public void keypadGivesThePinBlockAndTheAmount() throws Exception {
		connectBluetooth(ConnectionType.BLUETOOTH_2);
		// The swipe card carries a PIN that the simulated keypad enters for it.
		reader.present(swipe().pin("1234"));
		Hashtable<String, Object> pin = new Hashtable<String, Object>();
		pin.put("pinEntryTimeout", 30);
		pin.put("randomNumber", "0123456789ABCDEF");
		commands.startPinEntry(pin);
		PinInfo entered = (PinInfo) await("onPinEntered")[0];
		// The encrypted PIN block is 16 hex digits (8 bytes) and the KSN is 20 (10 bytes), both
		// upper case.
		assertTrue(entered.getEpb(), entered.getEpb().matches("[0-9A-F]{16}"));
		assertTrue(entered.getKsn(), entered.getKsn().matches("[0-9A-F]{20}"));
		Hashtable<String, Object> input = new Hashtable<String, Object>();
		input.put("currencyCode", "0643");
		commands.inputAmount(input);
		reader.keyInAmount("7.25");
		Hashtable<?, ?> keyed = awaitData(DataType.AMOUNT);
		// "7.25" keyed on the reader becomes 725 minor units in twelve BCD digits. The currency
		// code comes back exactly as it was passed in.
		assertEquals("000000000725", keyed.get("9F02"));
		assertEquals("0643", keyed.get("5F2A"));
		reader.present(swipe());
		commands.startPinEntry(pin);
		commands.cancelPinEntry();
		// Cancelling PIN entry raises CANCELED, carrying the hex of the PIN_ENTRY command code.
		assertEquals(CodecUtil.toHex(CommandCode.PIN_ENTRY), awaitEvent(EventType.CANCELED));
	}

	@Test
	public void encryptedDataAndTheChipCardsData() throws Exception {
		connectBluetooth(ConnectionType.BLUETOOTH_2);
		commands.encryptData("00112233445566778899");
		Hashtable<?, ?> encrypted = awaitData(DataType.ENCRYPTED_DATA);
		// Ten input bytes come back as ten encrypted bytes (20 hex digits), and the result differs
		// from the plain input.
		assertEquals(20, ((String) encrypted.get("DF1E")).length());
		assertNotEquals("00112233445566778899", encrypted.get("DF1E"));
		assertTrue(((String) encrypted.get("C1")).matches("[0-9A-F]{20}"));
		commands.getEmvCardData();
		// With no card presented, the request fails through onCardError with NO_CARD rather than
		// through onDataReceived.
		assertEquals(CardReadResult.NO_CARD, await("onCardError")[0]);
		reader.present(chip());
		commands.getEmvCardData();
		Hashtable<?, ?> card = awaitData(DataType.CARD_DATA);
		assertEquals("5500000000000004", card.get("5A"));
		assertEquals(ascii("MASTERCARD"), card.get("50"));
		commands.getEmvCardNumber();
		// Only the PAN, tag 5A, comes back here; Map.equals compares entries, so a Hashtable can
		// equal the Map.of value.
		assertEquals(Map.of("5A", "5500000000000004"), awaitData(DataType.CARD_DATA));
	}

	@Test
	public void readCardGivesTheChosenApplicationRecordsEntriesAndTheNumber() throws Exception {
		connectBluetooth(ConnectionType.BLUETOOTH_2);
		reader.present(chip());
		commands.readCard(new Hashtable<String, Object>());
		// Without auto-selection, readCard first lists the applications: "0" is MASTERCARD and "1"
		// is MAESTRO.
		assertEquals("MASTERCARD", awaitData(DataType.APPLICATIONS).get("0"));
		commands.selectApplication(1);
		assertEquals(ascii("MAESTRO"), awaitData(DataType.CARD_DATA).get("50"));
		Hashtable<String, Object> auto = new Hashtable<String, Object>();
		auto.put("autoSelectApplication", true);
		commands.readCardRecords(auto);
		Hashtable<?, ?> records = awaitData(DataType.CARD_RECORDS);
		assertEquals(2, records.size());
		// Tag 5A with length 08 holds the 16-digit PAN in 8 bytes.
		assertTrue((String) records.get("1"), ((String) records.get("1")).startsWith("5A085500000000000004"));
		commands.readCardEntries(new Hashtable<String, Object>());
		Hashtable<?, ?> entries = awaitData(DataType.CARD_ENTRIES);
		// The entry for application 1 ends with tag 50, length 07, and the seven bytes of
		// "MAESTRO".
		assertTrue((String) entries.get("1"), ((String) entries.get("1")).endsWith("5007" + ascii("MAESTRO")));
		reader.present(swipe());
		commands.getMagStripeCardNumber();
		Object[] result = await("handleCardResult");
		assertEquals(CardReadResult.MCR, result[0]);
		// Asking only for the magstripe card number gives just the masked PAN tag C4.
		assertEquals(Set.of("C4"), ((Hashtable<?, ?>) result[1]).keySet());
	}

	@Test
	public void aSingleApduIsAnswered() throws Exception {
		connectBluetooth(ConnectionType.BLUETOOTH_2);
		commands.exchangeApdu("00A4040007A0000000031010");
		String response = (String) awaitData(DataType.APDU_RESULT).get("DF2B");
		// The response is eight data bytes followed by the status word 9000.
		assertTrue(response, response.matches("[0-9A-F]{16}9000"));
	}

	@Test
	public void disconnectClosesTheLink() throws Exception {
		connectBluetooth(ConnectionType.BLUETOOTH_2);
		controller.disconnect();
		// The two calls may arrive in either order, so they are awaited together.
		assertEquals(Status.DISCONNECTED, awaitAll("disconnect", "onStatusChanged").get("onStatusChanged")[0]);
		commands.getDeviceInfo();
		// After disconnect a command is not sent; it raises DEVICE_NOT_READY with null data.
		assertEquals(null, awaitEvent(EventType.DEVICE_NOT_READY));
	}

	@Test
	public void overAudioACommandGoesThroughTheLegacyController() throws Exception {
		connectAudio();
		commands.getDeviceInfo();
		Object[] data = await("onDataReceived");
		assertEquals(DataType.DEVICE_INFO, data[0]);
		assertEquals("55", ((Hashtable<?, ?>) data[1]).get("D3"));
		// Over audio the request goes to the reader once as legacy command 0x08, and never as
		// GET_DEVICE_INFO in the new form.
		assertEquals(1, reader.received(0x08).size());
		assertTrue(reader.receivedApi(CommandCode.GET_DEVICE_INFO).isEmpty());
	}

	@Test
	public void overAudioACommandWithoutLegacyFormIsNotSupported() throws Exception {
		connectAudio();
		// readCard has no legacy form, so over audio it ends with CMD_NOT_SUPPORT.
		commands.readCard(null);
		awaitError("CMD_NOT_SUPPORT");
	}

	@Test
	public void nonHexInputIsInvalidAndNotSent() throws Exception {
		connectBluetooth(ConnectionType.BLUETOOTH_2);
		// Input with a non-hex character is rejected before anything reaches the reader.
		commands.exchangeApdu("00A4ZZ");
		awaitError("INPUT_INVALID");
		assertTrue(reader.receivedApi(CommandCode.EXCHANGE_APDU).isEmpty());
	}

	@Test
	public void noLinkIsReported() throws Exception {
		// The controller is never connected and has no target supplier, so no link exists.
		controller = new DeviceController(context, listener, ConnectionType.BLUETOOTH_2, null);
		new CommandController(controller).getDeviceInfo();
		awaitError("COMM_LINK_UNINITIALIZED");
	}

	@Test
	public void batchEntryWithoutTypeIsInvalid() throws Exception {
		connectBluetooth(ConnectionType.BLUETOOTH_2);
		Hashtable<Integer, String[]> batch = new Hashtable<Integer, String[]>();
		// The first element of the entry, its type, is null, which makes the whole batch invalid.
		batch.put(1, new String[] { null, "20240101120000", "00A40400" });
		commands.batchExchangeApdu(batch);
		awaitError("INPUT_INVALID");
	}

	@Test
	public void batchExchangeAnswersEveryApduUnderItsKey() throws Exception {
		connectBluetooth(ConnectionType.BLUETOOTH_2);
		Hashtable<Integer, String[]> batch = new Hashtable<Integer, String[]>();
		// Each entry is type, time, then one or more APDUs. Key 2 holds three APDUs and key 1
		// holds one, and they are put in reverse order.
		batch.put(2, new String[] { "15", "20240101120000", "00B0000000", "00B0010000", "00B0020000" });
		batch.put(1, new String[] { "01", "20240101120000", "00A4040007A0000000031010" });
		commands.batchExchangeApdu(batch);
		Object[] data = await("onDataReceived");
		assertEquals(DataType.APDU_RESULTS, data[0]);
		Map<?, ?> results = (Map<?, ?>) data[1];
		assertEquals(Set.of(1, 2), results.keySet());
		assertTrue(((String) results.get(1)).endsWith("9000"));
		// An entry's responses come back as one comma-joined string; the three APDUs here give
		// three distinct responses.
		String[] entry = ((String) results.get(2)).split(",");
		assertEquals(3, Arrays.stream(entry).distinct().count());
		for (String response : entry) {
			assertTrue(response, response.endsWith("9000"));
		}
		// Two commands carry the four APDUs, which shows one EXCHANGE_APDU command is sent per
		// entry.
		assertEquals(2, reader.receivedApi(CommandCode.EXCHANGE_APDU).size());
	}
}
