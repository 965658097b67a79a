/*
 * Carries out application-management tasks on the device. Most operations build an AppMgr
 * characteristic as XML, log it, submit it through the MxmsManager singleton, and return the
 * boolean from ResultParser.verifyParms for one named parameter. The other methods read
 * installed-package or APK-archive details from PackageManager and return a fallback value when
 * the lookup fails. updateWifiConfig combines the two: it reads version details, decides whether
 * an update is allowed, uninstalls the old package and then installs the new one.
 * enableNotificationAccess writes a secure setting directly and reports the outcome as a Bundle.
 */
package com.lanrilor.admin.motorolamx.commands;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.util.Pair;
import android.text.TextUtils;

import com.lanrilor.admin.common.Logger;
import com.lanrilor.admin.common.ResultBundleBuilder;
import com.lanrilor.admin.common.XmlUtils;
import com.lanrilor.admin.motorolamx.MotorolaMXServiceApp;
import com.lanrilor.admin.motorolamx.mdmtoolkit.MxmsManager;
import com.lanrilor.admin.motorolamx.mdmtoolkit.ResultParser;
import com.lanrilor.admin.motorolamx.mdmtoolkit.WapDocBuilder;
import com.lanrilor.admin.motorolamx.mdmtoolkit.XmlUtil.ConfigParameter;
import com.lanrilor.admin.motorolamx.xml.Param;
import com.lanrilor.admin.motorolamx.xml.Characteristic.CharacteristicBuilder;
import com.lanrilor.admin.motorolamx.xml.ProvisioningDoc.ProvisioningDocBuilder;

import java.io.File;
import java.util.List;

/**
 * The instance fields are set when an instance is constructed, so the application context must
 * already be available from MotorolaMXServiceApp at that point.
 */
public class AppManager
{

    /**
     * Must stay declared before packageManager, whose initializer reads this field; reversing the
     * two would dereference a null context.
     */
    private Context context = MotorolaMXServiceApp.getAppContext();
    private PackageManager packageManager = context.getPackageManager();
    /**
     * Only enableNotificationAccess uses this builder, to turn its boolean outcome into a Bundle.
     */
    private ResultBundleBuilder resultBuilder = new ResultBundleBuilder();

    /**
     * Returns the first installed package whose lower-cased name contains "com.android.launcher",
     * so "com.android.launcher3" matches; with several matches, the order of the installed list
     * decides which one is returned.
     */
    public String getLauncherPackageName()
    {
        try
        {
            List<PackageInfo> list = MotorolaMXServiceApp.getAppContext().getPackageManager()
                    .getInstalledPackages(PackageManager.GET_META_DATA);
            for (PackageInfo pi : list)
            {
                String packageName = pi.packageName;
                if (packageName.toLowerCase().contains("com.android.launcher"))
                    return packageName;
            }
        }
        catch (Exception e)
        {
            String message = String.format("Exception (%s) occurred getting Android Launcher " +
                                                   "package name. %s",
                    e.getClass().getName(),
                    e.getMessage());
            Logger.error(message, e);
        }
        // Reached both when no package matches and after an exception has been logged, so callers
        // always get a non-null name.
        return "com.android.launcher";
    }

    /**
     * Builds a version "4.1" AppMgr characteristic with Action and Package params, submits it, and
     * passes the request, the response and the AppMgr/Package parameter to verifyParms, whose
     * result is returned.
     */
    public boolean setDefaultLauncher(String packageName)
    {
        Pair action = new Pair<>("Action", "SetDefaultLauncher");
        Pair pkg = new Pair<>("Package", packageName);
        WapDocBuilder doc = new WapDocBuilder<>();
        doc.addCharacteristic("AppMgr", "4.1", action, pkg);
        String docStr = doc.toString();
        Logger.debug(docStr);
        boolean result = ResultParser.verifyParms(docStr, MxmsManager.getInstance().submit(docStr),
                new ConfigParameter("AppMgr", "Package"));
        return result;
    }

