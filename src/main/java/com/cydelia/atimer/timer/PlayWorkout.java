/*
 * Steps through a workout's sets, rounds and actions and counts down three remaining times: for
 * the whole workout, the current set and the current action. Each tick() takes one unit from all
 * three and, when the action's time runs out, advances the position through nextAction, nextRound
 * and nextSet; the most significant change is reported to the listener as an Update. The skip
 * methods move the position directly and rebuild all three times with recalculateTimeLeft. setup
 * and setupSounds must be called before tick, pause or destroy, because those use the notification
 * helper and the sound. The playback position and times are written to the Parcel after the
 * Workout fields and read back in the same order.
 */
package com.cydelia.atimer.timer;

import android.app.Service;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.cydelia.atimer.data.Action;
import com.cydelia.atimer.data.Set;
import com.cydelia.atimer.data.Workout;
import com.cydelia.atimer.timer.sound.Sound;
import com.cydelia.atimer.timer.sound.TTSSound;
import com.cydelia.atimer.utils.PreferencesUtil;

import java.util.ArrayList;

public class PlayWorkout extends Workout {
    /**
     * Implemented by the owner of the playback: it receives every Update produced by tick, and
     * pause requests from actions marked pauseAfter.
     */
    interface PlayWorkoutListener {
        void onStatusUpdate(Update update);
        void playWorkoutRequestsPause();
    }

    /**
     * Declared in order of significance; nextAction relies on this order by comparing ordinals.
     */
    public enum Update {
        NONE, TICK, ACTION, ROUND, SET, DONE
    }

    private long mTotalTimeLeft, mSetTimeLeft, mActionTimeLeft;
    private int mActionIndex, mSetIndex, mRound;
    private boolean mIsPaused = true;
    /**
     * The Update from the most recent tick or skip; isFinished depends on it being DONE.
     */
    private Update mLastUpdate = Update.NONE;

    private NotificationHelper mNotificationHelper;
    private PlayWorkoutListener mListener;
    private Sound mSound;

    public boolean isFinished() {
        return mLastUpdate == Update.DONE;
    }

    public void setListener(PlayWorkoutListener listener) {
        mListener = listener;
    }

    public void setup(Context context) {
        mNotificationHelper = new NotificationHelper(context);
    }

    /**
     * Moves to the next action within the current set only; after the last action of the last
     * round it wraps to round 1 rather than moving to the next set.
     */
    public void skipToNextAction() {
        mLastUpdate = Update.ACTION;
        mActionIndex++;
        if (mActionIndex == getCurrentSet().actions.size()) {
            mRound++;
            mActionIndex = 0;
            if (mRound > getCurrentSet().rounds) mRound = 1;
        }
        recalculateTimeLeft();
    }

    /**
     * If the action is part-way through, the index is kept and recalculateTimeLeft only restarts
     * the action; stepping back from action 0 goes to the last action of the previous round,
     * wrapping from round 1 to the set's last round.
     */
    public void skipToPreviousAction() {
        mLastUpdate = Update.ACTION;
        // only step back if the current action has just started
        if (mActionTimeLeft == getCurrentAction().getTime(getCurrentRound())) mActionIndex--;
        if (mActionIndex < 0) {
            mRound--;
            // wrap to the last action of the previous round
            mActionIndex = getCurrentSet().actions.size()-1;
            if (mRound < 1) mRound = getCurrentSet().rounds;
        }
        recalculateTimeLeft();
    }

    /**
     * Past the last set the index wraps to 0, so skipping never ends the workout.
     */
    public void skipToNextSet() {
        mLastUpdate = Update.SET;
        mRound = 1;
        mActionIndex = 0;
        mSetIndex++;
        if (mSetIndex >= sets.size()) {
            mSetIndex = 0;
        }
        recalculateTimeLeft();
    }

    /**
     * Outside the set's very start this restarts the current set at round 1, action 0; from the
     * first set's start it wraps to the last set.
     */
    public void skipToPreviousSet() {
        mLastUpdate = Update.SET;
        // only step back if the set has just started
        if (mRound == 1 && mActionIndex == 0 && mActionTimeLeft == getCurrentAction().getTime(getCurrentRound())) {
            mSetIndex--;
        }
        if (mSetIndex == -1) {
            mSetIndex = sets.size() -1;
        }
        mRound = 1;
        mActionIndex = 0;
        recalculateTimeLeft();
    }

