/*
 * Controls location and Bluetooth through WirelessMgr characteristics sent via MxmsManager.
 * calculateLocationMode turns two flags into a mode, and setLocationMode acts on it. A mode of -1
 * only switches the GPS radio state, while any other mode first switches the radio state and then
 * submits GPSLocationMode as a second document. setBluetooth sends one parameter, "1" for enabled
 * and "2" for disabled.
 */
package com.lanrilor.admin.motorolamx.commands;

import android.support.v4.util.Pair;

import com.lanrilor.admin.common.Logger;
import com.lanrilor.admin.motorolamx.mdmtoolkit.XmlUtil.ConfigParameter;
import com.lanrilor.admin.motorolamx.mdmtoolkit.MxmsManager;
import com.lanrilor.admin.motorolamx.mdmtoolkit.ResultParser;
import com.lanrilor.admin.motorolamx.mdmtoolkit.WapDocBuilder;

public class WirelessManager {
	
	/**
	 * Serves as both the characteristic name and the ConfigParameter type for verification.
	 */
	private final String tag = "WirelessMgr";
	
	/**
	 * The state is sent as its decimal text. setLocationMode passes 2 on its -1 path, which it
	 * logs as turning the radio off, and 1 otherwise.
	 */
	private boolean setGpsRadioState(int state) {
		Logger.debug("WirelessMgr", "setGPSRadioState() called with: mode = [" + state +"]");
		Pair<String, String> config = new Pair<String, String>(
				"GPSState", String.valueOf(state));
		WapDocBuilder<Pair<String, String>> builder = new WapDocBuilder<Pair<String, String>>();
		builder.addCharacteristic(tag, "4.3", config);
		String wapDoc = builder.toString();
		Logger.debug(wapDoc);
		String result = MxmsManager.getInstance().submit(wapDoc);
		return ResultParser.verifyParms(wapDoc, result,
				new ConfigParameter(tag, "GPSState"));
	}

	/**
	 * Maps the two flags to a mode: both set gives 1, only gpsEnabled gives 3, only networkEnabled
	 * gives 2. Neither set gives -1, the value setLocationMode treats as "radio off".
	 */
	public int calculateLocationMode(boolean gpsEnabled, boolean networkEnabled) {
		Logger.debug(tag, "calculateLocationMode() called with: gpsEnabled = [" + gpsEnabled + "], wirelessEnabled = ["+ networkEnabled +"]");
		if (gpsEnabled && networkEnabled) {
			return 1;
		}
		if (gpsEnabled) {
			return 3;
		}
		if (networkEnabled) {
			return 2;
		}
		return -1;
	}

	public boolean setLocationMode(int mode) {
		// On the -1 path this stays true because setGpsRadioState's boolean is not stored; on the
		// other path only the GPSLocationMode verification decides the return.
		boolean isSuccess = true;
		Logger.debug("WirelessMgr", "setLocationMode() called with: mode = [" + mode +"]");
		if (mode == -1) {
			Logger.debug("WirelessMgr", "Turning GPS Radio OFF");
			setGpsRadioState(2);
		}
		else {
			// The radio state is sent before the mode document, and its result does not affect
			// isSuccess.
			setGpsRadioState(1);
			Pair<String, String> config = new Pair<String, String>(
					"GPSLocationMode", String.valueOf(mode));
			WapDocBuilder<Pair<String, String>> builder = new WapDocBuilder<Pair<String, String>>();
			// GPSLocationMode goes under "6.1", while GPSState uses "4.3" and Bluetooth uses
			// "4.2".
			builder.addCharacteristic(tag, "6.1", config);
			String wapDoc = builder.toString();
			Logger.debug(wapDoc);
			String result = MxmsManager.getInstance().submit(wapDoc);
			isSuccess = ResultParser.verifyParms(wapDoc, result,
					new ConfigParameter(tag, "GPSLocationMode"));
		}
		return isSuccess;
	}

	public boolean setBluetooth(boolean enabled) {
		Pair<String, String> config = new Pair<String, String>(
				"Bluetooth", enabled ? "1" : "2");
		WapDocBuilder<Pair<String, String>> builder = new WapDocBuilder<Pair<String, String>>();
		builder.addCharacteristic(tag, "4.2", config);
		String wapDoc = builder.toString();
		Logger.debug(wapDoc);
		String result = MxmsManager.getInstance().submit(wapDoc);
		return ResultParser.verifyParms(wapDoc, result,
				new ConfigParameter(tag, "Bluetooth"));
	}

}
