/*
 * Full-screen player for a workout whose timing runs in TimerService. On each start the activity
 * starts and binds the service, takes the service's PlayWorkout once connected, and registers
 * itself as the timer listener. From then on the service drives the screen through onTimerUpdate
 * and onTimerStateUpdate. Content refreshes cascade from set to round to action to tick, so a
 * coarser change redraws every finer field, while timerStateUpdate maps the service state to which
 * buttons are shown. The workout reaches the service in the start intent, taken from the launching
 * intent or, after recreation, from saved state.
 */
package com.cydelia.atimer.timer;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.cydelia.atimer.NoTouchGallery;
import com.cydelia.atimer.R;
import com.cydelia.atimer.data.Workout;
import com.cydelia.atimer.share.ShareDialog;

public class PlayActivity extends AppCompatActivity implements TimerService.TimerListener {
    public static final String INTENT_EXTRA_WORKOUT = "workout";
    public static final String INTENT_DEBUG_EXTRA_CALLER_IS_PLAYACTIVITY = "is_playactivity";

    /**
     * Values matched against the "orientation" preference in forceOrientation; any other value,
     * including the default "1", leaves the orientation unchanged.
     */
    private final int LANDSCAPE = 2;
    private final int PORTRAIT = 3;

    private TextView mSetTimeLeftTextView;
    private TextView mTotalTimeLeftTextView;
    private TextView mActionTimeLeftTextView;
    private TextView mRoundsTextView;
    private NoTouchGallery actionGallery;
    private NoTouchGallery setGallery;
    private ProgressBar mProgress;
    private ArrayAdapter<String> actionAdapter;
    private ArrayAdapter<String> setAdapter;
    private TextView mWorkoutNameTextView;
    private Button actionForwardButton;
    private Button setForwardButton;
    private Button actionBackButton;
    private Button setBackButton;
    private AlertDialog mAlertDialog;
    private RelativeLayout mParentLayout;
    private PlayWorkout mWorkout;
    private ImageButton pauseButton;
    private ImageButton skipButton;
    private TimerService mTimerService;
    private View mShareButton;

    /**
     * Runs from 0 to 1000 as a fraction in thousandths, which updateProgress scales between the
     * bar's current and target positions.
     */
    private ValueAnimator mProgressAnimator = ValueAnimator.ofInt(0, 1000);

    private boolean mScreenOn;
    private boolean portrait;
    private boolean pauseHidden;
    /**
     * Persisted flag set by the hidden tap sequence on the action timer; the share button shows
     * only when this is set and the workout has finished.
     */
    private boolean mEasterShowShare;

    /**
     * Used when the bound service has no workout to play.
     */
    private void finishWithToast(String errorMsg) {
        Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
        this.finish();
    }

    @Override
    public void onTimerFinish() {
        // Stops the started service as well, because unbinding alone would leave it running.
        stopService(mServiceIntent);
        finish();
    }

    @Override
    public void onTimerUpdate(final PlayWorkout.Update update) {
        // Views may only be changed on the UI thread, so every refresh is posted there.
        runOnUiThread(
                () -> {
                    switch (update) {
                        // DONE has no break: after refreshing the buttons it falls through into
                        // the full SET refresh.
                        case DONE:
                            timerStateUpdate();
                        case SET:
                            statusUpdateSet();
                            break;
                        case ROUND:
                            statusUpdateRound();
                            break;
                        case ACTION:
                            statusUpdateAction();
                            break;
                        case TICK:
                            statusUpdateTick();
                            break;
                    }
                }
        );
    }

    @Override
    public void onTimerStateUpdate() {
        timerStateUpdate();
    }

