/*
 * Covers certificate installation, resets, OS upgrade and recovery results, device administration,
 * privileged commands, intent firing, and the receivers that react to MX readiness. Most tests
 * call bind() for a fresh bound service, then inspect what the service sent to MX through
 * mx.value, files under /data/tmp, broadcast intents, scheduled alarms and AppPreferences. Some
 * tests build only a DeviceHarness, to drive receivers and managers without the bound service.
 * Because some tests make calls as another app's UID, the calling UID is reset after every test.
 */
package com.lanrilor.admin.motorolamx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.lanrilor.admin.common.AppPreferences;
import com.lanrilor.admin.motorolamx.deviceadmin.DeviceAdministratorReceiver;
import com.lanrilor.admin.motorolamx.mdmtoolkit.MdmReadyListener;
import com.lanrilor.admin.motorolamx.mdmtoolkit.MdmReadyReceiver;
import com.lanrilor.admin.motorolamx.recovery.RecoveryStatusReceiver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.function.BooleanSupplier;

import standin.MxFrameworkStandIn;
import standin.StandInDevice;

/** Jobs 23, 24, 25, 30, 31, 32, 33 and 34: certificates, resets, device admin, commands, intents, receivers. */
@RunWith(RobolectricTestRunner.class)
public class DeviceControlJobsTest {
    /**
     * Agent package: the target of the ready and deactivated broadcasts and the app made
     * administrator.
     */
    private static final String AGENT = "com.lanrilor.androidagent";
    /**
     * Flag the service creates in the agent's data folder before an enterprise reset.
     */
    private static final File RESET_FLAG = new File("/data/data/com.lanrilor.androidagent/force_enterprise_reset.flag");

    private DeviceHarness harness;
    private MxFrameworkStandIn mx;

    private IMotorolaMXAdminService bind() {
        harness = new DeviceHarness();
        mx = harness.device.mx;
        return harness.bind();
    }

    /**
     * Restores the default calling UID, so a test that poses as UID 20001 does not make later
     * tests' calls look foreign.
     */
    @After
    public void resetCaller() {
        ShadowBinder.reset();
    }

