/*
 * Each callback that matters is handed to the DeviceController in the driver's own shape. Card
 * results and device info pass the driver's Hashtable as is, with no renaming of keys, and among
 * card results only NONE is translated. Connection status comes solely from the classic Bluetooth
 * v2 callbacks; the v4, audio plug and scan callbacks leave status untouched. The EMV request,
 * PIN, printer and transaction result callbacks have empty bodies.
 */
package com.bbpos.command;

import android.bluetooth.BluetoothDevice;

import com.bbpos.wisepad.WisePadController;
import com.bbpos.wisepad.WisePadController.BatteryStatus;
import com.bbpos.wisepad.WisePadController.CheckCardMode;
import com.bbpos.wisepad.WisePadController.CheckCardResult;
import com.bbpos.wisepad.WisePadController.DisplayText;
import com.bbpos.wisepad.WisePadController.Error;
import com.bbpos.wisepad.WisePadController.PhoneEntryResult;
import com.bbpos.wisepad.WisePadController.PinEntryResult;
import com.bbpos.wisepad.WisePadController.PrinterResult;
import com.bbpos.wisepad.WisePadController.StartEmvResult;
import com.bbpos.wisepad.WisePadController.TerminalSettingStatus;
import com.bbpos.wisepad.WisePadController.TransactionResult;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Receives the callbacks of the Bluetooth reader driver for a DeviceController and relays the
 * connection, device info, card, battery and error ones to its DeviceListener through the
 * controller's tasks; the others do nothing.
 */
final class WisePadCallback implements WisePadController.WisePadControllerListener {

	/**
	 * The controller every relayed callback goes to; set once by the constructor.
	 */
	private final DeviceController controller;

	WisePadCallback(DeviceController controller) {
		this.controller = controller;
	}

	@Override
	public void onAudioDeviceNotFound() {
	}

	@Override
	public void onBTv2Connected(BluetoothDevice bluetoothDevice) {
		// The connected device itself is not passed on; only the status changes.
		controller.onStatusChanged(Status.CONNECTED);
	}

	@Override
	public void onBTv2DeviceListRefresh(List<BluetoothDevice> foundDevices) {
	}

	@Override
	public void onBTv2Detected() {
	}

	@Override
	public void onBTv2DeviceNotFound() {
	}

	@Override
	public void onBTv2Disconnected() {
		// Only a v2 disconnect reports DISCONNECTED; onBTv4Disconnected and onDeviceUnplugged
		// below do nothing.
		controller.onStatusChanged(Status.DISCONNECTED);
	}

	@Override
	public void onBTv2ScanStopped() {
	}

	@Override
	public void onBTv2ScanTimeout() {
	}

	@Override
	public void onBTv4Connected() {
	}

	@Override
	public void onBTv4DeviceListRefresh(List<BluetoothDevice> foundDevices) {
	}

	@Override
	public void onBTv4Disconnected() {
	}

	@Override
	public void onBTv4ScanStopped() {
	}

	@Override
	public void onBTv4ScanTimeout() {
	}

	@Override
	public void onBatteryLow(BatteryStatus batteryStatus) {
		// Statuses map by name to BatteryLevel, and valueOf throws IllegalArgumentException when a
		// name has no constant there.
		controller.onBatteryLow(BatteryLevel.valueOf(batteryStatus.name()));
	}

	@Override
	public void onDevicePlugged() {
	}

	@Override
	public void onDeviceUnplugged() {
	}

	@Override
	public void onError(Error error) {
		// The event carries only the error's constant name, the same form EmvSwipeCallback uses.
		controller.onEvent(EventType.ERROR, error.name());
	}

	@Override
	public void onRequestAdviceProcess(String tlv) {
	}

	@Override
	public void onRequestCheckServerConnectivity() {
	}

	@Override
	public void onRequestClearDisplay() {
	}

	@Override
	public void onRequestDisplayText(DisplayText displayText) {
	}

	@Override
	public void onRequestFinalConfirm() {
	}

	@Override
	public void onRequestVerifyID(String tlv) {
	}

	@Override
	public void onRequestInsertCard() {
	}

	@Override
	public void onRequestPrinterData(int index, boolean isReprint) {
	}

	@Override
	public void onPrinterOperationEnd() {
	}

