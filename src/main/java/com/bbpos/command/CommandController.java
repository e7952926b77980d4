package com.bbpos.command;

import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the reader commands (the CommandController$N tasks) over the CommLink, one at a time on a
 * worker thread; CommLink handles the replies on the same thread. Holds the state of the current
 * command and of a batch APDU exchange as static fields.
 */
public class CommandController {
	private static final ExecutorService worker = Executors.newSingleThreadExecutor(CommandController::daemon);
	private static CommLink commLink;
	private static DeviceController controller;
	private static int retryCount;
	private static Command currentCommand;
	/**
	 * Cleared before a GET_DEVICE_INFO command is sent; its reply sets it.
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
	 * Commands go to the given controller's reader; its errors go to that controller.
	 */
	public CommandController(DeviceController controller)
	{
		CommandController.controller = controller;
	}

	private static Thread daemon(Runnable runnable)
	{
		Thread thread = new Thread(runnable, "CommandController");
		thread.setDaemon(true);
		return thread;
	}

	/**
	 * Runs the task on the worker thread, after the ones before it.
	 */
	static void execute(Runnable task)
	{
		worker.execute(task);
	}

	public void encryptData(String data)
	{
		execute(new CommandController$1(this, data));
	}

	public void getDeviceInfo()
	{
		execute(new CommandController$2(this));
	}

	public void readCard(Hashtable params)
	{
		execute(new CommandController$3(this, params));
	}

	public void getEmvCardData()
	{
		execute(new CommandController$4(this));
	}

	public void getEmvCardNumber()
	{
		execute(new CommandController$5(this));
	}

	public void readCardRecords(Hashtable params)
	{
		execute(new CommandController$6(this, params));
	}

	public void cancelCheckCard()
	{
		execute(new CommandController$7(this));
	}

	public void readCardEntries(Hashtable params)
	{
		execute(new CommandController$8(this, params));
	}

	/**
	 * A swipe-only card check that reports just the card number.
	 */
	public void getMagStripeCardNumber()
	{
		execute(new CommandController$9(this));
	}

	public void cancelStartWithoutData()
	{
		execute(new CommandController$10(this));
	}

	public void selectApplication(int appIndex)
	{
		execute(new CommandController$11(this, appIndex));
	}

	public void sendFinalConfirmResult(boolean confirmed)
	{
		execute(new CommandController$12(this, confirmed));
	}

	public void sendOnlineProcessResult(String onlineResult)
	{
		execute(new CommandController$13(this, onlineResult));
	}

	public void sendTerminalTime(String terminalTime)
	{
		execute(new CommandController$14(this, terminalTime));
	}

	public void sendVerifyIDResult(boolean verified)
	{
		execute(new CommandController$15(this, verified));
	}

	public void setAmount(String hexData)
	{
		execute(new CommandController$16(this, hexData));
	}

	public void cancelPinEntry()
	{
		execute(new CommandController$17(this));
	}

	public void startEmv(Hashtable params)
	{
		execute(new CommandController$18(this, params));
	}

	public void startWithoutData()
	{
		execute(new CommandController$19(this));
	}

	public void startPinEntry(Hashtable params)
	{
		execute(new CommandController$20(this, params));
	}

	/**
	 * @param apduMap Integer key -> [type (2 characters), time (14 characters), APDU (hex)]; the
	 *            listener gets the response APDUs under the same keys (DataType.APDU_RESULTS)
	 */
	public void batchExchangeApdu(Hashtable apduMap)
	{
		execute(new CommandController$21(this, apduMap));
	}

	public void exchangeApdu(String apdu)
	{
		execute(new CommandController$22(this, apdu));
	}

	public void cancelSelectApplication()
	{
		execute(new CommandController$23(this));
	}

	public void cancelSetAmount()
	{
		execute(new CommandController$24(this));
	}

	public void checkCard(Hashtable params)
	{
		execute(new CommandController$25(this, params));
	}

	public void cancelInputAmount()
	{
		execute(new CommandController$26(this));
	}

	public void inputAmount(Hashtable params)
	{
		execute(new CommandController$27(this, params));
	}

	/**
	 * Returns the link, or null while none is set.
	 */
	static CommLink getCommLink()
	{
		return commLink;
	}

	/**
	 * Set by DeviceController when it connects.
	 */
	static void setCommLink(CommLink link)
	{
		commLink = link;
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

	/**
	 * Whether the card commands report only the card number (see CommLink).
	 */
	static boolean isCardNumberOnly()
	{
		return cardNumberOnly;
	}

	static void setResultList(List list)
	{
		resultList = list;
	}

	/**
	 * The list the records of a card read are gathered in.
	 */
	static List getResultList()
	{
		return resultList;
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
	 * Sends the batch entry at the send index (EXCHANGE_APDU: DF2C type and DF2D time in ASCII,
	 * DF2B the APDU, then a DF2B for each extra APDU of a type "15" entry) and moves the index on;
	 * each reply sends the next one (see onBatchReply).
	 */
	static void startBatchExchange()
	{
		String type = batchTypes[batchSendIndex];
		String payload = CodecUtil.encodeTlv(CodecUtil.toHex(type.getBytes(StandardCharsets.US_ASCII)), "DF2C")
				+ CodecUtil.encodeTlv(CodecUtil.toHex(batchTimes[batchSendIndex].getBytes(StandardCharsets.US_ASCII)), "DF2D")
				+ CodecUtil.encodeTlv(batchApdus[batchSendIndex++], "DF2B");
		if (type.equalsIgnoreCase("15")) {
			for (String extra : extraApdus) {
				payload += CodecUtil.encodeTlv(extra, "DF2B");
			}
		}
		setRetryCount(0);
		setCurrentCommand(new Command(CommandCode.EXCHANGE_APDU, (byte)0, (byte)0, CodecUtil.hexToBytes(payload)));
		commLink.sendCommand(currentCommand);
	}

	/**
	 * The reply to an EXCHANGE_APDU: in batch mode the response APDUs (joined by "," for an entry
	 * with extra APDUs) are stored under the entry's key, then the next entry goes out or, when all
	 * are answered, the listener gets the results. Outside batch mode the listener gets the reply's
	 * DF2B at once.
	 */
	static void onBatchReply(Hashtable<String, String> reply)
	{
		if (!batchMode) {
			controller.onDataReceived(DataType.APDU_RESULT, reply);
			return;
		}
		batchResults.put(batchKeys[batchReceiveIndex++], reply.get("DF2B"));
		if (batchSendIndex < batchApdus.length) {
			startBatchExchange();
		} else {
			batchMode = false;
			controller.onDataReceived(DataType.APDU_RESULTS, batchResults);
		}
	}

	static void setBatchMode(boolean mode)
	{
		batchMode = mode;
	}
}
