/*
 * Checks how getBrandType picks a brand from the getprop properties file. Each case writes the
 * file, resets static state and asks a new PlatformVersionDetector instance for the brand. The
 * test restores the file's bytes afterwards.
 */
package com.mx.telvirix.proxy;

import static org.junit.Assert.assertEquals;

import com.lanrilor.admin.motorolamx.DeviceHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/** The command runner's brand comes from the two version properties that getprop answers. */
@RunWith(RobolectricTestRunner.class)
public class PlatformVersionDetectorTest {
    /**
     * The test overwrites this shared file and puts its old contents back in finally.
     */
    private static final Path PROPERTIES = Paths.get("stubs/getprop.properties");

    private static int brandWith(String properties) throws Exception {
        Files.write(PROPERTIES, properties.getBytes(StandardCharsets.UTF_8));
        // The reset comes before getInstance so that the detector reads the file just written.
        DeviceHarness.resetStatics();
        return PlatformVersionDetector.getInstance().getBrandType();
    }

    @Test
    public void theEnterpriseVersionWinsOverTheOsxVersion() throws Exception {
        byte[] saved = Files.readAllBytes(PROPERTIES);
        try {
            // With both versions set, the enterprise version gives brand 1.
            assertEquals(1, brandWith("ro.motosln.enterprise.version=4.0\nro.symbol.osx.version=9.1\n"));
            // An empty enterprise value falls through to the osx version, which gives brand 2.
            assertEquals(2, brandWith("ro.motosln.enterprise.version=\nro.symbol.osx.version=9.1\n"));
            // With neither property present, the brand is 0.
            assertEquals(0, brandWith("ro.build.version=15\n"));
        } finally {
            Files.write(PROPERTIES, saved);
        }
    }
}
