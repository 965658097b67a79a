/*
 * Builds one UiMgr characteristic per call and submits it through MxmsManager; both methods send
 * "1" to enable and "2" to disable. setClipboardUsage reduces the response to a pass/fail check on
 * ClipBoardUsage. applyNetworkMonitorNotification returns ResultParser.parseErrors output so
 * callers get the error details.
 */
package com.lanrilor.admin.motorolamx.commands;

import android.os.Bundle;
import android.support.v4.util.Pair;

import com.lanrilor.admin.common.Logger;
import com.lanrilor.admin.motorolamx.mdmtoolkit.XmlUtil.ConfigParameter;
import com.lanrilor.admin.motorolamx.mdmtoolkit.MxmsManager;
import com.lanrilor.admin.motorolamx.mdmtoolkit.ResultParser;
import com.lanrilor.admin.motorolamx.mdmtoolkit.WapDocBuilder;

public class UiManager {

	private final String tag = "UiMgr";

	public boolean setClipboardUsage(boolean enable) {
		Pair<String, String> uiConfig = new Pair<String, String>(
				"ClipBoardUsage", enable ? "1" : "2");
		WapDocBuilder<Pair<String, String>> builder = new WapDocBuilder<Pair<String, String>>();
		builder.addCharacteristic(tag, "4.2", uiConfig);
		String wapDoc = builder.toString();
		Logger.debug(wapDoc);
		String result = MxmsManager.getInstance().submit(wapDoc);
		return ResultParser.verifyParms(wapDoc, result,
				new ConfigParameter(tag, "ClipBoardUsage"));
	}

	public Bundle applyNetworkMonitorNotification(boolean enable) {
		Pair<String, String> uiConfig = new Pair<String, String>(
				"NetworkMonitorNotification", enable ? "1" : "2");
		WapDocBuilder<Pair<String, String>> builder = new WapDocBuilder<Pair<String, String>>();
		// This characteristic is tagged "6.1" rather than the "4.2" used for clipboard usage.
		builder.addCharacteristic(tag, "6.1", uiConfig);
		String wapDoc = builder.toString();
		Logger.debug(wapDoc);
		String result = MxmsManager.getInstance().submit(wapDoc);
		// Returns the parsed error Bundle directly instead of a verified boolean.
		return ResultParser.parseErrors(result);
	}
}
