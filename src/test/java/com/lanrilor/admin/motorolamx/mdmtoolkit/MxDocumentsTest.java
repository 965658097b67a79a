/*
 * Checks the MX document helpers without a device. ResultParser turns answers into result bundles
 * and fetched values, XmlUtil compares documents and pulls out parm values, and WapDocBuilder with
 * its inner CharacteristicBuilder assembles wap-provisioningdoc XML. Logger masks named parm
 * values, and MxXmlBuilder turns a WifiProfileConfig into a wifi profile document. Most tests
 * build a document or an answer string, then assert either on the exact text or on a single parm
 * read back through XmlUtil.extractValue via the value helper. SENT is the shared reference
 * document for the parsing, verifying and comparison tests.
 */
package com.lanrilor.admin.motorolamx.mdmtoolkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.support.v4.util.Pair;
import android.util.Log;

import com.lanrilor.admin.common.Logger;
import com.lanrilor.admin.motorolamx.xml.MxXmlBuilder;
import com.lanrilor.admin.motorolamx.xml.WifiProfileConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The rules that the setting jobs rest on: building, comparing and reading MX documents. */
@RunWith(RobolectricTestRunner.class)
public class MxDocumentsTest {
    /**
     * A Clock characteristic with a version attribute and two parms. Later tests use it as the
     * sent document and show that the version attribute is ignored when comparing.
     */
    private static final String SENT = "<wap-provisioningdoc><characteristic type=\"Clock\" version=\"4.2\">"
            + "<parm name=\"TimeZone\" value=\"UTC\"/><parm name=\"AutoTime\" value=\"false\"/></characteristic></wap-provisioningdoc>";

    @Test
    public void errorsAreCollectedIntoTheReason() {
        // Each error element becomes its tag, then its type or name, "=" and its desc, then " ; ".
        // The characteristic-error and its nested parm-error are wrapped in angle brackets and
        // followed by a newline, and the query errors come after that.
        Bundle result = ResultParser.parseErrors("<wap-provisioningdoc><characteristic-error type=\"Clock\" desc=\"bad\">"
                + "<parm-error name=\"TimeZone\" desc=\"unknown zone\"/></characteristic-error>"
                + "<characteristic-query-error type=\"X\" desc=\"none\"/><parm-query-error name=\"Y\" desc=\"no\"/></wap-provisioningdoc>");

        assertFalse(result.getBoolean("Result"));
        assertEquals(1, result.getInt("ReturnCode"));
        assertEquals("<characteristic-error Clock=bad ; parm-error TimeZone=unknown zone ; >\n"
                + "characteristic-query-error X=none ; parm-query-error Y=no ; ", result.getString("Reason"));

        // A document with no error elements yields Result true and ReturnCode 0.
        Bundle ok = ResultParser.parseErrors(SENT);
        assertTrue(ok.getBoolean("Result"));
        assertEquals(0, ok.getInt("ReturnCode"));
    }

    @Test
    public void verifyingNeedsAnEquivalentAnswer() {
        // A ConfigParameter pairs a characteristic type with a parm name.
        XmlUtil.ConfigParameter timeZone = new XmlUtil.ConfigParameter("Clock", "TimeZone");
        // The answer has no version, a different attribute order and added whitespace, yet it
        // still verifies as equivalent.
        String answer = "<wap-provisioningdoc>\n  <characteristic type=\"Clock\">\n    <parm value=\"UTC\" name=\"TimeZone\"/>\n"
                + "    <parm name=\"AutoTime\" value=\"false\"/>\n  </characteristic>\n</wap-provisioningdoc>";

        assertTrue(ResultParser.verifyParms(SENT, answer, timeZone));
        // A changed value, a null answer and a string that is not XML all fail verification.
        assertFalse(ResultParser.verifyParms(SENT, answer.replace("UTC", "GMT"), timeZone));
        assertFalse(ResultParser.verifyParms(SENT, null, timeZone));
        assertFalse(ResultParser.verifyParms(SENT, "not xml", timeZone));
    }

