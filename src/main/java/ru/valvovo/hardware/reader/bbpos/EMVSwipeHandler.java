/*
 * Adapts an audio-jack card reader's EmvSwipeController to the app's IReaderHandler, turning the
 * controller's callbacks into ReaderListener events. Plug-in leads to a presence probe, then
 * onDeviceHere, then a delayed getDeviceInfo, then onReturnDeviceInfo, which reports battery and
 * calls checkCard. onReturnCheckCardResult then branches on swipe, chip, unknown card or nothing.
 * A chip insertion starts the EMV flow, and the controller's later requests (amount, time,
 * confirmation, online processing, application choice) are answered here until
 * onReturnTransactionResult or onError reports the outcome. The flags mStopped,
 * shouldStartTransaction and emvTransactionStarted are shared by all callbacks, and several
 * callbacks hand work to short-lived threads that read the same fields.
 */
package ru.valvovo.hardware.reader.bbpos;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import com.bbpos.emvswipe.EmvSwipeController;
import com.bbpos.emvswipe.EmvSwipeController.BatteryStatus;
import com.bbpos.emvswipe.EmvSwipeController.CheckCardResult;
import com.bbpos.emvswipe.EmvSwipeController.DisplayText;
import com.bbpos.emvswipe.EmvSwipeController.EmvSwipeControllerListener;
import com.bbpos.emvswipe.EmvSwipeController.Error;
import com.bbpos.emvswipe.EmvSwipeController.NfcDataExchangeStatus;
import com.bbpos.emvswipe.EmvSwipeController.StartEmvResult;
import com.bbpos.emvswipe.EmvSwipeController.TransactionResult;
import com.bbpos.emvswipe.EmvSwipeController.TransactionType;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;

import ru.valvovo.hardware.reader.IReaderHandler;
import ru.valvovo.hardware.reader.ReaderListener;
import ru.valvovo.hardware.reader.ReaderListener.transactionResult;

public class EMVSwipeHandler implements IReaderHandler, EmvSwipeControllerListener {
	
	/**
	 * Set by Stop and cleared by Start; almost every callback returns at once while it is true, so
	 * a stopped handler reports nothing to the listener.
	 */
	private boolean mStopped = false;
	/**
	 * Written by onDeviceHere and onDeviceUnplugged even while stopped, and checked before every
	 * re-arming checkCard call.
	 */
	private boolean mIsDeviceHere = false;
	private EmvSwipeController mSwipeController;
	private ReaderListener mReaderListener;
	private Context mContext = null;
	/**
	 * When false, both chip and non-chip insertions are answered with EMV_NOT_ALLOWED instead of
	 * starting or rejecting a transaction.
	 */
	private boolean acceptEMV = true;
	/**
	 * Set by Start, StartEMVTransaction and requestInsertCard; cleared by Stop,
	 * onReturnTransactionResult and onError.
	 */
	private boolean shouldStartTransaction; // сообщить контроллеру о необходимости начать транзакцию при следующей возможности
    /**
     * Set by each controller request that belongs to the chip flow; it keeps onReturnDeviceInfo
     * from calling checkCard and decides whether onError also sends onEMVFinished.
     */
    private boolean emvTransactionStarted = false; // вставлена ли карта с чипом
    private Date transactionStartDate = new Date();
    /**
     * Amount, decimals and currency are only read when the controller asks for them in
     * onRequestSetAmount.
     */
    private double mAmount;
    private int decimalsCount;
    private String mCurrency;
    /**
     * Filled by onReturnBatchData and passed with onEMVFinished; cleared by StartEMVTransaction
     * and Stop, so it stays null if no batch data arrives before the result.
     */
    private String mBatchData;
    private String mDisplayTextString;
	
	/**
	 * The listener is set before the controller is created, and the controller receives this
	 * object as its own listener.
	 */
	public EMVSwipeHandler(Context con, ReaderListener readerListener){
		shouldStartTransaction = false;
		emvTransactionStarted = false;
		transactionStartDate = new Date();
		mBatchData = null;
		mDisplayTextString = "";
		mAmount = 0.0;
		decimalsCount = Consts.DEF_DECIMALS_COUNT;
		mCurrency = null;
		SetListener(readerListener);
		mContext = con;
		mSwipeController = new EmvSwipeController(mContext, this);
	}
	
