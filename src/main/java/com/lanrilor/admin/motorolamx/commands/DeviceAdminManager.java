/*
 * Grants device-admin rights to a named package and applies DevAdmin settings such as screen lock
 * timeout and unknown-sources status. makeDeviceAdmin first calls
 * DevicePolicyManager.setActiveAdmin by reflection and, only if that returns false, sends a nested
 * DevAdmin document through MxmsManager. Before that document is submitted, an
 * MdmActivationCallback is registered with MdmReadyReceiver; its onMdmReady repeats the
 * activation. The callback stays registered while the reply is null or mentions a permission
 * error, or while the service is unbound. The DevicePolicyManager and the reflected Method live in
 * static fields shared by all instances.
 */
package com.lanrilor.admin.motorolamx.commands;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.text.TextUtils;

import com.lanrilor.admin.common.AppPreferences;
import com.lanrilor.admin.common.Logger;
import com.lanrilor.admin.motorolamx.deviceadmin.DeviceAdministratorReceiver;
import com.lanrilor.admin.motorolamx.mdmtoolkit.XmlUtil.ConfigParameter;
import com.lanrilor.admin.motorolamx.mdmtoolkit.MdmReadyListener;
import com.lanrilor.admin.motorolamx.mdmtoolkit.MdmReadyReceiver;
import com.lanrilor.admin.motorolamx.mdmtoolkit.MxmsManager;
import com.lanrilor.admin.motorolamx.mdmtoolkit.ResultParser;
import com.lanrilor.admin.motorolamx.mdmtoolkit.WapDocBuilder;

import java.lang.reflect.Method;

public class DeviceAdminManager {
    private final String logTag = "DeviceAdminMgr";
    /**
     * Static but assigned in the constructor, so every instance uses the manager given to the most
     * recently constructed one.
     */
    private static DevicePolicyManager devicePolicyManager;
    private ComponentName adminComponent;
    /**
     * Compared against the lower-cased reply in unregisterCallback, so it must stay lower case to
     * match.
     */
    private final String permissionErrorMessage = "permission error";
    /**
     * Cached so getMethod is not called again once it has succeeded.
     */
    private static Method setActiveAdminMethod = null;

    /**
     * Listener that repeats activateAdminViaMdm for one package and class; each activation attempt
     * creates and registers a fresh one.
     */
    private class MdmActivationCallback implements MdmReadyListener {
        private final String displayName = "Device Admin MDM";
        private final String packageName;
        private final String className;

        MdmActivationCallback(String packageName, String className) {
            this.packageName = packageName;
            this.className = className;
        }

        @Override
        public void onMdmReady() {
            Logger.info(logTag, "Triggering admin activation of " + packageName + " on MDM Ready");
            activateAdminViaMdm(packageName, className);
        }

        @Override
        public String getName() {
            return displayName;
        }

        // on unregister, listeners are compared using equals
        @Override
        public boolean equals(Object obj) {
            // Callbacks built for the same package and class are equal regardless of letter case.
            return (obj instanceof MdmActivationCallback)
                && packageName.equalsIgnoreCase(((MdmActivationCallback)obj).packageName)
                && className.equalsIgnoreCase(((MdmActivationCallback)obj).className);
        }
    }

    public DeviceAdminManager(DevicePolicyManager devicePolicyManager, Context context) {
        this.devicePolicyManager = devicePolicyManager;
        // Always points at this app's own receiver; isAdminActive and removeDeviceAdmin act on it,
        // not on packages passed to makeDeviceAdmin.
        this.adminComponent = new ComponentName(context, DeviceAdministratorReceiver.class);
    }

    private void registerCallback(MdmActivationCallback callback) {
        MdmReadyReceiver.getInstance().registerListener(callback);
    }

    private void unregisterCallback(MdmActivationCallback callback, String result) {
        // keep the listener if there is no result or MDM prevented us from sending because it's not ready to receive
        if ((result == null) || result.toLowerCase().contains(permissionErrorMessage)) {
            return;
        }

        // An unbound MxmsManager also keeps the listener; only a reply from a bound service with
        // no permission error removes it.
        if (!MxmsManager.getInstance().isBound()) {
            return;
        }

        MdmReadyReceiver.getInstance().unregisterListener(callback);
    }

    private boolean setActiveAdminReflectively(String packageName, String className) {
        boolean adminSet = false;

        if (devicePolicyManager != null) {
            try {
                ComponentName component = new ComponentName(packageName, className);
                // getMethod throws NoSuchMethodException when the hidden API is absent; the catch
                // below turns that, or any failure in invoke, into false.
                if (setActiveAdminMethod == null) {
                    setActiveAdminMethod = DevicePolicyManager.class.getMethod("setActiveAdmin", ComponentName.class, boolean.class);
                }

                if (setActiveAdminMethod != null) {
                    Logger.info("setActiveAdmin method found, attempting to set " + packageName + " as admin");
                    // adminSet becomes true only if invoke returns without throwing.
                    setActiveAdminMethod.invoke(devicePolicyManager, component, true);
                    adminSet = true;
                }
            } catch (Exception | Error e) {
                Logger.verbose(e.getClass().getName() + " occurred setting " + packageName + " as device admin.", e);
            }
        }

        return adminSet;
    }

