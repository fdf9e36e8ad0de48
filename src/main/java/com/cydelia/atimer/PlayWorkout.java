/*
 * Runs a workout one tick at a time, tracking the current set, action index and round together
 * with three countdowns: the whole workout, the current set and the current action. Each tick()
 * lowers all three, and when the action countdown drops below zero it moves on through nextAction,
 * which can roll over into nextRound and then nextSet. Along the way it records the kind of change
 * in notify, and observers then receive that code. setupSounds must run before tick, pause,
 * destroy or getAlarmLength, because these use the sound field. onDoneSkipping moves to a chosen
 * position and recomputes the countdowns for it.
 */
package com.cydelia.atimer;

import android.content.Context;

import java.util.ArrayList;

public class PlayWorkout extends Workout {
	/**
	 * Event code of the last tick, one of the constants below, read back by getType and
	 * getAlarmLength.
	 */
	private int notify;
	public static final int PAUSE = 0;
	public static final int TICK = 1;
	public static final int ACTION = 2;
	public static final int ROUND = 3;
	public static final int SET = 4;
	public static final int DONE = 5;

	private long totalTimeLeft;
	
	private long setTimeLeft;
	private long actionTimeLeft;
	public boolean pause;
	public int action;
	public int set;
	public int round;
	
	
	private Sound sound;
	
	/**
	 * The total is the sum of every set's getTotalTime. With an empty set list the position fields
	 * keep their defaults, so round stays 0.
	 */
	public PlayWorkout(Workout workout){
		name = workout.getName();
		sets = workout.getSets();
		setNames = workout.setNames;
		
		totalTimeLeft = 0;
		for(Set i:sets){
			totalTimeLeft = totalTimeLeft + i.getTotalTime();
		}
		
		if(sets.size()!=0){			
			setTimeLeft = sets.get(0).getTotalTime();
			actionTimeLeft = sets.get(0).getPlayActionTime(0);
			pause = false;
			action = 0;
			set = 0;
			round = 1;
		}
	}
	
	/**
	 * An action past the end wraps to action 0 of the next round, and a round past the last wraps
	 * to round 1 of the next set. If that runs past the last set, observers get DONE as a String,
	 * whereas tick passes an int.
	 */
	public synchronized void onDoneSkipping(Workout workout, int set, int action, int round){
		name = workout.getName();
		sets = workout.getSets();
		if(sets.size()!=0 && set < sets.size()){
			setNames = workout.setNames;
			pause = false;
			if(action >= sets.get(set).getActionSize()){
				action = 0;
				round++;
			}
			if(round > sets.get(set).getRounds()){
				round = 1;
				set++;
			}
			this.action = action;
			this.round = round;
			this.set = set;
			if(set >= sets.size()){
				setChanged();
				notifyObservers(String.valueOf(DONE));
				return;
			}
			
			// Remaining time of the following sets plus what is left of the current one
			totalTimeLeft = 0;
			for(int i = set+1; i < sets.size(); i++){
				totalTimeLeft = totalTimeLeft + sets.get(i).getTotalTime();
			}
			setTimeLeft = sets.get(set).getTotalTime();
			// Splits the set time evenly by rounds and keeps the share of the current and later
			// rounds, e.g. 300 over 3 rounds at round 2 gives 100 * 2 = 200; integer division
			// drops any remainder.
			setTimeLeft = setTimeLeft / sets.get(set).getRounds();
			setTimeLeft = setTimeLeft * (sets.get(set).getRounds() - round + 1);
			// Removes the play time of the actions already done in the current round.
			for(int i = 0; i < action; i++){
				setTimeLeft = setTimeLeft - sets.get(set).getPlayActionTime(i);
			}
			totalTimeLeft = totalTimeLeft + setTimeLeft;
			actionTimeLeft = sets.get(set).getActionTime(action);
		}
	}
	
	/**
	 * Wraps one Set as a workout with an empty name, with the set's own name as its only set name.
	 */
	public PlayWorkout(Set singleSet){
		name = "";
		sets = new ArrayList<Set>();
		sets.add(singleSet);
		setNames = new ArrayList<String>();
		setNames.add(singleSet.getName());
		
		totalTimeLeft = 0;
		for(Set i:sets){
			totalTimeLeft = totalTimeLeft + i.getTotalTime();
		}
		
		if(sets.size()!=0){			
			setTimeLeft = sets.get(0).getTotalTime();
			actionTimeLeft = sets.get(0).getPlayActionTime(0);
			pause = false;
			action = 0;
			set = 0;
			round = 1;
		}
	}
	
	public synchronized Set getCurrentSet(){
		// An index equal to the set count marks the end of the workout, as set by endOfTheLine or
		// by nextSet.
		if(sets.isEmpty() || set == sets.size()){
			return null;
		}else{			
			return sets.get(set);
		}
	}
	
	public synchronized void endOfTheLine(){
		set = sets.size();
	}
	
	public synchronized long getActionTimeLeft() {
		return actionTimeLeft;
	}
	
	public synchronized String getCurrentRound() {
		return String.valueOf(round);
	}
	