    /**
     * Rebuilds the times from the position. Example: a set with 3 rounds at position round 2,
     * action 1 gets the round times of rounds 2 and 3, minus the play time of action 0 in round 2;
     * the totals of all later sets are added to give mTotalTimeLeft.
     */
    private void recalculateTimeLeft() {
        // calculate totalTimeLeft and setTimeLeft and actionTimeLeft...
        mTotalTimeLeft = 0;
        for (int i = mSetIndex+1; i < sets.size(); i++) {
            mTotalTimeLeft += sets.get(i).getTotalTime();
        }
        Set currentSet = sets.get(mSetIndex);
        // setTimeLeft
        mSetTimeLeft = 0;
        for (int i = mRound; i < currentSet.rounds+1; i++) {
            mSetTimeLeft += currentSet.getRoundTime(i);
        }

        for (int i = 0; i < mActionIndex; i++) {
            mSetTimeLeft -= currentSet.getPlayActionTime(i, mRound);
        }

        mTotalTimeLeft += mSetTimeLeft;
        // timeleft for current action
        mActionTimeLeft = currentSet.getPlayActionTime(mActionIndex, mRound);
    }

    public PlayWorkout(Parcel in) {
        super(in);
        // An empty workout has no position to restore, so the fields keep their defaults.
        if (sets.size() == 0) return; // don't bother reading more things
        mTotalTimeLeft = in.readLong();
        mSetTimeLeft = in.readLong();
        mActionTimeLeft = in.readLong();
        mActionIndex = in.readInt();
        mSetIndex = in.readInt();
        mRound = in.readInt();
    }

    /**
     * Each set is prepared before its total is read, and the position starts at the first action
     * of round 1 of the first set.
     */
    public PlayWorkout(Workout w) {
        super(w);
        mTotalTimeLeft = 0;
        for (Set set : sets) {
            set.prepare();
            mTotalTimeLeft += set.getTotalTime();
        }
        if (sets.size() == 0) return; // don't bother
        mSetTimeLeft = sets.get(0).getTotalTime();
        mActionTimeLeft = sets.get(0).getPlayActionTime(0, 1);
        mActionIndex = 0;
        mSetIndex = 0;
        mRound = 1;
    }

    public Set getCurrentSet() {
        return sets.get(mSetIndex);
    }

    /**
     * Returns null once the index has run past the set's last action, which the loop in nextAction
     * uses as its stop.
     */
    public Action getCurrentAction() {
        if (mActionIndex >= sets.get(mSetIndex).actions.size()) return null;
        return sets.get(mSetIndex).actions.get(mActionIndex);
    }

    public long getActionTimeLeft() {
        return mActionTimeLeft;
    }

    public int getCurrentRound() {
        return mRound;
    }

    public long getSetTimeLeft() {
        return mSetTimeLeft;
    }

    public long getTotalTimeLeft() {
        return mTotalTimeLeft;
    }

    public int getActionIndex() {
        return mActionIndex;
    }

    public int getSetIndex() {
        return mSetIndex;
    }

    /**
     * When the total has already reached zero the position is pinned to the last action of the
     * last round of the last set, so the getters stay inside the lists after the workout is done.
     */
    public void tick() {
        Update changed = Update.TICK;
        if (mTotalTimeLeft == 0) {
            // set to done
            mSetIndex = sets.size()-1;
            mActionIndex = getCurrentSet().actions.size()-1;
            mRound = getCurrentSet().rounds;
            changed = Update.DONE;
            mSound.lastAlarm();

        } else {
            mTotalTimeLeft--;
            mSetTimeLeft--;
            mActionTimeLeft--;
            // The action's time going below zero, not reaching zero, ends it, so an action of time
            // t is shown for t+1 ticks including zero.
            if (mActionTimeLeft < 0) {
                changed = nextAction();
            }

            mSound.tick((int) mActionTimeLeft, upcomingAction());
        }
        mLastUpdate = changed;
        mNotificationHelper.changeNotification(mActionTimeLeft, getCurrentSet().name, getCurrentAction().name, mIsPaused);
        if (mListener != null) {
            mListener.onStatusUpdate(changed);
        }
    }

