/*
 * Reads and writes the app's settings in the default SharedPreferences, each static method mapping
 * one setting to its key and default. Most flags are plain booleans. Tick count and the
 * upcoming-action time are stored as strings and parsed to ints. Sound choices are stored as one
 * ';'-joined string that is split back into a list and padded to a length taken from the colors
 * array. Nothing is cached here: every call fetches the preferences again, and writes use apply(),
 * which updates memory at once and disk later.
 */
package com.cydelia.atimer.utils;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.cydelia.atimer.R;

import java.util.ArrayList;
import java.util.Arrays;

public class PreferencesUtil {
    /**
     * Sound names written into the tick and alarm lists when a slot has no stored choice; "none"
     * is exposed for callers.
     */
    public final static String DEFAULT_ALARM_SOUND = "default_alarm";
    public final static String DEFAULT_LAST_ALARM_SOUND = "default_last_alarm";
    public final static String DEFAULT_TICK_SOUND = "default_tick";
    public final static String DEFAULT_SOUND_NONE = "none";

    /**
     * Keys under which each setting is stored; changing one orphans the value already saved under
     * the old key.
     */
    private static final String PREF_SORT_BY_NAME = "sort_by_name";
    private static final String PREF_TICK_COUNT = "warning_ticks";
    private static final String PREF_TICK_SOUNDS = "tick_sounds";
    private static final String PREF_ALARM_SOUNDS = "alarm_sounds";
    private static final String PREF_USE_AUDIO_FOCUS = "audio_focus";
    private static final String PREF_VOLUME = "volume";
    private static final String PREF_USE_VIBRATOR = "vibrate";
    private static final String PREF_TTS_USE = "tts";
    private static final String PREF_TTS_UPCOMING_ACTION = "ttsaction";
    private static final String PREF_TTS_UPCOMING_ACTION_TIME = "ttstime_before";
    private static final String PREF_TTS_ROUND = "ttsround";
    private static final String PREF_TTS_ROUND_EVERY_ACTION = "ttsround2";
    private static final String PREF_TTS_SET = "ttsset";
    private static final String PREF_TTS_TICKS = "ttsticks";
    private static final String PREF_TTS_PAUSE = "ttspause";
    private static final String PREF_TTS_LAST_MESSAGE = "ttslast";

