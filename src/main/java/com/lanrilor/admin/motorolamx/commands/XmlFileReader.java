/*
 * Loads a caller-named file and submits its whole text through MxmsManager, returning
 * ResultParser.parseErrors output when the read succeeds. On an empty path or a read failure it
 * returns a Bundle it builds itself, with Result false, ReturnCode 1 and a Reason text. Callers
 * therefore get a Bundle in both cases, but only the failure Bundles are built here.
 */
package com.lanrilor.admin.motorolamx.commands;

import android.os.Bundle;
import android.text.TextUtils;

import com.lanrilor.admin.common.Logger;
import com.lanrilor.admin.motorolamx.mdmtoolkit.MxmsManager;
import com.lanrilor.admin.motorolamx.mdmtoolkit.ResultParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class XmlFileReader {

	private String readStream(final InputStream inputStream) throws IOException {
		StringBuilder stringBuilder = new StringBuilder();
		String line;
		boolean firstLine = true;
		// Lines are decoded with the platform default charset and rejoined with "\n" only between
		// them, so every line ending becomes "\n", a trailing newline is dropped, and an empty
		// file gives "".
		BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
		while ((line = reader.readLine()) != null) {
			if (firstLine) {
				stringBuilder.append(line);
				firstLine = false;
			} else {
				stringBuilder.append("\n").append(line);
			}
		}
		reader.close();
		return stringBuilder.toString();
	}

	private Bundle readXmlFile(final String path) {
		String name = "";
		String reason = "";
		FileInputStream in = null;
		Bundle bundle = new Bundle();
		File f = new File(path);
		try {
			in = new FileInputStream(f);
			// On success Reason carries the file's full text rather than an explanation, and
			// loadCustomXml relies on this.
			reason = readStream(in);
			name = "success";
		} catch (FileNotFoundException e) {
			reason = "FileNotFoundException: " + path + " Does not exists";
			Logger.error("Custom Xml failed: " + reason);
			name = "failure";
		} catch (IOException e) {
			reason = "IOException:Error in reading " + path;
			Logger.error("Custom Xml failed: " + reason);
			name = "failure";
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					Logger.error("IOException in closing the fileInputStream");
				}
			}
		}

		int code;
		boolean result;
		// Example: a readable file gives Result true with ReturnCode 0; a missing file gives false
		// with 1.
		if ("success".equals(name)) {
			code = 0;
			result = true;
		} else {
			result = false;
			code = 1;
		}

		bundle.putBoolean("Result", result);
		bundle.putInt("ReturnCode", code);
		bundle.putString("Reason", reason);
		return bundle;
	}

	public Bundle loadCustomXml(final String xmlPath) {
		Bundle bundle = new Bundle();
		String reason = "Path is null or empty";
		int returnCode = 1;

		if (TextUtils.isEmpty(xmlPath)) {
			bundle.putInt("ReturnCode", returnCode);
			bundle.putString("Reason", reason);
			bundle.putBoolean("Result", false);
			return bundle;
		}
		bundle = readXmlFile(xmlPath);
		// Result true means Reason holds the document text to submit.
		if (bundle.getBoolean("Result")) {
			String wapDoc = bundle.getString("Reason");
			String response = MxmsManager.getInstance().submit(wapDoc);
			return ResultParser.parseErrors(response);
		}
		return bundle;
	}
}
