/*
 * Connects a Bluetooth card reader run by WisePadController to the app's IReaderHandler contract
 * and turns controller callbacks into ReaderListener events. Start either opens a Bluetooth link
 * or, when a device is already present, asks for device info; the device-info reply starts card
 * polling with checkCard or startSwipe, depending on acceptEMV. A chip result starts the EMV flow.
 * This class answers the device's requests for amount, terminal time, application choice,
 * confirmation and online processing, then maps the final result to the listener's enum together
 * with any batch data. The flags isStopped, isPaused, emvTransactionStarted,
 * shouldStartTransaction and isWaitingForPin are shared by the callbacks and helper threads, and
 * most callbacks return early when stopped or paused.
 */
package ru.valvovo.hardware.reader.wisepad;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.bbpos.wisepad.WisePadController;
import com.bbpos.wisepad.WisePadController.BatteryStatus;
import com.bbpos.wisepad.WisePadController.CheckCardMode;
import com.bbpos.wisepad.WisePadController.CheckCardResult;
import com.bbpos.wisepad.WisePadController.CurrencyCharacter;
import com.bbpos.wisepad.WisePadController.DisplayText;
import com.bbpos.wisepad.WisePadController.EmvOption;
import com.bbpos.wisepad.WisePadController.Error;
import com.bbpos.wisepad.WisePadController.PhoneEntryResult;
import com.bbpos.wisepad.WisePadController.PinEntryResult;
import com.bbpos.wisepad.WisePadController.PrinterResult;
import com.bbpos.wisepad.WisePadController.StartEmvResult;
import com.bbpos.wisepad.WisePadController.TerminalSettingStatus;
import com.bbpos.wisepad.WisePadController.TransactionResult;
import com.bbpos.wisepad.WisePadController.TransactionType;
import com.bbpos.wisepad.WisePadController.WisePadControllerListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

import ru.valvovo.hardware.reader.IReaderHandler;
import ru.valvovo.hardware.reader.ReaderListener;

public class WisePadReaderHandler implements IReaderHandler, WisePadControllerListener {
	/**
	 * Sent to startPinEntry under the key pinEntryTimeout with each PIN request.
	 */
	private static final int PIN_ENTRY_TIMEOUT = 120;
	/**
	 * Sent to startPinEntry as the randomNumber entry of each PIN request.
	 */
	private static final String PIN_ENTRY_FID_46 = "464702FD881AEB0A";
	private static final String logTag = "WISEPAD";
	private WisePadController mController;
	private String btAddress;
	/**
	 * Volatile because the helper threads started below read these flags while Stop, pause and
	 * resume write them.
	 */
	private volatile boolean isStopped;
	private volatile boolean isPaused;
	/**
	 * When false, polling uses startSwipe instead of checkCard, and ICC or NOT_ICC check results
	 * are reported as EMV_NOT_ALLOWED.
	 */
	private boolean acceptEMV = true;
	/**
	 * Set by every EMV step callback. Cleared by check-card results, errors and the final
	 * transaction result. While true, pause leaves check card running and the device-info reply
	 * does not restart polling.
	 */
	private boolean emvTransactionStarted;
	/**
	 * Armed by Start, StartEMVTransaction and requestInsertCard. A chip result starts EMV only
	 * while it is true, and onError reports to the listener only while it is true.
	 */
	private boolean shouldStartTransaction;
	private double mAmount = 0;
	private int decimalsCount = 2;
	private String mCurrency = null;
	/**
	 * TLV from onReturnBatchData, handed to onEMVFinished with the final result and reset for each
	 * new transaction.
	 */
	private String mBatchData = null;
	private String mDisplayTextString = "";
	private Date transactionStartDate = new Date();
	/**
	 * True from requestPin until pause, requestInsertCard or cancelRequestPin clears it; PIN
	 * results are dropped while it is false.
	 */
	private volatile boolean isWaitingForPin;
	private volatile ReaderListener readerListener = null;

	private Context mContext;

