/*
 * Shows the settings screen from R.xml.settings and routes the volume keys to the music stream,
 * including in the nested screen's dialog. A test button plays sample ticks and an alarm on a
 * background thread using the saved sound settings. Import, backup, export and share entries open
 * dialog activities; backup and export share one activity and differ by an extra. The share entry
 * is hidden below Ice Cream Sandwich, and the TTS option is disabled when the licence value is 4.
 */
package com.cydelia.atimer;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

public class Preferences extends PreferenceActivity {
	CheckBoxPreference installTTS;
	@Override
	   protected void onCreate(Bundle savedInstanceState) {
	      super.onCreate(savedInstanceState);
	      addPreferencesFromResource(R.xml.settings);
	      setVolumeControlStream(AudioManager.STREAM_MUSIC);
	      
	      // Returning false lets the normal click handling go on; the listener only makes the
	      // nested screen's dialog follow the music volume.
	      PreferenceScreen preferenceScreen = (PreferenceScreen) findPreference("screen");

	      preferenceScreen.setOnPreferenceClickListener(new OnPreferenceClickListener() {

	          @Override
	          public boolean onPreferenceClick(Preference preference) {

	            PreferenceScreen ps = (PreferenceScreen) preference;    
	            Dialog dialog = ps.getDialog();

	            dialog.setVolumeControlStream(AudioManager.STREAM_MUSIC);

	            return false;

	          }
	          });
	      
	      Preference testButton = findPreference("testButton");
	      testButton.setOnPreferenceClickListener(new OnPreferenceClickListener() {
	         public boolean onPreferenceClick(Preference preference) {
	        	 // Runs on its own thread because playback is timed with blocking waits.
	        	 Timer t = new Timer();
	        	 t.start();
	             return true;
	         }
	      });
	      
	      Preference importWorkouts = findPreference("import");
	      importWorkouts.setOnPreferenceClickListener(new OnPreferenceClickListener() {
	    	  public boolean onPreferenceClick(Preference preference) {
	    		  Intent intent=new Intent(Preferences.this, ImportDialog.class);
	      		  startActivityForResult(intent,0);
	    		  return false;
	    	  }
	      });
	      
	      Preference backupWorkouts = findPreference("backup");
	      backupWorkouts.setOnPreferenceClickListener(new OnPreferenceClickListener() {
	    	  public boolean onPreferenceClick(Preference preference) {
	    		  Intent intent=new Intent(Preferences.this, ExportDialog.class);
	    		  // The "backup" extra is all that tells ExportDialog this is a backup rather than
	    		  // a plain export.
	    		  intent.putExtra("backup", true);
	      		  startActivityForResult(intent,0);
	    		  return false;
	    	  }
	      });
	      
	      Preference exportWorkouts = findPreference("export");
	      exportWorkouts.setOnPreferenceClickListener(new OnPreferenceClickListener() {
	    	  public boolean onPreferenceClick(Preference preference) {
	    		  Intent intent=new Intent(Preferences.this, ExportDialog.class);
	      		  startActivityForResult(intent,0);
	      		  return false;
	    	  }
	      });
	      
	      Preference shareWorkouts = findPreference("share");
	      // On older systems the entry is removed from the "importexport" screen, though the
	      // listener below is still attached to it.
	      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
	    	  ((PreferenceScreen)findPreference("importexport")).removePreference(shareWorkouts);
	      }
	      shareWorkouts.setOnPreferenceClickListener(new OnPreferenceClickListener() {
	    	  public boolean onPreferenceClick(Preference preference) {
	    		  Intent intent=new Intent(Preferences.this, ShareDialog.class);
	      		  startActivityForResult(intent,0);
	    		  return false;
	    	  }
	      });
	      
