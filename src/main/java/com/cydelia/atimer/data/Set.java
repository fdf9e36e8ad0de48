/*
 * Ordered list of actions repeated for a number of rounds, with a name, a database id, a timestamp
 * and cached summary fields. The totals sum each action's totals for the set's round count.
 * Per-round playback times come from the actions after prepare has passed the rounds down.
 * calculateMeta must be called to refresh the action count and time text that getSummary shows.
 * Parcelling writes each action through its own type-tagged format.
 */
package com.cydelia.atimer.data;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.cydelia.atimer.R;

import java.util.ArrayList;

public class Set implements Comparable<Set>, Parcelable, IWorkout {
    public int db_id = -1;
    public long timestamp;

    /**
     * Cached by calculateMeta; -1 means it has not been computed yet, and getSummary then returns
     * an empty string.
     */
    public int metaActionCount = -1;
    public String metaTimeString;
    public String name;
    public ArrayList<Action> actions;
    public int rounds;

    public Set() {
        actions = new ArrayList<Action>();
        rounds = 1;
        name = "";
    }

    public Set(Set copy) {
        this.actions = new ArrayList<>();
        for (Action action : copy.actions) {
            // copy() builds fresh actions without their prepared round data, so prepare is needed
            // again before playback.
            this.actions.add(action.copy());
        }
        this.rounds = copy.rounds;
        this.name = "" + copy.name;
        this.db_id = copy.db_id;
        this.timestamp = copy.timestamp;
        this.metaTimeString = "" + copy.metaTimeString;
        this.metaActionCount = copy.metaActionCount;
    }

    public void addAction(Action action) {
        actions.add(action);
    }

    public void setRounds(int rounds) {
        // Zero rounds becomes 1; any other value, negative included, is stored as given.
        if (rounds == 0) {
            this.rounds = 1;
        } else {
            this.rounds = rounds;
        }
    }

    public long getTotalTime() {
        int time = 0;
        for (Action action : actions) {
            time += action.getTotalTime(rounds);
        }
        return time;
    }

    public long getTotalTimeMin() {
        int time = 0;
        for (Action action : actions) {
            time += action.getTotalTimeMin(rounds);
        }
        return time;
    }

    public long getTotalTimeMax() {
        int time = 0;
        for (Action action : actions) {
            time += action.getTotalTimeMax(rounds);
        }
        return time;
    }

    /**
     * Needs prepare first, because ladder and random actions throw otherwise. Rounds count from 1.
     */
    public long getRoundTime(int round) {
        long time = 0;
        for (Action action : actions) {
            time += action.getTime(round);
        }
        return time;
    }

    public long getPlayActionTime(int actionIdx, int round) {
        Action action = actions.get(actionIdx);
        return action.getTime(round);
    }

    public void remove(int index) {
        actions.remove(index);
    }

    @Override
    public int compareTo(Set another) {
        // Orders sets by name only, so distinct sets with equal names compare as 0.
        return name.compareTo(another.name);
    }

    public void prepare() {
        for (Action action : actions) {
            // Each action gets the same round count, and random actions draw new times on each
            // call.
            action.prepare(rounds);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeInt(rounds);
        Action[] actionsArray = new Action[actions.size()];
        for (int i = 0; i < actions.size(); i++) {
            actionsArray[i] = actions.get(i);
        }
        dest.writeTypedArray(actionsArray, 0);
        dest.writeInt(db_id);
        dest.writeLong(timestamp);
        dest.writeInt(metaActionCount);
        dest.writeString(metaTimeString);
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public Set createFromParcel(Parcel in) {
            return new Set(in);
        }

        public Set[] newArray(int size) {
            return new Set[size];
        }
    };

    public Set(Parcel in) {
        name = in.readString();
        rounds = in.readInt();
        // Action.CREATOR reads each type ordinal and builds the matching subclass; the field order
        // must mirror writeToParcel.
        actions = in.createTypedArrayList(Action.CREATOR);
        db_id = in.readInt();
        timestamp = in.readLong();
        metaActionCount = in.readInt();
        metaTimeString = in.readString();
    }

    public void calculateMeta() {
        metaActionCount = actions.size();
        long min = getTotalTimeMin();
        long max = getTotalTimeMax();
        // Example: min 3725 and max 3900 give "01:02:05 - 01:05:00"; equal bounds show one time.
        metaTimeString = Workout.fixTime(min, true) + (min == max ? "" : " - "+Workout.fixTime(max, true));
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getSummary(Context context) {
        return metaActionCount > 0 ? metaActionCount+" "+ context.getString(R.string.actions).toLowerCase()+", "+metaTimeString : "";
    }

    @Override
    public long getChangedTime() {
        // Falls back to the id when no positive timestamp is set.
        return timestamp > 0 ? timestamp : (long) db_id;
    }

    @Override
    public int getId() {
        return db_id;
    }
}
