/*
 * Exercises the admin service's app, backup, file, persistence, APF, custom-XML and device-owner
 * operations through a bound IMotorolaMXAdminService on a Robolectric device. Each test starts
 * with bind(), which builds a fresh DeviceHarness, keeps its MX recorder in a field and returns
 * the bound service. Assertions then read back the parameters the service sent to MX, through
 * mx.value(characteristic, parm), and the files it wrote. Backups and install staging sit under
 * fixed /enterprise paths that outlive a single test, so tests that inspect those folders empty
 * them first. Helpers create input files in a per-test temporary folder and build binary APF
 * packages byte by byte.
 */
package com.lanrilor.admin.motorolamx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.provider.Settings;

import com.lanrilor.admin.common.AppPreferences;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;

import standin.MxFrameworkStandIn;
import standin.StandInDevice;

/** Jobs 20, 21, 22, 26, 27, 28 and 29: apps, backups, files, persistence, APF, custom XML, device owner. */
@RunWith(RobolectricTestRunner.class)
public class AppsAndFilesJobsTest {
    /**
     * Folder where persisted app backups are written as <package>.apk; its contents carry over
     * between tests, so tests that check it clear it first.
     */
    private static final String BACKUPS = "/enterprise/usr/lanrilor/apps/";
    /**
     * Folder that receives the agent and service APKs and the persist XML.
     */
    private static final String INSTALL = "/enterprise/usr/lanrilor/install/";

    /**
     * JUnit creates a fresh temporary directory for each test method and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private DeviceHarness harness;
    private MxFrameworkStandIn mx;

    /**
     * Must run before harness or mx is used; each call replaces both with a new device, so a test
     * should call it once.
     */
    private IMotorolaMXAdminService bind() {
        harness = new DeviceHarness();
        mx = harness.device.mx;
        return harness.bind();
    }

    /**
     * Creates the parent folders first, so nested names such as "src/deep/b.txt" work.
     */
    private File file(String name, String content) throws Exception {
        File file = new File(temp.getRoot(), name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Reads the world-writable bit; used to show that copies leave neither files nor their folders
     * writable by others.
     */
    private static boolean othersMayWrite(File file) throws Exception {
        return Files.getPosixFilePermissions(file.toPath()).contains(PosixFilePermission.OTHERS_WRITE);
    }

    /**
     * Empties a folder depth-first but keeps the folder itself; a missing folder or a plain file
     * makes listFiles return null, and it is then skipped.
     */
    private static void clear(File dir) {
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                clear(child);
                child.delete();
            }
        }
    }

    @Test
    public void appsAreInstalledUpgradedAndBackedUpThroughAppManager() throws Exception {
        IMotorolaMXAdminService agent = bind();
        clear(new File(BACKUPS));
        File apk = file("new.apk", "apk bytes");

        // A plain install sends Install with the APK path and makes no backup copy.
        assertTrue(agent.installApp("com.example.app", apk.getPath()));
        assertEquals("Install", mx.value("AppMgr", "Action"));
        assertEquals(apk.getPath(), mx.value("AppMgr", "APK"));
        assertFalse(new File(BACKUPS + "com.example.app.apk").exists());

        // Once the package counts as installed, installAppPersist is expected to send Upgrade
        // instead of Install and to copy the APK into BACKUPS.
        StandInDevice.installPackage(harness.app, "com.example.app");
        assertTrue(agent.installAppPersist("com.example.app", apk.getPath(), true));
        assertEquals("Upgrade", mx.value("AppMgr", "Action"));
        assertEquals("apk bytes", read(new File(BACKUPS + "com.example.app.apk")));
        assertTrue(agent.upgradeApp("com.example.app", apk.getPath(), false));

        // Zero from the extended call means success; the next test shows the non-zero codes.
        assertEquals(0L, agent.installAppPersistEx("com.example.app", apk.getPath(), false));
    }

