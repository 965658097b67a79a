package com.mx.telvirix.proxy;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;

class PlatformVersionDetector
{
	private final String tag = "PB_ProxyBridge";

	private final String emdkVersionProperty = "ro.motosln.enterprise.version";
	private final String osxVersionProperty = "ro.symbol.osx.version";

	private static PlatformVersionDetector instanceObj = null;

	private static int brandType = 0;

	private final boolean enabled = false;

	public static PlatformVersionDetector getInstance()
	{
		if (instanceObj == null)
			instanceObj = new PlatformVersionDetector();

		return instanceObj;
	}

	private PlatformVersionDetector()
	{
		detectBrand();

		Log.w(tag, "************** Proxy Bridge Rebrand type is " + brandType + "**************");
	}

	private String readSystemProperty(String property)
	{
		String propertyValue = null;

		try
		{
			Process p = Runtime.getRuntime().exec("getprop " + property);
			InputStreamReader isr = new InputStreamReader(p.getInputStream());

			BufferedReader bufferedReader = new BufferedReader(isr);
			String buffer = bufferedReader.readLine();

			p.destroy();

			propertyValue = buffer;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return propertyValue;
	}

	private void detectBrand()
	{
		String versionStr = readSystemProperty(emdkVersionProperty);

		if (versionStr != null && !versionStr.isEmpty())
			brandType = 1;

		if (versionStr == null || versionStr.isEmpty())
		{
			versionStr = readSystemProperty(osxVersionProperty);

			if (versionStr != null && !versionStr.isEmpty())
				brandType = 2;
		}
	}

	public int getBrandType()
	{
		return brandType;
	}

}
