/*
 * Builds MX provisioning XML for the "EncryptMgr" module with WapDocBuilder, submits each document
 * through the MxmsManager singleton, and reads the response back. queryKey returns the raw
 * response, and revokeKey, applySdCardOperation and installKey return ResultParser.verifyParms on
 * the parms they sent. isSdCardOperationEnabled reads one parm value, and isKeyAlreadyInstalled
 * searches the response text for an error message. The only field is the constant module name. The
 * only other state touched is AppPreferences, where applySdCardOperation stores the key name
 * before it submits.
 */
package com.lanrilor.admin.motorolamx.commands;

import android.support.v4.util.Pair;
import android.text.TextUtils;

import com.lanrilor.admin.common.AppPreferences;
import com.lanrilor.admin.common.Logger;
import com.lanrilor.admin.motorolamx.mdmtoolkit.MxmsManager;
import com.lanrilor.admin.motorolamx.mdmtoolkit.XmlUtil.ConfigParameter;
import com.lanrilor.admin.motorolamx.mdmtoolkit.ResultParser;
import com.lanrilor.admin.motorolamx.mdmtoolkit.WapDocBuilder;

/**
 * Encryption commands for the MXMS Data API
 * @category Commands
 */
public class EncryptionCommands
{
    /**
     * Written as the outer characteristic type of every document built here, and used as the owner
     * of each ConfigParameter checked against the response.
     */
    private final String moduleName = "EncryptMgr";
    
    public EncryptionCommands() {
        
    }
    
    /**
     * Nests an "InstallKey" query, carrying InstallKeyAction "1", inside a module characteristic
     * that has a null version, logs it and returns the response XML unparsed, so callers must
     * interpret it themselves.
     */
    public String queryKey()
    {   
        Pair<String, String> encryptActionParam = new Pair<String, String>("InstallKeyAction", "1");
        WapDocBuilder xmlBuilder = new WapDocBuilder();

        // Build the document
        WapDocBuilder.CharacteristicBuilder keyNameBuilder = xmlBuilder.new CharacteristicBuilder();
        keyNameBuilder.addCharacteristicQuery("InstallKey", encryptActionParam); 
        WapDocBuilder.CharacteristicBuilder encryptionBuilder = xmlBuilder.new CharacteristicBuilder();
        encryptionBuilder.addDocumentCharacteristic(moduleName, null,
                new WapDocBuilder.CharacteristicBuilder[] { keyNameBuilder });
        // The text comes from encryptionBuilder. xmlBuilder gets no characteristic of its own here
        // and only serves as the enclosing instance for the two inner builders.
        String result = encryptionBuilder.toString();
        Logger.debug(result);
        String resultXml = MxmsManager.getInstance().submit(result);
        return resultXml;
    }

    /**
     * Sends RevokeKeyAction "1" and RevokeKeyName as flat parms at version "4.3". The result is
     * true only when verifyParms accepts both parms against the response.
     */
    public boolean revokeKey(String keyName)
    {
        Pair<String, String> revokeKeyActionParam = new Pair<String, String>("RevokeKeyAction", "1");
        Pair<String, String> keyNameParam = new Pair<String, String>("RevokeKeyName", keyName);
        WapDocBuilder xmlBuilder = new WapDocBuilder();

        xmlBuilder.addCharacteristic(moduleName, "4.3", revokeKeyActionParam, keyNameParam);
        String inputXml = xmlBuilder.toString();
        Logger.debug(inputXml);
        String resultXml = MxmsManager.getInstance().submit(inputXml);
        // Verify if the parameter was set correctly.
        ConfigParameter revokeKeyAction = new ConfigParameter(moduleName, "RevokeKeyAction");
        ConfigParameter revokeKeyNameParm = new ConfigParameter(moduleName, "RevokeKeyName");

        if (ResultParser.verifyParms(inputXml, resultXml, revokeKeyAction, revokeKeyNameParm))
            return true;
        return false;
    }

    /**
     * Only a keyAction of "1" sends the key name along with SdCardOperation, and any other value
     * sends SdCardOperation alone. For example keyAction "1" with keyName "k" sends
     * SdCardOperation=1 and SdCardKeyName=k, while "0" sends just SdCardOperation=0. A null
     * keyAction throws NullPointerException at equalsIgnoreCase.
     */
    public boolean applySdCardOperation(String keyName, String keyAction)
    {
        boolean setEncryptionEnabled = false;
        if (keyAction.equalsIgnoreCase("1"))
            setEncryptionEnabled = true;
        
        // Create the SDcard operation information
        Pair<String, String> sdCardEncryptActionParam = new Pair<String, String>("SdCardOperation", keyAction);
        Pair<String, String> sdCardEncryptKeyParam = new Pair<String, String>("SdCardKeyName", keyName);
        
        // Stored before the submit and regardless of keyAction, so the preference holds this name
        // even when the operation later fails verification.
        AppPreferences.getInstance().setEncryptionKeyName(keyName);    //This is to save the key we're going to use for later use.
        
        WapDocBuilder xmlBuilder = new WapDocBuilder();
        if (setEncryptionEnabled) {
            xmlBuilder
                    .addCharacteristic(moduleName, "4.3", sdCardEncryptActionParam, sdCardEncryptKeyParam);
        } else {
            xmlBuilder.addCharacteristic(moduleName, "4.3", sdCardEncryptActionParam);
        }
        String inputXml = xmlBuilder.toString();
        Logger.debug(inputXml);

        String resultXml = MxmsManager.getInstance().submit(inputXml);
         
        // Verify if the parameter was set correctly.
        ConfigParameter sdCardAction = new ConfigParameter(moduleName, "SdCardOperation");
        ConfigParameter sdCardKey = new ConfigParameter(moduleName, "SdCardKeyName");
        
        // The verified parms mirror the ones sent, two when enabled and one otherwise. Checking
        // SdCardKeyName when it was not sent would make this branch differ from the document.
        if (setEncryptionEnabled) {
            if (ResultParser.verifyParms(inputXml, resultXml, sdCardAction, sdCardKey))
                return true;
        } else {
            if (ResultParser.verifyParms(inputXml, resultXml, sdCardAction)) 
                return true;
        }
        return false;
    }

