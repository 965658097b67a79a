/*
 * Drives the service's setting calls over the bound AIDL interface and checks where each one
 * lands: either in Android settings read back through the content resolver, or in the values MX
 * received, read with mx.value(section, key). Every test starts by calling bind with an MX
 * version, which builds a fresh DeviceHarness, keeps its MX framework in the mx field and binds
 * the service. harness and mx are only valid after that call, and a test that rebinds with another
 * version has to replace them both. Where a call must not reach MX at all, the size of mx.received
 * before and after shows it. The boolean, int and Bundle results are checked alongside the
 * recorded values.
 */
package com.lanrilor.admin.motorolamx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import standin.MxFrameworkStandIn;
import standin.StandInDevice;

/** Jobs 10 to 19: the service's setting calls, through MX where they go through MX. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
    /**
     * The agent's package, used to build the notification listener component at the end.
     */
    private static final String AGENT = "com.lanrilor.androidagent";

    /**
     * Set by bind and replaced on each rebind; null before the first bind.
     */
    private DeviceHarness harness;
    private MxFrameworkStandIn mx;

    /**
     * Order matters here: the harness has to exist before its mx is read and the service is bound,
     * and mx has to follow every new harness.
     */
    private IMotorolaMXAdminService bind(String mxVersion) {
        harness = new DeviceHarness(mxVersion, false);
        mx = harness.device.mx;
        return harness.bind();
    }

    /**
     * The resolver of the current harness's application, so settings are read from the same state
     * the service wrote to.
     */
    private ContentResolver resolver() {
        return harness.app.getContentResolver();
    }

    /**
     * The service expects the map under packagesMap; HashMap is Serializable, so it survives being
     * marshalled across the binder.
     */
    private static Bundle packagesMap(HashMap<String, Boolean> map) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("packagesMap", map);
        return bundle;
    }

    @Test
    public void accessListsAreSetThroughAccessManager() throws Exception {
        IMotorolaMXAdminService agent = bind("9.3.1.0");
        // Only com.lanrilor.rm.agent is installed; the cloud package in the map is not installed
        // and is marked false.
        StandInDevice.installPackage(harness.app, "com.lanrilor.rm.agent");
        HashMap<String, Boolean> rm = new HashMap<>();
        rm.put("com.lanrilor.rm.agent", true);
        rm.put("com.lanrilor.rm.agent.cloud", false);

        assertTrue(agent.whitelistAppPackages(new String[]{"a.one", "b.two"}, "10"));
        // The packages are joined with commas in the order given, and the mode string is passed on
        // unchanged.
        assertEquals("a.one,b.two", mx.value("AccessMgr", "AddPackageNames"));
        assertEquals("10", mx.value("AccessMgr", "OperationMode"));

        assertTrue(agent.removeFromWhitelist(true, new String[]{"a.one"}));
        // Only the package named in the removal is sent for deletion.
        assertEquals("a.one", mx.value("AccessMgr", "DeletePackageNames"));

        assertTrue(agent.allowServiceAccess(packagesMap(rm)).getBoolean("Result"));
        assertEquals("com.zebra.eventinjectionservice", mx.value("AccessMgr", "ServiceIdentifier"));
        // The event-injection request names the installed package as its caller.
        assertEquals("com.lanrilor.rm.agent", mx.value("AccessMgr", "CallerPackageName"));

        assertEquals(6, agent.allowServiceAccessV2(packagesMap(rm)));
        assertEquals("com.zebra.remotetroubleshootingservice", mx.value("AccessMgr", "ServiceIdentifier"));

        assertEquals(0, agent.whitelistRMPackagesForPermissionAccess(packagesMap(rm)));
    }

    @Test
    public void serviceAccessFollowsTheMxVersion() throws Exception {
        IMotorolaMXAdminService agent = bind("10.1.0.0");
        // Here only the cloud package is installed, and it is the one marked true.
        StandInDevice.installPackage(harness.app, "com.lanrilor.rm.agent.cloud");
        HashMap<String, Boolean> rm = new HashMap<>();
        rm.put("com.lanrilor.rm.agent.cloud", true);

        assertEquals(1, agent.whitelistRMPackagesForPermissionAccess(packagesMap(rm)));
        assertEquals("android.permission.SYSTEM_ALERT_WINDOW", mx.value("AccessMgr", "PermissionAccessPermissionName"));
        assertEquals("com.lanrilor.rm.agent.cloud", mx.value("AccessMgr", "PermissionAccessPackageName"));

        harness = new DeviceHarness("9.2.0.0", false);
        mx = harness.device.mx;
        agent = harness.bind();
        assertEquals(4, agent.allowServiceAccessV2(packagesMap(rm)));
    }

    @Test
    public void anEmptyPackagesMapIsAnsweredWithoutMx() throws Exception {
        IMotorolaMXAdminService agent = bind("9.3.0.0");
        // Takes the number of requests MX has received so far, to compare after the calls.
        int received = mx.received.size();

        // Each call with an empty map gives its empty answer, 0 or an empty Bundle, and the final
        // check shows that MX received nothing new.
        assertEquals(0, agent.allowServiceAccessV2(packagesMap(new HashMap<>())));
        assertTrue(agent.allowServiceAccess(packagesMap(new HashMap<>())).isEmpty());
        assertEquals(0, agent.whitelistRMPackagesForPermissionAccess(packagesMap(new HashMap<>())));
        assertEquals(received, mx.received.size());
    }

    @Test
    public void dateAndTimeAreSetAutomaticallyOrByHand() throws Exception {
        IMotorolaMXAdminService agent = bind("9.1.2.0");

        // Automatic time with an NTP server sets AutoTime and AutoTimeZone to true, and "24"
        // becomes MilitaryTime "1".
        assertTrue(agent.setDateAndTime("p", true, "pool.ntp.example", "", "", 0L, "24", "DD/MM/YYYY"));
        assertEquals("true", mx.value("Clock", "AutoTime"));
        assertEquals("true", mx.value("Clock", "AutoTimeZone"));
        assertEquals("1", mx.value("Clock", "MilitaryTime"));
        assertEquals("pool.ntp.example", mx.value("AutoTimeDetails", "NTPServer"));
        // The date pattern is rewritten into Android's form: "DD/MM/YYYY" becomes "dd-MM-yyyy",
        // with the day and year letters lowercased and slashes turned into dashes.
        assertEquals("dd-MM-yyyy", Settings.System.getString(resolver(), "date_format"));

        // A null NTP server is still accepted; "12" becomes "2", and "MM/DD/YYYY" becomes
        // "MM-dd-yyyy".
        assertTrue(agent.setDateAndTime("p", true, null, "", "", 0L, "12", "MM/DD/YYYY"));
        assertEquals("2", mx.value("Clock", "MilitaryTime"));
        assertEquals("MM-dd-yyyy", Settings.System.getString(resolver(), "date_format"));

        long timestamp = 1700000000000L;
        // Manual time: the timestamp is in milliseconds since the epoch and the zone is named
        // explicitly.
        assertTrue(agent.setDateAndTime("p", false, null, "", "Europe/Berlin", timestamp, "24", "YYYY/MM/DD"));
        assertEquals("false", mx.value("Clock", "AutoTime"));
        assertEquals("false", mx.value("Clock", "AutoTimeZone"));
        // The expected strings are built with SimpleDateFormat in the JVM's default zone, so the
        // check requires the service to format the timestamp in that same zone rather than in
        // Europe/Berlin.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date(timestamp)), mx.value("Clock", "Date"));
        assertEquals(new SimpleDateFormat("HH:mm:ss").format(new Date(timestamp)), mx.value("Clock", "Time"));
        assertEquals("Europe/Berlin", mx.value("Clock", "TimeZone"));

        // setTimeZone on its own replaces the zone that the previous call set.
        assertTrue(agent.setTimeZone("p", "America/Chicago"));
        assertEquals("America/Chicago", mx.value("Clock", "TimeZone"));
    }

    @Test
    public void displaySettingsAreWrittenAndTimeoutsSentInSeconds() throws Exception {
        IMotorolaMXAdminService agent = bind("9.1.2.0");

        assertTrue(agent.enableAutoRotateScreen("p", true));
        assertEquals(1, Settings.System.getInt(resolver(), Settings.System.ACCELEROMETER_ROTATION));
        assertTrue(agent.enableStayAwake("p", true));
        // 7 is the sum of Android's BatteryManager plug flags for AC (1), USB (2) and wireless
        // (4), so the screen stays on with any kind of charger.
        assertEquals(7, Settings.Global.getInt(resolver(), Settings.Global.STAY_ON_WHILE_PLUGGED_IN));
        assertTrue(agent.setDisplayBrightness("p", 50));
        // 50 becomes 128: half of the 0 to 255 brightness range is 127.5, rounded up.
        assertEquals(128, Settings.System.getInt(resolver(), "screen_brightness"));
        // Manual mode is expected as well, so that automatic brightness does not override the
        // written value.
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL,
                Settings.System.getInt(resolver(), Settings.System.SCREEN_BRIGHTNESS_MODE));

        // 90000 ms is sent to MX as 90 seconds.
        assertTrue(agent.setSleepTime("p", 90000L));
        assertEquals("90", mx.value("DisplayMgr", "TimeoutInterval"));
        assertTrue(agent.allowScreenCapture(false));
        assertEquals("2", mx.value("DisplayMgr", "ScreenShotUsage"));
    }

    @Test
    public void soundSettingsAndTheVolumeProfile() throws Exception {
        IMotorolaMXAdminService agent = bind("9.1.2.0");

        assertTrue(agent.setScreenLockSounds("p", false));
        // These four sound settings are written straight into Android's System settings as 0 or 1,
        // without MX.
        assertEquals(0, Settings.System.getInt(resolver(), "lockscreen_sounds_enabled"));
        assertTrue(agent.setTouchSound("p", true));
        assertEquals(1, Settings.System.getInt(resolver(), "sound_effects_enabled"));
        assertTrue(agent.setVibrateOnTouch("p", true));
        assertEquals(1, Settings.System.getInt(resolver(), Settings.System.HAPTIC_FEEDBACK_ENABLED));
        assertTrue(agent.setdialpadTouchtones("p", false));
        assertEquals(0, Settings.System.getInt(resolver(), "dtmf_tone"));

        // The call builds a profile named "Default" with a level string for each audio stream, and
        // then makes it the current profile.
        assertTrue(agent.setVolumeProfile(4, 8, 3));
        assertEquals("Default", mx.value("UIProfile", "ProfileName"));
        assertEquals("Voice call", mx.value("UIProfile-streamconfig", "STREAM_VOICECALL_Label"));
        // Each level string holds three comma-separated numbers, compared exactly as MX received
        // them.
        assertEquals("0,15,7", mx.value("UIProfile-streamconfig", "STREAM_MUSIC_SPK_LEVEL"));
        assertEquals("0,7,3", mx.value("UIProfile-streamconfig", "STREAM_RING_SPK_LEVEL"));
        assertEquals("1,5,3", mx.value("UIProfile-streamconfig", "STREAM_VOICECALL_SPK_LEVEL"));
        assertEquals("1", mx.value("AudioVolUIMgr", "UIProfileAction"));
        assertEquals("Default", mx.value("CurrentUIProfile", "CurrentProfileName"));
        // The profile is first created and then made current, each step with its own action value
        // "1".
        assertEquals("1", mx.value("AudioVolUIMgr", "CurrentProfileAction"));
    }

    @Test
    public void radiosAndLocationModes() throws Exception {
        IMotorolaMXAdminService agent = bind("9.1.2.0");

        assertTrue(agent.allowBluetooth("p", false));
        // Disallowing Bluetooth sends "2".
        assertEquals("2", mx.value("WirelessMgr", "Bluetooth"));
        assertTrue(agent.setSystemRestrictions("p", false, true, true, true, false, true, false, true, true));
        // With the fourth boolean true, GPS gets state "1" and location mode "3".
        assertEquals("1", mx.value("WirelessMgr", "GPSState"));
        assertEquals("3", mx.value("WirelessMgr", "GPSLocationMode"));
        // Only the fourth boolean differs from the previous call, and GPSState changes to "2".
        assertTrue(agent.setSystemRestrictions("p", false, true, true, false, false, true, false, true, true));
        assertEquals("2", mx.value("WirelessMgr", "GPSState"));
        assertTrue(agent.removeSystemRestrictions());
        // Removing the restrictions changes the location mode to "2".
        assertEquals("2", mx.value("WirelessMgr", "GPSLocationMode"));

        // The first flag decides both the Wi-Fi action and the settings screen: false gives
        // Disable and "2", true gives Enable and "1".
        assertTrue(agent.allowWifi(false, false));
        assertEquals("Disable", mx.value("System", "WiFiAction"));
        assertEquals("2", mx.value("SettingsMgr", "WifiSettingsUI"));
        assertTrue(agent.allowWifi(true, false));
        assertEquals("Enable", mx.value("System", "WiFiAction"));
        assertEquals("1", mx.value("SettingsMgr", "WifiSettingsUI"));
        // setWifiSleepPolicy returns nothing, so only the recorded value is checked: 1 becomes
        // PluggedIn.
        agent.setWifiSleepPolicy(1);
        assertEquals("PluggedIn", mx.value("System", "WifiSleepPolicy"));

        assertTrue(agent.setAllowAirplaneMode("p", true));
        assertEquals("1", mx.value("SettingsMgr", "AirplaneMode"));
        // Allowing airplane mode sets both the settings switch and the power-key menu entry to
        // "1".
        assertEquals("1", mx.value("PowerKeyMgr", "AirPlaneMode"));
    }

    @Test
    public void wifiNetworksAreAddedAndRemovedFromTheirJsonProfile() throws Exception {
        IMotorolaMXAdminService agent = bind("9.1.2.0");
        Bundle add = new Bundle();
        // The SSID arrives with quotes inside the string, and the bypass list has a space after
        // its comma; both are cleaned up before the values reach MX.
        add.putString("wifiDefinition", "{\"ssid\":\"\\\"Office\\\"\",\"password\":\"secret123\","
                + "\"encryption\":\"WPA2\",\"makeActive\":true,\"proxyState\":1,\"proxyAddress\":\"proxy.lan\","
                + "\"proxyPort\":3128,\"proxyBypass\":\"a.lan, b.lan\"}");

        Bundle added = agent.addWifiNetwork(add);
        assertTrue(added.getBoolean("Result"));
        // The quotes around the SSID are removed.
        assertEquals("Office", mx.value("network-profile", "SSID"));
        assertEquals("1", mx.value("network-profile", "SecurityMode"));
        assertEquals("2", mx.value("network-profile", "WPAMode"));
        assertEquals("secret123", mx.value("key-details", "PassphraseWPAClear"));
        assertEquals("proxy.lan", mx.value("proxy-details", "ProxyHostName"));
        // The space after the comma in the bypass list is removed.
        assertEquals("a.lan,b.lan", mx.value("proxy-details", "BypassProxy"));
        // makeActive true makes the network request Connect rather than just add the profile.
        assertEquals("Connect", mx.value("Wi-Fi", "NetworkAction"));

        // The same definition removes the network again, and the action becomes Remove.
        assertTrue(agent.removeWifiNetwork(add).getBoolean("Result"));
        assertEquals("Remove", mx.value("Wi-Fi", "NetworkAction"));

        int received = mx.received.size();
        Bundle blank = new Bundle();
        blank.putString("wifiDefinition", "  ");
        // A definition that is only spaces counts as empty: the call is refused with a fixed
        // reason, and the count check shows that nothing was sent to MX.
        Bundle refused = agent.addWifiNetwork(blank);
        assertFalse(refused.getBoolean("Result"));
        assertEquals("MXService : addWifiNetwork() : Failed", refused.getString("Reason"));
        assertEquals(received, mx.received.size());
    }

    @Test
    public void fusionSettingsSetRegulatoryAndRadio() throws Exception {
        IMotorolaMXAdminService agent = bind("9.1.2.0");

        // A single call sends regulatory, radio band and channel values; the checks read one value
        // from each of these sections.
        Bundle result = agent.processFusionSettings(true, false, true, "DE", true, true, true, "all", false, false, "");
        assertTrue(result.getBoolean("Result"));
        assertEquals("1", mx.value("Wi-Fi", "UseRegulatory"));
        assertEquals("DE", mx.value("Regulatory", "Country"));
        assertEquals("2.4GHz", mx.value("Radio", "BandSelection"));
        assertEquals("1-11", mx.value("ChannelSelection", "2.4GHzChannels"));
    }

    @Test
    public void cellularDataRoamingAndApns() throws Exception {
        IMotorolaMXAdminService agent = bind("9.1.2.0");

        assertTrue(agent.allowBackgroundData(false));
        // Disallowing background data sends a state of "1" together with a usage of "2".
        assertEquals("1", mx.value("CellularMgr", "BackgroundDataState"));
        assertEquals("2", mx.value("CellularMgr", "BackgroundDataUsage"));
        assertTrue(agent.setAllowDataRoaming("p", false));
        // Disallowing roaming sends "2" for both the state and the usage.
        assertEquals("2", mx.value("CellularMgr", "DataRoamingState"));
        assertEquals("2", mx.value("CellularMgr", "DataRoamingUsage"));

        Bundle added = agent.addApn("Acme Mobile", "acmenet", "apn.acme.net", "bob", "srv.acme.net", "10.0.0.5",
                "8080", "", "", "310", "260", "default", "0", "1", false);
        assertTrue(added.getBoolean("Result"));
        assertEquals("Acme Mobile", mx.value("gprs-details", "ApnName"));
        assertEquals("false", mx.value("gprs-details", "MakeDefault"));
        assertEquals("1", mx.value("GprsMgr", "GprsAction"));
        // Each pair is a suffix of a Custom key and its expected value; the null entries are
        // fields that must be absent from the request.
        String[][] fields = {{"AccessPoint", "apn.acme.net"}, {"UserName", "bob"}, {"Server", "srv.acme.net"},
                {"Proxy", "10.0.0.5"}, {"Port", "8080"}, {"Mcc", "310"}, {"Mnc", "260"}, {"Type", "default"},
                {"Password", null}, {"Mmsc", null}, {"MmsProxy", null}, {"MmsPort", null}};
        for (String[] field : fields) {
            // The field name is the failure message, so a failing check names the field.
            assertEquals(field[0], field[1], mx.value("custom-details", "Custom" + field[0]));
        }

        assertTrue(agent.removeApn("Acme Mobile").getBoolean("Result"));
        // Removing the APN by its name uses GprsAction "2".
        assertEquals("2", mx.value("GprsMgr", "GprsAction"));
    }

    @Test
    public void usbAndSdCardAccess() throws Exception {
        IMotorolaMXAdminService agent = bind("9.1.2.0");

        assertTrue(agent.setUsbMassStorage("p", false));
        // Disallowing USB mass storage sends "2", allowing ADB sends "1", and disallowing the SD
        // card sends "2".
        assertEquals("2", mx.value("UsbMgr", "UsbAllAccessDeviceStorageUsage"));
        assertTrue(agent.setADBMode(true));
        assertEquals("1", mx.value("UsbMgr", "UsbADBUsage"));
        assertTrue(agent.setAllowSDCardAccess("p", false));
        assertEquals("2", mx.value("SdCardMgr", "SdCardUsage"));
    }

    @Test
    public void sdCardIsEncryptedWithTheInstalledKeyAndFormatted() throws Exception {
        IMotorolaMXAdminService agent = bind("9.1.2.0");

        // The card is not encrypted before the call.
        assertFalse(agent.isExternalStorageEncrypted());
        assertTrue(agent.setSDCardEncryption("com.lanrilor.key", "pass"));
        // Only the key name goes to MX; afterwards the card is reported as encrypted.
        assertEquals("com.lanrilor.key", mx.value("EncryptMgr", "SdCardKeyName"));
        assertTrue(agent.isExternalStorageEncrypted());

        assertTrue(agent.setFormatSDCard("sdcardFormat"));
        // Formatting revokes the same key that encrypted the card, and the card is reported as
        // unencrypted afterwards.
        assertEquals("com.lanrilor.key", mx.value("EncryptMgr", "RevokeKeyName"));
        assertFalse(agent.isExternalStorageEncrypted());
    }

    /**
     * A minimal provider that answers every query, whatever the uri or selection, with one row
     * holding ntp_server and ntp.example; inserts, updates and deletes change nothing and return
     * null or 0.
     */
    private static class SettingsListing extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The name and value columns follow the layout of Android's settings tables.
            MatrixCursor cursor = new MatrixCursor(new String[]{"name", "value"});
            cursor.addRow(new Object[]{"ntp_server", "ntp.example"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void otherSettings() throws Exception {
        IMotorolaMXAdminService agent = bind("9.1.2.0");

        // The call is expected to return false for the mock location setting.
        assertFalse(agent.setAllowMockLocations("p", true));
        assertTrue(agent.setAllowNonMarketAppInstallation("p", false));
        // Disallowing unknown sources sends "2" to both the device admin and the settings manager.
        assertEquals("2", mx.value("DevAdmin", "UnknownSourcesStatus"));
        assertEquals("2", mx.value("SettingsMgr", "UnknownSources"));
        // setSystemSettings writes any named System setting as a string.
        assertTrue(agent.setSystemSettings("screen_off_timeout", "60000"));
        assertEquals("60000", Settings.System.getString(resolver(), "screen_off_timeout"));
        // The NTP server is written to the System setting ntp_server.
        assertTrue(agent.setNTPSettings("ntp.example"));
        assertEquals("ntp.example", Settings.System.getString(resolver(), "ntp_server"));
        // Robolectric's settings have no provider to list them, as setDebugMode does: give it one.
        ShadowContentResolver.registerProviderInternal("settings", new SettingsListing());
        // With the provider registered, listing the settings succeeds and the call returns true.
        assertTrue(agent.setDebugMode(true));
        assertTrue(agent.setClipboardRestriction(false));
        assertEquals("2", mx.value("UiMgr", "ClipBoardUsage"));
        assertTrue(agent.allowNetworkMonitoredNotification(true).getBoolean("Result"));
        // Allowing the notification sends "1" and reports success in the Result entry.
        assertEquals("1", mx.value("UiMgr", "NetworkMonitorNotification"));

        assertTrue(agent.enableNotificationAccess(AGENT, AGENT + ".Listener").getBoolean("Result"));
        // The listener is stored as its flattened component name, package and class joined by a
        // slash.
        assertEquals(AGENT + "/" + AGENT + ".Listener",
                Settings.Secure.getString(resolver(), "enabled_notification_listeners"));
    }
}
