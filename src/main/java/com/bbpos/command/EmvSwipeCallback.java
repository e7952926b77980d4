/*
 * Each driver callback becomes one call on the DeviceController passed in. Card results and the
 * answers to encrypt, device info, APDU and card data requests are first repacked into a Hashtable
 * keyed by tag names. Requests, results and errors go on as an EventType with a string or null.
 * Status follows the plug cycle: a plug triggers isDeviceHere on the shared static driver, and
 * only a true answer in onDeviceHere reports CONNECTED. An unplug reports DISCONNECTED at once.
 * Callbacks with empty bodies drop what the driver reports.
 */
package com.bbpos.command;

import com.bbpos.controller.Protocol;
import com.bbpos.emvswipe.EmvSwipeController;
import com.bbpos.emvswipe.EmvSwipeController.BatteryStatus;
import com.bbpos.emvswipe.EmvSwipeController.CheckCardResult;
import com.bbpos.emvswipe.EmvSwipeController.DisplayText;
import com.bbpos.emvswipe.EmvSwipeController.Error;
import com.bbpos.emvswipe.EmvSwipeController.NfcDataExchangeStatus;
import com.bbpos.emvswipe.EmvSwipeController.StartEmvResult;
import com.bbpos.emvswipe.EmvSwipeController.TransactionResult;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Receives the callbacks of the audio reader driver for a DeviceController and relays the
 * connection, device info, card, EMV, data, battery and error ones to its DeviceListener through
 * the controller's tasks, under the keys and types a Bluetooth reader's answers have (see
 * CommLink); the others do nothing. A plugged-in reader is asked whether it is there; its answer
 * is the connection.
 */
final class EmvSwipeCallback implements EmvSwipeController.EmvSwipeControllerListener {

	/**
	 * The controller every relayed callback goes to; set once by the constructor.
	 */
	private final DeviceController controller;

	EmvSwipeCallback(DeviceController controller) {
		this.controller = controller;
	}

	@Override
	public void onWaitingForCard() {
		controller.waitForCard();
	}

	@Override
	public void onReturnCheckCardResult(CheckCardResult checkCardResult, Hashtable<String, String> decodeData) {
		Hashtable<String, String> tags = new Hashtable<String, String>();
		// Only a swipe carries track data; for any other result the controller gets an empty
		// table. All four driver values must be present, since Hashtable throws
		// NullPointerException on a null value, and so does getBytes on a null maskedPAN.
		if (checkCardResult == CheckCardResult.MCR) {
			tags.put("C1", decodeData.get("ksn"));
			tags.put("C2", decodeData.get("encTrack1"));
			tags.put("C3", decodeData.get("encTrack2"));
			// The masked PAN is sent as the hex of its ASCII characters, so "4111" becomes the
			// bytes 34 31 31 31, i.e. "34313131".
			tags.put("C4", CodecUtil.toHex(decodeData.get("maskedPAN").getBytes(StandardCharsets.US_ASCII)));
		}
		// NONE is mapped by hand to NO_CARD; every other result goes by name, and Enum.valueOf
		// throws IllegalArgumentException if CardReadResult has no constant of that name.
		controller.handleCardResult(checkCardResult == CheckCardResult.NONE ? CardReadResult.NO_CARD : CardReadResult.valueOf(checkCardResult.name()), tags);
	}

	@Override
	public void onRequestReferProcess(String pan) {
	}

	@Override
	public void onRequestAdviceProcess(String tlv) {
	}

	@Override
	public void onDevicePlugged() {
		// The plug alone reports no connection; the reader's answer arrives in onDeviceHere below.
		DeviceController.emvSwipeController.isDeviceHere();
	}

	@Override
	public void onDeviceUnplugged() {
		controller.onStatusChanged(Status.DISCONNECTED);
	}

	@Override
	public void onReturnCancelCheckCardResult(boolean isSuccess) {
		// A successful cancel is reported like a NONE check result, as NO_CARD with an empty
		// table; a failed cancel reports nothing.
		if (isSuccess) {
			controller.handleCardResult(CardReadResult.NO_CARD, new Hashtable<String, String>());
		}
	}

	@Override
	public void onReturnEncryptPinResult(String encryptedPin, String ksn) {
	}

	@Override
	public void onReturnEncryptDataResult(String encryptedData, String ksn) {
		Hashtable<String, String> tags = new Hashtable<String, String>();
		// The KSN goes under C1, the same key a swipe result uses for it.
		tags.put("DF1E", encryptedData);
		tags.put("C1", ksn);
		controller.onDataReceived(DataType.ENCRYPTED_DATA, tags);
	}

	@Override
	public void onReturnStartEmvResult(StartEmvResult startEmvResult, String ksn) {
	}