    public static boolean useTts(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_TTS_USE, false);
    }

    /**
     * Returns -1 when announcing the upcoming action is off. Otherwise it returns the stored time,
     * which is kept as a string and defaults to "10". An empty string gives 0; any other text that
     * is not a number throws NumberFormatException.
     */
    public static int ttsActionAheadOfTime(Context context) {
        boolean shouldSayAction = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_TTS_UPCOMING_ACTION, false);
        int actionTime = -1;
        if (shouldSayAction) {
            String time = PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_TTS_UPCOMING_ACTION_TIME, "10");
            actionTime = TextUtils.isEmpty(time) ? 0 : Integer.valueOf(time);
        }

        return actionTime;
    }

    public static boolean ttsRound(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_TTS_ROUND, false);
    }

    public static boolean ttsRoundEveryAction(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_TTS_ROUND_EVERY_ACTION, false);
    }

    public static boolean ttsSet(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_TTS_SET, false);
    }

    public static boolean ttsTicks(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_TTS_TICKS, false);
    }

    public static boolean ttsPause(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_TTS_PAUSE, false);
    }

    /**
     * Falls back to the workout-complete message from resources when the user never set one.
     */
    public static String ttsLastMessage(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PREF_TTS_LAST_MESSAGE, context.getResources()
                        .getString(R.string.tts_workout_complete_default_message));
    }

    /**
     * Vibration is the only flag in this class that defaults to on.
     */
    public static boolean useVibrator(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_USE_VIBRATOR, true);
    }

    /**
     * Stored as an int, unlike the tick count, which is stored as a string.
     */
    public static int getVolume(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(PREF_VOLUME, 100);
    }

    public static int tickCount(Context context) {
        // Default is "3"; an empty string gives 0 and non-numeric text throws
        // NumberFormatException.
        String ticks = PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_TICK_COUNT, "3");
        return TextUtils.isEmpty(ticks) ? 0 : Integer.valueOf(ticks);
    }

    public static boolean isPauseAfterEnabled(Context context) {
        // These four flags take their keys from string resources instead of the constants above,
        // via the int overload of getBoolean.
        return getBoolean(context, R.string.pause_after_setting_key, false);
    }

    public static boolean isSkipLastEnabled(Context context) {
        return getBoolean(context, R.string.skip_last_setting_key, false);
    }

    public static boolean isLadderActionsEnabled(Context context) {
        return getBoolean(context, R.string.ladder_setting_key, false);
    }

    public static boolean isRandomActionsEnabled(Context context) {
        return getBoolean(context, R.string.random_setting_key, false);
    }

    /**
     * Pads the list so it holds at least one entry per color plus one more, filling gaps with
     * DEFAULT_TICK_SOUND. With 4 colors and "a;b" stored, the result is a, b and three default
     * ticks. Longer stored lists are left as they are.
     */
    public static ArrayList<String> getTickSounds(Context context) {
        ArrayList<String> tickSounds = parseListFromString(PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_TICK_SOUNDS, null));
        int size = context.getResources().getIntArray(R.array.colors).length;
        for (int i = tickSounds.size(); i < size + 1; i++) {
            tickSounds.add(DEFAULT_TICK_SOUND);
        }

        return tickSounds;
    }

    /**
     * Returns at least colors+1 entries, where index size is the slot for the final alarm. With 4
     * colors and "a;b" stored: index 2 and 3 get DEFAULT_ALARM_SOUND, then index 4 gets
     * DEFAULT_LAST_ALARM_SOUND.
     */
    public static ArrayList<String> getAlarmSounds(Context context) {
        ArrayList<String> alarmSounds = parseListFromString(PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_ALARM_SOUNDS, null));
        int size = context.getResources().getIntArray(R.array.colors).length;
        for (int i = alarmSounds.size(); i < size; i++) {
            alarmSounds.add(DEFAULT_ALARM_SOUND);
        }
        // Adds the final-alarm slot only when padding stopped at exactly size entries.
        if (alarmSounds.size() < size + 1) {
            alarmSounds.add(DEFAULT_LAST_ALARM_SOUND);
        }
        // A plain default alarm in the final slot is swapped for the last-alarm sound, so a user
        // choice is kept but the generic default is not.
        if (DEFAULT_ALARM_SOUND.equals(alarmSounds.get(size))) {
            alarmSounds.set(size, DEFAULT_LAST_ALARM_SOUND);
        }

        return alarmSounds;
    }

    /**
     * Overwrites the whole stored list; entries must not contain ';' or they split into several on
     * the next read.
     */
    public static void setTickSounds(Context context, ArrayList<String> sounds) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(PREF_TICK_SOUNDS, createStringFromList(sounds)).apply();
    }

    public static boolean useAudioFocus(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_USE_AUDIO_FOCUS, false);
    }

    public static void setAlarmSounds(Context context, ArrayList<String> sounds) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(PREF_ALARM_SOUNDS, createStringFromList(sounds)).apply();
    }

    public static void flipSort(Context context) {
        // Reads the current value and writes its negation, so each call toggles the sort order.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(PREF_SORT_BY_NAME, !getSortByName(context)).apply();
    }

    public static boolean getSortByName(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_SORT_BY_NAME, false);
    }

    private static void setBoolean(Context context, String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).apply();
    }

    private static boolean getBoolean(Context context, String key, boolean defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defaultValue);
    }

    private static boolean getBoolean(Context context, int keyId, boolean defaultValue) {
        return getBoolean(context, context.getString(keyId), defaultValue);
    }

    private static String getString(Context context, String key, String defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaultValue);
    }

    public static void setString(Context context, String key, String stringValue) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, stringValue).apply();
    }

    /**
     * If the key holds a value of another type (such as a string from a text preference), getFloat
     * throws and the stored text is parsed instead. Non-numeric text then throws
     * NumberFormatException.
     */
    private static float getFloat(Context context, String key, float defaultValue) {
        try {
            return PreferenceManager.getDefaultSharedPreferences(context).getFloat(key, defaultValue);
        } catch (Exception e) {
            return Float.valueOf(getString(context, key, String.valueOf(defaultValue)));
        }
    }

    private static void setFloat(Context context, String key, float floatValue) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putFloat(key, floatValue).apply();
    }

    private static long getLong(Context context, String key, long defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(key, defaultValue);
    }

    private static void setLong(Context context, String key, long longValue) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(key, longValue).apply();
    }

    /**
     * Same fallback as getFloat: a non-int stored value is read as a string and parsed.
     */
    private static int getInt(Context context, String key, int defaultValue) {
        try {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt(key, defaultValue);
        } catch (Exception e) {
            return Integer.valueOf(getString(context, key, String.valueOf(defaultValue)));
        }
    }

    private static void setInt(Context context, String key, int intValue) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(key, intValue).apply();
    }

    /**
     * A missing key gives an empty list. An empty stored string gives a list with one empty entry,
     * and String.split drops trailing empty entries.
     */
    private static ArrayList<String> parseListFromString(String string) {
        if (string == null) {
            return new ArrayList<String>();
        } else {
            String[] stringArray = string.split(";");
            return new ArrayList<String>(Arrays.asList(stringArray));
        }
    }

    /**
     * Joins entries with ';' and removes the trailing separator. An empty list gives "".
     */
    private static String createStringFromList(ArrayList<String> arrayList) {
        StringBuilder stringBuilder = new StringBuilder();
        for (String str : arrayList) {
            stringBuilder.append(str);
            stringBuilder.append(";");
        }
        if (stringBuilder.length() > 0) {
            stringBuilder.deleteCharAt(stringBuilder.length() - 1);
        }

        return stringBuilder.toString();
    }
}