    @Test
    public void theExtendedInstallPacksItsStatus() throws Exception {
        IMotorolaMXAdminService agent = bind();
        // With MX disconnected, the extended install reports status 3.
        harness.disconnectMx();
        assertEquals(3L, agent.installAppPersistEx("com.example.app", "/data/none.apk", false));

        DeviceHarness.idle();
        // A calling UID that belongs to another installed app gets status 2, even once MX is back.
        harness.installForeignApp(20001);
        ShadowBinder.setCallingUid(20001);
        assertEquals(2L, agent.installAppPersistEx("com.example.app", "/data/none.apk", false));
    }


    @Test
    public void packagesAreRemovedEnabledAndConfigured() throws Exception {
        IMotorolaMXAdminService agent = bind();
        StandInDevice.installPackage(harness.app, "com.example.old");
        new File(BACKUPS).mkdirs();
        File backup = new File(BACKUPS + "com.example.old.apk");
        Files.write(backup.toPath(), new byte[]{1});

        assertTrue(agent.deletePackageId("com.example.old"));
        assertEquals("Uninstall", mx.value("AppMgr", "Action"));
        assertEquals("com.example.old", mx.value("AppMgr", "Package"));
        assertFalse(backup.exists());
        // Deleting a package that is not installed still returns true but sends nothing to MX, as
        // the unchanged count of received documents shows.
        int received = mx.received.size();
        assertTrue(agent.deletePackageId("com.example.missing"));
        assertEquals(received, mx.received.size());

        assertTrue(agent.enableApplication("com.example.old"));
        assertEquals("EnableApplication", mx.value("AppMgr", "Action"));
        assertTrue(agent.setDefaultHomeScreen("p", "com.example.home"));
        assertEquals("SetDefaultLauncher", mx.value("AppMgr", "Action"));
        assertEquals("com.example.home", mx.value("AppMgr", "Package"));
        // Besides sending SetDefaultLauncher, setDefaultHomeScreen records the choice in
        // AppPreferences; disabling administration later relies on that flag.
        assertTrue(AppPreferences.getInstance().isDefaultHome());
        assertTrue(agent.reserveUID("com.example.old", "c2ln"));
        assertEquals("c2ln", mx.value("AppMgr", "PackageSignature"));

        assertTrue(agent.setClearAppData("p", "com.example.old"));
        assertEquals("ClearApplicationUserData", mx.value("AppMgr", "Action"));
        // clearAppUserData returns nothing, so only the package it sent is checked.
        agent.clearAppUserData("com.example.data");
        assertEquals("com.example.data", mx.value("AppMgr", "Package"));

        assertTrue(agent.addProtectedProcess("com.example.old"));
        assertEquals("AddAppToProtectedList", mx.value("AppMgr", "ProtectedListAction"));
        assertTrue(agent.removeProtectedProcess("com.example.old"));
        assertEquals("RemoveAppFromProtectedList", mx.value("AppMgr", "ProtectedListAction"));
        assertEquals("com.example.old", mx.value("AppMgr", "ProtectedListPackage"));

        StandInDevice.installPackage(harness.app, "com.example.gone");
        assertTrue(agent.removeApp("com.example.gone"));
        assertEquals("com.example.gone", mx.value("AppMgr", "Package"));
        agent.clearAppCache("com.example.gone");
        // An APK path that does not exist makes addApp return false.
        assertFalse(agent.addApp(temp.getRoot() + "/none.apk", "com.example.none"));
    }

    @Test
    public void runningAppsAreFoundByProcessName() throws Exception {
        IMotorolaMXAdminService agent = bind();

        // The service's own process is found by its package name, and a name with no running
        // process is not.
        assertTrue(agent.isAppRunning(harness.app.getPackageName()));
        assertFalse(agent.isAppRunning("com.example.stopped"));
    }