	public WisePadReaderHandler(Context context, String btAddress,
			ReaderListener readerListener) {
		super();
		// Passing this as the listener routes every controller callback to the methods of this
		// object.
		mController = WisePadController.getInstance(context, this);
		this.btAddress = btAddress;
		mContext = context;
		SetListener(readerListener);
	}

	private Context getContext() {
		return mContext;
	}

	@Override
	public void Stop() {
		// Set first so that callbacks arriving during the teardown below return early.
		isStopped = true;

		shouldStartTransaction = false;
		emvTransactionStarted = false;

		isWaitingForPin = false;
		mAmount = 0;
		decimalsCount = 2;
		mCurrency = null;
		mBatchData = null;
		// Helper threads still running see a null listener from here on and report nothing.
		SetListener(null);

		mController.resetWisePadController();
		mController.stopBTv2();
		Log.i(logTag, "Stopped WISEPAD Controller!");
		System.gc();
	}

	@Override
	public void Start() {
		// With a device already present, no reconnect happens; the device-info reply starts
		// polling.
		if (mController.isDevicePresent()) {
			isStopped = false;
			isPaused = false;
			shouldStartTransaction = true;
			mController.getDeviceInfo();
		} else if (btAddress != null && btAddress.trim().length() > 0) {
			isStopped = false;
			isPaused = false;
			mController.resetWisePadController();
			BluetoothDevice wisepad = BluetoothAdapter.getDefaultAdapter()
					.getRemoteDevice(btAddress);
			// Success arrives as onBTv2Connected and failure as onError with FAIL_TO_START_BTV2.
			mController.startBTv2(wisepad);
			shouldStartTransaction = true;
			Log.i(logTag, "Started WISEPAD Controller!");
		}
	}

	@Override
	public void pause() {
		isPaused = true;
		Log.i(logTag, "Cancelling checkpin");
		// isPaused is already true here, so the cancel-check-card result returns early and
		// onWaitingForCardCanceled is not sent to the listener.
		if (isWaitingForPin) {
			mController.cancelPinEntry();
			isWaitingForPin = false;
		}
		// Once an EMV transaction has begun, the card read is left running through the pause.
		if (!emvTransactionStarted) {
			Log.i(logTag, "Cancelling checkcard");
			mController.cancelCheckCard();
		}
	}

	@Override
	public void resume() {
		// Reconnects when stopped or when the device has gone away; Start itself also clears
		// isPaused.
		if (isStopped || mController == null || !mController.isDevicePresent())
			Start();
		// Must be cleared before requestInsertCard, which returns at once while paused.
		isPaused = false;
		if (!emvTransactionStarted) {
			requestInsertCard();
		}
	}

	@Override
	public boolean isConnected() {
		return mController.isDevicePresent();
	}

	@Override
	public void setAcceptEMV(boolean doEMV) {
		acceptEMV = doEMV;
	}

	@Override
	public void SetListener(ReaderListener listener) {
		readerListener = listener;
	}

	@Override
	public void StartEMVTransaction(double amount, String currency,
			int decimals) {
		Log.i(logTag, "StartEMVTransaction called!");

		// Only stores the values; the device receives them later, when it calls
		// onRequestSetAmount.
		mAmount = amount;
		mCurrency = currency;
		decimalsCount = decimals;
		mBatchData = null;
		transactionStartDate = new Date();
		shouldStartTransaction = true;
	}

	@Override
	public boolean EMVSupported() {
		return true;
	}

	@Override
	public boolean isPinInputSupported() {
		return true;
	}

	@Override
	public void requestInsertCard() {
		if (isStopped || isPaused)
			return;

		// Armed even when no device is connected, so the next check result or error after
		// connecting is acted on.
		shouldStartTransaction = true;

		if (mController != null && isConnected()) {
			if (isWaitingForPin) {
				mController.cancelPinEntry();
				isWaitingForPin = false;
			}
			if (acceptEMV)
				mController.checkCard();
			else
				mController.startSwipe();
		}
	}