	/**
	 * mStopped is set first, so callbacks that arrive while the audio is torn down return early;
	 * the amount, currency and listener are cleared too.
	 */
	@Override
	public void Stop() {
		mStopped = true;
		mReaderListener = null;
		shouldStartTransaction = false;
		emvTransactionStarted = false;
		mAmount = 0.0;
		decimalsCount = Consts.DEF_DECIMALS_COUNT;
		mCurrency = null;
		mBatchData = null;
        mSwipeController.stopAudio();
        mSwipeController.resetEmvSwipeController();
        
        Log.i("BBPOS", "Stopped BBPOS SwipeController!");
        System.gc();
	}
	
	/**
	 * Arms shouldStartTransaction, so a chip inserted after start begins EMV even without a call
	 * to StartEMVTransaction.
	 */
	@Override
	public void Start() {
		mStopped = false;
		Log.i("BBPOS", "Started BBPOS SwipeController!");
		shouldStartTransaction = true;
		mSwipeController.resetEmvSwipeController();
		mSwipeController.startAudio();
	}

	
	@Override
	public void pause() {
		// The listener is kept, so that resume() reports to it again.
		ReaderListener listener = mReaderListener;
		Stop();
		mReaderListener = listener;
	}
	
	/**
	 * After pause and resume the amount is 0.0 and the currency null, because Stop cleared them,
	 * until StartEMVTransaction is called again.
	 */
	@Override
	public void resume() {
		Start();
	}
	
	@Override
	public boolean isConnected() {
		return mIsDeviceHere;
	}	
	
	@Override
	public void setAcceptEMV(boolean doEMV) {
		acceptEMV = doEMV;
	}	
	
	@Override
	public void SetListener(ReaderListener readerListener) {
		mReaderListener = readerListener;
	}
	
	/**
	 * Only records the values and arms the next chip insertion; nothing is sent to the controller
	 * until it asks through onRequestSetAmount.
	 */
	@Override 	
	public void StartEMVTransaction(double amount, String curr, int decimals) {		
		mAmount = amount;
		mCurrency = curr;
		mBatchData=null;
		decimalsCount = decimals;
		transactionStartDate = new Date(); 
		shouldStartTransaction = true;
	}
	
	@Override
	public boolean EMVSupported() {
		return true;
	}
	
	@Override
	public boolean requestSignForEMV() {
		return true;
	}

	@Override
	public boolean requestSignForSwipe() {
		return true;
	}

	@Override
	public boolean isWireless() {
		return false;
	}
	
	@Override
	public boolean canDetectChip() {
		return true;
	}
	
	@Override
	public boolean isPinInputSupported() {
		return false;
	}
	
	@Override
	public void requestPin() {
	}	

	@Override
	public void cancelRequestPin() {
	}	

	@Override
	public void onWaitingForCard() {
		if (mStopped) return;
		if (mReaderListener!=null) {
			mReaderListener.onWaitingForCard();
		}
		Log.i("BBPOS", "onWaitingForCard");
	}
	
	/**
	 * decodeData must be non-null for a swipe result, because its keys are read without a check.
	 */
	@Override
	public void onReturnCheckCardResult(CheckCardResult checkCardResult, Hashtable<String, String> decodeData) {
		if (mStopped) return;
		Log.i("BBPOS", "onReturnCheckCardResult:"+checkCardResult);
		// Key values are joined as ksn + track2 + ";" + track1, e.g. "K", "T2", "T1" give
		// "KT2;T1"; a missing key appears as the text "null" through Java string concatenation.
		if(checkCardResult == CheckCardResult.MCR){
			String ksn = decodeData.get("ksn");
			String track2 = decodeData.get("encTrack2");
			String track1 = decodeData.get("encTrack1");
			if (mReaderListener!=null) {
				mReaderListener.onCardSwiped(ksn + track2 + ";" + track1);
			}
		}else if(checkCardResult == CheckCardResult.ICC) {
			if (!acceptEMV) {
				if (mReaderListener!=null) {
					mReaderListener.onEMVFinished(transactionResult.EMV_NOT_ALLOWED, null);
				}
				return;
			}	
			// When no transaction is armed, a chip insertion is only logged and no further
			// checkCard is issued from this branch.
			if ( shouldStartTransaction ) {
				Log.i("BBPOS", "onReturnCheckCardResult : EMV transaction started!");
				Log.i("BBPOS", "Amount : "+mAmount);
				mSwipeController.startEmv(EmvSwipeController.EmvOption.START);
				if (mReaderListener != null) {
					mReaderListener.onEMVInserted();
				}			
			}
		} else if(checkCardResult == CheckCardResult.NOT_ICC && shouldStartTransaction) {
			if (!acceptEMV) {
				if (mReaderListener!=null) {
					mReaderListener.onEMVFinished(transactionResult.EMV_NOT_ALLOWED, null);
				}
				return;				
			}
			// вставлена неизвестная карта
			try { Thread.sleep(500); } catch (InterruptedException e) { }
			if (mReaderListener!=null) {
				mReaderListener.onEMVFinished(transactionResult.NOT_ICC, null);
			}
		} else if (checkCardResult == CheckCardResult.NONE && shouldStartTransaction){
			try { Thread.sleep(500); } catch (InterruptedException e) { e.printStackTrace(); }	
			requestInsertCard();
		} else {
			Log.i("BBPOS", "onReturnCheckCardResult error: "+checkCardResult);
			if (mSwipeController!=null && mIsDeviceHere) {
				mSwipeController.checkCard();
			}
		}
	}