    @Test
    public void backupsAreCopiedRestoredAndRemoved() throws Exception {
        IMotorolaMXAdminService agent = bind();
        clear(new File(BACKUPS));
        File apk = file("agent.apk", "agent");

        // The backup is named after the package, not after the source file.
        assertTrue(agent.copyApkToPersistPath(apk.getPath(), "com.example.backed"));
        assertEquals("agent", read(new File(BACKUPS + "com.example.backed.apk")));
        assertFalse(othersMayWrite(new File(BACKUPS + "com.example.backed.apk")));
        // The copy must also leave the source folder not writable by others.
        assertFalse(othersMayWrite(apk.getParentFile()));
        // A missing source file gives false instead of an exception.
        assertFalse(agent.copyApkToPersistPath(temp.getRoot() + "/missing.apk", "com.example.missing"));

        // Restoring sends an Install for the backup; with one backup in the folder, the last APK
        // recorded is its path.
        assertTrue(agent.restoreBackedupApplications());
        assertEquals(BACKUPS + "com.example.backed.apk", mx.value("AppMgr", "APK"));
        assertEquals("Install", mx.value("AppMgr", "Action"));

        agent.removeBackedupApplications();
        // Removing the backups empties the folder but keeps it, so list() returns an empty array,
        // not null.
        assertArrayEquals(new String[0], new File(BACKUPS).list());
    }

    @Test
    public void filesAndFoldersAreCopiedCreatedRenamedAndDeleted() throws Exception {
        IMotorolaMXAdminService agent = bind();
        File source = file("src/a.txt", "A");
        file("src/deep/b.txt", "B");
        File target = new File(temp.getRoot(), "copy/a.txt");

        // An empty access method copies one file and records SourceAccessMethod "2"; with "1" the
        // next call copies the whole folder tree, nested files included.
        assertTrue(agent.copyFile("", source.getPath(), target.getPath()));
        assertEquals("A", read(target));
        assertFalse(othersMayWrite(source.getParentFile()) || othersMayWrite(target.getParentFile()));
        assertEquals("2", mx.value("FileMgr", "SourceAccessMethod"));
        assertTrue(agent.copyFile("1", source.getParent(), temp.getRoot() + "/tree"));
        assertEquals("B", read(new File(temp.getRoot(), "tree/deep/b.txt")));

        // createFolder also makes missing parents and reports success under "Result".
        Bundle folder = agent.createFolder(temp.getRoot() + "/made/inner");
        assertTrue(folder.getBoolean("Result"));
        assertTrue(new File(temp.getRoot(), "made/inner").isDirectory());
        // createFile creates missing parent folders too.
        assertTrue(agent.createFile(temp.getRoot() + "/made/new/file.txt").getBoolean("Result"));
        assertTrue(new File(temp.getRoot(), "made/new/file.txt").isFile());
        // Renaming a folder carries its contents along, as the file found under "renamed" shows.
        assertTrue(agent.rename(temp.getRoot() + "/made", temp.getRoot() + "/renamed").getBoolean("Result"));
        assertTrue(new File(temp.getRoot(), "renamed/new/file.txt").isFile());

        assertTrue(agent.deleteFile(temp.getRoot() + "/tree"));
        assertFalse(new File(temp.getRoot(), "tree").exists());
        // A second delete of the same path fails, because nothing is left to delete.
        assertFalse(agent.deleteFile(temp.getRoot() + "/tree"));

        // Paths under /proc are refused, and the refusal gives its reason in "Reason".
        Bundle refused = agent.createFolder("/proc/lanrilor/folder");
        assertFalse(refused.getBoolean("Result"));
        assertEquals("Path is not permissible/allowed to be created.", refused.getString("Reason"));
        assertFalse(agent.createFile("/proc/lanrilor/file").getBoolean("Result"));

        assertEquals("/enterprise/usr/lanrilor/", agent.getLanrilorDataDirectory());
        assertEquals("/enterprise/usr/", agent.getUserDirectory());
    }