    @Test
    public void certificatesAreWrittenAndInstalledWithTheirTypeCodes() throws Exception {
        IMotorolaMXAdminService agent = bind();

        assertTrue(agent.installCACert("root.cert", new byte[]{1, 2, 3}, "root"));
        // The bytes go to a fixed AwCert.pem whatever the given file name, and the file must not
        // be readable by others.
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File("/data/tmp/public/AwCert.pem").toPath()));
        assertFalse(Files.getPosixFilePermissions(new File("/data/tmp/public/AwCert.pem").toPath())
                .contains(PosixFilePermission.OTHERS_READ));
        // The type code follows from the extension and the role: a .cert installed as CA gives 6,
        // as client 5, and a .pfx gives 8.
        assertEquals("6", mx.value("cert-details", "CertType"));
        assertEquals("/data/tmp/public/AwCert.pem", mx.value("cert-details", "CertFileCA"));
        assertEquals("1", mx.value("CertMgr", "CertAction"));

        assertTrue(agent.installClientCert("client.cert", new byte[]{4}, "client"));
        assertEquals("5", mx.value("cert-details", "CertType"));
        assertEquals("/data/tmp/public/AwCert.pem", mx.value("cert-details", "CertFileClient"));

        // The password reaches MX as PrivateKeyPassword, but no log message may contain it.
        assertTrue(agent.installUserClientCertificate("user.pfx", "user", new byte[]{5}, "pw-secret-1"));
        assertEquals("8", mx.value("cert-details", "CertType"));
        assertEquals("/data/tmp/public/AwCert.pfx", mx.value("cert-details", "CertFileClient"));
        assertEquals("pw-secret-1", mx.value("cert-details", "PrivateKeyPassword"));
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains("pw-secret-1"));
        }

        assertTrue(agent.removeCACertificate("root", "root"));
        // CertAction 2 removes by alias.
        assertEquals("2", mx.value("CertMgr", "CertAction"));
        assertEquals("root", mx.value("cert-details", "CertAlias"));
        assertTrue(agent.removeClientCertificate("client"));
        assertEquals("client", mx.value("cert-details", "CertAlias"));
    }

    private static void stage() throws Exception {
        Files.write(new File("/data/tmp/LanriLorAgent.apk").toPath(), "agent".getBytes(StandardCharsets.UTF_8));
        Files.write(new File("/data/tmp/LanriLorMotorolaMXService.apk").toPath(), "service".getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void resetsPersistFirstAndFlagAnEnterpriseReset() throws Exception {
        IMotorolaMXAdminService agent = bind();
        stage();
        RESET_FLAG.delete();

        // An enterprise reset first persists the staged APKs, then sends ResetAction 5 in a
        // version 4.2 document and leaves the flag file.
        assertTrue(agent.enterpriseReset());
        assertEquals("5", mx.value("PowerMgr", "ResetAction"));
        assertTrue(mx.lastReceived().contains("version=\"4.2\""));
        assertTrue(RESET_FLAG.exists());
        assertEquals("LanriLorAndroidAgent", mx.value("persist-details", "PersistAsName"));

        // The V2 call with bypass set sends SUWByPass 1 in a version 7.1 document.
        assertTrue(agent.enterpriseResetV2(true));
        assertEquals("1", mx.value("PowerMgr", "SUWByPass"));
        assertTrue(mx.lastReceived().contains("version=\"7.1\""));

        RESET_FLAG.delete();
        // A factory reset sends ResetAction 6 and writes no flag file, but sets the static
        // enterpriseResetFlag.
        assertTrue(agent.factoryReset());
        assertEquals("6", mx.value("PowerMgr", "ResetAction"));
        assertFalse(RESET_FLAG.exists());
        assertTrue(MotorolaMXService.enterpriseResetFlag);

        // Reboot sends ResetAction 4.
        agent.reboot("maintenance");
        assertEquals("4", mx.value("PowerMgr", "ResetAction"));
    }

    @Test
    public void aRefusedEnterpriseResetRemovesItsFlag() throws Exception {
        IMotorolaMXAdminService agent = bind();
        RESET_FLAG.delete();
        // With MX unreachable, the reset returns false and removes the flag it had created.
        harness.disconnectMx();

        assertFalse(agent.enterpriseReset());
        assertFalse(RESET_FLAG.exists());
    }

    @Test
    public void anOsUpgradeReportsThatRecoveryDidNotStart() throws Exception {
        IMotorolaMXAdminService agent = bind();
        // Stores "passed" beforehand to show that starting an upgrade resets it.
        AppPreferences.getInstance().setRecoveryResult("passed");
        File zip = new File("/data/tmp/public/update.zip");
        Files.write(zip.toPath(), new byte[]{1});

        // Returns 7 after sending ResetAction 8 with the ZIP path; the stored result falls back to
        // "unknown", which getRecoveryResult reports as -1.
        assertEquals(7L, agent.initiateOSUpgradeEx2(zip.getPath(), new String[]{"--wipe_cache"}));
        assertEquals("8", mx.value("PowerMgr", "ResetAction"));
        assertEquals(zip.getPath(), mx.value("file-details", "ZipFile"));
        assertEquals("unknown", AppPreferences.getInstance().getRecoveryResult());
        assertEquals(-1, agent.getRecoveryResult().getInt("ReturnCode"));

        // As another app's UID, the boolean form returns false and the extended form returns 2,
        // the same code as for a foreign install.
        ShadowBinder.setCallingUid(20001);
        assertFalse(agent.initiateOSUpgrade(zip.getPath()));
        assertEquals(2L, agent.initiateOSUpgradeEx2(zip.getPath(), null));
    }

    @Test
    public void theRecoveryResultIsStoredByTheReceiverAndReported() throws Exception {
        IMotorolaMXAdminService agent = bind();
        RecoveryStatusReceiver receiver = new RecoveryStatusReceiver();

        // Status and details are trimmed, and "Passed" is matched without regard to case, giving
        // Result true, code 0 and the details as Reason.
        receiver.onReceive(harness.app, new Intent("com.symbol.intent.RECOVERY")
                .putExtra("status", " Passed ").putExtra("details", " applied "));
        Bundle passed = agent.getRecoveryResult();
        assertTrue(passed.getBoolean("Result"));
        assertEquals(0, passed.getInt("ReturnCode"));
        assertEquals("applied", passed.getString("Reason"));

        // VERIFY_RESULT is also accepted; "failed" gives code 1, and without details the Reason is
        // "unknown".
        receiver.onReceive(harness.app, new Intent("com.symbol.intent.action.VERIFY_RESULT").putExtra("status", "failed"));
        Bundle failed = agent.getRecoveryResult();
        assertFalse(failed.getBoolean("Result"));
        assertEquals(1, failed.getInt("ReturnCode"));
        assertEquals("unknown", failed.getString("Reason"));

        // With no status, "unknown" is stored and reported as -1; an unrelated action leaves the
        // stored value unchanged.
        receiver.onReceive(harness.app, new Intent("com.symbol.intent.action.VERIFY_RESULT"));
        assertEquals(-1, agent.getRecoveryResult().getInt("ReturnCode"));
        receiver.onReceive(harness.app, new Intent("other.action").putExtra("status", "passed"));
        assertEquals("unknown", AppPreferences.getInstance().getRecoveryResult());
    }

    @Test
    public void theAgentIsMadeAdministratorThroughTheHiddenApi() throws Exception {
        IMotorolaMXAdminService agent = bind();
        StandInDevice.installPackage(harness.app, AGENT);

        // When activation through DevicePolicyManager succeeds, nothing is sent to MX.
        assertTrue(agent.setAgentAsAdministrator(AGENT, AGENT + ".Admin"));
        DevicePolicyManager dpm = (DevicePolicyManager) harness.app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        assertTrue(dpm.isAdminActive(new ComponentName(AGENT, AGENT + ".Admin")));
        assertNull(mx.value("DevAdminDetails", "DevAdminPkg"));
    }

    @Test
    public void withoutTheHiddenApiAdminIsRequestedThroughMxAndRetriedWhenMxIsReady() throws Exception {
        IMotorolaMXAdminService agent = bind();
        // With MX disconnected, the call returns false and sends nothing; the request is sent once
        // the MX-ready broadcast arrives.
        harness.disconnectMx();

        assertFalse(agent.setAgentAsAdministrator(AGENT, AGENT + ".Admin"));
        assertNull(mx.value("DevAdminDetails", "DevAdminPkg"));

        DeviceHarness.idle();
        harness.app.sendBroadcast(new Intent("com.symbol.mxmf.intent.MX_FRAMEWORK_SERVICE_IS_READY"));
        DeviceHarness.idle();
        // The retry runs on another thread, so the test polls for it.
        await(() -> mx.value("DevAdminDetails", "DevAdminPkg") != null);
        assertEquals(AGENT, mx.value("DevAdminDetails", "DevAdminPkg"));
        assertEquals("1", mx.value("AppAsDevAdmin", "DevAdminAction"));
    }

    @Test
    public void disablingAdministrationUndoesWhatTheServiceSet() throws Exception {
        IMotorolaMXAdminService agent = bind();
        DevicePolicyManager dpm = (DevicePolicyManager) harness.app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // After bind, the service's own receiver is an active admin.
        ComponentName admin = new ComponentName(harness.app, DeviceAdministratorReceiver.class);
        assertTrue(dpm.isAdminActive(admin));
        AppPreferences prefs = AppPreferences.getInstance();
        // Sets the preferences that disabling administration is expected to undo.
        prefs.setAppRestrictions(true);
        prefs.setSdCardEncryption(true);
        prefs.setEncryptionKeyName("card-key");
        prefs.setDefaultHome(true);

        // Disabling removes the admin, tells the agent with SERVICE_DEACTIVATED, turns USB and
        // Bluetooth back on, sets GPS mode 2, revokes the saved key, sends SdCardOperation 2,
        // resets the launcher and clears the three flags.
        assertTrue(agent.disableDeviceAdministration());

        assertFalse(dpm.isAdminActive(admin));
        Intent deactivated = shadowOf(harness.app).getBroadcastIntents().get(0);
        assertEquals("com.lanrilor.enterprise.SERVICE_DEACTIVATED", deactivated.getAction());
        assertEquals(AGENT, deactivated.getPackage());
        assertEquals("1", mx.value("UsbMgr", "UsbADBUsage"));
        assertEquals("1", mx.value("UsbMgr", "UsbAllAccessDeviceStorageUsage"));
        assertEquals("1", mx.value("WirelessMgr", "Bluetooth"));
        assertEquals("2", mx.value("WirelessMgr", "GPSLocationMode"));
        assertEquals("card-key", mx.value("EncryptMgr", "RevokeKeyName"));
        assertEquals("2", mx.value("EncryptMgr", "SdCardOperation"));
        assertEquals("com.android.launcher", mx.value("AppMgr", "Package"));
        assertFalse(prefs.getAppRestrictions() || prefs.isSdCardEncryption() || prefs.isDefaultHome());
    }

    @Test
    public void screenOffTimeoutIsSentInSecondsUpToHalfAnHour() throws Exception {
        IMotorolaMXAdminService agent = bind();

        // Milliseconds become seconds: 90000 gives 90, 7200000 (two hours) is capped at 1800, and
        // -5000 becomes 0.
        assertTrue(agent.setScreenOffTimeout("p", 90000));
        assertEquals("90", mx.value("DevAdmin", "ScreenLockTimeoutInterval"));
        assertTrue(agent.setScreenOffTimeout("p", 7200000));
        assertEquals("1800", mx.value("DevAdmin", "ScreenLockTimeoutInterval"));
        assertTrue(agent.setScreenOffTimeout("p", -5000));
        assertEquals("0", mx.value("DevAdmin", "ScreenLockTimeoutInterval"));
    }

    /** Makes a binder call on another thread, as the agent's calls arrive, while the main looper runs. */
    private boolean runPrivCmd(final IMotorolaMXAdminService agent, final String command) throws Exception {
        // One-element array so the worker thread can hand its result back.
        final boolean[] result = new boolean[1];
        Thread call = new Thread(() -> {
            try {
                result[0] = agent.runPrivCmd(command);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        call.start();
        // Alternates idling the main looper with 20 ms joins until the call returns, so the main
        // looper keeps running during the call.
        while (call.isAlive()) {
            DeviceHarness.idle();
            call.join(20);
        }
        return result[0];
    }

    @Test
    public void privilegedCommandsRunOnTheCommandRunnerFoundThroughGetprop() throws Exception {
        IMotorolaMXAdminService agent = bind();
        File out = File.createTempFile("priv", ".txt");

        // The command runs through the command runner and is recorded as the last command; its
        // output lands in the temporary file.
        assertTrue(runPrivCmd(agent, "echo ran > " + out.getPath()));
        assertEquals("ran\n", new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));
        assertEquals("echo ran > " + out.getPath(), harness.device.commandRunner.commands.get(harness.device.commandRunner.commands.size() - 1));

        // An empty command returns false.
        assertFalse(runPrivCmd(agent, ""));
    }

    @Test
    public void intentsAreBroadcastOrStarted() throws Exception {
        IMotorolaMXAdminService agent = bind();

        // With true the intent is broadcast with its extras.
        assertTrue(agent.fireIntent(new Intent("com.example.NOTIFY").putExtra("n", 3), true));
        Intent broadcast = shadowOf(harness.app).getBroadcastIntents().get(0);
        assertEquals("com.example.NOTIFY", broadcast.getAction());
        assertEquals(3, broadcast.getIntExtra("n", 0));

        // With false the intent starts an activity, flagged only FLAG_ACTIVITY_NEW_TASK.
        assertTrue(agent.fireIntent(new Intent(harness.app, AboutAppActivity.class), false));
        Intent started = shadowOf(harness.app).getNextStartedActivity();
        assertEquals(AboutAppActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags());

        // Sends the retry.initEnv broadcast explicitly to CommandAdminReceiver; it is the second
        // broadcast recorded.
        assertTrue(agent.installCAConfigCert());
        Intent retry = shadowOf(harness.app).getBroadcastIntents().get(1);
        assertEquals("com.lanrilor.admin.motorolamx.commandreq.retry.initEnv", retry.getAction());
        assertEquals("com.lanrilor.admin.motorolamx.command.CommandAdminReceiver", retry.getComponent().getClassName());
    }

    /**
     * Counts notifications and records the thread; the fields are volatile because the receiver
     * calls onMdmReady on its own thread.
     */
    private static class Listener implements MdmReadyListener {
        volatile int calls;
        volatile Thread thread;

        @Override
        public void onMdmReady() {
            thread = Thread.currentThread();
            calls++;
        }

        @Override
        public String getName() {
            return "test";
        }
    }

    /** Waits for the listeners, which the receiver tells on a thread of its own. */
    private static void await(BooleanSupplier condition) {
        // Polls up to 500 times at 10 ms, about five seconds, then asserts once more so a timeout
        // fails.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            DeviceHarness.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void mdmReadyListenersAreToldAndTheAlarmStoppedOnReady() {
        harness = new DeviceHarness();
        AlarmManager alarms = (AlarmManager) harness.app.getSystemService(Context.ALARM_SERVICE);
        Listener listener = new Listener();
        // Registering the same listener twice keeps one entry, since one check later gives exactly
        // one call; registering schedules one alarm.
        MdmReadyReceiver.getInstance().registerListener(listener);
        MdmReadyReceiver.getInstance().registerListener(listener);
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());

        // A CHECK_MX_FRAMEWORK intent notifies listeners on another thread but leaves the alarm in
        // place.
        new MdmReadyReceiver().onReceive(harness.app, new Intent(MdmReadyReceiver.CHECK_MX_FRAMEWORK));
        await(() -> listener.calls == 1);
        assertNotEquals(Thread.currentThread(), listener.thread);
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());

        // The MX-ready broadcast notifies the listener again and cancels the alarm.
        harness.app.sendBroadcast(new Intent("com.symbol.mxmf.intent.MX_FRAMEWORK_SERVICE_IS_READY"));
        DeviceHarness.idle();
        await(() -> listener.calls == 2);
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
    }

    @Test
    public void theAlarmStaysWhileAnyListenerRemains() {
        harness = new DeviceHarness();
        AlarmManager alarms = (AlarmManager) harness.app.getSystemService(Context.ALARM_SERVICE);
        Listener first = new Listener();
        Listener second = new Listener();
        MdmReadyReceiver receiver = MdmReadyReceiver.getInstance();
        receiver.registerListener(first);
        receiver.registerListener(second);

        // Removing one of two listeners keeps the alarm, and only the remaining listener is
        // notified; removing the last one cancels it.
        receiver.unregisterListener(first);
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        receiver.onReceive(harness.app, new Intent(MdmReadyReceiver.CHECK_MX_FRAMEWORK));
        await(() -> second.calls == 1);
        assertEquals(0, first.calls);
        receiver.unregisterListener(second);
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
    }

    @Test
    public void enablingDeviceAdminTellsTheAgentTheServiceIsReady() {
        harness = new DeviceHarness();

        // Enabling the admin receiver broadcasts SERVICE_READY to the agent package.
        new DeviceAdministratorReceiver().onEnabled(harness.app, new Intent());

        Intent ready = shadowOf(harness.app).getBroadcastIntents().get(0);
        assertEquals("com.lanrilor.enterprise.SERVICE_READY", ready.getAction());
        assertEquals(AGENT, ready.getPackage());
    }

    @Test
    public void resultCodesPackTheDetailAboveTheStatus() throws Exception {
        // The detail is shifted up 16 bits above the status, and the result is cut to 32 bits:
        // 0x12345 << 16 | 5 gives 0x123450005, and 0x23450005 remains.
        MotorolaMXService.setResultCode(5, 0x12345);
        // resultCode is static and not public, so reflection reads it with a null instance.
        java.lang.reflect.Field code = MotorolaMXService.class.getDeclaredField("resultCode");
        code.setAccessible(true);
        assertEquals(0x23450005L, code.getLong(null));
    }

    @Test
    public void certificateTypeCodesAndPathsFollowTheFileName() {
        com.lanrilor.admin.motorolamx.commands.CertificateManager certificates =
                new com.lanrilor.admin.motorolamx.commands.CertificateManager();

        // Extensions match without regard to case; .pem and .cert give 6 for CA and 5 otherwise,
        // .pfx 8, .p12 9, and anything else an empty code.
        assertEquals("6", certificates.certTypeCode("Root.PEM", true));
        assertEquals("5", certificates.certTypeCode("device.cert", false));
        assertEquals("8", certificates.certTypeCode("user.pfx", true));
        assertEquals("9", certificates.certTypeCode("user.p12", false));
        assertEquals("", certificates.certTypeCode("user.der", false));
        // PEM-style files map to AwCert.pem, while .p12 maps to AwCert with no extension.
        assertEquals("/data/tmp/public/AwCert.pem", certificates.getCertFilePath("a.cert"));
        assertEquals("/data/tmp/public/AwCert", certificates.getCertFilePath("a.p12"));
    }

    @Test
    public void anExplicitDeviceAdminExtraWinsOverTheSavedPreference() {
        harness = new DeviceHarness();
        // Built with only a context, its first argument null.
        com.lanrilor.admin.motorolamx.commands.DeviceAdminManager admin =
                new com.lanrilor.admin.motorolamx.commands.DeviceAdminManager(null, harness.app);
        AppPreferences.getInstance().setAsDeviceAdmin(true);
        Bundle extras = new Bundle();
        extras.putBoolean("setAsDeviceAdmin", false);

        // An explicit false extra wins over the saved true and overwrites it; an empty bundle then
        // falls back to the saved value, and a null bundle does the same once true is saved again.
        assertFalse(admin.hasDeviceAdminPrivilege(extras));
        assertFalse(AppPreferences.getInstance().isAsDeviceAdmin());
        assertFalse(admin.hasDeviceAdminPrivilege(new Bundle()));
        AppPreferences.getInstance().setAsDeviceAdmin(true);
        assertTrue(admin.hasDeviceAdminPrivilege(null));
    }
}
