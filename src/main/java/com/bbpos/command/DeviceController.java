package com.bbpos.command;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.bbpos.emvswipe.EmvSwipeController;
import com.bbpos.wisepad.WisePadController;

import java.util.Hashtable;
import java.util.List;

/**
 * Connects to the reader and hands its events to a DeviceListener (the DeviceController$N
 * tasks, run one at a time on the main looper). Also the controller that CommandController
 * reports errors to.
 */
public class DeviceController {
	/** The audio reader driver, replaced by every DeviceController$1 run. */
	static EmvSwipeController emvSwipeController;
	/** The Bluetooth reader driver, replaced by every DeviceController$10 run. */
	static WisePadController wisePadController;
	/** When set, the CommandController tasks hand their work to it instead of the CommLink. */
	static EmvSwipeController legacyController;

	private Context context;
	private DeviceListener listener;
	private ConnectionType connectionType;
	private Connector connector;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private volatile boolean ready;

	public DeviceController(Context context, DeviceListener listener, ConnectionType connectionType, Connector connector) {
		this.context = context;
		this.listener = listener;
		this.connectionType = connectionType;
		this.connector = connector;
	}

	static DeviceListener getListener(DeviceController controller) {
		return controller.listener;
	}

	static Context getContext(DeviceController controller) {
		return controller.context;
	}

	static Connector getConnector(DeviceController controller) {
		return controller.connector;
	}

	public ConnectionType getConnectionType() {
		return connectionType;
	}

	private void post(Runnable task) {
		handler.post(task);
	}

	/**
	 * Makes the CommLink of CommandController and connects: over audio through the audio reader
	 * driver, which then becomes the legacy controller; over Bluetooth 2 or 4 through the Bluetooth
	 * reader driver. The listener hears onStatusChanged(CONNECTED) once the reader answers.
	 */
	public void connect() {
		CommandController.setCommLink(new CommLink(this));
		if (connectionType == ConnectionType.AUDIO) {
			post(new DeviceController$1(this, new EmvSwipeCallback(this), null));
			post(() -> legacyController = emvSwipeController);
		} else {
			post(new DeviceController$10(this));
		}
	}

	/**
	 * Reports a failed command: the listener hears onEvent(ERROR, the error's name).
	 */
	void onError(Error error) {
		onEvent(EventType.ERROR, error.name());
	}

	/**
	 * True once the reader connected, until it disconnects.
	 */
	boolean isDeviceReady() {
		return ready;
	}

	/**
	 * Called when a command is refused because the device is not ready: the listener hears
	 * onEvent(DEVICE_NOT_READY, null).
	 */
	void onDeviceNotReady() {
		onEvent(EventType.DEVICE_NOT_READY, null);
	}

	// ---- the listener's calls, each through its task ----

	public void startPolling() {
		post(new DeviceController$3(this));
	}

	public void stopPolling() {
		post(new DeviceController$4(this));
	}

	public void setCardInputMode(com.bbpos.command.CardInputMode cardInputMode) {
		post(new DeviceController$5(this, cardInputMode));
	}

	public void waitForCard() {
		post(new DeviceController$9(this));
	}

	public void setConfig(DeviceConfig config) {
		post(new DeviceController$11(this, config));
	}

	public void setTimeoutSeconds(int timeoutSec) {
		post(new DeviceController$12(this, timeoutSec));
	}

	public void requestDeviceInfo() {
		post(new DeviceController$13(this));
	}

	public void sendCommand(String command) {
		post(new DeviceController$14(this, command));
	}

	public void powerOff(InputCode inputCode) {
		post(new DeviceController$15(this, inputCode));
	}

	public void setSupportedApps(List appsToRemove, boolean resetAid) {
		post(new DeviceController$17(this, appsToRemove, resetAid));
	}

	public void startAuthentication() {
		post(new DeviceController$18(this));
	}

	public void stopAuthentication() {
		post(new DeviceController$19(this));
	}

	public void setDeviceName(String name) {
		post(new DeviceController$20(this, name));
	}

	public void setTags(Hashtable tags) {
		post(new DeviceController$22(this, tags));
	}

	public void setEnabled(boolean enabled) {
		post(new DeviceController$23(this, enabled));
	}

	public void setPin(String pinKey) {
		post(new DeviceController$25(this, pinKey));
	}

	public void setDebugMode(boolean on) {
		post(new DeviceController$26(this, on));
	}

	public void handleCardResult(CardReadResult result, Hashtable tags) {
		post(new DeviceController$30(this, result, tags));
	}

	public void setEmvParams(Hashtable paramsToUse) {
		post(new DeviceController$31(this, paramsToUse));
	}

	/**
	 * Closes the link that connect() opened (the Bluetooth socket, or the audio link), then tells
	 * the listener.
	 */
	public void disconnect() {
		if (connectionType == ConnectionType.AUDIO) {
			if (emvSwipeController != null) {
				emvSwipeController.stopAudio();
			}
		} else if (wisePadController != null) {
			wisePadController.stopBTv2();
		}
		post(new DeviceController$32(this));
	}

	public void setAutoDetect(boolean autoDetect) {
		post(new DeviceController$33(this, autoDetect));
	}

