/*
 * Android service that owns the PlayWorkout for a workout session and drives it with a Handler
 * loop that runs every 200 ms and calls tick once per second. Button clicks move it through the
 * State values, and a partial wake lock keeps the CPU awake while the workout plays. Depending on
 * preferences read at creation, it pauses when a call rings or audio becomes noisy. The workout
 * arrives as the "workout" parcelable extra of the start intent. A weakly referenced TimerListener
 * is told about every update and state change.
 */
package com.cydelia.atimer.timer;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import java.lang.ref.WeakReference;

public class TimerService extends Service implements PlayWorkout.PlayWorkoutListener {
    
    /**
     * Held weakly so the service does not keep the listener alive; each use checks that it is
     * still present.
     */
    private WeakReference<TimerListener> mListener;
    /**
     * These three are absolute times in milliseconds: the next 200 ms loop step, the next
     * one-second tick and when the last pause began (zero if never paused).
     */
    private long mLastTimerUpdateTime;
    private long mNextTickTime;
    private long mPauseTime;

    /**
     * The only Friend instance, passed to the PlayWorkout lifecycle methods.
     */
    private static final Friend sFriend = new Friend();

    private PowerManager.WakeLock mWakeLock;

    private PlayWorkout mWorkout;
    private State mState = State.NOT_STARTED;
    private Handler mHandler;
    private PhoneStateListener mPhoneStateListener;

    // Sound
    private IntentFilter mNoisyIntentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
    private BecomingNoisyReceiver mNoisyAudioStreamReceiver = new BecomingNoisyReceiver();

    private boolean mUseNoiseProtection = false;
    private boolean mPauseOnPhoneCall;
    private boolean mShowSkipButtonsOnPause;

    private final TimerServiceBinder mBinder = new TimerServiceBinder();
    
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /*package*/ class TimerServiceBinder extends Binder {
        TimerService getService() {
            return TimerService.this;
        }
    }

    public void setListener(TimerListener listener) {
        mListener = new WeakReference<>(listener);
    }
    
    /**
     * Each step is scheduled against an absolute target, so late runs do not add up to drift; if
     * the loop falls behind, the delay is negative and the next run happens at once. The loop
     * stops rescheduling itself once the workout is paused or finished.
     */
    private Runnable mTimerUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            if (mWorkout.isPaused() || mState == State.FINISH) return;
            
