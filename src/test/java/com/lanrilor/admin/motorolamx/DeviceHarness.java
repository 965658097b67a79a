package com.lanrilor.admin.motorolamx;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.preference.PreferenceManager;

import android.support.v4.app.JobIntentService;

import com.lanrilor.admin.common.AppConstants;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;

import standin.StandInDevice;

/**
 * The app on the stand-in device, as the agent meets it: the service created and bound, and its
 * binder reached through a proxy, so that every call is marshalled as a call from another process
 * would be. Robolectric keeps static fields between tests, so the app's singletons start afresh.
 */
public class DeviceHarness {
    final Application app = RuntimeEnvironment.getApplication();
    final StandInDevice device;
    MotorolaMXService service;
    IMotorolaMXAdminService agent;

    DeviceHarness(String mxVersion, boolean framework4x) {
        resetStatics();
        device = new StandInDevice(app, mxVersion, framework4x);
        // The application was created before this test's singletons were reset: start it again.
        app.onCreate();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        for (int i = 0; i < 200 && !Build.FINGERPRINT.equals(prefs.getString("os_build", null)); i++) {
            sleep(10);
        }
    }

    DeviceHarness() {
        this("9.1.2.0", false);
    }

    /** Creates and binds the service as Android does when the agent binds it. */
    IMotorolaMXAdminService bind(Intent intent) {
        service = Robolectric.buildService(MotorolaMXService.class, intent).create().get();
        final IBinder binder = service.onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, MotorolaMXService.class),
                new ComponentName(app, MotorolaMXService.class), binder);
        idle();
        agent = IMotorolaMXAdminService.Stub.asInterface(new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return binder.transact(code, data, reply, flags);
            }
        });
        return agent;
    }

    IMotorolaMXAdminService bind() {
        return bind(new Intent(app, MotorolaMXService.class));
    }

    /** Installs an app signed with a key that the service does not trust, under the given uid. */
    void installForeignApp(int uid) {
        PackageInfo info = StandInDevice.installPackage(app, "com.foreign.app");
        info.signatures = new Signature[]{new Signature(new byte[]{1, 2, 3})};
        info.applicationInfo.uid = uid;
        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf(app.getPackageManager()).setPackagesForUid(uid, "com.foreign.app");
    }

    /** Tells the app's connections that the MX framework went away, as Android does when it dies. */
    void disconnectMx() {
        ComponentName framework = new ComponentName(StandInDevice.MX_PACKAGE, StandInDevice.MX_PACKAGE + ".MxFrameworkService");
        for (ServiceConnection connection : new ArrayList<>(shadowOf(app).getBoundServiceConnections())) {
            connection.onServiceDisconnected(framework);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void resetStatics() {
        setStatic("com.lanrilor.admin.motorolamx.mdmtoolkit.MxmsManager", "instance", null);
        setStatic("com.lanrilor.admin.common.AppPreferences", "instance", null);
        setStatic("com.lanrilor.admin.motorolamx.mdmtoolkit.MdmReadyReceiver", "instance", null);
        setStatic("com.lanrilor.admin.motorolamx.commands.CommandRunner", "instance", null);
        setStatic("com.mx.telvirix.proxy.MxServiceManager", "instanceObj", null);
        setStatic("com.mx.telvirix.proxy.MxServiceManager", "osxCommandRunner", null);
        setStatic("com.mx.telvirix.proxy.PlatformVersionDetector", "instanceObj", null);
        setStatic("com.mx.telvirix.proxy.PlatformVersionDetector", "brandType", 0);
        setStatic("com.lanrilor.admin.motorolamx.MotorolaMXService", "resultCode", 0L);
        try {
            Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
            enqueuers.setAccessible(true);
            ((Map<?, ?>) enqueuers.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        AppConstants.version = "1.3";
        MotorolaMXService.enterpriseResetFlag = true;
        MotorolaMXService.resetDataFlag = false;
    }

    static void setStatic(String className, String field, Object value) {
        try {
            Field f = Class.forName(className).getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
