/*
 * Shows a running interval workout kept in the shared Data instance's pWorkout, and controls its
 * timer through a bound TimerService. The workout notifies this activity as an Observer, and
 * update() passes each integer code to a Handler that refreshes the views; a higher code also
 * refreshes everything below it, down to the per-tick fields. The play button's state in
 * pauseButtonText decides what a press does (start, pause, resume or finish). That state is saved
 * across recreation and replayed in onStart. Skip mode pauses the timer and shows back and forward
 * buttons that jump between sets, actions and rounds, wrapping at both ends; leaving skip mode
 * resets the service timer.
 */
package com.cydelia.atimer;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.Observable;
import java.util.Observer;

public class PlayActivity extends SherlockActivity implements Observer {
  
  /**
   * The four states of the play button, stored in pauseButtonText and saved across recreation;
   * START means not yet started, PAUSE means running, RESUME means paused.
   */
  private final int START = 0;
  private final int PAUSE = 1;
  private final int RESUME = 2;
  private final int FINISH = 3;
  /**
   * Compared against the orientation preference; the default value 1 matches neither, so by
   * default no orientation is forced.
   */
  private final int LANDSCAPE = 2;
  private final int PORTRAIT = 3;
  private TextView workout, setTimeLeft, actionTime, totalTimeLeft, 
		  round, totalRounds;
  private ProgressBar progress;
  private IMyRemoteService mBoundService;
  private ImageButton pauseButton, skipButton;
  private Button setForwardButton, setBackButton, actionBackButton, actionForwardButton;
  /**
   * grayActionBug is true only on API levels 11 to 15 and makes unselected gallery items fully
   * opaque; pauseHidden makes the pause button hide and show along with the skip button;
   * skipButtonVisible marks skip mode.
   */
  private boolean pauseHidden, grayActionBug, isEnding, portrait, skipButtonVisible;
  /**
   * orientationChangeState holds the button state saved before recreation, or -1 when the activity
   * starts fresh.
   */
  private int pauseButtonText, update, allowedOrientation, orientationChangeState;
  private Gallery set, action;
  private ArrayAdapter<String> setAdapter, actionAdapter;
  private Data data;
  private RemoteServiceConnection conn = null;
  private Intent intent, serviceIntent;
  private RelativeLayout screenOnLayout;
  private boolean screenOn;

  private void changeVisibility(int mode) {
	  setBackButton.setVisibility(mode);
	  setForwardButton.setVisibility(mode);
	  actionBackButton.setVisibility(mode);
	  actionForwardButton.setVisibility(mode);
  }
  
  private void setPauseButtonText(int imageId, int state) {
	  pauseButton.setImageResource(imageId);
	  pauseButtonText = state;
  }
  
