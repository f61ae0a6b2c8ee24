/*
 * Hands out one shared tracker instance whose activity start and stop calls have empty bodies.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;

/**
 * Stand-in for the analytics library's EasyTracker, which can't be had here: the app calls it
 * when each screen starts and stops, and it records nothing.
 */
public class EasyTracker {

	private static final EasyTracker INSTANCE = new EasyTracker();

	public static EasyTracker getInstance() {
		return INSTANCE;
	}

	public void activityStart(Activity activity) {
	}

	public void activityStop(Activity activity) {
	}
}