    /**
     * Rebuilds the action list because each set has its own actions, then cascades through round,
     * action and tick.
     */
    private void statusUpdateSet() {
        setGallery.setSelectionBugfix(mWorkout.getSetIndex(), true);

        actionAdapter = new ArrayAdapter<>(this, R.layout.action_gallery, mWorkout.getActionNames());
        // When a set's only action has an empty name, the action gallery shows the set name
        // instead of a blank entry.
        if (actionAdapter.getCount() == 1 && "".equals(actionAdapter.getItem(0))) {
            actionAdapter.clear();
            actionAdapter.add(mWorkout.getCurrentSet().name);
        }
        actionGallery.setAdapter(actionAdapter);
        statusUpdateRound();
    }

    private void statusUpdateRound() {
        // Portrait prefixes the localized round label; landscape shows only e.g. "2/5", the
        // current round over the set's round count.
        mRoundsTextView.setText((portrait ? (getString(R.string.round) + " ") : "") +
                              mWorkout.getCurrentRound() + "/" +
                              mWorkout.getCurrentSet().rounds);
        statusUpdateAction();
    }

    private void statusUpdateAction() {
        actionGallery.setSelectionBugfix(mWorkout.getActionIndex(), false);
        // The time turns blue once the workout is finished; otherwise it takes the current
        // action's color.
        mActionTimeLeftTextView.setTextColor(mWorkout.isFinished() ? Color.BLUE : mWorkout.getCurrentColor());
        statusUpdateTick();
    }

    private void statusUpdateTick() {
        updateProgress();
        mActionTimeLeftTextView.setText(Workout.fixTime(mWorkout.getActionTimeLeft(), false));
        // mSetTimeLeftTextView is only looked up in portrait and stays null otherwise, hence the
        // guard.
        if (portrait) {
            mSetTimeLeftTextView.setText(
                    getString(R.string.set_time_left) +
                            ": " +
                            Workout.fixTime(mWorkout.getSetTimeLeft(), true));
        }
        mTotalTimeLeftTextView.setText(Workout.fixTime(mWorkout.getTotalTimeLeft(), true));
    }

    private void timerStateUpdate() {
        // Before the service is bound, e.g. when the tap sequence calls in, there is no state to
        // show.
        if (mTimerService == null) {
            return;
        }
        boolean showShareButton = false;
        boolean keepScreenOn = false;
        int pauseVisibility = View.VISIBLE;
        int playPauseResource = -1;
        boolean showSkip = false;
        boolean navigationButtons = false;

        // PAUSE offers play and skip. NOT_STARTED and SKIP show play plus the set and action
        // arrows. PLAY shows pause and hides it when "hide_pause" is set. FINISH shows the finish
        // icon, skip and, once unlocked, share.
        switch (mTimerService.getState()) {
            case PAUSE:
                playPauseResource = R.drawable.playplaybutton;
                showSkip = true;
                break;
            case NOT_STARTED:
            case SKIP:
                playPauseResource = R.drawable.playplaybutton;
                navigationButtons = true;
                break;
            case PLAY:
                playPauseResource = R.drawable.pausebutton;
                keepScreenOn = mScreenOn;
                pauseVisibility = pauseHidden ? View.GONE : View.VISIBLE;
                break;
            case FINISH:
                playPauseResource = R.drawable.finishbutton;
                showShareButton = true;
                showSkip = true;
                break;
        }
        mShareButton.setVisibility(showShareButton && mEasterShowShare ? View.VISIBLE : View.GONE);
        // The screen is kept on only while playing with the "screen_on" preference enabled; every
        // other state clears the flag.
        mParentLayout.setKeepScreenOn(keepScreenOn);
        pauseButton.setVisibility(pauseVisibility);
        pauseButton.setImageResource(playPauseResource);
        skipButton.setVisibility(showSkip ? View.VISIBLE : View.GONE);
        setBackButton.setVisibility(navigationButtons ? View.VISIBLE : View.GONE);
        setForwardButton.setVisibility(navigationButtons ? View.VISIBLE :  View.GONE);
        actionBackButton.setVisibility(navigationButtons ? View.VISIBLE :  View.GONE);
        actionForwardButton.setVisibility(navigationButtons ? View.VISIBLE :  View.GONE);
    }

