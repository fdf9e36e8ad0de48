package com.cydelia.atimer.timer.sound;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import com.cydelia.atimer.License;
import com.cydelia.atimer.R;
import com.cydelia.atimer.data.Action;
import com.cydelia.atimer.timer.PlayWorkout;
import com.cydelia.atimer.utils.PreferencesUtil;

/**
 * Speaks the cues the speech settings ask for: the action that starts (with its set and round),
 * the action coming up, the tick numbers, the pause and the closing message. Speech is for the
 * paid version: in the free version this sounds like Sound.
 */
public class TTSSound extends Sound {

    private final boolean mSpeak;
    private TextToSpeech mTts;
    private int mActionAheadOfTime;
    private boolean mRound, mRoundEveryAction, mSet, mTicks, mPause;
    private String mLastMessage;

    public TTSSound(Context context) {
        super(context);
        mSpeak = new License(context).getLicense() != License.Result.FREE;
        if (!mSpeak) return;
        mActionAheadOfTime = PreferencesUtil.ttsActionAheadOfTime(context);
        mRound = PreferencesUtil.ttsRound(context);
        mRoundEveryAction = PreferencesUtil.ttsRoundEveryAction(context);
        mSet = PreferencesUtil.ttsSet(context);
        mTicks = PreferencesUtil.ttsTicks(context);
        mPause = PreferencesUtil.ttsPause(context);
        mLastMessage = PreferencesUtil.ttsLastMessage(context);
        mTts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
            }
        });
    }

    /**
     * The upcoming action is announced mActionAheadOfTime seconds before it starts, queued after a
     * spoken tick number so neither cuts the other.
     */
    @Override
    public void tick(int actionTimeLeft, Action upcomingAction) {
        super.tick(actionTimeLeft, upcomingAction);
        if (mSpeak && actionTimeLeft == mActionAheadOfTime && upcomingAction != null) {
            mTts.speak(mContext.getString(R.string.upcoming_action_tts) + ": " + upcomingAction.name,
                    TextToSpeech.QUEUE_ADD, null);
        }
    }

    /**
     * A spoken tick is the second being counted down, so time left 2 is read as "3".
     */
    @Override
    protected void warningTick(int actionTimeLeft, Action upcomingAction) {
        if (mSpeak && mTicks) {
            mTts.speak(String.valueOf(actionTimeLeft + 1), TextToSpeech.QUEUE_FLUSH, null);
        } else {
            super.warningTick(actionTimeLeft, upcomingAction);
        }
    }

    /**
     * Says e.g. "Run: Set: Warm up: Round 1. ". The set is named at the start of its first round,
     * the round at the first action of each round, or at every action when mRoundEveryAction.
     */
    @Override
    protected void alarmSound(PlayWorkout workout) {
        if (!mSpeak) {
            super.alarmSound(workout);
            return;
        }
        String setName = workout.getCurrentSet().name;
        String actionName = workout.getCurrentAction().name;
        // An unnamed action is announced by its set's name.
        String text = (actionName.isEmpty() ? setName : actionName) + ": ";
        boolean firstAction = workout.getActionIndex() == 0;
        if (mSet && firstAction && workout.getCurrentRound() == 1) {
            text += mContext.getString(R.string.set_tts) + ": " + setName + ": ";
        }
        if (mRound && (mRoundEveryAction || firstAction)) {
            text += mContext.getString(R.string.round_tts) + " " + workout.getCurrentRound() + ". ";
        }
        mTts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
    }

    @Override
    protected void lastAlarmSound() {
        if (mSpeak) {
            mTts.speak(mLastMessage, TextToSpeech.QUEUE_FLUSH, null);
        } else {
            super.lastAlarmSound();
        }
    }

    @Override
    public void timerPaused() {
        super.timerPaused();
        if (!mSpeak) return;
        mTts.stop();
        if (mPause) mTts.speak(mContext.getString(R.string.tts_paused), TextToSpeech.QUEUE_ADD, null);
    }

    @Override
    public void destroy() {
        super.destroy();
        if (mSpeak) mTts.shutdown();
    }
}
