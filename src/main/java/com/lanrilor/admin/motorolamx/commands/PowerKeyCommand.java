package com.lanrilor.admin.motorolamx.commands;

import com.lanrilor.admin.common.Logger;
import com.lanrilor.admin.common.XmlUtils;
import com.lanrilor.admin.motorolamx.mdmtoolkit.MxmsManager;
import com.lanrilor.admin.motorolamx.mdmtoolkit.ResultParser;
import com.lanrilor.admin.motorolamx.mdmtoolkit.XmlUtil.ConfigParameter;
import com.lanrilor.admin.motorolamx.xml.Characteristic;
import com.lanrilor.admin.motorolamx.xml.Param;
import com.lanrilor.admin.motorolamx.xml.ProvisioningDoc;

/**
 * This is a wrapper class for the Power Key Manager. This class is used to set up the power
 * key actions.
 */
public class PowerKeyCommand {

	/**
	 * Method to set the power key action.
	 *
	 * @param parameterName parameter Name
	 * @param value value of parameter
	 * @return true if action is successful else false
	 */
	public boolean setPowerKeyAction(final String parameterName, final String value) {
		ProvisioningDoc.ProvisioningDocBuilder provisioningDocBuilder = new ProvisioningDoc.ProvisioningDocBuilder();
		// A single PowerKeyMgr characteristic at version 4.3 carries the one parameter, with the
		// value passed through unchanged.
		Characteristic characteristic = new Characteristic.CharacteristicBuilder().setType("PowerKeyMgr")
				.setVersion("4.3").addParam(new Param(parameterName, value)).build();
		provisioningDocBuilder.addCharacteristic(characteristic);

		String input = XmlUtils.toXmlString(provisioningDocBuilder);
		Logger.debug("PowerKeyMgr", "input XML = " + input);
		String response = MxmsManager.getInstance().submit(input);
		// Success requires the response to confirm the same PowerKeyMgr parameter that was sent. A
		// mismatch or missing confirmation gives false.
		return ResultParser.verifyParms(input, response, new ConfigParameter("PowerKeyMgr", parameterName));
	}
}