  private void setOrientation(int orientation) {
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
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Preferences must be read first because setOrientation uses allowedOrientation.
    setPrefs();
    setOrientation(allowedOrientation);
    super.onCreate(savedInstanceState);
    data = Data.getInstance(getBaseContext());
    int currentapiVersion = android.os.Build.VERSION.SDK_INT;
    if (currentapiVersion > 10 && currentapiVersion < 16) {
    	grayActionBug = true;
    } else {
    	grayActionBug = false;
    }
    // setTimeLeft is looked up only in portrait, so every use of it is guarded by this flag.
    portrait = this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    setContentView(R.layout.play_layout);
    this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    // With no workout loaded there is nothing to show, so the activity closes before any view or
    // service setup.
    if (data.pWorkout == null) {
      finish();
      
    } else {
      intent = getIntent();
      isEnding = false;
      // Setting DISPLAY_SHOW_CUSTOM alone clears the other display flags, so only the custom view
      // shows.
      getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
      getSupportActionBar().setCustomView(R.layout.play_actionbar);
      pauseButtonText = START;
      pauseButton = (ImageButton) findViewById(R.id.pause_button2);
      pauseButton.setOnClickListener(new OnClickListener() {
        public void onClick(View v) {
          clickMethod();
        }
      });
      skipButton = (ImageButton) findViewById(R.id.skip_button2);
      skipButton.setVisibility(View.VISIBLE);
      skipButton.setOnClickListener(new OnClickListener() {
		  @Override
		  public void onClick(View v) {
			  setupSkip();
		  }
	  });
      progress = (ProgressBar) findViewById(R.id.progress);
      action = (Gallery) findViewById(R.id.action_name);
      if (grayActionBug) {
    	  action.setUnselectedAlpha(1.0f);
      }
      actionAdapter = new ArrayAdapter<String>(this, R.layout.action_gallery, data.pWorkout.getActionNames());
      action.setAdapter(actionAdapter);
      action.setSelection(0, true);
      actionTime = (TextView) findViewById(R.id.time_left);
      Typeface tf = Typeface.createFromAsset(getAssets(), "DroidSans.ttf");
      actionTime.setTypeface(tf);
      actionTime.setText(Workout.fixTime(data.pWorkout.getActionTimeLeft(), false));
      round = (TextView) findViewById(R.id.current_round);
      round.setText(data.pWorkout.getCurrentRound());
      totalRounds = (TextView) findViewById(R.id.total_rounds);
      totalRounds.setText(String.valueOf(data.pWorkout.getCurrentSet().getRounds()));
      totalTimeLeft = (TextView) findViewById(R.id.total_time_left);
      totalTimeLeft.setText(Workout.fixTime(data.pWorkout.getTotalTimeLeft(), true));
      actionForwardButton = (Button) findViewById(R.id.action_forward_button);
      actionForwardButton.setVisibility(View.GONE);
      actionForwardButton.setOnClickListener(new OnClickListener() {
    	  @Override
    	  public void onClick(View v) {
    		  skipChangeAction(data.pWorkout.set, data.pWorkout.action + 1, data.pWorkout.round);
    		  notifyModify();
    	  }
      });
      actionBackButton = (Button) findViewById(R.id.action_back_button);
      actionBackButton.setText(" < ");
      actionBackButton.setVisibility(View.GONE);
      actionBackButton.setOnClickListener(new OnClickListener() {
    	  @Override
    	  public void onClick(View v) {
    		  // If the current action has already run, going back restarts it; if it is still at
    		  // its full time, this moves to the previous action. Example: at action 2 with time
    		  // elapsed, temp becomes 3 and the target is 2; at full time the target is 1.
    		  int temp = data.pWorkout.getActionId();
    		  if (data.pWorkout.getCurrentSet().getPlayActionTime(temp) != 
    				  data.pWorkout.getActionTimeLeft()) {
    			  temp++;
    		  }
    		  skipChangeAction(data.pWorkout.set, temp - 1, data.pWorkout.round);
    		  notifyModify();
      	  }
      });
      skipButtonVisible = false;
      data.pWorkout.addObserver(this);
      serviceIntent = new Intent(this, TimerService.class);
      conn = new RemoteServiceConnection();
      portraitOnly();
      // After recreation the service keeps running, so only the saved button state is restored, in
      // onStart; a fresh start launches the service.
      if (savedInstanceState != null) {
    	  orientationChangeState = savedInstanceState.getInt("state");
      } else {
    	  orientationChangeState = -1;
    	  startService();
      }
      // Forces a full refresh so every view matches the workout's current position.
      notifyModify();
    }
  }

  private void startService() {
	  // The launching intent's extras go to the service; when timerRunning is true the service is
	  // already running, so it is only bound in onStart.
	  serviceIntent.putExtras(intent);
	  if (!intent.getBooleanExtra("timerRunning", false)) {
		  startService(serviceIntent);
	  }
  }
  
  private void portraitOnly() {
	  setForwardButton = (Button) findViewById(R.id.set_forward_button);
	  setForwardButton.setVisibility(View.GONE);
	  setForwardButton.setOnClickListener(new OnClickListener() {
		  @Override
		  public void onClick(View v) {
			  skipChangeSet(data.pWorkout.set + 1);
			  notifyModify();
		  }
	  });
	  setBackButton = (Button) findViewById(R.id.set_back_button);
	  setBackButton.setText(" < ");
	  setBackButton.setVisibility(View.GONE);
	  setBackButton.setOnClickListener(new OnClickListener() {
		  @Override
		  public void onClick(View v) {
			  // Same rule as the action back button: a set that has started restarts, and a set at
			  // its full time moves to the previous set.
			  int temp = data.pWorkout.getSetId();
			  if (data.pWorkout.getSetTimeLeft() != 
				  data.pWorkout.getCurrentSet().getTotalTime()) {
				  temp++;
			  }
			  skipChangeSet(temp - 1);
			  notifyModify();
		  }
	  });
	  workout = (TextView) findViewById(R.id.workout_name);
	  workout.setText(data.pWorkout.getName());
	  set = (Gallery) findViewById(R.id.set_name);
	  setAdapter = new ArrayAdapter<String>(this, R.layout.set_gallery, data.pWorkout.getSetNames());
	  set.setAdapter(setAdapter);
	  set.setSelection(data.pWorkout.set, true);
	  if (portrait) {
		  setTimeLeft = (TextView) findViewById(R.id.set_time_left);
		  setTimeLeft.setText(Workout.fixTime(data.pWorkout.getSetTimeLeft(), true));
	  }
	  
	  if (grayActionBug) {
		  set.setUnselectedAlpha(1.0F);	  
	  }
  }
  
