package com.bbpos.command;

import java.util.Hashtable;
import java.util.List;

/**
 * Runs the reader commands (the CommandController$N tasks) over the CommLink. Holds the state
 * of the current command and of a batch APDU exchange as static fields.
 */
public class CommandController {
	private static CommLink commLink;
	private static DeviceController controller;
	private static int retryCount;
	private static Command currentCommand;
	/**
	 * Cleared when a GET_DEVICE_INFO command has been sent.
	 */
	static boolean deviceInfoReceived;
	private static boolean cardNumberOnly;
	private static boolean amountFlag;
	private static boolean batchMode;
	private static List resultList;
	/**
	 * Amount TLVs (hex) that the next START_EMV without an amount appends once.
	 */
	private static String pendingAmount;
	private static String[] extraApdus;
	private static int batchSendIndex;
	private static int batchReceiveIndex;
	private static int[] batchKeys;
	private static String[] batchTypes;
	private static String[] batchTimes;
	private static String[] batchApdus;
	private static Hashtable batchResults;

	/**
	 * Returns the link, or null while none is set.
	 */
	static CommLink getCommLink()
	{
		return commLink;
	}

	static DeviceController getController()
	{
		return controller;
	}

	static void setRetryCount(int count)
	{
		retryCount = count;
	}

	static void setCurrentCommand(Command command)
	{
		currentCommand = command;
	}

	static Command getCurrentCommand()
	{
		return currentCommand;
	}

	static void setCardNumberOnly(boolean numberOnly)
	{
		cardNumberOnly = numberOnly;
	}

	static void setResultList(List list)
	{
		resultList = list;
	}

	static void setAmountFlag(boolean flag)
	{
		amountFlag = flag;
	}

	static String getPendingAmount()
	{
		return pendingAmount;
	}

	static void setPendingAmount(String amount)
	{
		pendingAmount = amount;
	}

	static void setExtraApdus(String[] apdus)
	{
		extraApdus = apdus;
	}

	static String[] getExtraApdus()
	{
		return extraApdus;
	}

	static void setBatchSendIndex(int index)
	{
		batchSendIndex = index;
	}

	static void setBatchReceiveIndex(int index)
	{
		batchReceiveIndex = index;
	}

	static void setBatchKeys(int[] keys)
	{
		batchKeys = keys;
	}

	static int[] getBatchKeys()
	{
		return batchKeys;
	}

	static void setBatchTypes(String[] types)
	{
		batchTypes = types;
	}

	static String[] getBatchTypes()
	{
		return batchTypes;
	}

	static void setBatchTimes(String[] times)
	{
		batchTimes = times;
	}

	static String[] getBatchTimes()
	{
		return batchTimes;
	}

	static void setBatchApdus(String[] apdus)
	{
		batchApdus = apdus;
	}

	static String[] getBatchApdus()
	{
		return batchApdus;
	}

	static void setBatchResults(Hashtable results)
	{
		batchResults = results;
	}

	/**
	 * Starts sending the batch APDUs. Does nothing yet.
	 */
	static void startBatchExchange()
	{
	}

	static void setBatchMode(boolean mode)
	{
		batchMode = mode;
	}
}
