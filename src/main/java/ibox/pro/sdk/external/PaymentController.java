/*
 * Runs card payments and recurring-payment schedules on Android. A lazily created singleton
 * controller owns one card-reader helper, a Handler that forwards errors, reader events and
 * results to a listener, and a nested API client that posts multipart JSON requests to a
 * processing server whose address it first gets from dispatch servers. Callers set credentials, a
 * reader type and a listener, call enable, then startPayment. A swipe is submitted on a
 * PaymentWorker thread, or on the reader callback thread for schedules. A chip insert runs the EMV
 * path: the reader asks onProcessOnline to submit, then onEMVFinished confirms the outcome. The
 * payment context, the in-progress flag, the retry counter and the session data are shared by all
 * of these threads.
 */
package ibox.pro.sdk.external;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;

import ibox.pro.sdk.external.entities.APIGetHistoryResult;
import ibox.pro.sdk.external.entities.APIResult;
import ibox.pro.sdk.external.entities.ScheduleItem;
import ibox.pro.sdk.external.entities.TransactionItem;

import java.io.Serializable;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.valvovo.hardware.reader.IReaderHandler;
import ru.valvovo.hardware.reader.ReaderListener;
import ru.valvovo.hardware.reader.bbpos.EMVSwipeHandler;
import ru.valvovo.hardware.reader.wisepad.WisePadReaderHandler;

public class PaymentController {
	/**
	 * Sent as the BuildNumber value in the hardware data of every request.
	 */
	public static final String VERSIONCODE = "1.2.1";
	
	/**
	 * Created once by getInstance and never replaced.
	 */
	private static PaymentController instance;
	
	/**
	 * Sent as CurrencyID by the short Payment.submit overload; the code and decimal count below go
	 * to the reader when a chip insert starts an EMV transaction.
	 */
	private static final String DEFAULT_CURRENCY_ID = "RUB";
	private static final String DEFAULT_CURRENCY_CODE = "643";
	private static final int DEFAULT_DECIMALS_COUNT = 2;
	/**
	 * Once mEmvRetriesCount reaches this value, the next swipe submit asks the server to allow a
	 * swipe of a chip card. Every handleError call counts, so after three reported errors the
	 * fourth swipe is sent with AllowSwipeOverChip set to 1.
	 */
	private static final int MAX_EMV_RETRIES = 3;
	/**
	 * Milliseconds a background thread sleeps after a failed, non-terminated EMV transaction
	 * before it asks the reader for the card again.
	 */
	private static final int EMV_RETRY_TIMEOUT = 5000;
	
	/**
	 * Receives every reader callback and owns the active reader handler, plus the per-transaction
	 * EMV state that onProcessOnline fills in and onEMVFinished reads.
	 */
	private class ReaderHelper implements ReaderListener {
		
		private IReaderHandler readerHandler;
		/**
		 * Gates whether a chip insert starts a transaction. startEMV clears it, so one insert
		 * starts at most one transaction. A connection change sets it to the connection state, and
		 * a failed EMV result sets it again.
		 */
		private boolean startEMVonInsert = true;
		/**
		 * Set only when the server's submit response carries an online processing result.
		 * Otherwise emvTrID alone holds the transaction ID for the confirm call.
		 */
		private PaymentResultContext paymentResultContext;
		private String emvTrID;
		/**
		 * Three-valued: null means not yet known. onEMVFinished fills it from the server or,
		 * failing that, from the reader.
		 */
		private Boolean requiresSignature;
		
		/**
		 * Stops any previous handler before building the new one, so two readers never run at
		 * once. The new handler is left paused until enable or startPayment resumes it. A reader
		 * type outside the switch leaves the old, stopped handler in place.
		 */
		public void setReaderHandler(Context context, ReaderType readerType, int selectedBtDevice) {
			if(readerHandler != null)
				readerHandler.Stop();
				
			switch (readerType) {
			case EMV_SWIPE:
				readerHandler = new EMVSwipeHandler(context, this);
				break;
			case WISEPAD:
				// selectedBtDevice indexes the list from getBluetoothDevices; an index outside it
				// throws IndexOutOfBoundsException before any handler is built. The address is
				// kept so onSaveInstanceState can store it.
				mBtReaderAddress = getBluetoothDevices(context).get(selectedBtDevice).getAddress();
				readerHandler = new WisePadReaderHandler(context,
						mBtReaderAddress,
						this);
				break;
			default:
				break;
			}
			
			pause();
		}
		
		/**
		 * Clears the per-transaction EMV state. It runs at the start of each single payment, after
		 * an approved EMV result, and before a confirmed schedule asks for a card.
		 */
		public void reset() {
			paymentResultContext = null;
			emvTrID = null;
			requiresSignature = null;
		}
		
		/**
		 * Registers this helper as the listener again before starting, because onCreate can build
		 * a handler without going through setReaderHandler.
		 */
		public void start() {
			if(readerHandler != null) {
				readerHandler.SetListener(this);
				readerHandler.Start();
			}
		}
		
		public void stop() {
			if(readerHandler != null)
				readerHandler.Stop();
		}
		
		/**
		 * Replays the current connection state to the listener as a CONNECTED or DISCONNECTED
		 * event. This also sets startEMVonInsert to that state, so a disconnected reader won't
		 * start EMV on insert. For regular payments it turns EMV acceptance off, so only swipes
		 * are taken.
		 */
		public void resume() {
			if(readerHandler != null) {
				readerHandler.SetListener(this);
				onConnectionChanged(readerHandler.isConnected());
				// при включении reader'а - настраиваем: на продажу или только добавление карты
				readerHandler.setAcceptEMV(!isPaymentRegular()); 
				readerHandler.resume();
			}
		}
		
		public void pause() {
			if(readerHandler != null)
				readerHandler.pause();
		}
		
		/**
		 * Posts the event before updating the flag. A disconnect blocks chip starts until the
		 * reader reconnects.
		 */
		@Override
		public void onConnectionChanged(boolean connected) {
			handleReaderEvent(connected ? ReaderEvent.CONNECTED : ReaderEvent.DISCONNECTED);
			startEMVonInsert = connected;
		}
		
		/**
		 * Swipes that arrive while a payment is in progress are dropped. A regular payment submits
		 * the schedule synchronously on this callback thread. A single payment hands the swipe
		 * data to a new PaymentWorker thread.
		 */
		@Override
		public void onCardSwiped(String value) {
			if(!isPaymentInProgress()) {
				handleReaderEvent(ReaderEvent.SWIPE_CARD);
				
				if (isPaymentRegular()) {
					doRegularPayment(value);
				} else {
					mPaymentWorker = new PaymentWorker(mAppContext, mPaymentContext);
					mPaymentWorker.setInputType(PaymentInputType.SWIPE);
					mPaymentWorker.setReaderData(value);
					mPaymentWorker.start();
				}
			}
		}
		
		/**
		 * Starts EMV only when the handler reports it can detect a chip and no transaction was
		 * started since the flag was last set. It uses the numeric currency code, not the currency
		 * ID.
		 */
		@Override
		public void onEMVInserted() {
			if (readerHandler != null && readerHandler.canDetectChip() && startEMVonInsert) {
				handleReaderEvent(ReaderEvent.TRANSACTION_STARTED);
				startEMV(mPaymentContext.getAmount(), DEFAULT_CURRENCY_CODE, DEFAULT_DECIMALS_COUNT);
			}
		}
		
		/**
		 * Clears the flag before starting, so a second insert callback during this transaction
		 * does nothing.
		 */
		public void startEMV(double amount, String currency, int decimalsCount) {
			startEMVonInsert = false;
			if(readerHandler != null)
				readerHandler.StartEMVTransaction(amount, currency, decimalsCount);
		}
		
		public void requestInsertCard() {
			if(readerHandler != null)
				readerHandler.requestInsertCard();
		}
		