	@Override
	public void onRequestReferProcess(String referData) {
		if (mStopped) return;
		Log.i("BBPOS", "onRequestReferProcess");
	}
	
	@Override
	public void onRequestAdviceProcess(String advice) {
		if (mStopped) return;
		Log.i("BBPOS", "onRequestAdviceProcess");
	}

	/**
	 * The presence probe runs on its own thread after a 500 ms pause, so this callback returns at
	 * once after the reset.
	 */
	@Override
	public void onDevicePlugged() {
		if (mStopped) return;
		mSwipeController.resetEmvSwipeController();
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try { Thread.sleep(500); } catch (Exception e) { }
		        mSwipeController.isDeviceHere();
			}
		});		
		t.start();
	}	
	
	@Override
	public void onDeviceUnplugged() {
		// Cleared before the mStopped check, so the flag is correct after a later Start even if
		// the unplug happened while stopped.
		mIsDeviceHere = false;
		if (mStopped) return;
		if (mReaderListener!=null) {
			mReaderListener.onConnectionChanged(false);
		}
	}
	
	@Override
	public void onReturnCancelCheckCardResult(boolean cancelResult) {
		if (mStopped) return;
		Log.i("BBPOS", "onReturnCancelCheckCardResult");
	}
	
	@Override
	public void onReturnEncryptPinResult(String encryptedPin, String ksn) {
		if (mStopped) return;
		Log.i("BBPOS", "onReturnEncryptPinResult");
	}
	
	@Override
	public void onReturnEncryptDataResult(String encryptedData, String ksn) {
		if (mStopped) return;
		Log.i("BBPOS", "onReturnEncryptDataResult");
	}
	
	@Override
	public void onReturnStartEmvResult(StartEmvResult startEmvResult, String data) {
		if (mStopped) return;
		Log.i("BBPOS", "onReturnStartEmvResult");
		// Marked as started whatever startEmvResult holds.
		emvTransactionStarted = true;
	}
	
	@Override
	public void onReturnDeviceInfo(Hashtable<String, String> deviceInfoData) {
		if (mStopped) return;
		try {
			// A value such as "85%" becomes "85" and then 85; a missing key gives "", which
			// parseInt rejects, and the catch then skips the battery report.
			String bat = (deviceInfoData.get("batteryPercentage")==null)?"":deviceInfoData.get("batteryPercentage");
			bat = bat.replace("%", "");
			
			int level = Integer.parseInt(bat);
			if (mReaderListener!=null) {
				mReaderListener.onBatteryStatus(level);
			}
		} catch( Exception e ) {
		}
		// A probe that ends while a chip transaction runs leaves the card where it is.
		if (mSwipeController!=null && mIsDeviceHere && !emvTransactionStarted) {
			mSwipeController.checkCard();
        }
		Log.i("BBPOS", "onReturnDeviceInfo");
	}

	@Override
	public void onReturnTransactionResult(TransactionResult emvResult) {	
		if (mStopped) return;
		Log.i("BBPOS", "onReturnTransactionResult");
		// Clearing both flags means the next chip insertion starts nothing until Start,
		// StartEMVTransaction or requestInsertCard arms the handler again.
		shouldStartTransaction = false;
		emvTransactionStarted = false;
		// Results matched by none of the branches below are reported as ERROR.
		transactionResult res = transactionResult.ERROR;
		if (emvResult==TransactionResult.APPLICATION_BLOCKED) {
			res=transactionResult.APPLICATION_BLOCKED;
		} else if (emvResult==TransactionResult.APPROVED) {
			res=transactionResult.APPROVED;
		} else if (emvResult==TransactionResult.CANCEL) {
			res=transactionResult.CANCEL;
		} else if (emvResult==TransactionResult.CAPK_FAIL) {
			res=transactionResult.CAPK_FAIL;
		} else if (emvResult==TransactionResult.CARD_BLOCKED) {
			res=transactionResult.CARD_BLOCKED;
		} else if (emvResult==TransactionResult.CARD_NOT_SUPPORTED) {
			res=transactionResult.CARD_NOT_SUPPORTED;
		} else if (emvResult==TransactionResult.CONDITION_NOT_SATISFIED) {
			res=transactionResult.CONDITION_NOT_SATISFIED;
		} else if (emvResult==TransactionResult.DECLINED) {
			res=transactionResult.DECLINED;
		} else if (emvResult==TransactionResult.DEVICE_ERROR) {
			res=transactionResult.DEVICE_ERROR;
		} else if (emvResult==TransactionResult.APPROVED) {
			res=transactionResult.APPROVED;
		} else if (emvResult==TransactionResult.INVALID_ICC_DATA) {
			res=transactionResult.INVALID_ICC_DATA;
		} else if (emvResult==TransactionResult.MISSING_MANDATORY_DATA) {
			res=transactionResult.MISSING_MANDATORY_DATA;
		} else if (emvResult==TransactionResult.NO_EMV_APPS) {
			res=transactionResult.NO_EMV_APPS;
		} else if (emvResult==TransactionResult.NOT_ICC) {
			res=transactionResult.NOT_ICC;
		} else if (emvResult==TransactionResult.TERMINATED) {
			res=transactionResult.TERMINATED;
		}
		if (mReaderListener!=null) {
			mReaderListener.onEMVFinished(res, mBatchData);
		}
	}
	
	@Override
	public void onReturnBatchData(String tlv) {
		if (mStopped) return;
		Log.i("BBPOS", "onReturnBatchData");
		// Only data that arrives before onReturnTransactionResult is forwarded with onEMVFinished.
		mBatchData = tlv;
	}
	
	@Override
	public void onReturnTransactionLog(String tlv) {
		if (mStopped) return;
		Log.i("BBPOS", "onReturnTransactionLog");
	}

	@Override
	public void onReturnReversalData(String tlv) {
		if (mStopped) return;
		Log.i("BBPOS", "onReturnReversalData");
	}

	@Override
	public void onReturnPowerOnIccResult(boolean success, String ksn, String atr, int atrLength) {
		if (mStopped) return;
		Log.i("BBPOS", "onReturnPowerOnIccResult");
	}

	@Override
	public void onReturnPowerOffIccResult(boolean success) {
		if (mStopped) return;
		Log.i("BBPOS", "onReturnPowerOffIccResult");
	}

	@Override
	public void onReturnApduResult(boolean success, String apduResponse, int apduResponseLength) {
		if (mStopped) return;
		Log.i("BBPOS", "onReturnApduResult");
	}

	@Override
	public void onReturnApduResultWithPkcs7Padding(boolean success, String apduResponse) {
		if (mStopped) return;
		Log.i("BBPOS", "onReturnApduResultWithPkcs7Padding");
	}

	@Override
	public void onReturnEmvCardDataResult(boolean success, String data) {
		if (mStopped) return;
		Log.i("BBPOS", "onReturnEmvCardDataResult");
	}

	@Override
	public void onReturnPowerOnNfcResult(boolean success, String data, int dataLength) {
		if (mStopped) return;
		Log.i("BBPOS", "onReturnPowerOnNfcResult");
	}

	@Override
	public void onReturnPowerOffNfcResult(boolean result) {
		if (mStopped) return;
		Log.i("BBPOS", "onReturnPowerOffNfcResult");
	}

	@Override
	public void onReturnNfcDataResult(NfcDataExchangeStatus status, String data, int dataLength) {
		if (mStopped) return;
		Log.i("BBPOS", "onReturnNfcDataResult");
	}

	@Override
	public void onReturnKsn(Hashtable<String, String> data) {
		if (mStopped) return;
		Log.i("BBPOS", "onReturnKsn");		
	}
	
	@Override
	public void onRequestSelectApplication(final ArrayList<String> applications) {
		if (mStopped) return;
		Log.i("BBPOS", "onRequestSelectApplication");
		emvTransactionStarted = true;
		// The listener is called on its own thread, so its choice can take time without holding
		// the controller's callback.
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				// Read once: Stop() on another thread may clear the field meanwhile.
				ReaderListener listener = mReaderListener;
				if (listener!=null) {
					int result = listener.onSelectApplication(applications);
					Log.i("BBPOS", "onRequestSelectApplication result = "+result);
					// 9999 from the listener cancels the selection; any other value is passed as
					// the application index, e.g. 1 leads to selectApplication(1).
					if(result == 9999) {
						mSwipeController.cancelSelectApplication();
						Log.i("BBPOS", "onRequestSelectApplication canceled!");
					} else {
						mSwipeController.selectApplication(result);
						Log.i("BBPOS", "onRequestSelectApplication selected!");
					}
				} else {
					Log.i("BBPOS", "onRequestSelectApplication mReaderListener = null!");
				}
			}
		});		
		t.start();
	}
	
	@Override
	public void onRequestSetAmount() {
		if (mStopped) return;
		emvTransactionStarted = true;
		// With 2 decimals and amount 12.5 this sends "12.50" and change "0.00"; Locale.US keeps
		// the dot as separator whatever the device locale.
		if(decimalsCount!=0) {
			StringBuilder changeBuilder = new StringBuilder(2+decimalsCount);
			changeBuilder.append("0.");					
			for (int i=0; i<decimalsCount; ++i) {
				changeBuilder.append("0");
			}
			mSwipeController.setAmount(String.format(Locale.US, "%." + decimalsCount + "f", mAmount),changeBuilder.toString(), mCurrency, TransactionType.GOODS);
		} else {
			// The cast truncates, so with 0 decimals an amount of 12.9 is sent as "12" with change
			// "0".
			mSwipeController.setAmount(String.format(Locale.US, "%d", (long)mAmount), "0", mCurrency, TransactionType.GOODS);
		}		
		Log.i("BBPOS", "onRequestSetAmount");
	}
	
	@Override
	public void onRequestPinEntry() {
		if (mStopped) return;
		Log.i("BBPOS", "onRequestCheckServerConnectivity");		
	}
	
	@Override
	public void onRequestCheckServerConnectivity() {
		if (mStopped) return;
		emvTransactionStarted = true;
		// Connectivity is answered as available without any check.
		mSwipeController.sendServerConnectivity(true);
		Log.i("BBPOS", "onRequestCheckServerConnectivity");
	}
	
	@Override
	public void onRequestOnlineProcess(final String data) {
		if (mStopped) return;
		emvTransactionStarted = true;
		Log.i("BBPOS", "onRequestOnlineProcess");
		// The listener's online step runs off the callback thread; an exception from it becomes a
		// null result, and nothing is sent if Stop ran in the meantime.
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				String result = null;
				try {
					result = (mReaderListener==null)?null:mReaderListener.onProcessOnline(data);
				} catch (Exception e) {  }
				if (mStopped) return;
				if (mSwipeController!=null) {
					mSwipeController.sendOnlineProcessResult(result);
				}
		    }
		});		
		t.start();
	}
		
	@SuppressLint("SimpleDateFormat")
	@Override
	public void onRequestTerminalTime() {
		if (mStopped) return;
		emvTransactionStarted = true;
		// Twelve digits, two each for year, month, day, hour, minute and second, in the device's
		// default time zone.
		String terminalTime = new SimpleDateFormat("yyMMddHHmmss").format(Calendar.getInstance().getTime());
		mSwipeController.sendTerminalTime(terminalTime);
		Log.i("BBPOS", "onRequestTerminalTime");
	}
	
	@Override
	public void onRequestDisplayText(DisplayText displayText) {
		// Texts are appended with a leading space, even while stopped.
		mDisplayTextString = mDisplayTextString + " " + displayText.toString();
		if (mStopped) return;
		Log.i("BBPOS", "onRequestDisplayText");
	}
	
	@Override
	public void onRequestClearDisplay() {
		if (mStopped) return;
		Log.i("BBPOS", "onRequestClearDisplay");
	}
	
	@Override
	public void onRequestFinalConfirm() {
		if (mStopped) return;
		emvTransactionStarted = true;
		Log.i("BBPOS", "onRequestFinalConfirm");
		// The final confirmation is always answered with true.
		mSwipeController.sendFinalConfirmResult(true);		
	}

	@Override
	public void onBatteryLow(BatteryStatus batteryStatus) {
		if (mStopped) return;
		Log.i("BBPOS", "onBatteryLow");
		if (mReaderListener!=null) {
			// Any low-battery status is reported as level 0, whatever batteryStatus holds.
			mReaderListener.onBatteryStatus(0);
		}
	}

	@Override
	public void onNoDeviceDetected() {
		if (mStopped) return;
		Log.i("BBPOS", "onNoDeviceDetected");
	}
	
	@Override
	public void onDeviceHere(final boolean isDeviceHere) {
		// Stored before the mStopped check, as in onDeviceUnplugged, so requestInsertCard and the
		// re-arming checks see the real state.
		mIsDeviceHere = isDeviceHere;
		if (mStopped) return;
		if (mReaderListener!=null) {
			mReaderListener.onConnectionChanged(isDeviceHere);			
		}
		if (mSwipeController!=null && isDeviceHere) {
			// After a 500 ms pause the device info is requested; mStopped is checked again after
			// the sleep because Stop may run during the wait.
			Thread t = new Thread( new Runnable() {
				@Override
				public void run() {
					try {
						Thread.sleep(500);
						//------ is device active ?
						if (mStopped) return;
						mSwipeController.getDeviceInfo();
					} catch (Exception ex) {
						Log.e("reader", ex.toString());
					}
				}
			});
			t.start();
		}
		Log.i("BBPOS","onDeviceHere "+isDeviceHere);
	}	
	
	@Override
	public void onError(Error error) {
		if (mStopped) return;
		// Errors matched by none of the branches below are reported as ERROR.
		transactionResult res = transactionResult.ERROR;
		if (error==Error.CMD_NOT_AVAILABLE) {
			res = transactionResult.CMD_NOT_AVAILABLE;
		} else if (error==Error.TIMEOUT) {
			res = transactionResult.TIMEOUT;
		} else if (error==Error.DEVICE_RESET) {
			res = transactionResult.DEVICE_RESET;
		} else if (error==Error.DEVICE_BUSY) {
			res = transactionResult.DEVICE_BUSY;
		} else if (error==Error.INPUT_OUT_OF_RANGE) {
			res = transactionResult.INPUT_OUT_OF_RANGE;
		} else if (error==Error.INPUT_INVALID_FORMAT) {
			res = transactionResult.INPUT_INVALID_FORMAT;
		} else if (error==Error.INPUT_ZERO_VALUES) {
			res = transactionResult.INPUT_ZERO_VALUES;
		} else if (error==Error.INPUT_INVALID) {
			res = transactionResult.INPUT_INVALID;
		} else if (error==Error.CASHBACK_NOT_SUPPORTED) {
			res = transactionResult.CASHBACK_NOT_SUPPORTED;
		} else if (error==Error.CRC_ERROR) {
			res = transactionResult.CRC_ERROR;
		} else if (error==Error.COMM_ERROR) {
			res = transactionResult.COMM_ERROR;
		}
		final transactionResult finalRes = res;
		Log.i("BBPOS", "onError: "+error.toString());
		// Only an armed transaction is ended here: the listener gets onError, and if the chip flow
		// had begun it also gets onEMVFinished on a separate thread with whatever batch data was
		// stored.
		if (shouldStartTransaction) {
			shouldStartTransaction = false;
			if (mReaderListener!=null) {
				mReaderListener.onError();
			}
			if (emvTransactionStarted) {	
				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
						if (mStopped) return;
						if (mReaderListener!=null) {
							mReaderListener.onEMVFinished(finalRes, mBatchData);
						}					
					}
				});		
				t.start();
			}
		}
		// Whether or not a transaction was armed, the started flag is cleared and card detection
		// restarts when the device is present.
		emvTransactionStarted = false;
		if (mSwipeController!=null && mIsDeviceHere) {
			mSwipeController.checkCard();
        }
	}

	@Override
	public void onPowerDown() {
		if (mStopped) return;
		Log.i("BBPOS", "onPowerDown");
		// Audio is restarted after every power-down report while the handler is running.
		mSwipeController.startAudio();
	}
	
	/**
	 * Also used by the NONE branch of onReturnCheckCardResult; it arms the transaction even when
	 * no device is connected, but checkCard is only called when one is.
	 */
	@Override
	public void requestInsertCard() {
		if (mStopped) return;
		shouldStartTransaction = true;
        if (mSwipeController!=null && isConnected()) {
        	mSwipeController.checkCard();
        }		
	}
	
}
