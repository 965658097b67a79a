/*
 * Sends a single MX "Intent" characteristic, built from four strings in a Bundle with the
 * ProvisioningDoc and Characteristic builders and serialized by XmlUtils. It submits the document
 * through MxmsManager and reports through a ResultBundleBuilder bundle. Inputs are checked before
 * anything is built, and after the submit only the Action parm is verified.
 */
package com.lanrilor.admin.motorolamx.commands;

import android.os.Bundle;
import android.text.TextUtils;

import com.lanrilor.admin.common.Logger;
import com.lanrilor.admin.common.ResultBundleBuilder;
import com.lanrilor.admin.common.XmlUtils;
import com.lanrilor.admin.motorolamx.mdmtoolkit.MxmsManager;
import com.lanrilor.admin.motorolamx.mdmtoolkit.XmlUtil.ConfigParameter;
import com.lanrilor.admin.motorolamx.mdmtoolkit.ResultParser;
import com.lanrilor.admin.motorolamx.xml.Characteristic;
import com.lanrilor.admin.motorolamx.xml.Param;
import com.lanrilor.admin.motorolamx.xml.ProvisioningDoc;

public class IntentCommands {

	/**
	 * Created once in the constructor and reused for every result bundle this instance returns.
	 */
	private ResultBundleBuilder resultBuilder;
	
	public IntentCommands() {
		resultBuilder = new ResultBundleBuilder();
	}
	
	/**
	 * A null params Bundle throws NullPointerException at the first getString. If any of the four
	 * keys is missing or empty, the method returns false with a fixed message and submits nothing.
	 * On a failed check the reason is the whole response XML, and on success it is empty.
	 */
	public Bundle migrateToDeviceOwner(Bundle params) {
		Logger.debug("IntentMgr", "migrateToDeviceOwner() called.");
       
        // Grab params from Bundle with null checks.
        String paramIntentVersion = params.getString("intentVersionDeviceOwner");
        String paramPackage = params.getString("packageDeviceOwner");
        String paramClassName = params.getString("classNameDeviceOwner");
        String paramActionValue = params.getString("actionValueDeviceOwner");
        
        if (TextUtils.isEmpty(paramIntentVersion)
				|| TextUtils.isEmpty(paramPackage)
				|| TextUtils.isEmpty(paramClassName)
				|| TextUtils.isEmpty(paramActionValue)) {
			final String msg = "Error : All required params are NOT present in the input Bundle.";
			Logger.verbose("IntentMgr",
					"migrateToDeviceOwner: Can not be completed without all arguments.");
			return resultBuilder.buildBooleanResult(false, msg);
        }
        
        //Build out the String XML document.
        ProvisioningDoc.ProvisioningDocBuilder provDoc = new ProvisioningDoc.ProvisioningDocBuilder()
        	.addCharacteristic(
        		new Characteristic.CharacteristicBuilder()
        		.setVersion(paramIntentVersion)
        		.setType("Intent")
        		.addParam(new Param("Action", paramActionValue))
        		.addParam(new Param("Package", paramPackage))
        		.addParam(new Param("Class", paramClassName)).build());
        
        String xml = XmlUtils.toXmlString(provDoc);
        Logger.debug("IntentMgr", "migrateToDeviceOwner: input XML = " + xml);
        
        String result = MxmsManager.getInstance().submit(xml);
        
        // The owner "Intent" matches the characteristic type set above. Package and Class are not
        // checked, so only Action decides bResult.
        ConfigParameter actionParm = new ConfigParameter("Intent", "Action");
        
        boolean bResult = ResultParser.verifyParms(xml, result, actionParm);
        
        String reason = "";
        if (!bResult) {
        	Logger.verbose("IntentMgr", "migrateToDeviceOwner() : Failed & resultXml = " + result);
        	reason = result;
        }
        
        Bundle bundle = resultBuilder.buildBooleanResult(bResult, reason);
        return bundle;
	}
}