    /**
     * Uses characteristic version "9.2" with an extra PackageSignature param, and verifies against
     * the name "ReserveUID" rather than the Package param.
     */
    public boolean reserveUid(String packageName, String signature)
    {
        Pair action = new Pair<>("Action", "ReserveUID");
        Pair pkg = new Pair<>("Package", packageName);
        Pair sig = new Pair<>("PackageSignature", signature);
        WapDocBuilder doc = new WapDocBuilder<>();
        doc.addCharacteristic("AppMgr", "9.2", action, pkg, sig);
        String request = doc.toString();
        Logger.debug(request);
        String res = MxmsManager.getInstance().submit(request);
        // The response is logged here before verification, unlike the other submit paths.
        Logger.debug(res);
        return ResultParser.verifyParms(request, res,
                new ConfigParameter("AppMgr", "ReserveUID"));
    }

    /**
     * The upgrade flag only chooses the Action value: true sends "Upgrade", false sends "Install";
     * the path goes unchanged into the APK param.
     */
    public boolean installApk(String filePath, boolean upgrade)
    {
        Pair action = new Pair<>("Action", upgrade ? "Upgrade" : "Install");
        Pair apk = new Pair<>("APK", filePath);
        WapDocBuilder doc = new WapDocBuilder<>();
        doc.addCharacteristic("AppMgr", "4.2", action, apk);
        String request = doc.toString();
        Logger.debug(request);
        return ResultParser.verifyParms(request, MxmsManager.getInstance().submit(request),
                new ConfigParameter("AppMgr", "APK"));
    }

    /**
     * Returns true without writing when the package already appears in the secure setting;
     * otherwise it appends this listener and returns whether the write succeeded.
     */
    public Bundle enableNotificationAccess(String packageName, String serviceName) {
        boolean result = true;

        try {
            final String enabledListenersValue = Settings.Secure.getString(MotorolaMXServiceApp.getAppContext().getContentResolver(),
                    "enabled_notification_listeners");
            // The test is a substring match on the whole colon-separated value, not a comparison
            // of individual entries.
            if (!TextUtils.isEmpty(enabledListenersValue) && enabledListenersValue.contains(packageName)) {
                Logger.info("Notification access permission already enabled for package " + packageName);
            } else {
                ComponentName name = new ComponentName(packageName, serviceName);
                String setting = "";
                // Guards the concatenation, since appending to a null String would put the literal
                // text "null" in front of the new entry.
                if (enabledListenersValue != null) {
                    setting = enabledListenersValue + ":";
                }
                // Example: an existing value "a/a.X" with package "p" and service "p.Svc" becomes
                // "a/a.X:p/p.Svc"; with no existing value it is just "p/p.Svc".
                setting += name.flattenToString();

                result = Settings.Secure.putString(MotorolaMXServiceApp.getAppContext().getContentResolver(),
                        "enabled_notification_listeners", setting);
            }
        } catch (SecurityException e) {
            Logger.warning("Security Exception while enabling notification access permission");
            // A SecurityException from reading or writing the setting is reported as failure
            // rather than thrown.
            result = false;
        }
        return resultBuilder.buildBooleanResult(result, "Failed to enable notification access permission");
    }

    /**
     * Protects the package that hosts this code, via the same path as any other package.
     */
    public boolean addSelfToProtectedList()
    {
        return addAppToProtectedList(context.getPackageName());
    }

    /**
     * Same request shape as setDefaultLauncher (version "4.1", Package param), differing only in
     * the Action value.
     */
    public boolean uninstallPackage(String packageName)
    {
        Pair action = new Pair<>("Action", "Uninstall");
        Pair pkg = new Pair<>("Package", packageName);
        WapDocBuilder doc = new WapDocBuilder<>();
        doc.addCharacteristic("AppMgr", "4.1", action, pkg);
        String request = doc.toString();
        Logger.debug(request);
        return ResultParser.verifyParms(request, MxmsManager.getInstance().submit(request),
                new ConfigParameter("AppMgr", "Package"));
    }

