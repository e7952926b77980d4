package com.bbpos.command;

import android.content.Context;

import com.bbpos.emvswipe.EmvSwipeController;
import com.bbpos.wisepad.WisePadController;

/**
 * Connects to the reader and hands its events to a DeviceListener (the DeviceController$N
 * tasks). Also the controller that CommandController reports errors to.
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

	/**
	 * Reports a failed command. Does nothing yet.
	 */
	void onError(Error error) {
	}

	boolean isDeviceReady() {
		return true;
	}

	/**
	 * Called when a command is refused because the device is not ready. Does nothing yet.
	 */
	void onDeviceNotReady() {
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
