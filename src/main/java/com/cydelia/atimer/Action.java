/*
 * Holds one timed step: a name, a color (-1 when unset) and a duration in seconds, which is edited
 * and shown as separate minutes and seconds.
 */
package com.cydelia.atimer;

public class Action {

	public String name = "";
	public int time;
	public int color = -1;

	public Action() {
	};

	public Action(String name, int color, int time) {
		this.name = name;
		this.color = color;
		this.time = time;
	}

	public Action copy() {
		Action action = new Action();
		action.name = name;
		action.color = color;
		action.time = time;
		return action;
	}

	public void setSeconds(int sec) {
		// Keeps the whole minutes and swaps the seconds, e.g. time 125 with sec 10 becomes 120 +
		// 10 = 130; the total is capped at 5999.
		time = time - (time % 60) + sec;
		if (time > 5999) {
			time = 5999;
		}
	}

	public void setMinutes(int min) {
		time = (time % 60) + min * 60;
	}

	public int getMinutes() {
		return time / 60;
	}

	public int getSeconds() {
		return time % 60;
	}

}