    public boolean removeSelfFromProtectedList()
    {
        return removeAppFromProtectedList(context.getPackageName());
    }

    /**
     * Sends version "4.2" with Action EnableApplication and is verified on the Package param.
     */
    public boolean enableApplication(String packageName)
    {
        Pair action = new Pair<>("Action", "EnableApplication");
        Pair pkg = new Pair<>("Package", packageName);
        WapDocBuilder doc = new WapDocBuilder<>();
        doc.addCharacteristic("AppMgr", "4.2", action, pkg);
        String request = doc.toString();
        Logger.debug(request);
        return ResultParser.verifyParms(request, MxmsManager.getInstance().submit(request),
                new ConfigParameter("AppMgr", "Package"));
    }

    /**
     * Installs the downloaded wificonfig apk as an upgrade, first uninstalling the installed
     * Motorola or Symbol wificonfig package, unless the version checks refuse the update.
     *
     * @param downloadedApkPath path of the downloaded wificonfig apk
     */
    void updateWifiConfig(String downloadedApkPath)
    {
        try
        {
            // Starts as true, so when no wificonfig package is installed, the downloaded APK is
            // installed without any version check.
            boolean shouldUpdate = true;
            boolean isDownloadedMotorolaWifiConfig = false;
            boolean isMotorolaWifiConfig = false;
            boolean isSymbolWifiConfig = false;
            // Meaningful only once one of the two installed flags has been set by the loop below.
            int installedVerCode = 0;

            File downloadedFile = new File(downloadedApkPath);
            // When the file is missing, the method returns without logging anything.
            if (downloadedFile.exists())
            {
                // Get downloaded apk version Information
                PackageInfo downloadedPkgInfo = packageManager.getPackageArchiveInfo(downloadedApkPath, 0);
                // If the archive cannot be parsed, the returned info is null and this dereference
                // throws; the outer catch logs it and nothing is installed.
                int downloadRevCode = downloadedPkgInfo.versionCode;

                if (downloadedPkgInfo.packageName.equalsIgnoreCase("com.motorolasolutions.wificonfig"))
                {
                    isDownloadedMotorolaWifiConfig = true;
                }
                // Get device installed app version Information
                List<ApplicationInfo> applist = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
                // Check what kind of wificonfig installed and get the installed appVersion
                for (ApplicationInfo info : applist)
                {
                    // The loop stops at the first of the two package names found, so if both are
                    // installed, list order decides which one is treated as installed.
                    boolean isInstalledMotorolaWifiConfig = info.packageName.equalsIgnoreCase("com.motorolasolutions.wificonfig");
                    boolean isInstalledSymbolWifiConfig = info.packageName.equalsIgnoreCase("com.symbol.wificonfig");
                    if (isInstalledMotorolaWifiConfig)
                    {
                        isMotorolaWifiConfig = true;
                        // A NameNotFoundException here also ends in the outer catch, skipping the
                        // update.
                        installedVerCode = packageManager.getPackageInfo(info.packageName, 0).versionCode;
                        break;
                    }
                    if (isInstalledSymbolWifiConfig)
                    {
                        isSymbolWifiConfig = true;
                        installedVerCode = packageManager.getPackageInfo(info.packageName, 0).versionCode;
                        break;
                    }
                }

                // Start comparing version code
                if (isMotorolaWifiConfig) // installed app is Motorola wificonfig
                {
                    // With a Motorola package installed, only a Motorola download with a lower
                    // version code is refused; for example, installed 30 and downloaded 25 is
                    // refused, while 30 and 30 goes ahead because the test is strictly less-than.
                    if (isDownloadedMotorolaWifiConfig) // downloaded file is Motorola wificonfig     downgrade not allowed
                    {
                        if (downloadRevCode < installedVerCode) shouldUpdate = false;
                    }
                }
                else if (isSymbolWifiConfig) // installed app is  Symbol wificonfig
                {
                    // With a Symbol package installed, a Motorola download is always refused, and
                    // any other download is refused only if its version code is lower.
                    if (isDownloadedMotorolaWifiConfig) // downloaded file is Motorola wificonfig     not allowed
                    {
                        shouldUpdate = false;
                    }
                    else                      // downloaded file is Symbol wificonfig     downgrade not allowed
                    {
                        if (downloadRevCode < installedVerCode) shouldUpdate = false;
                    }
                }
                // to do update
                if (shouldUpdate)
                {
                    // Uninstalling first means the upgrade install does not run over the old
                    // package; the boolean results of both calls are ignored.
                    if (isMotorolaWifiConfig) uninstallPackage("com.motorolasolutions.wificonfig");
                    else if (isSymbolWifiConfig) uninstallPackage("com.symbol.wificonfig");
                    installApk(downloadedApkPath, true);
                }
            }
        }
        catch (Exception e)
        {
            Logger.error("Exception updating wificonfig", e);
        }
        catch (Error e)
        {
            // Catching Error as well means no failure, including a linkage or memory error,
            // propagates to the caller.
            Logger.error("Error updating wificonfig", e);
        }
    }

