/*
 * Each method here is called from one of the DeviceController runnables shown, with exactly the
 * values that runnable captured at construction; for example setTimeoutSeconds gets the int from
 * DeviceController$12. Every method returns void, so a runnable learns nothing back from its call.
 */
package com.bbpos.command;

import java.util.Hashtable;
import java.util.List;

/**
 * Callbacks invoked by the tasks of DeviceController.
 */
public interface DeviceListener {

	void disconnect();

	void cancelOperation();

	void finishTransaction();

	void startPolling();

	void stopPolling();

	void setCardInputMode(CardInputMode cardInputMode);

	void waitForCard();

	void setTimeoutSeconds(int timeout);

	void setConfig(DeviceConfig config);

	void requestDeviceInfo();

	void sendCommand(String command);

	void powerOff();

	/**
	 * DeviceController$17 passes its raw list field appsToRemove here.
	 */
	void setSupportedApps(List<String> aids);

	void startAuthentication();

	void stopAuthentication();

	void setDeviceName(String newName);

	void setTags(Hashtable<String, String> transactionTags);

	void setEnabled(boolean enable);

	void setPin(String pinKey);

	void setDebugMode(boolean on);

	/**
	 * DeviceController$30 calls this with no null check on either argument.
	 */
	void handleCardResult(CardReadResult result, Hashtable<String, String> additionalInfo);

	void setEmvParams(Hashtable<String, String> paramsToUse);

	void setAutoDetect(boolean accept);

	/**
	 * DeviceController$34 supplies autoSelect first, then terminal.
	 */
	void setTerminalOption(boolean autoSelect,String terminal);

	void setPrompt(boolean enablePrompt, String newPrompt);

	void displayMessage(String message);

	void setAppIds(String[] aidList);

	void setSupportedAids(String[] aidsToSet);

	void setAccept(boolean toAccept);

	void onCardError(CardReadResult result, String errorMessage);

	void displayText(String message);

	void onEvent(EventType eventType, String eventData);

	void onDataReceived(DataType dataType, Hashtable<String, String> parsedData);

	void sendAck(String ack);

	void onStatusChanged(Status newStatus);

	/**
	 * Keys are Integer here, unlike the String-keyed tables of setTags and handleCardResult.
	 */
	void setData(Hashtable<Integer, String> data);

	void showError(String message);

	void onBatteryLow(BatteryLevel batteryLevel);

	void onPinEntered(PinInfo pinInfo);
}