    /**
     * Puts a file in /data/tmp, where persistence picks up the agent and service APKs; the folder
     * must already exist.
     */
    private static void stage(String name, String content) throws Exception {
        Files.write(new File("/data/tmp/" + name).toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void agentAndServiceArePersistedWithTheStagedFiles() throws Exception {
        IMotorolaMXAdminService agent = bind();
        clear(new File(INSTALL));
        stage("LanriLorAgent.apk", "agent");
        stage("LanriLorMotorolaMXService.apk", "service");

        // Copies both staged APKs into INSTALL, writes the persist XML there and removes the
        // temporary XML and the public flag from /data/tmp.
        Bundle result = agent.persistAgentAndService();

        assertTrue(result.getBoolean("Result"));
        assertEquals("agent", read(new File(INSTALL + "LanriLorAgent.apk")));
        assertEquals("service", read(new File(INSTALL + "LanriLorMotorolaMXService.apk")));
        assertTrue(read(new File(INSTALL + "persist_android_agent.xml")).contains("LanriLorAndroidAgent"));
        assertFalse(new File("/data/tmp/persist_android_agent.xml").exists());
        assertFalse(new File("/data/tmp/public/persist.flag").exists());
        // MX receives the path of the written XML and the name to persist the agent under.
        assertEquals(INSTALL + "persist_android_agent.xml", mx.value("file-details", "XmlFilePathAndName"));
        assertEquals("LanriLorAndroidAgent", mx.value("persist-details", "PersistAsName"));
    }

    @Test
    public void thePersistenceJobServiceRunsBothActions() throws Exception {
        bind();
        clear(new File(INSTALL));
        stage("LanriLorAgent.apk", "agent");
        stage("LanriLorMotorolaMXService.apk", "service");
        // persist_action 1 asks for persistence.
        Intent persist = new Intent(harness.app, PersistenceIntentService.class).putExtra("persist_action", 1);
        PersistenceIntentService.enqueuePersistence(harness.app, persist);
        JobScheduler scheduler = (JobScheduler) harness.app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Enqueueing schedules job 100 aimed at PersistenceIntentService.
        JobInfo job = scheduler.getAllPendingJobs().get(0);
        assertEquals(100, job.getId());
        assertEquals(PersistenceIntentService.class.getName(), job.getService().getClassName());

        PersistenceIntentService service = Robolectric.buildService(PersistenceIntentService.class).create().get();
        // Calls onHandleWork directly instead of waiting for the scheduler; the first run copies
        // the APKs and sends PersistAction 1.
        service.onHandleWork(persist);
        assertEquals("service", read(new File(INSTALL + "LanriLorMotorolaMXService.apk")));
        assertEquals("1", mx.value("PersistMgr", "PersistAction"));

        service.onHandleWork(persist);
        // The second run with the same intent sends PersistAction 2, so some received document has
        // to carry that value.
        assertTrue(mx.received.stream().anyMatch(doc -> doc.contains("<parm name=\"PersistAction\" value=\"2\"/>")));

        // persist_action 2 sets the screen-off timeout to 300000 ms, which is five minutes.
        service.onHandleWork(new Intent().putExtra("persist_action", 2));
        assertEquals(300000, Settings.System.getInt(harness.app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT));
    }

    @Test
    public void stagingPersistsOnceMxIsBoundAndRetriesUntilThen() throws Exception {
        // A harness that is never bound here, so the service has not been created when the first
        // broadcast arrives.
        DeviceHarness harness = new DeviceHarness();
        Intent persistAgent = new Intent("com.lanrilor.admin.persistagent");
        AlarmManager alarms = (AlarmManager) harness.app.getSystemService(Context.ALARM_SERVICE);
        JobScheduler scheduler = (JobScheduler) harness.app.getSystemService(Context.JOB_SCHEDULER_SERVICE);

        // Sent before the service was ever created, as the system delivers it to a fresh process.
        harness.app.sendBroadcast(persistAgent);
        // Flushes the main looper so the broadcast is delivered before the checks.
        DeviceHarness.idle();
        // With no service yet, the receiver schedules a single retry alarm and no job.
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        assertTrue(scheduler.getAllPendingJobs().isEmpty());

        // After binding, the same broadcast cancels the alarm and enqueues job 100.
        harness.bind();
        harness.app.sendBroadcast(persistAgent);
        DeviceHarness.idle();
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        assertEquals(100, scheduler.getAllPendingJobs().get(0).getId());
    }

    /** Writes an APF file: header, then each entry's name, attributes, size and bytes. */
    private File apf(String... namesAndContents) throws Exception {
        // newFolder fails if "apf" already exists, so apf() can be called only once per test.
        File apf = new File(temp.newFolder("apf"), "package.apf");
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(apf))) {
            // DataOutputStream writes big-endian: a short of 1, two NUL-terminated header strings,
            // two ints of 0, three zero bytes and thirteen NUL-terminated strings, then the
            // entries.
            out.writeShort(1);
            for (String headerString : new String[]{"name", "heading"}) {
                out.write((headerString + "\0").getBytes(StandardCharsets.US_ASCII));
            }
            out.writeInt(0);
            out.writeInt(0);
            out.write(new byte[3]);
            for (int i = 0; i < 13; i++) {
                out.write(("s" + i + "\0").getBytes(StandardCharsets.US_ASCII));
            }
            // The arguments come in name/content pairs, so three pairs give an entry count of 3.
            out.writeShort(namesAndContents.length / 2);
            for (int i = 0; i < namesAndContents.length; i += 2) {
                out.write((namesAndContents[i] + "\0").getBytes(StandardCharsets.US_ASCII));
                // Each entry: name, six zero bytes, ten "x" strings, then the data length as an
                // int and the data bytes.
                out.write(new byte[6]);
                for (int s = 0; s < 10; s++) {
                    out.write("x\0".getBytes(StandardCharsets.US_ASCII));
                }
                byte[] data = namesAndContents[i + 1].getBytes(StandardCharsets.US_ASCII);
                out.writeInt(data.length);
                out.write(data);
            }
        }
        return apf;
    }

