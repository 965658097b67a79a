/*
 * Copies the agent APK, this MX service APK and their setup files into enterprise folders on the
 * device, and reports the outcome as a result Bundle. persistAgentAndService picks one of two
 * paths. When an MSP package is installed, files go to the RD Client airbeam folders. Otherwise
 * the StageNow path copies the APKs and a persist XML into /enterprise/usr/lanrilor/install,
 * removes any existing LanriLorAndroidAgent PersistMgr profile, and registers a Batch
 * characteristic that points at that XML. Every request is a WAP provisioning document built with
 * WapDocBuilder, submitted through MxmsManager and checked with ResultParser.
 */
package com.lanrilor.admin.motorolamx.commands;

import android.annotation.SuppressLint;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.text.TextUtils;

import com.lanrilor.admin.common.AppConstants;
import com.lanrilor.admin.common.IoUtils;
import com.lanrilor.admin.common.Logger;
import com.lanrilor.admin.common.ResultBundleBuilder;
import com.lanrilor.admin.motorolamx.MotorolaMXServiceApp;
import com.lanrilor.admin.motorolamx.mdmtoolkit.MxmsManager;
import com.lanrilor.admin.motorolamx.mdmtoolkit.ResultParser;
import com.lanrilor.admin.motorolamx.mdmtoolkit.WapDocBuilder;
import com.lanrilor.admin.motorolamx.mdmtoolkit.XmlUtil.ConfigParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class PersistenceManager {
	/**
	 * Used as the characteristic type in the PersistMgr requests, and in persistBatchFile's
	 * case-insensitive text check of the response.
	 */
	private final String persistMgrName = "PersistMgr";
	private final String persistManagerTag = "PersistManager";
	private ResultBundleBuilder resultBuilder = new ResultBundleBuilder();
	/**
	 * Each copy through this helper passes the literal arguments "1" and "2" ahead of the source
	 * and destination paths.
	 */
	private FileCommands fileHelper = new FileCommands();

	@SuppressWarnings("unchecked")
	private String buildPersistXml(final String persistVersion, final String action, final String asName, final String asVersion, final String asOrder){
		Pair<String,String> persistAction = new Pair<>("PersistAction", action);
		Pair<String,String> persistAsName = new Pair<>("PersistAsName", asName);
		Pair<String,String> persistAsVersion = new Pair<>("PersistAsVersion", asVersion);
		Pair<String,String> persistAsOrder = new Pair<>("PersistAsOrder", asOrder);
		WapDocBuilder document = new WapDocBuilder();
		WapDocBuilder.CharacteristicBuilder characteristic = document.new CharacteristicBuilder();
		characteristic.addCharacteristic("persist-details", new Pair[]{persistAsName, persistAsVersion, persistAsOrder});
		document.addCharacteristicWithChildren(persistMgrName, persistVersion, new Pair[]{persistAction}, new WapDocBuilder.CharacteristicBuilder[]{characteristic});

        return document.toString();
	}

	/**
	 * Returns true only when both the version code and the version name of the installed agent
	 * package equal those of the APK file at path.
	 */
	private boolean isPackageVersionMatch(final AppManager manager, final String path) {
        int oldCode = manager.getInstalledVersionCode("com.lanrilor.androidagent");
        String oldVersion = manager.getInstalledVersionName("com.lanrilor.androidagent");
        int newCode = manager.getApkVersionCode(path);
        String newVersion = manager.getApkVersionName(path);

        return (newCode == oldCode && newVersion.equals(oldVersion));
	}

    /**
     * The install flag picks the airbeam install folder or the pkg folder. For example,
     * ("lanrilor_client.apd", false) copies to /enterprise/airbeam/pkg/lanrilor_client.apd. A file
     * that was not staged in the temp directory counts as success, so false means only that a copy
     * failed.
     */
    private boolean copyToPersistFolder(final String file, final boolean install) {
        boolean result = true;

        String source = AppConstants.tmpDirectory + file;
        String destination = (install ? "/enterprise/airbeam/install/" : "/enterprise/airbeam/pkg/") + file;
        File staged = new File(source);

        if (staged.exists()) {
            // An existing destination is deleted before the copy.
            if (new File(destination).exists()) {
                fileHelper.deletePathOnDevice(destination);
            }

            result = fileHelper.copyFileOnDevice("1", "2", source, destination);
        }

        if(!result) {
            Logger.verbose(persistManagerTag, "Failed to copy " + file + " to RD Client Persistence folder");
        }

        return result;
    }

    /**
     * Same comparison as isPackageVersionMatch, but against the installed MX service package.
     */
    private boolean isMxVersionMatch(final AppManager manager, final String path) {
        int oldCode = manager.getInstalledVersionCode("com.lanrilor.admin.motorolamx");
        String oldVersion = manager.getInstalledVersionName("com.lanrilor.admin.motorolamx");
        int newCode = manager.getApkVersionCode(path);
        String newVersion = manager.getApkVersionName(path);

        return (newCode == oldCode && newVersion.equals(oldVersion));
    }

    private boolean copyInstallPackage(final String filename) {
        return copyToPersistFolder(filename, true);
    }

    private boolean hasMspInstalled(){
        AppManager mgr = new AppManager();
        // An MSP package under either name sends persistence down the RD Client path.
        return mgr.isPackageInstalled("com.motorola.msp") || mgr.isPackageInstalled("com.symbol.msp");
    }

	/**
	 * Works like copyToPersistFolder, but targets /enterprise/usr/lanrilor/install and logs
	 * nothing. A missing staged file also returns true.
	 */
	private boolean copyPackageFile(final String file) {
        boolean result = true;

        String source = AppConstants.tmpDirectory + file;
        String destination = "/enterprise/usr/lanrilor/install/" + file;
        File staged = new File(source);

        if(staged.exists()) {
            if(new File(destination).exists()) {
                fileHelper.deletePathOnDevice(destination);
            }

            result = fileHelper.copyFileOnDevice("1", "2", source, destination);
        }
        return result;
	}

	/**
	 * A failure to remove the StageNow profile is only logged. The outcome depends on the file
	 * copies alone.
	 */
	private boolean persistWithRdClient(){
        Logger.info("Persisting with RD Client");

        if(!removePersistProfile()) {
            //Removing PersistProfile before Persisting with RD Client
            Logger.error(persistManagerTag, "Failed to disable StageNow Persistence");
        }

        boolean outcome = false;

        // The && short-circuits, so the first failed copy skips the remaining files. Files that
        // were not staged count as copied.
        boolean copiesSucceeded = copyInstallPackage("lanrilor_client.batch")
                && copyInstallPackage("lanrilor_client.install")
                && copyInstallPackage("lanrilor_client.uninstall")
                && copyInstallPackage("LanriLorAgent.apk")
                && copyInstallPackage("LanriLorMotorolaMXService.apk")
                && copyToPersistFolder("lanrilor_client.apd", false);

        if(copiesSucceeded) {
            outcome = true;
        }

        // WiFiConfig.apk is optional, so its result does not affect the outcome
        copyInstallPackage("WiFiConfig.apk");
        return outcome;
    }

    /**
     * If the file at path is missing or its version differs from the installed agent, it is
     * replaced with the installed agent's APK from getApkPath. The result is false when that path
     * is empty or the copy fails. A matching file is left untouched and gives true.
     */
    private boolean persistAgentApk(final String path) {
        boolean result=false;
        AppManager manager = new AppManager();
        File staged = new File(path);

        boolean fileExists = staged.exists();
        if(!fileExists || !isPackageVersionMatch(manager, path)) {
            if(fileExists)
                fileHelper.deletePathOnDevice(path);

            String apkPath = manager.getApkPath("com.lanrilor.androidagent");
            if(!TextUtils.isEmpty(apkPath) && fileHelper.copyFileOnDevice("1", "2", apkPath, path))
				result=true;
        } else {
			result = true;
		}
        return result;
    }

	/**
	 * Same logic as persistAgentApk, applied to the installed MX service package.
	 */
	private boolean persistMxApk(final String path) {
		boolean result=false;
        AppManager manager = new AppManager();
		File staged = new File(path);

        boolean fileExists = staged.exists();
		if(!fileExists || !isMxVersionMatch(manager, path)) {
            if(fileExists)
			    fileHelper.deletePathOnDevice(path);

			String apkPath = manager.getApkPath("com.lanrilor.admin.motorolamx");
			if(!TextUtils.isEmpty(apkPath) && fileHelper.copyFileOnDevice("1", "2", apkPath, path))
				result=true;
		} else {
			result = true;
		}
		return result;
	}

	@SuppressLint({"SetWorldReadable", "SetWorldWritable"})
	private void createPersistFlag() {
		try {
			File persistFlagFile = new File("/data/tmp/public/persist.flag");
			if (!persistFlagFile.createNewFile()) {
				Logger.error(persistManagerTag, "Failed to create persistence flag");
			}

			persistFlagFile.setExecutable(true, false);
			persistFlagFile.setReadable(true, false);
			persistFlagFile.setWritable(true, false);
		} catch (Exception e) {
			Logger.verbose(persistManagerTag, e.getClass().getName() + " occurred creating temporary persist flag");
		}
	}

	@SuppressLint("SetWorldReadable")
	private boolean extractPersistXml(final String destination) {
		Logger.info(persistManagerTag, "Extracting persistent XML from asset");
		InputStream input = null;
		OutputStream output = null;
        boolean result = true;
		AssetManager assetManager = MotorolaMXServiceApp.getAppContext().getResources().getAssets();
		try {
			input = assetManager.open("persist_android_agent.xml", AssetManager.ACCESS_BUFFER);
            File file = new File(destination);
			output = new FileOutputStream(file);

            int read;
			byte[] buffer = new byte[1024];
			// Copies the asset in chunks of up to 1024 bytes until read returns -1.
			while ((read = input.read(buffer)) != -1) {
				output.write(buffer, 0, read);
			}
			
			// The streams are closed before the permissions change so the file is complete first.
			// The finally block closes them again for the exception path.
			IoUtils.closeQuietly(input);
            IoUtils.closeQuietly(output);

            // Permission failures only produce warnings; the result stays true.
            if(!file.setReadable(true, false)) {
                Logger.warning("Failed to set " + destination + " to readable");
            }

            if(!file.setExecutable(true, false)) {
                Logger.warning("Failed to set " + destination + " to writable");
            }
		} catch (Exception e) {
			Logger.error(e.getClass().getName() + " occurred extracting persistent xml from assets");
			result = false;
		} finally {
			IoUtils.closeQuietly(input);
            IoUtils.closeQuietly(output);
		}
		return result;
	}

	/**
	 * Deletes both flag paths unconditionally, including persist_copy.flag, which nothing in this
	 * class creates.
	 */
	private void removePersistFlags() {
		fileHelper.deletePathOnDevice("/data/tmp/public/persist.flag");
        fileHelper.deletePathOnDevice("/data/tmp/public/persist_copy.flag");
	}

    /**
     * A staged APK replaces any copy in the install folder. Otherwise, if the agent is installed,
     * persistAgentApk refreshes the copy from the installed package. If neither holds, nothing is
     * done and the result is true.
     */
    private boolean persistAgent() {
        boolean status = true;
        File staged = new File(AppConstants.tmpDirectory + "LanriLorAgent.apk");

        if(staged.exists()) {
            if(new File("/enterprise/usr/lanrilor/install/LanriLorAgent.apk").exists()){
                fileHelper.deletePathOnDevice("/enterprise/usr/lanrilor/install/LanriLorAgent.apk");
            }
            status = fileHelper.copyFileOnDevice("1", "2", AppConstants.tmpDirectory + "LanriLorAgent.apk", "/enterprise/usr/lanrilor/install/LanriLorAgent.apk");
        }
        else {
            AppManager manager = new AppManager();
            boolean installed = manager.isPackageInstalled("com.lanrilor.androidagent");
            if(installed) {
                status = persistAgentApk("/enterprise/usr/lanrilor/install/LanriLorAgent.apk");
            }
        }
        return status;
    }

    /**
     * Mirrors persistAgent for the MX service APK and the com.lanrilor.admin.motorolamx package.
     */
    private boolean persistMxService() {
        boolean status = true;
        File staged = new File(AppConstants.tmpDirectory + "LanriLorMotorolaMXService.apk");
        if(staged.exists()) {
            if(new File("/enterprise/usr/lanrilor/install/LanriLorMotorolaMXService.apk").exists()) {
                fileHelper.deletePathOnDevice("/enterprise/usr/lanrilor/install/LanriLorMotorolaMXService.apk");
            }
            status = fileHelper.copyFileOnDevice("1", "2", AppConstants.tmpDirectory + "LanriLorMotorolaMXService.apk", "/enterprise/usr/lanrilor/install/LanriLorMotorolaMXService.apk");
        }
        else {
            AppManager manager = new AppManager();
            boolean installed = manager.isPackageInstalled("com.lanrilor.admin.motorolamx");
            if(installed) {
                status = persistMxApk("/enterprise/usr/lanrilor/install/LanriLorMotorolaMXService.apk");
            }
        }
        return status;
    }

    /**
     * A staged XML wins. An XML already at the destination is kept. Only when neither exists and
     * no LanriLorAndroidAgent profile is present is the asset extracted and copied.
     */
    private boolean persistXmlConfig() {
        // Stays true when the XML already exists at the destination, or when a
        // LanriLorAndroidAgent profile is already registered.
        boolean status = true;
        File staged = new File(AppConstants.tmpDirectory + "persist_android_agent.xml");
        if(staged.exists())
        {
            if(new File("/enterprise/usr/lanrilor/install/persist_android_agent.xml").exists()){
                fileHelper.deletePathOnDevice("/enterprise/usr/lanrilor/install/persist_android_agent.xml");
            }
            status = fileHelper.copyFileOnDevice("1", "2", AppConstants.tmpDirectory + "persist_android_agent.xml", "/enterprise/usr/lanrilor/install/persist_android_agent.xml");
        }
        else if(!new File("/enterprise/usr/lanrilor/install/persist_android_agent.xml").exists()) {
            if(!isPersisted("LanriLorAndroidAgent")) {
                // The copy runs only if extraction succeeded.
                status = extractPersistXml(AppConstants.tmpDirectory + "persist_android_agent.xml") && fileHelper.copyFileOnDevice("1", "2", AppConstants.tmpDirectory + "persist_android_agent.xml", "/enterprise/usr/lanrilor/install/persist_android_agent.xml");
                // The extracted temp file is deleted whether or not the copy succeeded.
                fileHelper.deletePathOnDevice(AppConstants.tmpDirectory + "persist_android_agent.xml");
            }
        }
        return status;
    }

    /**
     * Runs after the RD Client path is ruled out. The file steps must all succeed before any
     * profile is changed.
     */
    private boolean persistWithStageNow() {
        Logger.info(persistManagerTag, "Persisting with Stage Now");
        boolean outcome = false;

        try {
            // Order is agent, then service, then XML. The first failure skips the rest.
            boolean persistSucceeded = persistAgent() && persistMxService() && persistXmlConfig();
            outcome = persistSucceeded;

            // Its result never changes the outcome.
            if(!copyPackageFile("WiFiConfig.apk")) {
                Logger.error(persistManagerTag, "Failed to copy WiFiConfig.apk, but it is not critical.");
            }

            if (persistSucceeded) {
                if (isPersisted("LanriLorAndroidAgent")) {
                    Logger.info(persistManagerTag, "Removing existing persistent profile from persistent manager");
                    // The result of this removal is ignored; only the new batch registration
                    // decides the outcome.
                    removePersistProfile();
                }
                Logger.debug("Adding latest persistent profile");
                createPersistFlag(); // Flag the persistent batch file
                // The outcome is overwritten here, so after the file steps succeed it reflects
                // only the Batch registration.
                outcome = persistBatchFile();
                // The flags are removed right after the batch request, whatever it returned.
                removePersistFlags();
            }
        } catch (Exception e) {
            Logger.verbose(persistManagerTag, "Exception occurred while persisting with Stage Now", e);
            outcome = false;
        }
        return outcome;
    }

	/**
	 * Entry point; PowerManager.resetWithAction reads the Bundle's "Result" boolean before an
	 * action "5" reset.
	 */
	public Bundle persistAgentAndService() {
        Logger.info("PersistManager", "Persisting Agent and Service");
        boolean result = false;

		try {
            if(hasMspInstalled()) {
                 result = persistWithRdClient();
            } else {
                result = persistWithStageNow();
            }

            // The client script is deleted after either path, whether persistence succeeded or
            // not. A failed delete is logged but does not change the result.
            File script = new File(AppConstants.clientScriptPath);
            if(script.exists() && !script.delete()) {
                Logger.error(persistManagerTag, "Failed to remove Lanrilor Client Script after persistence");
            }
		} catch (Exception | Error e) {
			Logger.verbose(persistManagerTag, e.getClass().getName() + " occurred persisting Agent and Service." ,e);
			result = false;
		}
		
        Logger.info(persistManagerTag, "Persistence " + (result ? "completed" : "failed"));
		// The failure message is passed whether or not result is true.
		return resultBuilder.buildBooleanResult(result, "Failed to persist Agent and Service");
	}

	/**
	 * The result is true only when the response to queryPersistProfile parses without errors and
	 * reports exactly this PersistAsName.
	 */
	boolean isPersisted(final String value){
		String response = queryPersistProfile(value);
		boolean result;
		// The "Result" boolean of the parsed errors tells whether the response is valid before the
		// parm is read.
		Bundle errors = ResultParser.parseErrors(response);
		if(errors.getBoolean("Result")) {
			Logger.debug("Valid OutXml");
			String output = ResultParser.getParmValue(response, "PersistAsName");
			// The isEmpty check covers both a null and an empty PersistAsName before the equals
			// comparison.
			result = !TextUtils.isEmpty(output) && output.equals(value);
		} else {
			result = false;
		}
		Logger.info(result? "Persist XML present" : "Persist XML not present");
		return result;
	}

    /**
     * Submits a PersistMgr 4.2 request with PersistAction "2" for the given entry. It returns the
     * result of verifyParms for the name, version and order parms.
     */
    boolean removePersistEntry(final String persistAsName, final String persistAsVersion, final String persistAsOrder) {
        String persistXml = buildPersistXml("4.2", "2",
                persistAsName, persistAsVersion, persistAsOrder);

        Logger.debug(persistXml);
        String response = MxmsManager.getInstance().submit(persistXml);
        return ResultParser.verifyParms(persistXml, response,
                                        new ConfigParameter(persistMgrName, "PersistAsName"),
										new ConfigParameter(persistMgrName, "PersistAsVersion"),
                                        new ConfigParameter(persistMgrName, "PersistAsOrder"));
    }

	@SuppressWarnings("unchecked")
	String queryPersistProfile(final String asName) {
		Pair<String,String> persistAsName = new Pair<>("PersistAsName", asName);
		WapDocBuilder document = new WapDocBuilder();
		WapDocBuilder.CharacteristicBuilder details = document.new CharacteristicBuilder();
		details.addDocumentCharacteristic("persist-details", new Pair[]{persistAsName});
		WapDocBuilder.CharacteristicBuilder characteristic = document.new CharacteristicBuilder();
		characteristic.addDocumentCharacteristic(persistMgrName, null, new WapDocBuilder.CharacteristicBuilder[]{details});

		String persistQuery = characteristic.toString();
		Logger.debug(persistQuery);
		return  MxmsManager.getInstance().submit(persistQuery);
	}
	
	/**
	 * Returns true when no LanriLorAndroidAgent profile exists, since there is nothing to remove.
	 */
	public boolean removePersistProfile() {
        boolean result = true;
		if(isPersisted("LanriLorAndroidAgent")) {
            Logger.debug("RD removing persistent profile");
			// Removes the entry with name LanriLorAndroidAgent, version "1" and order "1".
			result = removePersistEntry("LanriLorAndroidAgent", "1", "1");
		}
        return result;
	}

	/**
	 * Points a Batch characteristic at version 0.5 to the persisted XML at
	 * /enterprise/usr/lanrilor/install/.
	 */
	boolean persistBatchFile() {
        @SuppressWarnings("unchecked")
        Pair<String,String> batchFileType = new Pair<>("BatchFileType", "1");
        @SuppressWarnings("unchecked")
        Pair<String,String> batchFileAccessMethod = new Pair<>("BatchFileAccessMethod", "2");
        @SuppressWarnings("unchecked")
        Pair<String,String> xmlFilePathAndName = new Pair<>("XmlFilePathAndName", "/enterprise/usr/lanrilor/install/persist_android_agent.xml");

        WapDocBuilder document = new WapDocBuilder();
        WapDocBuilder.CharacteristicBuilder characteristic = document.new CharacteristicBuilder();
        characteristic.addCharacteristic("file-details", new Pair[]{xmlFilePathAndName});
        document.addCharacteristicWithChildren("Batch", "0.5", new Pair[]{batchFileType, batchFileAccessMethod}, new WapDocBuilder.CharacteristicBuilder[]{characteristic});

        String inputXml = document.toString();
        Logger.debug(inputXml);
		String outputXml = MxmsManager.getInstance().submit(inputXml);
		// Verification passes when the response confirms all three Batch parms.
		boolean parmsVerified = ResultParser.verifyParms(inputXml, outputXml,
														 new ConfigParameter("Batch", "BatchFileType"),
														 new ConfigParameter("Batch", "BatchFileAccessMethod"),
														 new ConfigParameter("Batch", "XmlFilePathAndName"));

		// A response without errors that does not mention PersistMgr is also treated as success
		return parmsVerified || (ResultParser.parseErrors(outputXml).getBoolean("Result") && !outputXml.toLowerCase().contains(persistMgrName.toLowerCase()));
	}
}
