/*
 * Sends single-parameter UsbMgr characteristics through MxmsManager and returns whether
 * ResultParser.verifyParms confirms the named parameter. The two methods differ in input:
 * setUsbAllAccessDeviceStorage forwards a caller-supplied string as is, while setUsbAdbUsage maps
 * true to "1" and false to "2".
 */
package com.lanrilor.admin.motorolamx.commands;

import android.support.v4.util.Pair;

import com.lanrilor.admin.common.Logger;
import com.lanrilor.admin.motorolamx.mdmtoolkit.XmlUtil.ConfigParameter;
import com.lanrilor.admin.motorolamx.mdmtoolkit.MxmsManager;
import com.lanrilor.admin.motorolamx.mdmtoolkit.ResultParser;
import com.lanrilor.admin.motorolamx.mdmtoolkit.WapDocBuilder;

public class UsbManager {
	
	private final String tag = "UsbMgr";

	public boolean setUsbAllAccessDeviceStorage(String value) {
		Pair<String, String> usbAllAccessDeviceStorage = new Pair<String, String>(
				"UsbAllAccessDeviceStorageUsage", value);
		WapDocBuilder<Pair<String, String>> builder = new WapDocBuilder<Pair<String, String>>();
		builder.addCharacteristic(tag, "4.3", usbAllAccessDeviceStorage);
		String wapDoc = builder.toString();
		Logger.debug(wapDoc);
		String result = MxmsManager.getInstance().submit(wapDoc);
		return ResultParser.verifyParms(wapDoc, result,
				new ConfigParameter(tag, "UsbAllAccessDeviceStorageUsage"));
	}

	public boolean setUsbAdbUsage(boolean enabled) {
		Pair<String, String> usbConfig =  new Pair<String, String>(
				"UsbADBUsage", enabled ? "1" : "2");
		WapDocBuilder<Pair<String, String>> builder = new WapDocBuilder<Pair<String, String>>();
		builder.addCharacteristic(tag, "4.3", usbConfig);
		String wapDoc = builder.toString();
		Logger.debug(wapDoc);
		String result = MxmsManager.getInstance().submit(wapDoc);
		return ResultParser.verifyParms(wapDoc, result, new ConfigParameter(tag,
				"UsbADBUsage"));
	}
}
