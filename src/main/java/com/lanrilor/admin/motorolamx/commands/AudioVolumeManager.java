/*
 * Configures device audio in two ways: volume profiles go through MX XML documents, and the sound
 * and haptic switches are written straight into Settings.System. setVolumeLevels defines a UI
 * profile holding each stream's label and speaker level. applyVolumeProfile then selects a
 * profile, and both methods take the profile name from the same default_audio_profile_name
 * resource. Each MX method builds a WapDocBuilder tree, logs it, submits it through MxmsManager
 * and returns what ResultParser.verifyParms reports for the listed parameters. Levels are sent as
 * "min,max,value" strings, and the range and value change on Android N and later.
 */
package com.lanrilor.admin.motorolamx.commands;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.util.Pair;

import com.lanrilor.admin.common.Logger;
import com.lanrilor.admin.motorolamx.MotorolaMXServiceApp;
import com.lanrilor.admin.motorolamx.R;
import com.lanrilor.admin.motorolamx.mdmtoolkit.XmlUtil.ConfigParameter;
import com.lanrilor.admin.motorolamx.mdmtoolkit.MxmsManager;
import com.lanrilor.admin.motorolamx.mdmtoolkit.ResultParser;
import com.lanrilor.admin.motorolamx.mdmtoolkit.WapDocBuilder;

public class AudioVolumeManager {
    /**
     * Serves both as the type of the root characteristic in every document built here and as the
     * characteristic name in every ConfigParameter that is verified.
     */
    private final String tag = "AudioVolUIMgr";
    private Context context;

    public AudioVolumeManager() {
        // Only the Settings toggles use this field; the MX methods read their string resources
        // from the Context argument they are given.
        context = MotorolaMXServiceApp.getAppContext();
    }

    /**
     * Builds the root characteristic with CurrentProfileAction "1" and one nested CurrentUIProfile
     * child that names the profile and sets SetCurrentProfileOption "2".
     */
    public boolean applyVolumeProfile(Context context) {
        WapDocBuilder wapDocBuilder = new WapDocBuilder();
        WapDocBuilder.CharacteristicBuilder uiProfileCharacteristicBuilder = wapDocBuilder.new CharacteristicBuilder();
        uiProfileCharacteristicBuilder.addCharacteristicWithChildren("CurrentUIProfile", new Pair[]{
                new Pair<String, String>("CurrentProfileName", context.getString(R.string.default_audio_profile_name)),
                new Pair<String, String>("SetCurrentProfileOption", "2")}, null);

        wapDocBuilder.addCharacteristicWithChildren(tag, "4.4",
                new Pair[]{new Pair<String, String>("CurrentProfileAction", "1")},
                new WapDocBuilder.CharacteristicBuilder[]{uiProfileCharacteristicBuilder});
        String data = wapDocBuilder.toString();
        Logger.debug(data);
        String response = MxmsManager.getInstance().submit(data);
        // Returns the result of verifying all three parameters against both the submitted document
        // and the response, so any one of them can turn the result false.
        return ResultParser.verifyParms(data, response,
                new ConfigParameter(tag, "CurrentProfileAction"),
                new ConfigParameter(tag, "CurrentProfileName"),
                new ConfigParameter(tag, "SetCurrentProfileOption"));
    }

