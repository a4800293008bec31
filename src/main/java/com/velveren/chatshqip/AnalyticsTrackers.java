/*
 * Keeps one process-wide instance, created by initialize and returned by getInstance, that builds
 * a Tracker for a Target on its first request and then returns the cached one.
 */
package com.velveren.chatshqip;

import android.content.Context;

import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Map;

/**
 * Mban tracker-at e analitikes, nje per cdo Target.
 */
public final class AnalyticsTrackers {

	public enum Target {
		APP
	}

	private static AnalyticsTrackers instance;

	private final Context context;
	private final Map<Target, Tracker> trackers = new HashMap<>();

	private AnalyticsTrackers(Context context) {
		// Holding the application context keeps no activity alive through the static instance.
		this.context = context.getApplicationContext();
	}

	public static synchronized void initialize(Context context) {
		instance = new AnalyticsTrackers(context);
	}

	/**
	 * Null until initialize has run; a second initialize replaces the instance and its cached
	 * trackers.
	 */
	public static synchronized AnalyticsTrackers getInstance() {
		return instance;
	}

	public synchronized Tracker get(Target target) {
		if (!trackers.containsKey(target)) {
			trackers.put(target, new Tracker(context));
		}
		return trackers.get(target);
	}
}