    private void archive(String path, String packageName, String versionName, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = versionName;
        info.versionCode = versionCode;
        shadowOf(harness.app.getPackageManager()).setPackageArchiveInfo(path, info);
    }

    @Test
    public void anApfPackageIsExtractedAndReported() throws Exception {
        IMotorolaMXAdminService agent = bind();
        // The first name has a backslash folder prefix; the agent APK is then read from the APF's
        // own folder as LanriLorAgent.apk, so the prefix is dropped on extraction.
        File apf = apf("apps\\LanriLorAgent.apk", "agent apk", "LanriLorMotorolaMXService.apk", "service apk",
                "WiFiConfig.apk", "wifi apk");
        String dir = apf.getParent() + "/";
        // Registers archive package info per extracted path, so the package manager reports these
        // versions when it reads the extracted APKs.
        archive(dir + "LanriLorAgent.apk", "com.lanrilor.androidagent", "7.1", 71);
        archive(dir + "LanriLorMotorolaMXService.apk", "com.lanrilor.admin.motorolamx", "2.0", 20);
        archive(dir + "WiFiConfig.apk", "com.symbol.wificonfig", "1.1", 5);
        // The installed WiFi package has version code 4, below the archive's 5, so that APK is
        // sent to MX as an Upgrade.
        PackageInfo installedWifi = StandInDevice.installPackage(harness.app, "com.symbol.wificonfig");
        installedWifi.versionCode = 4;
        shadowOf(harness.app.getPackageManager()).installPackage(installedWifi);

        Bundle result = agent.processAPF(apf.getPath());

        assertEquals(0, result.getInt("ReturnCode"));
        // Four strings per reported APK: path, package name, version name and version code; the
        // agent and service are reported, while the WiFi APK is installed instead.
        assertArrayEquals(new String[]{dir + "LanriLorAgent.apk", "com.lanrilor.androidagent", "7.1", "71",
                dir + "LanriLorMotorolaMXService.apk", "com.lanrilor.admin.motorolamx", "2.0", "20"},
                result.getStringArray("Result_String_Array"));
        assertEquals("service apk", read(new File(dir + "LanriLorMotorolaMXService.apk")));
        assertEquals("Upgrade", mx.value("AppMgr", "Action"));
        assertEquals(dir + "WiFiConfig.apk", mx.value("AppMgr", "APK"));

        // An empty path and a missing file both return code 1, told apart by "Reason".
        Bundle empty = agent.processAPF("");
        assertEquals(1, empty.getInt("ReturnCode"));
        assertEquals("Apf path is empty/null", empty.getString("Reason"));
        Bundle missing = agent.processAPF(dir + "missing.apf");
        assertEquals(1, missing.getInt("ReturnCode"));
        assertEquals("Apf file does not exist", missing.getString("Reason"));
    }

