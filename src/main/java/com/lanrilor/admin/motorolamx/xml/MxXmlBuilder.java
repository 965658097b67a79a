/*
 * Turns a WifiProfileConfig and two certificate strings into an MX wap-provisioningdoc XML string.
 * getXmlForWifiProfiles is the public entry point: it picks the schema version from the proxy
 * state, then wraps a System WiFiAction, the NetworkAction and a network-profile in a Wi-Fi
 * characteristic. For makeActive with "add" it can append a second Wi-Fi characteristic that
 * connects to the same SSID. The private get methods map config strings and numbers to MX codes,
 * and the add methods append nested characteristics to a network-profile builder passed in. All of
 * them read the three fields set in the constructor and keep no other state.
 */
package com.lanrilor.admin.motorolamx.xml;

import com.lanrilor.admin.common.Logger;
import com.lanrilor.admin.common.XmlUtils;

import com.lanrilor.admin.motorolamx.xml.Characteristic.CharacteristicBuilder;
import com.lanrilor.admin.motorolamx.xml.ProvisioningDoc.ProvisioningDocBuilder;

/**
 * Builds MX provisioning XML for a Wi-Fi profile.
 */
public class MxXmlBuilder {
    private static final String TAG = "MxXmlBuilderV2";

    /**
     * Read by every build step; the two certificate strings are written only into the EAP
     * auth-details.
     */
    private WifiProfileConfig config;
    private String clientCertificate;
    private String serverCertificate;

    public MxXmlBuilder(WifiProfileConfig config, String clientCertificate, String serverCertificate) {
        this.config = config;
        this.clientCertificate = clientCertificate;
        this.serverCertificate = serverCertificate;
    }

    /**
     * Called with true everywhere in this class, so each Wi-Fi characteristic built here carries a
     * System WiFiAction of enable.
     */
    private Characteristic buildWifiAction(boolean isEnabled) {
        String EXPECTED_WIFI_ACTION = isEnabled ? "enable" : "disable";
        return new CharacteristicBuilder().setType("System").addParam(new Param("WiFiAction", EXPECTED_WIFI_ACTION)).build();
    }

    /**
     * Only proxy state 2 maps to mode "3", so only a PAC-URL proxy raises the version from 4.2 to
     * 4.5; every other state keeps 4.2.
     */
    private String getSchemaVersion() {
        String MX_SUPPORTED_SCHEMA = "4.2";
        String ZEBRA_RFC_SUPPORTED_SCHEMA = "4.5";

        return getProxyMode(config.proxyState).equals("3")
                ? ZEBRA_RFC_SUPPORTED_SCHEMA
                : MX_SUPPORTED_SCHEMA;
    }

    /**
     * Values outside 0..2, including the config default -1, log and fall back to no proxy. For
     * example, state 2 returns "3", not "2".
     */
    private String getProxyMode(int proxyState) {
        Logger.info(TAG, "getMXProxyMode() called with proxyState = " + proxyState);
        String result;

        String MX_PROXY_MODE_NO_PROXY = "0";
        String MX_PROXY_MODE_MANUAL = "1";
        String MX_PROXY_MODE_AUTOMATIC_PROXY = "3";
        switch (proxyState) {
            case 0:
                result = MX_PROXY_MODE_NO_PROXY;
                break;
            case 1:
                result = MX_PROXY_MODE_MANUAL;
                break;
            case 2:
                result = MX_PROXY_MODE_AUTOMATIC_PROXY;
                break;
            default:
                Logger.verbose(TAG, "Error in getMXProxyMode(), (proxyState) input not valid : " + proxyState);
                result = MX_PROXY_MODE_NO_PROXY;
        }
        return result;
    }


