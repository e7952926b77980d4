package com.bbpos.wisepad;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.bbpos.command.ConnectionTarget;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Driver of the Bluetooth (and audio) reader. There is one instance; the listener given last to
 * getInstance receives the callbacks. The command methods do nothing yet.
 */
public class WisePadController {

	private static WisePadController instance;

	/** Detector settings for AudioReader. */
	static ToneDetector.Settings detectorSettings = new ToneDetector.Settings();

	private final Context context;
	private WisePadControllerListener listener;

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

	public void resetWisePadController() {
	}

	public void startBTv2(BluetoothDevice device) {
	}

	public void stopBTv2() {
	}

	public boolean isDevicePresent() {
		return false;
	}

	public void getDeviceInfo() {
	}

	public void checkCard() {
	}

	public void cancelCheckCard() {
	}

	public void startSwipe() {
	}

	public void startEmv(EmvOption emvOption) {
	}

	public void setAmount(String amount, String cashbackAmount, String currencyCode,
			TransactionType transactionType, CurrencyCharacter[] currencyCharacters) {
	}

	public void selectApplication(int index) {
	}

	public void cancelSelectApplication() {
	}

	public void sendServerConnectivity(boolean connected) {
	}

	public void sendOnlineProcessResult(String tlv) {
	}

	public void sendTerminalTime(String terminalTime) {
	}

	public void sendFinalConfirmResult(boolean confirmed) {
	}

	public void startPinEntry(Hashtable<String, Object> data) {
	}

	public void cancelPinEntry() {
	}

	/**
	 * Connects over Bluetooth 2 (entry used by com.bbpos.command.DeviceController).
	 */
	public void internalFunction1(BluetoothDevice device, String address) {
	}

	/**
	 * Connects over Bluetooth 4 to the given target (entry used by
	 * com.bbpos.command.DeviceController).
	 */
	public void internalFunction2(BluetoothDevice device, String address, ConnectionTarget target,
			Hashtable<String, Object> options) {
	}

	/** Called by AudioReader for every frame it decodes, good or bad. */
	void onIncomingData() {
	}

	/** Called by AudioReader for a 0xF1 device message. */
	void onDeviceMessage(DeviceMessage message) {
	}

	/** Called by AudioReader for every other frame that passed its checks. */
	static void onPacket(Packet packet) {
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
