/*
 * Holds one Wi-Fi profile as read from JSON by Gson, with each field bound to the JSON key in its
 * SerializedName; some keys differ in case from the Java name. The field initializers give the
 * values used when a key is missing from the JSON. MxXmlBuilder reads the SSID, password,
 * encryption, enterprise and proxy fields and makeActive to decide which XML elements to write.
 */
package com.lanrilor.admin.motorolamx.xml;

import com.google.gson.annotations.SerializedName;

public class WifiProfileConfig {
    // These values are coming over JSON
    // JSON und deren Parsing zum POJO
    @SerializedName("ssid")
    public String ssid = "";

    /**
     * MxXmlBuilder strips one leading and one trailing double quote before writing this as a key.
     * For encryption ANY, the raw value decides between open and PSK security.
     */
    @SerializedName("password")
    public String password = "";

    @SerializedName("makeActive")
    public boolean makeActive = false;

    @SerializedName("ssidHidden")
    public boolean ssidHidden = false;

    /**
     * MxXmlBuilder matches this case-insensitively against NONE, EAP, WPA, WPA2, WPA/WPA2, WEP and
     * ANY. The EAP auth details, however, need exactly "EAP".
     */
    @SerializedName("encryption")
    public String encryption = "";

    @SerializedName("isInstalled")
    public boolean isInstalled = false;

    @SerializedName("certificateUUID")
    public String certificateUuid = "";

    @SerializedName("caCertificateUUID")
    public String caCertificateUuid = "";

    /**
     * Compared case-sensitively against TLS, TTLS and PEAP; any other value leaves the
     * authentication mode null.
     */
    @SerializedName("enterpriseEAP")
    public String enterpriseEap = "";

    @SerializedName("enterpriseClientCert")
    public String enterpriseClientCert = "";

    @SerializedName("enterprisePrivateKey")
    public String enterprisePrivateKey = "";

    @SerializedName("enterprisePhase2")
    public String enterprisePhase2 = "";

    @SerializedName("enterpriseAnonIdent")
    public String enterpriseAnonIdent = "";

    @SerializedName("enterpriseCACert")
    public String enterpriseCaCert = "";

    @SerializedName("enterpriseUser")
    public String enterpriseUser = "";

    @SerializedName("enterprisePassword")
    public String enterprisePassword = "";

    @SerializedName("uuid")
    public String uuid = "";

    @SerializedName("wifiProtocol")
    public String wifiProtocol = "";

    @SerializedName("wifiKeyMgmt")
    public String wifiKeyMgmt = "";

    @SerializedName("wifiGroupCipher")
    public String wifiGroupCipher = "";

    @SerializedName("wifiWepKeys")
    public String wifiWepKeys = "";

    @SerializedName("wifiEngine")
    public String wifiEngine = "";

    @SerializedName("wifiEngineId")
    public String wifiEngineId = "";

    @SerializedName("wifiKeyId")
    public String wifiKeyId = "";

    @SerializedName("fusionSettings")
    public boolean fusionSettings = false;

    @SerializedName("fusion80211dSet")
    public boolean fusion80211dSet = true;

    @SerializedName("fusion80211dEnable")
    public boolean fusion80211dEnable = true;

    @SerializedName("fusionCountryCodeSet")
    public boolean fusionCountryCodeSet = false;

    @SerializedName("fusionCountryCode")
    public String fusionCountryCode = "";

    @SerializedName("fusionRFBandSet")
    public boolean fusionRfBandSet = true;

    @SerializedName("fusion24RFBandSet")
    public boolean fusion24RfBandSet = true;

    @SerializedName("fusion24RFBandEnable")
    public boolean fusion24RfBandEnable = true;

    @SerializedName("fusion24RFBandChannel")
    public String fusion24RfBandChannel = "all";

    @SerializedName("fusion5RFBandSet")
    public boolean fusion5RfBandSet = true;

    @SerializedName("fusion5RFBandEnable")
    public boolean fusion5RfBandEnable = true;

    @SerializedName("fusion5RFBandChannel")
    public String fusion5RfBandChannel = "all";

    @SerializedName("disableOthers")
    public boolean disableOthers = false;

    @SerializedName("proxyAddress")
    public String proxyAddress = "";

    @SerializedName("proxyPort")
    public int proxyPort = 0;

    /**
     * Every space is removed before writing, so "a.com, b.com" becomes a.com,b.com.
     */
    @SerializedName("proxyBypass")
    public String proxyBypass = "";

    /**
     * The default -1 maps to proxy mode "0" and, since it is not above 0, also skips the
     * proxy-details element. A value of 2 writes the PAC URL, and any other positive value writes
     * host, port and bypass.
     */
    @SerializedName("proxyState")
    public int proxyState = -1;

    @SerializedName("proxyUsername")
    public String proxyUsername = "";

    @SerializedName("proxyPassword")
    public String proxyPassword = "";

    @SerializedName("proxyPacUrl")
    public String proxyPacUrl = "";

    @SerializedName("enterpriseIdentity")
    public String enterpriseIdentity = "";

    @SerializedName("usesDerivedCredentials")
    private boolean usesDerivedCredentials = false;

}
