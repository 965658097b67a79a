package com.lanrilor.admin.motorolamx.commands;

import android.support.v4.util.Pair;

import com.lanrilor.admin.common.Logger;
import com.lanrilor.admin.motorolamx.MotorolaMXService;
import com.lanrilor.admin.motorolamx.mdmtoolkit.MxmsManager;
import com.lanrilor.admin.motorolamx.mdmtoolkit.ResultParser;
import com.lanrilor.admin.motorolamx.mdmtoolkit.WapDocBuilder;
import com.lanrilor.admin.motorolamx.mdmtoolkit.XmlUtil.ConfigParameter;

/**
 * Builds PowerMgr reset requests, submits them through MxmsManager, and reports success when
 * ResultParser.verifyParms confirms the submitted parms. Action "5" first persists the agent and
 * service through PersistenceManager. If that fails, the reset is never submitted.
 */
public class PowerManager {
	private final String powerMgrName = "PowerMgr";

	/**
	 * Sends ResultAction "4" in a PowerMgr 4.2 characteristic.
	 */
	public boolean resetDevice()  {
		@SuppressWarnings("unchecked")
		Pair<String,String> resetAction = new Pair<>("ResetAction", "4");

		WapDocBuilder characteristic = new WapDocBuilder();
		characteristic.addCharacteristic(powerMgrName, "4.2", new Pair[]{resetAction});
        String resetXml = characteristic.toString();
		Logger.debug(resetXml);

        String outputXml = MxmsManager.getInstance().submit(resetXml);
        return ResultParser.verifyParms(resetXml, outputXml, new ConfigParameter(powerMgrName, "ResetAction"));
	}

	public boolean resetWithAction(final String action)  {
		boolean result = false;
		@SuppressWarnings("unchecked")
		WapDocBuilder characteristic = new WapDocBuilder();
		Pair<String, String> resetAction = new Pair<>("ResetAction", action);
		// Only action "5" requires persistence to succeed before the request is built.
		if (action.equals("5")) {
			PersistenceManager manager = new PersistenceManager();
			boolean persisted = manager.persistAgentAndService().getBoolean("Result");
			if(persisted) {
                // When MotorolaMXService.resetDataFlag is set, the characteristic version rises to
                // 7.1 and an SUWByPass parm of "1" is added.
                if (MotorolaMXService.resetDataFlag) {
                    @SuppressWarnings("unchecked")
                    Pair<String, String> suwBypass = new Pair<>("SUWByPass", "1");
                    characteristic.addCharacteristic(powerMgrName, "7.1", new Pair[]{resetAction, suwBypass});
                } else {
                    characteristic.addCharacteristic(powerMgrName, "4.2", new Pair[]{resetAction});
                }
			} else {
				Logger.error("Aborting enterprise reset due to persistence failure");
				// Returns false without submitting anything, because result is still at its
				// initial value.
				return result;
			}
		} else {
			// Any other action value is passed through unchanged in a 4.2 characteristic.
			characteristic.addCharacteristic(powerMgrName, "4.2", new Pair[]{resetAction});
		}
		String resetXml = characteristic.toString();
		Logger.debug(resetXml);

		String outputXml = MxmsManager.getInstance().submit(resetXml);
		result = ResultParser.verifyParms(resetXml, outputXml, new ConfigParameter(powerMgrName, "ResetAction"));
		return result;
	}

	@SuppressWarnings("unchecked")
	public boolean resetWithZipFile(final String zipFileName) {
		Pair<String,String> resetAction = new Pair<>("ResetAction", "8");
		Pair<String, String> zipFile = new Pair<>("ZipFile", zipFileName);

		WapDocBuilder resetParam = new WapDocBuilder();
		WapDocBuilder.CharacteristicBuilder reset = resetParam.new CharacteristicBuilder();
		reset.addCharacteristic("file-details", new Pair[]{zipFile});
		resetParam.addCharacteristicWithChildren(powerMgrName, "4.2", new Pair[]{resetAction}, new WapDocBuilder.CharacteristicBuilder[]{reset});

		String resetXml = resetParam.toString();
		Logger.debug(resetXml);

		String outputXml = MxmsManager.getInstance().submit(resetXml);
		return ResultParser.verifyParms(resetXml, outputXml, new ConfigParameter(powerMgrName, "ResetAction"), new ConfigParameter(powerMgrName, "ZipFile"));
	}
}
