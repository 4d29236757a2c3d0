package com.seldezo.client.core;

import app.location.LocationFix;

/**
 * Told of each location fix that a LocationTracker reports.
 */
public interface LocationObserver {
	void onLocationReported(LocationFix fix);
}
