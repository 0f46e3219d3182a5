/*
 * Runs at launch: it saves device account emails, an admin flag and the telephony device id into
 * the "com.selraren" preferences, and it forwards any crash text it was given to
 * CrashReportingService when a connection is up. It then hands off to the background Loader.
 * Loader rebuilds local folders and sets APP_UPDATE from the stored version code. For a logged-in
 * user with auto-update on and a connection, it compares server survey versions with stored ones,
 * queues newer surveys and deletes deactivated or un-assigned ones. Check_Update fills
 * deactive_list, and Loader then extends and empties it. When done, Loader starts the sync
 * services and opens the login, dashboard or blocked screen.
 */
package com.selraRen;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.util.Patterns;
import android.view.View;

import com.selraRen._application.C_Lite_Application;
import com.selraRen.beans.Surveys;
import com.selraRen.connection.B_HTTP;
import com.selraRen.constant.Constants;
import com.selraRen.database.DatabaseHandler;
import com.selraRen.log.Log;
import com.selraRen.receivers.ConnectionDetector;
import com.selraRen.services.Check_update_service;
import com.selraRen.services.CrashReportingService;
import com.selraRen.services.Update_Surveys;
import com.selraRen.services.Upload_service;
import com.selraRen.ui.BlockedActivity;
import com.selraRen.ui.LoginActivity;
import com.selraRen.ui.Main_DashBoard;
import com.selraRen.util.C_Lite_utillity;
import com.selraRen.util.SystemUiHider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 *
 * Activity to handle data synchronization between server and data base
 *
 */
public class SplashActivity extends AppCompatActivity {

	private SystemUiHider mSystemUiHider;
	/**
	 * Flags passed to the system UI hider
	 */
	private static final int HIDER_FLAGS = 6;
	/**
	 * Delay in milliseconds that Loader sleeps when it does not sync; the launching intent's
	 * "SPLASH_TIME" extra can replace the 3000 default.
	 */
	private long SPLASH_TIME = 3000;

	/**
	 *holds instance of context.
	 */
	private Context context;
	/**
	 * Read and written both in onCreate and on Loader's background thread.
	 */
	private SharedPreferences shared;
	/**
	 * Reused editor field; each use takes a fresh edit() and commits it before the next.
	 */
	private SharedPreferences.Editor editor;
	/**
	 * Error text from the launching intent's "error" extra; when non-null it is sent to
	 * CrashReportingService.
	 */
	private String Crash_Report;

	/**
	 * Arraylist to hold list of deactivate survey
	 */
	ArrayList<Surveys> deactive_list = new ArrayList<>();

