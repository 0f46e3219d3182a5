/*
 * Starts a new respondent for a survey that arrives as a parcelable under the "SURVEY_ID" extra.
 * onCreate makes a respondent id from the current time in milliseconds, stores it in
 * Constants.SURVEY_STATUS and in the "RESPID" preference, and wires the buttons. The Next button
 * runs SurveyLoader, which inserts the respondent row and sets up its answer table on a background
 * thread. It then opens LaunchSurveyActivity and closes this screen, while Back and the toolbar
 * arrow just finish.
 */
package com.selraRen.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.selraRen.R;
import com.selraRen.beans.Respondents_bean;
import com.selraRen.constant.Constants;
import com.selraRen.database.DatabaseHandler;
import com.selraRen.log.Log;

public class AboutRespondentActivity extends AppCompatActivity {
	private EditText name, s_id, resp_id;
	private Button next, back;
	private Context context = this;
	private String Resp_id, survey_id;
	private String imei;
	private SharedPreferences shared;
	private SharedPreferences.Editor editor;
	private Respondents_bean resp_bean;
	Toolbar toolbar;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about_respondent);
		setupToolbar();
		Intent in = getIntent();
		Bundle b = in.getExtras();
		if (b != null) {
			resp_bean = b.getParcelable("SURVEY_ID");
			survey_id = resp_bean.getS_id();
			// The same id goes into the respondent row and the answer table in SurveyLoader, so
			// both refer to one respondent.
			Resp_id = "" + System.currentTimeMillis();
			Constants.SURVEY_STATUS = Resp_id;
		} else {
			Log.e("Exiting", "Bundle null hai ");
			finish();
		}
		shared = getSharedPreferences("com.selraren", Context.MODE_PRIVATE);
		editor = shared.edit();
		editor.putString("RESPID", Resp_id);
		// commit writes synchronously, so "RESPID" is stored before any later screen reads it.
		editor.commit();
		// The IMEI preference defaults to an empty string and is only used as the name fallback in
		// SurveyLoader.
		imei = shared.getString("IMEI", "");

		name = (EditText) findViewById(R.id.resp_name);
		s_id = (EditText) findViewById(R.id.survey_id);
		resp_id = (EditText) findViewById(R.id.resp_id);
		next = (Button) findViewById(R.id.btn_next);
		back = (Button) findViewById(R.id.btn_previous);

		next.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					// getCurrentFocus can be null when no view has focus, and the empty catch lets
					// the click go on without hiding the keyboard.
					imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
				} catch (Exception e) {

				}


				new SurveyLoader().execute();

			}
		});

		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
				} catch (Exception e) {

				}

				finish();

			}
		});

	}

	private void setupToolbar() {

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}

		ActionBar ab = getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled(true);

		toolbar.setNavigationIcon(R.drawable.ic_action_back);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}


	/**
	 * onPreExecute runs on the UI thread and reads the name field and the database handle.
	 * doInBackground does the inserts off that thread, and onPostExecute goes back to the UI
	 * thread to navigate.
	 */
	public class SurveyLoader extends AsyncTask<Void, Void, Void> {
		ProgressDialog pd = null;
		DatabaseHandler db;
		String _name;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd = new ProgressDialog(context);
			pd.setTitle("Loading survey");
			pd.setMessage("loading...");
			pd.show();
			db = DatabaseHandler.getinstance(getApplicationContext(), survey_id);
			// The field is read here because widgets may only be touched on the UI thread, not in
			// doInBackground.
			_name = name.getText().toString();

		}

		@Override
		protected Void doInBackground(Void... params) {
			Respondents_bean r_bean = new Respondents_bean();
			r_bean.setResp_id(Resp_id);
			// fall back to the device id when no name was entered
			r_bean.setResp_name(_name == null || _name.isEmpty() ? imei : _name);
			r_bean.setLast_quest("not found");
			r_bean.setStart_time(System.currentTimeMillis());
			r_bean.setLast_update(System.currentTimeMillis());
			r_bean.setS_id(survey_id);
			r_bean.setS_name("connect_pannel");
			// Every new respondent starts with status "INC".
			r_bean.setStatus("INC");
			db.InsertRespondent(r_bean);
			// The answer table is set up after the respondent row exists, keyed by the same survey
			// id and respondent id.
			db.InitAnswerTable(survey_id, Resp_id);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (pd != null) {
				pd.dismiss();
			}
			Intent intent = new Intent(context, LaunchSurveyActivity.class);
			intent.putExtra("SURVEY_OPTION", "00");
			// The incoming survey bean is forwarded here, not r_bean.
			intent.putExtra("SURVEY_ID", resp_bean);
			startActivity(intent);
			// Finishing means Back from the survey does not return to this form.
			finish();

		}
	}

}