    /**
     * Dispatches on the outer EAP method, compared case-sensitively, to a phase-2 lookup. Any
     * other method, including an empty one, returns null, which is then handed to addParam as the
     * authentication value.
     */
    private String getEapAuthenticationMode(String enterpriseEap, String enterprisePhase2) {
        Logger.info(TAG, "getZebraAuthenticationModeEAP() called with sfaType = " + enterpriseEap);

        String result;

        switch (enterpriseEap) {
            case "TLS": {
                result = getTlsAuthenticationMode(enterprisePhase2);
                break;
            }
            case "TTLS": {
                result = getTtlsAuthenticationMode(enterprisePhase2);
                break;
            }
            case "PEAP": {
                result = getPeapAuthenticationMode(enterprisePhase2);
                break;
            }
            default: {
                result = null;
            }
        }

        return result;
    }

    /**
     * Called only when the security mode is PSK. ProtectKey "0" is added first in both branches,
     * and the WEP branch also adds an auth-details characteristic to the network-profile itself.
     */
    private void addKeyDetails(CharacteristicBuilder networkProfileBuilder) {
        // The regex removes one leading and one trailing double quote, so a password stored as
        // "\"abc12\"" is written as abc12, and its length of 5 drives the WEP lookups.
        String password = config.password.replaceAll("^\"|\"$", "");

        CharacteristicBuilder keyDetailsBuilder = new CharacteristicBuilder().setType("key-details").addParam(new Param("ProtectKey", "0"));

        // WEP adds an auth-details characteristic holding the encryption type. The key type and
        // the param name for the key come from the unquoted password. Example: 10 hex digits give
        // EncryptionWEP "1", KeyType "HexKey" and param "HeeMmmQrl39Rxgod".
        if (config.encryption.toUpperCase().equals("WEP")) {
            networkProfileBuilder.addCharacteristic(new CharacteristicBuilder().setType("auth-details").addCharacteristic(new CharacteristicBuilder().setType("encryption-details").addParam(new Param("EncryptionWEP", getWepEncryptionType(password))).build()).build());
            keyDetailsBuilder.addParam(new Param("KeyType", getWepKeyType(password))).addParam(new Param(getWepPassphraseKey(password), password)).addParam(new Param("WepKeyIndex", "1"));
        } else {
            // Every non-WEP PSK type, including ANY with a password, sends the password as
            // PassphraseWPAClear.
            keyDetailsBuilder.addParam(new Param("KeyType", "Passphrase")).addParam(new Param("PassphraseWPAClear", password));
        }
        networkProfileBuilder.addCharacteristic(keyDetailsBuilder.build());
    }

    /**
     * Every action gets the unquoted SSID. Only "add", matched case-sensitively, also gets the
     * security mode, key or EAP details and proxy settings. "Connect" and "Remove" carry only the
     * SSID, and any other action does the same after a verbose log.
     */
    private CharacteristicBuilder buildNetworkProfile(String zebraAction) {
        Logger.debug(TAG, "getNetworkProfileBuilder() called with action = " + zebraAction);

        CharacteristicBuilder networkProfileBuilder = new CharacteristicBuilder().setType("network-profile").addParam(new Param("SSID", config.ssid.replaceAll("^\"|\"$", "")));

        switch (zebraAction) {
            case "add": {
                networkProfileBuilder.addParam(new Param("SecurityMode", getSecurityMode(config.encryption)));

                // Exactly "EAP" with security mode 2 adds WPAMode, which getWpaMode maps to 3,
                // followed by the auth-details characteristic and the authentication param.
                if (config.encryption.equals("EAP") && getSecurityMode(config.encryption).equals("2")) {
                    networkProfileBuilder.addParam(new Param("WPAMode", getWpaMode(config.encryption)));
                    addEapAuthDetails(networkProfileBuilder);
                }

                // PSK covers WPA, WPA2, WPA/WPA2, WEP and ANY with a password. The WPAMode follows
                // the type: for example, WPA2 gives 2, WEP gives 4 and ANY gives 3.
                if (getSecurityMode(config.encryption).equals("1")) {
                    networkProfileBuilder.addParam(new Param("WPAMode", getWpaMode(config.encryption)));
                    addKeyDetails(networkProfileBuilder);
                }

                if (getSecurityMode(config.encryption).equals("0")) {
                    Logger.debug(TAG, "Update OpenMode Params(if any) to networkProfileBuilder = " + networkProfileBuilder);
                }

                // Proxy settings are added on every add, open networks included.
                addProxyDetails(networkProfileBuilder);

                break;
            }

            case "Connect":
            case "Remove": {
                break;
            }

            default: {
                Logger.verbose(TAG, "getNetworkProfileBuilder() : No implementation for action = " + zebraAction);
            }
        }

        return networkProfileBuilder;
    }

