/*
 * Home screen for one survey, whose id comes from the "SURVEY_ID" string extra. Respondents and
 * History tabs come from Tabs_Pager_adapter, which calls back through CustomInterface: GetSid for
 * the survey id and PostData for the counts. SurveyInit loads the languages and the project in the
 * background and shows the geofence icon when the project has a latitude. "Take new" checks the
 * attendance rules against the IN and OUT timestamps in preferences and asks for a language when
 * there is more than one. SurveyLoader then creates the respondent and opens either OTP validation
 * or LaunchSurveyActivity.
 */
package com.selraRen.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.selraRen.R;
import com.selraRen.adapters.CustomInterface;
import com.selraRen.adapters.CustomViewPager;
import com.selraRen.adapters.Tabs_Pager_adapter;
import com.selraRen.beans.Project_bean;
import com.selraRen.beans.Respondents_bean;
import com.selraRen.constant.Constants;
import com.selraRen.database.DatabaseHandler;
import com.selraRen.log.Log;
import com.selraRen.ui.GeoFenceMap.GeoFenceActivity;
import com.selraRen.util.C_Lite_utillity;

import java.util.ArrayList;
import java.util.HashMap;

public class AboutSurveyActivity extends AppCompatActivity implements CustomInterface {
	/**
	 * PostData reads the completed, incomplete and total counts under these keys.
	 */
	public static final String Com_cout = "com";
	public static final String Inc_cout = "incom";
	public static final String All_cout = "all";
	/**
	 * Maps a dialog label back to its language code. A label is the code, "-" and the name stored
	 * under that code, e.g. "hi-Hindi" maps to "hi"; with no stored name the label ends in
	 * "-null".
	 */
	HashMap<String, String> lang_map = new HashMap<String, String>();
	String[] languages_array;
	ArrayList<String> languages_list;
	private Toolbar toolbar;
	private TabLayout tabLayout;
	private CustomViewPager pager;
	private Tabs_Pager_adapter adapter;
	private String Resp_id;
	/**
	 * Static, so every instance of this activity shares one value and opening another survey
	 * overwrites it; GetSid returns it to the tabs.
	 */
	private static String survey_id;
	private String imei;
	private SharedPreferences shared;
	private SharedPreferences.Editor editor;
	private TextView tv_Tittle, tv_icom, tv_com, tv_all;
	private Project_bean project;
	private ImageView ic_geofence;
	/**
	 * Index 0 holds the OTP and index 1 the mandatory flag, both forwarded to
	 * OTP_Validation_Activity; null, or a null first element, means no OTP is needed.
	 */
	private String[] OTP_survey = null;
	private Context context = this;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about_survey);
		Intent in = getIntent();
		Bundle b = in.getExtras();
		if (b == null) {
			Log.e("Exiting", "Bundle null hai ");
			finish();
			return;
		}
		setupToolbar();
		setup_tabs();

		init_views();
		languages_list = new ArrayList<String>();
		// This local shadows the field of the same name, and the take_new listener below reads
		// this local.
		SharedPreferences shared = getSharedPreferences("com.selraren", Context.MODE_PRIVATE);
		imei = shared.getString("IMEI","");
		survey_id = b.getString("SURVEY_ID", "");
		Log.e("AboutSurveyActivity", "" + survey_id);

		// The survey name is stored in preferences under the survey id; when it is missing the
		// title shows "null".
		String survey_name = shared.getString("" + survey_id, null);
		Log.e("Survey name", " sur name " + survey_name);

		tv_Tittle.setText(survey_name + "( ID :" + survey_id + " )");

		// Until SurveyInit finishes, languages_list is the empty list above; its dialog keeps
		// take_new from being tapped before then.
		new SurveyInit().execute();

		Button take_new = (Button) findViewById(R.id.take_new);
		take_new.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Both timestamps are 0 when no attendance has been recorded.
						long last_in =shared.getLong("IN",0);
						long last_out =shared.getLong("OUT",0);

						// The attendance survey may be taken once per day. Any other survey, when
						// attendance is required, needs an IN today and no OUT today.
						if (survey_id.equals(Constants.ATTENDENCE)) {
							if (C_Lite_utillity.IsToday(last_in)) {
								Toast.makeText(context, "Attendance must be only once in a day", Toast.LENGTH_SHORT).show();
								return;
							}

						} else {
							boolean attendence_must = shared.getBoolean(Constants.ATTENDENCE_IS_MUST, false);
							if (attendence_must) {
								if (!C_Lite_utillity.IsToday(last_in)) {
									Toast.makeText(context, "Attendance is must before taking a survey.", Toast.LENGTH_SHORT).show();
									return;
								} else if(C_Lite_utillity.IsToday(last_out)){
									Toast.makeText(context, "You can not take survey after attendance out.", Toast.LENGTH_SHORT).show();
									return;
								}
							}
						}

						// The language dialog only appears with two or more languages; with one or
						// none the survey loads in "en".
						if (languages_list.size() > 1) {
							AlertDialog.Builder builder = new AlertDialog.Builder(AboutSurveyActivity.this);
							builder.setTitle("Choose your language");
							builder.setItems(languages_array, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int item) {
									String lang = languages_array[item];
									String name = lang_map.get(lang);
									// A label missing from lang_map is passed on as it is.
									if (name != null) lang = name;
									new SurveyLoader(lang).execute();
								}
							});
							AlertDialog alert = builder.create();
							alert.show();
						} else {
							new SurveyLoader("en").execute();
						}
					}
				}
		);
	}

	private void init_views() {
		tv_Tittle = (TextView) findViewById(R.id.header_text_inc);
		tv_icom = (TextView) findViewById(R.id.text_inc);
		tv_com = (TextView) findViewById(R.id.text_com);
		tv_all = (TextView) findViewById(R.id.text_all);
	}

	private void setup_tabs() {

		pager = (CustomViewPager) findViewById(R.id.viewpager);
		// Keeps up to three pages on each side alive, so the tabs are not rebuilt when swiping.
		pager.setOffscreenPageLimit(3);
		adapter = new Tabs_Pager_adapter(getSupportFragmentManager(), this);

		pager.setAdapter(adapter);
		pager.setPagingEnabled(true);
		tabLayout = (TabLayout) findViewById(R.id.tabs);

		tabLayout.addTab(tabLayout.newTab().setText("Respondents"));
		tabLayout.addTab(tabLayout.newTab().setText("History"));

		// setupWithViewPager replaces the tabs added above with tabs built from the adapter's page
		// titles.
		tabLayout.setupWithViewPager(pager);
	}

	private void setupToolbar() {


		toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
			ActionBar ab = getSupportActionBar();
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setDisplayShowTitleEnabled(false);
			toolbar.setNavigationIcon(R.drawable.ic_action_back);
			toolbar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});

			ic_geofence = (ImageView) toolbar.findViewById(R.id.ic_geofence);
			ic_geofence.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// project is set only by SurveyInit, so a tap before it finishes only logs.
					if (project == null) {
						Log.e("Project null", " project null");
					} else {
						Intent intent = new Intent(getApplicationContext(), GeoFenceActivity.class);
						Bundle bundle = new Bundle();
						bundle.putParcelable("project", project);
						intent.putExtras(bundle);
						startActivity(intent);
					}
				}
			});
		}


	}

	@Override
	public void PostData(HashMap<String, String> map) {
		if(map!=null){
			if(map.size()>2){
				tv_icom.setText("Completed : " + map.get(Com_cout));
				tv_com.setText("Incomplete : " + map.get(Inc_cout));
				tv_all.setText("Total Respondents : " + map.get(All_cout));
			    Log.e("Updating counts", ""+map);
			}

		}
	}

	@Override
	public String GetSid() {
		return survey_id;
	}

	private class SurveyInit extends AsyncTask<Void, Void, Void> {
		ProgressDialog pd = null;
		DatabaseHandler db;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd = new ProgressDialog(context);
			pd.setTitle("Preparing");
			pd.setMessage("loading...");
			pd.setCancelable(false);
			pd.show();
			db = DatabaseHandler.getinstance(getApplicationContext(), survey_id);
		}

		@Override
		protected Void doInBackground(Void... params) {
			shared = getSharedPreferences("com.selraren", Context.MODE_PRIVATE);
			// Cleared so a rerun does not keep labels from an earlier load.
			lang_map.clear();
			languages_list = db.getLanguages(survey_id);
			for (String lang : languages_list) {
				String lang_name = lang + "-" + shared.getString(lang, null);
				lang_map.put(lang_name, lang);
			}

			// Built in the same order as languages_list, so the dialog's item index matches the
			// label at that position.
			languages_array = new String[languages_list.size()];
			for (int i = 0; i < languages_array.length; i++) {
				String lang = languages_list.get(i);
				lang = lang + "-" + shared.getString(lang, null);
				languages_array[i] = lang;
			}

			project = db.getProject(survey_id);

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (pd != null) {
				pd.dismiss();
			}

			// A latitude of 0 counts as no geofence, and the icon stays invisible.
			if (project != null && project.getProject_latitude() != 0) {
				ic_geofence.setVisibility(View.VISIBLE);
			} else {
				ic_geofence.setVisibility(View.INVISIBLE);
			}

		}
	}

	private class SurveyLoader extends AsyncTask<Void, Void, Void> {
		ProgressDialog pd = null;
		DatabaseHandler db;
		private String Language;
		Respondents_bean r_bean;

		public SurveyLoader(String Lang) {
			this.Language = Lang;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd = new ProgressDialog(context);
			pd.setTitle("Loading survey");
			pd.setMessage("loading...");
			pd.show();
			db = DatabaseHandler.getinstance(getApplicationContext(), survey_id);
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Each load makes a new id from the current milliseconds and publishes it the same way
			// AboutRespondentActivity does.
			Resp_id = "" + System.currentTimeMillis();
			Constants.SURVEY_STATUS = Resp_id;
			shared = getSharedPreferences("com.selraren", Context.MODE_PRIVATE);

			editor = shared.edit();
			editor.putString("RESPID", Resp_id);
			editor.commit();


			// The respondent name is the "device_email" preference, or the IMEI when that is
			// absent.
			String DeviceId = shared.getString("device_email", imei);
			r_bean = new Respondents_bean();
			r_bean.setResp_id(Resp_id);
			r_bean.setResp_name(DeviceId);
			r_bean.setLast_quest("not found");
			r_bean.setStart_time(System.currentTimeMillis());
			r_bean.setLast_update(System.currentTimeMillis());
			r_bean.setS_id(survey_id);
			r_bean.setLanguage(Language != null ? Language : "en");
			// The survey name is read from preferences by survey id, with "connect lite" as the
			// default.
			r_bean.setS_name(shared.getString(survey_id,"connect lite"));
			r_bean.setStatus("INC");

			// OTP surveys create the respondent only after validation
			OTP_survey =db.get_otp_survey(survey_id);
			if(OTP_survey==null || OTP_survey[0]== null){
				db.InsertRespondent(r_bean);
				db.InitAnswerTable(survey_id, Resp_id);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (pd != null) {
				pd.dismiss();
			}

			// Neither branch finishes this activity, so Back returns to the survey home screen.
			if (OTP_survey != null && OTP_survey[0] != null) {
				Intent intent = new Intent(context,OTP_Validation_Activity.class);
				intent.putExtra("SURVEY_OPTION", "00");
				intent.putExtra("SURVEY_ID", r_bean);
				intent.putExtra("OTP", OTP_survey[0]);
				intent.putExtra("mandatory", OTP_survey[1]);
				startActivity(intent);
			} else {
				Intent intent = new Intent(context, LaunchSurveyActivity.class);
				intent.putExtra("SURVEY_OPTION", "00");
				intent.putExtra("SURVEY_ID", r_bean);
				startActivity(intent);
			}


		}
	}

}
