/*
 * Drives Wi-Fi configuration by building documents with WapDocBuilder and submitting them through
 * MxmsManager, nesting CharacteristicBuilder sections under a "Wi-Fi" characteristic. Wi-Fi
 * actions and the sleep policy put one parameter in a nested "System" section and return a
 * verified boolean. processFusionSettings combines a regulatory section with a radio section from
 * buildRadioSection and returns parsed errors as a Bundle. Network profiles take another route: a
 * JSON definition from the caller's Bundle is turned into XML by MxXmlBuilder before submission.
 */
package com.lanrilor.admin.motorolamx.commands;

import android.os.Bundle;
import android.support.v4.util.Pair;
import android.text.TextUtils;

import com.lanrilor.admin.common.Logger;
import com.lanrilor.admin.common.XmlUtils;
import com.lanrilor.admin.motorolamx.mdmtoolkit.XmlUtil.ConfigParameter;
import com.lanrilor.admin.motorolamx.mdmtoolkit.MxmsManager;
import com.lanrilor.admin.motorolamx.mdmtoolkit.ResultParser;
import com.lanrilor.admin.motorolamx.mdmtoolkit.WapDocBuilder;
import com.lanrilor.admin.motorolamx.xml.MxXmlBuilder;
import com.lanrilor.admin.motorolamx.xml.WifiProfileConfig;

public class WifiManager {
	
	/**
	 * Shared by addWifiNetwork and removeWifiNetwork; returns true only when the submitted profile
	 * XML is verified for the Wi-Fi NetworkAction parameter.
	 */
	private boolean applyWifiXml(String action, String wifiDefinition,
			String rootCert, String clientCert) {
		Logger.debug("WiFiMgr", "createWifiXmlAndApply() called for action : "
				+ action);
		// A blank definition returns false before any parsing or submission.
		if (XmlUtils.isBlank(wifiDefinition)) {
			Logger.verbose(
					"WiFiMgr",
					"createWifiXmlAndApply() : wifiDetails is required but it is null or empty.");
			return false;
		}
		// Gson deserializes the JSON string into WifiProfileConfig; malformed JSON is not caught
		// here, so Gson's exception reaches the caller.
		WifiProfileConfig wifiProfileConfig = new com.google.gson.GsonBuilder().create().fromJson(wifiDefinition,
				WifiProfileConfig.class);
		// The constructor takes the client certificate before the root certificate, the reverse of
		// this method's parameter order.
		MxXmlBuilder xmlBuilder = new MxXmlBuilder(wifiProfileConfig,
				clientCert, rootCert);
		String wifiprofilesXmlString = xmlBuilder.getXmlForWifiProfiles(action);
		// The XML passes through maskSensitive with CertificateManager's key list before it is
		// logged.
		Logger.info("WiFiMgr", "input XML = "
				+ Logger.maskSensitive(wifiprofilesXmlString,
						CertificateManager.sensitiveKeys));
		String response = MxmsManager.getInstance().submit(
				wifiprofilesXmlString);
		return ResultParser.verifyParms(wifiprofilesXmlString, response,
				new ConfigParameter("Wi-Fi", "NetworkAction"));
	}

	public boolean setWifiAction(String action) {
		Pair<String, String> systemConfig = new Pair<String, String>(
				"WiFiAction", action);
		WapDocBuilder<Pair<String, String>> builder = new WapDocBuilder<Pair<String, String>>();
		// The inner builder is created from this document's builder instance and holds the System
		// section that becomes the only child of Wi-Fi.
		WapDocBuilder<Pair<String, String>>.CharacteristicBuilder<Pair<String, String>> systemBuilder = builder
				.new CharacteristicBuilder<Pair<String, String>>();
		systemBuilder.addCharacteristic("System", systemConfig);
		builder.addCharacteristicWithChildren("Wi-Fi", "4.2", null,
				systemBuilder);
		String wapDoc = builder.toString();
		Logger.debug(wapDoc);
		String result = MxmsManager.getInstance().submit(wapDoc);
		return ResultParser.verifyParms(wapDoc, result,
				new ConfigParameter("Wi-Fi", "WiFiAction"));
	}