	/**
	 *
	 * Main method of Class
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash_new);

		context = this;
		shared = getSharedPreferences("com.selraren",
				Context.MODE_PRIVATE);

		final View contentView = findViewById(R.id.content);
		mSystemUiHider = SystemUiHider.getInstance(this, contentView,
				HIDER_FLAGS);
		mSystemUiHider.setup();
		mSystemUiHider.hide();

		try {
			Intent in = getIntent();
			if (in != null) {
				Crash_Report = in.getStringExtra("error");
				// getIntExtra takes an int default, so the long is cast down; when the extra is
				// absent, SPLASH_TIME keeps its current value.
				SPLASH_TIME = in.getIntExtra("SPLASH_TIME", (int) SPLASH_TIME);
			}
		} catch (Exception e) {
			Log.e("Exception SPLASH_TIME", " " + SPLASH_TIME);
		}

		Pattern emailPattern = Patterns.EMAIL_ADDRESS;
		Account[] accounts = AccountManager.get(this).getAccounts();
		shared.edit().putBoolean("IS_ADMIN", false).commit(); // true again below only while the admin account is on the device
		// Every account name that matches the email pattern is written to "device_email", so with
		// several such accounts the last one in the array wins.
		for (Account account : accounts) {
			if (emailPattern.matcher(account.name).matches()) {
				String possibleEmail = account.name;
				Log.e("possibleEmail", " " + possibleEmail);
				editor = shared.edit();
				// Exact, case-sensitive comparison against one fixed address.
				if (possibleEmail.equals("admin.user@mail.example")) {
					editor.putBoolean("IS_ADMIN", true);
				}
				editor.putString("device_email", possibleEmail);
				editor.commit();
			}
		}

		// Only logs each stored key and value; the returned key string is not used.
		get_all_preferences(shared);
		// Stores the device id under "IMEI" before Loader runs.
		getDeviceId_2();

		if (Crash_Report != null) {
			// Crash text is sent only if a connection is detected right now; otherwise it is not
			// kept.
			if (new ConnectionDetector(context).isConnectingToInternet()) // check  network connection
			{
				Intent intent = new Intent(context,
						CrashReportingService.class);
				intent.putExtra("error", "" + Crash_Report);
				startService(intent);
			}
		}
		ContextWrapper cw = new ContextWrapper(getApplicationContext());
		String path = cw.getFilesDir().getAbsolutePath() + "/databases/";
		// Loader does the folder setup and sync off the main thread and finishes this activity
		// when done.
		new Loader().execute();
	}


	/**
	 * Copies the bundled asset c_lite_database.db over the app database file of the same name in 1
	 * KB chunks; an IOException is only printed.
	 */
	private void copyDataBase(String DB_PATH) {
		Log.i("Database", "New database is being copied to device!");
		byte[] buffer = new byte[1024];
		OutputStream myOutput = null;
		int length;
		// Open your local db as the input stream
		InputStream myInput = null;
		try {
			myInput = context.getAssets().open("c_lite_database.db");
			// transfer bytes from the inputfile to the outputfile
			// Open the empty db as the output stream

			File dbFile = context.getDatabasePath("c_lite_database.db");

			myOutput = new FileOutputStream(dbFile);
			// read returns -1 at end of stream, which ends the loop.
			while ((length = myInput.read(buffer)) > 0) {
				myOutput.write(buffer, 0, length);
			}
			// Close the streams
			myOutput.close();
			myOutput.flush();
			myInput.close();
			Log.i("Database", "New database has been copied to device!");

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * method to fetch device IMEI number
	 */
	private void getDeviceId_2() {
		TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE));
		// TelephonyManager returns null when no device id is available, and that null is what gets
		// stored.
		String imei = telephonyManager.getDeviceId();
		editor = shared.edit();
		editor.putString("IMEI", imei);
		editor.commit();
	}

	/**
	 * method  check and update new surveys from server
	 * @param user_id logged in user ID
	 * @return arraylist of all surveys that are active
	 */
	private ArrayList<Surveys> Check_Update(String user_id) {
		// Cleared first so this call reports only the surveys deactivated in this reply.
		deactive_list.clear();
		ArrayList<Surveys> list = new ArrayList<>();
		try {
			String urlParameters = "search_id="
					+ URLEncoder.encode(user_id, "utf-8");
			String URL = "https://survey-server.example/c_lite/android.php?"
					+ urlParameters;
			B_HTTP http = B_HTTP.make(URL);
			// The reply is parsed below as a JSON array of survey objects.
			String bufferString = http.connect_GET(5000);
			Log.e("bufferString", "" + bufferString);
			// A reply of exactly "[]" (in any case) skips parsing and returns an empty list.
			if (!bufferString.equalsIgnoreCase("[]")) {
				JSONArray array = new JSONArray(bufferString);
				int len = array.length();
				for (int i = 0; i < len; i++) {
					Surveys survey = new Surveys();
					JSONObject jobj = (JSONObject) array.get(i);
					survey.setS_id(jobj.getString("s_id"));
					survey.setS_url(jobj.getString("s_url"));
					// s_version arrives as a string; a non-numeric value throws and lands in the
					// catch below.
					survey.setS_version(Integer.parseInt(jobj
							.getString("s_version")));
					survey.setUpdated_date(jobj.getString("update_date"));
					survey.setSurvey_title(jobj.getString("survey_title"));
					survey.setRemark(jobj.getString("remark"));
					survey.setSurvey_logo(jobj.getString("survey_logo"));
					survey.setIs_installed(0);
					// Status 0 means deactivated, and any other value counts as active; e.g. two
					// entries with status 1 and 0 give one returned survey and one in
					// deactive_list.
					int status = jobj.getInt("status");

					if (status == 0) {
						deactive_list.add(survey);
						Log.e("deactive_list ", "" + survey.getSurvey_title());
					} else {
						list.add(survey);
						Log.e("Survey found ", "" + survey.getSurvey_title());
					}
				}
			}

		} catch (Exception e) {
			list.clear(); // a reply that fails partway lists no survey, so no stored one is taken for un-assigned
			Log.e("User check Exception", "" + e.getMessage());
		}
		return list;
	}

