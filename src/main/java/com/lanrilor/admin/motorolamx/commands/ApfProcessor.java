/*
 * Extracts an APF archive with ApfExtractor and returns a ResultBundleBuilder bundle. The bundle
 * holds the paths and archive metadata of the agent and service APKs inside, and any Wi-Fi config
 * APK is handed to AppManager.updateWifiConfig. Return code 0 means success; 1 means failure and
 * comes with a message.
 */
package com.lanrilor.admin.motorolamx.commands;

import android.os.Bundle;
import android.text.TextUtils;

import com.lanrilor.admin.common.Logger;
import com.lanrilor.admin.common.ResultBundleBuilder;
import com.lanrilor.admin.motorolamx.apf.ApfExtractor;

import java.io.File;

public class ApfProcessor {
	ResultBundleBuilder resultBuilder = new ResultBundleBuilder();
	AppManager checker;

	public ApfProcessor(AppManager checker) {
		this.checker = checker;
	}

	private Bundle buildApfResult(ApfExtractor extractor) {
		// Slots 0-3 hold the agent path, package name, version name and version code, and slots
		// 4-7 the same for the service APK. A part with no path leaves its four slots null.
		String[] pkginfo = new String[8];
		String result;

		// Process agent
		result = extractor.getAgentApkPath();
		if (!TextUtils.isEmpty(result)) {
			pkginfo[0] = result;
			pkginfo[1] = checker.getArchivePackageName(result);
			pkginfo[2] = checker.getArchiveVersionName(result);
			pkginfo[3] = Integer.toString(checker
					.getArchiveVersionCodeOrDefault(result));
		}

		// Process Zebra support provider
		result = extractor.getMotorolaServiceApkPath();
		if (!TextUtils.isEmpty(result)) {

			pkginfo[4] = result;

			pkginfo[5] = checker.getArchivePackageName(result);
			pkginfo[6] = checker.getArchiveVersionName(result);
			pkginfo[7] = Integer.toString(checker
					.getArchiveVersionCodeOrDefault(result));

		}
		
		result = extractor.getWifiConfigApkPath();
		if (!TextUtils.isEmpty(result)) {
			// The Wi-Fi config path is passed on but not recorded in the returned array.
			checker.updateWifiConfig(result);
		}

		Logger.info("Successfully processed Apf");
		return resultBuilder.buildArrayResult(0, pkginfo, "");
	}

	public Bundle processApfFile(String apfPath) {
		Logger.debug("processAPFFile(String)");
		String failMessage;
		Bundle result;

		if (TextUtils.isEmpty(apfPath)) {
			failMessage = "Apf path is null/empty";
			Logger.error(failMessage);
			result = resultBuilder.buildArrayResult(1, new String[0], failMessage);
		} else {
			File apf = new File(apfPath);
			if (!apf.exists()) {
				failMessage = "Apf file does not exist";
				Logger.error(failMessage);
				result = resultBuilder.buildArrayResult(1, new String[0], failMessage);
			} else {
				try {
					ApfExtractor extractor = new ApfExtractor(apf);

					result = extractor.extract();
					// A missing ReturnCode defaults to 1 and so counts as failure, in which case
					// the extractor's own bundle is returned unchanged.
					if (result.getInt("ReturnCode", 1) == 0) {
						Logger.info("Successfully extracted Apf");
						result = buildApfResult(extractor);
					}
				} catch (Exception e) {
					// Any exception from extraction or from building the result becomes a code-1
					// result naming its class and message.
					failMessage = String.format("Exception (%s) occurred processing apf. %s", e.getClass().getName(), e.getMessage());
					Logger.error(failMessage, e);
					result = resultBuilder.buildArrayResult(1, new String[0], failMessage);
				}
			}
		}

		return result;
	}
}
