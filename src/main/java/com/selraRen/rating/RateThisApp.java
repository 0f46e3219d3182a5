package com.selraRen.rating;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Counts app launches and, once the app is installed for Config's days and launched Config's
 * times, asks the user (once per such period) to rate it in the store.
 */
public class RateThisApp {

	private static final String PREFS = "RateThisApp";
	private static final String INSTALL_DATE = "install_date";
	private static final String LAUNCH_TIMES = "launch_times";
	private static final String OPT_OUT = "opt_out";

	private static Config config = new Config(7, 10);

	public static class Config {
		private final int criteriaInstallDays;
		private final int criteriaLaunchTimes;

		public Config(int criteriaInstallDays, int criteriaLaunchTimes) {
			this.criteriaInstallDays = criteriaInstallDays;
			this.criteriaLaunchTimes = criteriaLaunchTimes;
		}
	}

	public static void init(Config config) {
		RateThisApp.config = config;
	}

	/** Call from the main activity's onCreate: counts the launch and asks when it is time. */
	public static void onCreate(final Context context) {
		final SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs.getLong(INSTALL_DATE, 0) == 0)
			prefs.edit().putLong(INSTALL_DATE, System.currentTimeMillis()).apply();
		int launches = prefs.getInt(LAUNCH_TIMES, 0) + 1;
		prefs.edit().putInt(LAUNCH_TIMES, launches).apply();

		long days = (System.currentTimeMillis() - prefs.getLong(INSTALL_DATE, 0)) / (24L * 60 * 60 * 1000);
		if (prefs.getBoolean(OPT_OUT, false) || !(context instanceof Activity)
				|| launches < config.criteriaLaunchTimes || days < config.criteriaInstallDays)
			return;

		new AlertDialog.Builder(context)
				.setTitle("Rate this app")
				.setMessage("If you like using this app, please take a moment to rate it. Thanks for your support!")
				.setPositiveButton("Rate now", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						prefs.edit().putBoolean(OPT_OUT, true).apply();
						context.startActivity(new Intent(Intent.ACTION_VIEW,
								Uri.parse("market://details?id=" + context.getPackageName())));
					}
				})
				.setNeutralButton("Later", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						prefs.edit().putLong(INSTALL_DATE, System.currentTimeMillis()).putInt(LAUNCH_TIMES, 0).apply();
					}
				})
				.setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						prefs.edit().putBoolean(OPT_OUT, true).apply();
					}
				})
				.show();
	}
}