    @Test
    public void parmValuesAreFetchedFromTheAnswer() {
        String answer = "<wap-provisioningdoc><characteristic type=\"MX\"><parm name=\"Version\" value=\"9.1.2.0\"/>"
                + "<parm name=\"VERSION\" value=\"last\"/></characteristic></wap-provisioningdoc>";

        // With several parameters, the first one found wins: Missing is skipped and Version yields
        // 9.1.2.0. If none is found, or the answer is empty, the result is null.
        assertEquals("9.1.2.0", ResultParser.fetchParmValue("", answer,
                new XmlUtil.ConfigParameter("MX", "Missing"), new XmlUtil.ConfigParameter("MX", "Version")));
        assertNull(ResultParser.fetchParmValue("", answer, new XmlUtil.ConfigParameter("MX", "Missing")));
        assertNull(ResultParser.fetchParmValue("", "", new XmlUtil.ConfigParameter("MX", "Version")));
        // getParmValue matches the name ignoring case and returns the last match, so "version"
        // hits both Version and VERSION and "last" wins. A missing name or null XML gives "", not
        // null.
        assertEquals("last", ResultParser.getParmValue(answer, "version"));
        assertEquals("", ResultParser.getParmValue(answer, "Other"));
        assertEquals("", ResultParser.getParmValue(null, "Version"));

        // Lowering the level to DEBUG lets every log line be captured. The value must still be
        // returned, but no captured message may contain it.
        Logger.setMinLevel(Log.DEBUG);
        String secret = "<wap-provisioningdoc><characteristic type=\"cert-details\">"
                + "<parm name=\"PrivateKeyPassword\" value=\"pw-secret-2\"/></characteristic></wap-provisioningdoc>";
        assertEquals("pw-secret-2", ResultParser.fetchParmValue("", secret,
                new XmlUtil.ConfigParameter("cert-details", "PrivateKeyPassword")));
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains("pw-secret-2"));
        }
    }

    @Test
    public void equivalenceIgnoresVersionsAndWhitespaceButNotValues() {
        // Equivalence ignores the version attribute and whitespace between elements, but a changed
        // parm value makes the documents differ, and null never matches.
        assertTrue(XmlUtil.xmlEquals(SENT, SENT.replace(" version=\"4.2\"", "").replace("><", ">\n  <")));
        assertFalse(XmlUtil.xmlEquals(SENT, SENT.replace("false", "true")));
        assertFalse(XmlUtil.xmlEquals(SENT, null));
        // extractValue matches the parm name ignoring case, so "autotime" finds AutoTime. A parm
        // that is absent gives null.
        assertEquals("false", XmlUtil.extractValue(SENT, new XmlUtil.ConfigParameter("Clock", "autotime")));
        assertNull(XmlUtil.extractValue(SENT, new XmlUtil.ConfigParameter("Clock", "Date")));
    }

    @Test
    public void wapDocumentsEscapeValuesNestChildrenAndQuery() {
        // CharacteristicBuilder is an inner class, so each one is created through its
        // WapDocBuilder with doc.new.
        WapDocBuilder<Object> doc = new WapDocBuilder<>();
        WapDocBuilder<Object>.CharacteristicBuilder<Object> inner = doc.new CharacteristicBuilder<Object>();
        // All five XML special characters in a parm value come out as entities, as the expected
        // text shows.
        inner.addCharacteristic("Inner", new Pair<>("Key", "a<b&\"c'd>"));
        WapDocBuilder<Object>.CharacteristicBuilder<Object> outer = doc.new CharacteristicBuilder<Object>();
        // In a CharacteristicBuilder, only Pair entries become parms, and the plain string
        // "dropped" is left out of the output.
        outer.addCharacteristicWithChildren("Outer", new Object[]{new Pair<>("Mode", "1"), "dropped"}, inner);
        // At the document level, a plain String becomes a parm-query, a Pair becomes a parm, and
        // the Integer 5 is left out. Children are nested after the parms.
        doc.addCharacteristicWithChildren("Top", "4.2", new Object[]{new Pair<>("Action", "1"), "Version", 5}, outer);

        assertEquals("<wap-provisioningdoc><characteristic type=\"Top\" version=\"4.2\"><parm name=\"Action\" value=\"1\"/>"
                + "<parm-query name=\"Version\"/><characteristic type=\"Outer\"><parm name=\"Mode\" value=\"1\"/>"
                + "<characteristic type=\"Inner\"><parm name=\"Key\" value=\"a&lt;b&amp;&quot;c&apos;d&gt;\"/></characteristic>"
                + "</characteristic></characteristic></wap-provisioningdoc>", doc.toString());

        WapDocBuilder<Object>.CharacteristicBuilder<Object> query = doc.new CharacteristicBuilder<Object>();
        // A characteristic-query element wraps its Pair as an ordinary parm.
        query.addCharacteristicQuery("InstallKey", new Pair<>("InstallKeyAction", "1"));
        WapDocBuilder<Object>.CharacteristicBuilder<Object> document = doc.new CharacteristicBuilder<Object>();
        // addDocumentCharacteristic with a null version wraps the child in its own
        // wap-provisioningdoc and writes no version attribute.
        document.addDocumentCharacteristic("EncryptMgr", null, query);
        assertEquals("<wap-provisioningdoc><characteristic type=\"EncryptMgr\"><characteristic-query type=\"InstallKey\">"
                + "<parm name=\"InstallKeyAction\" value=\"1\"/></characteristic-query></characteristic></wap-provisioningdoc>",
                document.toString());
    }

    @Test
    public void characteristicsAddedOneAfterAnotherStaySiblings() {
        WapDocBuilder<Object> doc = new WapDocBuilder<>();
        WapDocBuilder<Object>.CharacteristicBuilder<Object> first = doc.new CharacteristicBuilder<Object>();
        first.addCharacteristic("A", new Pair<>("a", "1"));
        WapDocBuilder<Object>.CharacteristicBuilder<Object> second = doc.new CharacteristicBuilder<Object>();
        second.addCharacteristic("B", new Pair<>("b", "2"));
        second.addCharacteristic("C", new Pair<>("c", "3"));
        WapDocBuilder<Object>.CharacteristicBuilder<Object> parent = doc.new CharacteristicBuilder<Object>();
        // Children are emitted in argument order as siblings. A builder that was given two
        // characteristics, as second was, contributes both B and C.
        parent.addCharacteristicWithChildren("P", null, first, second);
        assertEquals("<characteristic type=\"P\"><characteristic type=\"A\"><parm name=\"a\" value=\"1\"/></characteristic>"
                + "<characteristic type=\"B\"><parm name=\"b\" value=\"2\"/></characteristic>"
                + "<characteristic type=\"C\"><parm name=\"c\" value=\"3\"/></characteristic></characteristic>", parent.toString());

        // Each document-level call appends a whole new wap-provisioningdoc to the same builder, so
        // toString returns three documents joined together. A null parm array emits no parms.
        doc.addCharacteristic("X", "1", new Pair<>("x", "1"));
        doc.addCharacteristic("Y", "1", new Pair<>("y", "2"), "q");
        doc.addCharacteristicWithChildren("Z", "1", null, first);
        assertEquals("<wap-provisioningdoc><characteristic type=\"X\" version=\"1\"><parm name=\"x\" value=\"1\"/></characteristic></wap-provisioningdoc>"
                + "<wap-provisioningdoc><characteristic type=\"Y\" version=\"1\"><parm name=\"y\" value=\"2\"/><parm-query name=\"q\"/></characteristic></wap-provisioningdoc>"
                + "<wap-provisioningdoc><characteristic type=\"Z\" version=\"1\"><characteristic type=\"A\"><parm name=\"a\" value=\"1\"/></characteristic>"
                + "</characteristic></wap-provisioningdoc>", doc.toString());
    }

    @Test
    public void sensitiveValuesAreMasked() {
        // Only the named parms have their value replaced, in the form shown below. With no names
        // the text is unchanged, and null input returns null.
        String xml = "<parm name=\"SSID\" value=\"Office\"/>\n<parm name=\"PassphraseWPAClear\" value=\"s3cret\"/>";

        assertEquals("<parm name=\"SSID\" value=\"Office\"/>\n<parm name=\"PassphraseWPAClear\" value = ****** />",
                Logger.maskSensitive(xml, "PassphraseWPAClear", "PrivateKeyPassword"));
        assertEquals(xml, Logger.maskSensitive(xml));
        assertNull(Logger.maskSensitive(null, "PassphraseWPAClear"));
    }

    private static WifiProfileConfig wifi(String encryption, String password) {
        WifiProfileConfig config = new WifiProfileConfig();
        // The SSID is given in quotes, and the Remove case shows the builder writes it as Net
        // without them.
        config.ssid = "\"Net\"";
        config.encryption = encryption;
        config.password = password;
        return config;
    }

    private static String value(String xml, String parm) {
        return XmlUtil.extractValue(xml, new XmlUtil.ConfigParameter("", parm));
    }

    @Test
    public void openAndWpaProfiles() {
        // An open network gives SecurityMode 0, no WPAMode, UseProxy 0 and schema version 4.2.
        String open = new MxXmlBuilder(wifi("NONE", ""), null, null).getXmlForWifiProfiles("add");
        assertEquals("0", value(open, "SecurityMode"));
        assertNull(value(open, "WPAMode"));
        assertEquals("0", value(open, "UseProxy"));
        assertTrue(open.contains("version=\"4.2\""));

        // ANY maps to SecurityMode 1 and WPAMode 3, and the quotes around the password are
        // stripped.
        String any = new MxXmlBuilder(wifi("ANY", "\"pass1234\""), null, null).getXmlForWifiProfiles("add");
        assertEquals("1", value(any, "SecurityMode"));
        assertEquals("3", value(any, "WPAMode"));
        assertEquals("pass1234", value(any, "PassphraseWPAClear"));

        // The Remove action keeps the SSID but writes no security parms.
        String remove = new MxXmlBuilder(wifi("WPA2", "pass1234"), null, null).getXmlForWifiProfiles("Remove");
        assertEquals("Net", value(remove, "SSID"));
        assertNull(value(remove, "SecurityMode"));
    }

    @Test
    public void wepKeysFollowTheirTypeAndLength() {
        // WEP always gives WPAMode 4 here. A 10-digit hex key gives EncryptionWEP 1 and HexKey,
        // with the key stored under the parm name as written.
        String hex40 = new MxXmlBuilder(wifi("WEP", "0123456789"), null, null).getXmlForWifiProfiles("add");
        assertEquals("4", value(hex40, "WPAMode"));
        assertEquals("1", value(hex40, "EncryptionWEP"));
        assertEquals("HexKey", value(hex40, "KeyType"));
        assertEquals("0123456789", value(hex40, "HefTutRnn33Tqrrr"));

        // Lowercase "wep" is accepted too. A 26-digit hex key gives EncryptionWEP 2.
        String hex104 = new MxXmlBuilder(wifi("wep", "0123456789abcdef0123456789"), null, null).getXmlForWifiProfiles("add");
        assertEquals("2", value(hex104, "EncryptionWEP"));
        assertEquals("0123456789abcdef0123456789", value(hex104, "HeqCvlFhx772Qcpne"));

        // A 13-character non-hex key gives EncryptionWEP 2 and is stored as a Passphrase. A
        // 7-character key falls back to EncryptionWEP 1, still as a Passphrase.
        String ascii = new MxXmlBuilder(wifi("WEP", "abcdefghijklm"), null, null).getXmlForWifiProfiles("add");
        assertEquals("2", value(ascii, "EncryptionWEP"));
        assertEquals("Passphrase", value(ascii, "KeyType"));
        assertEquals("abcdefghijklm", value(ascii, "PassphraseWEPClear"));

        String odd = new MxXmlBuilder(wifi("WEP", "abcdefg"), null, null).getXmlForWifiProfiles("add");
        assertEquals("1", value(odd, "EncryptionWEP"));
        assertEquals("Passphrase", value(odd, "KeyType"));
    }

    private static String eap(String eap, String phase2) {
        WifiProfileConfig config = wifi("EAP", "");
        config.enterpriseEap = eap;
        config.enterprisePhase2 = phase2;
        config.enterpriseIdentity = "user";
        config.enterprisePassword = "pw";
        // The client certificate name is the second constructor argument and the CA name the
        // third. The assertions below show where each one lands.
        return new MxXmlBuilder(config, "client.pem", "ca.pem").getXmlForWifiProfiles("add");
    }

    @Test
    public void eapProfilesCarryCredentialsAndAuthentication() {
        // TLS gives SecurityMode 2, WPAMode 3 and authentication 1, with the CA certificate as the
        // optional server certificate and the client certificate as the mandatory one.
        String tls = eap("TLS", "GTC");
        assertEquals("2", value(tls, "SecurityMode"));
        assertEquals("3", value(tls, "WPAMode"));
        assertEquals("1", value(tls, "authentication"));
        assertEquals("user", value(tls, "Identity"));
        assertEquals("pw", value(tls, "PasswordClear"));
        assertEquals("ca.pem", value(tls, "OptionalServerCertificate"));
        assertEquals("client.pem", value(tls, "MandatoryClientCertificate"));

        // The authentication code depends on both the EAP type and phase 2, and case matters: TTLS
        // with "MSCHAP" gives 6 but with "mschap" gives 7. LEAP writes no authentication parm.
        assertEquals("6", value(eap("TTLS", "MSCHAP"), "authentication"));
        assertEquals("8", value(eap("TTLS", "PAP"), "authentication"));
        assertEquals("7", value(eap("TTLS", "mschap"), "authentication"));
        assertEquals("10", value(eap("PEAP", "GTC"), "authentication"));
        assertEquals("2", value(eap("PEAP", "PAP"), "authentication"));
        assertNull(value(eap("LEAP", "PAP"), "authentication"));
    }

    @Test
    public void proxyStatesSetTheProxyDetailsAndSchema() {
        WifiProfileConfig pac = wifi("NONE", "");
        // Proxy state 2 selects a PAC file: UseProxy 3, the PAC URL written, and schema version
        // 4.5 instead of 4.2.
        pac.proxyState = 2;
        pac.proxyPacUrl = "http://proxy.lan/wpad.dat";
        String pacXml = new MxXmlBuilder(pac, null, null).getXmlForWifiProfiles("add");
        assertEquals("3", value(pacXml, "UseProxy"));
        assertEquals("http://proxy.lan/wpad.dat", value(pacXml, "ProxyPAC"));
        assertTrue(pacXml.contains("version=\"4.5\""));

        WifiProfileConfig unknown = wifi("NONE", "");
        // An unrecognised state such as 5 leaves UseProxy at 0 and the schema at 4.2, yet the
        // assertions below show the port 8080 is still written.
        unknown.proxyState = 5;
        unknown.proxyAddress = "proxy.lan";
        unknown.proxyPort = 8080;
        String unknownXml = new MxXmlBuilder(unknown, null, null).getXmlForWifiProfiles("add");
        assertEquals("0", value(unknownXml, "UseProxy"));
        assertEquals("8080", value(unknownXml, "ProxyPort"));
        assertTrue(unknownXml.contains("version=\"4.2\""));
    }
}
