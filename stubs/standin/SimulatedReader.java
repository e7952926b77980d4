/*
 * A simulated card reader: a plain stand-in for the reader hardware, which cannot be had. It sits
 * where Android's API ends, at the Bluetooth socket's streams and at the audio jack: it reads the
 * frames the SDK sends and answers with the frames the SDK's receive path reads, taking the card
 * from the run.
 *
 * The protocol core (bytes in, frames out, one state machine) knows no transport: it takes the
 * phone's bytes through receive() and writes its frames through a Wire. The Bluetooth transport
 * below is one such Wire, fed by ShadowReaderDevice with the sockets the SDK creates; the audio
 * transport is another, with its own modem for the tone bursts.
 *
 * Besides the legacy drivers' protocol ('C' commands, 'A' ACKs, 'E' events) it answers the one of
 * com.bbpos.command (see CommLink there): 0x4E commands, each answered with one 0x52 reply when
 * its work completes, and 0x51 requests for what the reader needs meanwhile. One EMV state machine
 * serves both; a transaction talks in the protocol of the command that started it.
 */
package standin;

import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.YearMonth;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.IntConsumer;

public class SimulatedReader {

	/** Where the core writes its frames: one call per frame, in order. */
	public interface Wire {
		void send(byte[] frame);

		/** The reader goes away: the phone's side of the link ends after the frames already sent. */
		default void hangUp() {
		}
	}

	private static final int TYPE_ACK = 0x41;
	private static final int TYPE_COMMAND = 0x43;
	private static final int TYPE_EVENT = 0x45;
	/** The command protocol of com.bbpos.command. */
	private static final int TYPE_API_COMMAND = 0x4E;
	private static final int TYPE_API_REPLY = 0x52;
	private static final int TYPE_API_REQUEST = 0x51;

	private static final int API_DEVICE_INFO = 0x20;
	private static final int API_CHECK_CARD = 0x21;
	private static final int API_CANCEL = 0x22;
	private static final int API_START_EMV = 0x23;
	private static final int API_SELECT_APPLICATION = 0x24;
	private static final int API_SET_AMOUNT = 0x25;
	private static final int API_ONLINE_PROCESS_RESULT = 0x26;
	private static final int API_TERMINAL_TIME = 0x27;
	private static final int API_FINAL_CONFIRM_RESULT = 0x28;
	private static final int API_VERIFY_ID_RESULT = 0x29;
	private static final int API_PIN_ENTRY = 0x2A;
	private static final int API_INPUT_AMOUNT = 0x2B;
	private static final int API_ENCRYPT_DATA = 0x30;
	private static final int API_GET_EMV_CARD_DATA = 0x31;
	private static final int API_READ_CARD = 0x32;
	private static final int API_READ_CARD_RECORDS = 0x33;
	private static final int API_READ_CARD_ENTRIES = 0x34;
	private static final int API_START_WITHOUT_DATA = 0x35;
	private static final int API_EXCHANGE_APDU = 0x36;
	/** Reply status of a command that was cancelled. */
	private static final int API_CANCELED = 3;

	private static final int CMD_AMOUNT = 0x04;
	private static final int CMD_SELECT_APPLICATION = 0x06;
	private static final int CMD_DEVICE_INFO = 0x08;
	private static final int CMD_CANCEL_PIN = 0x0A;
	private static final int CMD_START_PIN = 0x0B;
	private static final int CMD_VERIFY_ID = 0x0C;
	private static final int CMD_EMV_CARD_DATA = 0x2C;
	private static final int CMD_TRANSFER = 0x76;
	private static final int CMD_APDU = 0x78;
	private static final int CMD_ONLINE_RESULT = 0x12;
	private static final int CMD_FINAL_CONFIRM = 0x24;
	private static final int CMD_CANCEL_CHECK_CARD = 0x26;
	private static final int CMD_START_SWIPE = 0x28;
	private static final int CMD_SERVER_CONNECTIVITY = 0x44;
	private static final int CMD_CHECK_CARD = 0x7A;
	private static final int CMD_DEVICE_HERE = 0x7E;
	private static final int CMD_TERMINAL_TIME = 0x80;
	private static final int CMD_START_EMV = 0x86;

	private static final int EV_WAITING_FOR_CARD = 0x01;
	private static final int EV_CHECK_CARD = 0x02;
	private static final int EV_CANCEL_CHECK_CARD = 0x03;
	private static final int EV_DEVICE_INFO = 0x04;
	private static final int EV_SET_AMOUNT = 0x05;
	private static final int EV_SELECT_APPLICATION = 0x06;
	private static final int EV_ONLINE_PROCESS = 0x07;
	private static final int EV_TERMINAL_TIME = 0x08;
	private static final int EV_FINAL_CONFIRM = 0x0A;
	private static final int EV_BATCH_DATA = 0x0B;
	private static final int EV_TRANSACTION_RESULT = 0x0C;
	private static final int EV_PIN_REQUEST = 0x0D;
	private static final int EV_PIN_RESULT = 0x0E;
	private static final int EV_ENCRYPT_RESULT = 0x10;
	private static final int EV_EMV_CARD_DATA = 0x11;
	private static final int EV_APDU_RESULT = 0x12;

	private static final int ACK_OK = 0;
	private static final int ACK_NOT_AVAILABLE = 1;
	private static final int ACK_INPUT_INVALID = 2;

	private static final int MODE_SWIPE = 0;
	private static final int MODE_SWIPE_OR_INSERT = 2;

	private static final int CARD_MCR = 1;
	private static final int CARD_ICC = 2;

	private static final int RESULT_APPROVED = 0;
	private static final int RESULT_DECLINED = 2;
	private static final int RESULT_CANCEL = 3;
	private static final String[] RESULT_NAMES = { "APPROVED", "TERMINATED", "DECLINED", "CANCEL" };

	private static final int PIN_ENTERED = 0;
	private static final int PIN_CANCEL = 1;

	private static final byte[] APPROVED_CODE = { 0x30, 0x30 };
	private static final byte[] NO_ANSWER_CODE = { 0x5A, 0x33 };
	private static final byte[] TSI = { (byte) 0xE8, 0x00 };

	/** Where the reader stands: waiting for a card, or the step of the EMV transaction it awaits. */
	private enum State {
		IDLE, WAIT_CARD, WAIT_SWIPE, CARD_INSERTED, AMOUNT, SELECT, TERMINAL_TIME, ONLINE_RESULT, FINAL_CONFIRM
	}

	private record Command(int code, byte[] payload) {
	}

	private static final Map<String, SimulatedReader> READERS = new ConcurrentHashMap<>();

	private final String address;
	private final String serialNumber;
	private final String ksnPrefix;

	private Wire wire;
	private List<byte[]> held;
	private boolean corrupt;
	private AudioLink audio;
	private final ByteArrayOutputStream inbox = new ByteArrayOutputStream();
	private final List<Command> commands = new ArrayList<>();
	private final List<Command> apiCommands = new ArrayList<>();

	private int battery = 100;
	private String firmware = "070B63";
	private int ksnCounter;

	private State state = State.IDLE;
	private Card presented;
	private boolean cardWaiting;
	private boolean pinRunning;
	/** A command-protocol CHECK_CARD waits for a card. */
	private boolean apiCardWait;
	private Map<String, String> startEmvData;
	/** The command-protocol command that started the transaction (its reply ends it), 0 for the drivers' protocol. */
	private int apiStart;
	/** A READ_CARD or READ_CARD_RECORDS that waits for the application choice, else 0. */
	private int readCode;
	/** The random number of a command-protocol PIN entry that waits for the PIN, else null. */
	private byte[] apiPin;
	/** The currency of an INPUT_AMOUNT that waits for the keyed amount, else null. */
	private byte[] inputCurrency;
	/** An amount the cardholder keyed (BCD of minor units) that no INPUT_AMOUNT has taken yet. */
	private byte[] keyedAmount;