            mLastTimerUpdateTime += 200;
            if (System.currentTimeMillis() >= mNextTickTime) {
                mNextTickTime += 1000;
                mWorkout.tick();
            }
            mHandler.postDelayed(this, mLastTimerUpdateTime - System.currentTimeMillis());
        }
    };

    private void pause() {
        mPauseTime = System.currentTimeMillis();
        if (mWorkout != null) mWorkout.pause(this, sFriend);
        if (mWakeLock.isHeld()) mWakeLock.release();
    }

    /**
     * The targets are moved forward by the time spent paused. Example: a 5000 ms pause moves both
     * by 5000, so no catch-up ticks fire.
     */
    private void resume() {
        mWakeLock.acquire();
        if (mPauseTime != 0) {
            long timePaused = System.currentTimeMillis() - mPauseTime;
            mLastTimerUpdateTime += timePaused;
            mNextTickTime += timePaused;
        }
        mWorkout.resume(sFriend);
        // A run still queued from before the pause would start a second loop.
        mHandler.removeCallbacks(mTimerUpdateRunnable);
        mHandler.post(mTimerUpdateRunnable);
    }

    /**
     * Setting both targets to now makes the first run tick at once.
     */
    private void start() {
        mLastTimerUpdateTime = System.currentTimeMillis();
        mNextTickTime = System.currentTimeMillis();
        resume();
    }

    /**
     * Clearing mPauseTime makes the following resume skip the shift, so after a skip the timing
     * starts again from now.
     */
    private void resetTimer() {
        mLastTimerUpdateTime = System.currentTimeMillis();
        mNextTickTime = System.currentTimeMillis();
        mPauseTime = 0;
    }

    public PlayWorkout getWorkout() {
        return mWorkout;
    }

    public void playButtonClicked() {
        switch (mState) {
        case NOT_STARTED:
            start();
            mState = State.PLAY;
            break;
        case PLAY:
            pause();
            setStateSkipOrPause();
            break;
        case PAUSE:
            resume();
            mState = State.PLAY;
            break;
        case FINISH:
            if (mListener != null && mListener.get() != null) {
                mListener.get().onTimerFinish();
            }
            break;
        case SKIP:
            // Resuming with nothing left would only produce DONE, so the state goes straight to
            // FINISH.
            if (mWorkout.getTotalTimeLeft() != 0) {
                resetTimer();
                resume();
                mState = State.PLAY;
            } else {
                mState = State.FINISH;
            }
            break;
        }
        if (mListener != null && mListener.get() != null) {
            mListener.get().onTimerStateUpdate();
        }
    }

    private void setStateSkipOrPause() {
        mState = mShowSkipButtonsOnPause ? State.SKIP : State.PAUSE;
    }

    /**
     * Starting and then pausing sets the timing fields and mPauseTime, so a later resume has valid
     * targets to shift.
     */
    public void skipButtonClicked() {
        if (mState == State.NOT_STARTED) {
            start();
            pause();
        }
        mState = State.SKIP;
        if (mListener != null && mListener.get() != null) {
            mListener.get().onTimerStateUpdate();
        }
    }

    public State getState() {
        return mState;
    }

    /**
     * If the system restarts the service after killing it, the redelivered intent carries the
     * workout as it was when first sent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (mWorkout == null) { // if we have stopped and started the service...
            mWorkout = intent.getParcelableExtra("workout");
            if (mWorkout == null) { // in case we shut down from somewhere and there is no workout to play
                // we must still start for to prevent crash
                NotificationHelper helper = new NotificationHelper(this);
                helper.start(this, 0, "", "");
                stopForeground(true);
                // START_NOT_STICKY keeps the system from restarting a service that has nothing to
                // play.
                return Service.START_NOT_STICKY;
            }

            mWorkout.setup(getApplicationContext());
            mWorkout.setupSounds(getApplicationContext());
            mWorkout.setListener(this);
        }
        mWorkout.create(this, sFriend);
        return Service.START_REDELIVER_INTENT;
    }

    /**
     * The preferences are read only here, so changing them affects the next time the service is
     * created.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.cydelia.atimer.timerservice:wakelock");
        mHandler = new Handler();

        mPhoneStateListener = new PhoneStateListener();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

        mPauseOnPhoneCall = preferences.getBoolean("phone_call", false);
        mUseNoiseProtection = preferences.getBoolean("noise_protection", false);
        mShowSkipButtonsOnPause = preferences.getBoolean("show_skip_buttons_on_pause", false);

        if (mPauseOnPhoneCall) {
            TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            manager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }

        if (mUseNoiseProtection) {
            registerReceiver(mNoisyAudioStreamReceiver, mNoisyIntentFilter);
        }
    }

    @Override
    public void onDestroy() {
        if (mWakeLock.isHeld()) mWakeLock.release();
        // Pausing first releases the wake lock and stops the notification through the workout.
        if (mWorkout != null && !mWorkout.isPaused()) pause();
        if (mWorkout != null) mWorkout.destroy(this, sFriend);

        mHandler.removeCallbacks(mTimerUpdateRunnable);
        mHandler = null;

        if (mPauseOnPhoneCall) {
            TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            manager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        }

        try {
            if (mUseNoiseProtection) {
                unregisterReceiver(mNoisyAudioStreamReceiver);
            }
        } catch (Exception ignored) {}
        super.onDestroy();
    }

    /**
     * Pauses a running workout when audio output becomes noisy; registered only when noise
     * protection is on.
     */
    private class BecomingNoisyReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction()) && mWorkout != null && !mWorkout.isPaused()) {
                pause();
                setStateSkipOrPause();
                if (mListener != null && mListener.get() != null) mListener.get().onTimerStateUpdate();
            }
        }
    }

    /**
     * Pauses a running workout when a call starts ringing; registered only when the phone-call
     * preference is on.
     */
    private class PhoneStateListener extends android.telephony.PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            if (state == TelephonyManager.CALL_STATE_RINGING && mWorkout != null && !mWorkout.isPaused()) {
                pause();
                setStateSkipOrPause();
                if (mListener != null && mListener.get() != null) mListener.get().onTimerStateUpdate();
            }
        }
    }

    @Override
    public void playWorkoutRequestsPause() {
        pause();
        setStateSkipOrPause();
        if (mListener != null && mListener.get() != null) {
            mListener.get().onTimerStateUpdate();
        }
    }

    @Override
    public void onStatusUpdate(PlayWorkout.Update update) {
        // Only DONE changes the state, and the clock stops there, so the wake lock goes. Every
        // update is still forwarded to the listener.
        switch (update) {
            case DONE:
                mState = State.FINISH;
                if (mWakeLock.isHeld()) mWakeLock.release();
                break;
        }
        if (mListener != null && mListener.get() != null) {
            mListener.get().onTimerUpdate(update);
        }
    }

    /**
     * onTimerUpdate fires after every tick, onTimerStateUpdate after every State change, and
     * onTimerFinish when the play button is clicked in FINISH.
     */
    public interface TimerListener {
        void onTimerUpdate(PlayWorkout.Update update);
        void onTimerStateUpdate();
        void onTimerFinish();
    }

    enum State {
        NOT_STARTED, PLAY, SKIP, PAUSE, FINISH
    }

    /**
     * The private constructor means only TimerService can create an instance.
     */
    public static final class Friend {
        private Friend() {}
    }
}
