/*
 * Keeps a named workout as an ordered list of Set objects and a parallel list of their names.
 * addSet, move and remove update both lists, so index i means the same set in each. Total time is
 * summed over the Sets, and fixTime formats seconds as a clock string.
 */
package com.cydelia.atimer;

import java.util.ArrayList;

public class Workout {
    public String name;
    public ArrayList<Set> sets;
    public ArrayList<String> setNames;
    public int db_id;

    public Workout() {
        sets = new ArrayList<>();
        setNames = new ArrayList<>();
        name = "";
    }

    public Workout(String name) {
        this.name = name;
        this.sets = new ArrayList<>();
        this.setNames = new ArrayList<>();
    }
    /**
     * Copies into fresh lists, so reordering the copy leaves the source alone, though both share
     * the same Set objects.
     */
    public Workout(Workout wo) {
        sets = new ArrayList<>();
        setNames = new ArrayList<>();
        this.name = wo.getName();
        this.sets.addAll(wo.getSets());
        this.setNames.addAll(wo.getSetNames());
    }

    /**
     * 3725 seconds gives "01:02:05" with forceHours, else "62:05", since minutes are not wrapped.
     */
    public static String fixTime(long totalTimeLeft, boolean forceHours) {
        if (forceHours) {
            return String.format("%02d:%02d:%02d",
                    totalTimeLeft / 3600,
                    (totalTimeLeft / 60) % 60,
                    totalTimeLeft % 60);
        } else {
            return String.format("%02d:%02d",
                    totalTimeLeft / 60,
                    totalTimeLeft % 60);
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean addSet(Set set) {
        sets.add(set);
        setNames.add(set.name);
        return true;
    }

    public boolean addSet(Set set, int id) {
        sets.add(id, set);
        setNames.add(id, set.name);
        return true;
    }

    public Set getSet(int pos) {
        return sets.get(pos);
    }

    public int size() {
        return sets.size();
    }
    public long getTotalTime() {
        long time = 0;
        for (Set s : sets)
            time += s.getTotalTime();
        return time;
    }

    /**
     * to indexes the list after removal: on [A, B, C], move(0, 2) gives [B, C, A].
     */
    public void move(int from, int to) {
        String name = setNames.remove(from);
        Set set = sets.remove(from);
        sets.add(to, set);
        setNames.add(to, name);
    }
    /**
     * Live list; editing it directly skips setNames and breaks the pairing.
     */
    public  ArrayList<Set> getSets() {
        return sets;
    }
    public void remove(int which) {
        sets.remove(which);
        setNames.remove(which);
    }

    public ArrayList<String> getSetNames() {
        return setNames;
    }
}
