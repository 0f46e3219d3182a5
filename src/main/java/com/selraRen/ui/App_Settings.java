/*
 * Settings screen that mirrors three switches into the "com.selraren" preferences and offers a
 * manual backup. onCreate loads the layout and the preferences, then runs setupToolbar and
 * init_views; init_views reads saved values to seed the switches, so shared must already be set.
 * Every switch change, including the setChecked calls made while seeding, goes through
 * onCheckedChanged and is committed at once. The backup button starts BackupTask, which copies the
 * database file to the backup directory, gathers completed respondent data per survey, posts it as
 * one JSON object and reports the outcome through PostMessage toasts.
 */
package com.selraRen.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.selraRen.R;
import com.selraRen.beans.Respondents_bean;
import com.selraRen.beans.SurveyBean;
import com.selraRen.connection.B_HTTP;
import com.selraRen.constant.Constants;
import com.selraRen.database.DatabaseHandler;
import com.selraRen.log.Log;
import com.selraRen.receivers.ConnectionDetector;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class App_Settings extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener {
	Toolbar toolbar;

	SwitchCompat _auto_update, _auto_upload, _restrict2g;

	SharedPreferences shared;
	SharedPreferences.Editor editor;

	private Button back_up;

	private Context context=this;

	/**
	 * Copies the raw database file in 1024-byte chunks to Constants.SD_CARD_backUpDir under
	 * name_prefix + "_c_lite_database.db", so prefix "XYZ" gives "XYZ_c_lite_database.db". Returns
	 * the destination path, or null after logging when any step throws.
	 */
	private static String copyDbToSd(Context ctx, String name_prefix) {
		File dbFile = ctx.getDatabasePath("c_lite_database.db");
		try {
			final String fileName = Constants.SD_CARD_backUpDir + File.separator + name_prefix + "_c_lite_database.db";
			InputStream myInput = new FileInputStream(dbFile);
			OutputStream myOutput = new FileOutputStream(fileName);
			byte[] buffer = new byte[1024];
			int length;
			// read returns -1 at end of stream, which ends the loop.
			while ((length = myInput.read(buffer)) > 0) {
				myOutput.write(buffer, 0, length);
			}
			myOutput.flush();
			myOutput.close();
			myInput.close();
			return fileName;
		} catch (Exception e) {
			Log.e("", "Exception: " + e.getMessage());
			return null;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_layout);

		// The same preference file name is read by BackupTask, BlockedActivity and LoginActivity,
		// so values written here are the ones those screens see.
		shared = getSharedPreferences("com.selraren", Context.MODE_PRIVATE);

		setupToolbar();

		// Must come after getSharedPreferences above, because init_views reads the saved switch
		// states from shared.
		init_views();

		back_up = (Button) findViewById(R.id.btn_back_UP);
		back_up.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The progress dialog is not cancelable, so further clicks are blocked while a
				// backup runs.
				new BackupTask(App_Settings.this, "455995").execute();
			}
		});

	}

	private void init_views() {
		_auto_update = (SwitchCompat) findViewById(R.id.auto_update);
		_auto_upload = (SwitchCompat) findViewById(R.id.auto_upload);
		_restrict2g = (SwitchCompat) findViewById(R.id.restrict2g);

		// Listeners are attached before setChecked, so seeding the switches also fires
		// onCheckedChanged and rewrites each stored value, either the saved one or its default
		// from Constants.
		_auto_update.setOnCheckedChangeListener(this);
		_auto_upload.setOnCheckedChangeListener(this);
		_restrict2g.setOnCheckedChangeListener(this);

		_auto_update.setChecked(shared.getBoolean("AUTO_UPDATE_SURVEYS", Constants.DEFAULT_UPDATE_OPTION));
		_auto_upload.setChecked(shared.getBoolean("AUTO_UPLOAD", Constants.DEFAULT_UPLOAD_OPTION));
		_restrict2g.setChecked(shared.getBoolean("RESTRICT2G_Uploading", Constants.DEFAULT_2G_OPTION));
	}

	private void setupToolbar() {
		toolbar = (Toolbar) findViewById(R.id.toolbar);

		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}

		ActionBar ab = getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setDisplayShowTitleEnabled(false);

		// Back navigation on the toolbar just finishes this activity, returning to whatever
		// started it.
		toolbar.setNavigationIcon(R.drawable.ic_action_back);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// A fresh editor is taken for each change; commit writes synchronously on the UI thread,
		// and ids other than the three switches are ignored.
		editor = shared.edit();

		switch (buttonView.getId()) {
		case R.id.auto_update:
			editor.putBoolean("AUTO_UPDATE_SURVEYS", isChecked);
			editor.commit();
			break;

		case R.id.auto_upload:
			editor.putBoolean("AUTO_UPLOAD", isChecked);
			editor.commit();
			break;

		case R.id.restrict2g:
			editor.putBoolean("RESTRICT2G_Uploading", isChecked);
			editor.commit();
			break;

		default:
			break;

		}

	}

	/**
	 * onPreExecute shows a blocking dialog and obtains the database handler, doInBackground does
	 * the file copy, data collection and upload, and onPostExecute dismisses the dialog.
	 * User-facing results come only from PostMessage calls made in doInBackground.
	 */
	private class BackupTask extends AsyncTask<Void, Void, Void> {
		Context context;
		DatabaseHandler db;
		ProgressDialog pd = null;

		String Survey_id;

		public BackupTask(Context ctx, String sid) {
			context = ctx;
			Survey_id = sid;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd = new ProgressDialog(context);
			pd.setTitle("Backup");
			pd.setMessage("wait..");
			pd.setCancelable(false);
			pd.show();

			// Obtained here on the UI thread so doInBackground can use it.
			db = DatabaseHandler.getinstance(context, "");
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Without a connection nothing is copied or uploaded; the task only shows a toast and
			// returns.
			if(!new ConnectionDetector(context).isConnectingToInternet()){
				PostMessage("Network not available");
			}
			else {
				HashMap<String, ArrayList<HashMap<String, String>>> survey_maps = new HashMap<String, ArrayList<HashMap<String, String>>>();
				// The local copy is made before the data is collected; its returned path is not
				// used, and a failed copy does not stop the upload.
				copyDbToSd(context, "XYZ");

				// S_ids keeps the survey ids in database order, while survey_maps holds each id's
				// list of qualifying data maps, empty when a survey has none.
				ArrayList<String> S_ids = new ArrayList<>();
				for (SurveyBean survey : db.GetAllSurveys()) {
					String S_id = "" + survey.getSid();
					S_ids.add(S_id);
					ArrayList<HashMap<String, String>> maps_list = new ArrayList<HashMap<String, String>>();
					survey_maps.put(S_id, maps_list);

					ArrayList<Respondents_bean> list = db.GetAllRespondents(S_id, "");
					for (Respondents_bean bean : list) {
						// Only respondents with status "COM" are included.
						if (bean.getStatus().equals("COM")) {
							try {
								HashMap<String, String> values = db.GetLiveData(bean);
								if (values != null) {
									// A map is kept only with more than 12 entries: 13 keys
									// qualifies, 12 does not.
									if (db.GetLiveData(bean).size() > 12) {
										maps_list.add(values);
									}
								}
							} catch (Exception ex) {
								Log.e("Prepare EXP", " " + ex.getMessage());
							}
						}
					}
				}
				try {
					JSONObject parent = new JSONObject();

					SharedPreferences shared = context.getSharedPreferences("com.selraren", Context.MODE_PRIVATE);

					String user = shared.getString("USER_NAME", "User");

					// Header fields come from preferences, with fallback literals when a key is
					// missing.
					parent.put("imei", shared.getString("IMEI", "IMEI"));
					parent.put("user_id", user);
					parent.put("app_version", shared.getString("APPVERSION", "APP_version"));

					// This loop variable shadows the task's Survey_id field, so each survey's
					// entry is keyed by its own id.
					for (String Survey_id : S_ids) {
						JSONObject table_object = new JSONObject();
						for (HashMap<String, String> values : survey_maps.get(Survey_id)) {
							if (values != null && values.size() > 0) {
								try {
									JSONObject resp_object = new JSONObject();
									String resp_id = "";
									// Each map becomes one JSON object keyed by its resp_id value,
									// with the respid, resp_id and id keys (any case) left out of
									// the body. A map without resp_id is stored under the empty
									// key, and a later map with the same resp_id replaces the
									// earlier one.
									for (Map.Entry<String, String> entry : values.entrySet()) {
										String key = entry.getKey();
										Object value = entry.getValue();
										if (key.equalsIgnoreCase("resp_id")) {
											resp_id = value.toString();
										}
										if (!key.equalsIgnoreCase("respid") && !key.equalsIgnoreCase("resp_id") && !key.equalsIgnoreCase("id")) {
											// skip the respid as it is being used as tag
											resp_object.put(key, value);
										}
									}
									Log.e("Putting Resp Id", " " + resp_id);
									table_object.put(resp_id, resp_object);
								} catch (Exception e) {
									Log.e("Json EXP", " " + e.getMessage());
								}

							}
						}
						// A survey with no qualifying respondents still appears, as an empty
						// object.
						parent.put(Survey_id, table_object);
					}

					// log print piece
					String parent_json = parent.toString();
					// The payload is logged in 1000-character slices: a 2500-character string
					// gives slices 0-1000, 1000-2000 and 2000-2500.
					int maxLogSize = 1000;
					for (int i = 0; i <= parent_json.length() / maxLogSize; i++) {
						int start = i * maxLogSize;
						int end = (i + 1) * maxLogSize;
						end = end > parent_json.length() ? parent_json.length() : end;
						Log.e("parent", parent_json.substring(start, end));
					}

					try {
						String result = B_HTTP.make("https://backend.example/c_lite/backup_data_c_lite.php").connect_POST(parent);

						// log print piece
						for (int i = 0; i <= result.length() / maxLogSize; i++) {
							int start = i * maxLogSize;
							int end = (i + 1) * maxLogSize;
							end = end > result.length() ? result.length() : end;
							Log.e("Result", result.substring(start, end));
						}

						// Success is judged from the last key/value read from the response object:
						// only a value equal to "true" in any case shows the success toast. An
						// empty object shows the failure toast, and any other last value shows
						// nothing.
						JSONObject respo = new JSONObject(result);
						String keyValue = null;
						String valueString = null;
						Iterator<?> keys = respo.keys();
						while (keys.hasNext()) {
							keyValue = (String) keys.next();
							valueString = respo.getString(keyValue);

							Log.e("Respo json : ", keyValue + " : " + valueString);
						}

						if (keyValue == null) {
							PostMessage("OOPS ! something went wrong, Not Uploaded.");
						} else {
							if (valueString != null && valueString.equalsIgnoreCase("true")) {
								PostMessage("Successfully Backed Up.");
							}
						}

					} catch (Exception e) {
						// Network errors, and a reply that is not a JSON object, land here.
						PostMessage("OOPS ! something went wrong, Not Uploaded.");
						Log.e("Upload EXP", "" + e.getMessage());
					}

				} catch (JSONException e) {
					PostMessage("OOPS ! something went wrong, Not Uploaded.");
					Log.e("JSON EXP", "" + e.getMessage());
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// The dialog closes only after all of doInBackground's toasts have been queued.
			if (pd != null) {
				pd.dismiss();
			}

		}
	}

	/**
	 * Posts a long toast to the main looper from any thread, using the application context.
	 */
	public void showToast(String message) {
		final String msg = message;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Shows a short toast on the UI thread through this activity's context field, so BackupTask
	 * can call it from its background thread.
	 */
	public void PostMessage(String message) {
		final String msg = message;
		((Activity)context).runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				Toast.makeText(context, "" + msg,Toast.LENGTH_SHORT).show();
			}
		});
	}
}