    @Test
    public void customXmlIsSubmittedAndItsErrorsReported() throws Exception {
        IMotorolaMXAdminService agent = bind();
        // Mixes CRLF and LF line ends; the document MX receives equals the file with carriage
        // returns removed and outer whitespace trimmed.
        File custom = file("custom.xml", "<wap-provisioningdoc>\r\n<characteristic type=\"UiMgr\">\n"
                + "<parm name=\"ClipBoardUsage\" value=\"1\"/></characteristic>\n</wap-provisioningdoc>\n");

        Bundle applied = agent.processCustomSettings(custom.getPath(), "trigger");
        assertTrue(applied.getBoolean("Result"));
        assertEquals("1", mx.value("UiMgr", "ClipBoardUsage"));
        assertEquals(read(custom).replace("\r", "").trim(), mx.lastReceived());

        // FileAction 4 on a target that does not exist makes MX answer with a
        // characteristic-error, which comes back as the Reason.
        File failing = file("failing.xml", "<wap-provisioningdoc><characteristic type=\"FileMgr\">"
                + "<parm name=\"FileAction\" value=\"4\"/><characteristic type=\"file-details\">"
                + "<parm name=\"TargetPathAndFolderName\" value=\"" + temp.getRoot() + "/absent\"/>"
                + "</characteristic></characteristic></wap-provisioningdoc>");
        Bundle refused = agent.processCustomSettings(failing.getPath(), "trigger");
        assertFalse(refused.getBoolean("Result"));
        assertTrue(refused.getString("Reason").startsWith("<characteristic-error FileMgr="));

        // A missing path and a missing file each fail with their own fixed Reason.
        assertEquals("Path is null or empty", agent.processCustomSettings("", "t").getString("Reason"));
        assertEquals("FileNotFoundException: /data/none.xml Does not exists",
                agent.processCustomSettings("/data/none.xml", "t").getString("Reason"));
    }

    @Test
    public void deviceOwnerIsRequestedWithAnIntent() throws Exception {
        IMotorolaMXAdminService agent = bind();
        Bundle request = new Bundle();
        request.putString("intentVersionDeviceOwner", "6.3");
        request.putString("packageDeviceOwner", "com.lanrilor.androidagent");
        request.putString("classNameDeviceOwner", "com.lanrilor.androidagent.Admin");
        request.putString("actionValueDeviceOwner", "ProvisionDeviceOwner");

        // With all four keys present, MX's Intent characteristic receives the action and class.
        assertTrue(agent.makeDeviceOwnerWithIntent(request).getBoolean("Result"));
        assertEquals("ProvisionDeviceOwner", mx.value("Intent", "Action"));
        assertEquals("com.lanrilor.androidagent.Admin", mx.value("Intent", "Class"));

        // Without the class name the request is refused before anything is sent.
        request.remove("classNameDeviceOwner");
        Bundle refused = agent.makeDeviceOwnerWithIntent(request);
        assertFalse(refused.getBoolean("Result"));
        assertEquals("Error : All required params are NOT present in the input Bundle.", refused.getString("Reason"));
    }
}
