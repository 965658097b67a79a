/*
 * Checks, under Robolectric, the helpers that the app, file and APF jobs use: reading entries out
 * of an APF archive, copying folder trees and deleting backups, probing whether a path can be
 * written, building result bundles, and deciding when a downloaded wificonfig package is handed to
 * MX. The file-only tests need just the TemporaryFolder. The MX tests must call bindMx first,
 * which resets statics, builds a StandInDevice, binds MxmsManager and idles the main looper. Only
 * after that can a command send documents, which the tests then read back from mx.received.
 */
package com.lanrilor.admin.motorolamx.commands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import com.lanrilor.admin.common.ResultBundleBuilder;
import com.lanrilor.admin.motorolamx.DeviceHarness;
import com.lanrilor.admin.motorolamx.apf.ApfEntry;
import com.lanrilor.admin.motorolamx.apf.ApfReader;
import com.lanrilor.admin.motorolamx.fileops.FileUtils;
import com.lanrilor.admin.motorolamx.mdmtoolkit.MxmsManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import standin.MxFrameworkStandIn;
import standin.StandInDevice;

/** The rules that the app, file and APF jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class AppsAndFilesRulesTest {
    /**
     * Each test gets a fresh root, so folder names like "out", "src" or "dest" never clash between
     * tests.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void apfEntriesAreWrittenUnderTheirBaseNameAndReturnTheNextOffset() throws Exception {
        File dir = temp.newFolder("out");
        File apf = temp.newFile("entries.apf");
        // Each entry is written as a NUL-terminated name, 6 bytes, ten NUL-terminated attribute
        // strings, a 4-byte big-endian length from writeInt, and then that many data bytes.
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(apf))) {
            // The name carries backslash folders, yet the assertions expect only the base name
            // Agent.apk to be created in dir.
            out.write("dir\\sub\\Agent.apk\0".getBytes(StandardCharsets.US_ASCII));
            out.write(new byte[6]);
            for (int i = 0; i < 10; i++) {
                out.write("attr\0".getBytes(StandardCharsets.US_ASCII));
            }
            out.writeInt(3);
            out.write(new byte[]{7, 8, 9});
            out.write("next\0".getBytes(StandardCharsets.US_ASCII));
            out.write(new byte[6]);
            for (int i = 0; i < 10; i++) {
                out.write("\0".getBytes(StandardCharsets.US_ASCII));
            }
            // The second entry declares 100 data bytes but only one follows, and extractFrom is
            // expected to return -1 for it.
            out.writeInt(100);
            out.write(new byte[]{1});
        }
        ApfReader reader = new ApfReader(new RandomAccessFile(apf, "r"));

        ApfEntry first = new ApfEntry();
        int offset = first.extractFrom(reader, dir);
        // Worked offset: the name is 17 characters plus NUL, so 18, then 6 bytes, then ten
        // "attr\0" at 5 bytes each for 50, then 4 for the length and 3 data bytes, giving 81.
        assertEquals(18 + 6 + 50 + 4 + 3, offset);
        assertEquals(new File(dir, "Agent.apk"), first.getFile());
        assertEquals(3, first.getFile().length());

        reader.seek(offset);
        assertEquals(-1, new ApfEntry().extractFrom(reader, dir));
        reader.close();

        // An empty name falls back to tmp.txt in the directory. A name with forward-slash folders
        // resolves to a file that is not yet created.
        assertEquals(new File(dir, "tmp.txt"), new ApfEntry().resolveOutputFile("", dir));
        assertFalse(new ApfEntry().resolveOutputFile("a/b/Agent.apk", dir).exists());
    }

    /** The folder, listing one child that is gone by the time it is copied before the ones it has. */
    private static File listingAGoneFile(File dir) {
        // The anonymous File keeps the real path, but its list() puts the nonexistent gone.apk
        // ahead of the real children, so any walk over list() meets a missing child first.
        return new File(dir.getPath()) {
            @Override
            public String[] list() {
                String[] present = super.list();
                String[] listed = new String[present.length + 1];
                listed[0] = "gone.apk";
                System.arraycopy(present, 0, listed, 1, present.length);
                return listed;
            }
        };
    }

    @Test
    public void filesAreCopiedRecursivelyAndBackupsDeleted() throws Exception {
        File src = temp.newFolder("src");
        Files.write(new File(src, "one.apk").toPath(), new byte[]{1, 2});
        new File(src, "deeper").mkdir();
        Files.write(new File(src, "deeper/two.apk").toPath(), new byte[]{3});
        File dest = new File(temp.getRoot(), "dest");

        // The copy creates dest and the nested deeper folder, and the byte lengths confirm that
        // contents were copied.
        assertTrue(FileUtils.copyRecursive(src, dest));
        assertEquals(2, new File(dest, "one.apk").length());
        assertEquals(1, new File(dest, "deeper/two.apk").length());
        assertFalse(FileUtils.copyRecursive(new File(temp.getRoot(), "missing.apk"), new File(dest, "x.apk")));
        // The copy reports failure because of gone.apk, but the next assertion shows the real
        // child one.apk was still copied after it.
        assertFalse(FileUtils.copyRecursive(listingAGoneFile(src), new File(temp.getRoot(), "partial")));
        assertEquals(2, new File(temp.getRoot(), "partial/one.apk").length());

        assertTrue(FileUtils.deleteBackup(new File(dest, "one.apk")));
        assertFalse(new File(dest, "one.apk").exists());
        // A second delete of the same backup returns false once the file is gone.
        assertFalse(FileUtils.deleteBackup(new File(dest, "one.apk")));
    }

    @Test
    public void writablePathsAreProbedWithATestFolder() throws Exception {
        File dir = temp.newFolder("dir");

        // Probing an existing folder leaves no "test" folder behind. A path whose parent folders
        // do not exist yet still counts as writable, and a path under /proc does not.
        assertTrue(FileCommands.isPathWritable(dir.getPath()));
        assertFalse(new File(dir, "test").exists());
        assertTrue(FileCommands.isPathWritable(dir.getPath() + "/new/file.txt"));
        assertFalse(FileCommands.isPathWritable("/proc/lanrilor/file.txt"));
    }

    @Test
    public void resultBundlesCarryTheirCodes() {
        // With code 0 the Reason is blanked even though one was passed. A nonzero code such as 2
        // keeps it.
        Bundle array = new ResultBundleBuilder().buildArrayResult(0, new String[]{"a"}, "ignored");
        assertEquals(0, array.getInt("ReturnCode"));
        assertEquals("", array.getString("Reason"));
        assertEquals("a", array.getStringArray("Result_String_Array")[0]);
        assertEquals("why", new ResultBundleBuilder().buildArrayResult(2, new String[0], "why").getString("Reason"));

        // A false result maps to ReturnCode 1 and keeps the reason. A true result maps to 0 and
        // blanks the reason.
        Bundle failed = new ResultBundleBuilder().buildBooleanResult(false, "why");
        assertFalse(failed.getBoolean("Result"));
        assertEquals(1, failed.getInt("ReturnCode"));
        assertEquals("why", failed.getString("Reason"));
        Bundle worked = new ResultBundleBuilder().buildBooleanResult(true, "ignored");
        assertEquals(0, worked.getInt("ReturnCode"));
        assertEquals("", worked.getString("Reason"));
    }

    /**
     * Both fields are set by bindMx, and update depends on them.
     */
    private Application app;
    private MxFrameworkStandIn mx;

    /** Installs a wificonfig package, offers a downloaded one, and says what MX was asked to do. */
    private String update(String installed, int installedCode, String downloaded, int downloadedCode) throws Exception {
        if (installed != null) {
            PackageInfo info = StandInDevice.installPackage(app, installed);
            info.versionCode = installedCode;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        // The temp file stays empty. Only the archive info registered for its path tells the
        // package manager what it holds.
        File apk = temp.newFile();
        PackageInfo archive = new PackageInfo();
        archive.packageName = downloaded;
        archive.versionCode = downloadedCode;
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk.getPath(), archive);
        // Only documents received after this mark are inspected, so earlier calls in the same test
        // don't leak into the result.
        int before = mx.received.size();

        new AppManager().updateWifiConfig(apk.getPath());

        if (installed != null) {
            // The installed package is removed again so that each call of update starts from the
            // same device state.
            shadowOf(app.getPackageManager()).removePackage(installed);
        }
        StringBuilder actions = new StringBuilder();
        for (String doc : mx.received.subList(before, mx.received.size())) {
            actions.append(doc.contains("Uninstall") ? "uninstall " + doc.contains(installed) + " " : "")
                    .append(doc.contains("Upgrade") && doc.contains(apk.getPath()) ? "upgrade" : "");
        }
        return actions.toString();
    }

    private void bindMx() {
        DeviceHarness.resetStatics();
        app = RuntimeEnvironment.getApplication();
        mx = new StandInDevice(app, "9.1.2.0", false).mx;
        MxmsManager.initialize(app).bind();
        // Idling runs whatever the bind posted to the main looper before any command is sent.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aTreeCopyThroughMxFailsWhenAnyChildFails() throws Exception {
        bindMx();
        File src = temp.newFolder("tree");
        Files.write(new File(src, "kept.txt").toPath(), new byte[]{1});

        // The copy through MX is expected to fail because of the missing gone.apk, while kept.txt
        // still reaches the copy folder.
        assertFalse(new FileCommands().copyPath(listingAGoneFile(src), new File(temp.getRoot(), "copy"), "2"));
        assertTrue(new File(temp.getRoot(), "copy/kept.txt").exists());
    }

    @Test
    public void aBatchFileThatMxRefusesIsNotReportedAsPersisted() {
        bindMx();
        // The batch file is deleted first, and in that state persistBatchFile must report false.
        new File("/enterprise/usr/lanrilor/install/persist_android_agent.xml").delete();

        assertFalse(new PersistenceManager().persistBatchFile());
    }

    @Test
    public void wifiConfigIsUpdatedUnlessItWouldDowngradeOrCrossVendors() throws Exception {
        bindMx();

        // Within one package name, an update is sent only when the downloaded code is at least the
        // installed one: 4 below 5 sends nothing, 5 equals 5 upgrades, 7 above 6 upgrades and 5
        // below 6 does not.
        assertEquals("", update("com.motorolasolutions.wificonfig", 5, "com.motorolasolutions.wificonfig", 4));
        assertEquals("uninstall true upgrade", update("com.motorolasolutions.wificonfig", 5, "com.motorolasolutions.wificonfig", 5));
        // Across the two names, the first-name install is replaced by the second-name package even
        // at code 1, but the reverse is refused even at code 9.
        assertEquals("uninstall true upgrade", update("com.motorolasolutions.wificonfig", 5, "com.symbol.wificonfig", 1));
        assertEquals("", update("com.symbol.wificonfig", 1, "com.motorolasolutions.wificonfig", 9));
        assertEquals("", update("com.symbol.wificonfig", 6, "com.symbol.wificonfig", 5));
        assertEquals("uninstall true upgrade", update("com.symbol.wificonfig", 6, "com.symbol.wificonfig", 7));
        // With nothing installed, only an upgrade is sent and no uninstall.
        assertEquals("upgrade", update(null, 0, "com.symbol.wificonfig", 1));
        int before = mx.received.size();
        // An apk path that does not exist produces no MX documents at all.
        new AppManager().updateWifiConfig(temp.getRoot() + "/absent.apk");
        assertEquals(before, mx.received.size());
    }
}
