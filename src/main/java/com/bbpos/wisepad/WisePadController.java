package com.bbpos.wisepad;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.bbpos.command.ConnectionTarget;
import com.bbpos.controller.ControllerCore;
import com.bbpos.controller.DeviceController;
import com.bbpos.controller.Protocol;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.UUID;

/**
 * Driver of the Bluetooth (and audio) reader. There is one instance; the listener given last to
 * getInstance receives the callbacks. Each command runs a ControllerCore task; the replies come
 * back through onPacket and onDeviceMessage and reach the listener on the callback thread.
 */
public class WisePadController {
	private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private static WisePadController instance;

	/** Detector settings for AudioReader. */
	static ToneDetector.Settings detectorSettings = new ToneDetector.Settings();

	/** The audio link while it runs: what the reader sends, and what the phone sends. */
	private static AudioReader audioReader;
	private static ToneWriter toneWriter;

	private final Context context;
	private volatile WisePadControllerListener listener;
	private final ControllerCore core = new ControllerCore(new CoreEvents());
	private volatile BluetoothSocket socket;
	private volatile boolean connected;

	private WisePadController(Context context, WisePadControllerListener listener) {
		this.context = context;
		this.listener = listener;
	}

	/**
	 * Returns the shared instance, created on the first call, and sets its listener.
	 */
	public static WisePadController getInstance(Context context, WisePadControllerListener listener) {
		if (instance == null) {
			instance = new WisePadController(context, listener);
		} else {
			instance.listener = listener;
		}
		return instance;
	}

	/**
	 * Runs the audio link, stopping one already running: AudioReader on the shared instance
	 * (created without a listener when there is none yet) hands what the reader sends to onPacket,
	 * and the returned ToneWriter plays what the phone sends.
	 */
	public static synchronized ControllerCore.Link startAudio(Context context) {
		stopAudio();
		if (instance == null) {
			instance = new WisePadController(context, null);
		}
		audioReader = new AudioReader(instance);
		audioReader.start();
		toneWriter = new ToneWriter();
		return toneWriter;
	}

	public static synchronized void stopAudio() {
		if (audioReader != null) {
			audioReader.stop();
			audioReader = null;
		}
		if (toneWriter != null) {
			toneWriter.stop();
			toneWriter = null;
		}
	}

	public void resetWisePadController() {
		core.reset();
	}

	/**
	 * Connects to the device's serial port socket and reads it on a thread of its own; the result
	 * is onBTv2Connected, or onError(FAIL_TO_START_BTV2).
	 */
	public void startBTv2(BluetoothDevice device) {
		new Thread(() -> readBluetooth(device), "WisePad BTv2").start();
	}

