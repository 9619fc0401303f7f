/*
 * Reads a task id from its launch intent and runs that task through Scheduler when the id names a
 * saved task. Otherwise it logs the problem, and in every case it finishes inside onCreate.
 */
package com.dalnovik.scheduler;

import android.app.Activity;
import android.os.Bundle;

import fr.obrinor.jdcaptcha.Log;

/**
 * Started by a scheduled-task launcher shortcut: runs the actions of the task whose id the "id"
 * extra holds (as text), as "execute" in the task list does, then finishes without a screen of
 * its own.
 */
public class SchedulerExecute extends Activity {
	public static final String EXTRA_ID = "id";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A missing extra gives null, and parseInt then throws NumberFormatException, which is
		// logged below.
		String extra = getIntent().getStringExtra(EXTRA_ID);
		try {
			int id = Integer.parseInt(extra);
			// The application context outlives this activity, which finishes before the actions
			// have run in the background.
			Scheduler scheduler = new Scheduler(getApplicationContext(), id);
			// An unknown id gives a new, empty task (id 0): the task was deleted since the
			// shortcut was made.
			if (id != 0 && scheduler.getID() == id) {
				scheduler.execute();
			} else {
				Log.e("No scheduled task with id " + extra);
			}
		} catch (NumberFormatException e) {
			Log.e("Invalid scheduled task id: " + extra, e);
		}

		// Every path reaches this line, so the activity never stays on screen.
		finish();
	}
}
