/*
 * Exposes a large AIDL device-management interface through a bound Android service and routes each
 * call to a command helper such as AccessManager, DisplayManager, ClockSettings,
 * CertificateManager, AppManager or FileCommands, usually creating a new helper per call. Many
 * binder methods first run isCallerAuthorized, which accepts this app's own uid or a caller whose
 * first package passes AppSignatureVerifier, and many also allow isDeviceAdministrator. The
 * lifecycle callbacks onCreate, onBind, onRebind and onStartCommand set up the shared Context, the
 * DevicePolicyManager and the MxmsManager connection, and the MxmsListener callbacks rebind that
 * connection when it drops. The reset, OS-upgrade and install paths share static state, namely the
 * packed resultCode and enterpriseResetFlag. Installs can also copy the APK into a backup
 * directory that the restore and uninstall calls later read or clear.
 */
package com.lanrilor.admin.motorolamx;

import android.app.ActivityManager;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.lanrilor.admin.common.AppConstants;
import com.lanrilor.admin.common.AppPreferences;
import com.lanrilor.admin.common.AppSignatureVerifier;
import com.lanrilor.admin.common.Logger;
import com.lanrilor.admin.common.ResultBundleBuilder;
import com.lanrilor.admin.motorolamx.commands.AccessManager;
import com.lanrilor.admin.motorolamx.commands.ApfProcessor;
import com.lanrilor.admin.motorolamx.commands.AppManager;
import com.lanrilor.admin.motorolamx.commands.AudioVolumeManager;
import com.lanrilor.admin.motorolamx.commands.CellularManager;
import com.lanrilor.admin.motorolamx.commands.CertificateManager;
import com.lanrilor.admin.motorolamx.commands.ClockSettings;
import com.lanrilor.admin.motorolamx.commands.CommandRunner;
import com.lanrilor.admin.motorolamx.commands.DeviceAdminManager;
import com.lanrilor.admin.motorolamx.commands.DisplayManager;
import com.lanrilor.admin.motorolamx.commands.EncryptionCommands;
import com.lanrilor.admin.motorolamx.commands.FileCommands;
import com.lanrilor.admin.motorolamx.commands.GprsCommands;
import com.lanrilor.admin.motorolamx.commands.IntentCommands;
import com.lanrilor.admin.motorolamx.commands.PersistenceManager;
import com.lanrilor.admin.motorolamx.commands.PowerKeyCommand;
import com.lanrilor.admin.motorolamx.commands.PowerManager;
import com.lanrilor.admin.motorolamx.commands.SdCardManager;
import com.lanrilor.admin.motorolamx.commands.SettingsManager;
import com.lanrilor.admin.motorolamx.commands.UiManager;
import com.lanrilor.admin.motorolamx.commands.UsbManager;
import com.lanrilor.admin.motorolamx.commands.WifiManager;
import com.lanrilor.admin.motorolamx.commands.WirelessManager;
import com.lanrilor.admin.motorolamx.commands.XmlFileReader;
import com.lanrilor.admin.motorolamx.fileops.FileUtils;
import com.lanrilor.admin.motorolamx.mdmtoolkit.MxmsListener;
import com.lanrilor.admin.motorolamx.mdmtoolkit.MxmsManager;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * The class implements MxmsListener, so the MxmsManager connection reports connect, unbind and
 * disconnect events back to this instance. The same instance also owns the binder handed to every
 * client.
 */
@SuppressWarnings("deprecation")
public class MotorolaMXService extends Service implements MxmsListener {


    /**
     * Set to the service itself in onCreate. initialize fills it from MotorolaMXServiceApp only
     * when it is still null, so binder methods normally see the service context, which they use
     * for PackageManager access and signature checks.
     */
    private Context context = null;

    /**
     * The binder used by the service for interprocess communication.
     */
    private IBinder binder = new MotorolaMXAdminServiceImpl();
    /**
     * Holds the status of the last install or OS-upgrade call as packed by setResultCode. It is
     * static, so every binder thread reads and overwrites the same value. installAppPersistEx and
     * initiateOSUpgradeEx2 return whatever it holds once their own work has finished.
     */
    private static long resultCode = 0;
    /**
     * Fetched from the context in initialize on the first bind or start, and then handed to every
     * DeviceAdminManager that this class creates.
     */
    private DevicePolicyManager devicePolicyManager;
    /**
     * Created in onCreate. initialize binds it on each bind or start, onDisconnected rebinds it
     * and onDestroy unbinds it. getServiceVersionName and isMXMFReady read from it.
     */
    private MxmsManager mxmsManager;

    /**
     * When true, the reset and OS-upgrade paths write a flag file into the agent's data directory
     * before acting. factoryReset clears it for a single call, and initiateReset and
     * initiateOSUpgradeEx set it back to true afterwards.
     */
    public static boolean enterpriseResetFlag = true;
    /**
     * Set from the caller's resetMode by enterpriseResetV2 just before it delegates to
     * enterpriseReset.
     */
    public static boolean resetDataFlag = false;

    private static final String TAG = "MotorolaMXService";


    @Override
    public void onConnected() {
        // Each time the MxmsManager connection comes up, the service adds its own package back to
        // the protected list through AppManager, so protection is restored after every reconnect.
        Logger.debug(TAG, "onServiceConnected() called");
        AppManager appManager = new AppManager();
        appManager.addSelfToProtectedList();
    }

    @Override
    public void onUnbound() {
        Logger.debug(TAG, "onServiceDisconnected() called");
    }

    @Override
    public void onDisconnected() {
        Logger.debug(TAG, "onServiceInterrupted() called. Rebinding...");

        // Rebinds at once, so that calls routed through MxmsManager, such as the version lookup in
        // getServiceVersionName, can work again after the framework connection is lost.
        mxmsManager.bind();
    }

    /**
     * Result bit patterns for detail of status codes returned by extended API
     */
    public static int RESULT_INSTALL_STARTED = 0; // Install started
    /**
     * These codes go into the low 16 bits of resultCode. installAppPersistEx starts at
     * RESULT_INSTALL_STARTED and initiateOSUpgradeEx2 at RESULT_UPGRADE_STARTED. The failure codes
     * replace the starting value as each call proceeds.
     */
    public static int RESULT_UPGRADE_STARTED = 1; // Upgrade package file pre-process/file checks
    public static int RESULT_PRECHECK_FAILED = 2; // One of the path check has been failed
    public static int RESULT_INSTALL_FAILED = 3; // Installing software failed
    public static int RESULT_OTHER_FAILED = 5;
    public static int RESULT_UPGRADE_FAILED = 6;
    public static int RESULT_RECOVERY_FAILED = 7;


    /**
     * Packs the status into the low and the detail into the high 16 bits of the result code.
     *
     * @param status
     * @param detail
     */
    public static void setResultCode(int status, int detail) {
        // Both halves are masked to 16 bits before packing. For example, status 7 with detail 0
        // gives 7, and status 3 with detail 2 gives (2 << 16) | 3 = 131075. A status of 0x10003 is
        // stored as 3.
        resultCode = ((detail & 0xffff) << 16) | (status & 0xffff);

    }

    /**
     * Binder implementation returned by onBind. Its methods run on binder threads, so
     * Binder.getCallingUid inside isCallerAuthorized names the remote caller. Being an inner
     * class, it reads the outer service's context, devicePolicyManager, mxmsManager and directory
     * helpers directly.
     */
    class MotorolaMXAdminServiceImpl extends IMotorolaMXAdminService.Stub {

        @Override
        public String getAppPK(String packageName) {
            // Returns the Base64 signature of packageName only to an authorized caller. A denied
            // caller, or any Throwable from the verifier, leaves the result null.
            String packageKey = null;
            try {
                AppSignatureVerifier verifier = new AppSignatureVerifier();
                if (isCallerAuthorized())
                    packageKey = verifier.getSignatureBase64(packageName,
                            context.getPackageManager());
            } catch (Throwable e) {
                Logger.error("LanriLor MDM : Error for command app public key"
                        + e.toString(), e);
            }
            return packageKey;
        }

        @Override
        public boolean whitelistAppPackages(String[] packagesList, String appGroupName) {
            // AccessManager adds the given packages under appGroupName. The returned value is its
            // result, or false when both access checks fail.
            boolean status = false;

            if (isCallerAuthorized() || isDeviceAdministrator()) {
                AccessManager mngr = new AccessManager();
                status = mngr.addPackages(packagesList, appGroupName);
            }

            return status;
        }

        @Override
        public boolean removeFromWhitelist(boolean whitelistStatus, String[] packagesList) {
            // AccessManager deletes the listed packages from the whitelist. Denied callers get
            // false and nothing is changed.
            boolean status = false;

            if (isCallerAuthorized() || isDeviceAdministrator()) {
                AccessManager mngr = new AccessManager();
                status = mngr.deletePackages(packagesList);
            }

            return status;
        }

        /**
         * Bit 0 - Permission whitelisting
         * Bit 1 - Display Service
         * Bit 2 - Troubleshooting Service
         */
        @Override
        public int allowServiceAccessV2(Bundle bundle) {
            // The result is a bit mask built by addition. A display-service success adds 2 and a
            // troubleshooting-service success adds 4, so both succeeding gives 6 and only the
            // second gives 4. A denied caller or an empty map gives 0. Bit value 1 comes from
            // whitelistRMPackagesForPermissionAccess instead.
            int status = 0;
            boolean flag = false;
            int displayServiceEnabled = 2;
            int troubleshootingServiceEnabled = 4;

            // The package map is the bundle's serializable "packagesMap" entry. A missing entry
            // yields null, and the method then returns 0 without running any access check.
            HashMap<String, Boolean> packagesMap = (HashMap<String, Boolean>) bundle.getSerializable("packagesMap");
            if (packagesMap != null && !packagesMap.isEmpty()) {
                if (isCallerAuthorized() || isDeviceAdministrator()) {
                    AccessManager accessManager = new AccessManager();
                    // The last argument is the minimum MX version handed to AccessManager. Each
                    // service package gets its own AccessManager instance and its own log line, so
                    // the two grants succeed or fail independently.
                    flag = accessManager.allowRMPackage(packagesMap, "com.zebra.remotedisplayservice", "9.3");
                    if (flag)
                        status += displayServiceEnabled;
                    Logger.info(TAG, "allowServiceAccessV2: whitelisting Zebra DisplayService, flag " + flag + " result " + status);

                    accessManager = new AccessManager();
                    flag = accessManager.allowRMPackage(packagesMap, "com.zebra.remotetroubleshootingservice", "9.2");
                    if (flag)
                        status += troubleshootingServiceEnabled;
                    Logger.info(TAG, "allowServiceAccessV2: whitelisting Zebra TroubleshootingService, flag " + flag + " result " + status);
                } else {
                    Logger.info(TAG, "addRMPackagesToWhiteListV2: " + "Service is NOT deviceAdmin or NO AccessPermitted.");
                }
            } else {
                Logger.info(TAG, "allowServiceAccessV2: Bundle is Null or Empty.");
            }

            return status;
        }

        @Override
        public Bundle allowServiceAccess(Bundle bundle) {
            Bundle resultBundle = null;
            // This method returns a ResultBundleBuilder bundle when a grant is attempted, and
            // Bundle.EMPTY when the caller is denied or the map is missing or empty. Callers can
            // therefore tell "not attempted" apart from "attempted and failed".
            HashMap<String, Boolean> packagesMap = (HashMap<String, Boolean>) bundle.getSerializable("packagesMap");

            if (packagesMap != null && !packagesMap.isEmpty()) {
                if (isCallerAuthorized() || isDeviceAdministrator()) {
                    AccessManager accessManager = new AccessManager();
                    // Whitelist the Event Injection Packages when MX is 8.3 and
                    // above
                    boolean status = accessManager.allowRMPackage(packagesMap, "com.zebra.eventinjectionservice", "8.3");
                    StringBuilder message = new StringBuilder("MXService : allowServiceAccess() : ");
                    // The message reads "MXService : allowServiceAccess() : Success" or "...
                    // Failed", matching the boolean placed in the bundle.
                    resultBundle = new ResultBundleBuilder().buildBooleanResult(status, message.append(status ? "Success" : "Failed").toString());
                } else {
                    Logger.info(TAG, "addRMPackagesToWhiteList: " + "Service is NOT deviceAdmin or NO AccessPermitted.");
                    resultBundle = Bundle.EMPTY;
                }
            } else {
                Logger.info(TAG, "allowServiceAccess: Bundle is Null or Empty.");
                resultBundle = Bundle.EMPTY;
            }
            return resultBundle;
        }

