/*
 * Repeats a callback at a fixed pace by having the wrapping Runnable post itself again to its
 * Handler after each step.
 */
package com.evraro.qoriidrisalhasyimi;

import android.os.Handler;

/**
 * Runs a step over and over on the main thread while running is true. The owner posts task once
 * (after delay) and sets running; clearing running, or removing task from handler, ends it.
 */
public class BlinkController {
	final Handler handler = new Handler();
	final Runnable task;
	boolean running;
	/**
	 * Milliseconds from the end of one step to the next. It is read at each repost, so a change
	 * takes effect from the next step.
	 */
	long delay = 500L;

	public BlinkController(final Runnable step) {
		task = new Runnable() {
			@Override
			public void run() {
				step.run();
				// Checked after the step, so a task already posted when running is cleared still
				// runs the step once more.
				if (running) {
					handler.postDelayed(this, delay);
				}
			}
		};
	}
}
