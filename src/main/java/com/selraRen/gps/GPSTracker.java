package com.selraRen.gps;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;

import com.selraRen.log.Log;

/**
 * Listens to the network and GPS providers from creation on; getLatitude()/getLongitude() give
 * the latest fix (0 while there is none).
 */
public class GPSTracker implements LocationListener {

	private static final long MIN_TIME = 1000;
	private static final float MIN_DISTANCE = 0;

	private final Context context;
	private LocationManager locationManager;
	private volatile Location location;
	private boolean canGetLocation = false;

	public GPSTracker(Context context) {
		this.context = context;
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		for (String provider : new String[]{LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER}) {
			try {
				if (locationManager.isProviderEnabled(provider)) {
					canGetLocation = true;
					locationManager.requestLocationUpdates(provider, MIN_TIME, MIN_DISTANCE, this);
					Location last = locationManager.getLastKnownLocation(provider);
					if (last != null)
						location = last;
				}
			} catch (Exception ex) {
				Log.e("GPSTracker", provider + " : " + ex.getMessage());
			}
		}
	}

	/** Whether the GPS provider is switched on. */
	public boolean isProviderEnabled() {
		return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	/** Whether any location provider could be listened to. */
	public boolean canGetLocation() {
		return canGetLocation;
	}

	public Location getLocation() {
		return location;
	}

	public double getLatitude() {
		Location l = location;
		return l == null ? 0 : l.getLatitude();
	}

	public double getLongitude() {
		Location l = location;
		return l == null ? 0 : l.getLongitude();
	}

	public void showSettingsAlert() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
		alertDialog.setTitle("GPS settings");
		alertDialog.setMessage("GPS is not enabled. Do you want to go to settings menu?");
		alertDialog.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
			}
		});
		alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		alertDialog.show();
	}

	@Override
	public void onLocationChanged(Location location) {
		this.location = location;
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
}