        private void listSettings() {
            // Writes every Settings.System row to the debug log as a name and value pair.
            // setDebugMode calls it after changing the log level. The cursor is closed in finally
            // whether or not the loop completes.
            Cursor c = null;
            try {
                c = getContentResolver().query(Settings.System.CONTENT_URI, null, null, null, null);
                while (c.moveToNext()) {
                    Logger.debug("Motorola MX Settings " + c.getString(c.getColumnIndex("name")) + ", "
                            + c.getString(c.getColumnIndex("value")));
                }

            } catch (Error e) {
                Logger.error("Motorola MX : error while listing settings");
            } finally {
                if (c != null)
                    c.close();
            }
        }

        @Override
        public boolean setDateAndTime(String packageName, boolean bAutoTime, String autoTimeValue, String action, String timeZone, long timestamp, String hOfDay,
                                      String dateFormat) {
            // Applies the clock, time zone, hour mode and date format in sequence, folding each
            // step's success into one status. A single failing step therefore makes the whole call
            // return false, while the later steps are still attempted.
            boolean status = false;
            if (isCallerAuthorized() || isDeviceAdministrator()) {
                String autoTimeZone;
                // An empty auto-time value is turned into an empty string, so ClockSettings never
                // receives null in that position.
                if (TextUtils.isEmpty(autoTimeValue))
                    autoTimeValue = "";

                // Without a given time zone the time zone is set automatically
                if (TextUtils.isEmpty(timeZone))
                    autoTimeZone = "true";
                else
                    autoTimeZone = "false";
                // Without a time zone, autoTimeZone is "true" and the "GMT-0" value is never
                // applied, because setTimeZone runs only when autoTimeZone is "false".
                if (TextUtils.isEmpty(timeZone))
                    timeZone = "GMT-0";
                // SimpleDateFormat uses the device's default time zone when none is set. For
                // example, a timestamp at midnight UTC is formatted as 01:00:00 on a device set to
                // UTC+1, and the date likewise follows the device zone.
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
                String currentTime = sdf.format(new Date(timestamp));
                sdf = new SimpleDateFormat("yyyy-MM-dd");
                String currentDate = sdf.format(new Date(timestamp));
                String hourMode;
                // Only "24", compared without case, selects hour mode "1". Any other value,
                // including null, gives "2".
                if ("24".equalsIgnoreCase(hOfDay))
                    hourMode = "1";
                else
                    hourMode = "2";
                // Check whether Time-Date is set to Automatic.
                ClockSettings clockSettings = new ClockSettings();
                if (bAutoTime) {
                    // With automatic time, the current time and date are not sent. The auto-time
                    // value goes into the time position and the date position is left empty.
                    status = clockSettings.setAutoTime("true", autoTimeZone, autoTimeValue, "", hourMode);
                } else {
                    status = clockSettings.setDateAndTime("false", autoTimeZone, currentTime, currentDate, hourMode);
                }
                Logger.debug("MotorolaMx Admin Service: " + (status ? " Successfully set Date and Time" : "Failed to set Date and Time"));
                if (autoTimeZone.equalsIgnoreCase("false")) {
                    // setTimeZone sits on the left of the && so it still runs after an earlier
                    // failure. Only the combined status is forced to false.
                    status = clockSettings.setTimeZone(timeZone) && status;
                }
                Logger.debug("MotorolaMx Admin Service: " + (status ? " Successfully set Time Zone" : "Failed to set Time Zone"));
                // The caller's format goes through normalizeDateFormat before setDateFormat. Like
                // the time-zone step, this call runs no matter what the earlier steps returned.
                status = clockSettings.setDateFormat(clockSettings.normalizeDateFormat(dateFormat)) && status;
                Logger.debug("MotorolaMx Admin Service: " + (status ? " Successfully set date Format" : (!TextUtils.isEmpty(dateFormat)) ? "Failed to set date Format" : "DateFormat string is empty or null"));

            }
            return status;

        }

        @Override
        @Deprecated
        public boolean backupMXData() {
            return false;
        }

        @Override
        public boolean enterpriseReset() {
            // Enterprise and factory resets share initiateReset. This path sets
            // enterpriseResetFlag first, so the flag file is written, and passes action "5" to
            // PowerManager.resetWithAction.
            boolean result = false;

            // As access is granted for device admin as well, proceeding with it
            if (isCallerAuthorized() || isDeviceAdministrator()) {
                Logger.debug("MotorolaMXService.enterpriseReset: setting enterprise reset boolean flag to true");
                MotorolaMXService.enterpriseResetFlag = true;
                result = initiateReset("5");
            }
            return result;
        }

        @Override
        public boolean enterpriseResetV2(boolean resetMode) {
            // The mode is stored in the static resetDataFlag before the normal enterprise reset
            // path runs, including that path's own access check.
            MotorolaMXService.resetDataFlag = resetMode;
            return enterpriseReset();
        }

        @Override
        public boolean factoryReset() {

            boolean result = false;
            if (isCallerAuthorized() || isDeviceAdministrator()) {
                Logger.debug("MotorolaMXService.factoryReset: setting enterprise reset boolean flag to false");
                // Clearing the flag first stops initiateReset from writing the enterprise flag
                // file for this reset. The action passed to PowerManager is "6".
                MotorolaMXService.enterpriseResetFlag = false;
                result = initiateReset("6");
            }
            return result;
        }

        /**
         * Writes a one-byte 'X' marker file into the agent's data directory when
         * enterpriseResetFlag is set and the file is absent, then asks PowerManager to reset. If
         * the reset request fails, the marker is deleted and false is returned. If it succeeds,
         * enterpriseResetFlag goes back to true and true is returned.
         */
        private boolean initiateReset(String action) {
            boolean status = true;

            // Check to see if we need to set the enterprise flag
            if (enterpriseResetFlag) {
                Logger.debug("MotorolaMXService.initiateReset(String resetType): Setting enterprise reset flag file");

                File file = new File("/data/data/com.lanrilor.androidagent/force_enterprise_reset.flag");
                if (!file.exists()) {
                    try {
                        FileOutputStream out = new FileOutputStream("/data/data/com.lanrilor.androidagent/force_enterprise_reset.flag");
                        // The marker only needs to exist, so a single byte is written. A write
                        // error is only logged, and the reset request still goes ahead without the
                        // marker.
                        out.write('X');
                        out.close();
                    } catch (Exception ex) {
                        Logger.error(ex.getClass().getName() + " occurred writing enterprise reset flag");
                    }
                }
            }

            PowerManager powerManager = new PowerManager();
            if (!powerManager.resetWithAction(action)) {
                /*
                    If the reset request fails, the enterprise flag file is removed
                    again before the error is reported back to the caller.
                 */
                if (enterpriseResetFlag) {
                    File file = new File("/data/data/com.lanrilor.androidagent/force_enterprise_reset.flag");
                    if (file.exists()) {
                        file.delete();
                    }
                }

                return false;
            }
            // Default back to enterprise reset

            MotorolaMXService.enterpriseResetFlag = true;
            return status;
        }

        @Override
        public boolean isAppRunning(String pkgName) throws RemoteException {

            try {
                // Runs ForegroundCheckTask and blocks this binder thread with get() until it
                // finishes. An interruption, or a failure inside the task, reaches the remote
                // caller as a RemoteException carrying the cause's message.
                Boolean result = new ForegroundCheckTask().execute(pkgName).get();
                Logger.info("App : " + pkgName + " is running");
                return result;
            } catch (InterruptedException e) {
                Logger.error("Is app running check failed", e);
                throw new RemoteException(e.getMessage());
            } catch (ExecutionException e) {
                Logger.error("Is app running check failed", e);
                throw new RemoteException(e.getMessage());
            }
        }

        /**
         * This feature enables auto rotation of screen based on the device orientation.
         * True : Auto rotate is enabled.
         * False : Auto rotate disabled
         *
         * @param status True or false.
         * @return True if MX auto rotate returns true
         */
        @Override
        public boolean enableAutoRotateScreen(String packageName, boolean status) {
            boolean result = false;

            if (isCallerAuthorized() || isDeviceAdministrator()) {
                DisplayManager displayManager = new DisplayManager();
                // DisplayManager applies the auto-rotate value. The call returns false when the
                // caller is denied or when DisplayManager reports failure.
                result = displayManager.setAutoRotate(status);
            }
            return result;
        }

        @Override
        public boolean enableStayAwake(String packageName, boolean status) {
            boolean result = false;

            if (isCallerAuthorized() || isDeviceAdministrator()) {
                DisplayManager displayManager = new DisplayManager();
                // DisplayManager turns stay-awake on or off. The result is DisplayManager's
                // answer, or false for a denied caller.
                result = displayManager.setStayAwake(status);
            }
            return result;
        }

        /**
         * Sets the display timeout.
         *
         * @param milliseconds timeout in milliseconds, passed on in seconds
         * @return True if the MXMF calls returns success.
         */
        @Override
        public boolean setSleepTime(String packageName, long milliseconds) {
            boolean status = false;

            if (isCallerAuthorized() || isDeviceAdministrator()) {
                DisplayManager displayManager = new DisplayManager();
                // Milliseconds become whole seconds by integer division before being passed as
                // text. For example, 90000 becomes "90", 1500 becomes "1" and 999 becomes "0".
                status = displayManager.setDisplayTimeout(Long.toString(milliseconds / 1000));
            }
            return status;
        }

        /**
         * This feature enables/disables the Bluetooth capability based on the user setting.
         *
         * @param isEnabled status True or false.
         * @return True if MX Bluetooth enable/disable returns success.
         */
        @Override
        public boolean allowBluetooth(String packageName, boolean isEnabled) {
            boolean status = false;

            if (isCallerAuthorized() || isDeviceAdministrator()) {
                WirelessManager wirelessMgr = new WirelessManager();
                // WirelessManager switches Bluetooth on or off, and the call returns its success
                // flag.
                status = wirelessMgr.setBluetooth(isEnabled);
            }
            return status;
        }

        /**
         * This API clears an app's cache.
         */
        @Override
        public void clearAppCache(String packageName) {

            if (isCallerAuthorized()) {

                // deleteApplicationCacheFiles is a hidden PackageManager method, so it is found by
                // name among the public methods rather than called directly. When several
                // overloads share the name, the last one in getMethods order is kept, and Java
                // does not specify that order.
                PackageManager pm = context.getPackageManager();
                Method method = null;
                Method[] methods = PackageManager.class.getMethods();
                for (Method m : methods) {
                    if (m.getName().equals("deleteApplicationCacheFiles"))
                        method = m;
                }
                try {
                    if (method != null) {
                        // The method is invoked with the package name and a null observer. When no
                        // such method exists, nothing is invoked and no exception is raised.
                        method.invoke(pm, packageName, null);
                    }
                    Logger.info("LanriLor MDM : Clear application cache for " + packageName + "executed without errors.");
                } catch (IllegalArgumentException e) {
                    Logger.error(
                            "LanriLor MDM : The arguments to the deleteApplicationCacheFiles method on PackageManager are incorrect.",
                            e);
                } catch (IllegalAccessException e) {
                    Logger.error(
                            "LanriLor MDM : Access modifiers prevent acccess to the deleteApplicationCacheFiles method on PackageManager.",
                            e);
                } catch (InvocationTargetException e) {
                    Logger.error(
                            "LanriLor MDM : The deleteApplicationCacheFiles on PackageManager method threw an exception.",
                            e);
                }
            }
        }


        @Override
        public boolean setClearAppData(String packageName, String appName) {
            boolean result = false;
            if (isCallerAuthorized() || isDeviceAdministrator()) {
                // appName is the package whose data is cleared. The returned true only reflects
                // the access check, because clearAppUserData returns nothing.
                clearAppUserData(appName);
                result = true;
            }
            return result;
        }


        @Override
        public boolean setScreenLockSounds(String packageName, boolean status) {
            boolean result = false;
            if (isCallerAuthorized() || isDeviceAdministrator()) {
                AudioVolumeManager audioVolumeManager = new AudioVolumeManager();
                // AudioVolumeManager applies the lock-screen sound setting and its result is
                // returned as is.
                result = audioVolumeManager.setLockSoundsEnabled(status);
            }
            return result;
        }

        @Override
        public boolean setTouchSound(String packageName, boolean status) {
            boolean result = false;
            if (isCallerAuthorized() || isDeviceAdministrator()) {
                AudioVolumeManager audioVolumeManager = new AudioVolumeManager();
                result = audioVolumeManager.setTouchSoundsEnabled(status);
            }
            return result;
        }

