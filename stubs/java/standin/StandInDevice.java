/*
 * Puts the stand-in device in place under Robolectric, for the start and the tests: the MX
 * framework's package installed with its binder answering bindService (as the default framework
 * or as the 4.x one), the privileged command runner answering the com.symbol.osx intent, and the
 * device folders that the app writes to.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import java.io.File;

public final class StandInDevice {
    /** Package names that the app's patterns for the default and the 4.x framework match. */
    public static final String MX_PACKAGE = "com.standin.mxmf";
    public static final String MX4_PACKAGE = "com.standin.emdk.mxframework";
    public static final String[] DEVICE_FOLDERS = {"/enterprise/usr", "/data/tmp/public",
            "/data/data/com.lanrilor.androidagent", "/data/data/com.lanrilor.admin.motorolamx"};

    public final MxFrameworkStandIn mx;
    public final PrivilegedCommandRunnerStandIn commandRunner = new PrivilegedCommandRunnerStandIn();

    public StandInDevice(Application app, String mxVersion, boolean framework4x) {
        mx = new MxFrameworkStandIn(mxVersion);
        String mxPackage = framework4x ? MX4_PACKAGE : MX_PACKAGE;
        installPackage(app, mxPackage);
        ComponentName mxService = new ComponentName(mxPackage, mxPackage + ".MxFrameworkService");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(mxService), mxService, mx);
        String runnerAction = "com.symbol.osx.proxyframework.IPrivilegedCommandRunner";
        ComponentName runner = new ComponentName("com.symbol.osx.proxyframework",
                "com.symbol.osx.proxyframework.PrivilegedCommandRunnerService");
        installPackage(app, runner.getPackageName());
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(runner);
        shadowOf(app.getPackageManager()).addIntentFilterForService(runner, new IntentFilter(runnerAction));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(runnerAction).setComponent(runner), runner, commandRunner);
        for (String folder : DEVICE_FOLDERS) {
            new File(folder).mkdirs();
        }
    }

    public static PackageInfo installPackage(Application app, String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
        return info;
    }
}
