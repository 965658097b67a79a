/*
 * Builds "GprsMgr" documents that remove an APN or add a custom one, submits them through
 * MxmsManager, and returns the Bundle that ResultParser.parseErrors makes from the response.
 * Unlike the other command classes, these methods do not verify the submitted parms. The tag
 * fields name the two child characteristics, although removeApn writes "gprs-details" as a
 * literal.
 */
package com.lanrilor.admin.motorolamx.commands;

import android.os.Bundle;
import android.support.v4.util.Pair;
import android.text.TextUtils;

import com.lanrilor.admin.motorolamx.mdmtoolkit.MxmsManager;
import com.lanrilor.admin.motorolamx.mdmtoolkit.ResultParser;
import com.lanrilor.admin.motorolamx.mdmtoolkit.WapDocBuilder;
import com.lanrilor.admin.common.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * @category Commands
 */
public class GprsCommands
{
    private final String moduleName = "GprsMgr";
    /**
     * Child characteristic holding the APN name and its flags.
     */
    private final String gprsDetailsTag = "gprs-details";
    /**
     * Child characteristic holding the optional custom APN values.
     */
    private final String customDetailsTag = "custom-details";

    /**
     * Removes one APN by name with GprsAction "2" at version 4.2. The bundle comes from
     * parseErrors on the response, not from verifying parms.
     */
    public Bundle removeApn(String name) {
        Pair<String, String> removeApnAction = new Pair<String, String>("GprsAction", "2");
        Pair<String, String> apnNameParam = new Pair<String, String>("ApnName", name);
        
        WapDocBuilder xmlBuilder = new WapDocBuilder();
                
        WapDocBuilder.CharacteristicBuilder gprsDetailsBuilder = xmlBuilder.new CharacteristicBuilder();
        gprsDetailsBuilder.addCharacteristic("gprs-details", apnNameParam);
        
        xmlBuilder.addCharacteristicWithChildren(moduleName, "4.2", new Pair<?,?>[] { removeApnAction }, 
                new WapDocBuilder.CharacteristicBuilder[] { gprsDetailsBuilder });
        
        String inputXml = xmlBuilder.toString();
        Logger.debug(inputXml);
        String resultXml = MxmsManager.getInstance().submit(inputXml);
        Bundle resultBundle = ResultParser.parseErrors(resultXml);
        return resultBundle;
    }
    
    /**
     * The top-level GprsAction "1" and GprsCarrier "0" go on the module. The gprs-details child
     * gets the name, ReplaceIfExisting "1" and MakeDefault. The custom-details child gets only the
     * custom values that are non-null and non-empty. The carrier argument is not written to the
     * document.
     */
    public Bundle setCustomApn(String name, String customAccessPoint,
            String customType, String customMcc, String customMnc,
            String customProxy, String customPort, String customUserName,
            String customPassword, String customServer, String customMmsc,
            String customMmsProxy, String customMmsPort, String carrier,
            boolean setDefault) {
        Pair<String, String> setApnActionParam = new Pair<String, String>("GprsAction", "1");
        Pair<String, String> setApnCarrierParam = new Pair<String, String>("GprsCarrier", "0");
        Pair<String, String> setApnNameParam = new Pair<String, String>("ApnName", name);
        Pair<String, String> setApnReplaceParam = new Pair<String, String>("ReplaceIfExisting", "1");
        // Boolean.toString gives "true" or "false", unlike the "1" and "0" strings used by the
        // other flags here.
        Pair<String, String> setApnDefaultParam = new Pair<String, String>("MakeDefault", Boolean.toString(setDefault));
        
        List<Pair<String, String>> customApnParams = new ArrayList<Pair<String, String>>();
        // Each optional value is added only when present, so leaving a field null or empty omits
        // its element instead of sending an empty one.
        if (!TextUtils.isEmpty(customAccessPoint))
            customApnParams.add(new Pair<String, String>("CustomAccessPoint", customAccessPoint));
        if (!TextUtils.isEmpty(customUserName))
            customApnParams.add(new Pair<String, String>("CustomUserName", customUserName));
        if (!TextUtils.isEmpty(customPassword))
            customApnParams.add(new Pair<String, String>("CustomPassword", customPassword));
        
        if (!TextUtils.isEmpty(customMcc))
            customApnParams.add(new Pair<String, String>("CustomMcc", customMcc));
        if (!TextUtils.isEmpty(customMmsc))
            customApnParams.add(new Pair<String, String>("CustomMmsc", customMmsc));
        if (!TextUtils.isEmpty(customMmsPort))
            customApnParams.add(new Pair<String, String>("CustomMmsPort", customMmsPort));
        if (!TextUtils.isEmpty(customMmsProxy))
            customApnParams.add(new Pair<String, String>("CustomMmsProxy", customMmsProxy));
        if (!TextUtils.isEmpty(customMnc))
            customApnParams.add(new Pair<String, String>("CustomMnc", customMnc));
        if (!TextUtils.isEmpty(customPort)) {
            // "-100" is dropped the same way as an empty port. For example customPort "8080" adds
            // CustomPort=8080, while "-100" adds nothing.
            if (!"-100".equals(customPort))
                customApnParams.add(new Pair<String, String>("CustomPort", customPort));     
        }
        if (!TextUtils.isEmpty(customProxy))
            customApnParams.add(new Pair<String, String>("CustomProxy", customProxy));
        if (!TextUtils.isEmpty(customServer))
            customApnParams.add(new Pair<String, String>("CustomServer", customServer));
        if (!TextUtils.isEmpty(customType))
            customApnParams.add(new Pair<String, String>("CustomType", customType));
        
        WapDocBuilder xmlBuilder = new WapDocBuilder();
        
        WapDocBuilder.CharacteristicBuilder gprsDetailsBuilder = xmlBuilder.new CharacteristicBuilder();
        gprsDetailsBuilder.addCharacteristic(gprsDetailsTag, setApnNameParam, setApnReplaceParam, setApnDefaultParam);
        
        WapDocBuilder.CharacteristicBuilder customDetailsBuilder = xmlBuilder.new CharacteristicBuilder();
        // Copies the list into a raw Pair array sized to match, an unchecked conversion. If no
        // custom values were given, the array is empty and custom-details has no parms.
        Pair<String, String>[] apnArray = customApnParams.toArray(new Pair[customApnParams.size()]);
        customDetailsBuilder.addCharacteristic(customDetailsTag, apnArray);
               
        // Version 6.1, higher than the 4.2 that removeApn uses.
        xmlBuilder.addCharacteristicWithChildren(moduleName, "6.1", 
                new Pair<?,?>[] { setApnActionParam, setApnCarrierParam }, 
                new WapDocBuilder.CharacteristicBuilder[] { gprsDetailsBuilder, customDetailsBuilder });
        
        String inputXml = xmlBuilder.toString();
        // Submitted without the debug log that removeApn writes.
        String resultXml = MxmsManager.getInstance().submit(inputXml);
        Bundle resultBundle = ResultParser.parseErrors(resultXml);
        return resultBundle;
    }
}
