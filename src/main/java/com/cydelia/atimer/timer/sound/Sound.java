package com.cydelia.atimer.timer.sound;

import android.content.ContentResolver;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Vibrator;

import com.cydelia.atimer.R;
import com.cydelia.atimer.data.Action;
import com.cydelia.atimer.timer.PlayWorkout;
import com.cydelia.atimer.utils.PreferencesUtil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Plays the timer's cues: warning ticks before an action ends, an alarm when an action starts and
 * the last alarm when the workout is done, each chosen by the colour of the action concerned, and
 * vibrates when that is on. The settings are read once, when the sound is made.
 */
public class Sound {

    /**
     * Vibrator pattern of off/on durations in ms: start at once, buzz 250, pause 130, buzz 240.
     */
    private static final long[] VIBRATE = {0, 250, 130, 240};
    /**
     * The same double buzz played twice with a 330 ms gap between.
     */
    private static final long[] LAST_VIBRATE = {0, 250, 130, 240, 330, 250, 130, 240};

    protected final Context mContext;
    private final int[] mColors;
    private final int mTickCount;
    private final float mVolume;
    private final boolean mUseVibrator;
    private final boolean mUseAudioFocus;
    private final ArrayList<String> mTickSounds;
    private final ArrayList<String> mAlarmSounds;
    private final Vibrator mVibrator;
    private final AudioManager mAudioManager;
    /**
     * One player per sound setting, made on first use, so colours sharing a sound share a player.
     */
    private final HashMap<String, MediaPlayer> mPlayers = new HashMap<>();
    private MediaPlayer mPlaying;
    private boolean mAlarmTick;
    private boolean mReplayLast;

    private final AudioManager.OnAudioFocusChangeListener mFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
        }
    };

    private final MediaPlayer.OnCompletionListener mCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // The default last alarm is heard twice; a custom one once.
            if (mReplayLast) {
                mReplayLast = false;
                mp.seekTo(0);
                mp.start();
            } else {
                abandonFocus();
            }
        }
    };

    public Sound(Context context) {
        mContext = context;
        mColors = context.getResources().getIntArray(R.array.colors);
        mTickCount = PreferencesUtil.tickCount(context);
        // The volume is stored as a percentage, MediaPlayer takes 0 to 1.
        mVolume = PreferencesUtil.getVolume(context) / 100.0f;
        mUseVibrator = PreferencesUtil.useVibrator(context);
        mUseAudioFocus = PreferencesUtil.useAudioFocus(context);
        mTickSounds = PreferencesUtil.getTickSounds(context);
        mAlarmSounds = PreferencesUtil.getAlarmSounds(context);
        mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Called every second with the time left of the current action. The last mTickCount seconds of
     * an action tick, with the sound of the colour of the action that comes next.
     */
    public void tick(int actionTimeLeft, Action upcomingAction) {
        // On the second an action starts, tick follows alarm: the alarm is not cut off.
        if (mAlarmTick) {
            mAlarmTick = false;
            return;
        }
        if (actionTimeLeft < mTickCount) {
            warningTick(actionTimeLeft, upcomingAction);
        }
    }

    protected void warningTick(int actionTimeLeft, Action upcomingAction) {
        play(soundFor(mTickSounds, upcomingAction, PreferencesUtil.DEFAULT_TICK_SOUND),
                PreferencesUtil.DEFAULT_TICK_SOUND);
    }

    /**
     * Called when the current action of the workout has just started.
     */
    public void alarm(PlayWorkout workout) {
        mAlarmTick = true;
        vibrate(VIBRATE);
        alarmSound(workout);
    }

    protected void alarmSound(PlayWorkout workout) {
        play(soundFor(mAlarmSounds, workout.getCurrentAction(), PreferencesUtil.DEFAULT_ALARM_SOUND),
                PreferencesUtil.DEFAULT_ALARM_SOUND);
    }

    public void lastAlarm() {
        vibrate(LAST_VIBRATE);
        lastAlarmSound();
    }

    protected void lastAlarmSound() {
        String sound = mAlarmSounds.get(mColors.length);
        play(sound, PreferencesUtil.DEFAULT_LAST_ALARM_SOUND);
        mReplayLast = PreferencesUtil.DEFAULT_LAST_ALARM_SOUND.equals(sound);
    }

    public void timerPaused() {
        stop();
        abandonFocus();
    }

    public void destroy() {
        for (MediaPlayer player : mPlayers.values()) {
            player.release();
        }
        mPlayers.clear();
        mPlaying = null;
        abandonFocus();
    }

    /**
     * The entry for the action's colour; slot mColors.length, the "last" row, when no action comes
     * (the end of the workout); the default for a colour not in R.array.colors.
     */
    String soundFor(ArrayList<String> sounds, Action action, String defaultSound) {
        if (action == null) return sounds.get(mColors.length);
        for (int i = 0; i < mColors.length; i++) {
            if (mColors[i] == action.color) return sounds.get(i);
        }
        return defaultSound;
    }

    /**
     * Cuts and rewinds whatever still plays, so each cue is heard from its start.
     */
    private void play(String sound, String defaultSound) {
        stop();
        if (PreferencesUtil.DEFAULT_SOUND_NONE.equals(sound)) return;
        MediaPlayer player = mPlayers.get(sound);
        if (player == null) {
            player = MediaPlayer.create(mContext, uriOf(sound));
            // A custom sound that can no longer be opened falls back to the default one.
            if (player == null) player = MediaPlayer.create(mContext, uriOf(defaultSound));
            player.setVolume(mVolume, mVolume);
            player.setOnCompletionListener(mCompletionListener);
            mPlayers.put(sound, player);
        }
        if (mUseAudioFocus) {
            mAudioManager.requestAudioFocus(mFocusListener, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
        }
        mPlaying = player;
        player.start();
    }

    private void stop() {
        mReplayLast = false;
        if (mPlaying != null && mPlaying.isPlaying()) {
            mPlaying.pause();
            mPlaying.seekTo(0);
        }
    }

    private void abandonFocus() {
        if (mUseAudioFocus) mAudioManager.abandonAudioFocus(mFocusListener);
    }

    private void vibrate(long[] pattern) {
        if (mUseVibrator) mVibrator.vibrate(pattern, -1);
    }

    private Uri uriOf(String sound) {
        if (PreferencesUtil.DEFAULT_TICK_SOUND.equals(sound)) return rawUri(R.raw.tick);
        if (PreferencesUtil.DEFAULT_ALARM_SOUND.equals(sound)
                || PreferencesUtil.DEFAULT_LAST_ALARM_SOUND.equals(sound)) return rawUri(R.raw.alarm);
        return Uri.parse(sound);
    }

    private Uri rawUri(int id) {
        return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + mContext.getPackageName() + "/" + id);
    }
}
