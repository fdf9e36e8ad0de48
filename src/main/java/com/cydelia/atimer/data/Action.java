/*
 * Base of the timed actions in a set: it holds a name, a colour, a primary and a secondary
 * duration in seconds, and two flags, and it defines the per-round and total-time methods each
 * subclass fills in. Callers pass the round count to prepare before they ask for per-round times.
 * Parcelling writes the type ordinal first, so that create(Parcel) and the shared CREATOR can
 * rebuild the right subclass. That subclass's constructor reads the base fields through
 * Action(Parcel) and then reads its own extras.
 */
package com.cydelia.atimer.data;

import android.os.Parcel;
import android.os.Parcelable;

public abstract class Action implements Parcelable {

    public static final Creator<Action> CREATOR = new Creator<Action>() {
        @Override
        public Action createFromParcel(Parcel in) {
            return create(in);
        }

        @Override
        public Action[] newArray(int size) {
            return new Action[size];
        }
    };

    public String name = "";
    public int color = -1;
    public int time;
    public int timeSecondary = 0;
    public boolean skipLast = false;
    public boolean pauseAfter = false;

    public Action() {
    }

    /**
     * Reads the fields in the same order writeToParcel writes them after the type ordinal, so the
     * caller must already have consumed the ordinal.
     */
    public Action(Parcel in) {
        name = in.readString();
        color = in.readInt();
        time = in.readInt();
        timeSecondary = in.readInt();
        skipLast = in.readInt() == 1;
        pauseAfter = in.readInt() == 1;
    }

    public abstract int getTime(int round);
    public abstract int getTotalTime(int nbrOfRounds);
    public abstract int getTotalTimeMin(int nbrOfRounds);
    public abstract int getTotalTimeMax(int nbrOfRounds);
    public abstract Type getType();

    public abstract void prepare(int nbrOfRounds);

    public abstract Action copy();

    public void setSecondsPrimary(int seconds) {
        time = getUpdatedSeconds(time, seconds);
    }

    public void setMinutesPrimary(int minutes) {
        time = getUpdatedMinutes(time, minutes);
    }

    public void setSecondsSecondary(int seconds) {
        timeSecondary = getUpdatedSeconds(timeSecondary, seconds);
    }

    public void setMinutesSecondary(int minutes) {
        timeSecondary = getUpdatedMinutes(timeSecondary, minutes);
    }

    public int getSecondsPrimary() {
        return time % 60;
    }

    public int getMinutesPrimary() {
        return time / 60;
    }

    public int getSecondsSecondary() {
        return timeSecondary % 60;
    }

    public int getMinutesSecondary() {
        return timeSecondary / 60;
    }

    /**
     * Replaces the seconds part but keeps the whole minutes, capped at 5999 seconds (99:59); e.g.
     * time 125 (2:05) with seconds 30 gives 125 - 5 + 30 = 150 (2:30).
     */
    private static int getUpdatedSeconds(int time, int seconds) {
        return Math.min(5999, time - time % 60 + seconds);
    }

    /**
     * Replaces the minutes part and keeps the seconds: 150 with minutes 3 gives 30 + 180 = 210. No
     * cap is applied here.
     */
    private static int getUpdatedMinutes(int time, int minutes) {
        return time % 60 + minutes * 60;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written first so create(Parcel) can pick the subclass; the subclass CREATORs read this
        // value and discard it.
        dest.writeInt(getType().ordinal());

        dest.writeString(name);
        dest.writeInt(color);
        dest.writeInt(time);
        dest.writeInt(timeSecondary);
        int skipLastInt = skipLast ? 1 : 0;
        dest.writeInt(skipLastInt);
        int pauseAfterInt = pauseAfter ? 1 : 0;
        dest.writeInt(pauseAfterInt);
    }

    public enum Type {
        NORMAL,
        LADDER,
        RANDOM,
    }

    public static Action create(Type type) {
        switch (type) {
            case NORMAL:
                return new NormalAction();
            case LADDER:
                return new LadderAction();
            case RANDOM:
                return new RandomAction();
        }
        throw new RuntimeException("No such action type!");
    }

    public static Action create(Parcel in) {
        // The ordinal indexes Type.values(), so reordering the enum changes how stored parcels
        // decode.
        Type type = Type.values()[in.readInt()];
        switch (type) {
            case NORMAL:
                return new NormalAction(in);
            case LADDER:
                return new LadderAction(in);
            case RANDOM:
                return new RandomAction(in);
        }
        throw new RuntimeException("No such action type!");
    }

    public int getSmallIcon() {
        return -1;
    }

    public int getShortName() {
        return -1;
    }

}
