/*
 * A bound service that runs the workout clock. Its Task loop runs on a Handler every 200 ms, and
 * every fifth run advances the shared PlayWorkout (from the Data singleton) by one tick, once a
 * second, and refreshes an ongoing notification. Clients use the IMyRemoteService binder: start
 * and resetTimer begin the loop, pause and unpause halt and resume it, and running reports the
 * state. A partial wake lock is held while the loop runs, and a phone listener can pause it on an
 * incoming call. start copies the intent that onBind stored, so binding must come first.
 */
package com.cydelia.atimer;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

public class TimerService extends Service
{
	private final int ID = 13121312; // id of the notification

	private boolean done;
	/**
	 * The time in milliseconds of the next scheduled run. It grows by 200 per run rather than
	 * being read from the clock, so a late run is made up by shorter waits afterwards.
	 */
	private long oldTime;
	private Handler serviceHandler;
	private NotificationManager notificationManager;
	private Notification note;
	private NotificationCompat.Builder builder;
	private PendingIntent pendingIntent;

	private boolean pause, phonePause;
	private Data data;
	private PlayWorkout wo;
	private Task myTask = new Task();
	PowerManager.WakeLock wl;

	/**
	 * countDown counts runs until the next workout tick. alarmCountDown counts runs until
	 * wo.pause() ends the alarm; starting at -1 it only falls further below zero, so it cannot
	 * reach 0 until an alarm sets it.
	 */
	private int countDown, alarmCountDown;

	private boolean running;

	private MyPhoneStateListener mpsl;
	
	private long pauseTime;

	private Intent intent;

	/**
	 * Only a ringing call acts, and only when the timer is running and the phone_call preference
	 * is on; the idle and off-hook cases fall through and do nothing.
	 */
	class MyPhoneStateListener extends PhoneStateListener
	{

		@Override
		public void onCallStateChanged(int state, String incomingNumber)
		{
			super.onCallStateChanged(state, incomingNumber);

			switch (state)
			{
			case TelephonyManager.CALL_STATE_RINGING:
				if (running)
				{
					if (phonePause)
					{
						pause();
						wo.notifyPause();
					}
				}

				break;

			case TelephonyManager.CALL_STATE_IDLE:

			case TelephonyManager.CALL_STATE_OFFHOOK:
			}
		}
	}

	class Task implements Runnable
	{
		@Override
		public void run()
		{
			if (!pause)
			{
				oldTime += 200;
				alarmCountDown--;
				// Once done is set, this zero also ends the loop.
				if (alarmCountDown == 0)
				{
					wo.pause();
					if (done)
					{
						// The loop ends here, after the last alarm, and so does the wake lock.
						pause = true;
						if (wl.isHeld()) wl.release();
					}
				}
				// countDown is reset to 5 and decremented in the same run, so it reaches 0 again
				// on the fifth run, 1000 ms later.
				if (countDown == 0)
				{
					countDown = 5;

					if (!done)
					{
						wo.tick();
						if (wo.getType() != PlayWorkout.DONE) changeNotifitacion();
					}

					// Types from ACTION upward, DONE included, start an alarm countdown. A
					// getAlarmLength() of 100 gives 100 / 5 = 20 runs, 4 seconds at 200 ms a run.
					if (wo.getType() >= PlayWorkout.ACTION)
					{
						if (!done)
						{
							alarmCountDown = wo.getAlarmLength() / 5;
						}
						// When the type is DONE, the service marks itself done, shows the finished
						// notification and leaves the foreground. The loop pauses once the alarm
						// countdown runs out.
						if (wo.getType() == PlayWorkout.DONE)
						{
							done = true;
							changeNotifitacion("Workout has finished", " ");
							// false keeps the finished notification just posted.
							stopForeground(false);
							running = false;
						}
					}
				}

				countDown--;

				// A target more than 10 ms ahead is waited for; otherwise the run is posted at
				// once, so a loop that fell behind catches up with back-to-back runs. A paused run
				// posts nothing, which ends the loop.
				if (oldTime - System.currentTimeMillis() > 10)
				{
					serviceHandler.postDelayed(this, oldTime - System.currentTimeMillis());
				} else
				{
					serviceHandler.post(this);
				}
			}
		}
	}