    /**
     * Music is scaled on 0-16 and voice call on 0-6. Ring, notification, system and alarm all
     * share otherStreamsLevel on 0-8. uiProfileAction goes into the document unchanged.
     */
    public boolean setVolumeLevels(Context context, int otherStreamsLevel, int musicLevel,
                                     int voiceCallLevel, String uiProfileAction) {
        WapDocBuilder wapDocBuilder = new WapDocBuilder();
        WapDocBuilder.CharacteristicBuilder uiProfileCharacteristicBuilder = wapDocBuilder.new CharacteristicBuilder();
        // Each stream gets a label from a resource, a Ctrl flag of "1" and a level pair. The level
        // helper used for a stream sets the range that stream's level is sent in.
        uiProfileCharacteristicBuilder.addCharacteristic("UIProfile-streamconfig", new Pair[]{
                new Pair<String, String>("STREAM_MUSIC_Label", context.getString(R.string.default_music_label)),
                new Pair<String, String>("STREAM_MUSIC_Ctrl", "1"),
                levelPair16("STREAM_MUSIC_SPK_LEVEL", musicLevel),
                new Pair<String, String>("STREAM_RING_Label", context.getString(R.string.default_ring_label)),
                new Pair<String, String>("STREAM_RING_Ctrl", "1"),
                levelPair8("STREAM_RING_SPK_LEVEL", otherStreamsLevel),
                new Pair<String, String>("STREAM_NOTIFICATION_Label", context.getString(R.string.default_notification_label)),
                new Pair<String, String>("STREAM_NOTIFICATION_Ctrl", "1"),
                levelPair8("STREAM_NOTIFICATION_SPK_LEVEL", otherStreamsLevel),
                new Pair<String, String>("STREAM_SYSTEM_Label", context.getString(R.string.default_system_label)),
                new Pair<String, String>("STREAM_SYSTEM_Ctrl", "1"),
                levelPair8("STREAM_SYSTEM_SPK_LEVEL", otherStreamsLevel),
                new Pair<String, String>("STREAM_ALARM_Label", context.getString(R.string.default_alarm_label)),
                new Pair<String, String>("STREAM_ALARM_Ctrl", "1"),
                levelPair8("STREAM_ALARM_SPK_LEVEL", otherStreamsLevel),
                new Pair<String, String>("STREAM_VOICECALL_Label", context.getString(R.string.default_voice_call_label)),
                new Pair<String, String>("STREAM_VOICECALL_Ctrl", "1"),
                levelPair6("STREAM_VOICECALL_SPK_LEVEL", voiceCallLevel)
        });

        // Nesting is root, then UIProfile, then UIProfile-streamconfig. ProfileName uses the same
        // resource that applyVolumeProfile selects by.
        WapDocBuilder.CharacteristicBuilder uiProfileBuilder = wapDocBuilder.new CharacteristicBuilder();
        uiProfileBuilder.addCharacteristicWithChildren("UIProfile", new Pair[]{
                new Pair<String, String>("ProfileName", context.getString(R.string.default_audio_profile_name))
        }, new WapDocBuilder.CharacteristicBuilder[]{uiProfileCharacteristicBuilder});

        wapDocBuilder.addCharacteristicWithChildren(tag, "4.4",
                new Pair[]{new Pair<String, String>("UIProfileAction", uiProfileAction)},
                new WapDocBuilder.CharacteristicBuilder[]{uiProfileBuilder});
        String data = wapDocBuilder.toString();
        Logger.debug(data);
        String response = MxmsManager.getInstance().submit(data);
        // All twenty parameters are verified, including labels and Ctrl flags, so a mismatch on
        // any field counts as failure.
        return ResultParser.verifyParms(data, response,
                new ConfigParameter(tag, "UIProfileAction"),
                new ConfigParameter(tag, "ProfileName"),
                new ConfigParameter(tag, "STREAM_MUSIC_Label"),
                new ConfigParameter(tag, "STREAM_MUSIC_Ctrl"),
                new ConfigParameter(tag, "STREAM_MUSIC_SPK_LEVEL"),
                new ConfigParameter(tag, "STREAM_RING_Label"),
                new ConfigParameter(tag, "STREAM_RING_Ctrl"),
                new ConfigParameter(tag, "STREAM_RING_SPK_LEVEL"),
                new ConfigParameter(tag, "STREAM_NOTIFICATION_Label"),
                new ConfigParameter(tag, "STREAM_NOTIFICATION_Ctrl"),
                new ConfigParameter(tag, "STREAM_NOTIFICATION_SPK_LEVEL"),
                new ConfigParameter(tag, "STREAM_SYSTEM_Label"),
                new ConfigParameter(tag, "STREAM_SYSTEM_Ctrl"),
                new ConfigParameter(tag, "STREAM_SYSTEM_SPK_LEVEL"),
                new ConfigParameter(tag, "STREAM_ALARM_Label"),
                new ConfigParameter(tag, "STREAM_ALARM_Ctrl"),
                new ConfigParameter(tag, "STREAM_ALARM_SPK_LEVEL"),
                new ConfigParameter(tag, "STREAM_VOICECALL_Label"),
                new ConfigParameter(tag, "STREAM_VOICECALL_Ctrl"),
                new ConfigParameter(tag, "STREAM_VOICECALL_SPK_LEVEL"));
    }

