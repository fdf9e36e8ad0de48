/*
 * Action whose duration moves in even steps from time to timeSecondary across the rounds played.
 * prepare fills a per-round table that getTime reads. getTotalTime recomputes the same sequence
 * without the table, so totals are available before prepare. The table is parcelled after the base
 * fields.
 */
package com.cydelia.atimer.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.cydelia.atimer.R;

public class LadderAction extends Action {

    public static final Parcelable.Creator<LadderAction> CREATOR = new Parcelable.Creator<LadderAction>() {
        @Override
        public LadderAction createFromParcel(Parcel source) {
            // skip type
            source.readInt();
            return new LadderAction(source);
        }

        @Override
        public LadderAction[] newArray(int size) {
            return new LadderAction[size];
        }
    };

    /**
     * Per-round seconds, indexed by round-1; null until prepare runs or the action is unparcelled.
     */
    private int[] mTimes;

    public LadderAction() {
        super();
    }

    public LadderAction(String name, int color, int time, int timeTo, boolean pauseAfter, boolean skipLast) {
        this.name = name;
        this.color = color;
        this.time = time;
        this.timeSecondary = timeTo;
        this.pauseAfter = pauseAfter;
        this.skipLast = skipLast;
    }

    public LadderAction(Parcel in) {
        super(in);
        mTimes = in.createIntArray();
    }

    @Override
    public Action copy() {
        return new LadderAction(name, color, time, timeSecondary, pauseAfter, skipLast);
    }

    @Override
    public int getTotalTime(int nbrOfRounds) {
        if (skipLast) {
            nbrOfRounds--; // Skip last round
        }
        // Example: time 30, timeSecondary 60 and 4 rounds give delta 10 and a total of 30+40+50+60
        // = 180.
        float delta = nbrOfRounds == 1 ? 0 : ((float)timeSecondary - time) / (nbrOfRounds-1);
        float rstTime = time;

        int totalTime = 0;
        for (int i = 0; i < nbrOfRounds; i++) {
            // The same 0.1 nudge as in prepare, so the total matches the times played.
            totalTime += (int) (rstTime+0.1);
            rstTime += delta;
        }

        return totalTime;
    }

    @Override
    public int getTotalTimeMin(int nbrOfRounds) {
        // A ladder has no randomness, so min, max and total are the same value.
        return getTotalTime(nbrOfRounds);
    }

    @Override
    public int getTotalTimeMax(int nbrOfRounds) {
        return getTotalTime(nbrOfRounds);
    }

    @Override
    public int getTime(int round) {
        if (mTimes == null) {
            throw new RuntimeException("Need to call prepare()!");
        }
        // With skipLast the table is one shorter than the round count, so the final round yields 0
        // seconds.
        if (skipLast && round > mTimes.length) {
            return 0;
        }
        return mTimes[round-1];
    }

    @Override
    public Type getType() {
        return Type.LADDER;
    }

    @Override
    public void prepare(int nbrOfRounds) {
        if (skipLast) {
            nbrOfRounds--; // Skip last round
        }
        mTimes = new int[nbrOfRounds];
        // A single round gets delta 0 to avoid dividing by zero, so it plays just time.
        float delta = nbrOfRounds == 1 ? 0 : ((float)timeSecondary - time) / (nbrOfRounds-1);
        float rstTime = time;

        for (int i = 0; i < nbrOfRounds; i++) {
            // The 0.1 stops float drift from truncating a whole value down: stepping from 10 to 20
            // over 4 rounds gives 10, 13, 16, 20, where 19.9999 would otherwise become 19.
            mTimes[i] = (int) (rstTime+0.1);
            rstTime += delta;
        }
    }
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeIntArray(mTimes);
    }

    @Override
    public int getShortName() {
        return R.string.ladder;
    }

    @Override
    public int getSmallIcon() {
        return R.drawable.ic_ladder_white;
    }
}