		/**
		 * Confirms the EMV outcome to the server under the transaction ID from the result context,
		 * or under emvTrID when there is none. It then works out the signature flag. An approval
		 * finishes the payment. Any other result becomes an error, an eject event and, unless the
		 * transaction was terminated, a delayed request to insert the card again.
		 */
		@Override
		public void onEMVFinished(transactionResult result, String batchData) {
			APIResult confirmResult = APIClient.Payment.emvConfirm(mAppContext, mSessionData, paymentResultContext == null ? emvTrID : paymentResultContext.getTransactionItem().getID(), result, batchData);
			
			// The confirm response's RequireSignature is read only while the flag is null or
			// false, so the server can raise it to true but never lower an earlier true. A
			// JSONException leaves the flag as it was.
			if(confirmResult != null && confirmResult.isValid() && confirmResult.getJSON().has("RequireSignature") && (requiresSignature == null || !requiresSignature.booleanValue())) {
				try {
					requiresSignature = confirmResult.getJSON().getBoolean("RequireSignature");
				} catch (JSONException e) {
				}
			}
			
			// Falls back to the reader's own answer only when neither the submit nor the confirm
			// response gave one.
			if(requiresSignature == null)
				requiresSignature = readerHandler.requestSignForEMV();
			
			// Without a result context there is nowhere to store the flag. For an approval,
			// handlePaymentFinish then receives null.
			if(paymentResultContext != null)
				paymentResultContext.setRequiresSignature(requiresSignature);
			
			// Finish is posted before reset, because reset drops the result context that is passed
			// to the listener. The progress flag is cleared last.
			if(result == transactionResult.APPROVED) {
				handlePaymentFinish(paymentResultContext);
				reset();
				mIsPaymentInProgress = false;
			} else {
				// Several reader results share one error. For example, CONDITION_NOT_SATISFIED and
				// DECLINED both become EMV_DECLINED, and any result not listed becomes EMV_ERROR.
				// Each call also raises mEmvRetriesCount through handleError.
				switch (result) {
				case EMV_NOT_ALLOWED:
					handleError(PaymentError.EMV_NOT_ALLOWED, null);
					break;
				case TERMINATED:
					handleError(PaymentError.EMV_TERMINATED, null);
					break;
				case CONDITION_NOT_SATISFIED:
				case DECLINED:
					handleError(PaymentError.EMV_DECLINED, null);
					break;
				case CANCEL:
					handleError(PaymentError.EMV_CANCEL, null);
					break;
				case APPLICATION_BLOCKED:
				case CARD_BLOCKED:
					handleError(PaymentError.EMV_CARD_BLOCKED, null);
					break;
				case CAPK_FAIL:
				case INVALID_ICC_DATA:
				case MISSING_MANDATORY_DATA:
				case NO_EMV_APPS:
				case NOT_ICC:
					handleError(PaymentError.EMV_CARD_ERROR, null);
					break;
				case DEVICE_ERROR:
					handleError(PaymentError.EMV_DEVICE_ERROR, null);
					break;
				case CARD_NOT_SUPPORTED:
					handleError(PaymentError.EMV_CARD_NOT_SUPPORTED, null);
					break;
				case ZERO_TRAN_EMV:
					handleError(PaymentError.EMV_ZERO_TRAN_EMV, null);
					break;
				default:
					handleError(PaymentError.EMV_ERROR, null);
					break;
				}
				// Re-arms chip start so the card inserted again after the eject starts a fresh
				// transaction.
				startEMVonInsert = true;
				mPaymentHandler.sendMessage(mPaymentHandler.obtainMessage(PaymentHandler.READER_EVENT, ReaderEvent.EJECT_CARD.ordinal(), 0));
				// The wait runs on its own thread so the reader callback returns at once.
				// mIsPaymentInProgress stays true during the wait, so swipes are still ignored.
				if(result != transactionResult.TERMINATED)
					// retry: ask for the card again after a pause
					new Thread(new Runnable() {
						public void run() {
							try {
								Thread.sleep(EMV_RETRY_TIMEOUT);
								requestInsertCard();
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}).start();
				else
					mIsPaymentInProgress = false;
			}
		}
		
		/**
		 * Called by the reader with the chip's online request. It submits the request as CHIP
		 * input with swipe-over-chip off. The server's online processing result string is returned
		 * to the reader. The return value is null when the response has no Transaction or no such
		 * result, on a JSON failure, and on a connection or server error, which is also posted to
		 * the listener.
		 */
		@Override
		public String onProcessOnline(String request) {
			String processingResult = null;
			// Any handler that is not an EMVSwipeHandler is reported as WISEPAD.
			ReaderType readerType = readerHandler instanceof EMVSwipeHandler ? ReaderType.EMV_SWIPE : ReaderType.WISEPAD;
			APIResult paymentResult = APIClient.Payment.submit(mAppContext, mSessionData, mPaymentContext.getDescription(), mPaymentContext.getAmount(), readerType, request, PaymentInputType.CHIP, false, mPaymentContext.getImage(), mPaymentContext.getPaymentProductCode(), mPaymentContext.getPaymentProductTextData(), mPaymentContext.getPaymentProductImageData());
			if (paymentResult != null && paymentResult.isValid()) {
				if (paymentResult.getJSON().has(APIClient.Consts.Payment.Submit.Response.Transaction) && !paymentResult.getJSON().isNull(APIClient.Consts.Payment.Submit.Response.Transaction)) {
					try {
						TransactionItem transaction = new TransactionItem(
								paymentResult.getJSON().getJSONObject(APIClient.Consts.Payment.Submit.Response.Transaction));
						// Kept before the online-result check, so onEMVFinished can still confirm
						// this transaction when no result context is built.
						emvTrID = transaction.getID();
						if (paymentResult.getJSON().has(APIClient.Consts.Payment.Submit.Response.EMVOnlineProcessingResult) 
								&& !paymentResult.getJSON().isNull(APIClient.Consts.Payment.Submit.Response.EMVOnlineProcessingResult)){
							paymentResultContext = new PaymentResultContext();
							paymentResultContext.setTransactionItem(transaction);
							// getString throws when TerminalName is absent. The catch below then
							// clears emvTrID, and null is returned to the reader.
							paymentResultContext.setTerminalName(paymentResult.getJSON().getString(APIClient.Consts.Payment.Submit.Response.TerminalName));
							if(paymentResult.getJSON().has(APIClient.Consts.Payment.Submit.Response.RequireSignature))
								requiresSignature = paymentResult.getJSON().getBoolean(APIClient.Consts.Payment.Submit.Response.RequireSignature);

							
							// EMV tags are optional. With no EMVData object the result context
							// keeps whatever EMV data it had, which for a new context is none.
							JSONObject emvTags = (paymentResult.getJSON().has(APIClient.Consts.Payment.Submit.Response.EMVData) && !paymentResult.getJSON().isNull(APIClient.Consts.Payment.Submit.Response.EMVData))
									? paymentResult.getJSON().getJSONObject(APIClient.Consts.Payment.Submit.Response.EMVData) : null;
							if(emvTags != null) {
								HashMap<String, String> tags = new HashMap<String, String>();
								
								try {
									for (final Iterator<String> keys = emvTags.keys(); keys.hasNext();) {
										final String nextKey = keys.next();
										if (nextKey != null) {
											// Only entries with a non-empty key and a non-null,
											// non-empty value are copied. Any exception while
											// reading drops the whole tag map to null rather than
											// passing a partial one on.
											if (nextKey.length() > 0 &&
												!emvTags.isNull(nextKey) &&
												emvTags.getString(nextKey).length() > 0) tags.put(nextKey, emvTags.getString(nextKey));
										}
									}
								} catch (Exception e) {
									tags = null;
								}
								
								paymentResultContext.setEmvData(tags);
							}
							
							processingResult = paymentResult.getJSON().getString(APIClient.Consts.Payment.Submit.Response.EMVOnlineProcessingResult);
						}
					} catch (JSONException e) {
						emvTrID = null;
					}
				}
			} else {
				handleError(paymentResult == null ? PaymentError.CONNECTION_ERROR : PaymentError.SERVER_ERROR, 
						paymentResult == null ? null : paymentResult.getErrorMessage());
			}
			return processingResult;
		}
		
		/**
		 * Reader callbacks that have no effect in this controller.
		 */
		@Override
		public void onError() {
		}
		
		/**
		 * With zero or one application, index 0 is chosen without asking the listener.
		 */
		@Override
		public int onSelectApplication(List<String> apps) {
			return apps.size() > 1 ? handleSelectApplication(apps) : 0;
		}
		
		@Override
		public void onPinPadPressed(PinPadKeyCode keyCode) {
		}
		
		@Override
		public void onPinEntered(String result) {
		}
		
		@Override
		public void onBatteryStatus(int percentage) {
		}

		/**
		 * Init progress is reported to the listener only outside a payment, so it does not
		 * interleave with payment events.
		 */
		@Override
		public void StartInit() {
			if(!isPaymentInProgress())
				handleReaderEvent(ReaderEvent.START_INIT);
		}

		@Override
		public void StopInit(boolean success) {
			if(!isPaymentInProgress())
				handleReaderEvent(success ? ReaderEvent.INIT_SUCCESSFULLY : ReaderEvent.INIT_FAILED);
		}

		/**
		 * Waiting for a card is hidden during a payment, but a cancel of that wait is always
		 * reported as PAYMENT_CANCELED.
		 */
		@Override
		public void onWaitingForCard() {
			if(!isPaymentInProgress())
				mPaymentHandler.sendMessage(mPaymentHandler.obtainMessage(PaymentHandler.READER_EVENT, ReaderEvent.WAITING_FOR_CARD.ordinal(), 0));
		}

		@Override
		public void onWaitingForCardCanceled() {
			mPaymentHandler.sendMessage(mPaymentHandler.obtainMessage(PaymentHandler.READER_EVENT, ReaderEvent.PAYMENT_CANCELED.ordinal(), 0));
		}
		
		/**
		 * Submits a schedule together with the swiped card data on the reader callback thread. A
		 * null result posts CONNECTION_ERROR, and an invalid one posts SERVER_ERROR; both then ask
		 * for the card again. Success finishes with the schedule item, an empty terminal name and
		 * a signature always required. The finally block clears the progress flag on every path.
		 */
		private void doRegularPayment(String readerData) {
			mIsPaymentInProgress = true;
			try {
				RegularPaymentContext regPaymentContext = ((RegularPaymentContext) mPaymentContext);
				APIClient.APIScheduleSubmitResult submitResult = APIClient.Schedule.submit(mAppContext, 
						mSessionData, 
						regPaymentContext.getAmount(),
						regPaymentContext.getDescription(),
						getReaderType(),
						readerData,
						regPaymentContext.getReceiptEmail(),
						regPaymentContext.getReceiptPhone(),
						regPaymentContext.getImage(),
						regPaymentContext.getRepeatType(),
						regPaymentContext.getMonth(),
						regPaymentContext.getMonth(),
						regPaymentContext.getDay(),
						regPaymentContext.getHour(),
						regPaymentContext.getMinute(),
						regPaymentContext.getStartDate(),
						regPaymentContext.getEndDate(),
						regPaymentContext.getDayOfWeek(),
						regPaymentContext.getArbitraryDays(),
						regPaymentContext.getRepeatCount(),
						regPaymentContext.getEndType(),
						regPaymentContext.getPaymentProductCode(),
						regPaymentContext.getPaymentProductTextData(),
						regPaymentContext.getPaymentProductImageData());
				
				if(submitResult == null) {
					handleError(PaymentError.CONNECTION_ERROR, null);
					mReaderHelper.requestInsertCard();
				} else if(!submitResult.isValid()) {
					// Joins the server message with each validation message. For a message "Bad"
					// with validations "A" and "B", the result is "Bad;A;B;".
					StringBuilder errorBuilder = new StringBuilder(submitResult.getErrorMessage());
					if(submitResult.getValidation() != null){
						errorBuilder.append(submitResult.getValidation().size() > 0 ? ";" : "");
						for(APIClient.Validation validation : submitResult.getValidation()) {
							errorBuilder.append(validation.getMessage()).append(";");
						}
					}
					handleError(PaymentError.SERVER_ERROR, errorBuilder.toString());
					mReaderHelper.requestInsertCard();
				} else {
					PaymentResultContext resultContext = new PaymentResultContext();
					resultContext.setScheduleItem(submitResult.getSchedule());
					resultContext.setTerminalName("");
					resultContext.setRequiresSignature(true);
					handlePaymentFinish(resultContext);
				}
			} finally {
				mIsPaymentInProgress = false;
			}
			
		}
	}
	
	/**
	 * Created with the controller, so the Handler below binds to the Looper of the thread that
	 * first calls getInstance. That thread must have a Looper, or Handler's constructor throws.
	 */
	private ReaderHelper mReaderHelper = new ReaderHelper();
	
	/**
	 * Every listener callback is delivered on this Handler's thread, whichever worker or reader
	 * thread posted it.
	 */
	private PaymentHandler mPaymentHandler = new PaymentHandler();
	
	private Context mAppContext;

	/**
	 * Replaced by startPayment, and by handleScheduleCreationFailed when a schedule falls back to
	 * a single payment. Reader callbacks read it to decide between regular and single flows.
	 */
	private PaymentContext mPaymentContext;
	private PaymentWorker mPaymentWorker;
	/**
	 * Volatile because PaymentWorker threads, reader callbacks and the retry thread write it,
	 * while callers read it through isPaymentInProgress.
	 */
	private volatile boolean mIsPaymentInProgress;
	/**
	 * Raised by every handleError call and reset to zero by startPayment and handlePaymentFinish.
	 */
	private volatile int mEmvRetriesCount;
	
	/**
	 * Set when a WISEPAD reader is chosen or restored in onCreate. It is written to the saved
	 * state only while a WISEPAD handler is active.
	 */
	private String mBtReaderAddress;
	
	/**
	 * Bundle keys prefixed with the class name so they do not collide with other entries in the
	 * same saved-state Bundle.
	 */
	private static class SaveKey {
		private static final String EMAIL = PaymentController.class.getName() + ".email";
		private static final String PASSWORD = PaymentController.class.getName() + ".password";
		private static final String READER = PaymentController.class.getName() + ".reader";
		private static final String ADDRESS = PaymentController.class.getName() + ".address";
	}
	
	/**
	 * The value string is sent as ReaderType in submit requests, and the constant name is what
	 * onSaveInstanceState stores.
	 */
	public static enum ReaderType {
		EMV_SWIPE("BBPos_uEMVSwipe"),
		WISEPAD("BBPos_WisePad");
		
		private String value;
		
		private ReaderType(String value) {
			this.value = value;
		}
	}
	
	/**
	 * Passed through Message.arg1 as an ordinal and turned back into a constant by PaymentHandler
	 * using values().
	 */
	public static enum ReaderEvent {
		CONNECTED,
		DISCONNECTED,
		START_INIT, 
		INIT_SUCCESSFULLY, 
		INIT_FAILED,
		EJECT_CARD_TIMEOUT,
		SWIPE_CARD,
		TRANSACTION_STARTED,
		WAITING_FOR_CARD,
		PAYMENT_CANCELED,
		EJECT_CARD;
	}
	
	/**
	 * Stored in the message Bundle as an ordinal and looked up again with values() in
	 * PaymentHandler.
	 */
	public static enum PaymentError {
		CONNECTION_ERROR,
		SERVER_ERROR,
		EMV_ERROR,
		EMV_TERMINATED,
		EMV_DECLINED,
		EMV_CANCEL,
		EMV_CARD_ERROR,
		EMV_CARD_BLOCKED,
		EMV_DEVICE_ERROR,
		EMV_CARD_NOT_SUPPORTED,
		EMV_ZERO_TRAN_EMV,
		EMV_NOT_ALLOWED;
	}

	/**
	 * The numeric value is what the server receives as InputType.
	 */
	public static enum PaymentInputType {
		SWIPE(2),
		CHIP(3);

		private int value;
		
		private PaymentInputType(int value){
			this.value = value;
		}
	}

	/**
	 * The value string is sent as Type in both schedule requests. For Never, the start date is
	 * also sent as the single Run date.
	 */
	public static enum RegularRepeatType {
		Never("delayedOnce"),
		Weekly("weekly"),
		Monthly("monthly"),
		Quarterly("quarterly"),
		Annual("annual"),
		ArbitraryDates("arbitraryDates");
		
		private String value;
		
		private RegularRepeatType(String value) {
			this.value = value;
		}
		
		public String getValue() {
			return this.value;
		}
	}

	/**
	 * Sent by ordinal as EndType, so BY_QUANTITY goes out as 0 and AT_DAY as 1; reordering these
	 * constants changes what the server gets.
	 */
	public static enum RegularEndType {
		BY_QUANTITY,
		AT_DAY
	}
	
	private PaymentController() {
	}
	
	/**
	 * Creates the controller on the first call only. The class lock stops two first calls from
	 * each building one.
	 */
	public static PaymentController getInstance() {
		if (instance == null) {
			synchronized (PaymentController.class) {
				if (instance == null) {
					instance = new PaymentController();
				}
			}
		}
		
		return instance;
	}
	
	/**
	 * Restores credentials and the reader chosen before. EMV_SWIPE goes through setReaderType,
	 * which throws IllegalStateException during a payment and leaves the reader paused. WISEPAD
	 * builds its handler straight from the saved address, without looking up bonded devices. An
	 * unknown saved name makes valueOf throw IllegalArgumentException.
	 */
	public void onCreate(Context context, Bundle savedInstanceState) throws IllegalStateException {
		if(savedInstanceState != null) {
			mSessionData.setEmail(savedInstanceState.getString(SaveKey.EMAIL));
			mSessionData.setPassword(savedInstanceState.getString(SaveKey.PASSWORD));
			String savedReaderType = savedInstanceState.getString(SaveKey.READER);
			ReaderType readerType = savedReaderType == null ? null : ReaderType.valueOf(savedReaderType);
			if(readerType == ReaderType.EMV_SWIPE) {
				setReaderType(context, ReaderType.EMV_SWIPE, 0);
			} else if(readerType == ReaderType.WISEPAD) {
				mBtReaderAddress = savedInstanceState.getString(SaveKey.ADDRESS);
				// Stops the current handler before replacing it, so the old reader does not keep
				// running unowned.
				mReaderHelper.stop();
				// FIXME convert to instance
				mReaderHelper.readerHandler = new WisePadReaderHandler(context,
						mBtReaderAddress, 
						mReaderHelper);
			}
		}
	}
	
	/**
	 * Stores the reader type by constant name, or null when no handler is set. The Bluetooth
	 * address is stored only for a WISEPAD handler, because onCreate needs it to rebuild that
	 * handler.
	 */
	public void onSaveInstanceState(Bundle outState) {
		outState.putString(SaveKey.EMAIL, mSessionData.getEmail());
		outState.putString(SaveKey.PASSWORD, mSessionData.getPassword());
		
		String readerType = null;
		if(mReaderHelper.readerHandler instanceof EMVSwipeHandler)
			readerType = ReaderType.EMV_SWIPE.name();
		else if(mReaderHelper.readerHandler instanceof WisePadReaderHandler) {
			readerType = ReaderType.WISEPAD.name();
			outState.putString(SaveKey.ADDRESS, mBtReaderAddress);
		}
				
		outState.putString(SaveKey.READER, readerType);
	}
	

	
	/**
	 * Stops the reader for good; disable only pauses it.
	 */
	public void onDestroy() {
		mReaderHelper.stop();
	}
	
	public void enable() {
		mReaderHelper.start();
	}
	
	public void disable() {
		mReaderHelper.pause();
	}
	
	/**
	 * Reports false when no reader type has been chosen yet.
	 */
	public boolean isConnected(){
		return mReaderHelper.readerHandler == null ? false : mReaderHelper.readerHandler.isConnected();
	}
	
	/**
	 * Copies the bonded devices into a list; setReaderType's selectedBtDevice indexes this list.
	 */
	public ArrayList<BluetoothDevice> getBluetoothDevices(Context context) {
		return new ArrayList<BluetoothDevice>(BluetoothAdapter.getDefaultAdapter().getBondedDevices());
	}
	
	/**
	 * The listener is held by the Handler, so events already queued go to whichever listener is
	 * set when they are handled.
	 */
	public void setPaymentControllerListener(PaymentControllerListener listener) {
		mPaymentHandler.setListener(listener);
	}

	/**
	 * Shared by every API call. After the first dispatch lookup it also caches the processing
	 * server URL.
	 */
	private final SessionData mSessionData = new SessionData();
	
	/**
	 * Holds login data and the processing server URL that sendRequest fills in lazily.
	 */
	private class SessionData implements Serializable {
		private static final long serialVersionUID = 6517507325136210952L;
		
		private String email;
		private String password;
		private String processing; 
		
		public void setEmail(String email) {
			this.email = email;
		}
		
		public String getEmail() {
			return this.email;
		}
		
		public void setPassword(String password) {
			this.password = password;
		}
		
		public String getPassword() {
			return this.password;
		}
		
		public void setProcessing(String processing) {
			this.processing = processing;
		}
		
		public String getProcessing() {
			return this.processing;
		}
		
		/**
		 * Both fields must be non-empty. Without them sendRequestPackage adds no Login or
		 * Signature part.
		 */
		public boolean hasAccountData() {
			if (this.email != null && this.email.length() > 0 &&
				this.password != null && this.password.length() > 0) return true;
			return false;
		}
	}
	
	/**
	 * Leaves the cached processing URL untouched, so requests keep going to the server found for
	 * the earlier email.
	 */
	public void setCredentials(String email, String password) {
		mSessionData.setEmail(email);
		mSessionData.setPassword(password);
	}
	
	/**
	 * Refuses to swap readers while a payment runs, because reader callbacks of that payment still
	 * expect the current handler.
	 */
	public void setReaderType(Context context, ReaderType readerType, int selectedBtDevice) throws IllegalStateException {
		if (mIsPaymentInProgress)
			throw new IllegalStateException("payment is already in progress");
			
		mReaderHelper.setReaderHandler(context, readerType, selectedBtDevice);
	}
	
	/**
	 * Any handler other than an EMVSwipeHandler is reported as WISEPAD; null means no reader
	 * chosen.
	 */
	public ReaderType getReaderType() {
		if(mReaderHelper != null && mReaderHelper.readerHandler != null)
			return mReaderHelper.readerHandler instanceof EMVSwipeHandler ? ReaderType.EMV_SWIPE : ReaderType.WISEPAD;
		else
			return null;
	}
	
	/**
	 * Rejects a second payment while one is in progress and silently ignores a null context.
	 * Otherwise it pauses the reader, stores the context and resets the retry count. A single
	 * payment re-arms the reader and waits for a card. A regular payment first fetches the
	 * schedule steps on a worker thread, and a card is requested only once the listener confirms
	 * them.
	 */
	public void startPayment(Context context, PaymentContext paymentContext) throws PaymentException {
		if(isPaymentInProgress())
			throw new PaymentException("payment is already in progress");
		
		if(paymentContext == null)
			return;
		
		mReaderHelper.pause();
		
		mAppContext = context;
		mPaymentContext = paymentContext;
		mEmvRetriesCount = 0;
		
		if(!isPaymentRegular()) {
			mReaderHelper.reset();
	    	// The true set here is overwritten by resume, which applies the reader's current
	    	// connection state.
	    	mReaderHelper.startEMVonInsert = true;
	    	mReaderHelper.resume();
		} else {
			mPaymentWorker = new PaymentWorker(mAppContext, mPaymentContext);
			mPaymentWorker.setInputType(PaymentInputType.SWIPE);
			mPaymentWorker.start();
		}
	}
	
	/**
	 * Sends receipt contacts and an optional signature image for a finished transaction. The
	 * network call runs on the calling thread, and the result is null on connection failure.
	 */
	public APIResult adjust(Context context, String transactionID, String receiptPhone, String receiptEmail, byte[] signature) {
		return APIClient.Payment.adjust(context, mSessionData, transactionID, receiptEmail, receiptPhone, signature);
	}
	
	/**
	 * Attaches a signature image to a created schedule on the calling thread.
	 */
	public APIResult adjust(Context context, int regularID, byte[] signature) {
		return APIClient.Schedule.adjust(context, mSessionData, regularID, signature);
	}
	
	/**
	 * Requests one page of history with no search text.
	 */
	public APIGetHistoryResult getHistory(Context context, int page) {
		return APIClient.Report.history(context, mSessionData, page, null);
	}
	
    public boolean isPaymentInProgress() {
    	return mIsPaymentInProgress;
    }
	
    private boolean isPaymentRegular() {
    	return mPaymentContext instanceof RegularPaymentContext;
    }

	/**
	 * Every error, not only EMV ones, raises the retry counter that later permits swipe over chip.
	 * It returns whether the message was queued.
	 */
	private boolean handleError(PaymentError error, String errorMessage) {
		mEmvRetriesCount++;
		Message message = mPaymentHandler.obtainMessage(PaymentHandler.ERROR);
		Bundle bundle = new Bundle();
		bundle.putInt(PaymentHandler.ErrorOrdinal, error.ordinal());
		bundle.putString(PaymentHandler.ErrorMessage, errorMessage);
		message.setData(bundle);
		return mPaymentHandler.sendMessage(message);
	}
	
	private boolean handleReaderEvent(ReaderEvent event) {
		Message message = mPaymentHandler.obtainMessage(PaymentHandler.READER_EVENT, event.ordinal(), 0);
		return mPaymentHandler.sendMessage(message);
	}
	
	/**
	 * Resets the retry counter and pauses the reader before posting, so no new card is read after
	 * the result.
	 */
	private boolean handlePaymentFinish(PaymentResultContext paymentResult) {
		mEmvRetriesCount = 0;
		mReaderHelper.pause();
		Message message = mPaymentHandler.obtainMessage(PaymentHandler.FINISHED);
		Bundle bundle = new Bundle();
		bundle.putSerializable(PaymentHandler.PaymentResult, paymentResult);
		message.setData(bundle);
		return mPaymentHandler.sendMessage(message);
	}
	
	/**
	 * Asks the listener whether to fall back. On true, the schedule becomes a plain PaymentContext
	 * carrying amount, description, image and product data, so isPaymentRegular turns false. The
	 * reader is re-armed for a single payment. Receipt contacts and schedule fields are not
	 * carried over.
	 */
	private void handleScheduleCreationFailed(PaymentError error, String errorMessage) {
		if (mPaymentHandler.mListener != null) {
			if (mPaymentHandler.mListener.onScheduleCreationFailed(error, errorMessage)) {
				// one payment instead of the schedule: the same context, no longer regular
				PaymentContext single = new PaymentContext();
				single.setAmount(mPaymentContext.getAmount());
				single.setDescription(mPaymentContext.getDescription());
				single.setImage(mPaymentContext.getImage());
				single.setPaymentProductCode(mPaymentContext.getPaymentProductCode());
				single.setPaymentProductTextData(mPaymentContext.getPaymentProductTextData());
				single.setPaymentProductImageData(mPaymentContext.getPaymentProductImageData());
				mPaymentContext = single;
				mReaderHelper.reset();
				mReaderHelper.startEMVonInsert = true;
				mReaderHelper.resume();
			}
		}
	}
	
	/**
	 * Without a listener the schedule counts as declined, which ends the regular payment.
	 */
	private boolean handleConfirmSchedule(List<java.util.Map.Entry<Date, Double>> steps, double totalAmount) {
		if (mPaymentHandler.mListener == null) return false;
		return mPaymentHandler.mListener.onConfirmSchedule(steps, totalAmount);
	}
	
	/**
	 * Without a listener the first application, index 0, is used.
	 */
	private int handleSelectApplication(List<String> apps) {
		if (mPaymentHandler.mListener == null) return 0;
		return mPaymentHandler.mListener.onSelectApplication(apps);
	}
	
	/**
	 * Runs one submit on its own thread. It keeps the context given at creation, but
	 * isPaymentRegular and the CHIP branch read the controller's current payment context.
	 */
	private class PaymentWorker extends Thread {
		
		private final Context appContext;
		private final PaymentContext paymentContext;
		private String readerData;
		private PaymentInputType inputType;
		
		public PaymentWorker(Context appContext, PaymentContext paymentContext) {
			this.appContext = appContext;
			this.paymentContext = paymentContext;
		}
		
		public void setReaderData(String readerData) {
			this.readerData = readerData;
		}
		
		public void setInputType(PaymentInputType inputType) {
			this.inputType = inputType;
		}
		
		@Override
		public void run() {
			
			// Set at the start so a swipe or startPayment arriving while the request runs is
			// rejected.
			mIsPaymentInProgress = true;
			try {
			
				ReaderType readerType = getReaderType();
				APIResult paymentResult = null;
				// For CHIP input, it only starts EMV on the reader for a single payment and
				// returns. The progress flag stays set, because the finally block clears it only
				// for swipes and the EMV path clears it later.
				if (inputType == PaymentInputType.CHIP) {
					if(!isPaymentRegular())
						mReaderHelper.startEMV(mPaymentContext.getAmount(), DEFAULT_CURRENCY_ID, DEFAULT_DECIMALS_COUNT);
					return;
				} else {
					if (isPaymentRegular()) {
						// Cleared at once because fetching steps only previews the schedule. The
						// card is read later, after the listener confirms.
						mIsPaymentInProgress = false;
						RegularPaymentContext regPaymentContext = ((RegularPaymentContext) paymentContext);
						paymentResult = APIClient.Schedule.Step.get(appContext, 
										mSessionData, 
										regPaymentContext.getRepeatType(),
										regPaymentContext.getAmount(), 
										regPaymentContext.getMonth(),
										regPaymentContext.getMonth(),
										regPaymentContext.getDay(), 
										regPaymentContext.getHour(),
										regPaymentContext.getMinute(),
										regPaymentContext.getStartDate(),
										regPaymentContext.getEndDate(),
										regPaymentContext.getDayOfWeek(),
										regPaymentContext.getArbitraryDays(),
										regPaymentContext.getRepeatCount(),
										regPaymentContext.getEndType());
					} else {
						// A single swipe. Swipe over chip is requested once the error count
						// reaches MAX_EMV_RETRIES.
						paymentResult = APIClient.Payment.submit(appContext,
								mSessionData,
								paymentContext.getDescription(),
								paymentContext.getAmount(),
								readerType,
								readerData,
								inputType,
								mEmvRetriesCount >= MAX_EMV_RETRIES,
								paymentContext.getImage(),
								paymentContext.getPaymentProductCode(),
								paymentContext.getPaymentProductTextData(),
								paymentContext.getPaymentProductImageData());
					}
				}
				
				// A single payment asks for the card again after the error. A regular payment
				// clears the flag and offers the listener a fallback to a single payment.
				if (paymentResult == null) {
					handleError(PaymentError.CONNECTION_ERROR, null);
					if(!isPaymentRegular())
						mReaderHelper.requestInsertCard();
					else {
						mIsPaymentInProgress = false;
						handleScheduleCreationFailed(PaymentError.CONNECTION_ERROR, null);
					}
					return;
				}
				if (!paymentResult.isValid()) {
					StringBuilder errorBuilder = new StringBuilder(paymentResult.getErrorMessage());
					if(isPaymentRegular()) {
						// Only Schedule.Step.get produces the regular result here, and it returns
						// an APIScheduleStepResult, so the cast holds.
						APIClient.APIScheduleStepResult stepResult = (APIClient.APIScheduleStepResult) paymentResult;
						if(stepResult.getValidation() != null){
							errorBuilder.append(stepResult.getValidation().size() > 0 ? ";" : "");
							for(APIClient.Validation validation : stepResult.getValidation()) {
								errorBuilder.append(validation.getMessage()).append(";");
							}
						}
					}
					handleError(PaymentError.SERVER_ERROR, errorBuilder.toString());
					if(!isPaymentRegular())
						mReaderHelper.requestInsertCard();
					else {
						mIsPaymentInProgress = false;
						handleScheduleCreationFailed(PaymentError.SERVER_ERROR, errorBuilder.toString());
					}
					return;
				}

				if(isPaymentRegular()) {
					handleRecurrentPaymentResult(paymentResult);
				} else {
					handleSinglePaymentResult(paymentResult);
				}
			} finally {
				// Regular payments clear the flag on their own paths, and chip payments leave it
				// to the EMV callbacks, so only a single swipe is cleared here.
				if(inputType == PaymentInputType.SWIPE && !isPaymentRegular())
					mIsPaymentInProgress = false;
			}
		}
		
		/**
		 * Finishes only when the response holds a Transaction object; without one no callback
		 * reaches the listener. A missing RequireSignature means a signature is required. A
		 * missing TerminalName throws and is reported as SERVER_ERROR.
		 */
		private void handleSinglePaymentResult(APIResult paymentResult) {
			if (paymentResult.getJSON().has(APIClient.Consts.Payment.Submit.Response.Transaction) && !paymentResult.getJSON().isNull(APIClient.Consts.Payment.Submit.Response.Transaction)) {
				TransactionItem transaction;
				try {
					transaction = new TransactionItem(
							paymentResult.getJSON().getJSONObject(APIClient.Consts.Payment.Submit.Response.Transaction));
					PaymentResultContext paymentResultContext = new PaymentResultContext();
					paymentResultContext.setTransactionItem(transaction);
					if(paymentResult.getJSON().has(APIClient.Consts.Payment.Submit.Response.RequireSignature) && !paymentResult.getJSON().isNull(APIClient.Consts.Payment.Submit.Response.RequireSignature)) {
						paymentResultContext.setRequiresSignature(paymentResult.getJSON().getBoolean(APIClient.Consts.Payment.Submit.Response.RequireSignature));
					} else
						paymentResultContext.setRequiresSignature(true);
					paymentResultContext.setTerminalName(paymentResult.getJSON().getString(APIClient.Consts.Payment.Submit.Response.TerminalName));
					mReaderHelper.pause();
					handlePaymentFinish(paymentResultContext);
				} catch (JSONException e) {
					handleError(PaymentError.SERVER_ERROR, e.getMessage());
					return;
				}
			}
		}
		
		/**
		 * Turns the server's steps into date and amount pairs and asks the listener to confirm
		 * them with the total. On confirmation it clears EMV state, resumes the reader with EMV
		 * off and asks for a card; the resulting swipe goes to doRegularPayment. On refusal the
		 * payment ends.
		 */
		private void handleRecurrentPaymentResult(APIResult paymentResult) {
			if(paymentResult instanceof APIClient.APIScheduleStepResult) {
				APIClient.APIScheduleStepResult getStepsResult = ((APIClient.APIScheduleStepResult) paymentResult);
				ArrayList<APIClient.ScheduleStep> scheduleSteps = getStepsResult.getSteps();
				List<java.util.Map.Entry<Date, Double>> steps = new ArrayList<Map.Entry<Date, Double>>(scheduleSteps.size());
				
				// A minimal Map.Entry for the listener. setValue stores a null as 0.0 and returns
				// null rather than the old value, and equals and hashCode are not overridden.
				class Entry implements Map.Entry<Date, Double> {
					private Date date;
					private double amount = 0.0;
					
					Entry(Date date, double amount) {
						this.date = date;
						this.amount = amount;
					}
					
					@Override
					public Double setValue(Double object) {
						amount = object == null ? 0.0 : object.doubleValue();
						return null;
					}
					
					@Override
					public Double getValue() {
						return amount;
					}
					
					@Override
					public Date getKey() {
						return date;
					}
				}
				
				// A step's date is null when DateTry is absent or does not parse as yyyy-MM-dd.
				for (int i = 0; i < scheduleSteps.size(); i++) {
					steps.add(new Entry(scheduleSteps.get(i).getDateTry(), scheduleSteps.get(i).getAmount()));
				}
				if (handleConfirmSchedule(steps, getStepsResult.getAmount())) {
					mReaderHelper.reset();
					mReaderHelper.resume();
					mReaderHelper.requestInsertCard();
				} else {
					mIsPaymentInProgress = false;
				}
			}
		}

	}
	
	/**
	 * Turns posted messages back into listener calls on the Handler's thread. A message handled
	 * while no listener is set is dropped.
	 */
	private static class PaymentHandler extends Handler {
		
		public static final int ERROR = 1;
		public static final int READER_EVENT = 2;
		public static final int FINISHED = 3;
		
		public static final String ErrorOrdinal = "errorOrdinal";
		public static final String ErrorMessage = "errorMessage";
		public static final String PaymentResult = "paymentResult";
		
		private PaymentControllerListener mListener;
		
		public void setListener(PaymentControllerListener listener) {
			mListener = listener;
		}
		
	    /**
	     * The what code picks the callback. Errors and results travel in the Bundle, and reader
	     * events travel as an ordinal in arg1.
	     */
	    @Override
	    public void handleMessage(Message msg) {
	    	if (mListener != null) {
		    	if (msg.what == ERROR) {
		    		Bundle data = msg.getData();
		    		PaymentError error = PaymentError.values()[data.getInt(ErrorOrdinal)];
		    		String errorMessage = data.getString(ErrorMessage);
		    		mListener.onError(error, errorMessage);
		    	} else if (msg.what == READER_EVENT) {
		    		ReaderEvent event = ReaderEvent.values()[msg.arg1];
		    		mListener.onReaderEvent(event);
		    	} else if (msg.what == FINISHED) {
		    		Bundle data = msg.getData();
		    		mListener.onFinished((PaymentResultContext) data.getSerializable(PaymentResult));
		    	}
	    	}
	    }
	}
	
	/**
	 * Builds one shared HTTP client on first use and returns it to every later caller. The timeout
	 * passed on later calls is ignored.
	 */
	private static class HttpClientFactory {

    	private static DefaultHttpClient client;

    	public static synchronized DefaultHttpClient getThreadSafeClient(int timeout) {

    		if (client != null) return client;
    		// The first client only supplies default params and a scheme registry. It is replaced
    		// by one with a thread-safe connection manager, so worker, reader and retry threads
    		// can share it. Only the connection timeout is set.
    		client = new DefaultHttpClient();
    		ClientConnectionManager mgr = client.getConnectionManager();
    		HttpParams params = client.getParams();
    		HttpConnectionParams.setConnectionTimeout(params, timeout);
    		client = new DefaultHttpClient(new ThreadSafeClientConnManager(params,
    				mgr.getSchemeRegistry()), params);

    		return client;
    	}
    }
	
	/**
	 * Keeps the most accurate recent location so request hardware data can include coordinates.
	 */
	@SuppressLint("unused")
	private static class LocationMngr implements LocationListener {

		/**
		 * Five minutes in milliseconds, 300000; a stored fix older than this is not reported.
		 */
		private static final int EXPIRATION_TIME = 1000*60*5;

		private static LocationMngr instance;

        private LocationManager manager;
        
        private Location mLocation;
        private class Location
        {
            private double Latitude;
            @SuppressLint("unused")
			public void setLatitude(double Latitude)
            {
                this.Latitude = Latitude;
            }
            public double getLatitude()
            {
                return this.Latitude;
            }
            private double Longitude;
            @SuppressLint("unused")
			public void setLongitude(double Longitude)
            {
                this.Longitude = Longitude;
            }
            public double getLongitude()
            {
                return this.Longitude;
            }
            private double Accuracy;
            @SuppressLint("unused")
			public void setAccuracy(double Accuracy)
            {
                this.Accuracy = Accuracy;
            }
            public double getAccuracy()
            {
                return this.Accuracy;
            }

            public Location(double Latitude, double Longitude, double Accuracy)
            {
                this.Latitude = Latitude;
                this.Longitude = Longitude;
                this.Accuracy = Accuracy;
            }
        }
        
        private LocationChangedListener mLocationChangedListener;
        interface LocationChangedListener
        {
            void onLocationChanged(Location location);
        }

        /**
         * Starts at the epoch, so getCurrentLocation returns null until the first fix arrives.
         */
        private Date mLocationUpdated = new Date(0);
        
        static LocationMngr getInstance() {
        	if (instance == null) {
        		synchronized (LocationMngr.class) {
        			if (instance == null) {
        				instance = new LocationMngr();
        			}
        		}
        	}
        	
        	return instance;
        }

		/**
		 * The first fix is always stored. A later fix replaces it only when its accuracy radius is
		 * smaller, and only a stored fix refreshes the timestamp. So a good fix followed only by
		 * worse ones expires after five minutes.
		 */
		@Override
		public void onLocationChanged(android.location.Location location) {

			if (location != null) {
				if (mLocation != null) {
					if (location.getAccuracy() < mLocation.getAccuracy()) {
						mLocation = new Location(location.getLatitude(), location.getLongitude(), location.getAccuracy());
						mLocationUpdated = new Date();
						if (mLocationChangedListener != null) {
		                	mLocationChangedListener.onLocationChanged(mLocation);
		                }
					} 
				} else {
	                mLocation = new Location(location.getLatitude(), location.getLongitude(), location.getAccuracy());
	                mLocationUpdated = new Date();
	                if(mLocationChangedListener != null) {
	                    mLocationChangedListener.onLocationChanged(mLocation);
	                }
	            }
	        }
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
		
		@SuppressLint("unused")
        public void setLocationDelegate(LocationChangedListener listener)
        {
            mLocationChangedListener = listener;
        }

	    /**
	     * Asks every provider the manager knows for updates, with zero minimum time and distance.
	     * The calling thread receives callbacks through its Looper.
	     */
	    @SuppressLint("unused")
        public void start(Context context)
        {
            manager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
            List<String> providers = manager.getAllProviders();
            for (String provider : providers) {
            	manager.requestLocationUpdates(provider, 0, 0, this);
            }
        }

	    @SuppressLint("unused")
        public void stop() {
            if (manager != null) {
            	manager.removeUpdates(this);
            }
        }
		
        /**
         * Returns null once the fix is stale. A fix stored at time t is returned until t plus
         * 300000 ms, then null.
         */
        public Location getCurrentLocation() {
        	if((EXPIRATION_TIME + mLocationUpdated.getTime()) < (new Date()).getTime())
        		return null;
        	
            return mLocation;
        }
    }
	
	
	/**
	 * Builds each API call as a map with a method Name, a JSON Args object and optional binary
	 * entries, then sends one call per request and wraps the first response.
	 */
	private static class APIClient {
		
		/**
		 * Dates go over the wire at day precision only; the time part of a Date is dropped when
		 * formatting.
		 */
		private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
		
		/**
		 * Field and method names as the server expects them on the wire.
		 */
		private static class Consts {
			private static final String Request = "Request";
			private static final String Params = "Params";
			private static final String Signature = "Signature";
			private static final String Login = "Login";
			private static final String ServiceID = "CARDPORT-PRO.ACCEPT-PAYMENT";
			
			private static class Method {
				private static final String Method = "Method";
				private static final String Name = "Name";
				private static final String Args = "Args";
			}
			
			private static class Dispatch {
				private static class GetServer {
					private static final String Action = "Dispatch.GetServer";
					private static final String EmailHash = "EmailHash";
					private static final String ComponentType = "ComponentType";
					private static final String COMPONENT_TYPE_DEFAULT = "API_ROBOT";
					private static class Response {
						private static final String Hosts = "Hosts";
						private static final String URL = "URL";
					}
				}
				/**
				 * Tried in order by getProcessingServer unless the system property below supplies
				 * a comma-separated list instead.
				 */
				private static final String[] DispatchServers = new String[] {
					"https://dispatch-a.example/",
					"https://dispatch-b.example/",
					"https://dispatch-c.example/"
				};
				private static final String DispatchProperty = "ibox.pro.sdk.dispatch";
			}
			
			private static class Payment {
				private static class Submit {
					private static final String Action = "Payment.Submit";
					private static final String Args = "Args";
					private static final String TransactionId = "TransactionID";
					private static final String CurrencyId = "CurrencyID";
					private static final String ServiceId = "ServiceID";
					private static final String Description = "Description";
					private static final String Amount = "Amount";
					private static final String ReaderType = "ReaderType";
					private static final String ReaderData = "ReaderData";
					private static final String InputType = "InputType";
					private static final String Photo = "Photo";
					private static final String AllowSwipeOverChip = "AllowSwipeOverChip";
					
					private static final String Products = "Products";
					private static class Product {
						private static final String ProductCode = "ProductCode";
						private static final String Fields = "Fields";
						private static class Field {
							private static final String FieldCode = "FieldCode";
							private static final String TextVal = "TextVal";
							private static final String ImageBytesGuid = "ImageBytesGuid";
						}
					}
					
					private static class Response {
						private static final String Transaction = "Transaction";
						private static final String RequireSignature = "RequireSignature";
						private static final String EMVOnlineProcessingResult = "EMVOnlineProcessingResult";
						private static final String EMVData = "EMVData";
						private static final String TerminalName = "TerminalName";
					}
				}
				private static class EMVSendMessage {
					private static final String Action = "Payment.EMVSendMessage";
					private static final String TransactionId = "TransactionID";
					private static final String EMVMessage = "EMVMessage";
				}
				private static class Adjust {
					private static final String Action = "Payment.Adjust";
					private static final String TransactionId = "TransactionID";
					private static final String Signature = "Sign";
					private static final String Email = "ReceiptEmail";
					private static final String Phone = "ReceiptPhone";
				}
			}

			private static class Regular {

				private static class Adjust {
					private static final String Action = "Schedule.Adjust";
					private static final String ScheduleID = "ID";
				}
				
				private static class Submit {
					private static final String Action = "Schedule.Submit";
					private static final String ServiceId = "ServiceID";
					private static final String Amount = "Amount";
					private static final String Description = "Description";
					private static final String ReaderType = "ReaderType";
					private static final String ReaderData = "ReaderData";
					private static final String InputType = "InputType";
					private static final String Email = "ReceiptEmail";
					private static final String Phone = "ReceiptPhone";
					private static final String Photo = "Photo";
					private static final String WithSteps = "WithSteps";
					private static final String Type = "Type";
					private static final String MonthNumber = "MonthNumber";
					private static final String Month = "Month";
					private static final String DayOfWeek = "DayOfWeek";
					private static final String Day = "Day";
					private static final String Hour = "Hour";
					private static final String Minute = "Minute";
					private static final String Start = "Start";
					private static final String Run = "Run";
					private static final String End = "End";
					private static final String Runs = "Runs";
					private static final String Count = "Count";
					private static final String EndType = "EndType";
					private static final String RetryType = "RetryType";
					
					private static final String Products = "Products";
					private static class Product {
						private static final String ProductCode = "ProductCode";
						private static final String Fields = "Fields";
						private static class Field {
							private static final String FieldCode = "FieldCode";
							private static final String TextVal = "TextVal";
							private static final String ImageBytesGuid = "ImageBytesGuid";
						}
					}
				}
				
				private static class Step {
					private static class Get {
						private static final String Action = "ScheduleStep.Get";
						private static final String Amount = "Amount";
						private static final String Type = "Type";
						private static final String DayOfWeek = "DayOfWeek";
						private static final String MonthNumber = "MonthNumber";
						private static final String Month = "Month";
						private static final String Day = "Day";
						private static final String Hour = "Hour";
						private static final String Minute = "Minute";
						private static final String Start = "Start";
						private static final String Run = "Run"; 
						private static final String End = "End";
						private static final String Runs = "Runs";
						private static final String Count = "Count";
						private static final String EndType = "EndType";
						private static final String RetryType = "RetryType";
					}
				}
			}
			
			private static class Report {
				private static class History {
					private static final String Action = "Report.History";
					private static final String Search = "Search";
					private static final String Page = "Page";
				}
			}
			
			/**
			 * Keys and fixed values for the device and app data added to every request's Params.
			 */
			private static class HData
			{
				private static final String AppId = "AppID";
				private static final String resId_DeviceId = "device_id";
				private static final String DeviceId = "DeviceID";
				private static final String DeviceType = "DeviceType";
				private static final String DateTime = "datetime";
				private static final String DateTimeFormat = "yyyyMMddHHmmss";
				private static final String GMT = "GMT";
				private static final String Language = "Lang";
				private static final String OS = "OS";
				private static final String OSAndroid = "Android";
				private static final String OSVersion = "OSVersion";
				private static final String PhoneManufacturer = "PhoneManufacturer";
				private static final String PhoneModel = "PhoneModel";
				private static final String BuildNumber = "BuildNumber";
				private static final String AppFramework = "AppFramework";
				private static final String Lat = "Latitude";
		        private static final String Lng = "Longitude";
		        
				private static final String Java = "java";
				/**
				 * Read once when the class loads; addHardwareDataToRequest then overwrites this
				 * value with the configuration language.
				 */
				private static final String Lang = Locale.getDefault().getLanguage();
				private static final String DEFAULT_AppID ="ibox.pro.sdk";
				private static final String Phone = "1";
				private static final String Tablet = "2";
				
				/**
				 * Returns a phone or tablet code for DeviceType, the telephony device ID for
				 * device_id, and otherwise a string resource looked up by name. Any exception,
				 * such as a missing permission or resource, gives an empty string.
				 */
				private static String GetString(Context context, String name)
				{
					try
					{
						if (name.equalsIgnoreCase(DeviceType))
						{
							// Screen layout size large or above counts as a tablet, anything
							// smaller as a phone.
							return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE ? Tablet : Phone;
						}
						else if (name.equalsIgnoreCase(resId_DeviceId))
						{
							TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		                    return tm.getDeviceId();
						}
						else
						{
							int rId = context.getResources().getIdentifier(name, "string", context.getPackageName());
							return context.getString(rId);
						}
					}
					catch (Exception ex)
					{
						return "";
					}
				}
			}
		}
		
		/**
		 * Returns the MD5 digest as uppercase hex, two characters per byte, so 16 bytes give 32
		 * characters. Any failure is printed and yields null.
		 */
		private static String md5(String input) {
			String result = null;
			try {
				MessageDigest digest = MessageDigest.getInstance("MD5");
				digest.reset();
				digest.update(input.getBytes());
				byte[] digestBytes = digest.digest();
				int len = digestBytes.length;
				StringBuilder sb = new StringBuilder(len << 1);
				for (int i = 0; i < len ; i++) {
					// High nibble first, then low nibble: byte 0x3A gives '3' then 'a', and the
					// later uppercase makes it "3A".
					sb.append(Character.forDigit((digestBytes[i] & 0xf0) >> 4, 16));
					sb.append(Character.forDigit(digestBytes[i] & 0x0f, 16));
				}
				result = sb.toString().toUpperCase(Locale.ENGLISH);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return result;
		}
		
		/**
		 * Fills the Params object sent with every request: app, device, time, version, language,
		 * OS, model, time zone and, when fresh, location.
		 */
		private static void addHardwareDataToRequest(Context context, JSONObject request) throws JSONException, PackageManager.NameNotFoundException, NullPointerException
	    {
			request.put(Consts.HData.AppId, Consts.HData.DEFAULT_AppID);
	        request.put(Consts.HData.DeviceId, Consts.HData.GetString(context, Consts.HData.resId_DeviceId));
	        request.put(Consts.HData.DeviceType, Consts.HData.GetString(context, Consts.HData.DeviceType));
	        request.put(Consts.HData.DateTime, DateFormat.format(Consts.HData.DateTimeFormat, new Date()));
	        request.put(Consts.HData.BuildNumber, VERSIONCODE);
	        request.put(Consts.HData.Language, Consts.HData.Lang);
	        // Replaces the default-locale value put just above, so the configuration language is
	        // what is sent.
	        request.put(Consts.HData.Language, context.getResources().getConfiguration().locale.getLanguage());
	        request.put(Consts.HData.OS, Consts.HData.OSAndroid);
	        request.put(Consts.HData.OSVersion, android.os.Build.VERSION.RELEASE);
	        request.put(Consts.HData.PhoneManufacturer, android.os.Build.MANUFACTURER);
	        request.put(Consts.HData.PhoneModel, android.os.Build.MODEL);
	        request.put(Consts.HData.AppFramework, Consts.HData.Java);
	        // Zone and daylight offsets in milliseconds converted to hours. 10800000 plus 0 gives
	        // 3.0, sent as "3.0"; a negative zone such as -5.5 stays "-5.5".
	        float offset = (Calendar.getInstance().get(Calendar.ZONE_OFFSET) +
	        		Calendar.getInstance().get(Calendar.DST_OFFSET)) / (60.0f * 60.0f * 1000.0f);
	        request.put(Consts.HData.GMT, String.format(Locale.ENGLISH, "%.1f", offset % 24));
	        
	        // Coordinates are left out when there is no fix or it is older than five minutes.
	        LocationMngr.Location location = LocationMngr.getInstance().getCurrentLocation(); // получаем данные даже из кэша
	        if (location != null) {
	        	request.put(Consts.HData.Lat, location.getLatitude());
	        	request.put(Consts.HData.Lng, location.getLongitude());
	        }
	    }
		
		/**
		 * Wraps the method maps into {Method:[...], Params:{...}}. byte[] values become separate
		 * binary parts named by their key, JSONObject values stay nested, other values are
		 * stringified and null values are skipped. The JSON goes as the UTF-8 Request part. Any
		 * exception is printed and returns null.
		 */
		private static String sendRequestPackage(Context context,
				String url,
				ArrayList<HashMap<String, Object>> methodsArray,
				SessionData session) {

			String result = null;
			
			try {
				
				HttpPost post = new HttpPost(url);
				
				JSONObject request = new JSONObject();
				JSONArray methods = new JSONArray();

				MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
				
				Charset chars = Charset.forName("UTF-8");

				if (methodsArray != null) {
					for	(HashMap<String, Object> parameters : methodsArray) {
						
						JSONObject content = new JSONObject();

						if (parameters != null) {
							for (Entry<String, Object> entry : parameters.entrySet()) {

								Object val = entry.getValue();
								
								if (val != null) {
									// binary values go as separate multipart parts
									if (val instanceof byte[]) {
										ByteArrayBody body = new ByteArrayBody((byte[]) val, "application/octet-stream", entry.getKey());
									    FormBodyPart formBodyPart = new FormBodyPart(entry.getKey(), body);
									    entity.addPart(formBodyPart); 
									} else if (val instanceof JSONObject) {
										content.put(entry.getKey(), val);
									} else {
										content.put(entry.getKey(), val.toString());
									}
								}
							}
						}

						methods.put(content);
					}
				}
				
				JSONObject params = new JSONObject();
				
				addHardwareDataToRequest(context, params);
				
				request.put(Consts.Method.Method, methods);
				request.put(Consts.Params, params);
				
				// The signature is taken over this exact text, and nothing changes the request
				// before it is written into the Request part. So the server can hash the part it
				// receives plus the password and compare.
				String requestStr = request.toString();
				
				if (session != null && session.hasAccountData()) {
					entity.addPart(Consts.Login, new StringBody(session.getEmail()));
					// request is signed with MD5 of its body followed by the password
					String value = md5(requestStr + session.getPassword());
					entity.addPart(Consts.Signature, new StringBody(value));
				}
				
				StringBody body = new StringBody(request.toString(), chars);
				FormBodyPart part = new FormBodyPart(Consts.Request, body);
				entity.addPart(part);

				post.setEntity(entity);

				// Only the first call anywhere sets the 30-second connection timeout, since the
				// client is shared.
				HttpResponse response = HttpClientFactory.getThreadSafeClient(30000).execute(post);
				result = EntityUtils.toString(response.getEntity());
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return result;
		}
		
		/**
		 * Sends one method to an explicit URL with no session, so no Login or Signature part is
		 * added; the dispatch lookup uses it.
		 */
		private static String sendRequest(Context context, String url, HashMap<String, Object> parameters) {
			ArrayList<HashMap<String, Object>> method = new ArrayList<HashMap<String,Object>>(1);
			method.add(parameters);
			return sendRequestPackage(context, url, method, null);
		}
		
		/**
		 * Looks up the processing server on first use and caches it in the session. If the lookup
		 * fails nothing is sent and null is returned, and the next call tries the lookup again.
		 */
		private static String sendRequest(Context context, HashMap<String, Object> parameters, SessionData session) {
			if (session != null && (session.getProcessing() == null || session.getProcessing().length() == 0)) {
				session.setProcessing(Dispatch.getProcessingServer(context, session.getEmail()));
			}
			if (session != null && session.getProcessing() == null) return null;
			ArrayList<HashMap<String, Object>> method = new ArrayList<HashMap<String,Object>>(1);
			method.add(parameters);
			return sendRequestPackage(context, session.getProcessing(), method, session);
		}

		/**
		 * Indexes the response's Method array by method name. A response that does not parse
		 * leaves the array null, so getResponseByIndex returns null.
		 */
		private static class APIResultPackage {
			
			private static class Consts {
				private static final String MethodArray = "Method";
				private static final String MethodName = "Name";
			};
			
			private JSONArray mJSON;
			private HashMap <String, Integer> responseMap;

			protected APIResultPackage(String json) {
				try {
					mJSON = (new JSONObject(json)).getJSONArray(Consts.MethodArray);
					responseMap = new HashMap<String, Integer>(mJSON.length());
					for (int i = 0; i < mJSON.length(); i++) {
						responseMap.put(mJSON.getJSONObject(i).getString(Consts.MethodName), i);
					}
				} catch (Exception e) {
				}
			}
			
			/**
			 * Null for an index outside the array or when the response did not parse.
			 */
			public JSONObject getResponseByIndex(int index) {
				try {
					return mJSON.getJSONObject(index);
				} catch (Exception ex) {
					return null;
				}
			}
			
			@Override
			public final String toString() {
				return mJSON.toString();
			}
			
		}
		
		private static class Validation {
			
			private static class Consts {
				private static final String Message = "Message";
			}
			
			private JSONObject mJSON;
			
			public Validation(JSONObject json) {
				mJSON = json;
			}
			
			/**
			 * An absent, null or unreadable Message becomes an empty string, so the joined error
			 * text never contains "null".
			 */
			public String getMessage() {
				try {
					if (!mJSON.has(Consts.Message) || mJSON.isNull(Consts.Message))
						return "";
					return mJSON.getString(Consts.Message);
				} catch (Exception ex) {
					return "";
				}
			}
		}
		
		private static class ScheduleStep {
			
			private static class Consts {
				private static final String Amount = "Amount";
				private static final String DateTry = "DateTry";
			}
			
			private JSONObject mJSON;
			
			public ScheduleStep(JSONObject json) {
				mJSON = json;
			}
			
			/**
			 * A missing or non-numeric Amount reads as 0.0.
			 */
			public double getAmount() {
				try {
					return mJSON.getDouble(Consts.Amount);
				} catch (Exception e) {
					return 0.0;
				}
			}
			
			public Date getDateTry() {
				try {
					if (!mJSON.has(Consts.DateTry) || mJSON.isNull(Consts.DateTry))
						return null;
					return APIClient.DATE_FORMAT.parse(mJSON.getString(Consts.DateTry));
				} catch (Exception e) {
					return null;
				}
			}
		}
		
		private static class APIScheduleSubmitResult extends APIResult {
			private static final long serialVersionUID = -286558393480846392L;
			
			private static class Consts {
				private static final String Schedule = "Schedule";
				private static final String Validation = "Validation";
			}
			
			private ArrayList<Validation> mValidations = null;
			
			public APIScheduleSubmitResult(JSONObject json) throws JSONException {
				super(json);
			}
			
			public ScheduleItem getSchedule() {
				try {
					if (!getJSON().has(Consts.Schedule) || getJSON().isNull(Consts.Schedule))
						return null;
					return new ScheduleItem(getJSON().getJSONObject(Consts.Schedule));
				} catch (Exception e) {
					return null;
				}
			}
			
			/**
			 * Parsed once and cached. A missing Validation array leaves the cache null, so each
			 * call retries and returns null.
			 */
			public ArrayList<Validation> getValidation() {
				if (mValidations == null) {
					try {
						JSONArray validations = getJSON().getJSONArray(Consts.Validation);
						int size = validations.length();
						mValidations = new ArrayList<Validation>(size);
						for (int i = 0; i < size; i++) {
							mValidations.add(new Validation(validations.getJSONObject(i)));
						}
					} catch (Exception e) {
						mValidations = null;
					}
				}
				return mValidations;
			}
		}
		
		private static class APIScheduleStepResult extends APIResult {
			private static final long serialVersionUID = -434600022964550837L;
			
			private static class Consts {
				private static final String Validation = "Validation";
				private static final String Steps = "Steps";
				private static final String Amount = "Amount";
			}
			
			private ArrayList<ScheduleStep> mSteps = null;
			private ArrayList<Validation> mValidations = null;
			
			public APIScheduleStepResult(JSONObject json) throws JSONException {
				super(json);
			}
			
			/**
			 * Parsed once and cached; a missing Steps array returns null and is tried again on the
			 * next call.
			 */
			public ArrayList<ScheduleStep> getSteps() {
				if (mSteps == null) {
					try {
						JSONArray steps = getJSON().getJSONArray(Consts.Steps);
						int size = steps.length();
						mSteps = new ArrayList<ScheduleStep>(size);
						for (int i = 0; i < size; i++) {
							mSteps.add(new ScheduleStep(steps.getJSONObject(i)));
						}
					} catch (Exception e) {
						mSteps = null;
					}
				}
				return mSteps;
			}
			
			public ArrayList<Validation> getValidation() {
				if (mValidations == null) {
					try {
						JSONArray validations = getJSON().getJSONArray(Consts.Validation);
						int size = validations.length();
						mValidations = new ArrayList<Validation>(size);
						for (int i = 0; i < size; i++) {
							mValidations.add(new Validation(validations.getJSONObject(i)));
						}
					} catch (Exception e) {
						mValidations = null;
					}
				}
				return mValidations;
			}
			
			/**
			 * The schedule's total, which the listener sees next to the steps; 0.0 when absent.
			 */
			public double getAmount() {
				try {
					return getJSON().getDouble(Consts.Amount);
				} catch (Exception e) {
					return 0.0;
				}
			}
		}
		
		private static class Payment {
			
			/**
			 * Uses the default currency ID; the onProcessOnline and PaymentWorker submits both
			 * come through here.
			 */
			public static APIResult submit(Context context,
					SessionData session,
					String description,
					double amount,
					ReaderType readerType,
					String readerData,
					PaymentInputType inputType,
					boolean allowSwipeOverChip,
					byte[] photo,
					String paymentProductItemCode,
					Map<String, String> paymentProductTextData,
					Map<String, byte[]> paymentProductImageData) {

				return submit(context, session, DEFAULT_CURRENCY_ID, description, amount, readerType, readerData, inputType, allowSwipeOverChip, photo, paymentProductItemCode, paymentProductTextData, paymentProductImageData);
			}
			
			/**
			 * Each call generates a fresh uppercase UUID as TransactionID, so a resubmitted card
			 * gets a new transaction. The photo and product images go as binary parts beside the
			 * JSON. Only the first method response is wrapped, and any exception returns null.
			 */
			private static APIResult submit(Context context,
					SessionData session,
					String currencyId,
					String description,
					double amount,
					ReaderType readerType,
					String readerData,
					PaymentInputType inputType,
					boolean allowSwipeOverChip,
					byte[] photo,
					String paymentProductItemCode,
					Map<String, String> paymentProductTextData,
					Map<String, byte[]> paymentProductImageData) {
				
				APIResult result = null;

				try {

					HashMap<String, Object> params = new HashMap<String, Object>();

					params.put(Consts.Method.Name, Consts.Payment.Submit.Action);

					JSONObject args = new JSONObject();
					args.put(Consts.Payment.Submit.Args, new JSONObject());
					args.put(Consts.Payment.Submit.CurrencyId, currencyId);
					args.put(Consts.Payment.Submit.TransactionId, UUID.randomUUID().toString().toUpperCase(Locale.ENGLISH));
					args.put(Consts.Payment.Submit.ServiceId, Consts.ServiceID);
					args.put(Consts.Payment.Submit.Description, description);
					args.put(Consts.Payment.Submit.Amount, amount);
					// Sent only for swipes with the flag set, so the value written is always 1.
					if(inputType == PaymentInputType.SWIPE && allowSwipeOverChip)
						args.put(Consts.Payment.Submit.AllowSwipeOverChip, allowSwipeOverChip ? 1 : 0);
	
					if (readerType != null) { 
						args.put(Consts.Payment.Submit.ReaderType, readerType.value);
					}
					
					if (readerData != null) {
						args.put(Consts.Payment.Submit.ReaderData, readerData);
					}
					
					args.put(Consts.Payment.Submit.InputType, inputType.value);
					
					if(paymentProductItemCode != null) {
						JSONArray products = new JSONArray();
						JSONObject product = new JSONObject();
						product.put(Consts.Payment.Submit.Product.ProductCode, paymentProductItemCode);
						
						if(paymentProductTextData != null || paymentProductImageData != null) {
							JSONArray fields = new JSONArray();
							
							if(paymentProductTextData != null) {
								for(Iterator<Entry<String, String>> textFieldsIterator = paymentProductTextData.entrySet().iterator();textFieldsIterator.hasNext();)
								{
									final Entry<String, String> nextEntry = textFieldsIterator.next();
									if (nextEntry != null)
									{
										// Empty text values are skipped. A null value throws here,
										// and the outer catch turns the whole submit into a null
										// result.
										if (nextEntry.getValue().length() > 0)
										{
											JSONObject field = new JSONObject();
											field.put(Consts.Payment.Submit.Product.Field.FieldCode, nextEntry.getKey());
											field.put(Consts.Payment.Submit.Product.Field.TextVal, nextEntry.getValue());
											fields.put(field);
										}
									}
								}
							}
							
							if(paymentProductImageData != null) {
								// images are sent as separate parts referenced by a generated GUID
								for(Iterator<Entry<String, byte[]>> imageFieldsIterator = paymentProductImageData.entrySet().iterator();imageFieldsIterator.hasNext();)
								{
									final Entry<String, byte[]> entry = imageFieldsIterator.next();
									if (entry != null && entry.getValue() != null)
									{
										JSONObject field = new JSONObject();
										field.put(Consts.Payment.Submit.Product.Field.FieldCode, entry.getKey());
										String nextPhotoUUID = UUID.randomUUID().toString().toUpperCase(Locale.ENGLISH);
										field.put(Consts.Payment.Submit.Product.Field.ImageBytesGuid, nextPhotoUUID);
										// Putting the bytes in the same params map makes
										// sendRequestPackage send them as a part named by this
										// GUID, which the field references.
										params.put(nextPhotoUUID, entry.getValue());
										fields.put(field);
									}
								}
								
							}
							product.put(Consts.Payment.Submit.Product.Fields, fields);
						}
						
						products.put(product);
						args.put(Consts.Payment.Submit.Products, products);
					}
					
					params.put(Consts.Method.Args, args);
	
					if (photo != null) {
						params.put(Consts.Payment.Submit.Photo, photo);
					}
	
					String response = sendRequest(context, params, session);
	
					if (response != null) {
						result = new APIResult(new APIResultPackage(response).getResponseByIndex(0));
					}

				} catch (Exception e) {
					e.printStackTrace();
					result = null;
				}
				
				return result;
				
			}

			/**
			 * Reports the reader's final EMV result code, with batch data when the reader gave
			 * any, against the transaction submitted earlier.
			 */
			public static APIResult emvConfirm(Context context, SessionData session, String transactionID, ReaderListener.transactionResult code, String batchData) {
				
				APIResult result = null;

				try {

					HashMap<String, Object> params = new HashMap<String, Object>();

					params.put(Consts.Method.Name, "Payment.EMVConfirm");

					JSONObject args = new JSONObject();

					args.put("TransactionID", transactionID);
					if(batchData != null)
						args.put("batchData", batchData);
					
					args.put("EMVResultCode", code.getValue());
	
					params.put(Consts.Method.Args, args);
	
					String response = sendRequest(context, params, session);
	
					if (response != null) {
						result = new APIResult(new APIResultPackage(response).getResponseByIndex(0));
					}

				} catch (Exception e) {
					e.printStackTrace();
					result = null;
				}
				
				return result;
				
			}

			/**
			 * With org.json, putting a null value removes the key, so a missing receipt email or
			 * phone is simply left out of Args. The signature goes as a binary part named Sign.
			 */
			public static APIResult adjust(Context context, SessionData session, String transactionId, String receiptEmail, String receiptPhone, byte[] signature) {

				APIResult result = null;

				try {

					HashMap<String, Object> params = new HashMap<String, Object>();

					params.put(Consts.Method.Name, Consts.Payment.Adjust.Action);

					JSONObject args = new JSONObject();
					
					args.put(Consts.Payment.Adjust.TransactionId, transactionId);
					args.put(Consts.Payment.Adjust.Email, receiptEmail);
					args.put(Consts.Payment.Adjust.Phone, receiptPhone);

					params.put(Consts.Method.Args, args);
					
					if (signature != null) {
						params.put(Consts.Payment.Adjust.Signature, signature);
					}
					
					String response = sendRequest(context, params, session);

					if (response != null) {
						result = new APIResult(new APIResultPackage(response).getResponseByIndex(0));
					}

				} catch (Exception e) {
					e.printStackTrace();
					result = null;
				}
				
				return result;

			}	
			
		}
		
		private static class Schedule {
			
			/**
			 * Every schedule request asks for no retries.
			 */
			private static final String DEFAULT_RETRY_TYPE = "Never";
			
			private static class Step {
				/**
				 * Asks the server to preview the steps a schedule would run, without card data.
				 * Fields are included according to the repeat type, as in submit. Unlike the other
				 * calls, the response is wrapped without a null check.
				 */
				public static APIScheduleStepResult get(Context context, 
						SessionData session, 
						RegularRepeatType type, 
						double amount, 
						int QuartMonthNumber,
						int AnnualMonthNum,
						int day,
						int hour, 
						int minute, 
						Date start, 
						Date end, 
						int dayOfWeek, 
						List<Date> arbitraryDays, 
						int count, 
						RegularEndType endType) {
					
					APIScheduleStepResult result = null;

					try {

						HashMap<String, Object> params = new HashMap<String, Object>();

						params.put(Consts.Method.Name, Consts.Regular.Step.Get.Action);

						JSONObject args = new JSONObject();
						args.put(Consts.Regular.Step.Get.Type, type.getValue());
						args.put(Consts.Regular.Step.Get.Amount, amount);
						if(type == RegularRepeatType.Quarterly)
							args.put(Consts.Regular.Step.Get.MonthNumber, QuartMonthNumber);
						if(type == RegularRepeatType.Annual)
							args.put(Consts.Regular.Step.Get.Month, AnnualMonthNum);
						// A day is kept only for monthly, quarterly and annual schedules. Weekly
						// with day 15 sends 0, and Monthly with day 15 sends 15.
						day = type == RegularRepeatType.Quarterly || type == RegularRepeatType.Annual ||
							  type == RegularRepeatType.Monthly ? day : 0;
						args.put(Consts.Regular.Step.Get.Day, day);
						// A negative hour or minute leaves both out; hour 10 with minute -1 sends
						// neither.
						if ((hour >= 0) && (minute >= 0)) {
							args.put(Consts.Regular.Step.Get.Hour, hour);
							args.put(Consts.Regular.Step.Get.Minute, minute);
						}
						args.put(Consts.Regular.Step.Get.Amount, amount);
						args.put(Consts.Regular.Step.Get.RetryType, DEFAULT_RETRY_TYPE);

						if (start != null) {
							args.put(Consts.Regular.Step.Get.Start, APIClient.DATE_FORMAT.format(start));
							if (type == RegularRepeatType.Never) {
								args.put(Consts.Regular.Step.Get.Run, APIClient.DATE_FORMAT.format(start));
							}
						}
						if (end != null) {
							args.put(Consts.Regular.Step.Get.End, APIClient.DATE_FORMAT.format(end));
						}
						// A negative dayOfWeek is treated as unset; here it is an int, while
						// submit takes an Integer and treats null as unset.
						if ((type == RegularRepeatType.Weekly) && (dayOfWeek >= 0)) {
							args.put(Consts.Regular.Step.Get.DayOfWeek, dayOfWeek);
						}
						if ((type == RegularRepeatType.ArbitraryDates) && (arbitraryDays != null) && (arbitraryDays.size() > 0)) {
							JSONArray days = new JSONArray();
							for (Date runDay : arbitraryDays) {
								days.put(APIClient.DATE_FORMAT.format(runDay));
							}
							args.put(Consts.Regular.Step.Get.Runs, days);
						}
						args.put(Consts.Regular.Step.Get.Count, count);
						args.put(Consts.Regular.Step.Get.EndType, endType.ordinal());
						
						params.put(Consts.Method.Args, args);
						
						String response = sendRequest(context, params, session);
						
						result = new APIScheduleStepResult(new APIResultPackage(response).getResponseByIndex(0));

					} catch (Exception e) {
						e.printStackTrace();
						result = null;
					}
					
					return result;

				}
				
			}
			
			/**
			 * Creates the schedule with the swiped card data, always as SWIPE input and with steps
			 * requested. A null readerType throws on .value and the catch returns null, which
			 * doRegularPayment reports as CONNECTION_ERROR.
			 */
			private static APIScheduleSubmitResult submit(Context context,
					SessionData session,
					double amount,
					String description,
					ReaderType readerType,
					String readerData,
					String receiptEmail,
					String receiptPhone,
					byte[] photo, 
					RegularRepeatType type, 
					int QuartMonthNumber,
					int AnnualMonthNum,
					int day,
					int hour,
					int minute,
					Date start, Date end, 
					Integer dayOfWeek,
					List<Date> arbitraryDays,
					int count,
					RegularEndType endType,
					String paymentProductItemCode,
					Map<String, String> paymentProductTextData,
					Map<String, byte[]> paymentProductImageData) {
				
				APIScheduleSubmitResult result = null;

				try {

					HashMap<String, Object> params = new HashMap<String, Object>();

					params.put(Consts.Method.Name, Consts.Regular.Submit.Action);

					JSONObject args = new JSONObject();
					
					args.put(Consts.Regular.Submit.ServiceId, Consts.ServiceID);
					
					args.put(Consts.Regular.Submit.Amount, amount);
					args.put(Consts.Regular.Submit.Description, description);
					
					args.put(Consts.Regular.Submit.ReaderType, readerType.value);
					args.put(Consts.Regular.Submit.ReaderData, readerData);
					args.put(Consts.Regular.Submit.InputType, PaymentInputType.SWIPE.value);
					args.put(Consts.Regular.Submit.Email, receiptEmail);
					args.put(Consts.Regular.Submit.Phone, receiptPhone);
					
					args.put(Consts.Regular.Submit.WithSteps, 1);
					
					args.put(Consts.Regular.Submit.Type, type.getValue());
					// Month fields are added only for quarterly and annual schedules.
					if (type != RegularRepeatType.Never && type != RegularRepeatType.ArbitraryDates && type != RegularRepeatType.Weekly) {
						if(type == RegularRepeatType.Quarterly)
							args.put(Consts.Regular.Submit.MonthNumber, QuartMonthNumber);
						if(type == RegularRepeatType.Annual)
							args.put(Consts.Regular.Submit.Month, AnnualMonthNum);
					}

					day = type == RegularRepeatType.Quarterly || type == RegularRepeatType.Annual ||
							  type == RegularRepeatType.Monthly ? day : 0;
					args.put(Consts.Regular.Submit.Day, day);
					
					if ((hour >= 0) && (minute >= 0)) {
						args.put(Consts.Regular.Submit.Hour, hour);
						args.put(Consts.Regular.Submit.Minute, minute);
					}
					args.put(Consts.Regular.Submit.Count, count);
					args.put(Consts.Regular.Submit.EndType, endType.ordinal());
					args.put(Consts.Regular.Submit.RetryType, DEFAULT_RETRY_TYPE);
					
					if (start != null) {
						args.put(Consts.Regular.Submit.Start, APIClient.DATE_FORMAT.format(start));
						if (type == RegularRepeatType.Never) {
							args.put(Consts.Regular.Submit.Run, APIClient.DATE_FORMAT.format(start));		
						}
					}

					if (end != null) {
						args.put(Consts.Regular.Submit.End, APIClient.DATE_FORMAT.format(end));
					}
					
					// A null dayOfWeek leaves the field out.
					if (type == RegularRepeatType.Weekly && dayOfWeek != null) {
						args.put(Consts.Regular.Submit.DayOfWeek, dayOfWeek);
					}
					
					if (type == RegularRepeatType.ArbitraryDates && arbitraryDays != null && arbitraryDays.size() > 0) {
						JSONArray days = new JSONArray();
						for (Date runDay : arbitraryDays) {
							days.put(APIClient.DATE_FORMAT.format(runDay));
						}
						args.put(Consts.Regular.Submit.Runs, days);
					}

					// The photo is sent as a binary part under the Photo name.
					if (photo != null) {
						params.put(Consts.Regular.Submit.Photo, photo);
					}
					
					if(paymentProductItemCode != null) {
						JSONArray products = new JSONArray();
						JSONObject product = new JSONObject();
						product.put(Consts.Regular.Submit.Product.ProductCode, paymentProductItemCode);
						
						if(paymentProductTextData != null || paymentProductImageData != null) {
							JSONArray fields = new JSONArray();
							
							if(paymentProductTextData != null) {
								for(Iterator<Entry<String, String>> textFieldsIterator = paymentProductTextData.entrySet().iterator();textFieldsIterator.hasNext();)
								{
									final Entry<String, String> nextEntry = textFieldsIterator.next();
									if (nextEntry != null)
									{
										if (nextEntry.getValue().length() > 0)
										{
											JSONObject field = new JSONObject();
											field.put(Consts.Regular.Submit.Product.Field.FieldCode, nextEntry.getKey());
											field.put(Consts.Regular.Submit.Product.Field.TextVal, nextEntry.getValue());
											fields.put(field);
										}
									}
								}
							}
							
							if(paymentProductImageData != null) {
								for(Iterator<Entry<String, byte[]>> imageFieldsIterator = paymentProductImageData.entrySet().iterator();imageFieldsIterator.hasNext();)
								{
									final Entry<String, byte[]> entry = imageFieldsIterator.next();
									if (entry != null && entry.getValue() != null)
									{
										JSONObject field = new JSONObject();
										field.put(Consts.Regular.Submit.Product.Field.FieldCode, entry.getKey());
										String nextPhotoUUID = UUID.randomUUID().toString().toUpperCase(Locale.UK);
										field.put(Consts.Regular.Submit.Product.Field.ImageBytesGuid, nextPhotoUUID);
										params.put(nextPhotoUUID, entry.getValue());
										fields.put(field);
									}
								}
								
							}
							product.put(Consts.Regular.Submit.Product.Fields, fields);
						}
						
						products.put(product);
						args.put(Consts.Regular.Submit.Products, products);
					}
					
					params.put(Consts.Method.Args, args);

					String response = sendRequest(context, params, session);

					if (response != null) {
						result = new APIScheduleSubmitResult(new APIResultPackage(response).getResponseByIndex(0));
					}

				} catch (Exception e) {
					e.printStackTrace();
					result = null;
				}
				
				return result;

			}
			
			/**
			 * Attaches a signature image to a schedule, reusing the payment Sign part name.
			 */
			public static APIResult adjust(Context context, SessionData session, int scheduleID, byte[] signature) {
				
				APIResult result = null;

				try {

					HashMap<String, Object> params = new HashMap<String, Object>();

					params.put(Consts.Method.Name, Consts.Regular.Adjust.Action);

					JSONObject args = new JSONObject();
					args.put(Consts.Regular.Adjust.ScheduleID, scheduleID);
					
					params.put(Consts.Method.Args, args);
					
					if (signature != null) {
						params.put(Consts.Payment.Adjust.Signature, signature);
					}
					
					String response = sendRequest(context, params, session);

					if (response != null) {
						result = new APIResult(new APIResultPackage(response).getResponseByIndex(0));
					}

				} catch (Exception e) {
					e.printStackTrace();
					result = null;
				}
				
				return result;

			}
			
		}
		
		private static class Report {
			
			/**
			 * The search text is sent only when given; Search is omitted for null.
			 */
			public static APIGetHistoryResult history(Context context, SessionData session, int page, String search) {
				
				APIGetHistoryResult result = null;

				try {

					HashMap<String, Object> params = new HashMap<String, Object>();

					params.put(Consts.Method.Name, Consts.Report.History.Action);

					JSONObject args = new JSONObject();
					
					args.put(Consts.Report.History.Page, page);
					if (search != null) {
						args.put(Consts.Report.History.Search, search);
					}
					
					params.put(Consts.Method.Args, args);

					String response = sendRequest(context, params, session);

					if (response != null) {
						result = new APIGetHistoryResult(new APIResultPackage(response).getResponseByIndex(0));
					}

				} catch (Exception e) {
					e.printStackTrace();
					result = null;
				}
				
				return result;

			}
			
		}
		
		private static class Dispatch {
			
			// asks the dispatch servers in turn for the processing server URL
			private static String getProcessingServer(Context context, String email) {
				
				// The email is uppercased before hashing, so addresses differing only in case give
				// the same hash; a null email throws and returns null. The first server with a
				// valid, non-null Hosts array wins, and its first host's URL is returned. If no
				// server answers that way, the result is null. Property entries are split on
				// commas without trimming.
				try {
					HashMap<String, Object> params = new HashMap<String, Object>();
					
					params.put(Consts.Method.Name, Consts.Dispatch.GetServer.Action);
					
					JSONObject args = new JSONObject();
					args.put(Consts.Dispatch.GetServer.EmailHash, md5(email.toUpperCase(Locale.ENGLISH)));
					args.put(Consts.Dispatch.GetServer.ComponentType, Consts.Dispatch.GetServer.COMPONENT_TYPE_DEFAULT);
					params.put(Consts.Method.Args, args);
					
					String property = System.getProperty(Consts.Dispatch.DispatchProperty);
					String[] servers = property != null ? property.split(",") : Consts.Dispatch.DispatchServers;
					for(int i = 0; i < servers.length; i++)
					{
						String response = sendRequest(context, servers[i], params);
						APIResult result = response == null ? null : new APIResult(new APIResultPackage(response).getResponseByIndex(0));
						if(result != null && result.isValid() && result.getJSON().has(Consts.Dispatch.GetServer.Response.Hosts) && !result.getJSON().isNull(Consts.Dispatch.GetServer.Response.Hosts))
						{
							JSONArray hosts = result.getJSON().getJSONArray(Consts.Dispatch.GetServer.Response.Hosts);
							return hosts.getJSONObject(0).getString(Consts.Dispatch.GetServer.Response.URL);
						}
					}
				} catch (Exception e){
					e.printStackTrace();
				}
				return null;
			}
			
		}
		
	}
	
}