    /**
     * A network-profile with only the unquoted SSID, used by the follow-up Connect characteristic
     * to name the profile.
     */
    private Characteristic buildProfileHeader() {
        return new CharacteristicBuilder().setType("network-profile").addParam(new Param("SSID", config.ssid.replaceAll("^\"|\"$", ""))).build();
    }

    /**
     * Nests user-credentials (identity, anonymous identity, password) and the two certificate
     * params inside auth-details. The trailing authentication param is chained on
     * networkProfileBuilder, so it lands on the network-profile, not inside auth-details.
     */
    private void addEapAuthDetails(CharacteristicBuilder networkProfileBuilder) {
        networkProfileBuilder.addCharacteristic(new CharacteristicBuilder().setType("auth-details").addCharacteristic(new CharacteristicBuilder().setType("user-credentials").addParam(new Param("Identity", config.enterpriseIdentity)).addParam(new Param("AnonymousIdentity", config.enterpriseAnonIdent)).addParam(new Param("PasswordClear", config.enterprisePassword)).build()).addParam(new Param("OptionalServerCertificate", serverCertificate)).addParam(new Param("MandatoryClientCertificate", clientCertificate)).build()).addParam(new Param("authentication", getEapAuthenticationMode(config.enterpriseEap, config.enterprisePhase2)));
    }

    /**
     * Builds the second Wi-Fi characteristic with the same schema version, enabling Wi-Fi and
     * issuing NetworkAction Connect for the SSID header.
     */
    private Characteristic buildWifiProfile(String zebraVersion) {
        return new CharacteristicBuilder().setType("Wi-Fi").setVersion(zebraVersion).addCharacteristic(buildWifiAction(true)).addParam(new Param("NetworkAction", "Connect")).addCharacteristic(buildProfileHeader()).build();
    }

    private void addProxyDetails(CharacteristicBuilder networkProfileBuilder) {
        String defaultProxyState = "0";

        networkProfileBuilder.addParam(new Param("UseProxy", getProxyMode(config.proxyState)));
        // UseProxy is written on every add, but proxy-details follows only when proxyState is
        // above 0. State 2 writes the PAC URL through String.valueOf, so a null URL becomes the
        // text "null". Any other positive state writes the host, port and bypass list.
        if (config.proxyState > Integer.parseInt(defaultProxyState)) {
            CharacteristicBuilder zebraProxyDetailsBuilder = new CharacteristicBuilder().setType("proxy-details");
            if (getProxyMode(config.proxyState).equals("3")) {
                zebraProxyDetailsBuilder.addParam(new Param("ProxyPAC", String.valueOf(config.proxyPacUrl)));
            } else {
                // For example, port 8080 and bypass "a.com, b.com" write ProxyPort 8080 and
                // BypassProxy a.com,b.com, because every space is removed.
                zebraProxyDetailsBuilder.addParam(new Param("ProxyHostName", config.proxyAddress)).addParam(new Param("ProxyPort", String.valueOf(config.proxyPort))).addParam(new Param("BypassProxy", config.proxyBypass.replaceAll(" ", "")));
            }

            networkProfileBuilder.addCharacteristic(zebraProxyDetailsBuilder.build());
        }
    }