	/**
	 * method to get shared preference of logged in user
	 * @param shared shared preference of user
	 * @return log of all shared preference
	 */
	private String get_all_preferences(SharedPreferences shared) {
		ArrayList<String> list = new ArrayList<>();
		String keys = "";
		Map<String, ?> allEntries = shared.getAll();
		for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
			list.add(entry.getKey());
			keys += entry.getKey() + "\n";
			Log.e(":: ", entry.getKey() + ": " + entry.getValue().toString());
		}
		return keys;
	}

	/**
	 * Background task that prepares local folders and syncs survey updates.
	 */
	private class Loader extends AsyncTask<Void, Void, Void> {
		ProgressDialog pd = null;
		DatabaseHandler db = null;
		/**
		 * Set in doInBackground and read in onPostExecute to decide whether Update_Surveys starts.
		 */
		volatile boolean _update_available = false;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd = new ProgressDialog(context);
			pd.setTitle("Loading ... ");
			// The database handle is obtained on the UI thread before doInBackground uses it.
			db = DatabaseHandler.getInitinstance(context);
		}

		@Override
		protected Void doInBackground(Void... params) {

			// first_run is false on a fresh install. In that case the external app data directory
			// is wiped before the folders below are recreated; the flag is set true a few steps
			// later.
			boolean first_run = shared.getBoolean("first_run", false);
			if (!first_run) {
				File sd_ = new File(Constants.SD_CARD_DIR);
				if (sd_.exists()) {
					C_Lite_utillity.deleteRecursive(sd_);
				}

				Log.e("Pre app data", "Cleared");
			}
			String version = "";
			try {
				PackageInfo pInfo = getPackageManager().getPackageInfo(
						getPackageName(), 0);
				version = pInfo.versionName;
				int code = pInfo.versionCode;
				// APP_UPDATE is recomputed on each launch; e.g. installed code 5 with stored
				// version_code 7 sets it true, and 7 or more sets it false. It later decides
				// whether warn_count is reset.
				if (code < shared.getInt("version_code", 0)) {
					shared.edit().putBoolean("APP_UPDATE", true).commit();
				} else {
					shared.edit().putBoolean("APP_UPDATE", false).commit();
				}
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

			// Written even when the package lookup failed, in which case APPVERSION is stored as
			// an empty string.
			editor = shared.edit();
			editor.putBoolean("first_run", true);
			editor.putString("APPVERSION", version);
			editor.commit();

			// Each folder is created only when missing, so repeat launches leave existing content
			// in place.
			File sd_dir = new File(Constants.SD_CARD_surveysDir);
			if (!sd_dir.exists()) {
				sd_dir.mkdirs();
			}
			File images_dir = new File(context.getFilesDir().getAbsolutePath()
					+ "/_images");
			if (!images_dir.exists()) {
				images_dir.mkdirs();
			}
			File surveys_dir = new File(context.getFilesDir().getAbsolutePath()
					+ "/_Surveys");
			if (!surveys_dir.exists()) {
				surveys_dir.mkdirs();
			}

			File photo_dir = new File(Constants.SD_CARD_Photo_Dir);
			if (!photo_dir.exists()) {
				photo_dir.mkdirs();
			}

			// Created once, as an empty file; a failure is only logged and created stays false.
			File no_media_file = new File(Constants.NO_MEDIA_FILE);
			if (!no_media_file.exists()) {

				boolean created = false;
				try {
					created = no_media_file.createNewFile();
				} catch (Exception ex) {
					Log.e("NO_MEDIA_FILE", "E$xcpt : " + ex.getMessage());
				}
				Log.e("NO_MEDIA_FILE", "created : " + created);
			}

			// No stored user name means a plain splash delay. A logged-in user with
			// AUTO_UPDATE_SURVEYS on (default from Constants) and a detected connection gets the
			// survey sync. Anyone else gets the same delay.
			if (shared.getString("USER_NAME", null) == null) {
				try {
					Thread.sleep(SPLASH_TIME);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} else if (shared.getBoolean("AUTO_UPDATE_SURVEYS",
					Constants.DEFAULT_UPDATE_OPTION)
					&& new ConnectionDetector(context).isConnectingToInternet()) {
				// Stored survey versions keyed by survey id, with versions held as strings.
				HashMap<String, String> map = db.get_stored_survey_Versions();
				ArrayList<Surveys> list = Check_Update(shared.getString(
						"USER_ID", ""));
				for (Surveys sur : list) {
					String off_ver = map.get(sur.getS_id());
					// A survey is queued when it is absent locally or its server version is
					// higher; e.g. stored "2" against server 3 queues it, while equal or lower
					// versions are skipped.
					if (off_ver == null
							|| sur.getS_version() > Integer.parseInt(off_ver)) {
						db.store_survey_Update(sur);
						_update_available = true;
					}
				}

				// Un-assignment is checked only when the server listed at least one active survey,
				// so an empty reply never marks every stored survey for deletion.
				if (list.size() > 0) {

					for (Map.Entry<String, String> entry : map.entrySet()) {
						String key = entry.getKey();

						boolean has = false;
						for (Surveys surveys : list) {
							if (surveys.getS_id().equals(key)) {
								has = true;
								break;
							}
						}

						// A stored id missing from the server's active list counts as un-assigned
						// and joins deactive_list when its update record can be loaded.
						if (has == false) {
							Surveys sur = db.get_stored_survey_Updates(key);
							if (sur != null) {
								deactive_list.add(sur);
							}
							Log.e("Un Assigned", " DELETE id " + key
									+ " SURVEY... UN-Assigned "
									+ (sur != null ? sur.getSurvey_title() : null));

						}
					}
				}

				// Removes deactivated and un-assigned surveys from the update records and from the
				// database together with their images; a failure on one survey is logged and the
				// loop goes on.
				for (Surveys sur : deactive_list) {
					try {
						db.delete_survey_Update(sur);
						String images = context.getFilesDir().getAbsolutePath()
								+ "/_images";
						db.deleteSurvey("" + sur.getS_id(), images);
					} catch (Exception ex) {
						Log.e("Delete Eception", "" + ex.getMessage());
					}
				}

			} else {
				try {
					Thread.sleep(SPLASH_TIME);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			C_Lite_Application.getInstance().reset_attendance();

			// Set only when the sync branch queued at least one new or newer survey.
			if (_update_available) {
				Log.e("Update ", "" + _update_available);
				Intent in = new Intent(getApplicationContext(),
						Update_Surveys.class);
				startService(in);
			}
			// Uploads start only when AUTO_UPLOAD is on (default from Constants) and a connection
			// is detected; the network class is only logged.
			if (shared.getBoolean("AUTO_UPLOAD", Constants.DEFAULT_UPLOAD_OPTION)
					&& new ConnectionDetector(context).isConnectingToInternet()) {
				Intent intent = new Intent(context, Upload_service.class);
				String type = ConnectionDetector.getNetworkClass(context);
				Log.e("network type", " " + type);
				intent.putExtra("media", true);
				startService(intent);
			}

			// Started on every launch, whichever branches ran above.
			Intent in = new Intent(getApplicationContext(),
					Check_update_service.class);
			startService(in);

			boolean isapp_updated = shared.getBoolean("APP_UPDATE", false);

			Intent intent = null;
			// Login when no user name is stored, else dashboard; BlockedActivity replaces either
			// only when IS_BLOCKED is true and IS_BLOCKING_ENABLE equals 1.
			if (shared.getString("USER_NAME", null) == null) {
				intent = new Intent(context, LoginActivity.class);
			} else {
				intent = new Intent(context, Main_DashBoard.class);
			}
			boolean is_blocked = shared.getBoolean("IS_BLOCKED", false);
			if (is_blocked) {
				int is_enable = shared.getInt("IS_BLOCKING_ENABLE", 0);
				if (is_enable == 1) {
					intent = new Intent(context, BlockedActivity.class);
				}
			}

			// warn_count goes back to 0 whenever APP_UPDATE came out false on this launch.
			if (!isapp_updated) {
				shared.edit().putInt("warn_count", 0).apply();
			}

			// setFlags replaces the whole flag set, so after these two calls only
			// FLAG_ACTIVITY_CLEAR_TASK is set.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
			// Finishing removes the splash from the back stack, so Back does not return here.
			finish();

		}
	}
}
