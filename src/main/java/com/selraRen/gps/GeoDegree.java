package com.selraRen.gps;

import android.media.ExifInterface;

/**
 * Decimal latitude/longitude from the EXIF GPS tags of a photo (null when it has none).
 */
public class GeoDegree {

	private Float latitude;
	private Float longitude;

	public GeoDegree(ExifInterface exif) {
		String lat = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
		String latRef = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF);
		String lon = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
		String lonRef = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF);
		if (lat != null && latRef != null && lon != null && lonRef != null) {
			latitude = "N".equals(latRef) ? toDegree(lat) : -toDegree(lat);
			longitude = "E".equals(lonRef) ? toDegree(lon) : -toDegree(lon);
		}
	}

	/** "d/1,m/1,s/100" to degrees. */
	private static float toDegree(String dms) {
		String[] parts = dms.split(",", 3);
		return (float) (rational(parts[0]) + rational(parts[1]) / 60 + rational(parts[2]) / 3600);
	}

	private static double rational(String value) {
		String[] nd = value.trim().split("/", 2);
		return Double.parseDouble(nd[0]) / Double.parseDouble(nd[1]);
	}

	public Float getLatitude() {
		return latitude;
	}

	public Float getLongitude() {
		return longitude;
	}
}