    private void updateProgress() {
        // The target is on a 0..1000 scale from the share of total time already used: with a total
        // of 600 and 150 left, 150*1000/600 = 250, so the target is 750.
        final long to = 1000 - (int) (mWorkout.getTotalTimeLeft() * 1000L / mWorkout.getTotalTime());
        final long from = mProgress.getProgress();
        // Cancelling and dropping the old listener first means each tick restarts the animation
        // from the bar's current position instead of running two animations against each other.
        mProgressAnimator.cancel();
        mProgressAnimator.removeAllUpdateListeners();
        mProgressAnimator.setDuration(300);
        // Each frame interpolates linearly: with from 400, to 750 and an animated value of 500,
        // the bar is set to 400 + 350*500/1000 = 575 over the 300 ms run.
        mProgressAnimator.addUpdateListener(
                animation -> mProgress.setProgress(
                        (int) (from + (to - from) * ((Integer) animation.getAnimatedValue()) / 1000)
                )
        );
        mProgressAnimator.start();
    }

    private void forceOrientation(int orientation) {
        switch (orientation) {
            case LANDSCAPE:
                if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
                break;
            case PORTRAIT:
                if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
                break;
        }
    }

    /**
     * Counters for the hidden tap sequence on the action timer.
     */
    private int mEasterCount = 0;
    private long mLastEasterClick = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        FirebaseAnalytics.getInstance(this);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        mScreenOn = preferences.getBoolean("screen_on", true);
        pauseHidden = preferences.getBoolean("hide_pause", false);
        mEasterShowShare = preferences.getBoolean("easter_show_share", false);

        // The orientation preference is stored as a string, so it is parsed before being matched
        // against LANDSCAPE and PORTRAIT.
        String orientationStr = preferences.getString("orientation", "1");
        int orientationInt = Integer.valueOf(orientationStr);
        // Requested before super.onCreate and before the layout is inflated below.
        forceOrientation(orientationInt);

        super.onCreate(savedInstanceState);

        boolean isSmallScreen = Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN;

        Configuration config = getResources().getConfiguration();
        // Read after the orientation request; it decides which portrait-only view and labels are
        // used.
        portrait = config.orientation == Configuration.ORIENTATION_PORTRAIT;
        setContentView(R.layout.play_layout);
        // Hardware volume keys adjust the media stream rather than the ringer while this screen is
        // shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

		findViewById(R.id.menu).setOnClickListener(this::showPopup);

        pauseButton = (ImageButton) findViewById(R.id.pause_button2);
        // Clicks that arrive before the service is bound are ignored.
        pauseButton.setOnClickListener(v -> {
            if (mTimerService != null) {
                mTimerService.playButtonClicked();
            }
        });
        skipButton = (ImageButton) findViewById(R.id.skip_button2);
        // Visible until the first timerStateUpdate sets it from the timer state.
        skipButton.setVisibility(View.VISIBLE);
        skipButton.setOnClickListener(v -> {
            if (mTimerService != null) {
                mTimerService.skipButtonClicked();
            }
        });
        mProgress = (ProgressBar) findViewById(R.id.progress);
        actionGallery = (NoTouchGallery) findViewById(R.id.action_name);
        if (isSmallScreen) {
            actionGallery.setUnselectedAlpha(1);
        }
        // Empty until the service connects and statusUpdateSet fills in the current set's actions.
        actionAdapter = new ArrayAdapter<String>(this, R.layout.action_gallery, new String[0]);
        actionGallery.setAdapter(actionAdapter);
        actionGallery.setSelection(0, true);