    /**
     * Returns -1 when the archive cannot be read or parsed, which sets it apart from
     * getApkVersionCode, which returns 0 and logs the failure.
     */
    int getArchiveVersionCodeOrDefault(String apkPath)
    {
        int versionCode = -1;
        try
        {
            PackageInfo pkgInfo = packageManager.getPackageArchiveInfo(apkPath, 0);
            if (pkgInfo != null)
            {
                versionCode = pkgInfo.versionCode;
            }
        }
        catch (Exception e)
        {
            // ignore
        }
        return versionCode;
    }

    /**
     * Falls back to an empty string without logging when the archive cannot be read.
     */
    String getArchiveVersionName(String apkPath)
    {
        String versionName = "";
        try
        {
            PackageInfo pkgInfo = packageManager.getPackageArchiveInfo(apkPath, 0);
            if (pkgInfo != null)
            {
                versionName = pkgInfo.versionName;
            }
        }
        catch (Exception e)
        {
            // ignore
        }
        return versionName;
    }

    /**
     * Returns an empty string, unlogged, when the archive yields no package info.
     */
    String getArchivePackageName(String apkPath)
    {
        String pkgName = "";
        try
        {
            PackageInfo pkgInfo = packageManager.getPackageArchiveInfo(apkPath, 0);
            if (pkgInfo != null)
            {
                pkgName = pkgInfo.packageName;
            }
        }
        catch (Exception e)
        {
            // ignore
        }
        return pkgName;
    }

    /**
     * Uses the ProtectedListAction and ProtectedListPackage param names with characteristic
     * version "4.2", and is verified on ProtectedListPackage.
     */
    public boolean addAppToProtectedList(String packageName)
    {
        Pair action = new Pair<>("ProtectedListAction", "AddAppToProtectedList");
        Pair pkg = new Pair<>("ProtectedListPackage", packageName);
        WapDocBuilder doc = new WapDocBuilder<>();
        doc.addCharacteristic("AppMgr", "4.2", action, pkg);
        String request = doc.toString();
        Logger.debug(request);
        return ResultParser.verifyParms(request, MxmsManager.getInstance().submit(request),
                new ConfigParameter("AppMgr", "ProtectedListPackage"));
    }

    /**
     * Mirrors addAppToProtectedList, differing only in the action value.
     */
    public boolean removeAppFromProtectedList(String packageName)
    {
        Pair action = new Pair<>("ProtectedListAction", "RemoveAppFromProtectedList");
        Pair pkg = new Pair<>("ProtectedListPackage", packageName);
        WapDocBuilder doc = new WapDocBuilder<>();
        doc.addCharacteristic("AppMgr", "4.2", action, pkg);
        String request = doc.toString();
        Logger.debug(request);
        return ResultParser.verifyParms(request, MxmsManager.getInstance().submit(request),
                new ConfigParameter("AppMgr", "ProtectedListPackage"));
    }