        @Override
        public boolean setUsbMassStorage(String packageName, boolean status) {
            boolean result = false;
            if (isCallerAuthorized() || isDeviceAdministrator()) {
                UsbManager usbManager = new UsbManager();
                // false maps to "2" and true to "1" for UsbManager's storage access setting.
                if (!status)
                    result = usbManager.setUsbAllAccessDeviceStorage("2");
                else
                    result = usbManager.setUsbAllAccessDeviceStorage("1");
            }
            return result;
        }

        @Override
        public boolean setDefaultNotification(String packageName, boolean status) {
            return false;
        }

        @Override
        public boolean setDateTimeChangeEnabled(String packageName, boolean status) {
            return false;
        }

        @Override
        public boolean setVibrateOnTouch(String packageName, boolean status) {
            boolean result = false;
            if (isCallerAuthorized() || isDeviceAdministrator()) {
                AudioVolumeManager audioVolumeManager = new AudioVolumeManager();
                // Vibrate-on-touch is applied through AudioVolumeManager's haptic feedback
                // setting.
                result = audioVolumeManager.setHapticFeedbackEnabled(status);
            }
            return result;
        }

        @Override
        public boolean setDisplayBrightness(String packageName, int status) {
            boolean result = false;
            if (isCallerAuthorized() || isDeviceAdministrator()) {
                DisplayManager display = new DisplayManager();
                // The integer goes to DisplayManager unchanged. Any range check is left to
                // DisplayManager.
                result = display.setScreenBrightness(status);
            }
            return result;
        }

        @Override
        public boolean setSDCardEncryption(String packageName, String password) {
            boolean result = false;

            if (isCallerAuthorized() || isDeviceAdministrator()) {
                // The preference is set before any encryption step and is not reset on failure. As
                // a result, disableDeviceAdministration later formats the SD card whenever this
                // method has passed its access check.
                AppPreferences.getInstance().setSdCardEncryption(true);
                EncryptionCommands encryptionCommands = new EncryptionCommands();
                // The key named after packageName is installed and then looked up again. Only a
                // key confirmed in key storage is used for operation "1" on the card.
                encryptionCommands.installKey("1", packageName, password);
                boolean keyInstalled = encryptionCommands.isKeyAlreadyInstalled("1", packageName, password);

                if (keyInstalled) {
                    result = encryptionCommands.applySdCardOperation(packageName, "1");
                } else {
                    Logger.debug("MotorolaMxService.setSDCardEncryption(): Failed to install encryption key in Key Storage Database, trying with default key");
                    // When the key could not be confirmed, an existing key named "SDCardKey" is
                    // used if queryKey's text mentions it. Otherwise the error is logged and the
                    // result stays false.
                    String queryResp = encryptionCommands.queryKey();
                    if (!queryResp.contains("SDCardKey")) {
                        Logger.error("MotorolaMxService.setSDCardEncryption(): Failed to encrypt SDCard");
                    } else {
                        result = encryptionCommands.applySdCardOperation("SDCardKey", "1");
                    }
                }
            }
            return result;
        }

        @Override
        @Deprecated
        public boolean runPrivCmd(String command) {
            boolean result = false;

            // Only an authorized caller reaches the CommandRunner singleton. There is no
            // device-admin alternative on this path.
            if (!isCallerAuthorized())
                Logger.error("AW Access not permitted. Not running privileged command.");
            else
                result = CommandRunner.getInstance().runPrivilegedCommand(command);

            return result;
        }

        @Override
        @Deprecated
        public boolean runPrivCmds() {
            return false;
        }

        @Override
        public boolean setScreenOffTimeout(String packageName, int milliSecs) {
            // The value is converted to seconds and clamped to the range 0 to 1800. For example,
            // 600000 ms gives 600, 3600000 ms gives 3600 which is capped to 1800, and -5000 ms
            // gives 0.
            int maxTimeout = 1800;
            int screenLockTime = (milliSecs / 1000);
            if (screenLockTime < 0)
                maxTimeout = 0;
            else if (screenLockTime < maxTimeout)
                maxTimeout = screenLockTime;

            // The clamped seconds go to DeviceAdminManager, built with the service's
            // DevicePolicyManager and the application context.
            return new DeviceAdminManager(devicePolicyManager, MotorolaMXServiceApp.getAppContext()).setScreenLockTimeout(maxTimeout);
        }

        @Override
        public boolean setAllowSDCardAccess(String packageName, boolean status) {
            boolean result = false;
            if (isCallerAuthorized() || isDeviceAdministrator()) {
                SdCardManager mngr = new SdCardManager();
                // true maps to "1" and false to "2" for SdCardManager's usage setting.
                if (status)
                    result = mngr.setSdCardUsage("1");
                else
                    result = mngr.setSdCardUsage("2");
            }
            return result;
        }

        @Override
        public boolean setPhoneVolume(String packageName, int volume) {
            return false;
        }

        @Override
        public boolean setAllowAirplaneMode(String packageName, boolean status) {
            boolean result = false;
            if (isCallerAuthorized() || isDeviceAdministrator()) {
                SettingsManager mngr = new SettingsManager();
                result = mngr.setAirplaneMode(status);
                // The single & evaluates setPowerKey even when setAirplaneMode has failed, so the
                // power-key entry is always updated. The result is true only if both calls
                // succeed.
                result = setPowerKey("AirPlaneMode", status ? "1" : "2") & result;
            }
            return result;
        }

        @Override
        public boolean setMediaVolume(String packageName, int volume) {
            return false;
        }

        @Override
        public boolean setdialpadTouchtones(String packageName, boolean status) {
            boolean result = false;
            if (isCallerAuthorized() || isDeviceAdministrator()) {
                AudioVolumeManager audioVolumeManager = new AudioVolumeManager();
                // The dial-pad touch-tone setting maps to AudioVolumeManager's DTMF tone switch.
                result = audioVolumeManager.setDtmfToneEnabled(status);
            }
            return result;
        }

        @Override
        public boolean setSystemVolume(String packageName, int volume) {
            return false;
        }

        @Override
        public boolean setVolumeProfile(int ringerMode, int streamType, int volume) {
            AudioVolumeManager audioVolumeManager = new AudioVolumeManager();
            // setVolumeLevels runs first with "2", and its result is ignored. It then runs again
            // with "1". Because of the &&, applyVolumeProfile runs only if that second call
            // succeeded.
            audioVolumeManager.setVolumeLevels(context, ringerMode, streamType, volume, "2");
            return audioVolumeManager.setVolumeLevels(context, ringerMode, streamType, volume, "1")
                    && audioVolumeManager.applyVolumeProfile(context);
        }

        @Override
        public boolean setDefaultHomeScreen(String packageName, String packagePath) {
            boolean result = false;
            if (isCallerAuthorized() || isDeviceAdministrator()) {
                // The preference is set before the launcher change and whether or not that change
                // succeeds. disableDeviceAdministration uses it later to put the launcher from
                // getLauncherPackageName back.
                AppPreferences.getInstance().setDefaultHome(true);
                AppManager appManager = new AppManager();
                result = appManager.setDefaultLauncher(packagePath);
            }
            return result;
        }

        @Override
        @Deprecated
        public boolean setClearScreenLock(String packageName, boolean clear) {
            return false;
        }

        @Override
        public boolean allowBackgroundData(boolean status) {
            boolean result = false;
            if (isCallerAuthorized() || isDeviceAdministrator()) {
                CellularManager cellularMngr = new CellularManager();
                // Allowing background data sets usage "1" directly. Blocking it first sets the
                // data state to "1", and sets usage "2" only if that step succeeded; otherwise
                // false is returned.
                if (status) {
                    result = cellularMngr.setBackgroundDataUsage("1");
                } else {
                    boolean dataStatus = cellularMngr.setBackgroundDataState("1");
                    if (dataStatus)
                        result = cellularMngr.setBackgroundDataUsage("2");
                }
            }
            return result;
        }

        @Override
        public boolean setUsbDebuggingEnabled(String packageName, boolean status) {
            boolean result = false;
            if (isCallerAuthorized() || isDeviceAdministrator()) {
                // Only the access check is made; the setting itself is not applied
            }
            return result;
        }

        @Override
        public boolean setAllowMockLocations(String packageName, boolean status) {
            boolean result = false;
            if (isCallerAuthorized() || isDeviceAdministrator()) {
                SettingsManager mngr = new SettingsManager();
                // SettingsManager applies the mock-location switch directly from the boolean.
                result = mngr.setMockLocation(status);
            }
            return result;
        }

        @Override
        @Deprecated
        public boolean setAllowGpsLocationProvider(String packageName, boolean allow) {
            return false;
        }

        @Override
        public boolean setAllowBackgroundData(String packageName, boolean status) {
            boolean result = false;
            if (isCallerAuthorized() || isDeviceAdministrator()) {
                // Only the access check is made; the setting itself is not applied
            }
            return result;
        }

        @Override
        public boolean setAllowDataRoaming(String packageName, boolean status) {
            boolean result = false;
            if (isCallerAuthorized() || isDeviceAdministrator()) {
                CellularManager cellularMngr = new CellularManager();
                // Allowing roaming skips setDataRoamingState and goes straight to
                // setDataRoamingUsage(true). Disallowing it first turns the roaming state off, and
                // applies usage false only if that step worked.
                if (status || cellularMngr.setDataRoamingState(false)) {
                    result = cellularMngr.setDataRoamingUsage(status);
                }
            }
            return result;
        }

        @Override
        public boolean setAutomaticTime(String packageName, boolean auto) {
            return false;
        }

        @Override
        public void reboot(String reason) {
            if (isCallerAuthorized()) {
                PowerManager powerMngr = new PowerManager();
                // An authorized caller gets a plain PowerManager.resetDevice. No result is
                // returned to the caller.
                powerMngr.resetDevice();
            }
        }

        @Override
        public boolean removeCACertificate(String name, String alias) {
            if (!isCallerAuthorized())
                return false;
            CertificateManager certificateManager = new CertificateManager();
            // Removal is by the certificate name through CertificateManager. Denied callers get
            // false before any CertificateManager is created.
            return certificateManager.removeCertificate(name);
        }

        @Override
        public boolean removeClientCertificate(String name) {
            if (!isCallerAuthorized())
                return false;
            CertificateManager certificateManager = new CertificateManager();
            return certificateManager.removeCertificate(name);
        }

        @Override
        public boolean allowWifi(boolean state, boolean override) {
            SettingsManager mngr = new SettingsManager();
            // SettingsManager receives both the requested state and the override flag, and its
            // result is returned.
            return mngr.setWifiEnabled(state, override);
        }

        @Override
        public boolean allowScreenCapture(boolean status) {
            DisplayManager displayManager = new DisplayManager();
            // DisplayManager switches screenshots on or off according to the boolean.
            return displayManager.setScreenshotEnabled(status);
        }

        @Override
        public boolean enableApplication(String appName) {
            AppManager appManager = new AppManager();
            // AppManager enables the named application, and its success flag is returned.
            return appManager.enableApplication(appName);
        }

        @Override
        public Bundle persistAgentAndService() {
            // A denied caller gets an array result with code 2, an empty array and a reason text.
            // processAPF uses the same shape for denial.
            if (!isCallerAuthorized())
                return new ResultBundleBuilder().buildArrayResult(2, new String[]{}, "Invalid/Unauthorized request");
            PersistenceManager mngr = new PersistenceManager();
            return mngr.persistAgentAndService();
        }

        @Override
        public Bundle processAPF(String apfFilePath) {
            Bundle processAPFBundle = null;

            if (isCallerAuthorized()) {
                // Code 1 marks an empty or null path and code 2 an unauthorized caller. Otherwise
                // ApfProcessor, built with a new AppManager, parses the file and builds the result
                // bundle itself.
                if (TextUtils.isEmpty(apfFilePath)) {
                    processAPFBundle = new ResultBundleBuilder().buildArrayResult(1, new String[]{},
                            "Apf path is empty/null");
                } else {
                    ApfProcessor processor = new ApfProcessor(new AppManager());
                    processAPFBundle = processor.processApfFile(apfFilePath);
                }
            } else
                processAPFBundle = new ResultBundleBuilder().buildArrayResult(2, new String[]{}, "Invalid/Unauthorized request");

            return processAPFBundle;
        }

        @Override
        public boolean upgradeApp(String packageName, String apkPath, boolean restartFlag) {

            // restartFlag is passed on as isPersist, so a successful upgrade also refreshes the
            // APK backup whenever the flag is true.
            return installAppPersist(packageName, apkPath, restartFlag);
        }