  /**
   * Wraps an out-of-range action into the next or previous round, and an out-of-range round to the
   * other end, always within the same set. Example with 3 actions and 2 rounds: forward from
   * action 2 in round 2 gives action 3, which becomes action 0 of round 3, which wraps to round 1.
   */
  private void skipChangeAction(int set, int action, int round) {
	  if (action == data.pWorkout.getCurrentSet().getActionSize()) {
  		action = 0;
  		round++;
  	} else if (action == -1) {
  		action = data.pWorkout.getCurrentSet().getActionSize() - 1;
  		round--;
  	}
  	if (round == data.pWorkout.getCurrentSet().getRounds()+1) {
  		round = 1;
  	} else if (round == 0) {
  		round = data.pWorkout.getCurrentSet().getRounds();
  	}
    data.pWorkout.onDoneSkipping(data.originalWorkout, set, action, round);
  }
  
  /**
   * Moving before the first set goes to the last, and past the last goes to the first; every jump
   * starts at action 0 of round 1.
   */
  private void skipChangeSet(int set) {
	  if (set == -1) {
		  data.pWorkout.onDoneSkipping(data.originalWorkout, data.pWorkout.size() - 1, 0, 1);
	  } else if (set == data.pWorkout.size()) {
		  data.pWorkout.onDoneSkipping(data.originalWorkout, 0, 0, 1);
	  } else {
		  data.pWorkout.onDoneSkipping(data.originalWorkout, set, 0, 1);
	  }
  }

  @Override
  protected void onStart() {
    super.onStart();
    screenOnLayout = (RelativeLayout) findViewById(R.id.play_layout);
    // PAUSE means the timer is running, so the buttons stay hidden when the activity returns to
    // the foreground.
    if (pauseButtonText == PAUSE) {
      hiddenButtons(View.GONE);
    }
    bindService(serviceIntent, conn, BIND_AUTO_CREATE);
    // Replays the saved button state once the views exist, so the controls match the timer that
    // kept running in the service.
    if (orientationChangeState != -1) {
    	onOrientationChange(orientationChangeState);
    }
  }

  @Override
  protected void onStop() {
    super.onStop();
    // The binding is dropped while the activity is not visible, and the buttons are shown again.
    unbindService(conn);
    hiddenButtons(View.VISIBLE);
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    // Only the button state is saved; the workout itself lives in Data and outlives the activity.
    outState.putInt("state", pauseButtonText);
    super.onSaveInstanceState(outState);
  }

  @Override
  protected void onDestroy() {
    conn = null;
    // The workout outlives this screen, so it must stop updating it.
    if (data.pWorkout != null) data.pWorkout.deleteObserver(this);
    super.onDestroy();
  }

  @Override
  public synchronized void update(Observable observable, Object value) {
	// The workout may notify from another thread, so the code is passed through the Handler, which
	// runs the view work on the thread the Handler was created on.
	update = (Integer) value;
	myViewUpdateHandler.sendEmptyMessage(update);
  }
	