	public Bundle processFusionSettings(final boolean setRegulatoryDomain,
										 boolean setCountryCodeAutomatically, boolean setCountryCodeOverride,
										 String countryCodeOverride, final boolean setRadioState, final boolean wifiEnable24A,
										 final boolean wifiEnable24B, String channels24, final boolean wifiEnable5A,
										 final boolean wifiEnable5B, String channels5) {
		Logger.debug("WiFiMgr", "processFusionSettings() called.");
		WapDocBuilder<Pair<String, String>> builder = new WapDocBuilder<Pair<String, String>>();
		// UseRegulatory "1" is always sent as a direct parameter of Wi-Fi, whether or not a
		// regulatory section follows.
		Pair<String, String> systemConfig = new Pair<String, String>(
				"UseRegulatory", "1");
		WapDocBuilder<Pair<String, String>>.CharacteristicBuilder<Pair<String, String>> regulatoryDomain = null;
		if (setRegulatoryDomain) {
			regulatoryDomain = builder.new CharacteristicBuilder<Pair<String, String>>();
			// Automatic wins over override, and an override is used only when its flag is set and
			// its text is non-empty; otherwise "US" is used. For example, auto false, override
			// true with "" gives "US".
			String countryCodeValue = setCountryCodeAutomatically ? "AUTO"
					: setCountryCodeOverride
							&& !TextUtils.isEmpty(countryCodeOverride) ? countryCodeOverride
							: "US";
			Pair<String, String> xmlInput = new Pair<String, String>(
					"Country", countryCodeValue);
			regulatoryDomain.addCharacteristic("Regulatory", xmlInput);
		}
		WapDocBuilder<Pair<String, String>>.CharacteristicBuilder<Pair<String, String>> radioXml = buildRadioSection(
				setRadioState, wifiEnable24A, wifiEnable24B, channels24,
				wifiEnable5A, wifiEnable5B, channels5);
		// regulatoryDomain and radioXml may each be null here and are passed to
		// addCharacteristicWithChildren as they are.
		builder.addCharacteristicWithChildren("Wi-Fi", "4.2",
				new Pair[]{systemConfig}, regulatoryDomain, radioXml);
		String wapDoc = builder.toString();
		Logger.debug(wapDoc);
		String result = MxmsManager.getInstance().submit(wapDoc);
		return ResultParser.parseErrors(result);
	}
	
