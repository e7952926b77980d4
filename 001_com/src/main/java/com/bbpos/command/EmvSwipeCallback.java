package com.bbpos.command;

import com.bbpos.emvswipe.EmvSwipeController;
import com.bbpos.emvswipe.EmvSwipeController.BatteryStatus;
import com.bbpos.emvswipe.EmvSwipeController.CheckCardResult;
import com.bbpos.emvswipe.EmvSwipeController.DisplayText;
import com.bbpos.emvswipe.EmvSwipeController.Error;
import com.bbpos.emvswipe.EmvSwipeController.NfcDataExchangeStatus;
import com.bbpos.emvswipe.EmvSwipeController.StartEmvResult;
import com.bbpos.emvswipe.EmvSwipeController.TransactionResult;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Receives the callbacks of the audio reader driver for a DeviceController and relays the
 * connection, device info, card, battery and error ones to its DeviceListener through the
 * controller's tasks; the others do nothing. A plugged-in reader is asked whether it is there;
 * its answer is the connection.
 */
final class EmvSwipeCallback implements EmvSwipeController.EmvSwipeControllerListener {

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
		controller.handleCardResult(checkCardResult == CheckCardResult.NONE ? CardReadResult.NO_CARD : CardReadResult.valueOf(checkCardResult.name()), decodeData);
	}

	@Override
	public void onRequestReferProcess(String pan) {
	}

	@Override
	public void onRequestAdviceProcess(String tlv) {
	}

	@Override
	public void onDevicePlugged() {
		DeviceController.emvSwipeController.isDeviceHere();
	}

	@Override
	public void onDeviceUnplugged() {
		controller.onStatusChanged(Status.DISCONNECTED);
	}

	@Override
	public void onReturnCancelCheckCardResult(boolean isSuccess) {
	}

	@Override
	public void onReturnEncryptPinResult(String encryptedPin, String ksn) {
	}

	@Override
	public void onReturnEncryptDataResult(String encryptedData, String ksn) {
	}

	@Override
	public void onReturnStartEmvResult(StartEmvResult startEmvResult, String ksn) {
	}

	@Override
	public void onReturnDeviceInfo(Hashtable<String, String> deviceInfoData) {
		controller.onDataReceived(DataType.DEVICE_INFO, deviceInfoData);
	}

	@Override
	public void onReturnTransactionResult(TransactionResult transactionResult) {
	}

	@Override
	public void onReturnBatchData(String tlv) {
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
	}

	@Override
	public void onReturnApduResultWithPkcs7Padding(boolean isSuccess, String apdu) {
	}

	@Override
	public void onReturnEmvCardDataResult(boolean isSuccess, String tlv) {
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
	}

	@Override
	public void onRequestSetAmount() {
	}

	@Override
	public void onRequestPinEntry() {
	}

	@Override
	public void onRequestCheckServerConnectivity() {
	}

	@Override
	public void onRequestOnlineProcess(String tlv) {
	}

	@Override
	public void onRequestTerminalTime() {
	}

	@Override
	public void onRequestDisplayText(DisplayText displayText) {
	}

	@Override
	public void onRequestClearDisplay() {
	}

	@Override
	public void onRequestFinalConfirm() {
	}

	@Override
	public void onBatteryLow(BatteryStatus batteryStatus) {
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