	private IMyRemoteService.Stub myRemoteServiceStub = new IMyRemoteService.Stub()
	{

		public synchronized void pause() throws RemoteException
		{
			TimerService.this.pause();
		}

		public synchronized void unpause() throws RemoteException
		{
			wl.acquire();
			pause =  false;
			running = true;
			// Shifts the schedule by the paused span: paused at 10,000 ms and resumed at 13,000 ms
			// moves oldTime 3,000 ms later, avoiding a burst of catch-up runs.
			oldTime += System.currentTimeMillis() - pauseTime;
			changeNotifitacion("Workout is in progress");
			serviceHandler.removeCallbacks(myTask);
			serviceHandler.post(myTask);
		}

		public synchronized void start() throws RemoteException
		{
			wl.acquire();

			oldTime = System.currentTimeMillis();
			
			running = true;
			
			// The PendingIntent to launch our activity if the user selects this
			// notification
			Context context = getApplicationContext();

			// Carries the binding extras plus timerRunning; SINGLE_TOP makes a tap reuse a
			// PlayActivity already at the top of its task.
			Intent returnIntent = new Intent(TimerService.this, PlayActivity.class);
			returnIntent.putExtras(intent);
			// put the new extra there
			returnIntent.putExtra("timerRunning", true);
			returnIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

			// FLAG_CANCEL_CURRENT replaces any pending intent left from an earlier run before the
			// service enters the foreground.
			pendingIntent = PendingIntent.getActivity(context, 0, returnIntent, PendingIntent.FLAG_CANCEL_CURRENT);

			builder.setContentIntent(pendingIntent);

			note = builder.setContentTitle("Workout is in progress").setContentText("Set: " + wo.getSet(wo.getSetId()).getName() + ",  Action: " + wo.getActionNames().get(wo.getActionId())).getNotification();
			startForeground(ID, note);

			pendingIntent = PendingIntent.getActivity(context, 0, returnIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			pause = false;
			serviceHandler.removeCallbacks(myTask);
			serviceHandler.post(myTask);
		}

		@Override
		public boolean running() throws RemoteException
		{
			return running;
		}

		@Override
		public synchronized void resetTimer()
		{
			// A countDown of 1 gives the first workout tick on the second run, 200 ms after the
			// reset. wo is refreshed in case Data now holds a different workout.
			countDown = 1;
			oldTime = System.currentTimeMillis();
			pause = false;
			running = true;
			done = false;
			wo = data.pWorkout;

			changeNotifitacion("Workout is in progress");

			// A run still queued would otherwise start a second loop beside this one.
			serviceHandler.removeCallbacks(myTask);
			serviceHandler.post(myTask);
			wl.acquire();
		}
	};

	@Override
	public IBinder onBind(Intent intent)
	{
		this.intent = intent;
		return myRemoteServiceStub;
	}
	
	/**
	 * pauseTime feeds unpause's schedule shift, and setting pause makes the next queued run return
	 * without reposting.
	 */
	public synchronized void pause() {
		pauseTime = System.currentTimeMillis();
		if (wl.isHeld()) wl.release();
		wo.pause();
		changeNotifitacion("Workout is currently paused");
		TimerService.this.pause = true;
		running = false;
	}
	

	@Override
	public void onCreate()
	{
		super.onCreate();

		done = false;
		// No loop runs until a binder call clears pause.
		pause = true;
		oldTime = 0;

		builder = new NotificationCompat.Builder(getApplicationContext()).setSmallIcon(R.drawable.icon).setTicker("Timer has started").setWhen(System.currentTimeMillis());

		wl = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "My Tag");
		// start, unpause and resetTimer each acquire; one release must free it.
		wl.setReferenceCounted(false);
		serviceHandler = new Handler();
		countDown = 0;
		alarmCountDown = -1;

		mpsl = new MyPhoneStateListener();
		TelephonyManager mgr = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
		mgr.listen(mpsl, PhoneStateListener.LISTEN_CALL_STATE);

		data = Data.getInstance(getApplicationContext());
		wo = data.pWorkout;
		
		// Without a workout the service stops itself, and no sounds or notification manager are
		// set up.
		if(wo == null)
		{
			stopSelf();
		} else
		{
		
			wo.setupSounds(getApplicationContext());

			phonePause = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("phone_call", false);
			notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if (wl.isHeld()) wl.release();

		if(wo != null)
		{
			wo.destroy();
		}

		stopForeground(true);
		running = false;

		TelephonyManager mgr = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
		mgr.listen(mpsl, PhoneStateListener.LISTEN_NONE);
		mpsl = null;

		serviceHandler.removeCallbacks(myTask);

		serviceHandler = null;
	}

	
	/**
	 * The title shows the current action's time left; the text names the current set and action.
	 */
	private void changeNotifitacion()
	{
		note = builder.setContentTitle("Time Left: " + Workout.fixTime(wo.getActionTimeLeft(), false)).setContentText("Set: " + wo.getSet(wo.getSetId()).getName() + ",  Action: " + wo.getActionNames().get(wo.getActionId())).getNotification();
		notificationManager.notify(ID, note);
	}

	private void changeNotifitacion(String title)
	{
		note = builder.setContentTitle(title).setContentText("Set: " + wo.getSet(wo.getSetId()).getName() + ",  Action: " + wo.getActionNames().get(wo.getActionId())).getNotification();
		notificationManager.notify(ID, note);
	}

	/**
	 * Used for the finished state: the custom message replaces the set and action text, and
	 * auto-cancel lets a tap dismiss the notification.
	 */
	private void changeNotifitacion(String title, String message)
	{
		note = builder.setContentTitle(title).setContentText(message).setAutoCancel(true).getNotification();
		notificationManager.notify(ID, note);
	}
}
