/*
 * Drives the app's screens under Robolectric: the launcher, the hidden start activity, About,
 * Legal and the open-source licence viewer. Each test checks the texts these screens fill in, the
 * activities and services they start and the broadcasts they send. Every test first constructs a
 * DeviceHarness, whose constructor clears the app's static singletons and runs the application's
 * onCreate again, so no state carries over from an earlier test even where the harness is not used
 * afterwards. Only the first launcher test binds the service, because its version line needs the
 * MX version that the service reads.
 */
package com.lanrilor.admin.motorolamx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.TextView;

import com.lanrilor.ui.activity.OpenSourceLicenseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

/** Jobs 2 to 6: the launcher, hidden start, About, Legal and licence screens. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Reads the shown text of a view by id; the view must exist and be a TextView, otherwise the
     * cast or the call throws and the test errors out.
     */
    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void launcherShowsVersionNameAndTheServicesMxVersion() {
        DeviceHarness harness = new DeviceHarness();
        // Binding first lets the service read the MX version, which the launcher shows after its
        // own version name.
        harness.bind();
        MotorolaMXLauncherActivity launcher = Robolectric.buildActivity(MotorolaMXLauncherActivity.class).setup().get();
        // Running the main looper lets work that was posted during setup finish before the texts
        // are read.
        DeviceHarness.idle();

        assertEquals("Version 1.0, 9.1", text(launcher, R.id.versionText));
        assertEquals("", text(launcher, R.id.infoText));
        // A supported device sends no broadcast at all; the unsupported case below expects one.
        assertTrue(shadowOf(harness.app).getBroadcastIntents().isEmpty());
    }

    @Test
    public void launcherMenuOpensAbout() {
        new DeviceHarness();
        MotorolaMXLauncherActivity launcher = Robolectric.buildActivity(MotorolaMXLauncherActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(launcher);

        // RoboMenu lets onCreateOptionsMenu inflate into a menu that can be searched by item id
        // without a real window.
        Menu menu = new RoboMenu(launcher);
        assertTrue(launcher.onCreateOptionsMenu(menu));
        assertEquals("About", menu.findItem(R.id.about).getTitle().toString());
        // A RoboMenuItem that carries only the id is enough here, so the launcher is expected to
        // choose its action by item id alone.
        assertTrue(launcher.onOptionsItemSelected(new RoboMenuItem(R.id.about)));
        // getNextStartedActivity hands back the earliest started intent that has not been read
        // yet, which here must be the one for the About screen.
        assertEquals(AboutAppActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
    }

    /** A launcher whose own package the package manager does not know, so its version can't be read. */
    public static class UnknownPackageLauncher extends MotorolaMXLauncherActivity {
        @Override
        public String getPackageName() {
            // A package name that the package manager has not installed makes the launcher's
            // lookup of its own version fail, which is the branch this test needs.
            return "com.lanrilor.unknown";
        }
    }

    @Test
    public void launcherWithoutItsVersionSaysTheDeviceIsNotSupported() {
        DeviceHarness harness = new DeviceHarness();

        MotorolaMXLauncherActivity launcher = Robolectric.buildActivity(UnknownPackageLauncher.class).setup().get();

        assertEquals("This device is not supported.", text(launcher, R.id.infoText));
        // Index 0 is the first broadcast since the harness was built, so the notification to the
        // agent must be the first thing sent.
        Intent notify = shadowOf(harness.app).getBroadcastIntents().get(0);
        assertEquals("notifyEnrollComplete", notify.getAction());
        assertEquals("com.lanrilor.androidagent", notify.getPackage());
        // The default is false, so this check passes only if the extra is present and true.
        assertTrue(notify.getBooleanExtra("serviceNotSupported", false));
    }

    @Test
    public void launcherWithHideUiStartsTheServiceQuietlyAndCloses() {
        DeviceHarness harness = new DeviceHarness();
        // setAsDeviceAdmin is set to false here so that the next checks can show it is copied onto
        // the service intent.
        Intent intent = new Intent().putExtra("hideui", true).putExtra("setAsDeviceAdmin", false);

        // Only create runs, so the launcher has to start the service and finish from onCreate
        // alone.
        MotorolaMXLauncherActivity launcher = Robolectric.buildActivity(MotorolaMXLauncherActivity.class, intent).create().get();

        assertTrue(launcher.isFinishing());
        Intent started = shadowOf(harness.app).getNextStartedService();
        assertEquals(MotorolaMXService.class.getName(), started.getComponent().getClassName());
        // The default of true means a missing extra would fail this check, so the false value must
        // really be carried over.
        assertFalse(started.getBooleanExtra("setAsDeviceAdmin", true));
    }

    @Test
    public void hiddenStartStartsTheServiceWithTheExtrasAndClosesOnResume() {
        DeviceHarness harness = new DeviceHarness();
        Intent intent = new Intent().putExtra("setAsDeviceAdmin", true);

        ActivityController<MotorolaMXActivity> controller = Robolectric.buildActivity(MotorolaMXActivity.class, intent).create();
        Intent started = shadowOf(harness.app).getNextStartedService();
        assertEquals(MotorolaMXService.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("setAsDeviceAdmin", false));
        // After create alone the activity is still open; it only closes on resume.
        assertFalse(controller.get().isFinishing());

        // start and resume drive the activity on to the state in which it finishes.
        controller.start().resume();
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void aboutShowsTheVersionAndOpensLegal() {
        new DeviceHarness();
        AboutAppActivity about = Robolectric.buildActivity(AboutAppActivity.class).setup().get();

        // No service is bound in this test, and the About screen shows only the app's version
        // name, without an MX part.
        assertEquals("Version 1.0", text(about, R.id.version_text));
        about.findViewById(R.id.legal_heading).performClick();
        assertEquals(LegalActivity.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void legalHasAWorkingPrivacyLinkAndOpensTheLicenceFile() {
        new DeviceHarness();
        LegalActivity legal = Robolectric.buildActivity(LegalActivity.class).setup().get();

        TextView privacy = legal.findViewById(R.id.privacy_policy_link_about_app);
        // A LinkMovementMethod is what makes a URLSpan in a TextView respond to taps; without it
        // the link would show but not open.
        assertTrue(privacy.getMovementMethod() instanceof LinkMovementMethod);
        // Reads the spans over the whole text; exactly one link is expected.
        URLSpan[] links = ((Spanned) privacy.getText()).getSpans(0, privacy.length(), URLSpan.class);
        assertEquals(1, links.length);
        assertTrue(links[0].getURL().startsWith("https://"));

        legal.findViewById(R.id.legal_desc).performClick();
        Intent licence = shadowOf(legal).getNextStartedActivity();
        assertEquals(OpenSourceLicenseActivity.class.getName(), licence.getComponent().getClassName());
        // The extra names the asset file that the licence screen is to load.
        assertEquals("open_source_license_LanriLor_MXService.txt", licence.getStringExtra("open_source_file_name"));
    }

    /**
     * Builds the activity through setup, so the WebView has already been given its content when it
     * is returned and callers only read what its shadow recorded.
     */
    private static WebView licenceView(Intent intent) {
        OpenSourceLicenseActivity activity = Robolectric.buildActivity(OpenSourceLicenseActivity.class, intent).setup().get();
        return activity.findViewById(R.id.web_view_open_source_text);
    }

    @Test
    public void theLicenceScreenShowsTheNamedAssetAsHtml() {
        new DeviceHarness();
        // The file name has spaces on both sides and the asset is still expected to load, so the
        // screen trims the name before use.
        Intent intent = new Intent().putExtra("open_source_file_name", " open_source_license_LanriLor_MXService.txt ");
        ActivityController<OpenSourceLicenseActivity> controller = Robolectric.buildActivity(OpenSourceLicenseActivity.class, intent).setup();
        OpenSourceLicenseActivity activity = controller.get();
        WebView view = activity.findViewById(R.id.web_view_open_source_text);

        // The shadow keeps the arguments of the last loadDataWithBaseURL call, and data is the
        // HTML string that was passed.
        String page = shadowOf(view).getLastLoadDataWithBaseURL().data;
        assertTrue(page.startsWith("<html>"));
        // pre keeps the licence text's own line breaks, and the wrap styles make long lines break
        // instead of scrolling sideways.
        assertTrue(page.contains("<body><pre style=\"word-wrap: break-word; white-space: pre-wrap;"));
        assertTrue(page.contains("\">Open source software used by the LanriLor MX Service"));
        assertEquals("text/html", shadowOf(view).getLastLoadDataWithBaseURL().mimeType);
        assertEquals("Open source licences", activity.getTitle().toString());

        // recreate destroys the activity and builds it again from saved state; a single fragment
        // afterwards shows that no second copy was added on top of the restored one.
        controller.recreate();
        assertEquals(1, controller.get().getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void theLicenceScreenPrefersAUrlAndFallsBackToTheDefaultFile() {
        new DeviceHarness();
        // Both a URL and a file name are given, and the URL is expected to win.
        WebView byUrl = licenceView(new Intent().putExtra("open_source_url", " https://licences.example/ ")
                .putExtra("open_source_file_name", "ignored.txt"));
        // The URL is loaded without its surrounding spaces.
        assertEquals("https://licences.example/", shadowOf(byUrl).getLastLoadedUrl());
        // Null means loadDataWithBaseURL was never called, so the file was not read at all.
        assertNull(shadowOf(byUrl).getLastLoadDataWithBaseURL());

        // Without either extra the default licence file is shown; the "Apache License" text is
        // what identifies it.
        WebView byDefault = licenceView(new Intent());
        assertTrue(shadowOf(byDefault).getLastLoadDataWithBaseURL().data.contains("Apache License"));
    }
}