    /**
     * Maps a value linearly with integer division, which truncates toward zero. Example:
     * (15-0)*(8-0)/(16-0)+0 = 120/16 = 7. Values outside the original range are not clamped, and
     * callers always pass origmax greater than origmin, so the divisor is never zero.
     */
    private int scaleValue(int origmin, int origmax, int newmin, int newmax, int currentVal) {
        int newVal = ((newmax - newmin) * (currentVal - origmin)) / (origmax - origmin) + newmin;
        return newVal;
    }

    /**
     * Before N, the value is sent on 0-16 unchanged. From N, 16 maps to 15*16/16 = 15 and 8 maps
     * to 7.
     */
    private Pair<String, String> levelPair16(String key, int value) {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N) {
            return new Pair<String, String>(key, "0,16," + Integer.toString(value));
        }
        //from Android N the range is 0-15, so the 0-16 value is rescaled
        return new Pair<String, String>(key, "0,15," + Integer.toString(scaleValue(0, 16, 0, 15, value)));
    }

    /**
     * From N, 8 maps to 7*8/8 = 7 and 4 maps to 28/8 = 3.
     */
    private Pair<String, String> levelPair8(String key, int value) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return new Pair<String, String>(key, "0,8," + Integer.toString(value));
        }
        //from Android N the range is 0-7, so the 0-8 value is rescaled
        return new Pair<String, String>(key, "0,7," + Integer.toString(scaleValue(0, 8, 0, 7, value)));
    }

    /**
     * From N, the output starts at 1: 0 maps to 1, 3 maps to 4*3/6+1 = 3, and 6 maps to 5.
     */
    private Pair<String, String> levelPair6(String key, int value) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return new Pair<String, String>(key, "0,6," + Integer.toString(value));
        }
        //from Android N the range is 1-5, so the 0-6 value is rescaled
        return new Pair<String, String>(key, "1,5," + Integer.toString(scaleValue(0, 6, 1, 5, value)));
    }

    /**
     * Writes the "dtmf_tone" system setting as 1 or 0. The result is putInt's return value, or
     * false when the write throws, for example without permission to change system settings.
     */
    public boolean setDtmfToneEnabled(boolean enabled) {
        boolean result = false;
        try {
            result = Settings.System.putInt(context.getContentResolver(),
                    "dtmf_tone",
                    enabled ? 1 : 0);
        } catch (Exception e) {
            Logger.error(String.format("Exception(%s) occurred %s. %s",
                    e.getClass().getName(), "enabling/disabling mock location", e.getMessage()), e);
        }
        return result;
    }

    /**
     * Same pattern as above, writing "sound_effects_enabled" as 1 or 0 and returning false on any
     * exception.
     */
    public boolean setTouchSoundsEnabled(boolean enabled) {
        boolean result = false;
        try {
            result = Settings.System.putInt(context.getContentResolver(),
                    "sound_effects_enabled",
                    enabled ? 1 : 0);
        } catch (Exception e) {
            Logger.error(String.format("Exception(%s) occurred %s. %s",
                    e.getClass().getName(), "enabling/disabling touch sounds", e.getMessage()), e);
        }
        return result;
    }

    /**
     * Same pattern, writing "lockscreen_sounds_enabled" as 1 or 0.
     */
    public boolean setLockSoundsEnabled(boolean enabled) {
        boolean result = false;
        try {
            result = Settings.System.putInt(context.getContentResolver(),
                    "lockscreen_sounds_enabled",
                    enabled ? 1 : 0);
        } catch (Exception e) {
            Logger.error(String.format("Exception(%s) occurred %s. %s",
                    e.getClass().getName(), "enabling/disabling lock sounds", e.getMessage()), e);
        }
        return result;
    }

    /**
     * Same pattern, using the platform constant Settings.System.HAPTIC_FEEDBACK_ENABLED instead of
     * a literal key.
     */
    public boolean setHapticFeedbackEnabled(boolean enabled) {
        boolean result = false;
        try {
            result = Settings.System.putInt(context.getContentResolver(),
                    Settings.System.HAPTIC_FEEDBACK_ENABLED,
                    enabled ? 1 : 0);
        } catch (Exception e) {
            Logger.error(String.format("Exception(%s) occurred %s. %s",
                    e.getClass().getName(), "enabling/disabling haptic feedback", e.getMessage()), e);
        }
        return result;
    }
}