	@Override
	public void onRequestOnlineProcess(String tlv) {
	}

	@Override
	public void onRequestPinEntry() {
	}

	@Override
	public void onRequestReferProcess(String pan) {
	}

	@Override
	public void onRequestSelectApplication(ArrayList<String> appList) {
	}

	/**
	 * Unlike EmvSwipeCallback, no EMV request (amount, terminal time, online process, final
	 * confirm, application choice) reaches the controller from this driver.
	 */
	@Override
	public void onRequestSetAmount() {
	}

	@Override
	public void onRequestTerminalTime() {
	}

	@Override
	public void onReturnAmount(Hashtable<String, String> data) {
	}

	@Override
	public void onReturnAmountConfirmResult(boolean isConfirmed) {
	}

	@Override
	public void onReturnBatchData(String tlv) {
	}

	@Override
	public void onReturnCancelCheckCardResult(boolean isSuccess) {
	}

	@Override
	public void onReturnCheckCardResult(CheckCardResult checkCardResult, Hashtable<String, String> decodeData) {
		// NONE becomes NO_CARD, and any other result goes by name through Enum.valueOf, which
		// throws IllegalArgumentException without a matching CardReadResult. decodeData itself is
		// passed on without the tag renaming EmvSwipeCallback does for a swipe.
		controller.handleCardResult(checkCardResult == CheckCardResult.NONE ? CardReadResult.NO_CARD : CardReadResult.valueOf(checkCardResult.name()), decodeData);
	}

	@Override
	public void onReturnDeviceInfo(Hashtable<String, String> deviceInfoData) {
		// The driver's device-info table goes on as it is, under the driver's own keys, while
		// EmvSwipeCallback rebuilds its table under D3, D7 and DF12.
		controller.onDataReceived(DataType.DEVICE_INFO, deviceInfoData);
	}

	@Override
	public void onReturnEmvCardBalance(boolean isSuccess, String tlv) {
	}

	@Override
	public void onReturnEmvCardDataResult(boolean isSuccess, String tlv) {
	}

	@Override
	public void onReturnEmvCardNumber(String cardNumber) {
	}

	@Override
	public void onReturnEmvLoadLog(String[] logs) {
	}

	@Override
	public void onReturnEmvTransactionLog(String[] logs) {
	}

	@Override
	public void onReturnEnableInputAmountResult(boolean isSuccess) {
	}

	@Override
	public void onReturnDisableInputAmountResult(boolean isSuccess) {
	}

	@Override
	public void onReturnEncryptDataResult(String encryptedData, String ksn) {
	}

	@Override
	public void onReturnInjectSessionKeyResult(boolean isSuccess) {
	}

	@Override
	public void onReturnMagStripeCardNumber(CheckCardResult checkCardResult, String cardNumber) {
	}

	@Override
	public void onReturnPhoneNumber(PhoneEntryResult phoneEntryResult, String phoneNumber) {
	}

	@Override
	public void onReturnPinEntryResult(PinEntryResult pinEntryResult, Hashtable<String, String> data) {
	}

	@Override
	public void onReturnPrinterResult(PrinterResult printerResult) {
	}

	@Override
	public void onReturnReadTerminalSettingResult(TerminalSettingStatus status, String tagValue) {
	}

	@Override
	public void onReturnReversalData(String tlv) {
	}

	@Override
	public void onReturnStartEmvResult(StartEmvResult startEmvResult, String ksn) {
	}

	@Override
	public void onReturnTransactionLog(String tlv) {
	}

	@Override
	public void onReturnTransactionResult(TransactionResult transactionResult) {
	}

	@Override
	public void onReturnTransactionResult(TransactionResult transactionResult, Hashtable<String, String> data) {
	}

	@Override
	public void onReturnUpdateTerminalSettingResult(TerminalSettingStatus status) {
	}

	@Override
	public void onReturnViposBatchExchangeApduResult(Hashtable<Integer, String> data) {
	}

	@Override
	public void onReturnViposExchangeApduResult(String apdu) {
	}

	@Override
	public void onWaitingForCard(CheckCardMode checkCardMode) {
		// The check-card mode the driver reports is not passed on; the controller is only told
		// that a card is awaited.
		controller.waitForCard();
	}
}
