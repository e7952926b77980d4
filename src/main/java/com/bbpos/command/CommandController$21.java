/*
 * Starts a batch of APDU exchanges from a table that maps Integer keys to string arrays, or passes
 * the table to the legacy controller's viposBatchExchangeApdu. Each entry is checked and split
 * into parallel lists of type, time and APDU, taken in ascending key order. The lists and keys are
 * then copied into CommandController's batch arrays, both batch indexes are set to zero, a new
 * result table is made and startBatchExchange begins. Any invalid entry ends the run with
 * INPUT_INVALID before the batch arrays and indexes are set.
 */
package com.bbpos.command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

final class CommandController$21 implements Runnable {
	private final Hashtable apduMap;

	CommandController$21(CommandController controller, Hashtable apduMap)
	{
		super();
		this.apduMap = apduMap;
	}

	@Override
	public final void run()
	{
		if (CommandController.getCommLink() == null) {
			CommandController.getController().onError(DeviceController.Error.COMM_LINK_UNINITIALIZED);
			return;
		}
		if (!CommandController.getController().isDeviceReady()) {
			CommandController.getController().onDeviceNotReady();
			return;
		}
		
		if (CommandController.getCommLink().getConnectionMode() == DeviceController.ConnectionMode.AUDIO && !CommandController.getCommLink().awake && DeviceController.legacyController == null) {
			CommandController.getCommLink().wakeUp();
			if (!CommandController.getCommLink().awake && DeviceController.legacyController == null) {
				return;
			}
		}
		
		if (DeviceController.legacyController != null) {
			DeviceController.legacyController.viposBatchExchangeApdu(apduMap);
			return;
		}

		if ((this.apduMap == null) || (this.apduMap.size() == 0)) {
			CommandController.getController().onError(DeviceController.Error.INPUT_INVALID);
			return;
		}
		List typeList = new ArrayList();
		List timeList = new ArrayList();
		List apduList = new ArrayList();
		Object[] keys = this.apduMap.keySet().toArray();
		// Sorting fixes the send order by key, so keys 2 then 1 in the table are sent as 1 then 2.
		Arrays.sort(keys);
		int i;
		// Each entry holds a two-character type, a 14-character field and the APDU; type "15" carries further APDUs
		for (i = 0; i < keys.length; i++) {
			String[] entry = (String[])this.apduMap.get(keys[i]);
			if ((entry == null) || (entry.length < 3)) {
				CommandController.getController().onError(DeviceController.Error.INPUT_INVALID);
				return;
			}
			// More than three elements are accepted only when the type is "15", compared ignoring
			// case; any other longer entry is rejected.
			if (("15".equalsIgnoreCase(entry[0])) || (entry.length == 3)) {
				for (int j = 0; j < entry.length; j++) {
					// Every element, extras included, must be non-null and non-empty.
					if ((entry[j] == null) || (entry[j].length() == 0)) {
						CommandController.getController().onError(DeviceController.Error.INPUT_INVALID);
						return;
					}
				}
				
				if (entry[0].length() != 2) {
					CommandController.getController().onError(DeviceController.Error.INPUT_INVALID);
					return;
				}
				
				if (entry[1].length() != 14) {
					CommandController.getController().onError(DeviceController.Error.INPUT_INVALID);
					return;
				}
				
				if (!CodecUtil.isHex(entry[2])) {
					CommandController.getController().onError(DeviceController.Error.INPUT_INVALID);
					return;
				}

				typeList.add(entry[0]);
				timeList.add(entry[1]);
				apduList.add(entry[2]);

				if (entry[0].equalsIgnoreCase("15")) {
					// Each type "15" entry replaces the extra APDUs, so with several such entries
					// the last one wins. ["15", t, "AABB", "CCDD"] stores ["CCDD"], and a
					// three-element "15" entry stores an empty array.
					CommandController.setExtraApdus(new String[entry.length - 3]);
					for (int j = 0; j < CommandController.getExtraApdus().length; j++) {
						if (!CodecUtil.isHex(entry[(j + 3)])) {
							CommandController.getController().onError(DeviceController.Error.INPUT_INVALID);
							return;
						}
						CommandController.getExtraApdus()[j] = entry[(j + 3)];
					}
				}
			} else {
				CommandController.getController().onError(DeviceController.Error.INPUT_INVALID);
				return;
			}
		}

		CommandController.setBatchSendIndex(0);
		CommandController.setBatchReceiveIndex(0);
		// Sized by apduList, which has exactly one element per key because each key either adds
		// one or returns.
		CommandController.setBatchKeys(new int[apduList.size()]);

		for (i = 0; i < keys.length; i++)
			CommandController.getBatchKeys()[i] = ((Integer)keys[i]);
		CommandController.setBatchTypes(new String[typeList.size()]);
		for (i = 0; i < typeList.size(); i++)
			CommandController.getBatchTypes()[i] = ((String)typeList.get(i));
		CommandController.setBatchTimes(new String[timeList.size()]);
		for (i = 0; i < timeList.size(); i++)
			CommandController.getBatchTimes()[i] = ((String)timeList.get(i));
		CommandController.setBatchApdus(new String[apduList.size()]);
		for (i = 0; i < apduList.size(); i++)
			CommandController.getBatchApdus()[i] = ((String)apduList.get(i));
		// Results of any earlier batch are dropped by replacing the table.
		CommandController.setBatchResults(new Hashtable());

		// Batch mode is switched on before the exchange starts, so that the first reply counts.
		CommandController.setBatchMode(true);
		CommandController.startBatchExchange();
	}
}
