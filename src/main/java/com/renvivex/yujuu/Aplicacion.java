package com.renvivex.yujuu;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

/**
 * One analytics Tracker per TrackerName, made on first request and kept.
 */
public class Aplicacion extends Application {
	// Placeholder property id: no real analytics account is named here.
	static final String PROPERTY_ID = "UA-00000000-0";

	public enum TrackerName {
		APP_TRACKER
	}

	HashMap<TrackerName, Tracker> trackers = new HashMap<TrackerName, Tracker>();

	/**
	 * Synchronized so that two callers asking for the same name at once never build two trackers.
	 * Later calls get the stored one.
	 */
	public synchronized Tracker getTracker(TrackerName nombre) {
		if (!trackers.containsKey(nombre))
			trackers.put(nombre, GoogleAnalytics.getInstance(this).newTracker(PROPERTY_ID));
		return trackers.get(nombre);
	}
}
