/*
 * Lazily created singleton that reads and writes named string and boolean settings in the
 * application's default shared preferences, resolved through the application context. Most setters
 * use commit, which writes to disk before returning, while setValue uses apply, which returns
 * before the write finishes. Getters supply fixed defaults when a key is absent.
 */
package com.lanrilor.admin.common;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.lanrilor.admin.motorolamx.MotorolaMXServiceApp;

public final class AppPreferences {

	private final SharedPreferences prefs;
	private static AppPreferences instance = null;

	private AppPreferences() {
		prefs = PreferenceManager.getDefaultSharedPreferences(MotorolaMXServiceApp.getAppContext());
	}
	
	/**
	 * The instance is created on first call without synchronization, and its constructor needs the
	 * application context to exist already.
	 */
	public static AppPreferences getInstance()
	{
		if (instance == null)
			instance = new AppPreferences();
		
		return instance;
	}
	
	public void setRecoveryResult(final String value)
	{
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("RecoveryResult", value);
		// commit blocks until the value is written, and its boolean result is ignored here.
		editor.commit();
	}

	public void setValue(final String key, final String value)
	{
		// apply updates the in-memory map at once and queues the disk write, so a following
		// getValue already sees the new value.
		prefs.edit().putString(key, value).apply();
	}

	public void setAppRestrictions(final boolean appRestrictions)
	{
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("AppRestrictions", appRestrictions);
		editor.commit();
	}

	public String getValue(final String key, final String defaultVal)
	{
		return prefs.getString(key, defaultVal);
	}

	public void setRecoveryResultDetails(final String details)
	{
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("RecoveryResultDetails", details);
		editor.commit();
	}

	public void setSdCardEncryption(final boolean value)
	{
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("SDCardEncryption", value);
		editor.commit();
	}

	public boolean getAppRestrictions()
	{
		return prefs.getBoolean("AppRestrictions", false);
	}

	public void setEncryptionKeyName(final String keyName)
	{
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("EncryptionKeyName", keyName);
		editor.commit();
	}

	public void setDefaultHome(final boolean defaultHome){
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("DefaultHome",defaultHome);
		editor.commit();
	}

	public boolean isSdCardEncryption()
	{
		return prefs.getBoolean("SDCardEncryption", false);
	}

	/**
	 * Unlike setValue, this writes synchronously and returns whether the write succeeded; the
	 * annotation silences the lint warning about commit.
	 */
	@SuppressLint("ApplySharedPref")
	public boolean setValueCommit(final String key, final String value) {
		return prefs.edit().putString(key, value).commit();
	}

	public void setAsDeviceAdmin(final boolean isActive) {
		SharedPreferences.Editor editor = prefs.edit();
		// Stored under the key "setAsDeviceAdmin", which isAsDeviceAdmin reads back.
		editor.putBoolean("setAsDeviceAdmin", isActive);
		editor.commit();
	}

	public boolean isDefaultHome()
	{
		return prefs.getBoolean("DefaultHome",false);
	}

	public boolean removeValue(final String key) {
		// Returns the commit result; removing a key that is not present still commits.
		return prefs.edit().remove(key).commit();
	}

	public String getRecoveryResult() {
		// Returns "unknown" until setRecoveryResult has run.
		return prefs.getString("RecoveryResult", "unknown");
	}

	public String getRecoveryResultDetails() {
		return prefs.getString("RecoveryResultDetails", "unknown");
	}

	public String getEncryptionKeyName() {
		return prefs.getString("EncryptionKeyName", "SDCardKey");
	}

	public boolean isAsDeviceAdmin() {
		return prefs.getBoolean("setAsDeviceAdmin", false);
	}
}
