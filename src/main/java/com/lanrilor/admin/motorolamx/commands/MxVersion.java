/*
 * Asks the MX management service for its version and reduces it to a major.minor string. It builds
 * a query document with a Version parm on the MX characteristic, submits it through MxmsManager,
 * and reads that parm back with ResultParser. When no version is reported, it falls back to 1.3.
 */
package com.lanrilor.admin.motorolamx.commands;

import com.lanrilor.admin.common.Logger;
import com.lanrilor.admin.motorolamx.mdmtoolkit.MxmsManager;
import com.lanrilor.admin.motorolamx.mdmtoolkit.ResultParser;
import com.lanrilor.admin.motorolamx.mdmtoolkit.WapDocBuilder;
import com.lanrilor.admin.motorolamx.mdmtoolkit.XmlUtil.ConfigParameter;

public class MxVersion {
    private final String productName = "MX";

    public String getVersion() {
        WapDocBuilder docBuilder = new WapDocBuilder();
        docBuilder.addCharacteristic(productName, "4.4", new String[]{"Version"});
        String request = docBuilder.toString();
        String response = MxmsManager.getInstance().submit(request);
        String mxMajorMinor;
        // Both the request and the response are passed so the parser can find the MX Version parm.
        // A null here selects the 1.3 fallback below.
        String mxFullVersion = ResultParser.fetchParmValue(request, response, new ConfigParameter(productName, "Version"));
        Logger.info("MX version " + mxFullVersion);

        if (mxFullVersion != null) {
            //Turns the reported version into our major.minor format i.e. 4.3.2.0 --> 4.3
            String[] versionSplit = mxFullVersion.split("\\.");
            // Only the first two dot-separated parts are kept; any further parts are dropped.
            mxMajorMinor = versionSplit[0] + "." + versionSplit[1];
        } else {
            //No version reported, assume 1.3
            mxMajorMinor = "1.3";
        }
        return mxMajorMinor;
    }
}