    private boolean activateAdminViaMdm(String packageName, String className) {
        MdmActivationCallback callback = new MdmActivationCallback(packageName, className);
        // Registered before submitting so that, if the MDM is not ready, its ready signal runs
        // this method again.
        registerCallback(callback);

        Pair devAdminAction = new Pair("DevAdminAction", "1");
        Pair devAdminPkg = new Pair("DevAdminPkg", packageName);
        Pair devAdminClass = new Pair("DevAdminClass", className);

        WapDocBuilder wapDocBuilder = new WapDocBuilder();

        // Builds DevAdmin (version "4.3", no own parameters) > AppAsDevAdmin with DevAdminAction
        // "1" > DevAdminDetails with package and class, inner child first.
        WapDocBuilder.CharacteristicBuilder characteristicBuilder = wapDocBuilder.new CharacteristicBuilder();
        characteristicBuilder.addCharacteristic("DevAdminDetails", new Pair[] {devAdminPkg, devAdminClass});

        WapDocBuilder.CharacteristicBuilder appAsDevAdminBuilder = wapDocBuilder.new CharacteristicBuilder();
        appAsDevAdminBuilder.addCharacteristicWithChildren("AppAsDevAdmin", new Pair[] {devAdminAction},
                new WapDocBuilder.CharacteristicBuilder[] {characteristicBuilder});

        wapDocBuilder.addCharacteristicWithChildren("DevAdmin", "4.3", null,
                new WapDocBuilder.CharacteristicBuilder[] {appAsDevAdminBuilder});

        String devAdminCfg = wapDocBuilder.toString();
        Logger.debug(devAdminCfg);

        String devAdminResult = MxmsManager.getInstance().submit(devAdminCfg);

        // Runs before verification, so the listener is kept or dropped on the raw reply alone,
        // whatever verifyParms later returns.
        unregisterCallback(callback, devAdminResult);

        return ResultParser.verifyParms(devAdminCfg, devAdminResult,
                new ConfigParameter("DevAdmin", "DevAdminAction"),
                new ConfigParameter("DevAdmin", "DevAdminPkg"),
                new ConfigParameter("DevAdmin", "DevAdminClass"));
    }

    public boolean isAdminActive() {
        return devicePolicyManager.isAdminActive(adminComponent);
    }

    /**
     * The timeout is sent as its decimal string under ScreenLockTimeoutInterval, e.g. 30 becomes
     * "30".
     */
    public boolean setScreenLockTimeout(int timeout) {
        Pair timeoutInterval = new Pair("ScreenLockTimeoutInterval", Integer.toString(timeout));
        WapDocBuilder wapDocBuilder = new WapDocBuilder();
        wapDocBuilder.addCharacteristic("DevAdmin", "4.3", new Pair[] {timeoutInterval});

        String autoTimeoutCfg = wapDocBuilder.toString();
        Logger.debug(autoTimeoutCfg);

        String autoTimeoutResult = MxmsManager.getInstance().submit(autoTimeoutCfg);

        return ResultParser.verifyParms(autoTimeoutCfg, autoTimeoutResult, new ConfigParameter("DevAdmin", "ScreenLockTimeoutInterval"));
    }

    public boolean hasDeviceAdminPrivilege(Bundle extras) {
        boolean isDeviceAdmin;

        // A "setAsDeviceAdmin" key in the extras wins over the stored preference, even when its
        // value is false; without the key the stored value is used.
        if (extras != null && extras.containsKey("setAsDeviceAdmin")) {
            isDeviceAdmin = extras.getBoolean("setAsDeviceAdmin");
            Logger.debug(logTag, "hasDeviceAdminPrivilege: from flag" + Boolean.toString(isDeviceAdmin));
        }
        else {
            isDeviceAdmin = AppPreferences.getInstance().isAsDeviceAdmin();
            Logger.debug(logTag, "hasDeviceAdminPrivilege: from config" + Boolean.toString(isDeviceAdmin));
        }

        // the resulting value is also saved to the preferences
        AppPreferences.getInstance().setAsDeviceAdmin(isDeviceAdmin);
        return isDeviceAdmin;
    }

    public boolean setUnknownSourcesStatus(String status) {
        Pair installAppStatus = new Pair("UnknownSourcesStatus", status);
        WapDocBuilder mxcfgBuilder = new WapDocBuilder();

        mxcfgBuilder.addCharacteristic("DevAdmin", "4.3", new Pair[] {installAppStatus});

        String installAppCfg = mxcfgBuilder.toString();
        Logger.debug(installAppCfg);

        String unknownSourcesResult = MxmsManager.getInstance().submit(installAppCfg);
        return ResultParser.verifyParms(installAppCfg, unknownSourcesResult, new ConfigParameter("DevAdmin", "UnknownSourcesStatus"));
    }

    public boolean makeDeviceAdmin(String packageName, String className) {
        Logger.info("Attempting to make " + packageName + " administrator");

        // Empty or null names are rejected before either activation route is tried.
        if (TextUtils.isEmpty(packageName) || TextUtils.isEmpty(className)) {
            Logger.verbose(logTag, "package or class name is empty when setting package as admin");
            return false;
        }

        // try the hidden DevicePolicyManager API first, then fall back to MX
        return setActiveAdminReflectively(packageName, className) || activateAdminViaMdm(packageName, className);
    }

    // Remove this app from the device admin list
    public void removeDeviceAdmin() {
        devicePolicyManager.removeActiveAdmin(adminComponent);
    }
}