	private Card emvCard;
	private int application;
	private byte[] amountBcd;
	private byte[] currencyBcd;
	private byte[] date;
	private byte[] time;
	private byte[] responseCode;

	private Hashtable<String, String> lastCardData;
	private String lastOnlineRequest;
	private String lastOnlineResult;
	private String lastBatchData;

	private final LinkedBlockingQueue<Runnable> writes = new LinkedBlockingQueue<>();
	private final AtomicReference<BluetoothLink> socketLink = new AtomicReference<>();
	private Thread writer;
	private Thread reader;
	private volatile boolean closed;

	/** A reader at that Bluetooth address; null for an audio-only reader. */
	public SimulatedReader(String bluetoothAddress) {
		address = bluetoothAddress == null ? null : bluetoothAddress.toUpperCase(Locale.ROOT);
		serialNumber = address == null ? "000000000000" : address.replaceAll("[^0-9A-F]", "");
		String digits = "0000000000" + serialNumber;
		ksnPrefix = "FFFF" + digits.substring(digits.length() - 10);
		if (address != null) {
			READERS.put(address, this);
		}
	}

	/** Unregisters the reader, ends its links, removes its audio hooks and stops its threads. */
	public void close() {
		if (address != null) {
			READERS.remove(address, this);
		}
		AudioLink oldAudio;
		synchronized (this) {
			wire = null;
			held = null;
			endSession();
			oldAudio = audio;
			audio = null;
		}
		if (oldAudio != null) {
			oldAudio.unplug();
			ShadowAudioRecord.clearSource();
		}
		closed = true;
		for (Thread thread : new Thread[] { writer, reader }) {
			if (thread != null) {
				thread.interrupt();
				try {
					thread.join(1000);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		}
		writes.clear();
		BluetoothLink link = socketLink.getAndSet(null);
		if (link != null) {
			link.shut();
		}
	}

	// ---- cards ----

	/** A card as the run gives it: a magnetic stripe to swipe, or a chip with its applications. */
	public static final class Card {
		private final boolean chip;
		private final String pan;
		private final String name;
		private final String expiry;
		private final List<String> labels;
		private boolean declines;
		private String pin;

		private Card(boolean chip, String pan, String name, String expiry, List<String> labels) {
			if (pan == null || !pan.matches("[0-9]{12,19}")) {
				throw new IllegalArgumentException("PAN must be 12 to 19 digits: " + pan);
			}
			if (expiry == null || !expiry.matches("[0-9]{2}(0[1-9]|1[0-2])")) {
				throw new IllegalArgumentException("expiry must be YYMM: " + expiry);
			}
			this.chip = chip;
			this.pan = pan;
			this.name = name;
			this.expiry = expiry;
			this.labels = labels;
		}

		/** The card refuses the transaction even when the online answer approves it. */
		public Card declines() {
			declines = true;
			return this;
		}

		/** The PIN the cardholder types on the reader. */
		public Card pin(String digits) {
			if (digits == null || !digits.matches("[0-9]{4,12}")) {
				throw new IllegalArgumentException("PIN must be 4 to 12 digits");
			}
			pin = digits;
			return this;
		}

		private String aid(int index) {
			return "A000000003" + (index + 1) + "010";
		}
	}

	public static Card swipeCard(String pan, String name, String expiryYYMM) {
		if (name == null || name.indexOf('^') >= 0) {
			throw new IllegalArgumentException("name must be given and hold no '^'");
		}
		return new Card(false, pan, name, expiryYYMM, List.of());
	}

	public static Card chipCard(String pan, String expiryYYMM, String... applicationLabels) {
		if (applicationLabels.length == 0 || applicationLabels.length > 9) {
			throw new IllegalArgumentException("a chip card has 1 to 9 applications");
		}
		for (String label : applicationLabels) {
			if (label.isEmpty() || label.length() > 16 || !StandardCharsets.US_ASCII.newEncoder().canEncode(label)) {
				throw new IllegalArgumentException("a label is 1 to 16 ASCII characters: " + label);
			}
		}
		return new Card(true, pan, "", expiryYYMM, List.of(applicationLabels));
	}

	// ---- what the run does to the reader ----

	/** A swipe card is swiped, a chip card inserted; the reader reports it now if it waits for one. */
	public synchronized void present(Card card) {
		presented = card;
		cardWaiting = true;
		readCard();
	}

	/** The cardholder keys an amount (e.g. "7.25") on the reader's keypad, for the INPUT_AMOUNT that waits or the next one. */
	public synchronized void keyInAmount(String amount) {
		String digits = "000000000000" + new BigDecimal(amount).movePointRight(2).toBigIntegerExact();
		keyedAmount = hexBytes(digits.substring(digits.length() - 12));
		answerKeyedAmount();
	}

	public synchronized void setBattery(int percent) {
		battery = percent;
	}

	public synchronized void setFirmware(String hex) {
		firmware = hex.toUpperCase(Locale.ROOT);
	}

	/** From now on the reader keeps its outgoing frames until releaseReplies(). */
	public synchronized void holdReplies() {
		if (held == null) {
			held = new ArrayList<>();
		}
	}

	/** The next frame the reader sends, on whichever link, carries a wrong checksum byte. */
	public synchronized void corruptNextFrame() {
		corrupt = true;
	}

	public synchronized void releaseReplies() {
		List<byte[]> frames = held;
		held = null;
		if (frames != null) {
			for (byte[] frame : frames) {
				emit(frame);
			}
		}
	}

	/** The reader goes away: the phone reads end of stream after what was already sent. */
	public void disconnect() {
		Wire old;
		synchronized (this) {
			old = wire;
			wire = null;
			held = null;
			endSession();
		}
		if (old != null) {
			old.hangUp();
		}
	}

	// ---- what crossed the link ----

	/** The payloads of the commands with that code, in the order they came. */
	public synchronized List<byte[]> received(int code) {
		return payloads(commands, code);
	}

	/** The bodies (b1, b2, TLVs) of the command-protocol commands with that code, in the order they came. */
	public synchronized List<byte[]> receivedApi(int code) {
		return payloads(apiCommands, code);
	}

	private static List<byte[]> payloads(List<Command> commands, int code) {
		List<byte[]> payloads = new ArrayList<>();
		for (Command command : commands) {
			if (command.code() == code) {
				payloads.add(command.payload().clone());
			}
		}
		return payloads;
	}

	/** The TLVs of the last command-protocol START_EMV, tag -> value in upper-case hex (e.g. 9F02 -> 000000001250). */
	public synchronized Map<String, String> startEmvData() {
		return startEmvData == null ? null : new LinkedHashMap<>(startEmvData);
	}

	/** The last amount the phone set, e.g. "12.50". */
	public synchronized String amount() {
		return amountBcd == null ? null : new BigDecimal(bcdDigits(amountBcd)).movePointLeft(2).toPlainString();
	}

	/** The last currency the phone set, e.g. "643". */
	public synchronized String currencyCode() {
		return currencyBcd == null ? null : bcdDigits(currencyBcd).substring(1);
	}

	public synchronized Hashtable<String, String> lastCardData() {
		return lastCardData == null ? null : new Hashtable<>(lastCardData);
	}

	public synchronized String lastOnlineRequest() {
		return lastOnlineRequest;
	}

	public synchronized String lastBatchData() {
		return lastBatchData;
	}

	public synchronized String lastOnlineResult() {
		return lastOnlineResult;
	}

	// ---- protocol core ----

	/** Connects the core to a transport; the transaction starts afresh. */
	public void attach(Wire newWire) {
		Wire old;
		synchronized (this) {
			old = wire;
			wire = newWire;
			endSession();
		}
		if (old != null && old != newWire) {
			old.hangUp();
		}
	}

	/** Bytes from the phone, in any pieces: whole frames are taken out and answered. */
	public synchronized void receive(byte[] data, int offset, int length) {
		inbox.write(data, offset, length);
		byte[] bytes = inbox.toByteArray();
		int position = 0;
		while (position < bytes.length) {
			int type = bytes[position] & 0xFF;
			if (type != TYPE_COMMAND && type != TYPE_API_COMMAND) {
				position++;
				continue;
			}
			if (bytes.length - position < 5) {
				break;
			}
			int size = ((bytes[position + 2] & 0xFF) << 8) | (bytes[position + 3] & 0xFF);
			if (bytes.length - position < size + 5) {
				break;
			}
			byte checksum = 0;
			for (int i = position; i < position + 4 + size; i++) {
				checksum ^= bytes[i];
			}
			if (checksum == bytes[position + 4 + size]) {
				byte[] body = Arrays.copyOfRange(bytes, position + 4, position + 4 + size);
				if (type == TYPE_COMMAND) {
					command(bytes[position + 1] & 0xFF, body);
				} else {
					apiCommand(bytes[position + 1] & 0xFF, body);
				}
			}
			position += size + 5;
		}
		inbox.reset();
		inbox.write(bytes, position, bytes.length - position);
	}

	private void command(int code, byte[] payload) {
		commands.add(new Command(code, payload));
		IntConsumer answer = status -> ack(code, status);
		switch (code) {
			case CMD_DEVICE_INFO:
				ack(code, ACK_OK);
				Map<String, String> info = new LinkedHashMap<>();
				info.put("batteryPercentage", Integer.toString(battery));
				info.put("firmwareVersion", firmware);
				info.put("serialNumber", serialNumber);
				event(EV_DEVICE_INFO, keyValues(info));
				break;
			case CMD_DEVICE_HERE:
			case CMD_SERVER_CONNECTIVITY:
				ack(code, ACK_OK);
				break;
			case CMD_CHECK_CARD:
				ack(code, ACK_OK);
				endTransaction();
				state = State.WAIT_CARD;
				event(EV_WAITING_FOR_CARD, new byte[] { MODE_SWIPE_OR_INSERT });
				readCard();
				break;
			case CMD_START_SWIPE:
				ack(code, ACK_OK);
				endTransaction();
				state = State.WAIT_SWIPE;
				event(EV_WAITING_FOR_CARD, new byte[] { MODE_SWIPE });
				readCard();
				break;
			case CMD_CANCEL_CHECK_CARD:
				ack(code, ACK_OK);
				boolean waiting = state == State.WAIT_CARD || state == State.WAIT_SWIPE;
				if (waiting) {
					state = State.IDLE;
				}
				event(EV_CANCEL_CHECK_CARD, new byte[] { (byte) (waiting ? 1 : 0) });
				break;
			case CMD_START_EMV:
				startEmv(answer, 0);
				break;
			case CMD_AMOUNT:
				boolean whole = payload.length == 15;
				amount(answer, whole ? Arrays.copyOf(payload, 6) : null, whole ? Arrays.copyOfRange(payload, 12, 14) : null);
				break;
			case CMD_SELECT_APPLICATION:
				selectApplication(answer, payload.length == 1 ? (payload[0] & 0xFF) - 1 : Integer.MAX_VALUE);
				break;
			case CMD_TERMINAL_TIME:
				terminalTime(answer, payload);
				break;
			case CMD_ONLINE_RESULT:
				onlineResult(answer, payload);
				break;
			case CMD_FINAL_CONFIRM:
				finalConfirm(answer, payload);
				break;
			case CMD_VERIFY_ID:
				verifyId(answer, payload);
				break;
			case CMD_START_PIN:
				startPin(code, payload);
				break;
			case CMD_CANCEL_PIN:
				ack(code, ACK_OK);
				if (pinRunning) {
					pinRunning = false;
					event(EV_PIN_RESULT, new byte[] { PIN_CANCEL });
				}
				break;
			case CMD_EMV_CARD_DATA:
				ack(code, ACK_OK);
				event(EV_EMV_CARD_DATA, presented != null && presented.chip ? cardData(presented, 0) : new byte[0]);
				break;
			case CMD_TRANSFER:
				// header, 27, FF 00 00, a 16-bit length and the data: the reader encrypts the data
				int size = payload.length < 7 ? -1 : (payload[5] & 0xFF) << 8 | (payload[6] & 0xFF);
				if (size <= 0 || payload.length != 7 + size) {
					ack(code, ACK_INPUT_INVALID);
					break;
				}
				ack(code, ACK_OK);
				String ksn = nextKsn();
				Map<String, String> encrypted = new LinkedHashMap<>();
				encrypted.put("encData", hex(encrypt(Arrays.copyOfRange(payload, 7, payload.length), ksn)));
				encrypted.put("ksn", ksn);
				event(EV_ENCRYPT_RESULT, keyValues(encrypted));
				break;
			case CMD_APDU:
				if (payload.length < 3 || payload.length != 2 + ((payload[0] & 0xFF) << 8 | (payload[1] & 0xFF))) {
					ack(code, ACK_INPUT_INVALID);
					break;
				}
				ack(code, ACK_OK);
				event(EV_APDU_RESULT, apduResponse(Arrays.copyOfRange(payload, 2, payload.length)));
				break;
			default:
				ack(code, ACK_NOT_AVAILABLE);
				break;
		}
	}

	/** Reports the presented card when the reader waits for one that fits. */
	private void readCard() {
		if (!cardWaiting || presented == null) {
			return;
		}
		Card card = presented;
		if (apiCardWait) {
			apiCardWait = false;
			cardWaiting = false;
			Map<String, byte[]> tags = new LinkedHashMap<>();
			tags.put("C0", new byte[] { (byte) (card.chip ? CARD_ICC : CARD_MCR) });
			if (!card.chip) {
				Map<String, String> data = swipe(card);
				lastCardData = new Hashtable<>(data);
				tags.put("C1", hexBytes(data.get("ksn")));
				tags.put("C2", hexBytes(data.get("encTrack1")));
				tags.put("C3", hexBytes(data.get("encTrack2")));
				tags.put("C4", data.get("maskedPAN").getBytes(StandardCharsets.US_ASCII));
			}
			reply(API_CHECK_CARD, ACK_OK, tlv(tags));
		} else if (state == State.WAIT_CARD && card.chip) {
			cardWaiting = false;
			state = State.CARD_INSERTED;
			emvCard = card;
			event(EV_CHECK_CARD, new byte[] { CARD_ICC });
		} else if ((state == State.WAIT_CARD || state == State.WAIT_SWIPE) && !card.chip) {
			cardWaiting = false;
			state = State.IDLE;
			Map<String, String> data = swipe(card);
			lastCardData = new Hashtable<>(data);
			event(EV_CHECK_CARD, concat(new byte[] { CARD_MCR }, keyValues(data)));
		}
	}

	private Map<String, String> swipe(Card card) {
		String ksn = nextKsn();
		byte[] key = sha256(hexBytes(ksn));
		String track1 = "B" + card.pan + "^" + card.name + "^" + card.expiry + "101";
		String track2 = card.pan + "=" + card.expiry + "101";
		Map<String, String> data = new LinkedHashMap<>();
		data.put("ksn", ksn);
		data.put("encTrack1", hex(xor(track1.getBytes(StandardCharsets.US_ASCII), key)));
		data.put("encTrack2", hex(xor(track2.getBytes(StandardCharsets.US_ASCII), key)));
		data.put("maskedPAN", card.pan.substring(0, 6) + "*".repeat(card.pan.length() - 10)
				+ card.pan.substring(card.pan.length() - 4));
		data.put("expiryDate", card.expiry);
		data.put("cardholderName", card.name);
		return data;
	}

	/** The data XOR the key of the KSN, as the reader encrypts. */
	private static byte[] encrypt(byte[] data, String ksn) {
		return xor(data, sha256(hexBytes(ksn)));
	}

	/** The card's answer to an APDU: the first 8 bytes of SHA-256 over the APDU, then 9000. */
	private static byte[] apduResponse(byte[] apdu) {
		return concat(Arrays.copyOf(sha256(apdu), 8), new byte[] { (byte) 0x90, 0x00 });
	}

	/**
	 * Starts EMV on the chip card: the one a card check found (drivers' protocol) or the presented
	 * one (command protocol, apiCode the starting command, whose reply ends the transaction). A
	 * START_EMV that carries the amount (9F02, 5F2A) goes on without asking for it.
	 */
	private void startEmv(IntConsumer answer, int apiCode) {
		boolean ready = apiCode == 0 ? state == State.CARD_INSERTED
				: presented != null && presented.chip && (state == State.IDLE || state == State.CARD_INSERTED);
		if (!ready) {
			answer.accept(ACK_NOT_AVAILABLE);
			return;
		}
		answer.accept(ACK_OK);
		if (apiCode != 0) {
			emvCard = presented;
			cardWaiting = false;
		}
		apiStart = apiCode;
		String amount = apiCode == API_START_EMV ? startEmvData.get("9F02") : null;
		String currency = apiCode == API_START_EMV ? startEmvData.get("5F2A") : null;
		state = State.AMOUNT;
		IntConsumer askForIt = status -> {
			if (status != ACK_OK) {
				ask(EV_SET_AMOUNT, API_SET_AMOUNT, new byte[0], new byte[0]);
			}
		};
		if (amount != null && currency != null) {
			amount(askForIt, hexBytes(amount), hexBytes(currency));
		} else {
			askForIt.accept(ACK_NOT_AVAILABLE);
		}
	}

	/** The amount and currency as BCD (6 and 2 bytes); an all-zero amount cancels the transaction. */
	private void amount(IntConsumer answer, byte[] amount, byte[] currency) {
		if (state != State.AMOUNT) {
			answer.accept(ACK_NOT_AVAILABLE);
			return;
		}
		if (amount == null || amount.length != 6 || currency == null || currency.length != 2
				|| bcdDigits(concat(amount, currency)) == null) {
			answer.accept(ACK_INPUT_INVALID);
			return;
		}
		answer.accept(ACK_OK);
		if (bcdDigits(amount).matches("0+")) {
			transactionResult(RESULT_CANCEL, null);
			return;
		}
		amountBcd = amount;
		currencyBcd = currency;
		if (emvCard.labels.size() > 1) {
			state = State.SELECT;
			ByteArrayOutputStream list = new ByteArrayOutputStream();
			for (String label : emvCard.labels) {
				list.write(label.length());
				list.writeBytes(label.getBytes(StandardCharsets.US_ASCII));
			}
			ask(EV_SELECT_APPLICATION, API_SELECT_APPLICATION, list.toByteArray(), labels(emvCard));
		} else {
			application = 0;
			askTerminalTime();
		}
	}

	/** The application at that index (from 0); -1 cancels. Ends a card read waiting for the choice too. */
	private void selectApplication(IntConsumer answer, int index) {
		if (state != State.SELECT) {
			answer.accept(ACK_NOT_AVAILABLE);
			return;
		}
		if (index >= emvCard.labels.size()) {
			answer.accept(ACK_INPUT_INVALID);
			return;
		}
		answer.accept(ACK_OK);
		if (readCode != 0) {
			int code = readCode;
			readCode = 0;
			state = State.IDLE;
			reply(code, index < 0 ? API_CANCELED : ACK_OK, index < 0 ? new byte[0] : readReply(code, index));
		} else if (index < 0) {
			transactionResult(RESULT_CANCEL, null);
		} else {
			application = index;
			askTerminalTime();
		}
	}

	/** Asks for the terminal time, unless the START_EMV gave it (DF04, a byte per two digits). */
	private void askTerminalTime() {
		state = State.TERMINAL_TIME;
		String given = apiStart == API_START_EMV ? startEmvData.get("DF04") : null;
		IntConsumer askForIt = status -> {
			if (status != ACK_OK) {
				ask(EV_TERMINAL_TIME, API_TERMINAL_TIME, new byte[0], new byte[0]);
			}
		};
		if (given != null) {
			terminalTime(askForIt, decimalBcd(hexBytes(given)));
		} else {
			askForIt.accept(ACK_NOT_AVAILABLE);
		}
	}

	/** The date and time, yyMMddHHmmss as BCD. */
	private void terminalTime(IntConsumer answer, byte[] payload) {
		if (state != State.TERMINAL_TIME) {
			answer.accept(ACK_NOT_AVAILABLE);
			return;
		}
		if (payload.length != 6 || bcdDigits(payload) == null) {
			answer.accept(ACK_INPUT_INVALID);
			return;
		}
		answer.accept(ACK_OK);
		date = Arrays.copyOfRange(payload, 0, 3);
		time = Arrays.copyOfRange(payload, 3, 6);
		Map<String, byte[]> tags = new LinkedHashMap<>();
		tags.put("5A", bcd(emvCard.pan));
		tags.put("5F24", expiryDate(emvCard));
		tags.put("9F02", amountBcd);
		tags.put("5F2A", currencyBcd);
		tags.put("9A", date);
		tags.put("9F21", time);
		tags.put("4F", hexBytes(emvCard.aid(application)));
		tags.put("50", emvCard.labels.get(application).getBytes(StandardCharsets.US_ASCII));
		tags.put("9F26", null);
		tags.put("95", new byte[5]);
		byte[] request = tlvWithCryptogram(tags);
		lastOnlineRequest = hex(request);
		state = State.ONLINE_RESULT;
		ask(EV_ONLINE_PROCESS, API_ONLINE_PROCESS_RESULT, request, request);
	}

	private void onlineResult(IntConsumer answer, byte[] payload) {
		if (state != State.ONLINE_RESULT) {
			answer.accept(ACK_NOT_AVAILABLE);
			return;
		}
		Map<String, byte[]> answerTags = new LinkedHashMap<>();
		if (!parseTlv(payload, 0, payload.length, answerTags::put, true)) {
			answer.accept(ACK_INPUT_INVALID);
			return;
		}
		answer.accept(ACK_OK);
		lastOnlineResult = hex(payload);
		responseCode = answerTags.get("8A");
		state = State.FINAL_CONFIRM;
		ask(EV_FINAL_CONFIRM, API_FINAL_CONFIRM_RESULT, new byte[0], new byte[0]);
	}

	/** 00 confirms, 01 does not. */
	private void finalConfirm(IntConsumer answer, byte[] payload) {
		if (state != State.FINAL_CONFIRM) {
			answer.accept(ACK_NOT_AVAILABLE);
			return;
		}
		if (payload.length != 1 || (payload[0] != 0 && payload[0] != 1)) {
			answer.accept(ACK_INPUT_INVALID);
			return;
		}
		answer.accept(ACK_OK);
		boolean approved = payload[0] == 0 && Arrays.equals(responseCode, APPROVED_CODE) && !emvCard.declines;
		Map<String, byte[]> tags = new LinkedHashMap<>();
		tags.put("5A", bcd(emvCard.pan));
		tags.put("9F02", amountBcd);
		tags.put("5F2A", currencyBcd);
		tags.put("9A", date);
		tags.put("8A", responseCode == null ? NO_ANSWER_CODE : responseCode);
		tags.put("9F26", null);
		tags.put("4F", hexBytes(emvCard.aid(application)));
		tags.put("95", new byte[5]);
		tags.put("9B", TSI);
		byte[] batch = tlvWithCryptogram(tags);
		lastBatchData = hex(batch);
		transactionResult(approved ? RESULT_APPROVED : RESULT_DECLINED, batch);
	}

	/** The cardholder's ID was checked (00) or not (01): taken while a transaction runs. */
	private void verifyId(IntConsumer answer, byte[] payload) {
		if (emvCard == null || state == State.IDLE || state == State.CARD_INSERTED) {
			answer.accept(ACK_NOT_AVAILABLE);
		} else {
			answer.accept(payload.length == 1 && (payload[0] == 0 || payload[0] == 1) ? ACK_OK : ACK_INPUT_INVALID);
		}
	}

	/**
	 * The transaction ends: the batch data (when it got that far) and the result, as events, or
	 * in the command protocol as the reply to the starting command (E1 batch data, C7 the result's
	 * name in ASCII).
	 */
	private void transactionResult(int result, byte[] batch) {
		state = State.IDLE;
		if (apiStart != 0) {
			Map<String, byte[]> tags = new LinkedHashMap<>();
			if (batch != null) {
				tags.put("E1", batch);
			}
			tags.put("C7", RESULT_NAMES[result].getBytes(StandardCharsets.US_ASCII));
			int code = apiStart;
			apiStart = 0;
			reply(code, ACK_OK, tlv(tags));
		} else {
			if (batch != null) {
				event(EV_BATCH_DATA, batch);
			}
			event(EV_TRANSACTION_RESULT, new byte[] { (byte) result });
		}
	}

	/** The reader asks for the next step: an event in the drivers' protocol, a request frame in the command protocol. */
	private void ask(int event, int apiCode, byte[] body, byte[] tlv) {
		if (apiStart != 0) {
			emit(frame(TYPE_API_REQUEST, apiCode, tlv));
		} else {
			event(event, body);
		}
	}

	/** PIN entry on the reader: the cardholder of the presented card types its PIN, if it has one. */
	private void startPin(int code, byte[] payload) {
		if (pinRunning) {
			ack(code, ACK_NOT_AVAILABLE);
			return;
		}
		if (payload.length < 1) {
			ack(code, ACK_INPUT_INVALID);
			return;
		}
		ack(code, ACK_OK);
		pinRunning = true;
		event(EV_PIN_REQUEST, new byte[0]);
		Map<String, String> result = pinEntered(Arrays.copyOfRange(payload, 1, payload.length));
		if (result != null) {
			pinRunning = false;
			event(EV_PIN_RESULT, concat(new byte[] { PIN_ENTERED }, keyValues(result)));
		}
	}

	/** The KSN and the encrypted PIN block (epb) of the presented card's PIN, or null when it has none. */
	private Map<String, String> pinEntered(byte[] random) {
		if (presented == null || presented.pin == null) {
			return null;
		}
		byte[] block = pinBlock(presented.pin, presented.pan);
		if (random.length > 0) {
			for (int i = 0; i < block.length; i++) {
				block[i] ^= random[i % random.length];
			}
		}
		Map<String, String> result = new LinkedHashMap<>();
		result.put("ksn", nextKsn());
		result.put("epb", hex(block));
		return result;
	}

	/** ISO 9564 format 0: PIN field 0, length, digits, F fill, XOR 0000 and the PAN's 12 rightmost digits before the check digit. */
	private static byte[] pinBlock(String pin, String pan) {
		String pinField = "0" + Integer.toHexString(pin.length()) + pin + "F".repeat(14 - pin.length());
		String account = "000000000000" + pan.substring(0, pan.length() - 1);
		String panField = "0000" + account.substring(account.length() - 12);
		return xor(hexBytes(pinField), hexBytes(panField));
	}

	// ---- the command protocol of com.bbpos.command ----

	/**
	 * A 0x4E command: body = b1, b2, then TLVs (private tags read as primitive). Each gets one 0x52
	 * reply, [status] + TLV, when its work completes (status 3: it was cancelled); what the reader
	 * asks for meanwhile goes out as a 0x51 request frame whose code is the command that answers
	 * it. See com.bbpos.command.CommLink for the tags.
	 */
	private void apiCommand(int code, byte[] body) {
		apiCommands.add(new Command(code, body));
		Map<String, byte[]> tags = new LinkedHashMap<>();
		if (body.length < 2 || !parseTlv(body, 2, body.length, tags::put, false)) {
			reply(code, ACK_INPUT_INVALID, new byte[0]);
			return;
		}
		IntConsumer answer = status -> reply(code, status, new byte[0]);
		boolean chip = presented != null && presented.chip;
		switch (code) {
			case API_DEVICE_INFO:
				reply(code, ACK_OK, deviceInfo(tags.getOrDefault("DF0A", new byte[0])));
				break;
			case API_CHECK_CARD:
				apiCardWait = true;
				readCard();
				break;
			case API_START_EMV:
				startEmvData = new LinkedHashMap<>();
				for (Map.Entry<String, byte[]> tag : tags.entrySet()) {
					startEmvData.put(tag.getKey(), hex(tag.getValue()));
				}
				// fall through
			case API_START_WITHOUT_DATA:
				// the reply comes when the transaction ends, unless it cannot start
				startEmv(status -> {
					if (status != ACK_OK) {
						answer.accept(status);
					}
				}, code);
				break;
			case API_SET_AMOUNT:
				amount(answer, tags.get("9F02"), tags.get("5F2A"));
				break;
			case API_SELECT_APPLICATION:
				byte[] index = tags.get("DF24");
				selectApplication(answer, index != null && index.length == 1 ? index[0] & 0xFF : Integer.MAX_VALUE);
				break;
			case API_TERMINAL_TIME:
				terminalTime(answer, decimalBcd(tags.getOrDefault("DF04", new byte[0])));
				break;
			case API_ONLINE_PROCESS_RESULT:
				onlineResult(answer, tags.getOrDefault("DF3B", new byte[0]));
				break;
			case API_FINAL_CONFIRM_RESULT:
				finalConfirm(answer, tags.getOrDefault("DE", new byte[0]));
				break;
			case API_VERIFY_ID_RESULT:
				verifyId(answer, tags.getOrDefault("DE", new byte[0]));
				break;
			case API_PIN_ENTRY:
				if (apiPin != null) {
					reply(code, ACK_NOT_AVAILABLE, new byte[0]);
					break;
				}
				apiPin = tags.getOrDefault("CA", new byte[0]);
				Map<String, String> pin = pinEntered(apiPin);
				if (pin != null) {
					apiPin = null;
					reply(code, ACK_OK, tlv(Map.of("C1", hexBytes(pin.get("ksn")), "99", hexBytes(pin.get("epb")))));
				}
				break;
			case API_INPUT_AMOUNT:
				if (tags.get("5F2A") == null || inputCurrency != null) {
					reply(code, tags.get("5F2A") == null ? ACK_INPUT_INVALID : ACK_NOT_AVAILABLE, new byte[0]);
					break;
				}
				inputCurrency = tags.get("5F2A");
				answerKeyedAmount();
				break;
			case API_ENCRYPT_DATA:
				byte[] data = tags.get("DF1E");
				if (data == null || data.length == 0) {
					reply(code, ACK_INPUT_INVALID, new byte[0]);
					break;
				}
				String ksn = nextKsn();
				reply(code, ACK_OK, tlv(Map.of("DF1E", encrypt(data, ksn), "C1", hexBytes(ksn))));
				break;
			case API_GET_EMV_CARD_DATA:
				reply(code, ACK_OK, chip ? cardData(presented, 0) : noChip());
				break;
			case API_READ_CARD:
			case API_READ_CARD_RECORDS:
				if (!chip) {
					reply(code, ACK_OK, noChip());
					break;
				}
				if (state != State.IDLE) {
					reply(code, ACK_NOT_AVAILABLE, new byte[0]);
					break;
				}
				emvCard = presented;
				byte[] auto = tags.get("DF23");
				if (emvCard.labels.size() > 1 && (auto == null || auto.length != 1 || auto[0] == 0)) {
					readCode = code;
					state = State.SELECT;
					emit(frame(TYPE_API_REQUEST, API_SELECT_APPLICATION, labels(emvCard)));
				} else {
					reply(code, ACK_OK, readReply(code, 0));
				}
				break;
			case API_READ_CARD_ENTRIES:
				ByteArrayOutputStream entries = new ByteArrayOutputStream();
				for (int i = 0; chip && i < presented.labels.size(); i++) {
					entries.writeBytes(tlv(Map.of("61", tlv(application(presented, i)))));
				}
				reply(code, ACK_OK, chip ? entries.toByteArray() : noChip());
				break;
			case API_EXCHANGE_APDU:
				// DF2C type and DF2D time of a batch entry come along; each DF2B APDU is answered in order
				ByteArrayOutputStream responses = new ByteArrayOutputStream();
				parseTlv(body, 2, body.length, (tag, value) -> {
					if (tag.equals("DF2B")) {
						responses.writeBytes(tlv(Map.of("DF2B", apduResponse(value))));
					}
				}, false);
				reply(code, ACK_OK, responses.toByteArray());
				break;
			case API_CANCEL:
				byte[] cancelled = tags.get("DF59");
				int target = cancelled != null && cancelled.length == 1 ? cancelled[0] & 0xFF : -1;
				if (target == API_CHECK_CARD && apiCardWait) {
					apiCardWait = false;
					reply(API_CHECK_CARD, ACK_OK, tlv(Map.of("C0", new byte[] { 0 })));
				} else if (target == API_PIN_ENTRY && apiPin != null) {
					apiPin = null;
					reply(API_PIN_ENTRY, API_CANCELED, new byte[0]);
				} else if (target == API_INPUT_AMOUNT && inputCurrency != null) {
					inputCurrency = null;
					reply(API_INPUT_AMOUNT, API_CANCELED, new byte[0]);
				} else if (target == API_SELECT_APPLICATION && state == State.SELECT) {
					selectApplication(status -> {
					}, -1);
				} else if (target == API_SET_AMOUNT && state == State.AMOUNT
						|| target == API_START_WITHOUT_DATA && apiStart == target && state != State.IDLE) {
					transactionResult(RESULT_CANCEL, null);
				}
				reply(code, ACK_OK, new byte[0]);
				break;
			default:
				reply(code, ACK_NOT_AVAILABLE, new byte[0]);
				break;
		}
	}

	/** Answers an INPUT_AMOUNT once the cardholder has keyed an amount: 9F02 and the currency asked for. */
	private void answerKeyedAmount() {
		if (inputCurrency != null && keyedAmount != null) {
			byte[] reply = tlv(Map.of("9F02", keyedAmount, "5F2A", inputCurrency));
			inputCurrency = null;
			keyedAmount = null;
			reply(API_INPUT_AMOUNT, ACK_OK, reply);
		}
	}

	/** C0 of the card the reader holds when a command needs a chip: none (0) or not a chip (3). */
	private byte[] noChip() {
		return tlv(Map.of("C0", new byte[] { (byte) (presented == null ? 0 : 3) }));
	}

	/** The application's AID (4F) and label (50). */
	private static Map<String, byte[]> application(Card card, int index) {
		Map<String, byte[]> tags = new LinkedHashMap<>();
		tags.put("4F", hexBytes(card.aid(index)));
		tags.put("50", card.labels.get(index).getBytes(StandardCharsets.US_ASCII));
		return tags;
	}

	/** The card's applications as 50 labels, in order. */
	private static byte[] labels(Card card) {
		ByteArrayOutputStream labels = new ByteArrayOutputStream();
		for (String label : card.labels) {
			labels.writeBytes(tlv(Map.of("50", label.getBytes(StandardCharsets.US_ASCII))));
		}
		return labels.toByteArray();
	}

	/** The chip card's data with the application at that index: 5A PAN, 5F24 expiry, 4F, 50. */
	private static byte[] cardData(Card card, int index) {
		Map<String, byte[]> tags = new LinkedHashMap<>();
		tags.put("5A", bcd(card.pan));
		tags.put("5F24", expiryDate(card));
		tags.putAll(application(card, index));
		return tlv(tags);
	}

	/** The card's expiry date as 5F24 holds it: YYMMDD, the last day of the month. */
	private static byte[] expiryDate(Card card) {
		YearMonth expiry = YearMonth.of(2000 + Integer.parseInt(card.expiry.substring(0, 2)),
				Integer.parseInt(card.expiry.substring(2)));
		return bcd(card.expiry + expiry.lengthOfMonth());
	}

	/** READ_CARD: the card's data; READ_CARD_RECORDS: its records, 70 templates (track 2 equivalent; the card data). */
	private byte[] readReply(int code, int index) {
		if (code == API_READ_CARD) {
			return cardData(emvCard, index);
		}
		byte[] track2 = tlv(Map.of("57", bcd(emvCard.pan + "D" + emvCard.expiry + "101")));
		return concat(tlv(Map.of("70", track2)), tlv(Map.of("70", cardData(emvCard, index))));
	}

	/** Two decimal digits a byte (24 is 0x18) to BCD (0x24); a byte above 99 gives a nibble that is no digit. */
	private static byte[] decimalBcd(byte[] decimal) {
		byte[] bcd = new byte[decimal.length];
		for (int i = 0; i < decimal.length; i++) {
			int value = decimal[i] & 0xFF;
			bcd[i] = (byte) ((value / 10) << 4 | value % 10);
		}
		return bcd;
	}

	/**
	 * The TLVs of the requested tags (the DF0A list) the reader knows: D3 battery percentage (one
	 * byte), D7 firmware version, DF12 serial number.
	 */
	private byte[] deviceInfo(byte[] list) {
		Map<String, byte[]> known = Map.of("D3", new byte[] { (byte) battery }, "D7", hexBytes(firmware), "DF12",
				hexBytes(serialNumber));
		Map<String, byte[]> info = new LinkedHashMap<>();
		int position = 0;
		while (position < list.length) {
			int start = position;
			if ((list[position++] & 0x1F) == 0x1F) {
				while (position < list.length && (list[position++] & 0x80) != 0) {
					// more tag bytes
				}
			}
			String tag = hex(Arrays.copyOfRange(list, start, position));
			if (known.containsKey(tag)) {
				info.put(tag, known.get(tag));
			}
		}
		return tlv(info);
	}

	private void reply(int code, int status, byte[] tlv) {
		emit(frame(TYPE_API_REPLY, code, concat(new byte[] { (byte) status }, tlv)));
	}

	/** A transaction or a wait for a card ends; the presented card stays. */
	private void endTransaction() {
		state = State.IDLE;
		emvCard = null;
		responseCode = null;
		apiStart = 0;
		readCode = 0;
	}

	/** The link changes or ends: whatever ran on the reader stops. */
	private void endSession() {
		endTransaction();
		pinRunning = false;
		apiCardWait = false;
		apiPin = null;
		inputCurrency = null;
	}

	private String nextKsn() {
		ksnCounter++;
		return ksnPrefix + String.format("%06X", ksnCounter);
	}

	private void ack(int code, int status) {
		emit(frame(TYPE_ACK, code, new byte[] { (byte) status }));
	}

	private void event(int code, byte[] body) {
		emit(frame(TYPE_EVENT, code, body));
	}

	private void emit(byte[] frame) {
		if (held != null) {
			held.add(frame);
		} else if (wire != null) {
			if (corrupt) {
				corrupt = false;
				frame[frame.length - 1] ^= 0x5A;
			}
			wire.send(frame);
		}
	}

	// ---- encodings ----

	private static byte[] frame(int type, int code, byte[] body) {
		byte[] frame = new byte[body.length + 5];
		frame[0] = (byte) type;
		frame[1] = (byte) code;
		frame[2] = (byte) (body.length >> 8);
		frame[3] = (byte) body.length;
		System.arraycopy(body, 0, frame, 4, body.length);
		for (int i = 0; i < body.length + 4; i++) {
			frame[body.length + 4] ^= frame[i];
		}
		return frame;
	}

	/** Repeated [keyLen(1)] key(ASCII) [valLen(2)] value(UTF-8). */
	private static byte[] keyValues(Map<String, String> values) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Map.Entry<String, String> entry : values.entrySet()) {
			byte[] key = entry.getKey().getBytes(StandardCharsets.US_ASCII);
			byte[] value = entry.getValue().getBytes(StandardCharsets.UTF_8);
			out.write(key.length);
			out.writeBytes(key);
			out.write(value.length >> 8);
			out.write(value.length);
			out.writeBytes(value);
		}
		return out.toByteArray();
	}