        mActionTimeLeftTextView = (TextView) findViewById(R.id.time_left);
        Typeface type = Typeface.createFromAsset(getAssets(), "DroidSans.ttf");
        mActionTimeLeftTextView.setTypeface(type);
        mActionTimeLeftTextView.setOnClickListener(v -> {
            if (mEasterShowShare) {
                return;
            }

            long now = System.currentTimeMillis();
            // Taps more than a second apart restart the count, so 20 taps, each within a second of
            // the previous one, are needed.
            if (mLastEasterClick + 1000 < now) {
                mEasterCount = 0;
            }
            mEasterCount++;
            // Unlocking persists the flag and refreshes the buttons, so the share button can
            // appear at once if the workout has finished.
            if (mEasterCount >= 20) {
                PreferenceManager.getDefaultSharedPreferences(getBaseContext())
                        .edit()
                        .putBoolean("easter_show_share", true)
                        .apply();
                mEasterShowShare = true;
                onTimerStateUpdate();
            }
            mLastEasterClick = now;
        });

        mRoundsTextView = (TextView) findViewById(R.id.rounds);
        mParentLayout = (RelativeLayout) findViewById(R.id.play_layout);
        mTotalTimeLeftTextView = (TextView) findViewById(R.id.total_time_left);
        actionForwardButton = (Button) findViewById(R.id.action_forward_button);
        actionForwardButton.setVisibility(View.GONE);
        actionForwardButton.setOnClickListener( v -> {
            // The arrows are visible only in NOT_STARTED and SKIP; they move the workout position
            // directly and redraw from the round level down.
            mWorkout.skipToNextAction();
            statusUpdateRound();
        });

        actionBackButton = (Button) findViewById(R.id.action_back_button);
        actionBackButton.setText("<");
        actionBackButton.setVisibility(View.GONE);
        actionBackButton.setOnClickListener( v -> {
            mWorkout.skipToPreviousAction();
            statusUpdateRound();
        });

        setForwardButton = (Button) findViewById(R.id.set_forward_button);
        setForwardButton.setVisibility(View.GONE);
        setForwardButton.setOnClickListener( v -> {
            // Changing the set needs statusUpdateSet, which also rebuilds the action list for the
            // new set.
            mWorkout.skipToNextSet();
            statusUpdateSet();
        });

        setBackButton = (Button) findViewById(R.id.set_back_button);
        setBackButton.setText("<");
        setBackButton.setVisibility(View.GONE);
        setBackButton.setOnClickListener( v -> {
            mWorkout.skipToPreviousSet();
            statusUpdateSet();
        });

        mWorkoutNameTextView = (TextView) findViewById(R.id.workout_name);
        mShareButton = findViewById(R.id.share);
        mShareButton.setOnClickListener( v -> {
            Intent intent = new Intent(this, ShareDialog.class);
            // Sends the PlayWorkout taken from the service, which is null before the connection is
            // made.
            intent.putExtra(INTENT_EXTRA_WORKOUT, mWorkout);
            startActivity(intent);
        });

        setGallery = (NoTouchGallery) findViewById(R.id.set_name);
        setAdapter = new ArrayAdapter<String>(this, R.layout.set_gallery, new String[0]);
        setGallery.setAdapter(setAdapter);

        if (portrait) {
            mSetTimeLeftTextView = (TextView) findViewById(R.id.set_time_left);
        }
        if (isSmallScreen) {
            setGallery.setUnselectedAlpha(1);
        }