	@Override
	public boolean requestSignForSwipe() {
		// Swipes ask the caller for a signature; chip transactions do not.
		return true;
	}

	@Override
	public boolean requestSignForEMV() {
		return false;
	}

	@Override
	public boolean isWireless() {
		return true;
	}

	@Override
	public boolean canDetectChip() {
		return true;
	}

	@Override
	public void onAudioDeviceNotFound() {
	}

	@Override
	public void onBTv2Connected(BluetoothDevice bluetoothDevice) {

		if (isStopped || isPaused) // Don't waste time here if stopped or paused
			return;

		if (readerListener != null)
			readerListener.onConnectionChanged(true);

		if (mController != null)
			new Thread(new Runnable() {
				public void run() {
					try {
						Thread.sleep(500);
						if (isStopped || isPaused)
							return;
						mController.getDeviceInfo();
					} catch (Exception x) {
						Log.e(logTag, x.toString());
					}
				}
			}).start();
		Log.i(logTag, "onBTv2Connected");
	}

	@Override
	public void onBTv2DeviceListRefresh(List<BluetoothDevice> foundDevices) {
	}

	@Override
	public void onBTv2Detected() {
		if (isStopped || isPaused)
			return;
		Log.i(logTag, "onBTv2Detected");
	}

	@Override
	public void onBTv2DeviceNotFound() {
		if (isStopped || isPaused)
			return;
		Log.i(logTag, "onBTv2DeviceNotFound");
	}

