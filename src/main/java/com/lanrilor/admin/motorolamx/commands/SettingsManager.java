/*
 * Sends device settings changes as single-characteristic documents built with WapDocBuilder. Each
 * document is submitted through the shared MxmsManager instance and checked with
 * ResultParser.verifyParms against the parameter that was set, and the methods on that path return
 * true only when the check passes. setWifiEnabled first toggles Wi-Fi through WifiManager and only
 * then writes the WifiSettingsUI parameter. setMockLocation skips the document path and writes the
 * Android secure setting directly.
 */
package com.lanrilor.admin.motorolamx.commands;

import android.content.Context;
import android.provider.Settings;
import android.support.v4.util.Pair;

import com.lanrilor.admin.common.Logger;
import com.lanrilor.admin.motorolamx.MotorolaMXServiceApp;
import com.lanrilor.admin.motorolamx.mdmtoolkit.XmlUtil.ConfigParameter;
import com.lanrilor.admin.motorolamx.mdmtoolkit.MxmsManager;
import com.lanrilor.admin.motorolamx.mdmtoolkit.ResultParser;
import com.lanrilor.admin.motorolamx.mdmtoolkit.WapDocBuilder;

public class SettingsManager {
	
	/**
	 * Used both as the characteristic name in each document and as the type in the ConfigParameter
	 * used to verify the response, so the two always match.
	 */
	private final String tag = "SettingsMgr";
	private Context context;
	
	public SettingsManager() {
		// Application context from the service app; only setMockLocation reads it, for its content
		// resolver.
		context =MotorolaMXServiceApp.getAppContext();
	}
	
	/**
	 * value goes into the document unchanged, so the caller must supply the exact text to send.
	 */
	public boolean setUnknownSources(String value) {
		Pair<String, String> config = new Pair<String, String>(
				"UnknownSources", value);
		WapDocBuilder<Pair<String, String>> builder = new WapDocBuilder<Pair<String, String>>();
		builder.addCharacteristic(tag, "4.3", config);
		String wapDoc = builder.toString();
		Logger.debug(wapDoc);
		String result = MxmsManager.getInstance().submit(wapDoc);
		return ResultParser.verifyParms(wapDoc, result,
				new ConfigParameter(tag, "UnknownSources"));
	}
	
	public boolean setAirplaneMode(boolean flag) {
		Pair<String, String> config = new Pair<String, String>(
				"AirplaneMode", flag ? "1" : "2");
		WapDocBuilder<Pair<String, String>> builder = new WapDocBuilder<Pair<String, String>>();
		builder.addCharacteristic(tag, "4.3", config);
		String wapDoc = builder.toString();
		Logger.debug(wapDoc);
		String result = MxmsManager.getInstance().submit(wapDoc);
		return ResultParser.verifyParms(wapDoc, result,
				new ConfigParameter(tag, "AirplaneMode"));
	}
	
	public boolean setWifiEnabled(boolean flag, boolean changeWifiForAirplaneMode) {
		WifiManager wm = new WifiManager();
		String config = "";
		boolean wifiActionSuccess = false;
		if (flag) {
			// WifiSettingsUI gets "2" only when changeWifiForAirplaneMode is set and the enable
			// call succeeds. Every other enable request takes the else branch, which sets "1" and
			// marks success without reading setWifiAction's return.
			if (changeWifiForAirplaneMode && wm.setWifiAction("Enable")) {
				config = "2";
				wifiActionSuccess = true;
			} else {
				wm.setWifiAction("Enable");
				config = "1";
				wifiActionSuccess = true;
			}
			
		} else {
			// A failed disable returns false without submitting any WifiSettingsUI document.
			if (wm.setWifiAction("Disable")) {
				config = "2";
				wifiActionSuccess = true;
			} else {
				Logger.error("Failed to turn off wifi. Therefore, wifi will not be disabled");
			}
		}
		
		if (wifiActionSuccess) {
			Pair<String, String> wifiSetting = new Pair<String, String>(
				"WifiSettingsUI", config);
			WapDocBuilder<Pair<String, String>> builder = new WapDocBuilder<Pair<String, String>>();
			builder.addCharacteristic(tag, "4.3", wifiSetting);
			String wapDoc = builder.toString();
			Logger.debug(wapDoc);
			String result = MxmsManager.getInstance().submit(wapDoc);
			return ResultParser.verifyParms(wapDoc, result, new ConfigParameter(tag,
					"WifiSettingsUI"));
		}
		return false;
	}
	
	
	public boolean setMockLocation(boolean enable) {
		boolean result = false;
		try {
			// Below API 23 the value is written to the "mock_location" secure setting as 1 or 0,
			// and putInt's result is returned. On 23 and above nothing is written and false is
			// returned.
			if (android.os.Build.VERSION.SDK_INT < 23) {
				result = Settings.Secure.putInt(context.getContentResolver(), "mock_location", enable ? 1 : 0);
			} else {
				Logger.info("Mock location not support in API level 23 and above");
			}
		} catch (Exception ex) {
			Logger.error(String.format("Exception(%s) occurred %s. %s", ex.getClass().getName(), "allowing/disallowing mock location", ex.getMessage()), ex);
		}
		return result;
	}
}
