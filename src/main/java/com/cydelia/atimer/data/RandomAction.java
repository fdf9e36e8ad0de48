/*
 * Action whose per-round duration is drawn at random between time and timeSecondary, in either
 * order. prepare draws every round once and stores the values and their sum, so getTime and
 * getTotalTime replay the same draw. The min and max totals are bounds computed from the two
 * limits. The draws and the sum are parcelled, so a rebuilt copy keeps them.
 */
package com.cydelia.atimer.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.cydelia.atimer.R;

import java.util.Random;

public class RandomAction extends Action {

    public static final Parcelable.Creator<RandomAction> CREATOR = new Parcelable.Creator<RandomAction>() {
        @Override
        public RandomAction createFromParcel(Parcel source) {
            // skip type
            source.readInt();
            return new RandomAction(source);
        }

        @Override
        public RandomAction[] newArray(int size) {
            return new RandomAction[size];
        }
    };

    private int[] mTimes;
    /**
     * Sum of the drawn times; it is -1 until prepare runs or the action is unparcelled, and
     * getTotalTime returns it unchanged.
     */
    private int mTotalTime = -1;

    public RandomAction() {
        super();
    }

    private RandomAction(String name, int color, int time, int timeTo, boolean pauseAfter, boolean skipLast) {
        this.name = name;
        this.color = color;
        this.time = time;
        this.timeSecondary = timeTo;
        this.pauseAfter = pauseAfter;
        this.skipLast = skipLast;
    }

    public RandomAction(Parcel in) {
        super(in);
        mTotalTime = in.readInt();
        mTimes = in.createIntArray();
    }

    @Override
    public Action copy() {
        return new RandomAction(name, color, time, timeSecondary, pauseAfter, skipLast);
    }

    @Override
    public int getTotalTime(int nbrOfRounds) {
        // Ignores nbrOfRounds, because the total belongs to the last prepare call.
        return mTotalTime;
    }

    @Override
    public int getTotalTimeMin(int nbrOfRounds) {
        // Example: limits 20 and 30 over 4 rounds with skipLast give 20*3 = 60.
        return Math.min(time, timeSecondary) * (skipLast?nbrOfRounds-1:nbrOfRounds);
    }

    @Override
    public int getTotalTimeMax(int nbrOfRounds) {
        return Math.max(time, timeSecondary) * (skipLast?nbrOfRounds-1:nbrOfRounds);
    }

    @Override
    public int getTime(int round) {
        if (mTimes == null) {
            throw new RuntimeException("Need to call prepare()!");
        }
        // The skipped final round lies past the table and plays 0 seconds.
        if (skipLast && round > mTimes.length) {
            return 0;
        }
        return mTimes[round-1];
    }

    @Override
    public Type getType() {
        return Type.RANDOM;
    }

    @Override
    public void prepare(int nbrOfRounds) {
        if (skipLast) {
            nbrOfRounds--; // Skip last round
        }
        mTimes = new int[nbrOfRounds];
        Random random = new Random();
        mTotalTime = 0;
        for (int i=0; i<nbrOfRounds; i++) {
            // The +1 makes both limits reachable: limits 20 and 30 give 20 + nextInt(11), so
            // 20..30, and equal limits always give that value.
            mTimes[i] = Math.min(time, timeSecondary) + random.nextInt(Math.abs(timeSecondary-time)+1);
            mTotalTime += mTimes[i];
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(mTotalTime);
        dest.writeIntArray(mTimes);
    }

    @Override
    public int getShortName() {
        return R.string.random;
    }

    @Override
    public int getSmallIcon() {
        return R.drawable.ic_shuffle_white_24dp;
    }
}