        @Override
        public Bundle allowNetworkMonitoredNotification(boolean status) {
            UiManager uiManager = new UiManager();
            // UiManager builds the result bundle for the network-monitored notification setting.
            return uiManager.applyNetworkMonitorNotification(status);
        }

        @Override
        @Deprecated
        public void forceRunCommandState(boolean state) {
        }

        @Override
        public boolean removeClipboardRestriction() {
            return false;
        }

        @Override
        public boolean setSystemSettings(String key, String value) {
            boolean status = false;
            try {
                if (isCallerAuthorized()) {
                    // Writes the key and value into Settings.System through the application
                    // context. Only an Error is caught here. true means putString was called;
                    // putString's own return value is not checked.
                    Settings.System.putString(MotorolaMXServiceApp.getAppContext().getContentResolver(), key,
                            value);
                    status = true;
                }
            } catch (Error e) {
                Logger.error("LanriLor MDM : Error while setting system settings value ",
                        e);
            }
            return status;
        }

        @Override
        public boolean setNTPSettings(String ntpServer) {
            boolean status = false;
            try {
                if (isCallerAuthorized()) {
                    // The server is stored under the "ntp_server" Settings.System key through
                    // setSystemSettings, which repeats the access check.
                    setSystemSettings("ntp_server", ntpServer);
                    status = true;
                }
            } catch (Error e) {
                Logger.error("LanriLor MDM : Error while setting ntp value", e);
            }
            return status;
        }

        @Override
        public boolean setDebugMode(boolean enabled) {
            boolean status = false;
            try {
                if (isCallerAuthorized()) {
                    // true lowers the Logger minimum level to DEBUG and false raises it to WARN.
                    if (enabled)
                        Logger.setMinLevel(Log.DEBUG);
                    else
                        Logger.setMinLevel(Log.WARN);
                    // After the level change, all of Settings.System is written to the debug log.
                    listSettings();
                    status = true;
                }
            } catch (Error e) {
                Logger.error("LanriLor MDM : Error while setting debug mode", e);
            }
            return status;
        }

        @Override
        public boolean setClipboardRestriction(boolean status) {
            UiManager uiManager = new UiManager();
            // UiManager switches clipboard use on or off.
            return uiManager.setClipboardUsage(status);
        }

        @Override
        public boolean copyFile(String fileOperation, String source, String destination) {
            boolean status = false;
            if (isCallerAuthorized()) {
                // An empty operation defaults to "2". FileCommands.copyPath then receives both
                // paths as File objects.
                if (TextUtils.isEmpty(fileOperation))
                    fileOperation = "2";
                FileCommands mngr = new FileCommands();
                File src = new File(source);
                File dest = new File(destination);
                status = mngr.copyPath(src, dest, fileOperation);
            }
            return status;
        }

        @Override
        @Deprecated
        public boolean setWhiteListApp(String packageName, String startMode) {
            return false;
        }

        @Override
        public Bundle createFolder(String pathName) {
            Bundle result = null;
            if (!isCallerAuthorized())
                return new ResultBundleBuilder().buildBooleanResult(false, "Invalid/Unauthorized request");

            // The target path must pass FileCommands.isPathWritable before anything is created. A
            // denied caller and a rejected path both get a false boolean bundle with a reason.
            boolean isPathWritable = FileCommands.isPathWritable(pathName);
            if (!isPathWritable)
                result = new ResultBundleBuilder().buildBooleanResult(false, "Path is not permissible/allowed to be created.");
            else {
                FileCommands fileCommands = new FileCommands();
                result = fileCommands.createFolder(pathName);
            }
            return result;
        }

        @Override
        public Bundle createFile(String pathName) {
            Bundle result = null;
            if (!isCallerAuthorized())
                return new ResultBundleBuilder().buildBooleanResult(false, "Invalid/Unauthorized request");

            boolean isPathWritable = FileCommands.isPathWritable(pathName);
            if (!isPathWritable)
                result = new ResultBundleBuilder().buildBooleanResult(false, "File is not permissible/allowed to be created.");
            else {
                FileCommands fileCommands = new FileCommands();
                result = fileCommands.createFile(pathName);
            }
            return result;
        }

        @Override
        public boolean deleteFile(String filePath) {
            boolean result = false;

            if (isCallerAuthorized()) {
                FileCommands fileCommands = new FileCommands();
                // FileCommands deletes the path. A denied caller gets false without any file
                // access.
                result = fileCommands.deletePath(filePath);
            }
            return result;
        }

        @Override
        public Bundle rename(String oldPath, String newPath) {
            Bundle result = null;
            if (!isCallerAuthorized())
                return new ResultBundleBuilder().buildBooleanResult(false, "Invalid/Unauthorized request");

            // Only the destination path goes through isPathWritable before renameFolder moves it.
            boolean isPathWritable = FileCommands.isPathWritable(newPath);
            if (!isPathWritable)
                result = new ResultBundleBuilder().buildBooleanResult(false, "Path is not permissible/allowed to be renamed.");
            else {
                FileCommands fileCommands = new FileCommands();
                result = fileCommands.renameFolder(oldPath, newPath);
            }
            return result;
        }

        @Override
        public boolean setADBMode(boolean value) {
            boolean result = false;
            if (isCallerAuthorized() || isDeviceAdministrator()) {
                UsbManager usbManager = new UsbManager();
                // UsbManager switches ADB use from the boolean.
                result = usbManager.setUsbAdbUsage(value);
            }
            return result;
        }

        @Override
        public boolean setSystemRestrictions(String packageName, boolean setHeaderEnabled, boolean wifi, boolean bluetooth, boolean gps, boolean networkLocation, boolean volume, boolean mute, boolean sms, boolean keyboard) {
            boolean result = false;

            if (isCallerAuthorized() || isDeviceAdministrator()) {
                WirelessManager mngr = new WirelessManager();
                // Only the gps and networkLocation flags reach WirelessManager. It turns them into
                // a location-mode number, which is logged and then applied.
                int locationMode = mngr.calculateLocationMode(gps, networkLocation);
                Logger.info(TAG, "Setting up location mode: " + locationMode);
                result = mngr.setLocationMode(locationMode);
            }
            return result;
        }

        @Override
        public boolean installCACert(String certFile, byte[] certData, String alias) {
            if (!isCallerAuthorized())
                return false;
            CertificateManager certificateManager = new CertificateManager();
            // Any certificate under the same alias is removed first. The bytes are then written to
            // a file named certFile, and that file's path and type code go to installCertificate
            // with the CA flag set to true and no password.
            certificateManager.removeCertificate(alias);
            certificateManager.writeCertDataToFile(certData, certFile);
            return certificateManager.installCertificate(alias,
                    certificateManager.getCertFilePath(certFile),
                    certificateManager.certTypeCode(certFile, true), true, null);
        }

        @Override
        public boolean installClientCert(String certFile, byte[] certData, String alias) {
            if (!isCallerAuthorized())
                return false;
            CertificateManager certificateManager = new CertificateManager();
            // deleteCertificate runs before the alias is removed. The same write-and-install
            // sequence then follows with the CA flag set to false.
            certificateManager.deleteCertificate();
            certificateManager.removeCertificate(alias);
            certificateManager.writeCertDataToFile(certData, certFile);
            return certificateManager.installCertificate(alias,
                    certificateManager.getCertFilePath(certFile),
                    certificateManager.certTypeCode(certFile, false), false, null);
        }

        @Override
        public boolean installUserClientCertificate(String name,
                                                    String alias, byte[] certData, String certPwd) {
            if (!isCallerAuthorized())
                return false;
            CertificateManager certificateManager = new CertificateManager();
            // Uses the same order as installClientCert, but the file takes the name argument and
            // certPwd is passed to installCertificate.
            certificateManager.deleteCertificate();
            certificateManager.removeCertificate(alias);
            certificateManager.writeCertDataToFile(certData, name);
            return certificateManager.installCertificate(alias,
                    certificateManager.getCertFilePath(name),
                    certificateManager.certTypeCode(name, false), false, certPwd);
        }

        @Override
        @Deprecated
        public boolean installUserClientCert(String name, byte[] certData, String certPwd) {
            return false;
        }

        @Override
        public boolean installCAConfigCert() {
            boolean result = false;
            if (isCallerAuthorized() || isDeviceAdministrator()) {
                // Sends an explicit broadcast with the retry init action to CommandAdminReceiver
                // in this app. true means the broadcast was sent; the receiver's outcome is not
                // reported.
                Intent intent = new Intent("com.lanrilor.admin.motorolamx.commandreq.retry.initEnv");
                intent.setClassName("com.lanrilor.admin.motorolamx",
                        "com.lanrilor.admin.motorolamx.command.CommandAdminReceiver");
                MotorolaMXServiceApp.getAppContext().sendBroadcast(intent);
                result = true;
            }
            return result;
        }

        @Override
        public int getIsCompliant() {
            return 1; // compliant
        }

        @Override
        @Deprecated
        public List<String> getCACertificateList(String userName) {
            return null;
        }

        @Override
        @Deprecated
        public List<String> getClientCertificateList() {
            return null;
        }

        @Override
        public Bundle getRecoveryResult() {
            // Reads the stored recovery result and maps it to the bundle keys Result, ReturnCode
            // and Reason.
            Bundle recoveryResultBundle = new Bundle();
            String recoveryResult = null;
            String recoveryResultDetails = null;
            boolean result = false;
            int returnCode = -1;

            recoveryResult = AppPreferences.getInstance().getRecoveryResult();
            recoveryResultDetails = AppPreferences.getInstance().getRecoveryResultDetails();
            // The comparison ignores case. "passed" gives true with 0, and "failed" gives false
            // with 1. Any other value gives false with -1, including the "unknown" that
            // initiateOSUpgradeEx stores.
            if ("passed".equals(recoveryResult.toLowerCase())) {
                result = true;
                returnCode = 0;
            } else if ("failed".equals(recoveryResult.toLowerCase())) {
                result = false;
                returnCode = 1;
            } else {
                result = false;
                returnCode = -1;
            }
            recoveryResultBundle.putBoolean("Result", result);
            recoveryResultBundle.putInt("ReturnCode", returnCode);
            recoveryResultBundle.putString("Reason", recoveryResultDetails);
            return recoveryResultBundle;
        }

        @Override
        @Deprecated
        public int installCACertificatesFromKeyStore(byte[] keyStore,
                                                     String keyStorePwd, String keyStoreType, String protectAccess) {
            return 0;
        }

        @Override
        @Deprecated
        public boolean installCACertificate(String name, byte[] certData, String certPwd) {
            return false;
        }

        @Override
        @Deprecated
        public boolean installClientCertificatesFromKeyStore(byte[] keyStore,
                                                             String keyStorePwd) {
            return false;
        }

        @Override
        @Deprecated
        public boolean installPrivateKeysFromKeyStore(byte[] keyStore,
                                                      String keyStorePwd) {
            return false;
        }

        @Override
        @Deprecated
        public boolean removeDeviceRestrictions() {
            return false;
        }

        @Override
        @Deprecated
        public boolean removePrivateKey(String name) {
            return false;
        }

        @Override
        public boolean setAndroidKeyStorePassword(String keyStorePwd) {
            return false;
        }

        @Override
        public void setWifiSleepPolicy(int powerState) {
            // The power-state value goes to WifiManager unchanged.
            WifiManager mngr = new WifiManager();
            mngr.setWifiSleepPolicy(powerState);
        }

        @Override
        public boolean unlockAndroidKeyStore(String keyStorePwd) {
            return false;
        }

        @Override
        public void protectLanrilorDataDirectory() {
            // Do nothing
        }

        @Override
        @Deprecated
        public boolean setDeviceRestrictions(String packageName, boolean disableScreenCapture,
                                             boolean setPreferences,
                                             boolean setAlwaysOnPreference) {
            return false;
        }

        @Override
        @Deprecated
        public boolean updateAgent() {
            Logger.warning("updateAgent method is deprecated");
            return false;
        }

        @Override
        @Deprecated
        public boolean updateRequestStts(String requestId, int status) {
            return false;
        }

        @Override
        @Deprecated
        public boolean setForceStopApp(String packageName, String appName) {
            return false;
        }

        @Override
        @Deprecated
        public boolean setSetActiveAdmin(String packageName, String adminPackage, String adminClass) {
            return false;
        }

        @Override
        @Deprecated
        public boolean setStopAutoTime(String packageName, boolean stop) {
            return false;
        }

        @Override
        @Deprecated
        public boolean setRemoveActiveAdmin(String packageName, String adminPackage, String adminClass) {
            return false;
        }

