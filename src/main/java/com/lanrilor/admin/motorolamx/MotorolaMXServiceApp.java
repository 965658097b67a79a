/*
 * Application startup for the MX service. onCreate stores the application context in a static
 * field and then starts three pieces of work. On a pool thread it compares the OS build
 * fingerprint with the stored one and, when they differ, drops the saved MXMF version and records
 * the new fingerprint. It sets the log level from the debuggable flag. Its startup tasks check
 * device-owner status, create the persistence folders and detect a first run through a flag file,
 * setting enterpriseResetOccurred. The fingerprint check runs at the same time as the rest, so its
 * preference writes have no fixed order against them.
 */
package com.lanrilor.admin.motorolamx;

import android.annotation.SuppressLint;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.lanrilor.admin.common.AppPreferences;
import com.lanrilor.admin.common.DebugFlag;
import com.lanrilor.admin.common.Logger;

import java.io.File;
import java.io.FileOutputStream;

public class MotorolaMXServiceApp extends Application {
    /**
     * Set at the start of onCreate; getAppContext returns null until then.
     */
    @SuppressLint("StaticFieldLeak")
    private static Context appContext;
    public static boolean enterpriseResetOccurred = false;

    public static Context getAppContext() {
        return appContext;
    }

    private void checkDeviceOwnerStatus(Context context) {
        if (Build.VERSION.SDK_INT > 17) {
            // Runs only while the stored flag is false, so once it is true it is not checked
            // again; the stored value is the inverse of whether the agent package is device owner.
            if (!AppPreferences.getInstance().isAsDeviceAdmin()) {
                DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(DEVICE_POLICY_SERVICE);
                String MDMPackageName = "com.lanrilor.androidagent";
                boolean isDeviceOwner = dpm.isDeviceOwnerApp(MDMPackageName);
                AppPreferences.getInstance().setAsDeviceAdmin(!isDeviceOwner);
            }
        }
        Logger.debug("MXService", "checkIfAgentIsDeviceOwner HasDeviceAdminPrivilege:"
                + Boolean.toString(AppPreferences.getInstance().isAsDeviceAdmin()));
    }

    @SuppressLint({"SetWorldReadable", "SetWorldWritable"})
    private void setPersistenceFolderPermissions(File folder) {
        try {
            // Passing false as the second argument grants each permission to all users, not only
            // the owner; each failure is logged on its own and the remaining calls still run.
            if (!folder.setReadable(true, false)) {
                Logger.error("MotorolaMXServiceApp", "Failed to set " + folder.getAbsolutePath() + " to readable");
            }
            if (!folder.setWritable(true, false)) {
                Logger.error("MotorolaMXServiceApp", "Failed to set " + folder.getAbsolutePath() + " to writable");
            }
            if (!folder.setExecutable(true, false)) {
                Logger.error("MotorolaMXServiceApp", "Failed to set " + folder.getAbsolutePath() + " to executable");
            }
        } catch (Exception exception) {
            Logger.verbose("MotorolaMXServiceApp", exception.getClass().getName()
                    + " occurred setting permission for persistence folder", exception);
        }
    }

    private void createPersistenceFolder(String foldername) {
        try {
            if (!TextUtils.isEmpty(foldername)) {
                File folder = new File(foldername);
                if (!folder.exists()) {
                    // Permissions are widened only for a folder this call created; an existing
                    // folder or a failed mkdir is left as it is, and mkdir does not create missing
                    // parents.
                    if (folder.mkdir()) {
                        this.setPersistenceFolderPermissions(folder);
                    }
                }
            }
        } catch (Exception exception) {
            Logger.verbose("MotorolaMXServiceApp", exception.getClass().getName()
                    + " occurred creating persistence folder " + foldername, exception);
        }
    }

    private void resetOnBuildChange() {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @SuppressLint("ApplySharedPref")
            @Override
            public void run() {
                AppPreferences prefs = AppPreferences.getInstance();
                String buildFingerPrint = Build.FINGERPRINT;
                // With no fingerprint stored yet the comparison fails, so a first run also takes
                // this path.
                if (!buildFingerPrint.equalsIgnoreCase(prefs.getValue("os_build", ""))) {
                    if (!prefs.removeValue("mxmf_version")) {
                        Logger.error("Failed to reset saved MXMF Version");
                    }

                    // The new fingerprint is stored even when the version removal failed, so that
                    // build is not checked again.
                    if (!prefs.setValueCommit("os_build", buildFingerPrint)) {
                        Logger.error("Failed to set build fingerprint");
                    }
                }
            }
        });
    }

    private void initLibraries() {
        DebugFlag.updateFromContext(appContext);
        // Builds that are not debuggable get a minimum log level of Log.DEBUG; debuggable builds
        // keep the Logger's default.
        if (!DebugFlag.isDebuggable()) {
            Logger.setMinLevel(Log.DEBUG);
        }
    }

    private void runStartupTasks() {
        // The Runnable's run() is called directly on this Thread object, so the tasks execute on
        // the calling thread and finish inside onCreate; no separate thread is started.
        new Thread(new Runnable() {

            @Override
            public void run() {
                checkDeviceOwnerStatus(appContext);
                createPersistenceFolders();

                if (checkEnterpriseReset()) {
                    Logger.debug("Enterprise reset occurred");
                    enterpriseResetOccurred = true;
                }
            }
        }).run();
    }

    private void createPersistenceFolders() {
        createPersistenceFolder("/enterprise/usr/lanrilor/");
        createPersistenceFolder("/enterprise/usr/lanrilor/install/");
    }

    private boolean checkEnterpriseReset() {
        boolean firstRun = false;

        File mxmfFlag = new File("/data/data/com.lanrilor.admin.motorolamx/reset.flag");
        // The flag file exists only after an earlier run, so its absence marks a first run since
        // it was last removed; the method returns true even if writing the file fails.
        if (!mxmfFlag.exists()) {
            try {
                FileOutputStream out = new FileOutputStream("/data/data/com.lanrilor.admin.motorolamx/reset.flag");
                out.write(0x58);
                out.close();
            } catch (Exception e) {
                Logger.error("Exception occurring writing enterprise reset flag", e);
            }

            firstRun = true;
        }

        return firstRun;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        appContext = this.getApplicationContext();

        resetOnBuildChange();
        initLibraries();
        runStartupTasks();
    }
}
