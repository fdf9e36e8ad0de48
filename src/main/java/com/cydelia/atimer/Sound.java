/*
 * Plays the workout's audio and vibration cues. setPrefs reads the user's settings from the
 * default shared preferences. setupSound then builds either a text-to-speech engine or the normal
 * and last alarm media players, plus a tick player unless ticks are spoken. Callers drive it
 * through tick, startAlarm, startUpcomingAlarm and stopAlarm, and destroySound releases the
 * players and the speech engine. setupSound picks its path from flags that setPrefs loads, so
 * setPrefs must run first; the constructor keeps that order.
 */
package com.cydelia.atimer;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.widget.Toast;

import java.io.IOException;

public class Sound
{

	/**
	 * Patterns for Vibrator.vibrate(long[], int) alternate off and on durations in milliseconds,
	 * starting with a 0 ms delay; the last-alarm pattern repeats the same two pulses after a 330
	 * ms pause.
	 */
	public static long[] vibrate = { 0, 250, 130, 240 };
	public static long[] lastVibrate = { 0, 250, 130, 240, 330, 250, 130, 240 };

	/**
	 * Both are read from preferences with a default of 100; a value of 0 keeps startNormalAlarm or
	 * startLastAlarm from starting the matching player.
	 */
	public int alarmLength, lastAlarmLength;
	private Vibrator vibrator;
	private boolean vibrateOn;
	private MediaPlayer alarm_sound, tick_sound, last_alarm_sound;
	/**
	 * Volumes are divided by 100 to give MediaPlayer's float gain, so 100 maps to 1.0 and 50 to
	 * 0.5.
	 */
	private int warningTicks, alarmVolume, lastAlarmVolume, tickVolume;
	private boolean lastAlarmCustom, alarmCustom, tickCustom;
	/**
	 * Each holds a Uri string, or "DEFAULT" (also the preference default), which selects the
	 * bundled raw resource.
	 */
	private String alarmFile, lastAlarmFile, tickFile;

	private TextToSpeech tts;

	private boolean ttsTicks, ttsSet, ttsRound;
	private String setString, roundString, upcomingActionString;
	public int ttsActionTime;

	public boolean ttsAction, ttsRound2;
	public boolean ttsOn;

	/**
	 * Spoken in place of the last alarm when speech is on.
	 */
	private String lastString;

	public Sound(Context context)
	{
		// Set up prefs
		setPrefs(context);

		// Set up sound
		setupSound((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE), context);

	}

	/**
	 * Changes reach the players only when setupSound runs again, since the players take the file
	 * and volume at creation.
	 */
	public synchronized void setPrefs(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		vibrateOn = prefs.getBoolean("vibrate", true);

		String warningTicksText = prefs.getString("warning_ticks", "3");
		// Turns an empty field into "0" so Integer.valueOf does not throw; other non-numeric text
		// still throws NumberFormatException.
		if (warningTicksText.equals(""))
		{
			warningTicksText = "0";
		}
		warningTicks = Integer.valueOf(warningTicksText);

		lastAlarmCustom = prefs.getBoolean("custom_last_alarm_sound", false);
		alarmCustom = prefs.getBoolean("custom_alarm_sound", false);
		tickCustom = prefs.getBoolean("custom_tick_sound", false);

		// When Data reports the value 4, speech is forced off, which sends setupSound, tick and
		// startAlarm down the media-player paths.
		if (Data.getInstance(context).getLicensed() != 4)
		{
			ttsOn = prefs.getBoolean("tts", false);
			ttsAction = prefs.getBoolean("ttsaction", false);
			if (ttsAction)
			{
				// Each phrase is loaded only under its flag, and ttsAlarm reads setString and
				// roundString only under the same flags.
				upcomingActionString = context.getString(R.string.upcoming_action_tts);
			}
			// An empty field counts as zero, as for the warning ticks.
			String ttsTime = prefs.getString("ttstime_before", "10");
			ttsActionTime = ttsTime.equals("") ? 0 : Integer.valueOf(ttsTime);
			ttsRound = prefs.getBoolean("ttsround", false);
			if (ttsRound)
			{
				roundString = context.getString(R.string.round_tts);
			}
			ttsRound2 = prefs.getBoolean("ttsround2", false);
			ttsSet = prefs.getBoolean("ttsset", false);
			if (ttsSet)
			{
				setString = context.getString(R.string.set_tts);
			}
			ttsTicks = prefs.getBoolean("ttsticks", false);
			lastString = prefs.getString("ttslast", "Workout complete, congratulations!");
		} else
		{
			ttsOn = false;
		}

		alarmFile = prefs.getString("alarm_sound", "DEFAULT");
		lastAlarmFile = prefs.getString("last_alarm_sound", "DEFAULT");
		tickFile = prefs.getString("tick_sound", "DEFAULT");

		alarmVolume = prefs.getInt("alarm_volume", 100);
		lastAlarmVolume = prefs.getInt("last_alarm_volume", 100);
		tickVolume = prefs.getInt("tick_volume", 100);

		alarmLength = prefs.getInt("alarm_length", 100);
		lastAlarmLength = prefs.getInt("last_alarm_length", 100);
	}