	      // With licence value 4 the TTS box is forced off and cannot be changed.
	      installTTS = (CheckBoxPreference)findPreference("tts");
	      if(Data.getInstance(getApplicationContext()).getLicensed()==4){
	    	  installTTS.setChecked(false);
	    	  installTTS.setEnabled(false);
	    	  installTTS.setSelectable(false);
	    	  installTTS.setSummary("Only avaliable in paid version");
	      }
	      
	      
	}
	
	@Override
    protected void onPrepareDialog (int id, Dialog dialog) {
		dialog.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        super.onPrepareDialog(id, dialog);
    }
	
	/**
	 * Plays three short ticks and then the alarm, reading the sound settings at run time so
	 * unsaved screen state is not involved.
	 */
	private class Timer extends Thread {
		public Timer() {
			
		}
		
		public void run(){
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			boolean aCustom = sharedPref.getBoolean("custom_alarm_sound", false);
			String alarm = sharedPref.getString("alarm_sound", "DEFAULT");
			int aVolume = sharedPref.getInt("alarm_volume", 100);
			int aLength = sharedPref.getInt("alarm_length", 100);
			
			boolean tCustom = sharedPref.getBoolean("custom_tick_sound", false);
			String tick = sharedPref.getString("tick_sound", "DEFAULT");
			int tVolume = sharedPref.getInt("tick_volume", 100);
			
			MediaPlayer t,a;
			// A custom sound is used only when enabled and when its stored URI is not "DEFAULT".
			if(tCustom && !tick.equals("DEFAULT")){
				t = MediaPlayer.create(getBaseContext(), Uri.parse(tick));
			}else{
				t = MediaPlayer.create(getBaseContext(), R.raw.tick);
			}
			// A custom file that can't be opened falls back to the bundled sound, as in Sound.
			if(t == null){
				t = MediaPlayer.create(getBaseContext(), R.raw.tick);
			}
			// Volumes are stored as percentages and scaled to MediaPlayer's 0 to 1 range, e.g. 80
			// becomes 0.8.
			t.setVolume(tVolume/100f, tVolume/100f);
			if(aCustom && !alarm.equals("DEFAULT")){
				a = MediaPlayer.create(getBaseContext(), Uri.parse(alarm));
			}else{
				a = MediaPlayer.create(getBaseContext(), R.raw.alarm);
			}
			if(a == null){
				a = MediaPlayer.create(getBaseContext(), R.raw.alarm);
			}
			a.setVolume(aVolume/100f, aVolume/100f);
			
			// Each tick gets five 200 ms slots, about one second. A player still playing is paused
			// and rewound so the next start begins at the top.
			t.start();
			waiting(5, t, true);
			if(t.isPlaying()){
				t.pause();
				t.seekTo(0);
			}
			t.start();
			waiting(5, t, true);
			if(t.isPlaying()){
				t.pause();
				t.seekTo(0);
			}
			t.start();
			waiting(5, t, true);
			t.stop();
			a.start();
			// The alarm length is a percentage turned into 200 ms slots, e.g. 100 gives 20 slots,
			// about 4 seconds. The wait ends early if the alarm finishes first, because uglyFix is
			// false here.
			waiting((int)(aLength*0.2), a, false);
			a.stop();
			t.release();
			a.release();
			
			super.run();
		}

		/**
		 * Waits up to the given number of 200 ms slots against a running deadline, so delays do
		 * not accumulate. A slot with 10 ms or less left is skipped. With uglyFix true it keeps
		 * waiting after playback ends. The timed wait on the thread's own monitor acts as a sleep,
		 * and an interrupt is printed and the loop goes on.
		 */
		private void waiting(int times, MediaPlayer a, boolean uglyFix) {
			long finishTime = System.currentTimeMillis();
			while(times>0 && (a.isPlaying() || uglyFix)){
				finishTime = finishTime + 200;
				if(finishTime - System.currentTimeMillis() > 10){
					synchronized (this) {
						try {
							wait(finishTime - System.currentTimeMillis());
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				times--;
			}
		}
		
	}
}