	/** The TLV of the tags in order; the one null value, 9F26, is the first 8 bytes of SHA-256 over the other values. */
	private static byte[] tlvWithCryptogram(Map<String, byte[]> tags) {
		ByteArrayOutputStream values = new ByteArrayOutputStream();
		for (byte[] value : tags.values()) {
			if (value != null) {
				values.writeBytes(value);
			}
		}
		tags.put("9F26", Arrays.copyOf(sha256(values.toByteArray()), 8));
		return tlv(tags);
	}

	/** BER-TLV of the tags in order. */
	private static byte[] tlv(Map<String, byte[]> tags) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Map.Entry<String, byte[]> entry : tags.entrySet()) {
			byte[] value = entry.getValue();
			out.writeBytes(hexBytes(entry.getKey()));
			if (value.length > 0xFF) {
				out.write(0x82);
				out.write(value.length >> 8);
			} else if (value.length > 0x7F) {
				out.write(0x81);
			}
			out.write(value.length);
			out.writeBytes(value);
		}
		return out.toByteArray();
	}

	/** Reads BER-TLV, tag (upper hex) and value in order, descending into constructed tags when open; false when malformed. */
	private static boolean parseTlv(byte[] data, int start, int end, BiConsumer<String, byte[]> tags, boolean open) {
		int position = start;
		while (position < end) {
			int tagStart = position;
			boolean constructed = (data[position] & 0x20) != 0;
			if ((data[position++] & 0x1F) == 0x1F) {
				do {
					if (position >= end) {
						return false;
					}
				} while ((data[position++] & 0x80) != 0);
			}
			String tag = hex(Arrays.copyOfRange(data, tagStart, position));
			if (position >= end) {
				return false;
			}
			int length = data[position++] & 0xFF;
			if (length > 0x80) {
				int count = length & 0x7F;
				if (count > 2 || position + count > end) {
					return false;
				}
				length = 0;
				for (int i = 0; i < count; i++) {
					length = (length << 8) | (data[position++] & 0xFF);
				}
			} else if (length == 0x80) {
				return false;
			}
			if (position + length > end) {
				return false;
			}
			if (constructed && open) {
				if (!parseTlv(data, position, position + length, tags, true)) {
					return false;
				}
			} else {
				tags.accept(tag, Arrays.copyOfRange(data, position, position + length));
			}
			position += length;
		}
		return true;
	}

	/** Packed BCD of the digits, an odd count filled with F. */
	private static byte[] bcd(String digits) {
		return hexBytes(digits.length() % 2 == 0 ? digits : digits + "F");
	}

	/** The decimal digits of packed BCD, or null when a nibble is not a digit. */
	private static String bcdDigits(byte[] bcd) {
		String digits = hex(bcd);
		return digits.matches("[0-9]*") ? digits : null;
	}

	private static String hex(byte[] bytes) {
		StringBuilder text = new StringBuilder();
		for (byte b : bytes) {
			text.append(String.format("%02X", b & 0xFF));
		}
		return text.toString();
	}

	private static byte[] hexBytes(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}

	/** The data XOR the key, the key repeated. */
	private static byte[] xor(byte[] data, byte[] key) {
		byte[] result = new byte[data.length];
		for (int i = 0; i < data.length; i++) {
			result[i] = (byte) (data[i] ^ key[i % key.length]);
		}
		return result;
	}

	private static byte[] concat(byte[] first, byte[] second) {
		byte[] result = Arrays.copyOf(first, first.length + second.length);
		System.arraycopy(second, 0, result, first.length, second.length);
		return result;
	}

	private static byte[] sha256(byte[] data) {
		try {
			return MessageDigest.getInstance("SHA-256").digest(data);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	// ---- Bluetooth transport ----

	/**
	 * Called by ShadowReaderDevice with each RFCOMM socket the SDK creates for a device address.
	 *
	 * @return false when no reader has that address
	 */
	static boolean plugIn(String address, BluetoothSocket socket) {
		SimulatedReader simulated = READERS.get(address.toUpperCase(Locale.ROOT));
		if (simulated != null) {
			simulated.attachSocket(socket);
		}
		return simulated != null;
	}

	private void attachSocket(BluetoothSocket socket) {
		ShadowBluetoothSocket shadow = Shadow.extract(socket);
		BluetoothLink link = new BluetoothLink(socket, shadow.getInputStreamFeeder(), shadow.getOutputStreamSink());
		synchronized (this) {
			if (writer == null) {
				writer = new Thread(this::writeLoop, "SimulatedReader writer " + address);
				reader = new Thread(this::readLoop, "SimulatedReader reader " + address);
				writer.setDaemon(true);
				reader.setDaemon(true);
				writer.start();
				reader.start();
			}
		}
		socketLink.set(link);
		attach(link);
	}

	/** The one thread that writes into the sockets' feeders, so the phone's reads never see a dead writer. */
	private void writeLoop() {
		while (!closed) {
			try {
				writes.take().run();
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** The one thread that reads what the phone wrote; it polls, so a dead or quiet phone writer never blocks it. */
	private void readLoop() {
		byte[] buffer = new byte[1024];
		while (!closed) {
			BluetoothLink link = socketLink.get();
			int count = link == null ? 0 : link.read(buffer);
			if (count > 0) {
				receive(buffer, 0, count);
			} else {
				try {
					Thread.sleep(5);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}

	/** One RFCOMM socket: the feeder is what the phone reads, the sink what the phone wrote. */
	private final class BluetoothLink implements Wire {
		private final BluetoothSocket socket;
		private final PipedOutputStream feeder;
		private final PipedInputStream sink;
		private volatile boolean dead;

		BluetoothLink(BluetoothSocket socket, PipedOutputStream feeder, PipedInputStream sink) {
			this.socket = socket;
			this.feeder = feeder;
			this.sink = sink;
		}

		@Override
		public void send(byte[] frame) {
			writes.add(() -> write(frame));
		}

		@Override
		public void hangUp() {
			socketLink.compareAndSet(this, null);
			writes.add(this::shut);
		}

		private void write(byte[] frame) {
			if (dead) {
				return;
			}
			try {
				feeder.write(frame);
				feeder.flush();
			} catch (IOException e) {
				lost();
			}
		}

		/** What the phone wrote so far, 0 when nothing; a socket the phone closed ends the link. */
		int read(byte[] buffer) {
			try {
				int available = sink.available();
				if (available > 0) {
					return sink.read(buffer, 0, Math.min(available, buffer.length));
				}
			} catch (IOException e) {
				lost();
				return 0;
			}
			// The shadow's state, not isConnected(): a socket closed before this loop first saw it
			// connected is CLOSED too.
			if ("CLOSED".equals(ReflectionHelpers.<Object>getField(Shadow.extract(socket), "state").toString())) {
				lost();
			}
			return 0;
		}

		/** The phone's side ended: the core forgets this link. */
		private void lost() {
			socketLink.compareAndSet(this, null);
			synchronized (SimulatedReader.this) {
				if (wire == this) {
					wire = null;
					endSession();
				}
			}
			shut();
		}

		/** Closes both pipes: the phone reads end of stream and its writes fail. */
		void shut() {
			dead = true;
			try {
				feeder.close();
			} catch (IOException e) {
				// already closed
			}
			try {
				sink.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}

	// ---- audio transport ----

	/** Samples per bit cell. */
	private static final int CELL = 20;
	private static final int LEVEL = 12000;
	/** Silent samples around each burst the reader sends. */
	private static final int GAP = 200;
	/** Below this a sample is silence; this many silent samples in a row end a burst. */
	private static final int QUIET = 3000;
	private static final int BURST_END = 100;
	/** Bytes of silence each new AudioRecord reads first: the part the phone discards. */
	private static final int LEAD_IN = 28672;

	/**
	 * The reader goes on the phone's audio jack: it becomes what AudioRecord reads and hears what
	 * AudioTrack plays, its core talks over that link, and the phone is told a headset with a
	 * microphone was plugged in.
	 */
	public void plugInAudio(Context context) {
		AudioLink link = new AudioLink();
		ShadowAudioRecord.setSourceProvider(link);
		ShadowAudioTrack.addAudioDataListener(link);
		synchronized (this) {
			audio = link;
		}
		attach(link);
		context.sendStickyBroadcast(headset(1));
	}

	/** The reader leaves the audio jack: the phone records silence and the reader hears nothing. */
	public void unplugAudio(Context context) {
		AudioLink link;
		synchronized (this) {
			link = audio;
			if (link != null && wire == link) {
				wire = null;
				endSession();
			}
		}
		if (link != null) {
			link.unplug();
		}
		context.sendStickyBroadcast(headset(0));
	}

	private static Intent headset(int state) {
		return new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", state).putExtra("microphone", 1);
	}

	/**
	 * One burst per frame, 16-bit little-endian mono: silence, 16 zero cells, a one cell, the frame
	 * bytes LSB first, two zero cells, silence. The level flips at every cell boundary and in the
	 * middle of a one cell.
	 */
	private static byte[] modulate(byte[] frame) {
		int cells = 16 + 1 + frame.length * 8 + 2;
		byte[] pcm = new byte[(GAP + cells * CELL + GAP) * 2];
		int position = GAP * 2;
		int level = -LEVEL;
		for (int cell = 0; cell < cells; cell++) {
			int bit = cell - 17;
			boolean one = bit == -1 || bit >= 0 && bit < frame.length * 8 && (frame[bit / 8] >> (bit % 8) & 1) != 0;
			level = -level;
			for (int i = 0; i < CELL; i++) {
				if (one && i == CELL / 2) {
					level = -level;
				}
				pcm[position++] = (byte) level;
				pcm[position++] = (byte) (level >> 8);
			}
		}
		return pcm;
	}

	/**
	 * The audio jack. Frames the core sends wait as bursts until the phone's AudioRecord reads
	 * them; when none waits it reads silence. What the phone's AudioTrack plays is demodulated on
	 * the playing thread and goes to receive().
	 */
	private final class AudioLink implements Wire, ShadowAudioRecord.AudioRecordSourceProvider,
			ShadowAudioRecord.AudioRecordSource, ShadowAudioTrack.OnAudioDataWrittenListener {
		/** Guards the bursts, the read position and the lead-in. */
		private final ArrayDeque<byte[]> bursts = new ArrayDeque<>();
		private int position;
		private AudioRecord recorder;
		private int lead;

		// the demodulator, guarded by the reader's lock
		private int silent;
		private int sign;
		private int run;
		private boolean half;
		private boolean broken;
		private int zeros;
		private boolean started;
		private int bits;
		private int bitCount;
		private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

		@Override
		public void send(byte[] frame) {
			byte[] burst = modulate(frame);
			synchronized (bursts) {
				bursts.add(burst);
			}
		}

		@Override
		public void hangUp() {
			ShadowAudioTrack.removeAudioDataListener(this);
		}

		/** Nothing more is heard or served. */
		void unplug() {
			hangUp();
			synchronized (bursts) {
				bursts.clear();
				position = 0;
			}
		}

		/** Every new AudioRecord first reads LEAD_IN bytes of silence. */
		@Override
		public ShadowAudioRecord.AudioRecordSource get(AudioRecord record) {
			synchronized (bursts) {
				if (record != recorder) {
					recorder = record;
					lead = LEAD_IN;
				}
			}
			return this;
		}

		/** Fills the whole read (whole samples): waiting bursts, then silence; a read of silence only takes 5 ms. */
		@Override
		public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
			int count = size & ~1;
			int served = 0;
			synchronized (bursts) {
				if (lead > 0) {
					lead -= count;
				} else {
					while (served < count && !bursts.isEmpty()) {
						byte[] burst = bursts.peek();
						int n = Math.min(count - served, burst.length - position);
						System.arraycopy(burst, position, buffer, offset + served, n);
						served += n;
						position += n;
						if (position == burst.length) {
							bursts.poll();
							position = 0;
						}
					}
				}
			}
			Arrays.fill(buffer, offset + served, offset + count, (byte) 0);
			if (served == 0 && blocking) {
				try {
					Thread.sleep(5);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			return count;
		}

		/** One write of the phone's AudioTrack: 16-bit little-endian mono samples. */
		@Override
		public void onAudioDataWritten(AudioTrack track, byte[] data, AudioFormat format) {
			synchronized (SimulatedReader.this) {
				for (int i = 0; i + 1 < data.length; i += 2) {
					sample((short) (data[i] & 0xFF | data[i + 1] << 8));
				}
			}
		}

		/** Measures the runs between level flips; enough silence ends the burst. */
		private void sample(int value) {
			if (value < QUIET && value > -QUIET) {
				if (++silent == BURST_END) {
					endBurst();
				}
				return;
			}
			silent = 0;
			int level = value > 0 ? 1 : -1;
			if (level == sign) {
				run++;
				return;
			}
			if (sign != 0) {
				cell(run);
			}
			sign = level;
			run = 1;
		}

		/** A run of about 20 samples is a zero cell, two of about 10 a one cell. */
		private void cell(int samples) {
			boolean shortRun = samples >= 6 && samples <= 14;
			if (broken) {
				return;
			}
			if (shortRun && !half) {
				half = true;
				return;
			}
			if (!shortRun && (half || samples < 15 || samples > 25)) {
				broken = true;
				return;
			}
			half = false;
			int bit = shortRun ? 1 : 0;
			if (!started) {
				started = bit == 1 && zeros >= 8;
				zeros = bit == 0 ? zeros + 1 : 0;
				return;
			}
			bits |= bit << bitCount;
			if (++bitCount == 8) {
				bytes.write(bits);
				bits = 0;
				bitCount = 0;
			}
		}

		/** The whole bytes of an unbroken burst go to the core; a partial last byte is dropped. */
		private void endBurst() {
			if (started && !broken && bytes.size() > 0) {
				byte[] frame = bytes.toByteArray();
				receive(frame, 0, frame.length);
			}
			sign = 0;
			half = false;
			broken = false;
			zeros = 0;
			started = false;
			bits = 0;
			bitCount = 0;
			bytes.reset();
		}
	}
}