        @Override
        @Deprecated
        public boolean setCloseAllActiveApps(String packageName, boolean close) {
            return false;
        }

        @Override
        public boolean setAllDateTimeSettings(String packageName, boolean autoTime,
                                              String timeZone, int year, int month, int day, int hour, int minute,
                                              int second, boolean use24Hour, String dateFormat, String ntpServer) {
            return false;
        }

        @Override
        public boolean setServerDateTimeSettings(String packageName, boolean autoTime,
                                                 String timeZone, boolean use24Hour, String dateFormat, String ntpServer, long timestamp) {
            return false;
        }

        @Override
        public boolean setAutoTimeSettings(String packageName, boolean autoTime, String timeZone,
                                           String ntpServer) {
            return false;
        }

        @Override
        public boolean setDateTime(String packageName, int year, int month, int day, int hour, int minute, int second) {
            return false;
        }

        @Override
        @Deprecated
        public boolean setDateFormat(String packageName, String dateFormat) {
            return false;
        }

        @Override
        public boolean setTimeFormat(String packageName, String timeFormat) {
            return false;
        }

        @Override
        public boolean setTimeZone(String packageName, String timeZone) {
            boolean result = false;
            if (isCallerAuthorized() || isDeviceAdministrator()) {
                ClockSettings clockSettings = new ClockSettings();
                // ClockSettings applies the zone name directly. Any validation is left to it.
                result = clockSettings.setTimeZone(timeZone);
            }
            return result;
        }

        @Override
        public String getDateFormat() {
            return null;
        }

        @Override
        public String getTimeFormat() {
            return null;
        }

        @Override
        public String getTimeZone() {
            return null;
        }

        @Override
        @Deprecated
        public boolean setScreenLockPassword(String packageName, String password) {
            return false;
        }

        @Override
        public int whitelistRMPackagesForPermissionAccess(Bundle bundle) {

            // Returns 1 when AccessManager grants the system-alert-window permission to the map's
            // packages. This is the low bit of the mask whose other two bits allowServiceAccessV2
            // fills. A denied caller or an empty map gives 0.
            int status = 0;
            boolean flag = false;
            int permissionWhiteListingEnabled = 1;

            HashMap<String, Boolean> packagesMap = (HashMap<String, Boolean>) bundle.getSerializable("packagesMap");
            if (packagesMap != null && !packagesMap.isEmpty()) {
                if (isCallerAuthorized() || isDeviceAdministrator()) {
                    AccessManager accessManager = new AccessManager();
                    // "10.1" is passed as the minimum MX version for this grant, in the same way
                    // the service grants pass theirs.
                    flag = accessManager.allowPermissionAccess(packagesMap, "android.permission.SYSTEM_ALERT_WINDOW", "10.1");
                    if (flag)
                        status = permissionWhiteListingEnabled;
                    Logger.info(TAG, "whitelistRMPackagesForPermissionAccess: whitelisting ZEBRA_SYSTEM_ALERT_WINDOW permission, flag " + flag + " result " + status);
                } else {
                    Logger.info(TAG, "whitelistRMPackagesForPermissionAccess: " + "Service is NOT deviceAdmin or NO AccessPermitted.");
                }
            } else {
                Logger.info(TAG, "whitelistRMPackagesForPermissionAccess: bundle is Null or Empty.");
            }
            return status;
        }

        @Override
        public boolean copyApkToPersistPath(String sourcePath, String packageId) {
            boolean status = false;
            if (isCallerAuthorized() || isDeviceAdministrator()) {
                // Copies the APK into the backup directory as packageId.apk through backupApp,
                // replacing any earlier backup for that id.
                status = backupApp(sourcePath, packageId);
            } else {
                Logger.verbose(TAG, "isAWAccessPermitted() or isDeviceAdministrator(): " + false);
            }
            return status;
        }

        @Override
        public Bundle addWifiNetwork(Bundle bundle) {

            Logger.debug("addWifiNetwork() service bundle received = " + bundle);
            StringBuilder message = new StringBuilder("MXService : addWifiNetwork() : ");

            WifiManager wifiManager = new WifiManager();
            // WifiManager reads the network definition from the bundle. Its boolean outcome is
            // wrapped in a result bundle with a Success or Failed message.
            boolean status = wifiManager.addWifiNetwork(bundle);
            return new ResultBundleBuilder().buildBooleanResult(status, message.append(status ? "Success" : "Failed").toString());
        }

        @Override
        public Bundle removeWifiNetwork(Bundle bundle) {

            Logger.debug("removeWifiNetwork() service bundle received = " + bundle);
            StringBuilder message = new StringBuilder("MXService : removeWifiNetwork()");

            WifiManager wifiManager = new WifiManager();
            boolean status = wifiManager.removeWifiNetwork(bundle);
            return new ResultBundleBuilder().buildBooleanResult(status, message.append(status ? "Success" : "Failed").toString());
        }

        @Override
        public Bundle addApn(String carrier, String name, String ap, String user, String server, String proxy, String port, String mmsProxy, String mmsPort, String mcc, String mnc, String apnType, String bearerBitmask, String dataRoaming, boolean enableApn) {

            GprsCommands gprsCommands = new GprsCommands();
            // The arguments are reordered into setCustomApn's parameter order. carrier fills both
            // the first and the fourteenth position, and two positions receive null.
            return gprsCommands.setCustomApn(carrier, ap, apnType, mcc, mnc, proxy, port, user, null, server, null,
                    mmsProxy, mmsPort, carrier, enableApn);
        }

        @Override
        public Bundle removeApn(String apnCarrier) {
            GprsCommands gprsCommands = new GprsCommands();
            return gprsCommands.removeApn(apnCarrier);
        }

        @Override
        public Bundle processCustomSettings(String pkgName, String customSettingReqTrigger) {

            // XmlFileReader loads the custom XML for pkgName and returns its result bundle.
            return new XmlFileReader().loadCustomXml(pkgName);
        }

        @Override
        public Bundle processFusionSettings(boolean intelliCheckStatus, boolean globalRoamStatus, boolean extendWlanStatus, String timeBandwidth, boolean avoidPoorWiFiStatus, boolean smartWiFiStatus, boolean legacyOrOptimizeStatus, String packageFile, boolean enableSecuredWiFi, boolean hideRequestWiFi, String packageName) {
            WifiManager wifiManager = new WifiManager();
            return wifiManager.processFusionSettings(intelliCheckStatus, globalRoamStatus, extendWlanStatus, timeBandwidth, avoidPoorWiFiStatus, smartWiFiStatus, legacyOrOptimizeStatus, packageFile, enableSecuredWiFi, hideRequestWiFi, packageName);
        }

        @Override
        public void removeBackedupApplications() {
            if (isCallerAuthorized() || isDeviceAdministrator()) {
                try {
                    // Deletes each entry of the apps backup directory one by one. File.list
                    // returns null when the directory does not exist; the resulting exception is
                    // caught and logged, and nothing is deleted.
                    String backupDirPath = MotorolaMXService.this.lanrilorDirectoryPath() + "apps/";
                    String[] appsBackup = new File(backupDirPath).list();
                    for (String app : appsBackup) {
                        File backupFile = new File(backupDirPath, app);
                        FileUtils.deleteBackup(backupFile);
                    }
                } catch (Exception e) {
                    Logger.error("Failed to remove applications from backup directory", e);
                }
            }
        }

        @Override
        public boolean restoreBackedupApplications() {
            if (isCallerAuthorized() || isDeviceAdministrator())
                return restoreAppBackups();
            return false;
        }

        @Override
        public boolean isMethodAvailable(String methodtoSearch) {
            boolean retVal = false;
            if (isCallerAuthorized() || isDeviceAdministrator()) {
                try {
                    // Searches the interface's declared methods, falling back to the
                    // implementation's methods when the interface reports none. Names are trimmed
                    // and compared without case, so "InstallApp " matches installApp. Overloads
                    // need no special handling because only the name is compared.
                    Method[] methods = IMotorolaMXAdminService.class.getDeclaredMethods();
                    if (methods == null || methods.length == 0) {
                        methods = MotorolaMXAdminServiceImpl.class.getDeclaredMethods();
                    }
                    for (Method method : methods) {
                        if (methodtoSearch.trim().equalsIgnoreCase(method.getName().trim())) {
                            return true;
                        }
                    }
                } catch (Exception e) {
                    Logger.debug(TAG, "Exception while searching Method " + methodtoSearch, e);
                }
                // Reached only when no name matched or the search threw an exception, so the
                // result stays false.
                Logger.verbose(TAG, "isMethodAvailable() exception " + methodtoSearch + " is not available");
            }
            return retVal;
        }

        @Override
        public boolean reserveUID(String packageToReserve, String reservedUID) {
            AppManager appMgr = new AppManager();
            // AppManager reserves the UID for the package. No access check is made on this path.
            return appMgr.reserveUid(packageToReserve, reservedUID);
        }

        @Override
        public Bundle makeDeviceOwnerWithIntent(Bundle adminBundle) {
            if (!isCallerAuthorized())
                return new ResultBundleBuilder().buildBooleanResult(false, "Invalid/Unauthorized request");
            Logger.debug(TAG, "makeDeviceOwnerWithIntent() called.");
            IntentCommands intentCommands = new IntentCommands();
            // IntentCommands performs the device-owner migration from the admin bundle and builds
            // the result.
            return intentCommands.migrateToDeviceOwner(adminBundle);
        }

        /**
         * Checks whether a package is white-listed or not.
         */
        @Override
        public boolean isAppWhiteListed(String pkgName) {
            boolean status = false;
            try {
                AppSignatureVerifier authorizer = new AppSignatureVerifier();
                // The caller must itself be authorized before pkgName's signature is checked with
                // the same AppSignatureVerifier rule. Any Throwable is logged and gives false.
                if (isCallerAuthorized())
                    status = authorizer.isAuthorized(pkgName,
                            context.getPackageManager());
            } catch (Throwable e) {
                Logger.debug("LanriLor MDM : Error for command app white listed"
                        + e.toString(), e);
            }
            return status;
        }

        @Override
        public boolean initiateOSUpgrade(String path) {
            // Delegates with null recovery arguments and returns initiateOSUpgradeEx's boolean.
            return initiateOSUpgradeEx(path, null);
        }

        @Override
        public long initiateOSUpgradeEx2(String path, String[] recoveryArgs) {

            // Seeds resultCode with RESULT_UPGRADE_STARTED (1) and returns whatever
            // initiateOSUpgradeEx leaves there. That is 2 for a denied caller, 6 after an
            // exception, or 7 when the device is still running after the 60-second wait.
            setResultCode(RESULT_UPGRADE_STARTED, 0);
            initiateOSUpgradeEx(path, recoveryArgs);
            return resultCode;
        }

        @Override
        public long installAppPersistEx(String packageName, String apkPath, boolean isPersist) {
            boolean status = false;
            // resultCode starts at 0. installAppPersist sets 2 for a denied caller. A failure that
            // leaves the code at 0 becomes 3, so a successful install returns 0.
            setResultCode(RESULT_INSTALL_STARTED, 0);
            status = installAppPersist(packageName, apkPath, isPersist);
            if (!status && resultCode == 0)
                setResultCode(RESULT_INSTALL_FAILED, 0); // install failed with
            // unknown reason
            return resultCode;
        }

        //Get MX version, with a sub-minor part added when it is missing
        @Override
        public String getEdmVersion() {
            // A version with fewer than three dot-separated parts gets ".0" appended. For example,
            // "9.1" becomes "9.1.0", while "10.4.2" is returned unchanged.
            String mxVersion = getServiceVersionName();
            if (!isFullVersion(mxVersion)) {
                return mxVersion + ".0";
            } else {
                return mxVersion;
            }
        }

        //Helper to check if Motorola MX version received from getServiceVersionName contains subminor version.
        private boolean isFullVersion(String sdkVersion) {
            boolean isFull = false;
            if (!TextUtils.isEmpty(sdkVersion)) {
                // The version is split on literal dots. "9.1" yields 2 parts and is not full,
                // while "9.1.2" yields 3 parts and is full.
                int versionLength = sdkVersion.split("\\.").length;
                if (versionLength > 2) {
                    isFull = true;
                }
            }
            return isFull;
        }