	@Override
	public void onBTv2Disconnected() {
		// Disconnects while stopped or paused are not reported, including the one Stop causes.
		if (isStopped || isPaused)
			return;
		if (readerListener != null)
			readerListener.onConnectionChanged(false);
		Log.i(logTag, "onBTv2Disconnected");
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
	public void onBatteryLow(BatteryStatus bs) {
		if (isStopped || isPaused) // Don't waste time here if stopped or paused
			return;
		Log.i(logTag, "onBatteryLow");
		// A low battery is reported as 0 percent, on the same channel as the percentage from
		// onReturnDeviceInfo.
		if (readerListener != null)
			readerListener.onBatteryStatus(0);
	}

	@Override
	public void onDevicePlugged() {
	}

	@Override
	public void onDeviceUnplugged() {
	}

	@Override
	public void onError(Error error) {
		if (isStopped || isPaused) // Don't waste time here if stopped or paused
			return;
		Log.i(logTag, "onError: " + error.toString());
		// Busy or unavailable-command errors block this callback for 300 ms and return without
		// polling again or touching any flag.
		if (error == Error.DEVICE_BUSY || error == Error.CMD_NOT_AVAILABLE) {
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return;
		} else if (error == Error.FAIL_TO_START_BTV2) {
			// A failed Bluetooth start resets the controller, waits 500 ms and calls Start again
			// unless stopped or paused meanwhile; repeated failures keep repeating this cycle.
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						mController.resetWisePadController();
						if (!isStopped && mController.isDevicePresent())
							mController.stopBTv2();
						Thread.sleep(500);
						if (isStopped || isPaused)
							return;
						Start();
					} catch (Exception x) {
						x.printStackTrace();
					}
				}
			}).start();
			return;
		} else if (shouldStartTransaction) {
			// Other errors reach the listener only once per armed attempt. An EMV transaction that
			// was running is also finished with ERROR from a new thread.
			shouldStartTransaction = false;
			if (readerListener != null)
				readerListener.onError();

			if (emvTransactionStarted) {
				Thread t = new Thread(new Runnable() {
					public void run() {
						if (isStopped || isPaused)
							return;
						if (readerListener != null)
							readerListener.onEMVFinished(
									ReaderListener.transactionResult.ERROR,
									null);
					}
				});
				t.start();
			}
		}
		// Every remaining path clears the EMV flag, waits 500 ms and polls again.
		// requestInsertCard re-arms shouldStartTransaction, so the next error is reported too.
		emvTransactionStarted = false;
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		requestInsertCard();
	}

	@Override
	public void onRequestAdviceProcess(String tlv) {
		if (isStopped || isPaused) // Don't waste time here if stopped or paused
			return;
		Log.i(logTag, "onRequestAdviceProcess");
	}

	@Override
	public void onRequestCheckServerConnectivity() {
		if (isStopped || isPaused)
			return;

		emvTransactionStarted = true;
		// Always answers that the server is reachable.
		mController.sendServerConnectivity(true);
		Log.i(logTag, "onRequestCheckServerConnectivity");
	}

	@Override
	public void onRequestClearDisplay() {
		if (isStopped || isPaused)
			return;
		Log.i(logTag, "onRequestClearDisplay");
	}

	@Override
	public void onRequestDisplayText(DisplayText displayText) {
		// Appended before the stop check, so texts keep accumulating while stopped or paused.
		mDisplayTextString += " " + displayText.toString();
		Log.i(logTag, "onRequestDisplayText:" + displayText);
		if (isStopped || isPaused)
			return;

	}

	@Override
	public void onRequestFinalConfirm() {
		if (isStopped || isPaused)
			return;

		emvTransactionStarted = true;
		Log.i(logTag, "onRequestFinalConfirm");
		// The final confirmation is accepted at once without asking the user.
		mController.sendFinalConfirmResult(true);
	}

	@Override
	public void onRequestVerifyID(String tlv) {
	}

	@Override
	public void onRequestInsertCard() {
		if (isStopped || isPaused)
			return;
		Log.i(logTag, "onRequestInsertCard");
	}

	@Override
	public void onRequestPrinterData(int index, boolean isReprint) {
	}

	@Override
	public void onPrinterOperationEnd() {
	}

	@Override
	public void onRequestOnlineProcess(final String request) {
		if (isStopped || isPaused)
			return;

		emvTransactionStarted = true;
		Log.i(logTag, "onRequestOnlineProcess");
		// The listener's answer is fetched on a new thread. An exception leaves the result null,
		// which is still sent unless the handler was stopped or paused meanwhile.
		Thread t = new Thread(new Runnable() {
			public void run() {
				String result = null;
				try {
					result = readerListener == null ? null : readerListener
							.onProcessOnline(request);
				} catch (Exception x) {
				}
				if (isStopped || isPaused)
					return;
				if (mController != null)
					mController.sendOnlineProcessResult(result);
			}
		});
		t.start();
	}

	@Override
	public void onRequestPinEntry() {
		if (isStopped || isPaused)
			return;
		Log.i(logTag, "onRequestPinEntry");
	}

	@Override
	public void onRequestReferProcess(String pan) {
		if (isStopped || isPaused)
			return;
		Log.i(logTag, "onRequestReferProcess");
	}

	@Override
	public void onRequestSelectApplication(final ArrayList<String> appList) {
		if (isStopped || isPaused)
			return;
		Log.i(logTag, "onRequestSelectApplication");
		emvTransactionStarted = true;
		Thread t = new Thread(new Runnable() {
			public void run() {
				if (readerListener != null) {
					// The returned value is passed straight to selectApplication as the chosen
					// index. With no listener, neither a selection nor a cancel is sent.
					int result = readerListener.onSelectApplication(appList);
					Log.i(logTag,
							"onRequestSelectApplication result = " + result);
					// 9999 means the selection was cancelled
					if (result == 9999) {
						mController.cancelSelectApplication();
						Log.i(logTag, "onRequestSelectApplication canceled!");
					} else {
						mController.selectApplication(result);
						Log.i(logTag, "onRequestSelectApplication selected!");
					}
				} else {
					Log.i(logTag,
							"onRequestSelectApplication readerListener = null!");
				}
			}
		});
		t.start();
	}

	@Override
	public void onRequestSetAmount() {
		if (isStopped || isPaused)
			return;

		emvTransactionStarted = true;
		SharedPreferences prefs = getContext().getSharedPreferences(
				getContext().getPackageName(), Context.MODE_PRIVATE);
		// Each letter of the stored currencyId is upper-cased and looked up with enum valueOf; a
		// letter with no matching constant throws IllegalArgumentException. An empty preference
		// sends a null array.
		String currency = prefs.getString("currencyId", "");
		CurrencyCharacter[] currencyCharacters = null;
		if (!currency.equals("")) {
			currencyCharacters = new CurrencyCharacter[currency.length()];
			for (int t = 0; t < currency.length(); t++)
				currencyCharacters[t] = CurrencyCharacter.valueOf(String
						.valueOf(currency.charAt(t)).toUpperCase());
		}

		// Worked example: 12.5 with 2 decimals gives amount "12.50" and cashback "0.00". With 0
		// decimals the amount is truncated by the long cast to "12" and cashback is "0". Locale.US
		// keeps the dot as the separator.
		String amount = String.format(Locale.US, "%d", (long) mAmount);
		String cashbackAmount = "0";
		if (decimalsCount > 0) {
			StringBuilder sb = new StringBuilder(2 + decimalsCount);
			sb.append("0.");
			for (int t = 0; t < decimalsCount; t++)
				sb.append("0");
			amount = String.format(Locale.US, "%." + decimalsCount + "f", mAmount);
			cashbackAmount = sb.toString();
		}
		mController.setAmount(amount, cashbackAmount, mCurrency,
				TransactionType.GOODS, currencyCharacters);

		Log.i(logTag, "onRequestSetAmount");
	}

	@Override
	public void onRequestTerminalTime() {
		if (isStopped || isPaused)
			return;
		emvTransactionStarted = true;
		// Twelve digits of two-digit year, month, day, hour, minute and second, in the default
		// time zone.
		String terminalTime = new SimpleDateFormat("yyMMddHHmmss")
				.format(Calendar.getInstance().getTime());
		mController.sendTerminalTime(terminalTime);
		Log.i(logTag, "onRequestTerminalTime");
	}

	@Override
	public void onReturnAmount(Hashtable<String, String> data) {
	}

	@Override
	public void onReturnAmountConfirmResult(boolean isConfirmed) {
		if (isStopped || isPaused)
			return;
		Log.i(logTag, "onReturnAmountConfirmResult");
	}

	@Override
	public void onReturnBatchData(String tlv) {
		if (isStopped || isPaused)
			return;
		Log.i(logTag, "onReturnBatchData");
		// Kept until onReturnTransactionResult passes it on; StartEMVTransaction clears it.
		mBatchData = tlv;
	}

	@Override
	public void onReturnCancelCheckCardResult(boolean isSuccess) {
		if (isStopped || isPaused)
			return;
		// The listener hears only about successful cancels.
		if (readerListener != null && isSuccess)
			readerListener.onWaitingForCardCanceled();
		Log.i(logTag,
				"onReturnCancelCheckCardResult (" + String.valueOf(isSuccess) + ")");
	}

	@Override
	public void onReturnCheckCardResult(CheckCardResult result,
			Hashtable<String, String> decodeData) {
		if (isStopped || isPaused)
			return;
		// Cleared for every result before branching; the ICC branch sets it again once EMV starts.
		emvTransactionStarted = false;

		Log.i(logTag, "onReturnCheckCardResult:" + result);
		if (result == CheckCardResult.MCR) {
			shouldStartTransaction = false;
			// Sent as ksn + encTrack2 + ";" + encTrack1. A missing key adds the text "null"
			// through string concatenation.
			String cardData = decodeData.get("ksn");
			cardData += decodeData.get("encTrack2");
			cardData += ";";
			cardData += decodeData.get("encTrack1");
			if (readerListener != null)
				readerListener.onCardSwiped(cardData);
		} else if (result == CheckCardResult.ICC) {
			// A chip with EMV turned off is reported, and polling is not restarted.
			if (!acceptEMV) {
				if (readerListener != null)
					readerListener.onEMVFinished(
							ReaderListener.transactionResult.EMV_NOT_ALLOWED,
							null);
				return;
			}
			// A chip seen while not armed is ignored without any report.
			if (shouldStartTransaction) {
				Log.i(logTag, "onReturnCheckCardResult : EMV transaction started!");
				// Set before startEmv so that a pause in between does not cancel the card read.
				emvTransactionStarted = true;
				mController.startEmv(EmvOption.START);
				if (readerListener != null)
					readerListener.onEMVInserted();
			}
		} else if (result == CheckCardResult.NOT_ICC
				&& shouldStartTransaction) {
			if (!acceptEMV) {
				if (readerListener != null)
					readerListener.onEMVFinished(
							ReaderListener.transactionResult.EMV_NOT_ALLOWED,
							null);
				return;
			}
			// A non-chip card is reported as NOT_ICC after a 500 ms wait, only while armed.
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
			}
			if (readerListener != null)
				readerListener.onEMVFinished(
						ReaderListener.transactionResult.NOT_ICC, null);
		} else if (result == CheckCardResult.NONE && shouldStartTransaction) {
			// While armed, a NONE result polls again after 500 ms.
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			requestInsertCard();
		} else if (result == CheckCardResult.BAD_SWIPE) {
			// A bad swipe is retried whether or not a transaction is armed.
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
			}
			requestInsertCard();
		} else
			Log.i(logTag, "onReturnCheckCardResult error: " + result);
	}

	@Override
	public void onReturnDeviceInfo(Hashtable<String, String> decodeData) {
		if (isStopped || isPaused)
			return;

		try {
			// A missing percentage becomes "", which parseInt rejects. The swallowed exception
			// skips the battery report, but polling below still starts.
			String batteryPercentage = decodeData.get("batteryPercentage") == null ? ""
					: decodeData.get("batteryPercentage");
			int intBatteryPercentage = Integer.parseInt(batteryPercentage);
			if (readerListener != null)
				readerListener.onBatteryStatus(intBatteryPercentage);
		} catch (NumberFormatException e) {
		}
		// This reply is what starts card polling after Start, a Bluetooth connect or
		// cancelRequestPin. A reply that comes while a chip transaction runs leaves the card where it is.
		if (mController != null && isConnected() && !emvTransactionStarted) {
			if (acceptEMV)
				mController.checkCard();
			else
				mController.startSwipe();
		}
		Log.i(logTag, "onReturnDeviceInfo");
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
	public void onReturnPinEntryResult(PinEntryResult result,
			Hashtable<String, String> decodeData) {
		Log.i(logTag,
				"onReturnPinEntryResult(" + String.valueOf(result) + ")");
		// Not gated by stop or pause; only the isWaitingForPin flag filters late results, such as
		// those after cancelRequestPin.
		if (readerListener != null && isWaitingForPin) {
			if (result == PinEntryResult.ENTERED) {
				// The PIN block is sent as ksn followed by epb.
				String pinData = decodeData.get("ksn");
				pinData += decodeData.get("epb");
				readerListener.onPinEntered(pinData);
			} else {
				// Any result other than ENTERED is reported as a press of the cancel key.
				readerListener
						.onPinPadPressed(ReaderListener.PinPadKeyCode.KEY_CANCEL);
			}
		}
	}

	@Override
	public void onReturnPrinterResult(PrinterResult printerResult) {
	}

	@Override
	public void onReturnReadTerminalSettingResult(TerminalSettingStatus status,
			String tagValue) {
	}

	@Override
	public void onReturnReversalData(String reversalData) {
		Log.i(logTag, "onReturnReversalData");
		if (isStopped || isPaused)
			return;
	}

	@Override
	@Deprecated
	public void onReturnStartEmvResult(StartEmvResult result, String data) {
		Log.i(logTag, "onReturnStartEmvResult" + data);
		if (isStopped || isPaused)
			return;
		// Marks the transaction as running, so pause no longer cancels check card.
		emvTransactionStarted = true;
	}

	@Override
	public void onReturnTransactionLog(String tlv) {
		Log.i(logTag, "onReturnTransactionLog : " + tlv);
		if (isStopped || isPaused)
			return;

		Log.i(logTag, "onReturnTransactionLog : "
				+ tlv);
	}

	@Override
	public void onReturnTransactionResult(TransactionResult transactionResult) {
		// The one-argument form forwards with null data, which the mapping below does not read.
		onReturnTransactionResult(transactionResult, null);
	}

	@Override
	public void onReturnTransactionResult(TransactionResult transactionResult,
			Hashtable<String, String> data) {
		if (isStopped || isPaused)
			return;

		Log.i(logTag, "onReturnTransactionResult");
		// Disarmed so an error that follows the result is not reported as a second failure.
		shouldStartTransaction = false;

		// Each listed device result maps to the listener constant of the same name, and any other
		// value becomes ERROR.
		ReaderListener.transactionResult result = ReaderListener.transactionResult.ERROR;
		switch (transactionResult) {
		case APPROVED:
			result = ReaderListener.transactionResult.APPROVED;
			break;
		case APPLICATION_BLOCKED:
			result = ReaderListener.transactionResult.APPLICATION_BLOCKED;
			break;
		case CANCEL:
			result = ReaderListener.transactionResult.CANCEL;
			break;
		case CAPK_FAIL:
			result = ReaderListener.transactionResult.CAPK_FAIL;
			break;
		case CARD_BLOCKED:
			result = ReaderListener.transactionResult.CARD_BLOCKED;
			break;
		case CARD_NOT_SUPPORTED:
			result = ReaderListener.transactionResult.CARD_NOT_SUPPORTED;
			break;
		case CONDITION_NOT_SATISFIED:
			result = ReaderListener.transactionResult.CONDITION_NOT_SATISFIED;
			break;
		case DECLINED:
			result = ReaderListener.transactionResult.DECLINED;
			break;
		case DEVICE_ERROR:
			result = ReaderListener.transactionResult.DEVICE_ERROR;
			break;
		case INVALID_ICC_DATA:
			result = ReaderListener.transactionResult.INVALID_ICC_DATA;
			break;
		case MISSING_MANDATORY_DATA:
			result = ReaderListener.transactionResult.MISSING_MANDATORY_DATA;
			break;
		case NOT_ICC:
			result = ReaderListener.transactionResult.NOT_ICC;
			break;
		case NO_EMV_APPS:
			result = ReaderListener.transactionResult.NO_EMV_APPS;
			break;
		case SELECT_APP_FAIL:
			result = ReaderListener.transactionResult.SELECT_APP_FAIL;
			break;
		case TERMINATED:
			result = ReaderListener.transactionResult.TERMINATED;
			break;
		default:
			result = ReaderListener.transactionResult.ERROR;
		}
		if (readerListener != null)
			readerListener.onEMVFinished(result, mBatchData);
		// Cleared after the listener is told; polling is not restarted here but waits for the
		// caller.
		emvTransactionStarted = false;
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
	public void onWaitingForCard(CheckCardMode cardMode) {
		if (isStopped || isPaused)
			return;
		// Forwarded only while running, so a paused handler does not announce waiting.
		if (readerListener != null)
			readerListener.onWaitingForCard();
		Log.i(logTag, "onWaitingForCard(" + String.valueOf(cardMode) + ")");
	}

	@Override
	public void requestPin() {
		Log.i(logTag, "requestPin");
		// Set before starting the entry so the result callback accepts its answer.
		isWaitingForPin = true;
		Hashtable<String, Object> data = new Hashtable<String, Object>(2);
		data.put("pinEntryTimeout", PIN_ENTRY_TIMEOUT);
		data.put("randomNumber", PIN_ENTRY_FID_46);
		mController.startPinEntry(data);
	}

	/**
	 * Cancels a pending PIN entry, then asks for device info so that its reply restarts card
	 * polling.
	 */
	@Override
	public void cancelRequestPin() {
		Log.i(logTag, "cancelRequestPin");
		if (isWaitingForPin) {
			mController.cancelPinEntry();
			isWaitingForPin = false;
		}
		// Called even when no PIN entry was pending.
		mController.getDeviceInfo();
	}
}
