/*
 * Sets the device clock: time zone, automatic time, NTP server, date, time and 24-hour display go
 * out as a "Clock" characteristic, while the date format is written straight into system settings.
 * Each MX-backed setter follows the same sequence. It builds a WapDocBuilder document, logs it and
 * submits it through the MxmsManager singleton. It then hands the document, the reply and the
 * parameter names to ResultParser.verifyParms and returns its boolean. No state is kept between
 * calls, so the setters may be called in any order.
 */
package com.lanrilor.admin.motorolamx.commands;

import android.content.ContentResolver;
import android.support.v4.util.Pair;
import android.text.TextUtils;

import com.lanrilor.admin.common.Logger;
import com.lanrilor.admin.motorolamx.MotorolaMXServiceApp;
import com.lanrilor.admin.motorolamx.mdmtoolkit.XmlUtil.ConfigParameter;
import com.lanrilor.admin.motorolamx.mdmtoolkit.MxmsManager;
import com.lanrilor.admin.motorolamx.mdmtoolkit.ResultParser;
import com.lanrilor.admin.motorolamx.mdmtoolkit.WapDocBuilder;

public class ClockSettings {
    /**
     * Names the characteristic both in each submitted document and in each ConfigParameter passed
     * for verification, so the two stay in step.
     */
    private final String featureName = "Clock";

    /**
     * Sends only TimeZone, under characteristic version "4.2", and verifies that one parameter;
     * the value is passed through unchanged.
     */
    public boolean setTimeZone(String timeZone) {
        Pair timeZoneParam = new Pair("TimeZone", timeZone);

        WapDocBuilder wapDocBuilder = new WapDocBuilder();
        wapDocBuilder.addCharacteristic(featureName, "4.2", new Pair[] {timeZoneParam});

        String timezoneCfg = wapDocBuilder.toString();
        Logger.debug(timezoneCfg);
        String setTimezoneResult = MxmsManager.getInstance().submit(timezoneCfg);

        return ResultParser.verifyParms(timezoneCfg, setTimezoneResult, new ConfigParameter(featureName, "TimeZone"));
    }

    // syncInterval is not used; the NTP sync interval is always sent as 24:00:00
    public boolean setAutoTime(String autoTime, String autoTimeZone, String ntpServer, String syncInterval, String militaryTime) {
        Pair autoTimeParam = new Pair("AutoTime", autoTime);
        Pair autoTimeZoneParam = new Pair("AutoTimeZone", autoTimeZone);
        Pair milTimeParam = new Pair("MilitaryTime", militaryTime);

        WapDocBuilder wapDocBuilder = new WapDocBuilder();
        // Without an NTP server the document holds one flat characteristic of three parameters;
        // with one, an AutoTimeDetails child carrying NTPServer and SyncInterval is nested beneath
        // it.
        if (TextUtils.isEmpty(ntpServer)) {

            wapDocBuilder.addCharacteristic(featureName, "4.2", new Pair[] {autoTimeParam, autoTimeZoneParam, milTimeParam});
        } else {
            Pair ntpServerParam = new Pair("NTPServer", ntpServer);
            Pair syncIntervalParam = new Pair("SyncInterval", "24:00:00");

            WapDocBuilder.CharacteristicBuilder characteristicBuilder = wapDocBuilder.new CharacteristicBuilder();
            characteristicBuilder.addCharacteristic("AutoTimeDetails", new Pair[] {ntpServerParam, syncIntervalParam});

            wapDocBuilder.addCharacteristicWithChildren(featureName, "4.2",
                    new Pair[] {autoTimeParam, autoTimeZoneParam, milTimeParam},
                    new WapDocBuilder.CharacteristicBuilder[] {characteristicBuilder});
        }

        String autoTimeCfg = wapDocBuilder.toString();

        Logger.debug(autoTimeCfg);
        String setAutoTimeResult = MxmsManager.getInstance().submit(autoTimeCfg);

        // The verified list follows the same branch: NTPServer is checked only when it was sent,
        // and SyncInterval is never checked.
        if (TextUtils.isEmpty(ntpServer)) {
            return ResultParser.verifyParms(autoTimeCfg, setAutoTimeResult,
                    new ConfigParameter(featureName, "AutoTime"),
                    new ConfigParameter(featureName, "AutoTimeZone"),
                    new ConfigParameter(featureName, "MilitaryTime"));
        } else {
            return ResultParser.verifyParms(autoTimeCfg, setAutoTimeResult,
                    new ConfigParameter(featureName, "AutoTime"),
                    new ConfigParameter(featureName, "AutoTimeZone"),
                    new ConfigParameter(featureName, "MilitaryTime"),
                    new ConfigParameter(featureName, "NTPServer"));
        }
    }

    /**
     * Bypasses MX and writes the "date_format" system setting through the app's ContentResolver;
     * the result is that of Settings.System.putString.
     */
    public boolean setDateFormat(String dateFormat) {
        ContentResolver contentResolver = MotorolaMXServiceApp.getAppContext().getContentResolver();

        return android.provider.Settings.System.putString(contentResolver, "date_format", dateFormat);
    }

    /**
     * Rewrites a format to lower-case day and year with hyphens, e.g. "DD/MM/YYYY" becomes
     * "dd-MM-yyyy"; M is left alone because only '/', 'D' and 'Y' are replaced. A null argument
     * throws NullPointerException.
     */
    public String normalizeDateFormat(String dateFormat) {
        String dateFormatWithHyphen = dateFormat.replace('/', '-');
        String dateFormatNormalizedDay = dateFormatWithHyphen.replace('D', 'd');
        String standardDateFormat = dateFormatNormalizedDay.replace('Y', 'y');

        return standardDateFormat;
    }

    /**
     * Sends the automatic-time flags together with an explicit date and time in one characteristic
     * and verifies all five parameters.
     */
    public boolean setDateAndTime(String autoTime, String autoTimeZone, String time, String date, String militaryTime) {
        Pair autoTimeParam = new Pair("AutoTime", autoTime);
        Pair autoTimeZoneParam = new Pair("AutoTimeZone", autoTimeZone);
        Pair dateParam = new Pair("Date", date);
        Pair timeParam = new Pair("Time", time);
        Pair militaryTimeParam = new Pair("MilitaryTime", militaryTime);

        WapDocBuilder wapDocBuilder = new WapDocBuilder();
        wapDocBuilder.addCharacteristic(featureName, "4.2",
                new Pair[] {autoTimeParam, autoTimeZoneParam,
                dateParam, timeParam, militaryTimeParam});

        String dateTimeCfg = wapDocBuilder.toString();
        Logger.debug(dateTimeCfg);

        String dateTimeResult = MxmsManager.getInstance().submit(dateTimeCfg);

        return ResultParser.verifyParms(dateTimeCfg, dateTimeResult,
                new ConfigParameter(featureName, "AutoTime"),
                new ConfigParameter(featureName, "AutoTimeZone"),
                new ConfigParameter(featureName, "Date"),
                new ConfigParameter(featureName, "Time"),
                new ConfigParameter(featureName, "MilitaryTime"));
    }
}
