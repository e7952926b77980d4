package com.bbpos.emvswipe;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import com.bbpos.controller.ControllerCore;
import com.bbpos.controller.DeviceController;
import com.bbpos.controller.Protocol;
import com.bbpos.wisepad.WisePadController;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.TreeMap;

/**
 * Driver of the audio-jack reader. getInstance keeps one shared instance whose listener is the one
 * given last; the constructor makes a separate one. Each command runs a ControllerCore task on the
 * audio link, which is open while the reader is plugged in; the replies reach the listener on the
 * callback thread.
 */
public class EmvSwipeController {

	private static EmvSwipeController instance;

	private final Context context;
	private volatile EmvSwipeControllerListener listener;
	private final ControllerCore core = new ControllerCore(new CoreEvents());
	private volatile boolean detectDeviceChange = true;
	private String autoConfig;
	private BroadcastReceiver headsetReceiver;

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

	/**
	 * Follows the headset jack, starting over when it already does: the sticky broadcast tells at
	 * once whether the reader is plugged in. Plugged in, the audio link opens and onDevicePlugged
	 * follows; unplugged, it closes and onDeviceUnplugged follows.
	 */
	public void startAudio() {
		stopAudio();
		headsetReceiver = new HeadsetReceiver();
		context.registerReceiver(headsetReceiver, new IntentFilter(AudioManager.ACTION_HEADSET_PLUG));
	}

	public void stopAudio() {
		if (headsetReceiver != null) {
			context.unregisterReceiver(headsetReceiver);
			headsetReceiver = null;
		}
		core.close();
		WisePadController.stopAudio();
	}

	public void resetEmvSwipeController() {
		core.reset();
	}

	/** Whether plug changes after the current state are followed; true by default. */
	public void setDetectDeviceChange(boolean detect) {
		detectDeviceChange = detect;
	}

	public void setAutoConfig(String autoConfig) {
		this.autoConfig = autoConfig;
	}

	/**
	 * Starts the audio link for com.bbpos.command.DeviceController, as startAudio() does; the data
	 * is not used.
	 */
	public void startAudio(byte[] data) {
		startAudio();
	}

	/** The answer comes back through onDeviceHere. */
	public void isDeviceHere() {
		core.isDeviceHere();
	}

	public void getDeviceInfo() {
		core.getDeviceInfo();
	}

	public void checkCard() {
		core.checkCard();
	}

	/**
	 * @param data "checkCardMode": SWIPE waits for a swipe only, anything else for any card
	 */
	public void checkCard(Hashtable<String, Object> data) {
		if (data.get("checkCardMode") == CheckCardMode.SWIPE) {
			core.startSwipe();
		} else {
			core.checkCard();
		}
	}

	public void cancelCheckCard() {
		core.cancelCheckCard();
	}

	public void startEmv(EmvOption emvOption) {
		core.startEmv(DeviceController.EmvOption.valueOf(emvOption.name()));
	}

	/**
	 * @param data "emvOption", "checkCardMode" and "transactionType" as this class's enums; with
	 *            "amount" and "transactionType", the amount ("amount", "cashbackAmount",
	 *            "currencyCode") answers the reader's request for it; the other keys as
	 *            ControllerCore$82 takes them
	 */
	public void startEmv(Hashtable<String, Object> data) {
		core.startEmv(toCore(DeviceController.EmvOption.class, data.get("emvOption")),
				toCore(DeviceController.CheckCardMode.class, data.get("checkCardMode")),
				toCore(DeviceController.TransactionType.class, data.get("transactionType")), data);
	}

	public void setAmount(String amount, String cashbackAmount, String currencyCode, TransactionType transactionType) {
		core.setAmount(amount, cashbackAmount, currencyCode, DeviceController.TransactionType.valueOf(transactionType.name()));
	}

	/** Drops the pending amount and sends an all-zero one, which cancels. */
	public void cancelSetAmount() {
		core.setAmount("0", "0", "", null);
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

	public void sendVerifyIDResult(boolean verified) {
		core.sendVerifyIDResult(verified);
	}

	public void cancelPinEntry() {
		core.cancelPinEntry();
	}

	public void encryptData(String data) {
		core.encryptData(data);
	}

	public void getEmvCardData() {
		core.getEmvCardData();
	}

	public void getEmvCardNumber() {
		core.getEmvCardNumber();
	}

	public void viposExchangeApdu(String apdu) {
		core.exchangeApdu(apdu);
	}

	/**
	 * @param data entries whose element 2 is an APDU; they are sent in the order of their keys
	 */
	public void viposBatchExchangeApdu(Hashtable<Integer, String[]> data) {
		core.exchangeApdus(new TreeMap<Integer, String[]>(data).values().stream().map(entry -> entry[2])
				.toArray(String[]::new));
	}

	/** The engine's constant of the same name, or null for null. */
	private static <T extends Enum<T>> T toCore(Class<T> type, Object value) {
		return value == null ? null : Enum.valueOf(type, ((Enum<?>) value).name());
	}

	/** Opens or closes the audio link as the headset jack reports. */
	private final class HeadsetReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (!isInitialStickyBroadcast() && !detectDeviceChange) {
				return;
			}
			if (intent.getIntExtra("state", 0) == 1) {
				core.open(WisePadController.startAudio(context));
				core.post(() -> listener.onDevicePlugged());
			} else {
				core.close();
				WisePadController.stopAudio();
				core.post(() -> listener.onDeviceUnplugged());
			}
		}
	}

	/** Hands the decoded events to the listener under its own types. */
	private final class CoreEvents implements ControllerCore.Events {
		@Override
		public void onAcknowledged(int code) {
			if (code == 0x7E) {
				listener.onDeviceHere(true);
			}
		}

		@Override
		public void onError(String error) {
			listener.onError(Error.valueOf(error));
		}

		@Override
		public void onWaitingForCard(String mode) {
			listener.onWaitingForCard();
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
			listener.onReturnTransactionResult(TransactionResult.valueOf(result));
		}

		@Override
		public void onPinEntryResult(String result, Hashtable<String, String> data) {
		}

		@Override
		public void onBatteryLow(String status) {
			listener.onBatteryLow(BatteryStatus.valueOf(status));
		}

		@Override
		public void onPowerDown() {
			listener.onPowerDown();
		}

		@Override
		public void onEncryptDataResult(String encryptedData, String ksn) {
			listener.onReturnEncryptDataResult(encryptedData, ksn);
		}

		@Override
		public void onEmvCardData(String tlv) {
			listener.onReturnEmvCardDataResult(tlv != null, tlv);
		}

		@Override
		public void onApduResult(String apdu) {
			listener.onReturnApduResult(true, apdu, apdu.length() / 2);
		}
	}

	public enum CheckCardResult {
		NONE, ICC, NOT_ICC, BAD_SWIPE, MCR
	}

	public enum CheckCardMode {
		SWIPE, INSERT, SWIPE_OR_INSERT
	}

	public enum TransactionResult {
		APPROVED, TERMINATED, DECLINED, CANCEL, CAPK_FAIL, NOT_ICC, DEVICE_ERROR, CARD_NOT_SUPPORTED,
		MISSING_MANDATORY_DATA, CARD_BLOCKED, INVALID_ICC_DATA, APPLICATION_BLOCKED, CONDITION_NOT_SATISFIED,
		NO_EMV_APPS, SELECT_APP_FAIL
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
		INPUT_ZERO_VALUES, INPUT_INVALID, CASHBACK_NOT_SUPPORTED, CRC_ERROR, COMM_ERROR, UNKNOWN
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
