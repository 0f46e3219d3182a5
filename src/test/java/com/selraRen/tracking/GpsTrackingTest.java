/*
 * Runs the live GPS tracking pieces the way Android would, inside Robolectric. Broadcasts schedule
 * the CLITE_TRACKER alarm, and firing it starts a tracker service. A simulated fix makes that
 * tracker start GPS_sync_Service, which posts the point to the test backend. The backend appends
 * each point as one JSON line to a log file. Shared preferences set in setUp supply the user, the
 * interval, the end hour and the mode. The shadow alarm and location managers stand in for the
 * system services.
 */
package com.selraRen.tracking;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.selraRen.TestSupport;
import com.selraRen.constant.Constants;
import com.selraRen.services.Check_update_service;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLocationManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Live GPS tracking (J33, J34): the CLITE_TRACKER alarm, the trackers, the GPS on/off events and the point sync. */
@RunWith(RobolectricTestRunner.class)
public class GpsTrackingTest {

	/**
	 * The backend appends one JSON object per received point to this file, and the assertions read
	 * it line by line.
	 */
	private static final File GPS_LOG = new File(TestSupport.BACKEND_RUNTIME, "gps.jsonl");

	private Application app;
	private SharedPreferences shared;
	private ShadowAlarmManager alarms;
	private ShadowLocationManager locations;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		TestSupport.startBackend();
		// Cleared first, so the first line read is this run's point and exists() reflects only
		// this run.
		GPS_LOG.delete(); // points of earlier runs
		locations = shadowOf((LocationManager) app.getSystemService(LocationManager.class));
		// The network provider is enabled and the main looper idled, so the provider change is
		// delivered before any test starts.
		locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true); // a phone with its location on
		shadowOf(Looper.getMainLooper()).idle();
		shared = app.getSharedPreferences("com.selraren", 0);
		// as LoginActivity, Check_update_service (the end of the day, so that the test runs at any hour) and
		// C_Lite_Application.Start_gps_tracking write them
		shared.edit().putString("USER_Interviewer_NAME", "int_007")
				.putInt("GPS_INTERVAL_IN_MIN", 15).putInt("END_TRACKING_TIME", 24).putBoolean("SERVICE_MODE_Google", true)
				.putBoolean("LIVE_TRACKING", true).commit();
		// Scheduled alarms are read through this shadow rather than firing on real time.
		alarms = shadowOf((AlarmManager) app.getSystemService(AlarmManager.class));
	}

	@Test
	public void trackerBroadcastSetsTheAlarmWhoseTicksSendTheUsersPosition() throws Exception {
		app.sendBroadcast(new Intent("CLITE_TRACKER")); // as Main_DashBoard sends it
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		// GPS_INTERVAL_IN_MIN of 15 gives 15 × 60 × 1000 = 900000 ms between ticks.
		assertEquals(15 * 60 * 1000L, alarm.getIntervalMs());
		assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());

		Intent tracker = tick(alarm);
		assertEquals(TrackerService.class.getName(), tracker.getComponent().getClassName());
		Intent sync = fix(TrackerService.class, tracker, LocationManager.NETWORK_PROVIDER, 28.6139, 77.209);
		// The tracker records when it took the fix; it must fall within the last minute.
		assertTrue(System.currentTimeMillis() - shared.getLong(Constants.LAST_TRACKED_GPS, 0) < 60000);
		TestSupport.runService(GPS_sync_Service.class, sync);

		JSONObject point = new JSONObject(Files.readAllLines(GPS_LOG.toPath()).get(0));
		assertEquals("int_007", point.getString("user_id"));
		assertEquals("28.6139,77.209", point.getString("lat_long"));
		// The point's track_id is the same time stamp that was saved as LAST_TRACKED_GPS.
		assertEquals(shared.getLong(Constants.LAST_TRACKED_GPS, 0), point.getLong("track_id"));
		assertEquals("https", TestSupport.lastScheme("/api/real-time-gps.php"));

		// the next tick within the interval asks for no new position
		assertNull(tick(alarm));
	}

	@Test
	public void pointsTakenOfflineAreKeptThenSentWithTheGpsOffEventAndCleared() throws Exception {
		app.sendBroadcast(new Intent("CLITE_TRACKER"));
		shadowOf(Looper.getMainLooper()).idle();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(ConnectivityManager.class);
		NetworkInfo online = cm.getActiveNetworkInfo();
		// The online network info is saved so it can be restored; null makes the device look
		// offline.
		shadowOf(cm).setActiveNetworkInfo(null);
		Intent sync = fix(TrackerService.class, tick(alarms.peekNextScheduledAlarm()), LocationManager.NETWORK_PROVIDER, 28.5, 77.1);
		TestSupport.runService(GPS_sync_Service.class, sync);
		// Offline, nothing reaches the server, and the point is kept in the local GPS table
		// instead.
		assertFalse(GPS_LOG.exists());
		List<GPS_Track_bean> kept = new GPS_DB_Handler(app).getAllGPS_data(0);
		assertEquals(1, kept.size());
		assertEquals("28.5,77.1", kept.get(0).getLat_long());

		// back online, the GPS is switched off: the event goes out with the kept point
		shadowOf(cm).setActiveNetworkInfo(online);
		// Turning the GPS provider off and broadcasting PROVIDERS_CHANGED_ACTION is what triggers
		// the offline event.
		locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		app.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		Intent offline = shadowOf(app).getNextStartedService();
		assertEquals(GPS_sync_Service.class.getName(), offline.getComponent().getClassName());
		TestSupport.runService(GPS_sync_Service.class, offline);

		List<String> sent = new ArrayList<>();
		for (String line : Files.readAllLines(GPS_LOG.toPath()))
			sent.add(new JSONObject(line).getString("lat_long") + " " + new JSONObject(line).getString("gps_status"));
		assertEquals(2, sent.size());
		// The GPS-off event itself carries 0.0,0.0 as its position.
		assertTrue(sent.toString(), sent.contains("0.0,0.0 GPS offline"));
		assertTrue(sent.toString(), sent.contains("28.5,77.1 "));
		// Once both lines reach the server, the kept points are removed from the local table.
		assertTrue(new GPS_DB_Handler(app).getAllGPS_data(0).isEmpty());
	}

	@Test
	public void pointIsKeptWhenTheServerFailsToTakeIt() throws Exception {
		app.sendBroadcast(new Intent("CLITE_TRACKER"));
		shadowOf(Looper.getMainLooper()).idle();
		// A directory at the log path prevents the backend from appending, so the upload fails.
		GPS_LOG.mkdirs(); // a folder stands where the server keeps the points: real-time-gps.php answers an error
		Intent sync = fix(TrackerService.class, tick(alarms.peekNextScheduledAlarm()), LocationManager.NETWORK_PROVIDER, 28.5, 77.1);
		TestSupport.runService(GPS_sync_Service.class, sync);
		// Removes that folder again so the log path is free.
		GPS_LOG.delete();
		List<GPS_Track_bean> kept = new GPS_DB_Handler(app).getAllGPS_data(0);
		assertEquals(1, kept.size());
		assertEquals("28.5,77.1", kept.get(0).getLat_long());
	}

	@Test
	public void gpsSwitchedOnIsRecordedByTheGpsTracker() throws Exception {
		locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		app.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		Intent tracker = shadowOf(app).getNextStartedService();
		assertEquals(TrackerService_Local_GPS.class.getName(), tracker.getComponent().getClassName());
		TestSupport.runService(GPS_sync_Service.class, fix(TrackerService_Local_GPS.class, tracker, LocationManager.GPS_PROVIDER, 28.7, 77.3));
		JSONObject point = new JSONObject(Files.readAllLines(GPS_LOG.toPath()).get(0));
		assertEquals("28.7,77.3", point.getString("lat_long"));
		assertEquals("GPS online", point.getString("gps_status"));
	}

	@Test
	public void ticksFollowTheServersModeAndEndTime() throws Exception {
		// Boot completion also schedules the tracking alarm, so this test starts it that way
		// instead of with CLITE_TRACKER.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();

		// the server's mode: not Google's, the GPS tracker
		shared.edit().putBoolean("SERVICE_MODE_Google", false).commit();
		// With SERVICE_MODE_Google false, a tick starts TrackerService_Local_GPS instead of
		// TrackerService.
		assertEquals(TrackerService_Local_GPS.class.getName(), tick(alarm).getComponent().getClassName());

		// after the server's end time (one already past at any hour) the tick stops the tracking
		shared.edit().putInt("END_TRACKING_TIME", -1).commit();
		// An end hour of -1 is already past at every hour from 0 to 23. The tick therefore starts
		// nothing, turns LIVE_TRACKING off and cancels the alarm.
		assertNull(tick(alarm));
		assertFalse(shared.getBoolean("LIVE_TRACKING", true));
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}

	@Test
	public void internetReceiverChecksForUpdatesWhenConnected() throws Exception {
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Check_update_service.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		// With no active network, the connectivity broadcast starts no update check.
		assertNull(shadowOf(app).getNextStartedService());
	}

	// ---- how Android runs them ----

	/** The alarm goes off: its broadcast reaches GPS_service_receiver; returns the service it starts, if any. */
	private Intent tick(ShadowAlarmManager.ScheduledAlarm alarm) throws Exception {
		// Drains services started earlier, so the value returned next is the one this tick
		// started, or null if it started none.
		while (shadowOf(app).getNextStartedService() != null)
			;
		// Fires the alarm's PendingIntent, as the system would when the interval elapses.
		alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(app).getNextStartedService();
	}

	/** Runs the tracker until the location manager gives it a fix; returns the GPS_sync_Service intent it sends. */
	private <T extends Service> Intent fix(Class<T> tracker, Intent intent, String provider, double lat, double lng) {
		// Creates the tracker and delivers one start command with flags 0 and start id 1, which
		// registers its location request.
		Robolectric.buildService(tracker, intent).create().startCommand(0, 1);
		Location location = new Location(provider);
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setTime(System.currentTimeMillis());
		// Delivers the fix to the tracker's listener; idling the looper runs the callback that
		// starts the sync service.
		locations.simulateLocation(location);
		shadowOf(Looper.getMainLooper()).idle();
		Intent sync = shadowOf(app).getNextStartedService();
		assertEquals(GPS_sync_Service.class.getName(), sync.getComponent().getClassName());
		return sync;
	}
}
