package com.selraRen.tracking;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.selraRen.constant.Constants;
import com.selraRen.log.Log;

/**
 * Takes one location fix (network, else GPS), stamps Constants.LAST_TRACKED_GPS and hands
 * the point as a GPS_Track_bean to GPS_sync_Service (sent, or kept in GPS_DB_Handler when
 * offline), then stops. Without a fix in FIX_TIMEOUT the last known location is used.
 */
public class TrackerService extends Service implements LocationListener {

	private static final String TAG = "TrackerService";
	private static final long FIX_TIMEOUT = 60 * 1000;

	private LocationManager locationManager;
	private Handler handler;
	private String status = "";
	private boolean waiting = false;

	private final Runnable timeout = new Runnable() {
		@Override
		public void run() {
			Location last = null;
			try {
				last = locationManager.getLastKnownLocation(provider(locationManager));
			} catch (Exception ex) {
				Log.e(TAG, "last known " + ex.getMessage());
			}
			if (last != null)
				onLocationChanged(last);
			else {
				Log.e(TAG, "no location found");
				finish();
			}
		}
	};

	/** The provider to ask for a fix: network when it is on, else GPS. */
	protected String provider(LocationManager manager) {
		if (manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
			return LocationManager.NETWORK_PROVIDER;
		return LocationManager.GPS_PROVIDER;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && intent.getStringExtra("status") != null)
			status = intent.getStringExtra("status");
		if (waiting)
			return START_NOT_STICKY;
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		handler = new Handler(Looper.getMainLooper());
		try {
			waiting = true;
			locationManager.requestLocationUpdates(provider(locationManager), 0, 0, this, Looper.getMainLooper());
			handler.postDelayed(timeout, FIX_TIMEOUT);
		} catch (Exception ex) {
			Log.e(TAG, "requestLocationUpdates " + ex.getMessage());
			handler.post(timeout);
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onLocationChanged(Location location) {
		if (!waiting)
			return;
		SharedPreferences shared = getSharedPreferences("com.selraren", Context.MODE_PRIVATE);
		long now = System.currentTimeMillis();
		shared.edit().putLong(Constants.LAST_TRACKED_GPS, now).commit();

		GPS_Track_bean tracker_bean = new GPS_Track_bean(shared.getString("USER_Interviewer_NAME", "user_id"),
				location.getLatitude() + "," + location.getLongitude(), status, now);
		Log.e(TAG, "track_GPS " + tracker_bean);

		Intent intent = new Intent(this, GPS_sync_Service.class);
		Bundle bundle = new Bundle();
		bundle.putParcelable("gps", tracker_bean);
		intent.putExtras(bundle);
		startService(intent);
		finish();
	}

	private void finish() {
		stopListening();
		stopSelf();
	}

	private void stopListening() {
		waiting = false;
		handler.removeCallbacks(timeout);
		try {
			locationManager.removeUpdates(this);
		} catch (Exception ex) {
			Log.e(TAG, "removeUpdates " + ex.getMessage());
		}
	}

	@Override
	public void onDestroy() {
		if (waiting)
			stopListening();
		super.onDestroy();
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