    /**
     * Returns null only after the last action of the last round of the last set; otherwise it is
     * the next action in the set, the set's first action for a new round, or the next set's first
     * action.
     */
    private Action upcomingAction() {
        if (mActionIndex+1 == sets.get(mSetIndex).actions.size()) {
            if (mRound == sets.get(mSetIndex).rounds) {
                if (sets.size() == mSetIndex+1) return null;
                return sets.get(mSetIndex+1).actions.get(0);
            }
            return sets.get(mSetIndex).actions.get(0);
        }
        return sets.get(mSetIndex).actions.get(mActionIndex+1);
    }

    /**
     * The pauseAfter flags of every action passed are combined, so a pause is requested if any of
     * them asked for one.
     */
    private Update nextAction() {
        boolean pauseAfter = false;
        do {
            pauseAfter |= getCurrentAction().pauseAfter ;
            mActionIndex++;
            // actions marked skipLast are passed over. We only skip if its last round
        } while (getCurrentAction() != null && getCurrentAction().skipLast && mRound == getCurrentSet().rounds);
        Update changed = Update.ACTION;
        if (mActionIndex == sets.get(mSetIndex).actions.size()) {
            mActionIndex = 0;
            changed = nextRound();
        }
        if (pauseAfter) {
            // request pause
            mListener.playWorkoutRequestsPause();
        }
        // One is taken off because the tick that arrived here already uses up a unit of the new
        // action.
        mActionTimeLeft = sets.get(mSetIndex).getPlayActionTime(mActionIndex, mRound) -1;

        // in case we have many short actions and they are shorter than 1s
        // we need to set them as passed.
        if (mActionTimeLeft < 0) {
            // An action whose time is zero is passed at once by recursing. Example: leaving the
            // last action of a round gives ROUND; if the next action is zero-length the recursive
            // call gives ACTION, and the larger ordinal, ROUND, is returned.
            return Update.values()[Math.max(changed.ordinal(), nextAction().ordinal())];
        }

        mSound.alarm(this);
        return changed;
    }

    private Update nextRound() {
        mRound++;
        Update changed = Update.ROUND;
        if (mRound > sets.get(mSetIndex).rounds) {
            mRound = 1;
            changed = nextSet();
        }
        return changed;
    }

    /**
     * When the sets run out, DONE is returned without the index being reset.
     */
    private Update nextSet() {
        mSetIndex++;
        if (mSetIndex >= sets.size()) {
            return Update.DONE;
        }
        // One is taken off for the same reason as the action time in nextAction.
        mSetTimeLeft = sets.get(mSetIndex).getTotalTime() -1;
        return Update.SET;
    }

    /**
     * The Friend argument can only be created inside TimerService, which keeps these lifecycle
     * calls within that class.
     */
    public void pause(Service context, TimerService.Friend friend) {
        mSound.timerPaused();
        mIsPaused = true;
        mNotificationHelper.stop(context);
    }

    public void resume(TimerService.Friend friend) {
        mIsPaused = false;
    }

    public void create(Service context, TimerService.Friend friend) {
        mNotificationHelper.start(context, mActionTimeLeft, getCurrentSet().name, getCurrentAction().name);
    }

    public void destroy(Service context, TimerService.Friend friend) {
        mNotificationHelper.destroy(context);
        mSound.destroy();
    }

    public boolean isPaused() {
        return mIsPaused;
    }

    public void setupSounds(Context context) {
        if (PreferencesUtil.useTts(context)) {
            mSound = new TTSSound(context);
        } else {
            mSound = new Sound(context);
        }
    }

    public int getCurrentColor() {
        return getCurrentSet().actions.get(mActionIndex).color;
    }

    public ArrayList<String> getActionNames() {
        ArrayList<String> actions = new ArrayList<>();
        for (Action action : sets.get(mSetIndex).actions) {
            actions.add(action.name);
        }

        return actions;
    }

    /**
     * Used by Parcel to rebuild a PlayWorkout, including its position, from the written data.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public PlayWorkout createFromParcel(Parcel in) {
            return new PlayWorkout(in);
        }

        @Override
        public PlayWorkout[] newArray(int size) {
            return new PlayWorkout[size];
        }
    };

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeLong(mTotalTimeLeft);
        out.writeLong(mSetTimeLeft);
        out.writeLong(mActionTimeLeft);
        out.writeInt(mActionIndex);
        out.writeInt(mSetIndex);
        out.writeInt(mRound);
    }
}