    /**
     * Uppercases the type before matching. ANY, EAP, WPA and WPA/WPA2 give 3, WPA2 gives 2, WEP
     * gives 4, and anything else gives 1 after a log.
     */
    private String getWpaMode(String encryptionType) {
        Logger.info(TAG, "getZebraWPAMode() called with encryptionType = " + encryptionType);
        String result;

        String MX_WPA_MODE_WEP = "4";
        String MX_WPA_MODE_WPA2 = "2";
        String MX_WPA_MODE_WPA_DOT_1X = "3";
        String MX_WPA_MODE_OPEN = "1";

        switch (encryptionType.toUpperCase()) {
            case "ANY":
            case "EAP":
            case "WPA":
            case "WPA/WPA2": {
                result = MX_WPA_MODE_WPA_DOT_1X;
                break;
            }
            case "WPA2": {
                result = MX_WPA_MODE_WPA2;
                break;
            }
            case "WEP": {
                result = MX_WPA_MODE_WEP;
                break;
            }
            default: {
                Logger.verbose(TAG, "Error in getZebraWPAMode(), (encryptionType) input not valid : " + encryptionType);
                result = MX_WPA_MODE_OPEN;
            }
        }

        return result;
    }

    /**
     * Uppercases the type and returns 0, 1 or 2. ANY checks the raw config.password, which still
     * has its quotes, and picks PSK when XmlUtils.isBlank is false for it, open otherwise. Unknown
     * types log and fall back to open, so no key or EAP details are written.
     */
    private String getSecurityMode(String encryptionType) {
        Logger.info(TAG, "getZebraSecurityMode() called with encryptionType = " + encryptionType);
        String result;

        String MX_SECURITY_MODE_OPEN = "0";
        String MX_SECURITY_MODE_PSK = "1";
        String MX_SECURITY_MODE_EAP = "2";

        switch (encryptionType.toUpperCase()) {
            case "NONE": {
                result = MX_SECURITY_MODE_OPEN;
                break;
            }
            case "EAP": {
                result = MX_SECURITY_MODE_EAP;
                break;
            }
            case "WPA":
            case "WPA2":
            case "WPA/WPA2":
            case "WEP": {
                result = MX_SECURITY_MODE_PSK;
                break;
            }
            case "ANY": {
                boolean isInputPasswordEmpty = XmlUtils.isBlank(config.password);
                result = isInputPasswordEmpty
                        ? MX_SECURITY_MODE_OPEN
                        : MX_SECURITY_MODE_PSK;
                break;
            }
            default: {
                Logger.verbose(TAG, "Error in getZebraSecurityMode(), (encryptionType) input not valid : " + encryptionType);
                result = MX_SECURITY_MODE_OPEN;
            }
        }

        return result;
    }

    /**
     * Decides from the length of the unquoted password only, not its characters. Lengths 5 or 10
     * give 1, 13 or 26 give 2, and 29 or 58 also give 2 after a log. Blank input or any other
     * length keeps 1.
     */
    private String getWepEncryptionType(String inputPassword) {
        String MX_WEP_ENCRYPTION_TYPE_STANDARD = "1";
        String MX_WEP_ENCRYPTION_TYPE_WEP152 = "2";
        String MX_WEP_ENCRYPTION_TYPE_WEP152_2 = MX_WEP_ENCRYPTION_TYPE_WEP152;

        String result = MX_WEP_ENCRYPTION_TYPE_STANDARD;   // In case if wepEncryptionType val is different.

        if (XmlUtils.isBlank(inputPassword)) {
            Logger.verbose(TAG, "getMxWEPEncryptionType() : inputPassword is empty or Null.");
        } else {
            int inputPasswordLength = inputPassword.length();

            switch (inputPasswordLength) {
                case 5:
                case 10: {
                    result = MX_WEP_ENCRYPTION_TYPE_STANDARD;
                    break;
                }
                case 13:
                case 26: {
                    result = MX_WEP_ENCRYPTION_TYPE_WEP152;
                    break;
                }
                case 29:
                case 58: {
                    // Not Supported by Zebra as of now
                    Logger.verbose(TAG, "Zebra does not support 152 bits and 256 bits of WEP key. So returning the nearest val (wepEncryptionType = 2) for such cases.");
                    result = MX_WEP_ENCRYPTION_TYPE_WEP152_2;
                    break;
                }
                default: {
                    Logger.info(TAG, "getMxWEPEncryptionType() : inputPassword length is not correct, returning default wepEncryptionType.");
                    result = MX_WEP_ENCRYPTION_TYPE_STANDARD;   // Default
                }
            }
        }

        return result;
    }

