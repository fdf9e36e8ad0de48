/*
 * Named, ordered list of sets with a database id, a timestamp and cached summary fields. The total
 * times sum the sets' totals, and calculateMeta turns the min and max into the set count and time
 * text that getSummary shows. fixTime is the seconds formatter that Set also uses. Parcelling
 * writes the sets through Set's own format in list order.
 */
package com.cydelia.atimer.data;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.cydelia.atimer.R;

import java.util.ArrayList;

public class Workout implements Parcelable, IWorkout {
    public int db_id = -1;
    public long timestamp;

    /**
     * -1 until calculateMeta runs.
     */
    public int metaSetCount = -1;
    public String metaTimeString;
    public String name;
    public ArrayList<Set> sets;

    public Workout() {
        sets = new ArrayList<Set>();
        name = "";
    }

    public Workout(Workout copy) {
        this.sets = new ArrayList<Set>();
        this.name = "" + copy.name;
        // The new list holds the same Set objects as the source, so edits to a set show in both;
        // only the list itself is separate.
        this.sets.addAll(copy.getSets());
        this.db_id = copy.db_id;
        this.timestamp = copy.timestamp;
        this.metaSetCount = copy.metaSetCount;
        this.metaTimeString = ""+copy.metaTimeString;
    }

    public static String fixTime(long timeInSeconds, boolean hasHours) {
        if (hasHours) {
            // Example: 3725 seconds gives "01:02:05"; without hours the minutes are not wrapped,
            // giving "62:05".
            return String.format("%02d:%02d:%02d", timeInSeconds/3600, (timeInSeconds/60)%60, timeInSeconds%60);
        }
        return String.format("%02d:%02d", timeInSeconds/60, timeInSeconds%60);
    }

    public void addSet(Set set) {
        sets.add(set);
    }

    public void addSet(Set set, int position) {
        sets.add(position, set);
    }

    public Set getSet(int position) {
        return sets.get(position);
    }

    public int size() {
        return sets.size();
    }

    /**
     * Random actions contribute the total from their last prepare call, or -1 each if they were
     * never prepared.
     */
    public long getTotalTime() {
        long time = 0;
        for (Set set : sets) {
            time += set.getTotalTime();
        }
        return time;
    }

    public long getTotalTimeMin() {
        long time = 0;
        for (Set set : sets) {
            time += set.getTotalTimeMin();
        }
        return time;
    }

    public long getTotalTimeMax() {
        long time = 0;
        for (Set set : sets) {
            time += set.getTotalTimeMax();
        }
        return time;
    }

    /**
     * dst is an index into the list after removal: moving index 0 to 2 in [A,B,C] gives [B,C,A].
     */
    public void move(int src, int dst) {
        Set s = sets.remove(src);
        sets.add(dst, s);
    }

    public ArrayList<Set> getSets() {
        return sets;
    }

    public void remove(int position) {
        sets.remove(position);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        Set[] setsArray = new Set[sets.size()];
        for (int i = 0; i < sets.size(); i++) {
            setsArray[i] = sets.get(i);
        }
        dest.writeTypedArray(setsArray, 0);
        dest.writeInt(db_id);
        dest.writeLong(timestamp);
        dest.writeInt(metaSetCount);
        dest.writeString(metaTimeString);
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public Workout createFromParcel(Parcel in) {
            return new Workout(in);
        }

        public Workout[] newArray(int size) {
            return new Workout[size];
        }
    };

    public Workout(Parcel in) {
        name = in.readString();
        // Reads in writeToParcel's order, and each set rebuilds its actions by type.
        sets = in.createTypedArrayList(Set.CREATOR);
        db_id = in.readInt();
        timestamp = in.readLong();
        metaSetCount = in.readInt();
        metaTimeString = in.readString();
    }

    public void calculateMeta() {
        metaSetCount = sets.size();
        long min = getTotalTimeMin();
        long max = getTotalTimeMax();
        metaTimeString = Workout.fixTime(min, true) + (min == max ? "" : " - "+Workout.fixTime(max, true));
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getSummary(Context context) {
        // Empty when calculateMeta has not run (count -1) or when there are no sets.
        return metaSetCount > 0 ?
                metaSetCount+" "+context.getString(R.string.sets).toLowerCase()+", "+metaTimeString : "";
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
