package com.lanrilor.admin.motorolamx;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    public void launcherShowsVersionNameAndTheServicesMxVersion() {
        DeviceHarness harness = new DeviceHarness();
        harness.bind();
        MotorolaMXLauncherActivity launcher = Robolectric.buildActivity(MotorolaMXLauncherActivity.class).setup().get();
        DeviceHarness.idle();

        assertEquals("Version 1.0, 9.1", ((TextView) launcher.findViewById(R.id.versionText)).getText().toString());
        assertEquals("", ((TextView) launcher.findViewById(R.id.infoText)).getText().toString());
    }
}