	public synchronized long getSetTimeLeft() {
		return setTimeLeft;
	}
	
	public synchronized long getTotalTimeLeft() {
		return totalTimeLeft;
	}
	
	public void notifyPause(){
		setChanged();
		notifyObservers(PAUSE);
	}
	
	/**
	 * At zero total time it only reports DONE, plays the final alarm and vibrates, with no further
	 * countdown. Otherwise at most one of the three sound branches runs, so advancing to a new
	 * action suppresses the tick sound for that tick.
	 */
	public synchronized void tick(){
		notify = TICK;
		if(totalTimeLeft == 0){
			setChanged();
			notify = DONE;
			notifyObservers(DONE);
			sound.startAlarm(null, 0, null, true);
			sound.vibrate(Sound.lastVibrate);
		}else{
			totalTimeLeft = totalTimeLeft - 1;
			setTimeLeft = setTimeLeft - 1;
			actionTimeLeft = actionTimeLeft - 1;
			
			if(actionTimeLeft < 0){
				nextAction();
			}else if(actionTimeLeft == sound.ttsActionTime && sound.ttsAction && sound.ttsOn){
				sound.startUpcomingAlarm(upcomingAction());
			}else if(actionTimeLeft < sound.getNbrOfTicks()){
				sound.tick((int)actionTimeLeft);
			}
			setChanged();
			notifyObservers(notify);
		}
		
		
	}

	/**
	 * Returns null only after the last action of the last round of the last set.
	 */
	private String upcomingAction() {
		if(action+1 == sets.get(set).getActionSize()){
			if(round == sets.get(set).getRounds()){
				if(sets.size() == set+1){
					return null;
				}else{
					return sets.get(set+1).getActionName(0);
				}
			}else{
				return sets.get(set).getActionName(0);	
			}
		}else{
			return sets.get(set).getActionName(action+1);	
		}
	}
	
	public synchronized int getActionId() {
		return action;
	}
	
	public synchronized int getSetId() {
		return set;
	}
	
	public synchronized int getRound() {
		return round;
	}

	/**
	 * Speaks the set's name when its single action has an empty name. The round number is passed
	 * as 0 for later actions unless ttsRound2 is set, and the set name is included only at action
	 * 0 of round 1.
	 */
	private void nextAction(){
		action++;
		notify = ACTION;
		sound.vibrate(Sound.vibrate);
		if(action == sets.get(set).getActionSize()){
			action = 0;
			nextRound();
		}
		Set temp = sets.get(set);
		//Need to check if txt is empty because of setup set
		if(temp.getActionName(0).equals("") && temp.getActionSize() == 1){
			sound.startAlarm(temp.getName(), (!sound.ttsRound2 && action != 0) ? 0 : round, (action == 0 && round == 1) ? temp.getName() : null, false);
		}else{
			sound.startAlarm(sets.get(set).getActionName(action), (!sound.ttsRound2 && action != 0) ? 0 : round, (action == 0 && round == 1) ? temp.getName() : null, false);
		}
		// Minus one because the tick that caused the advance counts as the first unit, e.g. a play
		// time of 30 leaves 29.
		actionTimeLeft = sets.get(set).getPlayActionTime(action) - 1;
	}
	
	private void nextRound() {
		round = round + 1;
		notify = ROUND;
		if(round > sets.get(set).getRounds()){
			round = 1;
			nextSet();


		}

	}
	
	/**
	 * Moving past the last set only marks DONE; otherwise the set countdown reloads minus one, as
	 * for actions.
	 */
	public synchronized void nextSet() {

		set = set + 1;
		
		if(set >= sets.size()){
			notify = DONE;
		}else{			
			setTimeLeft = sets.get(set).getTotalTime() - 1;
			notify = SET;
		}
	}
	
	public ArrayList<String> getActionNames(){
		return sets.get(set).getActionNames();
	}
	
	public synchronized int getType() {
		return notify;
	}

	public synchronized void setIdminusOne() {
		set -= 1;
	}
	
	public void pause(){
		sound.stopAlarm();
	}
	
	public void destroy(){
		sound.destroySound();
	}


	/**
	 * Returns 0 when TTS is on or the stored length is 200 or more. A stored 0 is replaced by 5
	 * and written back into sound.
	 */
	public int getAlarmLength() {
		if(sound.ttsOn){
			return 0;
		}else{
			if(notify == DONE){
				if(sound.lastAlarmLength < 200){
					if(sound.lastAlarmLength == 0)sound.lastAlarmLength = 5;
					return sound.lastAlarmLength;
				}else{
					return 0;
				}
			}else{
				if(sound.alarmLength < 200){
					if(sound.alarmLength == 0)sound.alarmLength = 5;
					return sound.alarmLength;
				}else{
					return 0;
				}
			}
		}
	}
	public void setupSounds(Context context) {
		sound = new Sound(context);
	}

	/**
	 * Throws once the workout is past its last set, since getCurrentSet then returns null.
	 */
	public int getCurrentColor() {
		return getCurrentSet().getActionColor(action);
	}


}
