/*
 * Sets the SdCardUsage parm of a SdCardMgr 4.3 characteristic to the given action, submits it
 * through MxmsManager, and returns the result of ResultParser.verifyParms.
 */
package com.lanrilor.admin.motorolamx.commands;

import android.support.v4.util.Pair;

import com.lanrilor.admin.common.Logger;
import com.lanrilor.admin.motorolamx.mdmtoolkit.MxmsManager;
import com.lanrilor.admin.motorolamx.mdmtoolkit.ResultParser;
import com.lanrilor.admin.motorolamx.mdmtoolkit.WapDocBuilder;
import com.lanrilor.admin.motorolamx.mdmtoolkit.XmlUtil.ConfigParameter;

public class SdCardManager {
	private final String sdCardMgrName = "SdCardMgr";
	
	/**
	 * The action string is passed through unchecked. Success means the response confirms the
	 * SdCardUsage parm.
	 */
	public boolean setSdCardUsage(final String action) {
		@SuppressWarnings("unchecked")
		Pair<String,String> param = new Pair<>("SdCardUsage", action);

		WapDocBuilder characteristic = new WapDocBuilder();
		characteristic.addCharacteristic(sdCardMgrName, "4.3", new Pair[]{param});
		
		String sdCardXml = characteristic.toString();
		Logger.debug(sdCardXml);
		String outputXml = MxmsManager.getInstance().submit(sdCardXml);
		return ResultParser.verifyParms(sdCardXml, outputXml,
				new ConfigParameter(sdCardMgrName, "SdCardUsage"));
	}
}