	@Override
	public void onReturnDeviceInfo(Hashtable<String, String> deviceInfoData) {
		Hashtable<String, String> info = new Hashtable<String, String>();
		// batteryPercentage is parsed as decimal and cut to one byte before hex encoding, so "85"
		// gives "55" and "100" gives "64". A value above 255 wraps, so 256 gives "00", and a
		// missing one throws NumberFormatException.
		info.put("D3", CodecUtil.toHex((byte) Integer.parseInt(deviceInfoData.get("batteryPercentage"))));
		info.put("D7", deviceInfoData.get("firmwareVersion"));
		info.put("DF12", deviceInfoData.get("serialNumber"));
		controller.onDataReceived(DataType.DEVICE_INFO, info);
	}

	@Override
	public void onReturnTransactionResult(TransactionResult transactionResult) {
		controller.onEvent(EventType.TRANSACTION_RESULT, transactionResult.name());
	}

	@Override
	public void onReturnBatchData(String tlv) {
		controller.onEvent(EventType.BATCH_DATA, tlv);
	}

	@Override
	public void onReturnTransactionLog(String tlv) {
	}

	@Override
	public void onReturnReversalData(String tlv) {
	}

	@Override
	public void onReturnPowerOnIccResult(boolean isSuccess, String ksn, String atr, int atrLength) {
	}

	@Override
	public void onReturnPowerOffIccResult(boolean isSuccess) {
	}

	@Override
	public void onReturnApduResult(boolean isSuccess, String apdu, int apduLength) {
		// The hex APDU goes under DF2B whatever isSuccess says; apduLength is not passed on.
		Hashtable<String, String> tags = new Hashtable<String, String>();
		tags.put("DF2B", apdu);
		controller.onDataReceived(DataType.APDU_RESULT, tags);
	}

	@Override
	public void onReturnApduResultWithPkcs7Padding(boolean isSuccess, String apdu) {
	}

	@Override
	public void onReturnEmvCardDataResult(boolean isSuccess, String tlv) {
		if (isSuccess) {
			// The hex TLV is turned back into bytes and split by Protocol.tlv from offset 0 into a
			// table keyed by tag, such as 5A for the PAN. A failed read is reported as a card
			// error NO_CARD with no data.
			controller.onDataReceived(DataType.CARD_DATA, Protocol.tlv(CodecUtil.hexToBytes(tlv), 0));
		} else {
			controller.onCardError(CardReadResult.NO_CARD, null);
		}
	}

	@Override
	public void onReturnPowerOnNfcResult(boolean isSuccess, String data, int dataLength) {
	}

	@Override
	public void onReturnPowerOffNfcResult(boolean isSuccess) {
	}

	@Override
	public void onReturnNfcDataResult(NfcDataExchangeStatus status, String data, int dataLength) {
	}

	@Override
	public void onReturnKsn(Hashtable<String, String> ksnTable) {
	}

	@Override
	public void onRequestSelectApplication(ArrayList<String> appList) {
		controller.onDataReceived(DataType.APPLICATIONS, CommLink.indexed(appList));
	}

	@Override
	public void onRequestSetAmount() {
		controller.onEvent(EventType.REQUEST_SET_AMOUNT, null);
	}

	@Override
	public void onRequestPinEntry() {
	}

	@Override
	public void onRequestCheckServerConnectivity() {
	}

	@Override
	public void onRequestOnlineProcess(String tlv) {
		controller.onEvent(EventType.REQUEST_ONLINE_PROCESS, tlv);
	}

	@Override
	public void onRequestTerminalTime() {
		controller.onEvent(EventType.REQUEST_TERMINAL_TIME, null);
	}

	@Override
	public void onRequestDisplayText(DisplayText displayText) {
	}

	@Override
	public void onRequestClearDisplay() {
	}

	@Override
	public void onRequestFinalConfirm() {
		controller.onEvent(EventType.REQUEST_FINAL_CONFIRM, null);
	}

	@Override
	public void onBatteryLow(BatteryStatus batteryStatus) {
		// The driver's battery status maps by name; BatteryLevel needs a constant of each name, or
		// valueOf throws IllegalArgumentException.
		controller.onBatteryLow(BatteryLevel.valueOf(batteryStatus.name()));
	}

	@Override
	public void onNoDeviceDetected() {
	}

	@Override
	public void onDeviceHere(boolean isHere) {
		if (isHere) {
			controller.onStatusChanged(Status.CONNECTED);
		}
	}

	@Override
	public void onError(Error error) {
		controller.onEvent(EventType.ERROR, error.name());
	}

	@Override
	public void onPowerDown() {
	}
}
