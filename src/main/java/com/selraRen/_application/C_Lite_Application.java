/*
 * Sets up the process on start and gives the rest of the app one shared object to call. onCreate
 * stores the instance returned by getInstance, starts Firebase with the built-in options unless an
 * app is already registered, and installs a crash handler once per process. The other methods work
 * on the private preferences file "com.selraren", on the alarm broadcast that drives tracking, on
 * one ongoing notification and on the app's private data folders. Cancelling tracking rebuilds the
 * same PendingIntent so that it finds the alarm.
 */
package com.selraRen._application;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.selraRen.R;
import com.selraRen.SplashActivity;
import com.selraRen.log.Log;
import com.selraRen.tracking.TrackerService;
import com.selraRen.tracking.TrackerService_Local_GPS;
import com.selraRen.util.C_Lite_utillity;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * The app: attendance marks (prefs IN / OUT), the live-tracking switch (pref LIVE_TRACKING and
 * the "GPS_service_receiver" alarm), the background notification, logout clean-up and the
 * crash restart of SplashActivity with extra "error".
 */
public class C_Lite_Application extends Application {

	private static final String TAG = "C_Lite_Application";
	// Firebase project of this build (values of google-services.json)
	private static final String FIREBASE_APP_ID = "1:100000000000:android:0000000000000000";
	private static final String FIREBASE_API_KEY = "AClite-local-placeholder-key-0000000000";
	private static final String FIREBASE_PROJECT_ID = "c-lite-local";
	private static final String FIREBASE_SENDER_ID = "100000000000";

	private static final int TRACKING_ALARM_ID = 69; // as StartupReceiver
	private static final int NOTIFICATION_ID = 2001;
	private static final String CHANNEL_ID = "c_lite_background";

	/**
	 * Set in onCreate, so getInstance and the crash handler return null until the first
	 * Application.onCreate of the process has run.
	 */
	private static C_Lite_Application instance;
	private static Thread.UncaughtExceptionHandler defaultHandler;
	private static boolean crashHandlerSet;

	public static C_Lite_Application getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;

		// initializeApp throws when the default app already exists, so the check skips it if
		// Firebase was set up before onCreate.
		if (FirebaseApp.getApps(this).isEmpty()) {
			FirebaseApp.initializeApp(this, new FirebaseOptions.Builder()
					.setApplicationId(FIREBASE_APP_ID)
					.setApiKey(FIREBASE_API_KEY)
					.setProjectId(FIREBASE_PROJECT_ID)
					.setGcmSenderId(FIREBASE_SENDER_ID)
					.build());
		}

		if (crashHandlerSet)
			return; // the crash handler is set once per process
		crashHandlerSet = true;
		// Saved before it is replaced, so that after the restart intent is sent the crash still
		// reaches the platform's usual handling.
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				StringWriter trace = new StringWriter();
				ex.printStackTrace(new PrintWriter(trace));
				Intent intent = new Intent(instance, SplashActivity.class);
				intent.putExtra("error", trace.toString());
				// NEW_TASK is needed to start an activity from an Application context, and
				// CLEAR_TASK drops the crashed task's activities so the splash starts a fresh
				// stack.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				instance.startActivity(intent);
				if (defaultHandler != null)
					defaultHandler.uncaughtException(thread, ex);
			}
		});
	}

	/**
	 * All preference methods use this one private file, so IN, OUT and LIVE_TRACKING are read and
	 * written in the same place.
	 */
	private SharedPreferences prefs() {
		return getSharedPreferences("com.selraren", Context.MODE_PRIVATE);
	}

	/** Forgets attendance marks that are not from today. */
	public void reset_attendance() {
		SharedPreferences shared = prefs();
		SharedPreferences.Editor editor = shared.edit();
		// A missing key is read as 0 and goes through the same IsToday check; a mark stays only
		// when IsToday accepts its time.
		if (!C_Lite_utillity.IsToday(shared.getLong("IN", 0)))
			editor.remove("IN");
		if (!C_Lite_utillity.IsToday(shared.getLong("OUT", 0)))
			editor.remove("OUT");
		// commit writes synchronously, so a read made right after sees the removals.
		editor.commit();
	}

	public void attendance_in() {
		prefs().edit().putLong("IN", System.currentTimeMillis()).commit();
	}

	public void attendance_out() {
		prefs().edit().putLong("OUT", System.currentTimeMillis()).commit();
	}

	/** Switches live tracking on: CLITE_TRACKER, as the dashboard sends it, makes StartupReceiver set its alarm. */
	public void Start_gps_tracking() {
		// Committed before the broadcast, so a receiver that reads LIVE_TRACKING already sees
		// true.
		prefs().edit().putBoolean("LIVE_TRACKING", true).commit();
		sendBroadcast(new Intent("CLITE_TRACKER"));
		Log.e(TAG, "GPS tracking started");
	}

	public void Cancel_gps_tracking() {
		prefs().edit().putBoolean("LIVE_TRACKING", false).commit();
		PendingIntent pending = trackingIntent();
		((AlarmManager) getSystemService(Context.ALARM_SERVICE)).cancel(pending);
		// After AlarmManager drops the alarm, this also invalidates the PendingIntent itself.
		pending.cancel();
		// Both services are stopped because either one may be running; stopping a service that is
		// not started does nothing.
		stopService(new Intent(this, TrackerService.class));
		stopService(new Intent(this, TrackerService_Local_GPS.class));
		Log.e(TAG, "GPS tracking cancelled");
	}

	private PendingIntent trackingIntent() {
		Intent intent = new Intent();
		intent.setAction("GPS_service_receiver");
		// StartupReceiver's flags: a PendingIntent is the same one only with the same flags, so cancel finds its alarm
		return PendingIntent.getBroadcast(this, TRACKING_ALARM_ID, intent, 0);
	}

	/** Ongoing status-bar notification (e.g. background audio recording). */
	public void sendNotification(String message) {
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "C-Lite",
					NotificationManager.IMPORTANCE_LOW));
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(R.mipmap.ic_launcher)
				.setContentTitle("C-Lite")
				.setContentText(message)
				.setOngoing(true);
		// The fixed id makes a new message replace the one shown instead of adding a second, and
		// CancelNotification removes it by that same id.
		manager.notify(NOTIFICATION_ID, builder.build());
	}

	public void CancelNotification() {
		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
	}

	/** Deletes the local databases, files and cache (logout). */
	public void clearApplicationData() {
		// The parent of the files folder is the app's private data folder; only the three
		// subfolders named below are deleted, and any other folder is left.
		File appDir = getFilesDir().getParentFile();
		for (String name : new String[]{"databases", "files", "cache"}) {
			File dir = new File(appDir, name);
			if (dir.exists()) {
				C_Lite_utillity.deleteRecursive(dir);
				Log.e(TAG, "deleted " + dir);
			}
		}
	}
}