  Handler myViewUpdateHandler = new Handler() {
	// Last progress value written, so the bar is only updated when the value changes.
	private int prevProgress = 0;
    public synchronized void handleMessage(Message msg) {
      
      // set() calls round(), which calls action(), which calls tick(), so a higher code also
      // refreshes everything below it.
      switch(msg.what) {
      case PlayWorkout.PAUSE:
        hiddenButtons(View.VISIBLE);
        // A pause notification leaves the button in the resume state.
        setPauseButtonText(R.drawable.playplaybutton, RESUME);
    	break;
      case PlayWorkout.TICK:
    	tick();
        break;
      case PlayWorkout.ACTION:
    	action();
        break;
      case PlayWorkout.ROUND:
    	round();
      	break;
      case PlayWorkout.SET:
        set();
        break;
      case PlayWorkout.DONE:
        setPauseButtonText(R.drawable.finishbutton, FINISH);
        actionTime.setTextColor(Color.BLUE);
        if (screenOn)
        	screenOnLayout.setKeepScreenOn(false);
        hiddenButtons(View.VISIBLE);
        break;
      default:
        break;
      }
      super.handleMessage(msg);
    }
    
    private void set() {
      set.setSelection(data.pWorkout.getSetId(), true);
      actionAdapter = new ArrayAdapter<String>(PlayActivity.this, R.layout.action_gallery,
          data.pWorkout.getActionNames());
      // When the set's only action has an empty name, the set's own name is shown instead.
      if (actionAdapter.getCount() == 1 && actionAdapter.getItem(0).equals("")) {
          actionAdapter.clear();
          actionAdapter.add(data.pWorkout.getCurrentSet().getName());
      }
      action.setAdapter(actionAdapter);
      totalRounds.setText(String.valueOf(data.pWorkout.getCurrentSet().getRounds()));
      round();
    }

    private void round() {
    	round.setText(data.pWorkout.getCurrentRound());
    	action();
	}

	private void action() {
		action.setSelection(data.pWorkout.getActionId(), true);
	    actionTime.setTextColor(data.pWorkout.getCurrentColor());
    	tick();
	}

	private void tick() {
		// Progress is the elapsed share of the whole workout in thousandths. Example: totalTime
		// 600 with 150 left gives 1000 - 250 = 750.
		int temp = 1000 - (int) ((data.pWorkout.getTotalTimeLeft() * 1000L) / data.totalTime);
		if (temp != prevProgress) {
			prevProgress = temp;
			progress.setProgress(temp);
		}
        actionTime.setText(Workout.fixTime(data.pWorkout.getActionTimeLeft(), false));
        if (portrait) {
        	setTimeLeft.setText(Workout.fixTime(data.pWorkout.getSetTimeLeft(), true));        	
        }
        totalTimeLeft.setText(Workout.fixTime(data.pWorkout.getTotalTimeLeft(), true));
	}
  };
  
  /**
   * Sending SET goes through the same cascade as a workout notification, so every view is
   * refreshed.
   */
  private void notifyModify() {
    // The set update refreshes every view.
    update = PlayWorkout.SET;
  	myViewUpdateHandler.sendEmptyMessage(update);
  }

  public void createAd() {
  }

  class RemoteServiceConnection implements ServiceConnection {
    public void onServiceConnected(ComponentName className, IBinder boundService ) {
      mBoundService = IMyRemoteService.Stub.asInterface(boundService);
    }

    public void onServiceDisconnected(ComponentName className) {
      mBoundService = null;
    }
  }
  
  /**
   * Leaves skip mode by hiding the jump buttons and resetting the service timer; a resume in skip
   * mode uses this instead of unpause.
   */
  private void endSkipButton() {
	  skipButtonVisible = false;
	  changeVisibility(View.GONE);
	  try {
        mBoundService.resetTimer();
      } catch (RemoteException e1) {
        e1.printStackTrace();
      }
  }

  private void clickMethod() {
    // Nothing to control until the service is bound.
    if (mBoundService == null) return;
    // The button state selects the action, and each case moves the button to the state that
    // follows it.
    switch (pauseButtonText) {
    case START:
      // Start workout
      try {
        mBoundService.start();
      } catch (RemoteException e) {
        e.printStackTrace();
      }
      // Keeps the screen on while the timer runs, but only when the screen_on preference allows
      // it.
      if (screenOn)
      	screenOnLayout.setKeepScreenOn(true);
      hiddenButtons(View.GONE);
      setPauseButtonText(R.drawable.pausebutton, PAUSE);
      break;
    case PAUSE: // Pause
      pause();
      break;
    case RESUME:
    	if (skipButtonVisible) {
    		endSkipButton();
    	} else {
      // Start again
      try {
        mBoundService.unpause();
      } catch (RemoteException e) {
        e.printStackTrace();
      }
    	}
      if (screenOn)
      	screenOnLayout.setKeepScreenOn(true);
      hiddenButtons(View.GONE);
      setPauseButtonText(R.drawable.pausebutton, PAUSE);
      break;
    // Stopping the service before finish ends the timer, so it does not keep running after the
    // screen is closed.
    case FINISH:
      isEnding = true;
      stopService(serviceIntent);
      finish();
      break;
    }
  }