	public WapDocBuilder<Pair<String, String>>.CharacteristicBuilder<Pair<String, String>> buildRadioSection(boolean setRadioState,
			boolean wifiEnable24A, boolean wifiEnable24B, String channels24,
			boolean wifiEnable5A, boolean wifiEnable5B, String channels5) {
		// Stays null, and the caller gets null, unless setRadioState is set and at least one band
		// has both its A and B flags set.
		WapDocBuilder<Pair<String, String>>.CharacteristicBuilder<Pair<String, String>> radio = null;
		if (setRadioState) {
			// The CharacteristicBuilder instances below are bound to this local builder, not to
			// the one the caller creates.
			WapDocBuilder<Pair<String, String>> builder = new WapDocBuilder<Pair<String, String>>();
			Pair<String, String> bands = null;
			if ((wifiEnable24A && wifiEnable24B)
					|| (wifiEnable5A && wifiEnable5B)) {
				radio = builder.new CharacteristicBuilder<Pair<String, String>>();
				// Example: the 2.4 pair both true with only 5A true on the 5 pair gives "2.4GHz";
				// both pairs complete give "Auto"; only the 5 pair complete gives "5.0GHz".
				if (wifiEnable24A && wifiEnable24B && wifiEnable5A
						&& wifiEnable5B) {
					bands = new Pair<String, String>("BandSelection",
							"Auto");
				} else if (wifiEnable24A && wifiEnable24B) {
					bands = new Pair<String, String>("BandSelection",
							"2.4GHz");
				} else {
					bands = new Pair<String, String>("BandSelection",
							"5.0GHz");
				}
				WapDocBuilder<Pair<String, String>>.CharacteristicBuilder<Pair<String, String>> channels = null;
				// The channel section is built when at least one channel string is non-empty, but
				// each band's value is kept only if that band's pair is enabled. ChannelSelection
				// can therefore receive two nulls, for example when channels24 is given and only
				// the 5 GHz pair is enabled.
				if (!(TextUtils.isEmpty(channels24) && TextUtils
						.isEmpty(channels5))) {
					channels = builder.new CharacteristicBuilder<Pair<String, String>>();
					Pair<String, String> channel24h = null;
					Pair<String, String> channel5h = null;

					if (wifiEnable24A && wifiEnable24B) {
						// set 2.4 channels if specified
						if (!TextUtils.isEmpty(channels24)) {
							// "all" in any letter case expands to "1-11"; any other text is sent
							// as given.
							if ("all".equalsIgnoreCase(channels24)) {
								channel24h = new Pair<String, String>(
										"2.4GHzChannels", "1-11");
							} else {
								channel24h = new Pair<String, String>(
										"2.4GHzChannels", channels24);
							}
						}
					}
					if (wifiEnable5A && wifiEnable5B) {
						// set 5 channels if specified
						if (!TextUtils.isEmpty(channels5)) {
							// Here "all" expands to "36-165" instead.
							if ("all".equalsIgnoreCase(channels5)) {
								channel5h = new Pair<String, String>(
										"5.0GHzChannels", "36-165");
							} else {
								channel5h = new Pair<String, String>(
										"5.0GHzChannels", channels5);
							}
						}
					}
					channels.addCharacteristic("ChannelSelection",
							channel24h, channel5h);
				}
				radio.addCharacteristicWithChildren("Radio", new Pair[]{bands},
						channels);
			}
		}
		return radio;
	}

	public boolean setWifiSleepPolicy(int policy) {
		
		String arg = "";
		// Only 0, 1 and 2 are mapped; any other policy leaves arg as the empty string, which is
		// still submitted.
		switch (policy) {
		case 0:
			arg = "AlwaysOn";
			break;
		case 1:
			arg = "PluggedIn";
			break;
		case 2:
			arg = "NeverOn";
			break;
		}
		Pair<String, String> config = new Pair<String, String>(
				"WifiSleepPolicy", arg);
		WapDocBuilder<Pair<String, String>> builder = new WapDocBuilder<Pair<String, String>>();
		WapDocBuilder<Pair<String, String>>.CharacteristicBuilder<Pair<String, String>> systemBuilder = builder.new CharacteristicBuilder<Pair<String, String>>();
		systemBuilder.addCharacteristic("System", config);
		builder.addCharacteristicWithChildren("Wi-Fi", "4.2", null,
				systemBuilder);
		String wapDoc = builder.toString();
		Logger.debug(wapDoc);
		String result = MxmsManager.getInstance().submit(wapDoc);
		return ResultParser.verifyParms(wapDoc, result,
				new ConfigParameter("Wi-Fi", "WifiSleepPolicy"));
	}

	public boolean addWifiNetwork(Bundle extras) {
		Logger.debug("WiFiMgr", "addWifiNetwork() called.");
		return applyWifiXml("add",
				extras.getString("wifiDefinition"),
				extras.getString("rootCertName"),
				extras.getString("clientCertName"));
	}

	public boolean removeWifiNetwork(Bundle extras) {
		Logger.debug("WiFiMgr", "removeWifiNetwork() called.");
		// Removal passes no certificates and sends the action text "Remove", capitalized unlike
		// the "add" used above.
		return applyWifiXml("Remove",
				extras.getString("wifiDefinition"), null, null);
	}
}
