/*
 * Login screen that checks credentials with a backend and, on success, stores the user locally and
 * loads the user's surveys before opening the dashboard. The login button validates input and runs
 * LogIn_Task; the demo link skips validation and LogIn_Task then uses fixed demo credentials.
 * LogIn_Task calls is_registered in the background, then on success starts UpdateUserService and
 * hands its progress dialog to Check_Surveys, which fetches survey updates and attendance state
 * and finally opens Main_DashBoard. The fields user_name, password and is_demo_user are set on the
 * UI thread before each task starts and read inside it.
 */
package com.selraRen.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.selraRen.R;
import com.selraRen._application.C_Lite_Application;
import com.selraRen.beans.Surveys;
import com.selraRen.beans.User_Bean;
import com.selraRen.connection.B_HTTP;
import com.selraRen.custom_views.CircleTransform;
import com.selraRen.database.DatabaseHandler;
import com.selraRen.fire_db.UpdateUserService;
import com.selraRen.loaders.Lite_Progress;
import com.selraRen.log.Log;
import com.selraRen.util.C_Lite_utillity;
import com.squareup.picasso.Picasso;

import es.dmoral.toasty.Toasty;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

	private EditText ed_user_id, ed_password;
	private Button _login;

	String user_name = "", password = "";
	private ImageView avatar;
	TextView demo_user;

	SharedPreferences shared;
	SharedPreferences.Editor editor;
	private String IMEI;

	private Context context = this;
	private boolean is_demo_user = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		shared = getSharedPreferences("com.selraren", Context.MODE_PRIVATE);
		// Falls back to "__" when no IMEI was stored, and that value is sent with the login
		// request.
		IMEI = shared.getString("IMEI", "__");

		Init_Views();

		_login.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				is_demo_user=false;
				login();
			}
		});

		demo_user.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				is_demo_user=true;
				// No validation runs on this path and the login button stays enabled.
				user_name = ed_user_id.getText().toString();
				password = ed_password.getText().toString();
				new LogIn_Task().execute();
			}
		});
	}

	public void login() {
		Log.e("SignUp", "Signup");

		if (!validate()) {
			onSignupFailed();
		} else {
			// Disabled against repeat submissions; onSignupSuccess or onSignupFailed enables it
			// again.
			_login.setEnabled(false);

			user_name = ed_user_id.getText().toString();
			password = ed_password.getText().toString();

			new LogIn_Task().execute();
		}
	}

	private void Init_Views() {
		_login = (Button) findViewById(R.id.btn_login);
		avatar = (ImageView)findViewById(R.id.user_profile_photo);
		ed_user_id = (EditText) findViewById(R.id.input_uid);
		ed_password = (EditText) findViewById(R.id.input_password);
		demo_user = (TextView)findViewById(R.id.text_demo);
		demo_user.setText(Html.fromHtml("<U>Demo User</U>"));
		Picasso.with(context).load(R.drawable.profile).transform(new CircleTransform()).into(avatar);

		// When IS_ADMIN is stored as true, both fields are prefilled with the values below.
		if(shared.getBoolean("IS_ADMIN", false)) {
			ed_user_id.setText("admin_user1");
			ed_password.setText("<ADMIN_PASSWORD>");
		}
	}

	/**
	 * Posts credentials and device details to the login endpoint and builds a User_Bean from the
	 * reply. A reply of "0" in any case returns null; otherwise the reply must hold an object
	 * under the same user_id key, and a missing field or parse error also returns null. On success
	 * it stores USER_TYPE in preferences: 8 when is_qc is positive, else the returned u_type.
	 */
	@SuppressLint("DefaultLocale")
	private User_Bean is_registered(String user_id, String password) {
		User_Bean user = null;
		try {
			JSONObject json = new JSONObject();
			json.put("u_name", user_id);
			json.put("password", password);
			json.put("imei_no", IMEI);
			json.put("device_email", shared.getString("device_email", "__"));
			json.put("device_details", C_Lite_utillity.Systen_Info()+"\n"+shared.getString("APPVERSION", "can't find version"));
			// the password is masked before the request is logged
			JSONObject logged_json = new JSONObject(json.toString());
			logged_json.put("password", "***");
			Log.e("user json post", "" + logged_json.toString());

			String bufferString = B_HTTP.make("https://backend.example/c_lite/android_ulogin.php").connect_POST(json);
			Log.e("bufferString", "" + bufferString);
			if (!bufferString.equalsIgnoreCase("0")) {
				JSONObject parent = new JSONObject(bufferString);
				JSONObject jobj = parent.getJSONObject(user_id);

				user = new User_Bean();
				user.setUSER_ID(jobj.getString("uid"));
				user.setUSER_NAME(jobj.getString("users_name"));
				user.setUSER_FULL_NAME(jobj.getString("full_name"));
				user.setUSER_EMAIL(jobj.getString("email"));
				user.setUSER_PARENT_ID(jobj.getString("parent_id"));
				user.setUSER_TYPE(jobj.getInt("u_type"));
				user.setUSER_IMEI(IMEI);
				user.setUSER_TIMESTAMP(System.currentTimeMillis());
				user.setUSER_PASS(password);

				if (jobj.has("is_qc") && jobj.getInt("is_qc") > 0) {
					// QC user
					shared.edit().putInt("USER_TYPE", 8).commit();
				} else {
					shared.edit().putInt("USER_TYPE", user.getUSER_TYPE()).commit(); // normal users
				}
				 Log.e("user identified as ",""+user.toString());
			}

		} catch (Exception e) {
			user = null;
			Log.e("User check Exception", "" + e.getMessage());
		}
		return user;
	}

	public void onSignupSuccess() {
		Toasty.custom(getBaseContext(), " Welcome to C-Lite ", R.drawable.ic_success, Color.WHITE, ContextCompat.getColor(context,R.color.my_primary),Toast.LENGTH_SHORT, false, true).show();
		_login.setEnabled(true);
	}

	public void onSignupFailed() {
		Toasty.error(getBaseContext(), "Login failed", Toast.LENGTH_SHORT,true).show();
		_login.setEnabled(true);
	}

	/**
	 * Checks both fields and sets or clears each error, so both messages can show at once. The
	 * name only has to be non-empty; the password needs at least 4 characters, so "abc" fails and
	 * "abcd" passes.
	 */
	public boolean validate() {
		boolean valid = true;

		String name = ed_user_id.getText().toString();
		String password = ed_password.getText().toString();

		if (name.isEmpty() || name.length() < 0) {
			ed_user_id.setError("could not be blank");
			valid = false;
		} else {
			ed_user_id.setError(null);
		}

		if (password.isEmpty() || password.length() < 4) {
			ed_password.setError("enter min 4 digit");
			valid = false;
		} else {
			ed_password.setError(null);
		}
		return valid;
	}

	/**
	 * GETs the surveys for user_id, URL-encoding the id, and maps each array element to a Surveys
	 * object marked as not installed. An exact "[]" reply gives an empty list; an error part-way
	 * keeps the surveys parsed before it, so a bad s_version in the third element returns the
	 * first two.
	 */
	private ArrayList<Surveys> Check_Update(String user_id) {
		ArrayList<Surveys> list = new ArrayList<>();
		try {
			String urlParameters = "search_id=" + URLEncoder.encode(user_id, "utf-8");
			String URL = "https://backend.example/c_lite/android.php?" + urlParameters;
			String bufferString = B_HTTP.make(URL).connect_GET(0);
			Log.e("bufferString", "" + bufferString);
			if (!bufferString.equalsIgnoreCase("[]")) {
				JSONArray array = new JSONArray(bufferString);
				int len = array.length();
				for (int i = 0; i < len; i++) {
					Surveys survey = new Surveys();
					JSONObject jobj = (JSONObject) array.get(i);
					survey.setS_id(jobj.getString("s_id"));
					survey.setS_url(jobj.getString("s_url"));
					survey.setS_version(Integer.parseInt(jobj.getString("s_version")));
					survey.setUpdated_date(jobj.getString("update_date"));
					survey.setSurvey_title(jobj.getString("survey_title"));
					survey.setRemark(jobj.getString("remark"));
					survey.setSurvey_logo(jobj.getString("survey_logo"));
					survey.setIs_installed(0);
					list.add(survey);

					 Log.e("Survey found ",""+survey.getSurvey_title());
				}
			}
		} catch (Exception e) {
			Log.e("User check Exception", "" + e.getMessage());
		}
		return list;
	}

	/**
	 * Posts an attendance_in request for the stored interviewer name and applies each returned
	 * attendance_code to C_Lite_Application: 700 calls reset_attendance, 701 calls attendance_in,
	 * 702 calls attendance_in then attendance_out, and other codes are ignored. Only response_code
	 * 200 is acted on, and any exception is logged and swallowed.
	 */
	private void check_attendance(){
		try {
			DatabaseHandler.getInitinstance(context);
			JSONObject req = new JSONObject();
			req.put("request_code", 363);
			req.put("type", "attendance_in");

			JSONArray jArr = new JSONArray();
			JSONObject info = new JSONObject();
			String user = shared.getString("USER_Interviewer_NAME", "User");
			info.put("imei", shared.getString("IMEI", "IMEI"));
			info.put("user_id", user);
			info.put("app_version", shared.getString("APPVERSION", "APP_version"));
			jArr.put(info);
			req.put("request", jArr);

			Log.e("request", "" + req);

			String bufferString = B_HTTP.make("https://backend.example/c_lite/master_sv8.php").connect_POST(req);
			Log.e("bufferString", "" + bufferString);
			JSONObject res_Obj = new JSONObject(bufferString);
			int status = res_Obj.getInt("response_code");
			// getString throws when error_message is absent, which ends the method before any code
			// is applied.
			res_Obj.getString("error_message");
			if(status==200){
				JSONArray resArray = res_Obj.getJSONArray("response");
				for(int i=0; i<resArray.length(); i++){
					JSONObject resObj = resArray.getJSONObject(i);
					int att_code = resObj.getInt("attendance_code");
					if(att_code==700){
						Log.e("Attendane ","OK");
						C_Lite_Application.getInstance().reset_attendance();
					}
					else if(att_code==701){
						C_Lite_Application.getInstance().attendance_in();
					}
					else if(att_code==702){
						C_Lite_Application.getInstance().attendance_in();
						C_Lite_Application.getInstance().attendance_out();
					}
				}
			}
		}catch (Exception ex){
			Log.e("check attnd Excpt",""+ex.getMessage());
		}
	}

	/**
	 * Reuses the login dialog it is given, retitling it while survey updates are stored and
	 * attendance is checked, then opens Main_DashBoard and finishes this activity whether or not
	 * anything was found.
	 */
	private class Check_Surveys extends AsyncTask<Void, Void, Void> {
		Lite_Progress pd = null;
		DatabaseHandler db = null;

		volatile boolean _update_available = false;

        public Check_Surveys (Lite_Progress pd){
            this.pd=pd;
        }
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			pd.setTitle("Logged In");
			pd.setMessage("Loading surveys ... ");

			db = DatabaseHandler.getInitinstance(LoginActivity.this);
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Uses the USER_ID committed by LogIn_Task; each returned survey is stored and marks
			// that an update exists.
			ArrayList<Surveys> list = Check_Update(shared.getString("USER_ID", ""));
			for (Surveys sur : list) {
				db.store_survey_Update(sur);
				_update_available = true;
			}

			check_attendance();

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			try{
				// A failed dismiss is swallowed, so navigation below still happens.
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
			}catch (Exception e){}


			if (_update_available) {
				Log.e("Update ", "" + _update_available);
			}

			Intent intent = new Intent(LoginActivity.this, com.selraRen.ui.Main_DashBoard.class);
			startActivity(intent);
			finish();
		}
	}

	/**
	 * Shows a dialog, checks the credentials in the background and, when registered, stores the
	 * user in the database and writes USER_NAME as the full name, USER_Interviewer_NAME and
	 * USER_ID to preferences for later screens.
	 */
	private class LogIn_Task extends AsyncTask<Void, Void, Void> {
		Lite_Progress pd;
		boolean registered = false;
		DatabaseHandler db = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			pd = new Lite_Progress(context);
			pd.setTitle("Log In");
			pd.setMessage("please wait...");
			pd.show();
			db = DatabaseHandler.getInitinstance(context);
		}

		@Override
		protected Void doInBackground(Void... params) {

			// Overwrites the shared fields, so after a demo attempt user_name and password hold
			// the demo values.
			if(is_demo_user){
				user_name = "Demo_User";
				password = "demo_user";
			}

			User_Bean user = is_registered(user_name, password);

			if (user == null) {
				registered = false;
			} else {
				db.register_user(user);
				registered = true;
				editor = shared.edit();
				editor.putString("USER_NAME", user.getUSER_FULL_NAME());
				editor.putString("USER_Interviewer_NAME", user.getUSER_NAME());
				editor.putString("USER_ID", user.getUSER_ID());
				editor.commit();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (registered) {
				startService(new Intent(context, UpdateUserService.class));
				// On success the dialog stays open and passes to Check_Surveys, which dismisses
				// it; it is closed here only on failure.
				new Check_Surveys(pd).execute();
				onSignupSuccess();
			} else {

				try{
					if (pd != null && pd.isShowing()) {
						pd.dismiss();
					}
				}catch (Exception e){}
				
				onSignupFailed();
			}
		}
	}
}