	/**
	 * The fields are nulled after release so the null checks in stopAlarm skip them; setupSound
	 * must run again before anything can play.
	 */
	public synchronized void destroySound()
	{
		if (tts != null)
		{
			tts.shutdown();
		}
		if (alarm_sound != null)
		{
			alarm_sound.release();
		}
		if (tick_sound != null)
		{
			tick_sound.release();
		}
		if (last_alarm_sound != null)
		{
			last_alarm_sound.release();
		}
		tick_sound = null;
		alarm_sound = null;
		last_alarm_sound = null;

		tts = null;

	}

	public synchronized void setupSound(Vibrator vibrator, Context context)
	{
		// With speech on, no alarm players are built and the alarm fields stay null; every alarm
		// is then spoken.
		if (ttsOn)
		{
			setupSpeech(context);
		} else
		{
			setupAlarm(context);
		}

		// Matches the branch in tick, so a tick player exists whenever tick will use it.
		if (!(ttsTicks && ttsOn))
		{
			setupTick(context);
		}

		this.vibrator = vibrator;
	}

	private void setupAlarm(Context context)
	{
		// MediaPlayer.create returns null when the Uri cannot be opened; the code then warns with
		// a toast and falls back to the bundled alarm.
		if (alarmCustom && !alarmFile.equals("DEFAULT"))
		{
			alarm_sound = MediaPlayer.create(context, Uri.parse(alarmFile));
			if(alarm_sound == null)
			{
				Toast.makeText(context, "Warning: custom alarm file doesn't exist!", Toast.LENGTH_LONG).show();
				alarm_sound = MediaPlayer.create(context, R.raw.alarm);
			}
		} else
		{
			alarm_sound = MediaPlayer.create(context, R.raw.alarm);
		}
		alarm_sound.setVolume(alarmVolume / 100.0f, alarmVolume / 100.0f);

		if (lastAlarmCustom && !lastAlarmFile.equals("DEFAULT"))
		{
			last_alarm_sound = MediaPlayer.create(context, Uri.parse(lastAlarmFile));
			if(last_alarm_sound == null)
			{
				Toast.makeText(context, "Warning: custom last alarm file doesn't exist!", Toast.LENGTH_LONG).show();
				last_alarm_sound = MediaPlayer.create(context, R.raw.alarm);
			}
		} else
		{
			last_alarm_sound = MediaPlayer.create(context, R.raw.alarm);
		}
		last_alarm_sound.setVolume(lastAlarmVolume / 100.0f, lastAlarmVolume / 100.0f);

		// Both exceptions are only printed, so setup continues whatever prepare does.
		try
		{
			alarm_sound.prepare();
			last_alarm_sound.prepare();
		} catch (IllegalStateException e)
		{
			e.printStackTrace();
		} catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	private void setupSpeech(Context context)
	{
		// The engine initializes asynchronously, and the listener does nothing with its status.
		tts = new TextToSpeech(context, new TextToSpeech.OnInitListener()
		{

			@Override
			public void onInit(int status)
			{
			}
		});
	}

	private void setupTick(Context context)
	{
		if (tickCustom && !tickFile.equals("DEFAULT"))
		{
			tick_sound = MediaPlayer.create(context, Uri.parse(tickFile));
			if(tick_sound == null)
			{
				Toast.makeText(context, "Warning: custom tick sound file doesn't exist!", Toast.LENGTH_LONG).show();
				tick_sound = MediaPlayer.create(context, R.raw.tick);
			}
		} else
		{
			tick_sound = MediaPlayer.create(context, R.raw.tick);
		}
		tick_sound.setVolume(tickVolume / 100.0f, tickVolume / 100.0f);
		try
		{
			tick_sound.prepare();
		} catch (IllegalStateException e)
		{
			e.printStackTrace();
		} catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	public long getNbrOfTicks()
	{
		return warningTicks;
	}

	/**
	 * A repeat index of -1 plays the pattern once; nothing happens when vibration is off in
	 * preferences.
	 */
	public void vibrate(long[] vibrate)
	{
		if (vibrateOn)
		{
			vibrator.vibrate(vibrate, -1);
		}
	}

	public synchronized void tick(int time)
	{
		if (ttsTicks && ttsOn)
		{
			tickTTS(time);
		} else
		{
			tickSound();
		}
	}

	public void tickTTS(int time)
	{
		// Speaks time + 1, so a time of 2 is heard as "3"; the addition runs before the
		// concatenation with "". QUEUE_FLUSH drops any earlier utterance, so spoken numbers never
		// lag behind the clock.
		tts.speak(time + 1 + "", TextToSpeech.QUEUE_FLUSH, null);
	}

	public void tickSound()
	{
		// A playing alarm is cut off and rewound so the tick is heard alone, and the tick is
		// rewound so each tick starts from its beginning.
		if (alarm_sound != null && alarm_sound.isPlaying())
		{
			alarm_sound.pause();
			alarm_sound.seekTo(0);
		}

		if (tick_sound != null && tick_sound.isPlaying())
		{
			tick_sound.pause();
			tick_sound.seekTo(0);

		}

		tick_sound.start();
	}

	/**
	 * Pausing and then seeking to 0 leaves each player ready to play from the start; the players
	 * are kept for reuse, not released.
	 */
	public synchronized void stopAlarm()
	{
		if (ttsOn)
		{
			tts.stop();
		} 
		if (alarm_sound != null && alarm_sound.isPlaying())
		{
			alarm_sound.pause();
			alarm_sound.seekTo(0);
		}
		if (last_alarm_sound != null && last_alarm_sound.isPlaying())
		{
			last_alarm_sound.pause();
			last_alarm_sound.seekTo(0);
		}
		if (tick_sound != null && tick_sound.isPlaying())
		{
			tick_sound.pause();
			tick_sound.seekTo(0);
		}
	}

	/**
	 * Set by startLastAlarm and cleared by its completion listener, which limits the replay to one
	 * per start.
	 */
	private boolean secondTime;

	public synchronized void startAlarm(String action, int round, String set, boolean last)
	{

		if (ttsOn)
		{
			if (last)
			{
				tts.speak(lastString, TextToSpeech.QUEUE_FLUSH, null);
			} else
			{
				ttsAlarm(action, round, set);
			}
		} else
		{
			if (last)
			{
				startLastAlarm();
			} else
			{
				startNormalAlarm();
			}
		}
	}

	private void ttsAlarm(String action, int round, String set)
	{
		// Example: action "Run", set "A" and round 2, with both flags on, give "Run: <set phrase>:
		// A: <round phrase> 2. ". A null set or round 0 drops that part.
		String ttss = action + ": ";
		if (ttsSet)
		{
			if (set != null)
			{
				ttss += setString + ": " + set + ": ";
			}

		}
		if (ttsRound)
		{
			if (round != 0)
			{
				ttss += roundString + " " + round + ". ";
			}
		}
		tts.speak(ttss, TextToSpeech.QUEUE_FLUSH, null);
	}

	public synchronized void startUpcomingAlarm(String action)
	{
		if (action != null)
		{
			// QUEUE_ADD places the announcement after whatever is being spoken instead of cutting
			// it off.
			tts.speak(upcomingActionString + ": " + action, TextToSpeech.QUEUE_ADD, null);
		}
	}

	private void startNormalAlarm()
	{
		// Rewinds any playing sound first, so the alarm always starts from its beginning.
		stopAlarm();
		if (alarmLength != 0)
		{
			alarm_sound.start();
		}
	}

	private void startLastAlarm()
	{
		secondTime = true;
		stopAlarm();

		// Replays the default last alarm once more after it completes
		last_alarm_sound.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
		{

			@Override
			public void onCompletion(MediaPlayer mp)
			{
				// Only the bundled last alarm plays twice; a custom file plays once.
				if (secondTime && !lastAlarmCustom)
				{
					last_alarm_sound.seekTo(0);
					last_alarm_sound.start();

					secondTime = false;
				}
			}
		});
		// With a length of 0 the listener is still attached but nothing starts, so it never fires.
		if (lastAlarmLength != 0)
		{
			last_alarm_sound.start();
		}
	}

}
