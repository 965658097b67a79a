/*
 * Changes cellular data settings through MX: each method wraps one parameter under the CellularMgr
 * characteristic, submits the document and returns the result of verifying that parameter. The
 * roaming setters map true to "1" and false to "2". The background data setters pass their String
 * unchanged. DataRoamingUsage is sent with characteristic version "4.4", and the other three use
 * "4.3".
 */
package com.lanrilor.admin.motorolamx.commands;

import android.support.v4.util.Pair;

import com.lanrilor.admin.common.Logger;
import com.lanrilor.admin.motorolamx.mdmtoolkit.XmlUtil.ConfigParameter;
import com.lanrilor.admin.motorolamx.mdmtoolkit.MxmsManager;
import com.lanrilor.admin.motorolamx.mdmtoolkit.ResultParser;
import com.lanrilor.admin.motorolamx.mdmtoolkit.WapDocBuilder;

public class CellularManager {
    private final String tag = "CellularMgr";

    public boolean setBackgroundDataState(String state) {
        WapDocBuilder wapDocBuilder = new WapDocBuilder();
        // state is not validated here, so any string, empty included, is submitted as is.
        wapDocBuilder.addCharacteristic(tag, "4.3",
                new Pair[]{new Pair<String, String>("BackgroundDataState", state)});
        final String data = wapDocBuilder.toString();
        Logger.debug(data);
        final String response = MxmsManager.getInstance().submit(data);
        return ResultParser.verifyParms(data, response,
                new ConfigParameter(tag, "BackgroundDataState"));
    }

    public boolean setDataRoamingUsage(boolean state) {
        WapDocBuilder wapDocBuilder = new WapDocBuilder();
        wapDocBuilder.addCharacteristic(tag, "4.4",
                new Pair[]{new Pair<String, String>("DataRoamingUsage", state ? "1" : "2")});
        final String data = wapDocBuilder.toString();
        Logger.debug(data);
        final String response = MxmsManager.getInstance().submit(data);
        return ResultParser.verifyParms(data, response,
                new ConfigParameter(tag, "DataRoamingUsage"));
    }

    public boolean setBackgroundDataUsage(String state) {
        WapDocBuilder wapDocBuilder = new WapDocBuilder();
        wapDocBuilder.addCharacteristic(tag, "4.3",
                new Pair[]{new Pair<String, String>("BackgroundDataUsage", state)});
        final String data = wapDocBuilder.toString();
        Logger.debug(data);
        final String response = MxmsManager.getInstance().submit(data);
        return ResultParser.verifyParms(data, response,
                new ConfigParameter(tag, "BackgroundDataUsage"));
    }

    public boolean setDataRoamingState(boolean state) {
        WapDocBuilder wapDocBuilder = new WapDocBuilder();
        // Uses the same "1"/"2" mapping as setDataRoamingUsage, but under version "4.3".
        wapDocBuilder.addCharacteristic(tag, "4.3",
                new Pair[]{new Pair<String, String>("DataRoamingState", state ? "1" : "2")});
        final String data = wapDocBuilder.toString();
        Logger.debug(data);
        final String response = MxmsManager.getInstance().submit(data);
        return ResultParser.verifyParms(data, response,
                new ConfigParameter(tag, "DataRoamingState"));
    }
}