    /**
     * Nests InstallKeyDetails (name and value) inside InstallKey (action) inside the module at
     * "4.3". It returns verifyParms over all three parms, and unlike the other methods it does not
     * log the input.
     */
    public boolean installKey(String action, String name, String value)
    {
        Pair<String, String> installKeyActionParam = new Pair<String, String>("InstallKeyAction", action);
        Pair<String, String> installKeyNameParam = new Pair<String, String>("InstallKeyName", name);
        Pair<String, String> installKeyValueParam = new Pair<String, String>("InstallKeyValue", value);

        WapDocBuilder xmlBuilder = new WapDocBuilder();

        WapDocBuilder.CharacteristicBuilder keyDetailsBuilder = xmlBuilder.new CharacteristicBuilder();
        keyDetailsBuilder.addCharacteristic("InstallKeyDetails", installKeyNameParam,
                installKeyValueParam);

        
        WapDocBuilder.CharacteristicBuilder installKeyBuilder = xmlBuilder.new CharacteristicBuilder();
        installKeyBuilder.addCharacteristicWithChildren("InstallKey", new Pair<?, ?>[] { 
                installKeyActionParam }, 
                new WapDocBuilder.CharacteristicBuilder[] {keyDetailsBuilder });
        
        xmlBuilder.addCharacteristicWithChildren(moduleName, "4.3",  null, 
                new WapDocBuilder.CharacteristicBuilder[] { installKeyBuilder });
        
        String inputXml = xmlBuilder.toString();

        String responseXml = MxmsManager.getInstance().submit(inputXml);
        ConfigParameter installKeyActionParm = new ConfigParameter(moduleName, "InstallKeyAction");
        ConfigParameter installKeyNameParm = new ConfigParameter(moduleName, "InstallKeyName");
        ConfigParameter installKeyValueParm = new ConfigParameter(moduleName, "InstallKeyValue");

        return ResultParser.verifyParms(inputXml, responseXml, installKeyActionParm,
                installKeyNameParm, installKeyValueParm);
    }
    
    /**
     * Submits a "4.3" module document naming SdCardOperation and reads that parm from the response
     * with getParmValue. The result is true only for exactly "1", so null, empty or any other
     * value gives false.
     */
    public boolean isSdCardOperationEnabled() {
        String characteristicName = "SdCardOperation";
        WapDocBuilder xmlBuilder = new WapDocBuilder();

        xmlBuilder.addCharacteristic(moduleName, "4.3", characteristicName);
        String inputXml = xmlBuilder.toString();
        Logger.debug(inputXml);

        String responseXml = MxmsManager.getInstance().submit(inputXml);
        
        String parmValue = ResultParser.getParmValue(responseXml, characteristicName);

        if (!TextUtils.isEmpty(parmValue)) {
            if (parmValue.equals("1"))
                return true;
        }
        return false;
    }
    
    /**
     * Builds and submits the same nested document that installKey does. Instead of verifying
     * parms, it decides from the response text alone, and a null or empty response gives false.
     */
    public boolean isKeyAlreadyInstalled(String action, String name, String value) {
        
        // This method checks whether the key is already present on the device.
        Pair<String, String> installKeyActionParam = new Pair<String, String>("InstallKeyAction", action);
        Pair<String, String> installKeyNameParam = new Pair<String, String>("InstallKeyName", name);
        Pair<String, String> installKeyValueParam = new Pair<String, String>("InstallKeyValue", value);

        WapDocBuilder xmlBuilder = new WapDocBuilder();

        WapDocBuilder.CharacteristicBuilder keyDetailsBuilder = xmlBuilder.new CharacteristicBuilder();
        keyDetailsBuilder.addCharacteristic("InstallKeyDetails", installKeyNameParam,
                installKeyValueParam);

        
        WapDocBuilder.CharacteristicBuilder installKeyBuilder = xmlBuilder.new CharacteristicBuilder();
        installKeyBuilder.addCharacteristicWithChildren("InstallKey", new Pair<?, ?>[] { 
                installKeyActionParam }, 
                new WapDocBuilder.CharacteristicBuilder[] {keyDetailsBuilder });
        
        xmlBuilder.addCharacteristicWithChildren(moduleName, "4.3",  null, 
                new WapDocBuilder.CharacteristicBuilder[] { installKeyBuilder });
        
        String inputXml = xmlBuilder.toString();

        String responseXml = MxmsManager.getInstance().submit(inputXml);
        
        if (TextUtils.isEmpty(responseXml)) {
            return false;
        }
        
        // An exact substring match with the name spliced in. For name "k1" it looks for "Error in
        // Installing key:  k1,  key already present in device", with two spaces after the colon
        // and after the comma, so any change in spacing or wording makes this return false.
        if (responseXml.contains("Error in Installing key:  " + name + ",  key already present in device")) {
            return true;
        } else {
            return false;
        }   
    }
}
