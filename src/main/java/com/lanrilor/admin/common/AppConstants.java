/*
 * Holds process-wide settings and directory paths, and compares version strings as numbers.
 */
package com.lanrilor.admin.common;

import android.os.Build;

public class AppConstants {

	public static boolean debugEnabled = false;
	public static String version = "1.3";

    public static boolean isVersionCompatible(String mxVersion,String minimumVer)
    {
    	Logger.info("AppConstants","isVersionCompatible: mxmfversion:"+mxVersion+" - minimum version required:"+ minimumVer);

        // Both strings are parsed as doubles, so "1.10" is read as 1.1 and ranks below "1.9"; a
        // null or non-numeric string throws an exception rather than returning false.
        return Double.parseDouble(mxVersion) >= Double.parseDouble(minimumVer);
    }

	/**
	 * The temp root depends on the reported manufacturer, and the two paths below are built from
	 * it, so they change with it.
	 */
	public static final String tmpDirectory = Build.MANUFACTURER.toLowerCase().contains("zebra") ?
			"/data/tmp/public/" : "/data/tmp/";
	public static final String lanrilorDirectory = tmpDirectory + "lanrilor/";
	public static final String clientScriptPath = tmpDirectory + "lanrilor_client.sh";
}
