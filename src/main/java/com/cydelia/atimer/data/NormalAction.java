/*
 * Action that plays the same number of seconds every round and drops the final round when skipLast
 * is set. prepare only records the round count, so getTime can recognise the last round. That
 * count is parcelled after the base fields.
 */
package com.cydelia.atimer.data;

import android.os.Parcel;
import android.os.Parcelable;

public class NormalAction extends Action {

    public static final Parcelable.Creator<NormalAction> CREATOR = new Parcelable.Creator<NormalAction>() {
        @Override
        public NormalAction createFromParcel(Parcel source) {
            // skip type
            source.readInt();
            return new NormalAction(source);
        }

        @Override
        public NormalAction[] newArray(int size) {
            return new NormalAction[size];
        }
    };

    /**
     * Round count from the latest prepare call; it is 0 until then, and no round numbered from 1
     * matches 0.
     */
    private int mRounds;

    public NormalAction() {
        super();
        // No method of this type reads timeSecondary; both non-parcel constructors set it to -1.
        timeSecondary = -1;
    }

    private NormalAction(String name, int color, int time, boolean pauseAfter, boolean skipLast) {
        this.name = name;
        this.color = color;
        this.time = time;
        this.pauseAfter = pauseAfter;
        this.skipLast = skipLast;
        timeSecondary = -1;
    }

    public NormalAction(Parcel in) {
        super(in);
        // The prepared rounds travel in the parcel, as LadderAction's times do.
        mRounds = in.readInt();
    }

    @Override
    public NormalAction copy() {
        return new NormalAction(name, color, time, pauseAfter, skipLast);
    }

    @Override
    public int getTotalTime(int nbrOfRounds) {
        // Example: 45 seconds over 4 rounds gives 180, or 135 with skipLast.
        return time*(skipLast?nbrOfRounds-1:nbrOfRounds);
    }

    @Override
    public int getTotalTimeMin(int nbrOfRounds) {
        return getTotalTime(nbrOfRounds);
    }

    @Override
    public int getTotalTimeMax(int nbrOfRounds) {
        return getTotalTime(nbrOfRounds);
    }

    @Override
    public int getTime(int round) {
        // Rounds are numbered from 1.
        return skipLast && round == mRounds ? 0 : time;
    }

    @Override
    public Type getType() {
        return Type.NORMAL;
    }

    @Override
    public void prepare(int nbrOfRounds) {
        mRounds = nbrOfRounds;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(mRounds);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