	public void stopBTv2() {
		connected = false;
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
		}
	}

	public boolean isDevicePresent() {
		return connected;
	}

	public void getDeviceInfo() {
		core.getDeviceInfo();
	}

	public void checkCard() {
		core.checkCard();
	}

	public void cancelCheckCard() {
		core.cancelCheckCard();
	}

	public void startSwipe() {
		core.startSwipe();
	}

	public void startEmv(EmvOption emvOption) {
		core.startEmv(DeviceController.EmvOption.valueOf(emvOption.name()));
	}

	/**
	 * The currency characters are not sent: the amount command carries the currency code only.
	 */
	public void setAmount(String amount, String cashbackAmount, String currencyCode,
			TransactionType transactionType, CurrencyCharacter[] currencyCharacters) {
		core.setAmount(amount, cashbackAmount, currencyCode, DeviceController.TransactionType.valueOf(transactionType.name()));
	}

	public void selectApplication(int index) {
		core.selectApplication(index);
	}

	public void cancelSelectApplication() {
		core.cancelSelectApplication();
	}

	public void sendServerConnectivity(boolean connected) {
		core.sendServerConnectivity(connected);
	}

	public void sendOnlineProcessResult(String tlv) {
		core.sendOnlineProcessResult(tlv);
	}

	public void sendTerminalTime(String terminalTime) {
		core.sendTerminalTime(terminalTime);
	}

	public void sendFinalConfirmResult(boolean confirmed) {
		core.sendFinalConfirmResult(confirmed);
	}

	/**
	 * @param data "pinEntryTimeout" (Integer, seconds) and "randomNumber" (hex)
	 */
	public void startPinEntry(Hashtable<String, Object> data) {
		core.startPinEntry((Integer) data.get("pinEntryTimeout"), (String) data.get("randomNumber"));
	}

	public void cancelPinEntry() {
		core.cancelPinEntry();
	}

	private void readBluetooth(BluetoothDevice device) {
		BluetoothSocket bluetoothSocket;
		try {
			bluetoothSocket = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
			socket = bluetoothSocket;
			bluetoothSocket.connect();
			OutputStream out = bluetoothSocket.getOutputStream();
			core.open(out::write);
		} catch (IOException e) {
			core.post(() -> listener.onError(Error.FAIL_TO_START_BTV2));
			return;
		}
		connected = true;
		core.post(() -> listener.onBTv2Connected(device));
		try {
			DataInputStream in = new DataInputStream(bluetoothSocket.getInputStream());
			while (true) {
				byte[] frame = new byte[4];
				in.readFully(frame);
				if (frame[0] != (byte) 0xF1) {
					int length = (frame[2] & 0xFF) << 8 | (frame[3] & 0xFF);
					frame = Arrays.copyOf(frame, length + 5);
					in.readFully(frame, 4, length + 1);
				}
				// A frame whose checksum fails is dropped.
				if (Checksum.calculate(Arrays.copyOf(frame, frame.length - 1)) != frame[frame.length - 1]) {
					continue;
				}
				if (frame[0] == (byte) 0xF1) {
					onDeviceMessage(new DeviceMessage(frame[1], frame[2]));
				} else {
					onPacket(new Packet(frame[0], frame[1], Arrays.copyOfRange(frame, 4, frame.length - 1)));
				}
			}
		} catch (IOException e) {
		} finally {
			// A link that a later startBTv2 replaced is no longer this thread's to close.
			if (socket == bluetoothSocket) {
				connected = false;
				core.close();
				core.post(() -> listener.onBTv2Disconnected());
			}
		}
	}

	/**
	 * Connects over Bluetooth 2, as startBTv2 does, to the device, else to the address's device,
	 * else (both null) to the first bonded device of the default adapter (entry used by
	 * com.bbpos.command.DeviceController).
	 */
	public void connectBTv2(BluetoothDevice device, String address) {
		if (device == null) {
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			device = address != null ? adapter.getRemoteDevice(address) : adapter.getBondedDevices().iterator().next();
		}
		startBTv2(device);
	}

	/**
	 * Connects over Bluetooth 4 to the given target's device, as startBTv2 does (entry used by
	 * com.bbpos.command.DeviceController).
	 */
	public void connectBTv4(BluetoothDevice device, String address, ConnectionTarget target,
			Hashtable<String, Object> options) {
		startBTv2(target.getDevice());
	}

	/** Called by AudioReader for every frame it decodes, good or bad. */
	void onIncomingData() {
	}

	/** Called for a 0xF1 device message. */
	void onDeviceMessage(DeviceMessage message) {
		ControllerCore.onDeviceMessage(message.getCode(), message.getValue());
	}

	/** Called for every other frame that passed its checks. */
	static void onPacket(Packet packet) {
		ControllerCore.onPacket(packet.getType(), packet.getCode(), packet.getBody());
	}

	/** Hands the decoded events to the listener under its own types. */
	private final class CoreEvents implements ControllerCore.Events {
		@Override
		public void onAcknowledged(int code) {
		}

		@Override
		public void onError(String error) {
			listener.onError(Error.valueOf(error));
		}

		@Override
		public void onWaitingForCard(String mode) {
			listener.onWaitingForCard(CheckCardMode.valueOf(mode));
		}

		@Override
		public void onCheckCardResult(String result, Hashtable<String, String> data) {
			listener.onReturnCheckCardResult(CheckCardResult.valueOf(result), data);
		}

		@Override
		public void onCancelCheckCardResult(boolean cancelled) {
			listener.onReturnCancelCheckCardResult(cancelled);
		}

		@Override
		public void onDeviceInfo(Hashtable<String, String> info) {
			listener.onReturnDeviceInfo(info);
		}

		@Override
		public void onRequest(int event) {
			switch (event) {
			case Protocol.REQUEST_SET_AMOUNT:
				listener.onRequestSetAmount();
				break;
			case Protocol.REQUEST_TERMINAL_TIME:
				listener.onRequestTerminalTime();
				break;
			case Protocol.REQUEST_CHECK_SERVER_CONNECTIVITY:
				listener.onRequestCheckServerConnectivity();
				break;
			case Protocol.REQUEST_FINAL_CONFIRM:
				listener.onRequestFinalConfirm();
				break;
			case Protocol.REQUEST_PIN_ENTRY:
				listener.onRequestPinEntry();
				break;
			default:
				break;
			}
		}

		@Override
		public void onSelectApplication(ArrayList<String> applications) {
			listener.onRequestSelectApplication(applications);
		}

		@Override
		public void onOnlineProcess(String tlv) {
			listener.onRequestOnlineProcess(tlv);
		}

		@Override
		public void onBatchData(String tlv) {
			listener.onReturnBatchData(tlv);
		}

		@Override
		public void onTransactionResult(String result, Hashtable<String, String> data) {
			listener.onReturnTransactionResult(TransactionResult.valueOf(result), data);
		}

		@Override
		public void onPinEntryResult(String result, Hashtable<String, String> data) {
			listener.onReturnPinEntryResult(PinEntryResult.valueOf(result), data);
		}

		@Override
		public void onBatteryLow(String status) {
			listener.onBatteryLow(BatteryStatus.valueOf(status));
		}

		@Override
		public void onPowerDown() {
		}
	}

	public enum CheckCardResult {
		NONE, ICC, NOT_ICC, BAD_SWIPE, MCR
	}

	public enum CheckCardMode {
		SWIPE, INSERT, SWIPE_OR_INSERT
	}

	public enum TransactionResult {
		APPROVED, TERMINATED, DECLINED, CANCEL, CAPK_FAIL, NOT_ICC, SELECT_APP_FAIL, DEVICE_ERROR,
		CARD_NOT_SUPPORTED, MISSING_MANDATORY_DATA, CARD_BLOCKED, INVALID_ICC_DATA, APPLICATION_BLOCKED,
		CONDITION_NOT_SATISFIED, NO_EMV_APPS
	}

	public enum TransactionType {
		GOODS
	}

	public enum EmvOption {
		START
	}

	public enum StartEmvResult {
		SUCCESS
	}

	public enum PinEntryResult {
		ENTERED, CANCEL, TIMEOUT
	}

	public enum PhoneEntryResult {
		ENTERED
	}

	public enum PrinterResult {
		SUCCESS
	}

	public enum TerminalSettingStatus {
		SUCCESS
	}

	public enum BatteryStatus {
		LOW, CRITICALLY_LOW
	}

	public enum DisplayText {
		PROCESSING
	}

	public enum Error {
		UNKNOWN, TIMEOUT, DEVICE_BUSY, CMD_NOT_AVAILABLE, INPUT_INVALID, COMM_ERROR, FAIL_TO_START_BTV2
	}

	/** Letters of a currency name shown on the reader. */
	public enum CurrencyCharacter {
		A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z
	}

	/**
	 * The callbacks of WisePadController.
	 */
	public interface WisePadControllerListener {
		void onWaitingForCard(CheckCardMode checkCardMode);

		void onReturnCheckCardResult(CheckCardResult checkCardResult, Hashtable<String, String> decodeData);

		void onReturnCancelCheckCardResult(boolean isSuccess);

		void onReturnMagStripeCardNumber(CheckCardResult checkCardResult, String cardNumber);

		void onReturnDeviceInfo(Hashtable<String, String> deviceInfoData);

		void onReturnStartEmvResult(StartEmvResult startEmvResult, String ksn);

		void onReturnTransactionResult(TransactionResult transactionResult);

		void onReturnTransactionResult(TransactionResult transactionResult, Hashtable<String, String> data);

		void onReturnBatchData(String tlv);

		void onReturnTransactionLog(String tlv);

		void onReturnReversalData(String tlv);

		void onReturnPinEntryResult(PinEntryResult pinEntryResult, Hashtable<String, String> data);

		void onReturnPhoneNumber(PhoneEntryResult phoneEntryResult, String phoneNumber);

		void onReturnAmount(Hashtable<String, String> data);

		void onReturnAmountConfirmResult(boolean isConfirmed);

		void onReturnEnableInputAmountResult(boolean isSuccess);

		void onReturnDisableInputAmountResult(boolean isSuccess);

		void onReturnEmvCardBalance(boolean isSuccess, String tlv);

		void onReturnEmvCardDataResult(boolean isSuccess, String tlv);

		void onReturnEmvCardNumber(String cardNumber);

		void onReturnEmvLoadLog(String[] logs);

		void onReturnEmvTransactionLog(String[] logs);

		void onReturnEncryptDataResult(String encryptedData, String ksn);

		void onReturnInjectSessionKeyResult(boolean isSuccess);

		void onReturnPrinterResult(PrinterResult printerResult);

		void onReturnReadTerminalSettingResult(TerminalSettingStatus status, String tagValue);

		void onReturnUpdateTerminalSettingResult(TerminalSettingStatus status);

		void onReturnViposExchangeApduResult(String apdu);

		void onReturnViposBatchExchangeApduResult(Hashtable<Integer, String> data);

		void onRequestSelectApplication(ArrayList<String> appList);

		void onRequestSetAmount();

		void onRequestPinEntry();

		void onRequestVerifyID(String tlv);

		void onRequestInsertCard();

		void onRequestCheckServerConnectivity();

		void onRequestOnlineProcess(String tlv);

		void onRequestTerminalTime();

		void onRequestDisplayText(DisplayText displayText);

		void onRequestClearDisplay();

		void onRequestReferProcess(String pan);

		void onRequestAdviceProcess(String tlv);

		void onRequestFinalConfirm();

		void onRequestPrinterData(int index, boolean isReprint);

		void onPrinterOperationEnd();

		void onBatteryLow(BatteryStatus batteryStatus);

		void onAudioDeviceNotFound();

		void onDevicePlugged();

		void onDeviceUnplugged();

		void onError(Error error);

		void onBTv2Detected();

		void onBTv2DeviceListRefresh(List<BluetoothDevice> foundDevices);

		void onBTv2DeviceNotFound();

		void onBTv2Connected(BluetoothDevice bluetoothDevice);

		void onBTv2Disconnected();

		void onBTv2ScanStopped();

		void onBTv2ScanTimeout();

		void onBTv4DeviceListRefresh(List<BluetoothDevice> foundDevices);

		void onBTv4Connected();

		void onBTv4Disconnected();

		void onBTv4ScanStopped();

		void onBTv4ScanTimeout();
	}
}