	public void setTerminalOption(boolean autoSelect, String terminal) {
		post(new DeviceController$34(this, autoSelect, terminal));
	}

	public void setPrompt(boolean enablePrompt, String newPrompt) {
		post(new DeviceController$35(this, enablePrompt, newPrompt));
	}

	public void displayMessage(String message) {
		post(new DeviceController$36(this, message));
	}

	public void setAppIds(String[] aidList) {
		post(new DeviceController$37(this, aidList));
	}

	public void setSupportedAids(String[] aidsToSet) {
		post(new DeviceController$40(this, aidsToSet));
	}

	public void setAccept(boolean toAccept) {
		post(new DeviceController$41(this, toAccept));
	}

	public void cancelOperation() {
		post(new DeviceController$43(this));
	}

	public void onCardError(CardReadResult result, String errorMessage) {
		post(new DeviceController$46(this, result, errorMessage));
	}

	public void displayText(String message) {
		post(new DeviceController$47(this, message));
	}

	public void onEvent(EventType eventType, String eventData) {
		post(new DeviceController$48(this, eventType, eventData));
	}

	public void onDataReceived(DataType dataType, Hashtable parsedData) {
		post(new DeviceController$49(this, dataType, parsedData));
	}

	public void sendAck(String value) {
		post(new DeviceController$54(this, value));
	}

	/** The device is ready from CONNECTED on, until DISCONNECTED. */
	public void onStatusChanged(Status newStatus) {
		ready = newStatus == Status.CONNECTED;
		post(new DeviceController$55(this, newStatus));
	}

	public void setData(Hashtable data) {
		post(new DeviceController$58(this, data));
	}

	public void showError(String message) {
		post(new DeviceController$59(this, message));
	}

	public void onBatteryLow(BatteryLevel batteryLevel) {
		post(new DeviceController$61(this, batteryLevel));
	}

	public void onPinEntered(PinInfo pinInfo) {
		post(new DeviceController$65(this, pinInfo));
	}

	public void finishTransaction() {
		post(new DeviceController$70(this));
	}

	// ---- tasks that only fetch the listener ----

	public void setTimeWaitKeyIn(int timeWaitKeyIn, boolean toCheckAids) {
		post(new DeviceController$16(this, timeWaitKeyIn, toCheckAids));
	}

	public void setApps(List appsToSet) {
		post(new DeviceController$21(this, appsToSet));
	}

	public void setTags(boolean enabled, Hashtable tags) {
		post(new DeviceController$24(this, enabled, tags));
	}

	public void setCardMode(CardMode cardInputMode) {
		post(new DeviceController$27(this, cardInputMode));
	}

	public void updateApps(List appsToSet) {
		post(new DeviceController$28(this, appsToSet));
	}

	public void setPrompt(String prompt) {
		post(new DeviceController$29(this, prompt));
	}

	public void setData(String data) {
		post(new DeviceController$38(this, data));
	}

	public void setCapks(Hashtable capks) {
		post(new DeviceController$39(this, capks));
	}

	public void setCapks(boolean forCTLS, Hashtable capks) {
		post(new DeviceController$42(this, forCTLS, capks));
	}

	public void setConfigData(Hashtable configData) {
		post(new DeviceController$44(this, configData));
	}

	public void updateConfigData(Hashtable configData) {
		post(new DeviceController$45(this, configData));
	}

	public void setForCtls(boolean forCTLS) {
		post(new DeviceController$50(this, forCTLS));
	}

	public void setRevocList(boolean forCTLS, Hashtable revocList) {
		post(new DeviceController$51(this, forCTLS, revocList));
	}

	public void setState(State state) {
		post(new DeviceController$52(this, state));
	}

	public void setReason(Reason reason, String msg) {
		post(new DeviceController$53(this, reason, msg));
	}

	public void updateForCtls(boolean forCTLS) {
		post(new DeviceController$56(this, forCTLS));
	}

	public void setReason(Reason reason) {
		post(new DeviceController$57(this, reason));
	}

	public void setOption(Option option, String response) {
		post(new DeviceController$68(this, option, response));
	}

	public void setOption(Option option, Result result, String msg) {
		post(new DeviceController$69(this, option, result, msg));
	}

	/**
	 * Gives the target of a Bluetooth 4 connection.
	 */
	public interface Connector {
		ConnectionTarget getTarget();
	}

	public enum Error {
		COMM_LINK_UNINITIALIZED,
		INPUT_INVALID,
		CMD_NOT_SUPPORT
	}

	/**
	 * The mode of the CommLink; not the same type as ConnectionType.
	 */
	public enum ConnectionMode {
		AUDIO,
		BLUETOOTH
	}

	/**
	 * Card input mode of the commands; not the same type as the top-level CardInputMode.
	 */
	public enum CardInputMode {
		SWIPE,
		INSERT,
		SWIPE_OR_INSERT
	}

	public enum EmvOption {
		START,
		START_WITH_FORCE_ONLINE
	}

	public enum TransactionType {
		GOODS,
		SERVICES,
		CASHBACK,
		INQUIRY,
		TRANSFER,
		PAYMENT,
		REFUND
	}
}