        mServiceIntent = new Intent(this, TimerService.class);
        // On first launch the workout comes from the launching intent; after recreation it comes
        // from the state written in onSaveInstanceState.
        mServiceIntent.putExtra(INTENT_EXTRA_WORKOUT, savedInstanceState == null ?
                (Parcelable) getIntent().getParcelableExtra(INTENT_EXTRA_WORKOUT) :
                (Parcelable) savedInstanceState.getParcelable(INTENT_EXTRA_WORKOUT));
        mServiceIntent.putExtra(INTENT_DEBUG_EXTRA_CALLER_IS_PLAYACTIVITY, true);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the service's workout once connected, otherwise the one the activity was launched
        // with, so a recreated activity can hand a workout to the service again.
        outState.putParcelable(
                INTENT_EXTRA_WORKOUT,
                mWorkout != null ?
                        mWorkout :
                        getIntent().getParcelableExtra(INTENT_EXTRA_WORKOUT)
        );
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // After the first connection, coming back to the foreground registers this activity as the
        // listener again.
        if (mTimerService != null) {
            mTimerService.setListener(this);
        }
    }

    private Intent mServiceIntent;

    @Override
    protected void onStart() {
        super.onStart();
        // On API 26 and up the service is started as a foreground service. Because it is started
        // and not only bound, it outlives the unbind in onStop.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(mServiceIntent);
        } else {
            startService(mServiceIntent);
        }
        bindService(mServiceIntent, mConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onPause() {
        // Dismissed so the dialog's window is not leaked when the activity is paused or goes away.
        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            mAlertDialog.dismiss();
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        // Unbinding leaves the started service running, so the timer continues while the activity
        // is in the background.
        unbindService(mConnection);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Clears the listener so the service no longer holds this destroyed activity.
        if (mTimerService != null) {
            mTimerService.setListener(null);
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // With no service bound or a finished workout there is nothing to lose, so back stops
            // the service and leaves; otherwise it asks for confirmation first.
            if (mTimerService == null || mTimerService.getState() == TimerService.State.FINISH) {
                stopService(mServiceIntent);
                this.finish();
            } else {
                alertRemove();
            }
            // Back is consumed here, so the default finish never runs.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void alertRemove() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        // Not cancelable, so only Yes or No closes it; Yes stops the service and finishes the
        // activity.
        dialogBuilder.setMessage(R.string.timer_exit_dialog)
                .setCancelable(false)
                .setNegativeButton(R.string.no, (dialog,id) -> dialog.cancel())
                .setPositiveButton(R.string.yes, (dialog,id) -> {
                    stopService(mServiceIntent);
                    finish();
                });

        mAlertDialog = dialogBuilder.create();
        mAlertDialog.show();
    }

    public void showPopup(View v) {
        PopupMenu popup = new PopupMenu(this, v);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.play_options_menu, popup.getMenu());
        // Every menu item is handled alike: it toggles play through the service and redraws the
        // buttons.
        popup.setOnMenuItemClickListener( item -> {
            if (mTimerService != null) {
                mTimerService.playButtonClicked();
                timerStateUpdate();
            }
            return true;
        });
        popup.show();
    }

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            TimerService.TimerServiceBinder binder = (TimerService.TimerServiceBinder) service;
            // The binder hands back the service instance itself, giving direct access to its state
            // and workout.
            mTimerService = binder.getService();
            mWorkout = mTimerService.getWorkout();
            // A null workout means the service has nothing to play, so the activity closes with an
            // error toast.
            if (mWorkout == null) {
                finishWithToast(PlayActivity.this.getString(R.string.error_failed_to_start_workout));
                return;
            }
            mTimerService.setListener(PlayActivity.this);

            // Set names must be loaded before statusUpdateSet selects the current set in the
            // gallery.
            setupSetAdapter();
            timerStateUpdate();
            statusUpdateSet();
            mWorkoutNameTextView.setText(mWorkout.name);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Losing the service ends the screen, since every control depends on it.
            mTimerService = null;
            finish();
        }
    };

    private void setupSetAdapter() {
        // The set gallery lists every set name in workout order, so its positions match
        // mWorkout.getSetIndex.
        String[] setNames = new String[mWorkout.sets.size()];
        for (int i = 0; i < setNames.length; i++) {
            setNames[i] = mWorkout.sets.get(i).name;
        }
        setAdapter = new ArrayAdapter<String>(this, R.layout.set_gallery, setNames);
        setGallery.setAdapter(setAdapter);
    }
}
