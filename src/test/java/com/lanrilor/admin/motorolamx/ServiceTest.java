package com.lanrilor.admin.motorolamx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.content.SharedPreferences;
import android.util.Log;

import com.lanrilor.admin.common.AppPreferences;
import com.lanrilor.admin.common.Logger;
import com.lanrilor.admin.motorolamx.deviceadmin.DeviceAdministratorReceiver;
import com.lanrilor.admin.motorolamx.mdmtoolkit.MxmsManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

import standin.StandInDevice;

/** Jobs 1, 7, 8 and 9: the app's start, the service's lifecycle and link to MX, caller checks. */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    /**
     * The app's own package, which binding must place on MX's protected list.
     */
    private static final String PACKAGE = "com.lanrilor.admin.motorolamx";

    @After
    public void resetCaller() {
        // The uid set through ShadowBinder is static and would outlive the test; resetting it
        // after each test keeps the refusal test from making later tests' calls look foreign.
        ShadowBinder.reset();
    }

    @Test
    public void appStartResetsSavedVersionOnNewBuildAndPreparesTheDevice() throws Exception {
        DeviceHarness harness = new DeviceHarness();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(harness.app);
        // An os_build that differs from Build.FINGERPRINT makes the start treat the OS as new, so
        // the saved mxmf_version is expected to be removed; commit writes the values before
        // onCreate reads them.
        prefs.edit().putString("os_build", "an older build").putString("mxmf_version", "8.4").commit();
        // Removing the reset flag and the enterprise folder first means that finding them
        // afterwards can only be the work of this start.
        new File("/data/data/com.lanrilor.admin.motorolamx/reset.flag").delete();
        deleteTree(new File("/enterprise/usr/lanrilor"));
        MotorolaMXServiceApp.enterpriseResetOccurred = false;
        // The ERROR level set before the start lets the last check show whether a debug message
        // still reaches the log once the app has started.
        Logger.setMinLevel(Log.ERROR);

        // The harness already ran onCreate once; running it again makes the start work on the
        // preferences and files prepared above.
        harness.app.onCreate();

        // The start work finishes after onCreate returns, so the test polls until os_build holds
        // the current fingerprint: at most 100 rounds of 20 ms, two seconds in all.
        for (int i = 0; i < 100 && !Build.FINGERPRINT.equals(prefs.getString("os_build", null)); i++) {
            Thread.sleep(20);
        }
        assertFalse(prefs.contains("mxmf_version"));
        assertEquals(Build.FINGERPRINT, prefs.getString("os_build", null));
        assertTrue(AppPreferences.getInstance().isAsDeviceAdmin());
        assertTrue(new File("/enterprise/usr/lanrilor/install").isDirectory());
        assertTrue(new File("/data/data/com.lanrilor.admin.motorolamx/reset.flag").exists());
        assertTrue(MotorolaMXServiceApp.enterpriseResetOccurred);
        Logger.debug("after start");
        // ShadowLog keeps the lines for each tag, and the last AdminSvc line must be the debug
        // message just written.
        assertEquals("after start", ShadowLog.getLogsForTag("AdminSvc").get(ShadowLog.getLogsForTag("AdminSvc").size() - 1).msg);
    }

    @Test
    public void appStartOnTheSameBuildKeepsTheSavedVersionAndFollowsDeviceOwner() throws Exception {
        DeviceHarness harness = new DeviceHarness();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(harness.app);
        // This time os_build already equals the fingerprint, a version is saved and the
        // setAsDeviceAdmin preference is false.
        prefs.edit().putString("os_build", Build.FINGERPRINT).putString("mxmf_version", "8.4")
                .putBoolean("setAsDeviceAdmin", false).commit();
        DevicePolicyManager dpm = (DevicePolicyManager) harness.app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // The agent's admin component becomes device owner before the start.
        shadowOf(dpm).setDeviceOwner(new ComponentName("com.lanrilor.androidagent", "com.lanrilor.androidagent.Admin"));

        harness.app.onCreate();
        // No value changes that a poll could wait on, so a fixed pause of 200 ms gives the start
        // work time to run.
        Thread.sleep(200);

        assertEquals("8.4", prefs.getString("mxmf_version", null));
        // With the agent as device owner and the saved preference false, the app is expected not
        // to act as device admin.
        assertFalse(AppPreferences.getInstance().isAsDeviceAdmin());
    }

    @Test
    public void bindingConnectsMxAndAddsTheAppToTheProtectedList() throws Exception {
        DeviceHarness harness = new DeviceHarness();
        IMotorolaMXAdminService agent = harness.bind();

        // bind has already run the main looper, so the service's connection to MX is complete
        // before readiness is asked.
        assertTrue(agent.isMXMFReady());
        // mx.value(section, key) reads back a value that MX was sent; here the protected-list
        // request has to name this app's package.
        assertEquals(PACKAGE, harness.device.mx.value("AppMgr", "ProtectedListPackage"));
        assertEquals("AddAppToProtectedList", harness.device.mx.value("AppMgr", "ProtectedListAction"));
    }

    @Test
    public void bindingFallsBackToThe4xFramework() throws Exception {
        DeviceHarness harness = new DeviceHarness("4.4.1.0", true);
        IMotorolaMXAdminService agent = harness.bind();

        assertTrue(agent.isMXMFReady());
        assertEquals("4.4", agent.getServiceVersionName());
    }

    @Test
    public void withoutAnyFrameworkTheServiceIsNotReady() throws Exception {
        DeviceHarness harness = new DeviceHarness();
        // With the MX package deleted, binding finds no framework to connect to.
        shadowOf(harness.app.getPackageManager()).deletePackage(StandInDevice.MX_PACKAGE);
        IMotorolaMXAdminService agent = harness.bind();

        assertFalse(agent.isMXMFReady());
        // With no connection, submitting an XML document returns null instead of a result.
        assertNull(MxmsManager.getInstance().submit("<wap-provisioningdoc/>"));
    }

    @Test
    public void aLostFrameworkConnectionIsBoundAgain() throws Exception {
        DeviceHarness harness = new DeviceHarness();
        IMotorolaMXAdminService agent = harness.bind();
        // disconnectMx calls onServiceDisconnected on every bound connection, as Android does when
        // the framework's process dies.
        harness.disconnectMx();
        assertFalse(agent.isMXMFReady());

        // Running the main looper lets the service's queued rebinding complete, after which it
        // reports ready again.
        DeviceHarness.idle();

        assertTrue(agent.isMXMFReady());
    }

    @Test
    public void theSetAsDeviceAdminExtraMakesTheAppDeviceAdmin() throws Exception {
        DeviceHarness harness = new DeviceHarness();
        // The extra travels on the intent that binds the service, not in a separate call.
        Intent intent = new Intent(harness.app, MotorolaMXService.class).putExtra("setAsDeviceAdmin", true);
        harness.bind(intent);

        DevicePolicyManager dpm = (DevicePolicyManager) harness.app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Robolectric's DevicePolicyManager records the activation, so isAdminActive shows that it
        // took place.
        assertTrue(dpm.isAdminActive(new ComponentName(harness.app, DeviceAdministratorReceiver.class)));
        assertTrue(AppPreferences.getInstance().isAsDeviceAdmin());
    }

    @Test
    public void mxVersionIsQueriedOnceAndSaved() throws Exception {
        DeviceHarness harness = new DeviceHarness();
        IMotorolaMXAdminService agent = harness.bind();

        assertEquals("9.1", agent.getServiceVersionName());
        assertEquals("9.1.0", agent.getEdmVersion());
        // The version read from MX is stored under mxmf_version, so later starts on the same build
        // can reuse it.
        assertEquals("9.1", AppPreferences.getInstance().getValue("mxmf_version", null));
        // Spaces around the method name are ignored, and a name the service does not have is
        // reported as unavailable.
        assertTrue(agent.isMethodAvailable(" getEdmVersion "));
        assertFalse(agent.isMethodAvailable("formatEverything"));
    }

    @Test
    public void theAppsOwnUidIsAuthorizedAndReadsSignatures() throws Exception {
        DeviceHarness harness = new DeviceHarness();
        // Uid 20001 belongs to the foreign app, but the caller is still the test's own uid, so
        // every call in this test is authorized.
        harness.installForeignApp(20001);
        IMotorolaMXAdminService agent = harness.bind();

        // getAppPK reads the signature of the package it is asked about, not the caller's, so the
        // foreign app's key comes back.
        assertEquals("AQID", agent.getAppPK("com.foreign.app"));
        assertFalse(agent.isAppWhiteListed("com.foreign.app"));
        assertEquals("/enterprise/usr/lanrilor/", agent.getLanrilorDataDirectory());
    }

    @Test
    public void anUntrustedCallerIsRefused() throws Exception {
        DeviceHarness harness = new DeviceHarness();
        harness.installForeignApp(20001);
        IMotorolaMXAdminService agent = harness.bind();
        // From here on every call appears to come from the foreign app's uid, whose signature the
        // service does not trust.
        ShadowBinder.setCallingUid(20001);

        assertNull(agent.getAppPK("com.foreign.app"));
        assertFalse(agent.whitelistAppPackages(new String[]{"com.foreign.app"}, "10"));
        assertNull(agent.getLanrilorDataDirectory());
        Bundle refused = agent.persistAgentAndService();
        // The refusal comes back as ReturnCode 2 with a reason text rather than as an exception.
        assertEquals(2, refused.getInt("ReturnCode"));
        assertEquals("Invalid/Unauthorized request", refused.getString("Reason"));
        // Null shows that no access-manager request reached MX for the refused call.
        assertNull(harness.device.mx.value("AccessMgr", "AddPackageNames"));

        assertFalse(agent.setAgentAsAdministrator("com.foreign.app", "com.foreign.app.Admin"));
        DevicePolicyManager dpm = (DevicePolicyManager) harness.app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        assertFalse(dpm.isAdminActive(new ComponentName("com.foreign.app", "com.foreign.app.Admin")));
        assertFalse(agent.fireIntent(new Intent("com.foreign.NOTIFY"), true));
        assertTrue(shadowOf(harness.app).getBroadcastIntents().isEmpty());
        assertFalse(agent.installCACert("root.cert", new byte[]{1}, "root"));
        assertNull(harness.device.mx.value("cert-details", "CertAlias"));
        File folder = new File(harness.app.getCacheDir(), "foreign");
        assertFalse(agent.createFolder(folder.getPath()).getBoolean("Result"));
        assertFalse(agent.createFile(folder.getPath() + "/file.txt").getBoolean("Result"));
        // The folder is still missing, so the refusal came before anything was written to disk.
        assertFalse(folder.exists());
        File cache = harness.app.getCacheDir();
        assertFalse(agent.rename(cache.getPath(), cache.getPath() + "-moved").getBoolean("Result"));
        // The cache folder keeps its name, so the refused rename left the disk untouched.
        assertTrue(cache.isDirectory());

        // Without the device-admin mode, the caller check alone decides.
        AppPreferences.getInstance().setAsDeviceAdmin(false);
        // Once the preference is off, isDeviceAdministrator reports false.
        assertFalse(agent.isDeviceAdministrator());
        assertNull(agent.getLanrilorDataDirectory());
    }


    /**
     * Deletes a file or folder tree depth first; listFiles returns null for a plain file or a
     * missing path, which ends the recursion there, and failed deletes are ignored.
     */
    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }
}