  /**
   * Rebuilds the button icon for the saved state; for PAUSE (running) it also hides the controls,
   * keeps the screen on and restores the action's color.
   */
  private void onOrientationChange(int status) {
	    switch(status) {
	    case START:
	      setPauseButtonText(R.drawable.playplaybutton, START);
	      break;
	    case PAUSE:
	      actionTime.setTextColor(data.pWorkout.getCurrentColor());
	      hiddenButtons(View.GONE);
	      setPauseButtonText(R.drawable.pausebutton, PAUSE);
	      if (screenOn)
	      	screenOnLayout.setKeepScreenOn(true);
	      break;
	    case RESUME:
	      setPauseButtonText(R.drawable.playplaybutton, RESUME);
	      break;
	    case FINISH:
	      setPauseButtonText(R.drawable.finishbutton, FINISH);
	      break;
	    }
	  }
  
  /**
   * The skip button always follows the given visibility; the pause button follows it only when the
   * hide_pause preference is set.
   */
  private void hiddenButtons(int visibility) {
    skipButton.setVisibility(visibility);
    if (pauseHidden) {
      pauseButton.setVisibility(visibility);
    }
  }
  
  /**
   * Updates the controls before calling the service; the service call is made only when the
   * service is bound, as clickMethod and setupSkip both check this first.
   */
  private void pause() {
    hiddenButtons(View.VISIBLE);
    setPauseButtonText(R.drawable.playplaybutton, RESUME);
    if (screenOn)
    	screenOnLayout.setKeepScreenOn(false);
    try {
      mBoundService.pause();
    } catch (RemoteException e) {
      e.printStackTrace();
    }
  }
 
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Back closes at once after the workout ends; otherwise it asks for confirmation, and the key
    // is consumed either way.
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      if (pauseButtonText == FINISH) {
        isEnding = true;
        stopService(serviceIntent);
        finish();
      } else {
        alertRemove();
      }
    } else {
      return super.onKeyDown(keyCode, event);
    }
    return true;
  }
  
  private void alertRemove() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    // The dialog cannot be dismissed without choosing; Yes stops the service and closes, No only
    // closes the dialog.
    builder.setMessage("Really quit?").setCancelable(false).setNegativeButton("No", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int id) {
        dialog.cancel();
      }
    }).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int id) {
        isEnding = true;
        stopService(serviceIntent);
        finish();
      }
    });
    AlertDialog alert = builder.create();
    alert.show();
  }

  private void setPrefs() {
  	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
  	screenOn = prefs.getBoolean("screen_on", true);
      pauseHidden = prefs.getBoolean("hide_pause", false);
      // The orientation preference is stored as a string and parsed here into LANDSCAPE, PORTRAIT
      // or another value that forces nothing.
      allowedOrientation = Integer.valueOf(prefs.getString("orientation", "1"));
      
  }
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getSupportMenuInflater().inflate(R.menu.play_options_menu, menu);
    return true;
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
    case R.id.skip:
      setupSkip();
      break;
    case R.id.pause:
      clickMethod();
      break;
    }
    return super.onOptionsItemSelected(item);
  }
  
  /**
   * Enters skip mode. A workout that has not started is started first, so that pause() can pause
   * it.
   */
  private void setupSkip() {
    if (mBoundService == null) return;
    if (pauseButtonText == START) {
      try {
        mBoundService.start();
      } catch (RemoteException e) {
        e.printStackTrace();
      }
    }
    // After the workout has finished, the workout's position is changed before the jump buttons
    // are shown.
    if (pauseButtonText == FINISH) {
      data.pWorkout.endOfTheLine();
      data.pWorkout.setIdminusOne();
    }
    changeVisibility(View.VISIBLE);
    skipButtonVisible = true;
    pause();
    // pause() has just made the skip button visible, so it is hidden again while skip mode is
    // active.
    skipButton.setVisibility(View.GONE);
  }
}
