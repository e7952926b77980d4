package com.bbpos.emvswipe;

import android.content.Context;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Driver of the audio-jack reader. getInstance keeps one shared instance whose listener is the one
 * given last; the constructor makes a separate one. The command methods do nothing yet.
 */
public class EmvSwipeController {

	private static EmvSwipeController instance;

	private final Context context;
	private EmvSwipeControllerListener listener;

	public EmvSwipeController(Context context, EmvSwipeControllerListener listener) {
		this.context = context;
		this.listener = listener;
	}

	/**
	 * Returns the shared instance, created on the first call, and sets its listener.
	 */
	public static EmvSwipeController getInstance(Context context, EmvSwipeControllerListener listener) {
		if (instance == null) {
			instance = new EmvSwipeController(context, listener);
		} else {
			instance.listener = listener;
		}
		return instance;
	}

	public void startAudio() {
	}

	public void stopAudio() {
	}

	public void resetEmvSwipeController() {
	}

	public void setDetectDeviceChange(boolean detect) {
	}

	public void setAutoConfig(String autoConfig) {
	}

	public void internalFunction1(byte[] data) {
	}

	/** The answer comes back through onDeviceHere. */
	public void isDeviceHere() {
	}

	public void getDeviceInfo() {
	}

	public void checkCard() {
	}

	public void checkCard(Hashtable<String, Object> data) {
	}

	public void cancelCheckCard() {
	}

	public void startEmv(EmvOption emvOption) {
	}

	public void startEmv(Hashtable<String, Object> data) {
	}

	public void setAmount(String amount, String cashbackAmount, String currencyCode, TransactionType transactionType) {
	}

	public void cancelSetAmount() {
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

	public void sendVerifyIDResult(boolean verified) {
	}

	public void cancelPinEntry() {
	}

	public void encryptData(String data) {
	}

	public void getEmvCardData() {
	}

	public void getEmvCardNumber() {
	}

	public void viposExchangeApdu(String apdu) {
	}

	public void viposBatchExchangeApdu(Hashtable<Integer, String[]> data) {
	}

	public enum CheckCardResult {
		NONE, ICC, NOT_ICC, MCR
	}

	public enum CheckCardMode {
		SWIPE, INSERT, SWIPE_OR_INSERT
	}

	public enum TransactionResult {
		APPROVED, TERMINATED, DECLINED, CANCEL, CAPK_FAIL, NOT_ICC, DEVICE_ERROR, CARD_NOT_SUPPORTED,
		MISSING_MANDATORY_DATA, CARD_BLOCKED, INVALID_ICC_DATA, APPLICATION_BLOCKED, CONDITION_NOT_SATISFIED,
		NO_EMV_APPS
	}

	public enum TransactionType {
		GOODS, SERVICES, CASHBACK, INQUIRY, TRANSFER, PAYMENT, REFUND
	}

	public enum EmvOption {
		START, START_WITH_FORCE_ONLINE
	}

	public enum StartEmvResult {
		SUCCESS
	}

	public enum NfcDataExchangeStatus {
		SUCCESS
	}

	public enum BatteryStatus {
		LOW, CRITICALLY_LOW
	}

	public enum DisplayText {
		PROCESSING
	}

	public enum Error {
		CMD_NOT_AVAILABLE, TIMEOUT, DEVICE_RESET, DEVICE_BUSY, INPUT_OUT_OF_RANGE, INPUT_INVALID_FORMAT,
		INPUT_ZERO_VALUES, INPUT_INVALID, CASHBACK_NOT_SUPPORTED, CRC_ERROR, COMM_ERROR
	}

	/**
	 * The callbacks of EmvSwipeController.
	 */
	public interface EmvSwipeControllerListener {
		void onWaitingForCard();

		void onReturnCheckCardResult(CheckCardResult checkCardResult, Hashtable<String, String> decodeData);

		void onReturnCancelCheckCardResult(boolean isSuccess);

		void onReturnEncryptPinResult(String encryptedPin, String ksn);

		void onReturnEncryptDataResult(String encryptedData, String ksn);

		void onReturnStartEmvResult(StartEmvResult startEmvResult, String ksn);

		void onReturnDeviceInfo(Hashtable<String, String> deviceInfoData);

		void onReturnTransactionResult(TransactionResult transactionResult);

		void onReturnBatchData(String tlv);

		void onReturnTransactionLog(String tlv);

		void onReturnReversalData(String tlv);

		void onReturnPowerOnIccResult(boolean isSuccess, String ksn, String atr, int atrLength);

		void onReturnPowerOffIccResult(boolean isSuccess);

		void onReturnApduResult(boolean isSuccess, String apdu, int apduLength);

		void onReturnApduResultWithPkcs7Padding(boolean isSuccess, String apdu);

		void onReturnEmvCardDataResult(boolean isSuccess, String tlv);

		void onReturnPowerOnNfcResult(boolean isSuccess, String data, int dataLength);

		void onReturnPowerOffNfcResult(boolean isSuccess);

		void onReturnNfcDataResult(NfcDataExchangeStatus status, String data, int dataLength);

		void onReturnKsn(Hashtable<String, String> ksnTable);

		void onRequestSelectApplication(ArrayList<String> appList);

		void onRequestSetAmount();

		void onRequestPinEntry();

		void onRequestCheckServerConnectivity();

		void onRequestOnlineProcess(String tlv);

		void onRequestTerminalTime();

		void onRequestDisplayText(DisplayText displayText);

		void onRequestClearDisplay();

		void onRequestReferProcess(String pan);

		void onRequestAdviceProcess(String tlv);

		void onRequestFinalConfirm();

		void onBatteryLow(BatteryStatus batteryStatus);

		void onDevicePlugged();

		void onDeviceUnplugged();

		void onDeviceHere(boolean isHere);

		void onNoDeviceDetected();

		void onPowerDown();

		void onError(Error error);
	}
}