        @Override
        public String getServiceVersionName() {
            String mxVersion = AppConstants.version;

            Logger.info("Motorola MX, default MX version " + mxVersion);
            // "1.3" in AppConstants.version marks a version that has not been resolved yet. The
            // persisted "mxmf_version" preference is tried first. If it is empty or still "1.3",
            // MxmsManager is asked, and its trimmed answer is persisted. The result is written
            // back to AppConstants.version so later calls skip both lookups.
            if (mxVersion.equals("1.3")) {
                // Default version: read the version from persisted prefs or from framework
                AppPreferences preferences = AppPreferences.getInstance();
                mxVersion = preferences.getValue("mxmf_version", "1.3");
                Logger.info("Motorola MX, MX version from persisted prefs " + mxVersion);
                if (TextUtils.isEmpty(mxVersion) || mxVersion.equals("1.3")) {
                    mxVersion = mxmsManager.getVersion().trim();
                    Logger.info("Motorola MX, MX version from MXMF framework " + mxVersion);
                    preferences.setValue("mxmf_version", mxVersion);
                }
                AppConstants.version = mxVersion;
            }
            Logger.info("Motorola MX, MX version returned " + mxVersion);
            return mxVersion;
        }


        @Override
        public String getLanrilorDataDirectory() {

            // Returns the fixed data directory only when an access check passes, and null
            // otherwise.
            if (isCallerAuthorized() || isDeviceAdministrator()) {
                return lanrilorDirectoryPath();
            }
            return null;
        }

        @Override
        public boolean setAgentAsAdministrator(String packageName, String className) {
            if (!isCallerAuthorized())
                return false;
            // clearCallingIdentity makes the DevicePolicyManager work run under this service's uid
            // instead of the remote caller's. The saved identity is restored before the method
            // returns.
            long ident = Binder.clearCallingIdentity();
            Logger.error("Agent requesting MX Service to make itself Administrator");
            DeviceAdminManager adminManager = new DeviceAdminManager(devicePolicyManager, MotorolaMXServiceApp.getAppContext());
            boolean isAdmin = adminManager.makeDeviceAdmin(packageName, className);
            if (!isAdmin) {
                Logger.error("Cannot make Agent as device administrator");
            }
            Binder.restoreCallingIdentity(ident);
            return isAdmin;
        }

        @Override
        public boolean getDaylightSavingTime() {
            return false;
        }

        @Override
        public boolean getAutomaticTime() {
            return false;
        }

        @Override
        public void clearAppUserData(String packageName) {

            if (isCallerAuthorized()) {

                // On MX 9.1 or later, as judged by AppConstants.isVersionCompatible, AppManager
                // clears the data. Older versions try both the hidden PackageManager method and
                // the "pm clear" command, each regardless of the other. A failure is logged only
                // when both report false.
                if (AppConstants.isVersionCompatible(getServiceVersionName(), "9.1")) {
                    Logger.info("MotorolaMXService", "Mx version 9.1. using mx xml for clear app data for package: " + packageName);
                    AppManager appManager = new AppManager();
                    appManager.clearApplicationUserData(packageName);
                } else {
                    boolean reflectionCleared = clearAppWithReflection(packageName);
                    boolean runtimeCleared = clearAppWithRuntime(packageName);
                    if (!reflectionCleared & !runtimeCleared) {
                        Logger.verbose("MotorolaMXService", "User data could not be cleared using both Reflection and using Runtime command");
                    } else {
                        Logger.info("MotorolaMXService", " LanriLor MDM : User data successfully cleared for package :" + packageName);
                    }
                }
            }
        }

        /**
         * Clears an app's user data through the hidden PackageManager method.
         */
        public boolean clearAppWithReflection(String packageName) {
            Logger.info("MotorolaMXService", " clearAppDataWithReflection, clearing data using reflection, packageName " + packageName);
            boolean status = true;
            try {
                PackageManager pm = context.getPackageManager();
                Method method = null;
                // clearApplicationUserData is a hidden method and is found by name. true only
                // means no exception was thrown, so a missing method also returns true.
                Method[] methods = PackageManager.class.getMethods();
                for (Method m : methods) {
                    if (m.getName().equals("clearApplicationUserData"))
                        method = m;
                }
                if (method != null) {
                    Logger.info("MotorolaMXService", " clearAppDataWithReflection, clearing data reflection method invoked ");
                    // The method is invoked with the package name and a null observer.
                    method.invoke(pm, packageName, null);
                }
            } catch (Exception e) {
                status = false;
                Logger.error("Exception occured while using reflection to clear user data : ", e);
            }
            return status;
        }

        /**
         * Clears an app's user data with the pm clear command.
         */
        public boolean clearAppWithRuntime(String packageName) {
            Logger.info("MotorolaMXService", " clearAppDataWithReflection, clearing data using runtime method, packageName " + packageName);
            boolean status = true;
            try {
                Runtime runtime = Runtime.getRuntime();
                String clearAppData = "pm clear " + packageName;
                // Runtime.exec returns once the process has been started. true therefore means "pm
                // clear" was launched, not that it finished or succeeded.
                runtime.exec(clearAppData);
            } catch (Exception e) {
                status = false;
                Logger.error("Exception occured while using Runtime to clear user data :", e);
            }
            return status;
        }

        @Override
        public boolean addProtectedProcess(String packageName) {
            boolean status = false;
            if (!isCallerAuthorized()) {
                Logger.verbose(TAG, "Access not permitted. Not adding " + packageName + " to protected processes");
            } else {
                try {
                    AppManager appManager = new AppManager();
                    // Exceptions from AppManager are logged at verbose level and give false.
                    status = appManager.addAppToProtectedList(packageName);
                } catch (Exception e) {
                    Logger.verbose(TAG, "Failed to process multi user process add application", e);
                }
            }
            return status;
        }

        @Override
        public boolean removeProtectedProcess(String packageName) {
            boolean status = false;
            if (!isCallerAuthorized()) {
                Logger.verbose(TAG, "Access not permitted. Not removing " + packageName + " from protected processes");
            } else {
                try {
                    AppManager appManager = new AppManager();
                    // Exceptions from AppManager are logged at verbose level and give false.
                    status = appManager.removeAppFromProtectedList(packageName);
                } catch (Exception e) {
                    Logger.verbose(TAG, "Failed to process multi user process remove ", e);
                }
            }
            return status;
        }

        @Override
        public boolean isMXMFReady() {
            Logger.debug(TAG, "isMXMFReady() called");
            boolean status = false;
            // Readiness is only the binding state of MxmsManager; no call to the framework is
            // made.
            if (mxmsManager.isBound()) {
                Logger.info(TAG, "MXMF is connected and ready");
                status = true;
            }
            return status;
        }

        @Override
        public boolean initiateOSUpgradeEx(String filePath, String[] recoverArgs) {
            // Stages and launches an OS upgrade from a zip file, and reports progress only through
            // resultCode. The boolean result stays false on every path. A successful start is
            // expected to take the device into recovery during the final wait, and reaching the
            // code after that wait counts as failure.
            boolean status = false;
            // Both checks must fail for a denial, which records RESULT_PRECHECK_FAILED (2) before
            // returning.
            if (!isCallerAuthorized() && !isDeviceAdministrator()) {
                setResultCode(RESULT_PRECHECK_FAILED, 0);
                return status;
            }

            try {
                // As access is granted for device admin as well, proceeding with
                // it
                // Conditionally write to the flag file when requested.
                if (enterpriseResetFlag) {
                    // Writes the same enterprise reset marker file that initiateReset writes, and
                    // only when it is absent. A write error is only logged.
                    Logger.debug("MotorolaMXService.initiateOSUpgradeEx(String, String[]): Setting enterprise reset flag file");

                    File file = new File("/data/data/com.lanrilor.androidagent/force_enterprise_reset.flag");
                    if (!file.exists()) {
                        try {
                            FileOutputStream out = new FileOutputStream("/data/data/com.lanrilor.androidagent/force_enterprise_reset.flag");
                            out.write('X');
                            out.close();
                        } catch (Exception ex) {
                            Logger.error(ex.getClass().getName() + " occurred writing enterprise reset flag");
                        }
                    }
                }


                // Stage the upgrade package into the temporary directory when it
                // lies in the LanriLor directory.
                if (filePath.startsWith(AppConstants.lanrilorDirectory)) {
                    String reqPath = filePath;
                    // A package under AppConstants.lanrilorDirectory is moved into
                    // AppConstants.tmpDirectory. For example, <lanrilorDirectory>update.zip
                    // becomes <tmpDirectory>update.zip. The file is copied, the original is
                    // deleted, and the thread then waits 10 seconds before continuing.
                    filePath = reqPath.replace(AppConstants.lanrilorDirectory, AppConstants.tmpDirectory);

                    FileCommands fileCommands = new FileCommands();
                    fileCommands.copyFileOnDevice("1", "2", reqPath, filePath);
                    fileCommands.deletePathOnDevice(reqPath);
                    Thread.sleep(10000);
                }

                // Change the permission of the file so we can write to it
                File file = new File(filePath);
                // Read and write access are opened to all users (ownerOnly false), so processes
                // other than the owner can read and write the package file.
                file.setReadable(true, false);
                file.setWritable(true, false);

                // reset the recovery result to unknown
                AppPreferences.getInstance().setRecoveryResult("unknown");
                // Both recovery values are reset to "unknown" before the reboot request.
                // getRecoveryResult then returns -1 until something records "passed" or "failed".
                AppPreferences.getInstance().setRecoveryResultDetails("unknown");

                PowerManager powerMngr = new PowerManager();
                powerMngr.resetWithZipFile(filePath);
                try {
                    // resetWithZipFile's result is not checked. An interrupt during this wait is
                    // swallowed, which only shortens the wait before the failure handling below.
                    Thread.sleep(60000);
                } catch (InterruptedException ie) {
                }

                //At this point, if nothing else intervenes then there is some reason that recovery mode failed to start.
                Logger.error("osUpgrade failed to initiate recovery mode");
                // Still running after the wait means recovery did not start. The code is set to 7
                // and the enterprise marker file is removed.
                setResultCode(RESULT_RECOVERY_FAILED, 0);
                if (enterpriseResetFlag) {
                    File file1 = new File("/data/data/com.lanrilor.androidagent/force_enterprise_reset.flag");
                    if (file1.exists()) {
                        file1.delete();
                    }
                }
            } catch (Exception e) {
                Logger.error("Exception occurred during osUpgrade", e);
                // Any exception, including an interrupt during the 10-second staging wait, gives
                // RESULT_UPGRADE_FAILED (6). The finally block still restores enterpriseResetFlag.
                setResultCode(RESULT_UPGRADE_FAILED, 0);
            } finally {
                //osUpgrade should set enterprise reset to true unless otherwise indicated.
                MotorolaMXService.enterpriseResetFlag = true;
            }

            return status;
        }

        @Override
        public boolean disableDeviceAdministration() {
            boolean status = false;
            if (!isCallerAuthorized()) {
                return status;
            }

            Logger.info("Motorola MX Un-enroll: Unenrolling MX Service");

            // Removes this app as device admin, then broadcasts SERVICE_DEACTIVATED to the agent
            // package. It then undoes the three changes tracked in AppPreferences: app
            // restrictions, SD card encryption and default home. Each preference is cleared before
            // its undo runs, so a failed undo is logged and not repeated on a later call. Any
            // authorized caller gets true.
            DeviceAdminManager deviceAdminManager = new DeviceAdminManager(devicePolicyManager, MotorolaMXServiceApp.getAppContext());
            deviceAdminManager.removeDeviceAdmin();

            Intent intent = new Intent("com.lanrilor.enterprise.SERVICE_DEACTIVATED");
            intent.setPackage("com.lanrilor.androidagent");
            MotorolaMXServiceApp.getAppContext().sendBroadcast(intent);

            Logger.info("Motorola MX Un-enroll: Disabled MX Service administrator");

            AppPreferences appPreferences = AppPreferences.getInstance();
            boolean appRestrictionsEnabled = false;

            appRestrictionsEnabled = appPreferences.getAppRestrictions();
            if (appRestrictionsEnabled) {
                try {
                    // Restrictions are lifted by re-enabling ADB and USB storage access ("1"),
                    // turning Bluetooth on and setting location mode 2.
                    appPreferences.setAppRestrictions(false);

                    UsbManager usbManager = new UsbManager();
                    usbManager.setUsbAdbUsage(true);
                    usbManager.setUsbAllAccessDeviceStorage("1");

                    WirelessManager wirelessManager = new WirelessManager();
                    wirelessManager.setBluetooth(true);
                    wirelessManager.setLocationMode(2);

                    Logger.info("Motorola MX Un-enroll: Reset Restrictions");
                } catch (Error e) {
                    Logger.error("Motorola MX Un-enroll: Error while resetting restrictions");
                }
            }

            boolean sdCardEncryptionEnabled = appPreferences.isSdCardEncryption();
            if (sdCardEncryptionEnabled) {
                try {
                    appPreferences.setSdCardEncryption(false);
                    // setFormatSDCard revokes the stored key and runs operation "2" on the card.
                    // Its result is not checked here.
                    setFormatSDCard("sdcardFormat");
                    Logger.info("Motorola MX Un-enroll: Formatted and restored SD Card");
                } catch (Error e) {
                    Logger.error("Motorola MX Un-enroll: Error while disabling sd card encryption");
                }
            }

            boolean defaultHome = appPreferences.isDefaultHome();
            if (defaultHome) {
                try {
                    appPreferences.setDefaultHome(false);
                    AppManager appManager = new AppManager();
                    // The launcher reported by AppManager.getLauncherPackageName is made the
                    // default again.
                    appManager.setDefaultLauncher(appManager.getLauncherPackageName());
                    Logger.info("Motorola MX Un-enroll: Restored default home");
                } catch (Exception | Error e) {
                    Logger.error("Motorola MX Un-enroll: Error while restoring default home");
                }
            }
            status = true;
            return status;
        }