    private String getWepKeyType(String inputPassword) {
        String MX_KEY_TYPE_ASCII_ZEBRA = "Passphrase";
        String MX_KEY_TYPE_HEX_ZEBRA = "HexKey";

        String result = MX_KEY_TYPE_ASCII_ZEBRA;   // In case if keyType val is different.

        if (XmlUtils.isBlank(inputPassword)) {
            Logger.verbose(TAG, "getMxWEPKeyType() : inputPassword is empty or Null.");
        } else {

            // Regex: ASCII
            String regexAscii = "^[\\x00-\\x7F]{5}$|^[\\x00-\\x7F]{13}$|^[\\x00-\\x7F]{29}$";

            // Regex: Hexadecimal
            String regexHexa = "^[A-Fa-f0-9]{10}$|^[A-Fa-f0-9]{26}$|^[A-Fa-f0-9]{58}$";

            // ASCII is tested first, and the two patterns allow different lengths: 5, 13 or 29 for
            // ASCII, and 10, 26 or 58 for hex. So a 10-digit key such as 0123456789 fails ASCII
            // and is classed HexKey, while any 13-character key is Passphrase even if it is all
            // hex digits. Blank input or any other length returns Passphrase.
            if (inputPassword.matches(regexAscii)) {
                result = MX_KEY_TYPE_ASCII_ZEBRA;

            } else if (inputPassword.matches(regexHexa)) {
                result = MX_KEY_TYPE_HEX_ZEBRA;

            } else {
                Logger.verbose(TAG, "input Password does not match ASCII or HEX type. Returning default in such case : " + MX_KEY_TYPE_ASCII_ZEBRA);
            }
        }

        return result;
    }

    /**
     * Returns PassphraseWEPClear unless getWepKeyType says HexKey. In that case the hex length
     * picks between two names, and lengths 26 and 58 share one.
     */
    private String getWepPassphraseKey(String inputPassword) {
        String MX_ASCII_PASSPHRASE_WEP_CLEAR = "PassphraseWEPClear";
        String MX_HEX_PASSPHRASE_WEP_40_CLEAR = "HeeMmmQrl39Rxgod";
        String MX_HEX_PASSPHRASE_WEP_104_CLEAR = "HepDqcInt508Fbcwq";

        String result = MX_ASCII_PASSPHRASE_WEP_CLEAR;  // Default value if condition is not met.

        if (XmlUtils.isBlank(inputPassword)) {
            Logger.verbose(TAG, "getMxWEPPassPhraseKey() : inputPassword is empty or Null.");
        } else {
            int inputPasswordLength = inputPassword.length();
            // Repeats the key-type check on the same password, so the chosen name agrees with the
            // KeyType param written beside it.
            String wepKeyType = getWepKeyType(inputPassword);

            if ("HexKey".equals(wepKeyType)) {
                switch (inputPasswordLength) {
                    case 10: {
                        result = MX_HEX_PASSPHRASE_WEP_40_CLEAR;
                        break;
                    }
                    case 26: {
                        result = MX_HEX_PASSPHRASE_WEP_104_CLEAR;
                        break;
                    }
                    case 58: {  // Not Supported yet by Zebra.
                        Logger.verbose(TAG, "Zebra does not support 152 bits and 256 bits of WEP key. So returning the nearest val (MX_HEX_PASSPHRASE_WEP_104_CLEAR) for such cases.");
                        result = MX_HEX_PASSPHRASE_WEP_104_CLEAR;
                        break;
                    }
                    default: {
                        result = MX_HEX_PASSPHRASE_WEP_40_CLEAR;
                        Logger.verbose(TAG, "input Password does not match supported length standards. " + "Returning default for WEP with HEX in such case : " + MX_HEX_PASSPHRASE_WEP_40_CLEAR);
                    }
                }
            }
        }
        return result;
    }

