package com.selraRen.camera;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.selraRen.log.Log;

import java.io.File;

/**
 * Takes one photo with the phone's camera app into the file named by the "path" extra, then
 * finishes. The photo is geotagged in its EXIF data with the "LOCATION" given (QC form), or else
 * with the phone's last known fix (survey photos), when there is one. The callers look for the
 * file when they resume.
 */
public class CameraActivity extends Activity {

	private static final int ACTION_REQUEST_CAMERA = 1;
	private String path;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		path = getIntent().getStringExtra("path");
		Log.i("CameraActivity", getIntent().getStringExtra("SURVEY_ID") + " / " + getIntent().getStringExtra("RESPID") + " -> " + path);
		// After a recreation the camera is already open.
		if (savedInstanceState != null)
			return;

		File file = new File(path);
		file.getParentFile().mkdirs();
		Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		capture.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
		startActivityForResult(capture, ACTION_REQUEST_CAMERA);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Location location = getIntent().getParcelableExtra("LOCATION");
		LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
		for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER})
			if (location == null && manager.isProviderEnabled(provider))
				location = manager.getLastKnownLocation(provider);
		if (requestCode == ACTION_REQUEST_CAMERA && resultCode == RESULT_OK && location != null) {
			try {
				ExifInterface exif = new ExifInterface(path);
				exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, toDMS(location.getLatitude()));
				exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, location.getLatitude() < 0 ? "S" : "N");
				exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, toDMS(location.getLongitude()));
				exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, location.getLongitude() < 0 ? "W" : "E");
				exif.saveAttributes();
			} catch (Exception ex) {
				Log.e("CameraActivity geotag", "" + ex.getMessage());
			}
		}
		finish();
	}

	/**
	 * Degrees as the EXIF rationals "d/1,m/1,s/1000", e.g. 28.5 gives "28/1,30/1,0/1000".
	 */
	private static String toDMS(double degrees) {
		degrees = Math.abs(degrees);
		int d = (int) degrees;
		double minutes = (degrees - d) * 60;
		int m = (int) minutes;
		return d + "/1," + m + "/1," + Math.round((minutes - m) * 60000) + "/1000";
	}
}