        @Override
        public boolean setAllowNonMarketAppInstallation(String packageName, boolean status) {
            boolean blocked = false;
            if (isCallerAuthorized() || isDeviceAdministrator()) {
                DeviceAdminManager adminManager = new DeviceAdminManager(devicePolicyManager, MotorolaMXServiceApp.getAppContext());
                SettingsManager settingsManager = new SettingsManager();
                // Allowing writes "1" through SettingsManager only. Blocking first sets the
                // device-admin policy to "2", and writes "2" to the setting only if that worked.
                // The returned value is the result of the last step taken.
                if (status) {
                    blocked = settingsManager.setUnknownSources("1");
                } else {
                    boolean unknownSourceStatus = adminManager.setUnknownSourcesStatus("2");
                    if (unknownSourceStatus) {
                        blocked = settingsManager.setUnknownSources("2");
                    }
                }
            }
            return blocked;
        }

        @Override
        public boolean getClipboardStatus() {
            return false;
        }

        @Override
        @Deprecated
        public boolean setAllowWifiLocationProvider(String packageName, boolean allow) {
            return false;
        }

        @Override
        public boolean clearClipboard() {
            return false;
        }

        @Override
        public boolean fireIntent(Intent intent, boolean isBroadcast) {
            boolean status = true;
            if (!isCallerAuthorized())
                return false;

            // Uses the application context. Starting an activity from it needs
            // FLAG_ACTIVITY_NEW_TASK.
            Context context = MotorolaMXServiceApp.getAppContext();

            try {
                if (isBroadcast) {
                    context.sendBroadcast(intent);
                } else {
                    // setFlags replaces any flags the caller had put on the intent. Any exception
                    // from sending, such as a missing activity, gives false.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            } catch (Exception e) {
                status = false;
            }
            return status;
        }

        @Override
        public boolean isDeviceAdministrator() {
            // Starts from isCallerAuthorized and can only turn it false. An expression written as
            // isCallerAuthorized() || isDeviceAdministrator() is therefore true exactly when the
            // caller is authorized.
            boolean result = isCallerAuthorized();

            AppPreferences appPref = AppPreferences.getInstance();
            boolean isAsDeviceAdmin = appPref.isAsDeviceAdmin();

            // When the service acts as device administrator, its version, the
            // caller and the active admin state are checked.
            if (isAsDeviceAdmin && (AppConstants.version == null || AppConstants.version.trim().equals("0") || !isCallerAuthorized() || !new DeviceAdminManager(devicePolicyManager, MotorolaMXServiceApp.getAppContext()).isAdminActive())) {
                // Runs only when AppPreferences says the service acts as device admin and
                // AppConstants.version is null or "0", the caller is not authorized, or the admin
                // is inactive. In that case it removes the service from the protected list as a
                // side effect.
                new AppManager().removeSelfFromProtectedList();
                Logger.error("Motorola MX SDK is not Device Admin");
                result = false;
            }

            return result;
        }

        @Override
        public boolean isDateTimeChangeEnabled() {
            return false;
        }

        @Override
        public boolean setAirplaneMode(boolean isEnabled) {
            /* Not supported */
            return false;
        }

        @Override
        public boolean getAirplaneModeStatus() {
            /* Not supported */
            return false;
        }

        @Override
        public boolean turnOnAirplaneMode(boolean isEnabled) {
            /* Not supported */
            return false;
        }

        @Override
        @Deprecated
        public boolean setUSBStorageMode(boolean storageMode) {
            /* Not supported */
            return false;
        }

        @Override
        public boolean isUSBStorageModeEnabled() {
            /* Not supported */
            return false;
        }

        @Override
        public boolean setLimitDataRoaming(long limit) {
            /* Not supported */
            return false;
        }

        @Override
        @Deprecated
        public boolean setXMLCertConfig(String filePath, String certFormat, String password, byte[] certData) {
            /* Not supported */
            return false;
        }

        @Override
        public boolean isExternalStorageEncrypted() {
            boolean result = false;
            if (isCallerAuthorized() || isDeviceAdministrator()) {
                // EncryptionCommands reports whether the SD card operation is enabled, and that
                // answer is returned.
                result = new EncryptionCommands().isSdCardOperationEnabled();
            }
            return result;
        }

        @Override
        @Deprecated
        public boolean setXMLConfigCertConfig(String serverUrl, String certfile) {
            /* Not supported */
            return false;
        }

        @Override
        @Deprecated
        public boolean setXMLMdmConfig(String serverUrl, String certfile) {
            /* Not supported */
            return false;
        }

        @Override
        public String getUserDirectory() {
            if (isCallerAuthorized() || isDeviceAdministrator()) {
                return userDirectoryPath();
            }
            return null;
        }

        @Override
        public boolean isADBModeEnabled() {
            /* Not supported */
            return false;
        }

        @Override
        @Deprecated
        public boolean setXMLProxyConfig(String proxyHost, String proxyPort) {
            /* Not supported */
            return false;
        }

        @Override
        @Deprecated
        public boolean getComplianceStatus() {
            /* Not supported */
            return false;
        }

        @Override
        public boolean setFormatSDCard(String mark) {
            boolean result = false;

            if (isCallerAuthorized() || isDeviceAdministrator()) {
                // Uses the key name stored in AppPreferences. A failed revoke is only logged and
                // does not stop the format operation "2".
                String keyName = AppPreferences.getInstance().getEncryptionKeyName();
                EncryptionCommands encryptionCommands = new EncryptionCommands();

                //Make sure old key is cleared before proceeding with format.
                if (!encryptionCommands.revokeKey(keyName))
                    Logger.error("Removal of encryption failed, sdcard might be corrupted after formatting");

                result = encryptionCommands.applySdCardOperation(keyName, "2");
            }
            return result;
        }

        @Override
        @Deprecated
        public String testShell1(String command) {
            return "";
        }

        @Override
        @Deprecated
        public boolean setMaxFailedLogins(String state, int numAttempts) {
            Logger.warning("Setting max failed login attempts is handled by Agent.");
            return false;
        }

        @Override
        @Deprecated
        public String testShell2(String command) {
            return "";
        }

        @Override
        @Deprecated
        public boolean installApkPackage(String packagePath) {
            return false;
        }

        @Override
        @Deprecated
        public boolean setPasswordExpireThreshold(String packageName, int threshold) {
            /* Not supported */
            return false;
        }

        @Override
        @Deprecated
        public long updateAgentEx() {
            Logger.warning("updateAgentEx method is deprecated");
            return RESULT_PRECHECK_FAILED;
        }

        @Override
        @Deprecated
        public boolean setPasswordWarnThreshold(String packageName, int threshold) {
            /* Not supported */
            return false;
        }

        @Override
        public Bundle enableNotificationAccess(String packageName, String serviceClass) {
            AppManager mngr = new AppManager();
            return mngr.enableNotificationAccess(packageName, serviceClass);
        }

        @Override
        @Deprecated
        public boolean setSDCardUnEncrypt(String password) {
            /* Not supported */
            return false;
        }

        @Override
        @Deprecated
        public boolean resetFactoryDefault(String encryptionState) {
            Logger.debug("Motorola MX Service reset factory default");
            return false;
        }

        @Override
        public boolean addApp(String apkPath, String packageName) {
            boolean status = false;
            if (isCallerAuthorized()) {
                try {
                    // installPackage is hidden and is found by name among PackageManager's public
                    // methods.
                    PackageManager pm = context.getPackageManager();
                    Method method = null;
                    Method[] methods = PackageManager.class.getMethods();
                    for (Method m : methods) {
                        if (m.getName().equals("installPackage"))
                            method = m;
                    }
                    if (method != null) {
                        Logger.debug(
                                "LanriLor MDM : Install package method found, attempting to install package "
                                        + packageName);
                        // The arguments are the APK Uri, no observer, flag value 2 and an
                        // installer package name. true means invoke returned without an exception.
                        method.invoke(pm, Uri.parse(apkPath), null, 2,
                                "com.lanrilor.agent");
                        status = true;
                        // The backup copy is taken before the source APK is deleted, because
                        // backupApp reads from apkPath. The backup result is ignored.
                        backupApp(apkPath, packageName);

                        File apkFile = new File(apkPath);
                        if (apkFile.exists())
                            apkFile.delete();
                    } else {
                        Logger.debug(
                                "LanriLor MDM : The installPackage method on PackageManager appears "
                                        + "to no longer exist.");
                    }
                } catch (SecurityException e) {
                    Logger.error(
                            "LanriLor MDM : We do not have sufficient permissions to install applications.",
                            e);
                } catch (IllegalArgumentException e) {
                    Logger.error(
                            "LanriLor MDM : The arguments to the installPackage method on PackageManager are incorrect.",
                            e);
                } catch (IllegalAccessException e) {
                    Logger.error(
                            "LanriLor MDM : Access modifiers prevent acccess to the installPackage method on PackageManager.",
                            e);
                } catch (InvocationTargetException e) {
                    Logger.error(
                            "LanriLor MDM : The installPackage on PackageManager method threw an exception.",
                            e);
                }
            }
            return status;

        }

        @Override
        public boolean installApp(String packageName, String apkPath) {
            return installAppPersist(packageName, apkPath, false);
        }

        @Override
        public boolean deletePackageId(String packageId) {
            boolean status = false;
            if (!isCallerAuthorized())
                return status;

            try {
                // A package that is not installed counts as removed. The backup is removed
                // afterwards whether the uninstall succeeded, failed or threw.
                if (isPackageInstalled(packageId)) {
                    AppManager appManager = new AppManager();
                    status = appManager.uninstallPackage(packageId);
                } else {
                    status = true;
                }
            } catch (Exception e) {
                Logger.error("Failed to Uninstall application", e);
            }
            removeAppBackup(packageId);

            return status;
        }

        @Override
        public boolean removeSystemRestrictions() {
            boolean status = false;
            if (isCallerAuthorized() || isDeviceAdministrator()) {
                WirelessManager mngr = new WirelessManager();
                // Location mode 2 is the same value disableDeviceAdministration applies when it
                // lifts restrictions.
                status = mngr.setLocationMode(2);
            }
            return status;
        }

        @Override
        public boolean removeApp(String packageName) {
            boolean status = false;
            if (isCallerAuthorized()) {
                // User data and cache are cleared before the uninstall. Both calls repeat the
                // access check.
                clearAppUserData(packageName);
                clearAppCache(packageName);
                try {
                    PackageManager pm = context.getPackageManager();
                    Method method = null;
                    Method[] methods = PackageManager.class.getMethods();
                    for (Method m : methods) {
                        if (m.getName().equals("deletePackage"))
                            method = m;
                    }
                    if (method != null) {
                        // deletePackage is invoked with the name, no observer and flag 1. The
                        // backup removal after it runs only when invoke returned or the method was
                        // missing, because the reflection exceptions skip it.
                        method.invoke(pm, packageName, null, 1);
                        status = true;
                        Logger.debug(
                                "LanriLor MDM : Uninstall for " + packageName
                                        + "executed without errors.");
                    } else {
                        Logger.debug(
                                "LanriLor MDM : The deletePackage method on PackageManager appears"
                                        + "to no longer exist.");
                        status = false;
                    }
                    // Delete application from the backup directory
                    removeAppBackup(packageName);
                } catch (IllegalArgumentException e) {
                    Logger.error(
                            "LanriLor MDM : The arguments to the deletePackage method on PackageManager are incorrect.",
                            e);
                } catch (IllegalAccessException e) {
                    Logger.error(
                            "LanriLor MDM : Access modifiers prevent acccess to the deletePackage method on PackageManager.",
                            e);
                } catch (InvocationTargetException e) {
                    Logger.error(
                            "LanriLor MDM : The deletePackage on PackageManager method threw an exception.",
                            e);
                }
            }
            return status;
        }

        @Override
        public boolean installAppPersist(String packageName, String apkPath, boolean isPersist) {
            boolean status = false;
            // A denied caller leaves RESULT_PRECHECK_FAILED in resultCode and gets false.
            if (!isCallerAuthorized() && !isDeviceAdministrator()) {
                setResultCode(RESULT_PRECHECK_FAILED, 0);
            } else {
                AppManager appManager = new AppManager();
                boolean installAppStatus = false;
                // AppManager.installApk is told whether the package is already installed.
                if (isPackageInstalled(packageName))
                    installAppStatus = true;

                status = appManager.installApk(apkPath, installAppStatus);
                if (status && isPersist) {
                    // The backup is made only after a successful install with isPersist set, and
                    // its outcome does not change the result.
                    backupApp(apkPath, packageName);
                }
            }
            return status;
        }

        /**
         * The backup lives at lanrilorDirectoryPath() + "apps/" + packageid + ".apk", for example
         * /enterprise/usr/lanrilor/apps/com.example.app.apk. mkdir creates only the last directory
         * level, so the parent must already exist. A missing source is only logged, and the copy
         * then decides the result.
         */
        private boolean backupApp(String sourcePath, String packageid) {
            boolean status = true;
            try {
                File sourceFile = new File(sourcePath);
                if (sourceFile.exists()) {
                    Logger.debug("File Exists - " + sourceFile.getAbsolutePath());
                } else {
                    Logger.debug("File Missing - " + sourceFile.getAbsolutePath());
                }

                // Create the directory if it doesn't exist
                new File(MotorolaMXService.this.lanrilorDirectoryPath() + "apps/").mkdir();
                File destFileName = new File(MotorolaMXService.this.lanrilorDirectoryPath() + "apps/" + packageid + ".apk");

                // Any earlier backup is deleted first, so the copy replaces it.
                if (destFileName.exists())
                    destFileName.delete();

                // Copy the application to the backup directory
                if (FileUtils.copyRecursive(sourceFile, destFileName)) {
                    Logger.debug("File copied successfully ");
                    // The copy is made readable and executable by everyone but writable by the
                    // owner only.
                    destFileName.setReadable(true, false);
                    destFileName.setWritable(true, true);
                    destFileName.setExecutable(true, false);
                } else {
                    Logger.debug("Failed to backup app");
                    status = false;
                }
            } catch (Exception e) {
                Logger.error("Failed to copy application to backup directory", e);
                status = false;
            }
            return status;
        }

        // section to restore all the backed up applications
        private boolean restoreAppBackups() {
            // Reinstalls every file in the apps backup directory with isPersist false, so
            // restoring never copies a backup over itself. The result is true only if every
            // install succeeds, which includes an empty directory. A missing directory gives
            // false.
            boolean status = false;

            // Read all the files from the backup directory and install all of them
            try {
                File backupDir = new File(MotorolaMXService.this.lanrilorDirectoryPath() + "apps/");
                if (backupDir.exists()) {
                    Logger.debug("File Exists - " + backupDir.getAbsolutePath());

                    boolean allRestored = true;
                    String[] appsBackup = backupDir.list();
                    for (String app : appsBackup) {
                        // The package id is taken by dropping the last four characters, so
                        // "com.example.app.apk" gives "com.example.app".
                        Logger.verbose("restoring App: " + app);
                        // Get the package Id by stripping off the ".apk" file
                        // extesion
                        String packageId = app.substring(0, app.length() - 4);

                        boolean result = false;
                        try {
                            // Each install is guarded separately, so one failure does not stop the
                            // remaining restores. It only makes the overall result false.
                            result = installAppPersist(packageId, new File(backupDir.getAbsolutePath() + File.separator + app).getAbsolutePath(), false);
                        } catch (Exception e) {
                            Logger.error("Exception restoring backup app", e);
                            result = false;
                        }

                        if (result)
                            Logger.debug("Successfully restored backup app "
                                    + packageId);
                        else
                            Logger.error("Failed to restore backup app " + packageId);
                        allRestored = allRestored && result;
                    }
                    status = allRestored;
                } else {
                    Logger.error("File Missing - "
                            + backupDir.getAbsolutePath());
                }
            } catch (Exception e) {
                Logger.error("Failed to open app backup directory", e);
                status = false;
            }
            return status;
        }

        /**
         * true means a backup file was found. A failed delete is only logged and still returns
         * true, while a missing file returns false.
         */
        private boolean removeAppBackup(String packageId) {
            // DELETING APPLICATION FROM BACKUP LOCATION
            boolean status = false;
            try {
                File destFileName = new File(MotorolaMXService.this.lanrilorDirectoryPath() + "apps/" + packageId + ".apk");
                if (destFileName.exists()) {
                    Logger.debug("File Exists - " + destFileName.getAbsolutePath());
                    // Delete application from the backup directory
                    if (FileUtils.deleteBackup(destFileName)) {
                        Logger.debug("Successfully deleted backup file");
                    } else {
                        Logger.debug("Failed to remove backup app");
                    }
                    status = true;
                } else {
                    Logger.debug("File Missing - "
                            + destFileName.getAbsolutePath());
                }
            } catch (Exception e) {
                Logger.error("Failed to remove application from backup directory", e);
                status = false;
            }
            return status;
        }

        boolean isPackageInstalled(String packageName) {
            PackageManager pm = MotorolaMXService.this.context.getPackageManager();
            boolean installed = true;
            try {
                // NameNotFoundException is the only signal of absence. GET_ACTIVITIES only widens
                // the package info that is returned and then discarded.
                pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            } catch (PackageManager.NameNotFoundException e) {
                Logger.debug("package not found " + packageName);
                installed = false;
            }
            return installed;
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        // initialize runs on every bind, so the MxmsManager connection and the device-admin state
        // are refreshed before the shared binder is returned.
        initialize(intent);
        return binder;
    }

    /**
     * Called from onBind, onRebind and onStartCommand. It binds MxmsManager first, fills context
     * and devicePolicyManager only when they are unset, and then runs the device-admin check with
     * this intent. Exceptions and Errors are logged and not rethrown, so a null intent that makes
     * checkDeviceAdmin throw does not fail the bind or start.
     */
    void initialize(Intent intent) {
        Logger.info(TAG, "initializing service");
        try {
            mxmsManager.bind();

            if (context == null)
                context = MotorolaMXServiceApp.getAppContext();

            if (devicePolicyManager == null) {
                devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            }

            checkDeviceAdmin(intent);

        } catch (Exception e) {
            Logger.error("Motorola MX Service Exception init " + e.toString());
        } catch (Error e) {
            Logger.error("Motorola MX Service Error init " + e.toString());
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // context is the service itself. MxmsManager is initialized with the application context,
        // and this service registers as a listener under its class name, the same key onDestroy
        // removes.
        context = this;
        Logger.debug("Motorola MX Service onCreate ");

        mxmsManager = MxmsManager.initialize(context.getApplicationContext());
        mxmsManager.addListener(MotorolaMXService.class.getName(), this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.info("MxMs unbinding");

        // The listener is removed before unbinding, so the unbind and disconnect callbacks no
        // longer reach this destroyed instance.
        mxmsManager.removeListener(MotorolaMXService.class.getName());
        mxmsManager.unbind();
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
        initialize(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        initialize(intent);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes Android call onRebind, not onBind, when clients bind again, and
        // onRebind reruns initialize.
        return true;
    }

    private String lanrilorDirectoryPath() {
        // Fixed root of this service's data. Backups go into its "apps/" subdirectory, and
        // getLanrilorDataDirectory returns it to callers who pass an access check.
        return "/enterprise/usr/lanrilor/";
    }

    private String userDirectoryPath() {
        // Fixed parent of the data directory, returned by getUserDirectory to callers who pass an
        // access check.
        return "/enterprise/usr/";
    }

    private void checkDeviceAdmin(Intent intent) {

        Logger.debug(TAG, "executeDeviceAdminCheck()");

        Bundle bundle = intent.getExtras();
        DeviceAdminManager deviceAdminManager = new DeviceAdminManager(devicePolicyManager, MotorolaMXServiceApp.getAppContext());

        // DeviceAdminManager decides from the intent extras whether this start may claim device
        // admin. If it may and no admin is active, DeviceAdministratorReceiver is registered.
        if (deviceAdminManager.hasDeviceAdminPrivilege(bundle)) {
            if (!deviceAdminManager.isAdminActive()) {
                Logger.warning("Motorola MX SDK is not Device Admin");

                // Register device administrator
                deviceAdminManager.makeDeviceAdmin(getPackageName(),
                        "com.lanrilor.admin.motorolamx.deviceadmin.DeviceAdministratorReceiver");

                // After an enterprise reset, marked by
                // MotorolaMXServiceApp.enterpriseResetOccurred, the persistence service is started
                // to restore state.
                if (MotorolaMXServiceApp.enterpriseResetOccurred) {
                    launchPersistenceService();
                }
            }
        }
    }

    private boolean isCallerAuthorized() {
        // Binder.getCallingUid returns the remote caller's uid inside a binder call and this
        // process's own uid otherwise, so internal calls pass the first test. For other callers
        // only the first package sharing the uid is checked against AppSignatureVerifier. A uid
        // without packages is rejected.
        int callerID = Binder.getCallingUid();
        //check if service and caller are from same application
        if (callerID == context.getApplicationInfo().uid) {
            return true;
        }
        String[] callerPkgNames = context.getPackageManager().getPackagesForUid(callerID);
        if (callerPkgNames != null) {
            return new AppSignatureVerifier().isAuthorized(callerPkgNames[0], context.getPackageManager());
        }
        Logger.error("unauthorized access");
        return false;
    }

    private boolean setPowerKey(String function, String value) {
        // setAllowAirplaneMode calls this with function "AirPlaneMode" and value "1" or "2", and
        // PowerKeyCommand's result is returned.
        Logger.debug(TAG, "Power Key Manger called Action: " + function + " State: " + value);
        PowerKeyCommand pwrKey = new PowerKeyCommand();
        return pwrKey.setPowerKeyAction(function, value);
    }

    /**
     * Start the PersistenceIntentService to restore state after enterprise reset
     */
    private void launchPersistenceService() {
        Logger.debug(TAG, "launchPersistenceService() called");
        // The flag is cleared before enqueueing, so later device-admin checks do not start the
        // service again. The intent carries persist_action 2 and is handed to
        // PersistenceIntentService.enqueuePersistence.
        MotorolaMXServiceApp.enterpriseResetOccurred = false;
        Context context = getApplicationContext();
        Intent intent = new Intent(context, PersistenceIntentService.class);
        intent.putExtra("persist_action", 2);
        PersistenceIntentService.enqueuePersistence(context, intent);
    }

    /**
     * Performs a single pass over ActivityManager.getRunningAppProcesses. isAppRunning blocks on
     * its result. Process importance is not checked, so any running process with the name counts,
     * whether or not it is in the foreground.
     */
    private class ForegroundCheckTask extends AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(String... params) {
            // check if parameter is passed
            if (params[0] == null) {
                // A null package name is answered with false, without querying ActivityManager.
                return false;
            }
            return isProcessRunning(params[0]);
        }

        private boolean isProcessRunning(final String processName) {
            final Context context = MotorolaMXServiceApp.getAppContext();  // get App Context
            boolean retVal = false;
            try {
                ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

                // get the info from ActivityManager
                List<ActivityManager.RunningAppProcessInfo> appProcessInfos = mActivityManager.getRunningAppProcesses();

                // If no process is running, return immediately
                if (appProcessInfos == null) {
                    // getRunningAppProcesses can return null, which is treated as "not running".
                    return false;
                }

                // check the currently running apps for the given process name
                for (ActivityManager.RunningAppProcessInfo running : appProcessInfos) {
                    String pkgName = running.processName;
                    // The process name must equal the argument exactly. A process such as
                    // "com.example.app:remote" does not match "com.example.app".
                    if (pkgName.equals(processName)) {
                        retVal = true;
                        break;
                    }

                }
            } catch (Exception ex) {
                Logger.error("App Foreground check failed ", ex);
            }
            return retVal;
        }
    }
}
