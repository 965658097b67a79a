/*
 * Adjusts display behaviour in two ways. Brightness, auto-rotate and stay-awake are written
 * directly into Android system or global settings. Display timeout and screenshot policy are sent
 * as MX characteristics through MxmsManager and checked with ResultParser.verifyParms. The
 * characteristic name used in both MX documents is the value of logTag. Every method returns a
 * boolean, and the settings writers return false when an exception is caught.
 */
package com.lanrilor.admin.motorolamx.commands;

import android.content.ContentResolver;
import android.content.Context;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.util.Pair;

import com.lanrilor.admin.common.Logger;
import com.lanrilor.admin.motorolamx.MotorolaMXServiceApp;
import com.lanrilor.admin.motorolamx.mdmtoolkit.XmlUtil.ConfigParameter;
import com.lanrilor.admin.motorolamx.mdmtoolkit.MxmsManager;
import com.lanrilor.admin.motorolamx.mdmtoolkit.ResultParser;
import com.lanrilor.admin.motorolamx.mdmtoolkit.WapDocBuilder;

public class DisplayManager {
    private final String logTag = "DisplayMgr";
    private Context context;

    public DisplayManager() {
        this.context = MotorolaMXServiceApp.getAppContext();
    }

    public boolean setScreenBrightness(int brightness) {
        boolean setBrightness = false;

        // scale the percentage to the 0-255 range
        int brightnessValue = brightness * 255;

        try {
            // Dividing by 100 after the multiply turns a 0-100 percent into a 0-255 level, rounded
            // to nearest: 50 gives 12750 / 100 = 127.5, which rounds to 128, and 100 gives 255.
            int illuminationPercent = Math.round(brightnessValue / 100f);

            ContentResolver cr = context.getContentResolver();
            // turn off the automatic brightness.
            android.provider.Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);

            // Manual mode is set first so the written level is not replaced by automatic
            // brightness; the result reflects only this second write.
            setBrightness = android.provider.Settings.System.putInt(cr, "screen_brightness", illuminationPercent);
        } catch (Exception e) {
            Logger.verbose(String.format("Exception(%s) occurred %s. %s", e.getClass().getName(), "setting display brightness", e.getMessage()), e);
        }

        return setBrightness;
    }

    /**
     * timeoutInterval is forwarded as given, under characteristic version "4.3".
     */
    public boolean setDisplayTimeout(String timeoutInterval) {
        Pair timeoutIntervalParam = new Pair("TimeoutInterval", timeoutInterval);
        WapDocBuilder timeoutBuilder = new WapDocBuilder();

        timeoutBuilder.addCharacteristic(logTag, "4.3", new Pair[] {timeoutIntervalParam});

        String displayTimeoutCfg = timeoutBuilder.toString();
        Logger.debug(displayTimeoutCfg);

        String displayTimeoutResult = MxmsManager.getInstance().submit(displayTimeoutCfg);

        return ResultParser.verifyParms(displayTimeoutCfg, displayTimeoutResult, new ConfigParameter(logTag, "TimeoutInterval"));
    }

    public boolean setScreenshotEnabled(boolean enable) {
        // enable maps to "1" and disable to "2"; this document uses characteristic version "5".
        String screenshot = enable ? "1" : "2";
        Pair screenshotUsage = new Pair("ScreenShotUsage", screenshot);
        WapDocBuilder mxcfgBuilder = new WapDocBuilder();

        mxcfgBuilder.addCharacteristic(logTag, "5", new Pair[] {screenshotUsage});

        String screenshotCfg = mxcfgBuilder.toString();
        Logger.debug(screenshotCfg);

        String screenshotResult = MxmsManager.getInstance().submit(screenshotCfg);
        return ResultParser.verifyParms(screenshotCfg, screenshotResult, new ConfigParameter(logTag, "ScreenShotUsage"));
    }

    public boolean setAutoRotate(boolean enableRotation) {
        boolean isAutoRotateSet = false;
        try {
            // ACCELEROMETER_ROTATION takes 1 for on and 0 for off.
            int value = enableRotation ? 1 : 0;
            isAutoRotateSet = Settings.System.putInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, value);
        } catch (Exception e) {
            Logger.verbose(String.format("Exception(%s) occurred %s. %s", e.getClass().getName(), "enabling/disabling auto rotate", e.getMessage()), e);
        }
        return isAutoRotateSet;
    }

    public boolean setStayAwake(boolean stayAwakeEnabled) {
        boolean isStayAwakeSet = false;
        try {
            int stayAwakeOption;
            // STAY_ON_WHILE_PLUGGED_IN was deprecated in API Level 17

            if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.JELLY_BEAN) {
                // On API 17 and later wireless is included, so AC, USB or wireless power keeps the
                // screen on (1 | 2 | 4 = 7); older releases use AC and USB only (3).
                stayAwakeOption = BatteryManager.BATTERY_PLUGGED_AC | BatteryManager.BATTERY_PLUGGED_USB | BatteryManager.BATTERY_PLUGGED_WIRELESS;
            } else {
                stayAwakeOption = BatteryManager.BATTERY_PLUGGED_AC | BatteryManager.BATTERY_PLUGGED_USB;
            }

            // Disabling writes 0, which clears every plug source.
            int value = stayAwakeEnabled ? stayAwakeOption : 0;

            // The same API split picks the store: Settings.Global from API 17, Settings.System
            // before it.
            if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.JELLY_BEAN) {
                isStayAwakeSet = Settings.Global.putInt(context.getContentResolver(), Settings.Global.STAY_ON_WHILE_PLUGGED_IN, value);
            }else {
                isStayAwakeSet = Settings.System.putInt(context.getContentResolver(), Settings.System.STAY_ON_WHILE_PLUGGED_IN, value);
            }

        } catch (Exception e) {
            Logger.verbose(String.format("Exception(%s) occurred %s. %s", e.getClass().getName(), "aenabling/disabling stay awake", e.getMessage()), e);
        }
        return isStayAwakeSet;
    }
}
