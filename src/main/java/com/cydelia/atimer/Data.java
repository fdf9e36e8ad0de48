/*
 * Keeps a single shared, observable copy of the set and workout lists, loaded from the database at
 * first use, along with the sort-by-name preference, a license state and the workout being played.
 * Most list changes put the item at the front and then notify observers, so views can refresh.
 * Lookups find items by exact name with linear scans. Whatever Context reaches getInstance first
 * builds the instance, and later Contexts are ignored.
 */
package com.cydelia.atimer;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.cydelia.atimer.timer.PlayWorkout;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

public class Data extends Observable {
	
	public static final int LICENSED = 1;
	public static final int NOT_LICENSED = 2;
	public static final int PENDING = 3;
	public static final int FREE = 4;
	
	private static Data instance;
	private int licensed;
	private boolean sortByName;
	public List<Set> sets;
	public List<Workout> workouts;
	SharedPreferences.Editor edit;
	public PlayWorkout pWorkout;
	public Set pickSet;
	
	public Workout currentWorkout;
	public Workout originalWorkout;
	public long totalTime;
	
	/**
	 * Loads only names and row ids, not actions, through a short-lived adapter that is opened and
	 * closed around the two reads.
	 */
	private Data(Context ctx) {
		DatabaseAdapter dbAdapter = new DatabaseAdapter(ctx);
	    dbAdapter.open();
		sets = dbAdapter.fetchSetNames();
		workouts = dbAdapter.fetchWorkoutNames();
		dbAdapter.close();
		setPrefs(ctx);
		licenseCheck(ctx);
	}

	/**
	 * Compares the signatures of two packages. If the second package is unknown the state is FREE
	 * (4). Any result other than a match gives NOT_LICENSED, and a match gives LICENSED. The
	 * stored field and the return value use the same codes.
	 */
	public int licenseCheck(Context context) {
		int ret = 4;
		int sigCheck = context.getPackageManager().checkSignatures(
				"com.cydelia.atimer", "com.cydelia.atimer.license");
		if (sigCheck == PackageManager.SIGNATURE_UNKNOWN_PACKAGE) {
			licensed = 4;
		} else if (sigCheck != PackageManager.SIGNATURE_MATCH) {
			licensed = 2;
			ret = NOT_LICENSED;
		} else {
			licensed = 1;
			ret = LICENSED;
		}
		return ret;
	}

	public void setSetsAndWorkouts(List<Set> s, List<Workout> w) {
		sets = s;
		workouts = w;
	}

	/**
	 * Synchronized, so two threads can't build two instances.
	 */
	public synchronized static Data getInstance(Context ctx) {
		if (instance == null) {
			instance = new Data(ctx);
		}
		return instance;
	}

	public int getLicensed() {
		return licensed;
	}
	
	public synchronized void setLicensed(int lic){
		licensed = lic;
	}
	
	private void setPrefs(Context ctx) {		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		sortByName = prefs.getBoolean("sort_by_name", true);
		// The editor is kept for flipSort, so each flip only needs to commit.
		edit = prefs.edit();
	}
	
	public boolean getSort() {
		return sortByName;
	}
	
	public synchronized void flipSort() {
		sortByName = !sortByName;
		edit.putBoolean("sort_by_name", sortByName);
		// commit writes synchronously, so the preference is on disk before this returns.
		edit.commit();
	}

	@Override
	public String toString() {
		return workouts.toString();
	}
	
	public void add(Set set) {
		// New sets go to index 0, so the newest item is shown first.
		sets.add(0, set);
		setChanged();
		notifyObservers();
	}

	public void add(Workout workout) {
		workouts.add(0, workout);
		setChanged();
		notifyObservers();
	}

	public void set(int i, Set set) {
		// Removes the old entry at i and puts the new one at the front, so an edited item moves to
		// the top; i must be a valid index.
		sets.remove(i);
		sets.add(0, set);
		setChanged();
		notifyObservers();
	}

	public void set(int i, Workout workout) {
		workouts.remove(i);
		workouts.add(0, workout);
		setChanged();
		notifyObservers();
	}

	public synchronized Set getSet(String setName) {
		int index = indexOf(setName, true);
		// Returns null when no set has this exact name.
		return index == -1 ? null : sets.get(index);
	}

	public synchronized Workout getWorkout(String workoutName) {
		// A null name yields a fresh empty Workout. An unknown name gives index -1, which makes
		// the list lookup throw.
		return workoutName == null ? (new Workout()) : workouts.get(indexOf(
				workoutName, false));
	}

	public synchronized String getName(int pos, boolean set) {
		return set ? (sets.get(pos)).name : (workouts.get(pos)).getName();
	}

	/**
	 * Returns the first exact, case-sensitive match in the list chosen by the flag, or -1 when
	 * there is none.
	 */
	public int indexOf(String string, boolean set) {
		if (set) {
			for (int i = 0; i < sets.size(); i++) {
				if (sets.get(i).name.equals(string)) {
					return i;
				}
			}
		} else {
			for (int i = 0; i < workouts.size(); i++) {
				if (workouts.get(i).getName().equals(string)) {
					return i;
				}
			}
		}
		return -1;
	}
	
	public void remove(String str, boolean set) {
		if (set) {
			removeS(str);
		} else {
			removeW(str);
		}
	}

	/**
	 * The name must exist, because -1 passed to remove throws before observers are notified.
	 */
	public Set removeS(String name) {
		Set r = sets.remove(indexOf(name, true));
		setChanged();
		notifyObservers();
		return r;
	}

	public Workout removeW(String name) {
		Workout r = workouts.remove(indexOf(name, false));
		setChanged();
		notifyObservers();
		return r;
	}

	/**
	 * A null workout searches the global set list. With ignoreOne true, the first match is
	 * skipped, so the result is true only for a second copy: names [A, B, A] with A give true, [A,
	 * B] give false.
	 */
	public boolean usedContainsSet(Workout workout, String setName, boolean ignoreOne) {
		return listContains(workout == null ? sets : workout.getSets(), setName, ignoreOne);
	}

	private boolean listContains(List<Set> list, String name, boolean freepass) {
		for (Set s : list) {
			if (s.name.equals(name)) {
				if (freepass) {
					freepass = false;
				} else {
					return true;
				}
			}
		}
		return false;
	}

	public boolean usedContainsWorkout(String workoutName) {
		for (Workout w : workouts) {
			if (w.getName().equals(workoutName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns a new list of names in the same order as the backing list.
	 */
	public ArrayList<String> getNames(boolean set) {
		ArrayList<String> temp = new ArrayList<String>();
		if (set) {
			for (Set s : sets) {
				temp.add(s.name);
			}
		} else {
			for (Workout s : workouts) {
				temp.add(s.getName());
			}
		}
		return temp;
	}

	public List<Set> getSets() {
		return sets;
	}

	public int getSize(boolean set) {
		return set ? sets.size() : workouts.size();
	}

	public Workout getCurrentWorkout() {
		return currentWorkout;
	}

	public synchronized void setWorkout(PlayWorkout workout) {
		pWorkout = workout;
	}

	public synchronized PlayWorkout getWorkout() {
		return pWorkout;
	}
	
}
