package com.selraRen.tracking;

import android.location.LocationManager;

/**
 * TrackerService that asks the GPS provider only. Extra "status" (e.g. "GPS online") is
 * recorded with the point.
 */
public class TrackerService_Local_GPS extends TrackerService {

	@Override
	protected String provider(LocationManager manager) {
		return LocationManager.GPS_PROVIDER;
	}
}