    /**
     * All listed cases fall into default. A null tfaType throws NullPointerException, as any
     * switch on a null String does.
     */
    private String getTlsAuthenticationMode(String tfaType) {
        Logger.info(TAG, "getTlsAuthenticationMode() called with tfaType = " + tfaType);
        String result;

        String ZEBRA_EAP_TLS_AUTHENTICATION_NONE = "1";

        // Every phase-2 value maps to the same TLS mode.
        switch (tfaType) {
            case "None":
            case "PAP":
            case "MSCHAP":
            case "MSCHAPV2":
            case "GTC":
            case "":
            default: {
                result = ZEBRA_EAP_TLS_AUTHENTICATION_NONE;
            }
        }

        return result;
    }

    /**
     * Case-sensitive: MSCHAP gives 6 and PAP gives 8, while every other value, including GTC, None
     * and empty, gives 7.
     */
    private String getTtlsAuthenticationMode(String tfaType) {
        Logger.info(TAG, "getTtlsAuthenticationMode() called with tfaType = " + tfaType);
        String result;

        String ZEBRA_EAP_TTLS_AUTHENTICATION_PAP = "8";
        String ZEBRA_EAP_TTLS_AUTHENTICATION_MSCHAPV1 = "6";
        String ZEBRA_EAP_TTLS_AUTHENTICATION_MSCHAPV2 = "7";

        switch (tfaType) {
            case "MSCHAP": {
                result = ZEBRA_EAP_TTLS_AUTHENTICATION_MSCHAPV1;
                break;
            }
            case "PAP": {
                result = ZEBRA_EAP_TTLS_AUTHENTICATION_PAP;
                break;
            }
            case "GTC":
            case "MSCHAPV2":
            case "None":
            case "":
            default: {
                result = ZEBRA_EAP_TTLS_AUTHENTICATION_MSCHAPV2;
            }
        }

        return result;
    }

    /**
     * Case-sensitive: only the exact value GTC gives 10, and any other spelling, such as gtc,
     * gives 2.
     */
    private String getPeapAuthenticationMode(String tfaType) {
        Logger.info(TAG, "getPeapAuthenticationMode() called with tfaType = " + tfaType);
        String result;

        String ZEBRA_EAP_PEAP_AUTHENTICATION_GTC = "10";
        String ZEBRA_EAP_PEAP_AUTHENTICATION_MSCHAPV2 = "2";

        switch (tfaType) {
            case "GTC": {
                result = ZEBRA_EAP_PEAP_AUTHENTICATION_GTC; // 10
                break;
            }
            case "MSCHAPV2":
            case "None":
            case "":
            case "PAP":
            case "MSCHAP":
            default: {
                result = ZEBRA_EAP_PEAP_AUTHENTICATION_MSCHAPV2; // 2
            }
        }

        return result;
    }

    /**
     * Builds a fresh ProvisioningDocBuilder on each call and does not change the fields. With
     * "add" and makeActive true, the document holds two Wi-Fi characteristics, both using the
     * version from getSchemaVersion.
     */
    public String getXmlForWifiProfiles(String zebraAction) {
        Logger.debug(TAG, "getXmlForWifiProfiles() called with action = " + zebraAction);
        String zebraVersion = getSchemaVersion();

        ProvisioningDocBuilder provisioningDocBuilder = new ProvisioningDocBuilder();
        CharacteristicBuilder wifiBuilder = new CharacteristicBuilder().setType("Wi-Fi").setVersion(zebraVersion);
        wifiBuilder.addCharacteristic(buildWifiAction(true)).addParam(new Param("NetworkAction", zebraAction)).addCharacteristic(buildNetworkProfile(zebraAction).build());
        provisioningDocBuilder.addCharacteristic(wifiBuilder.build());

        // Appended after the first Wi-Fi characteristic, so in the document the add comes before
        // the Connect.
        if (config.makeActive && zebraAction.equals("add")) {
            provisioningDocBuilder.addCharacteristic(buildWifiProfile(zebraVersion));
        }

        return XmlUtils.toXmlString(provisioningDocBuilder);
    }
}
