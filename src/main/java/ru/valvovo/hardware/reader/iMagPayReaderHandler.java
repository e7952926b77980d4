/*
 * Connection state comes only from controller callbacks: a plug event triggers an isDeviceHere
 * probe, the answer sets mIsDeviceHere and is passed to the listener, and a positive answer asks
 * for device info. The info reply reports the battery and arms a swipe-only card check, and each
 * magnetic-stripe result goes to the listener as one string. mIsDeviceHere is written by the
 * callbacks and read by isConnected and requestInsertCard, so callers see the reader as absent
 * until the probe has answered. Start and Stop reset the controller and switch its audio on or
 * off.
 */
package ru.valvovo.hardware.reader;

import android.content.Context;

import com.bbpos.emvswipe.EmvSwipeController;
import com.bbpos.emvswipe.EmvSwipeController.BatteryStatus;
import com.bbpos.emvswipe.EmvSwipeController.CheckCardMode;
import com.bbpos.emvswipe.EmvSwipeController.CheckCardResult;
import com.bbpos.emvswipe.EmvSwipeController.DisplayText;
import com.bbpos.emvswipe.EmvSwipeController.EmvSwipeControllerListener;
import com.bbpos.emvswipe.EmvSwipeController.Error;
import com.bbpos.emvswipe.EmvSwipeController.NfcDataExchangeStatus;
import com.bbpos.emvswipe.EmvSwipeController.StartEmvResult;
import com.bbpos.emvswipe.EmvSwipeController.TransactionResult;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Handler for a wired swipe-only reader (no chip, no PIN), driven through EmvSwipeController's
 * audio link: once the reader is plugged in and answers, it reports the connection and the battery
 * level and waits for a swipe; a swiped card is reported as EMVSwipeHandler reports it, and
 * requestInsertCard waits for the next one.
 */
public class iMagPayReaderHandler implements IReaderHandler, EmvSwipeControllerListener {

	/**
	 * Volatile so that a listener set on one thread is seen by callbacks on another. It may be
	 * null, so every use checks it first.
	 */
	private volatile ReaderListener mReaderListener;
	private final EmvSwipeController mSwipeController;
	/**
	 * Set by onDeviceHere (true or false) and by onDeviceUnplugged (false). Stop does not clear
	 * it.
	 */
	private volatile boolean mIsDeviceHere = false;

	public iMagPayReaderHandler(Context context, ReaderListener readerListener) {
		// The listener is assigned before the controller is built with this as its listener, so
		// the field is already set if the controller calls back at once.
		SetListener(readerListener);
		mSwipeController = new EmvSwipeController(context, this);
	}

	@Override
	public void Stop() {
		mSwipeController.stopAudio();
		mSwipeController.resetEmvSwipeController();
	}

	@Override
	public void Start() {
		// The reset comes before the audio starts, so listening begins from a freshly reset
		// controller.
		mSwipeController.resetEmvSwipeController();
		mSwipeController.startAudio();
	}

	@Override
	public void pause() {
		// The flag is not cleared here, so isConnected can stay true after pause until an unplug
		// or a negative onDeviceHere.
		Stop();
	}

	@Override
	public void resume() {
		Start();
	}

	@Override
	public boolean isConnected() {
		return mIsDeviceHere;
	}

	@Override
	public boolean isWireless() {
		return false;
	}

	@Override
	public boolean canDetectChip() {
		return false;
	}

	@Override
	public boolean isPinInputSupported() {
		return false;
	}

	/** Waits for a swipe, if the reader is here. */
	@Override
	public void requestInsertCard() {
		// When the reader has not been confirmed, this does nothing and no callback follows. The
		// swipe wait then starts from onReturnDeviceInfo once the probe succeeds.
		if (mIsDeviceHere) {
			Hashtable<String, Object> data = new Hashtable<String, Object>();
			data.put("checkCardMode", CheckCardMode.SWIPE);
			mSwipeController.checkCard(data);
		}
	}

	@Override
	public void requestPin() {
	}

	@Override
	public void cancelRequestPin() {
	}

	@Override
	public boolean requestSignForSwipe() {
		// A signature is asked for after a swipe but never for EMV, which this handler does not
		// support.
		return true;
	}

	@Override
	public boolean requestSignForEMV() {
		return false;
	}

	@Override
	public void setAcceptEMV(boolean acceptEMV) {
	}

	@Override
	public void SetListener(ReaderListener readerListener) {
		mReaderListener = readerListener;
	}

	@Override
	public void StartEMVTransaction(double amount, String currency, int decimals) {
	}

	@Override
	public boolean EMVSupported() {
		return false;
	}

	@Override
	public void onDevicePlugged() {
		// Plugging in only probes the reader. The connection is reported when onDeviceHere
		// answers.
		mSwipeController.isDeviceHere();
	}

	@Override
	public void onDeviceUnplugged() {
		mIsDeviceHere = false;
		if (mReaderListener != null) {
			mReaderListener.onConnectionChanged(false);
		}
	}

	@Override
	public void onDeviceHere(boolean isHere) {
		mIsDeviceHere = isHere;
		if (mReaderListener != null) {
			mReaderListener.onConnectionChanged(isHere);
		}
		if (isHere) {
			mSwipeController.getDeviceInfo();
		}
	}

	/** Reports the battery level ("85%" gives 85) and starts the wait for a swipe. */
	@Override
	public void onReturnDeviceInfo(Hashtable<String, String> deviceInfoData) {
		try {
			// A missing key becomes the text "null" through String.valueOf. Parsing it throws
			// NumberFormatException, which is caught, so no battery level is sent.
			int level = Integer.parseInt(String.valueOf(deviceInfoData.get("batteryPercentage")).replace("%", ""));
			if (mReaderListener != null) {
				mReaderListener.onBatteryStatus(level);
			}
		} catch (NumberFormatException e) {
		}
		// Runs even when the battery level could not be parsed.
		requestInsertCard();
	}

	@Override
	public void onWaitingForCard() {
		if (mReaderListener != null) {
			mReaderListener.onWaitingForCard();
		}
	}

	/** A swipe is reported as ksn + encTrack2 + ";" + encTrack1. */
	@Override
	public void onReturnCheckCardResult(CheckCardResult checkCardResult, Hashtable<String, String> decodeData) {
		// Only magnetic-stripe results are passed on, and no new wait is started here. A missing
		// key joins as the text "null": ksn "K" and encTrack2 "T" with no encTrack1 give
		// "KT;null".
		if (checkCardResult == CheckCardResult.MCR && mReaderListener != null) {
			mReaderListener.onCardSwiped(decodeData.get("ksn") + decodeData.get("encTrack2") + ";"
					+ decodeData.get("encTrack1"));
		}
	}

	/**
	 * Every callback from here to the end does nothing, so cancel, PIN, EMV, chip, NFC,
	 * battery-low, power and error events never reach the listener.
	 */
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
	public void onRequestReferProcess(String pan) {
	}

	@Override
	public void onRequestAdviceProcess(String tlv) {
	}

	@Override
	public void onRequestFinalConfirm() {
	}

	@Override
	public void onBatteryLow(BatteryStatus batteryStatus) {
	}

	/**
	 * mIsDeviceHere is left unchanged here. Only onDeviceHere and onDeviceUnplugged change it.
	 */
	@Override
	public void onNoDeviceDetected() {
	}

	@Override
	public void onPowerDown() {
	}

	@Override
	public void onError(Error error) {
	}
}
