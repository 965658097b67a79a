/*
 * Runs one shell command with elevated rights through MxServiceManager, after checking that the
 * app holds either of two privileged-runner permissions. A lazily created singleton holds the
 * application context. runPrivilegedCommand checks its input and the permission, primes the
 * service with a harmless command, then executes the real one and reports success as a boolean.
 */
package com.lanrilor.admin.motorolamx.commands;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.lanrilor.admin.common.Logger;
import com.lanrilor.admin.motorolamx.MotorolaMXServiceApp;
import com.mx.telvirix.proxy.MxServiceManager;

public class CommandRunner {
    @SuppressLint("StaticFieldLeak")
    private static CommandRunner instance;
    private Context context;

    private CommandRunner() {
        this.context = MotorolaMXServiceApp.getAppContext();
    }

    /**
     * Synchronized so concurrent first calls cannot create two instances.
     */
    public static synchronized CommandRunner getInstance() {
        if (instance == null) {
            instance = new CommandRunner();
        }

        return instance;
    }

    private void sleep(int milliseconds) {
        try {
            Thread.sleep(milliseconds);
        } catch (InterruptedException e) {
            /* do nothing */
        }
    }

    // runs a harmless command until the service responds, at most five attempts
    private void primeShell(MxServiceManager mxServiceManager) {
        for (int i = 0; i < 5; i++) {
            try {
                mxServiceManager.execute("ls /");
                break;
            } catch (Exception | Error e) {
                Logger.error("CommandRunner", e.getClass().getName() + " occurred executing dummy command", e);
                // Waits one second between failed attempts; after the fifth failure the loop
                // simply ends and the caller goes on to its real command.
                sleep(1000);
            }
        }
    }

    private boolean hasPrivilegedPermission() {
        boolean hasPermission = false;

        try {
            String packageName = context.getPackageName();
            PackageManager pm = context.getPackageManager();

            // check for either permission
            if ((pm.checkPermission("com.symbol.osx.proxyframework.permission.BIND_PRIVILEGED_COMMAND_RUNNER", packageName) == PackageManager.PERMISSION_GRANTED)
                    || (pm.checkPermission("com.motorolasolutions.emdk.proxyframework.permission.BIND_PRIVILEGED_COMMAND_RUNNER", packageName) == PackageManager.PERMISSION_GRANTED)) {
                hasPermission = true;
            }
        } catch (Exception | Error e) {
            // Any exception or error during the lookup leaves the result false, so a failed check
            // counts as not granted.
            Logger.verbose("CommandRunner", e.getClass().getName() + " occurred checking if privileged command permission is granted.", e);
        }
        return hasPermission;
    }

    /**
     * Synchronized on the singleton, so privileged commands run one at a time. True means only
     * that execute returned without throwing; an empty command, a missing permission or an
     * exception all give false and are logged.
     */
    public synchronized boolean runPrivilegedCommand(String command) {
        boolean success = false;

        try {
            if (TextUtils.isEmpty(command)) {
                Logger.error("Command is empty/null");
                return false;
            }

            if (!hasPrivilegedPermission()) {
                Logger.verbose("CommandRunner", "Privileged command permission is not granted");
                return false;
            }

            MxServiceManager mxServiceManager = MxServiceManager.getInstance(this.context);
            // Priming first gives the service up to five tries to answer before the real command
            // is sent.
            primeShell(mxServiceManager);
            mxServiceManager.execute(command);
            success = true;
        } catch (Exception e) {
            Logger.verbose("CommandRunner", e.getClass().getName() + " occurred running privileged command.", e);
        }

        Logger.info("CommandRunner", "Execution of privilege command " + (success ? "completed" : "failed"));

        return success;
    }

}