    /**
     * Clear user data of the application with packageName in the input.
     *
     * @param packageName package name of the application.
     * @return true on success, false on failure.
     */
    public boolean clearApplicationUserData(final String packageName)
    {
        Logger.info("AppMgr", "ClearApplicationUserData() using MXMS API's called with: packageName = [" + packageName + "]");

        // Built with ProvisioningDocBuilder and CharacteristicBuilder and serialized by XmlUtils,
        // rather than with WapDocBuilder as the other requests are; the characteristic version is
        // "9.1".
        ProvisioningDocBuilder clearAppDataCmd = new ProvisioningDocBuilder();
        clearAppDataCmd.addCharacteristic(new CharacteristicBuilder().setType("AppMgr")
                .setVersion("9.1")
                .addParam(new Param("Action", "ClearApplicationUserData"))
                .addParam(new Param("Package", packageName))
                .build());
        String docStr = XmlUtils.toXmlString(clearAppDataCmd);
        Logger.debug("AppMgr", "input XML = " + docStr);
        // Verification is keyed on the name "ClearApplicationUserData", which matches the Action
        // value.
        return ResultParser.verifyParms(docStr, MxmsManager.getInstance().submit(docStr),
                new ConfigParameter("AppMgr", "ClearApplicationUserData"));
    }

    /**
     * Only NameNotFoundException is caught, so a missing package is logged at error level and
     * gives false; any other exception reaches the caller.
     */
    boolean isPackageInstalled(String packageName)
    {
        PackageManager pm = context.getPackageManager();
        boolean isInstalled;

        try
        {
            // The returned info is discarded; only whether the lookup throws matters, so the
            // GET_ACTIVITIES flag has no effect on the result.
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            isInstalled = true;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            Logger.error("package not found " + packageName, e);
            isInstalled = false;
        }
        Logger.debug("package " + packageName + " isInstalled " + isInstalled);
        return isInstalled;
    }

    /**
     * Returns the installed package's sourceDir, or an empty string after logging if the lookup
     * throws for any reason.
     */
    String getApkPath(String packageName)
    {
        String apkPath = "";
        try
        {
            apkPath = packageManager.getPackageInfo(packageName, 0).applicationInfo.sourceDir;
        }
        catch (Exception e)
        {
            Logger.error(e.getClass().getName() + " occurred getting package apk path for " + packageName, e);
        }
        return apkPath;
    }

    String getApkVersionName(String apkPath)
    {
        String versionName = "";
        try
        {
            // A null archive info, from a missing or unparsable file, throws here and is logged,
            // leaving the empty default.
            versionName = packageManager.getPackageArchiveInfo(apkPath, 0).versionName;
        }
        catch (Exception e)
        {
            Logger.error(e.getClass().getName() + " occurred getting version name for " + apkPath, e);
        }
        return versionName;
    }

    String getInstalledVersionName(String packageName)
    {
        String versionName = "";
        try
        {
            // An unknown package throws NameNotFoundException, which is logged, and the empty
            // default is returned.
            versionName = packageManager.getPackageInfo(packageName, 0).versionName;
        }
        catch (Exception e)
        {
            Logger.error(e.getClass().getName() + " occurred getting version name for " + packageName, e);
        }
        return versionName;
    }

    /**
     * Defaults to 0 on any failure, including an unparsable archive.
     */
    int getApkVersionCode(String apkPath)
    {
        int versionCode = 0;
        try
        {
            versionCode = packageManager.getPackageArchiveInfo(apkPath, 0).versionCode;
        }
        catch (Exception e)
        {
            Logger.error(e.getClass().getName() + " occurred getting version code for " + apkPath, e);
        }
        return versionCode;
    }

    /**
     * Defaults to 0 when the package is not installed, so callers comparing version codes see a
     * missing package as the lowest version.
     */
    int getInstalledVersionCode(String packageName)
    {
        int versionCode = 0;
        try
        {
            versionCode = packageManager.getPackageInfo(packageName, 0).versionCode;
        }
        catch (Exception e)
        {
            Logger.error(e.getClass().getName() + " occurred getting version code for " + packageName, e);
        }
        return versionCode;
    }

}
