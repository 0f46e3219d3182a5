package com.selraRen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.selraRen.beans.Respondents_bean;
import com.selraRen.beans.Surveys;
import com.selraRen.constant.Constants;
import com.selraRen.constant.DataHolder;
import com.selraRen.database.DatabaseHandler;
import com.selraRen.fragments.GlobalQuestFragment;
import com.selraRen.services.Download_Survey;
import com.selraRen.ui.AboutSurveyActivity;
import com.selraRen.ui.LaunchSurveyActivity;
import com.selraRen.ui.LoginActivity;
import com.selraRen.ui.Main_DashBoard;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/** Prepares the app the way its user and its own screens do: login, survey installs, respondents, the survey screen at a group. */
public class SurveyInstall {

	/** A new process of the app: the backend replacement running, the database singleton of an earlier test dropped. */
	public static void freshStart() throws Exception {
		TestSupport.startBackend();
		DatabaseHandler.reset(); // a new process: the singleton of an earlier test points at that test's files
	}

	/** Opens SplashActivity as the launcher does; answers the intent of the screen it goes on to. */
	public static Intent splash() throws Exception {
		return TestSupport.nextStarted(Robolectric.buildActivity(SplashActivity.class).setup().get());
	}

	/** Opens SplashActivity with the intent; answers the intent of the screen it goes on to. */
	public static Intent splash(Intent intent) throws Exception {
		return TestSupport.nextStarted(Robolectric.buildActivity(SplashActivity.class, intent).setup().get());
	}

	/** The login screen as the splash opens it on a new install. */
	public static LoginActivity loginScreen() throws Exception {
		return Robolectric.buildActivity(LoginActivity.class, splash()).setup().get();
	}

	/** Types the user id and password into the login screen and taps its login button. */
	public static void signIn(Activity login, String user, String password) {
		((EditText) login.findViewById(R.id.input_uid)).setText(user);
		((EditText) login.findViewById(R.id.input_password)).setText(password);
		login.findViewById(R.id.btn_login).performClick();
	}

	/** Logs int_007 in through the real LoginActivity (prefs, _user, survey catalogue), on a fresh database. */
	public static Intent login() throws Exception {
		return login("int_007", "field007");
	}

	/** Logs a user of stubs/backend/data/users.json in through the real LoginActivity; waits until it opens Main_DashBoard and answers that intent. */
	public static Intent login(String user, String password) throws Exception {
		freshStart();
		new File(Constants.SD_CARD_surveysDir).mkdirs(); // made by SplashActivity at every start
		final Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		signIn(login, user, password);
		TestSupport.waitFor(() -> {
			Intent next = shadowOf(login).peekNextStartedActivity();
			return next != null && next.getComponent().getClassName().equals(Main_DashBoard.class.getName());
		});
		return shadowOf(login).getNextStartedActivity();
	}

	/** The prefs LoginActivity writes for an interviewer of the backend (USER_TYPE 3), to be committed by the caller with its own. */
	public static SharedPreferences.Editor loggedIn(String user, String fullName, String uid) {
		return RuntimeEnvironment.getApplication().getSharedPreferences("com.selraren", 0).edit().putString("USER_NAME", fullName)
				.putString("USER_Interviewer_NAME", user).putString("USER_ID", uid).putInt("USER_TYPE", 3);
	}

	/** Installs a catalogue survey as the list's download button does; fails unless it ends installed (is_installed 2). */
	public static void install(String sid) throws Exception {
		download(sid);
		if (DatabaseHandler.getInitinstance(RuntimeEnvironment.getApplication()).get_stored_survey_Updates(sid).getIs_installed() != 2)
			throw new AssertionError("survey " + sid + " was not installed");
	}

	/** Starts Download_Survey with the intent the list's download button sends (extra "survey": the catalogue row) and waits until it is done. */
	public static void download(String sid) throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Surveys sur = DatabaseHandler.getInitinstance(app).get_stored_survey_Updates(sid);
		if (sur == null)
			throw new AssertionError("survey " + sid + " is not in the catalogue: log in first");
		Bundle bundle = new Bundle();
		bundle.putParcelable("survey", sur);
		Intent in = new Intent(app, Download_Survey.class);
		in.putExtras(bundle);
		TestSupport.runService(Download_Survey.class, in).destroy();
		shadowOf(Looper.getMainLooper()).idle(); // what the service posted last (toasts, broadcasts)
	}

	/** A new respondent as AboutSurveyActivity's "take new" stores it (RESPID, row, answer rows), with the OTP OTP_Validation_Activity adds (or null). */
	public static Respondents_bean newRespondent(String sid, String otp) {
		Context app = RuntimeEnvironment.getApplication();
		SharedPreferences shared = app.getSharedPreferences("com.selraren", 0);
		String resp = "" + System.currentTimeMillis();
		Constants.SURVEY_STATUS = resp;
		shared.edit().putString("RESPID", resp).commit();
		Respondents_bean r = new Respondents_bean();
		r.setResp_id(resp);
		r.setResp_name(shared.getString("device_email", shared.getString("IMEI", "")));
		r.setLast_quest("not found");
		r.setStart_time(System.currentTimeMillis());
		r.setLast_update(System.currentTimeMillis());
		r.setS_id(sid);
		r.setLanguage("en");
		r.setS_name(shared.getString(sid, "connect lite"));
		r.setStatus("INC");
		if (otp != null)
			r.setOtp(otp);
		DatabaseHandler db = DatabaseHandler.getinstance(app, sid);
		db.InsertRespondent(r);
		db.InitAnswerTable(sid, resp);
		return r;
	}

	/** int_007 installs 246810 and takes a new respondent through its OTP check: the row OTP_Validation_Activity.RespondentLoader writes. */
	public static Respondents_bean newHouseholdRespondent() throws Exception {
		login();
		install("246810");
		return newRespondent("246810", "482913_9876543210");
	}

	/** A respondent of the given id (its start time) as AboutSurveyActivity stores it, then marked (COM, TERMINATED) as the survey screens mark it. */
	public static void storeRespondent(String sid, String resp, String status) {
		Context app = RuntimeEnvironment.getApplication();
		DatabaseHandler db = DatabaseHandler.getInitinstance(app);
		Respondents_bean r = new Respondents_bean();
		r.setResp_id(resp);
		r.setS_id(sid);
		r.setS_name(app.getSharedPreferences("com.selraren", 0).getString(sid, null));
		r.setResp_name("asha.verma@mail.example");
		r.setStart_time(Long.parseLong(resp));
		r.setLast_update(Long.parseLong(resp));
		r.setLast_quest("not found");
		r.setLanguage("en");
		r.setStatus("INC");
		db.InsertRespondent(r);
		db.InitAnswerTable(sid, resp);
		if (!"INC".equals(status))
			db.Update_Respondents(sid, resp, Long.parseLong(resp) + 60000, status);
	}

	/** An answer as the question views hold it until Next. */
	public static void holdAnswer(String sgq, String value) {
		DataHolder.getInstance().putSGQ(sgq, value);
		DataHolder.getInstance().putRes(sgq, value);
	}

	/** Named as view/Photo names a photo of 246810's PHOTO question (246810X16X1030) taken at the respondent's start. */
	public static String photoName(String resp) {
		return "246810_" + resp + "_246810X16X1030_" + resp + ".jpg";
	}

	/** Named as view/Audio_recording names its recording of 246810's AUDIO question (246810X16X1032). */
	public static String recordingName(String resp) {
		return "246810_" + resp + "_246810X16X1032.mp3";
	}

	/** The respondent's photo and recording (photoName, recordingName) in its folders, where the media questions leave them. */
	public static void storeMedia(String resp) throws Exception {
		for (File f : new File[] { new File(Constants.SD_CARD_Photo_Dir + "/" + resp + "/" + photoName(resp)),
				new File(Constants.SD_CARD_AUDIO_Dir + "/" + resp + "/" + recordingName(resp)) }) {
			f.getParentFile().mkdirs();
			Files.write(f.toPath(), ("media of " + f.getName()).getBytes(StandardCharsets.UTF_8));
		}
	}

	/** AboutSurveyActivity as the survey list's row click opens it, the screens started before (Main_DashBoard by the login) forgotten. */
	public static AboutSurveyActivity openSurvey(String sid) {
		Intent in = new Intent(RuntimeEnvironment.getApplication(), AboutSurveyActivity.class);
		in.putExtra("SURVEY_OPTION", "00");
		in.putExtra("SURVEY_ID", sid);
		AboutSurveyActivity about = Robolectric.buildActivity(AboutSurveyActivity.class, in).setup().get();
		while (shadowOf(about).getNextStartedActivity() != null)
			;
		return about;
	}

	/** Opens LaunchSurveyActivity on the 1-based group with OTP_Validation_Activity's intent, the saved page one behind it as next_clicked saves it. */
	public static ActivityController<LaunchSurveyActivity> openGroup(Respondents_bean respondent, int group) {
		Context app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences("com.selraren", 0).edit().putString("RESPID", respondent.getResp_id())
				.putInt(respondent.getResp_id(), group - 1).commit();
		Intent intent = new Intent(app, LaunchSurveyActivity.class);
		intent.putExtra("SURVEY_OPTION", "00");
		intent.putExtra("SURVEY_ID", respondent);
		intent.putExtra("OTP", respondent.getOtp());
		return Robolectric.buildActivity(LaunchSurveyActivity.class, intent).setup();
	}

	/** Waits until the survey shows 246810's group (its title) with its saved answers set (the views load them in AsyncTasks), and drawn. */
	public static ViewGroup householdGroupShown(LaunchSurveyActivity survey, int group) throws Exception {
		String title = "Household Survey\n(" + DatabaseHandler.getinstance(RuntimeEnvironment.getApplication(), "246810").GetAllGroups().get(group).getGroup_name() + ")";
		TestSupport.waitFor(() -> {
			ViewGroup page = survey.findViewById(R.id.QuestionLinearLayout);
			return page != null && page.getChildCount() > 0 && title.equals(((TextView) survey.findViewById(R.id.title)).getText().toString());
		});
		TestSupport.settle();
		return survey.findViewById(R.id.QuestionLinearLayout);
	}

	/** The respondents list's resume (SURVEY_OPTION "11", the stored row), with the position saved as next_clicked saves it at the group. */
	public static Intent resumeIntent(String sid, String resp, int group) {
		Context app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences("com.selraren", 0).edit().putInt(resp, group - 1).commit();
		Intent in = new Intent(app, LaunchSurveyActivity.class);
		in.putExtra("SURVEY_OPTION", "11");
		in.putExtra("SURVEY_ID", DatabaseHandler.getinstance(app, sid).GetRespondent(sid, resp));
		return in;
	}

	/** Opens LaunchSurveyActivity with the intent and waits until it shows the group. */
	public static LaunchSurveyActivity launchSurvey(Intent in, int group) throws Exception {
		LaunchSurveyActivity a = Robolectric.buildActivity(LaunchSurveyActivity.class, in).setup().get();
		waitForPage(a, group);
		return a;
	}

	/** Waits until the group is on screen and its questions are built. */
	public static void waitForPage(LaunchSurveyActivity a, int group) throws Exception {
		TestSupport.waitFor(() -> LaunchSurveyActivity.thres_hold == group && LaunchSurveyActivity.next.isEnabled()
				&& a.getSupportFragmentManager().findFragmentById(R.id.Fragframe) instanceof GlobalQuestFragment
				&& a.getSupportFragmentManager().findFragmentById(R.id.Fragframe).getView().findViewById(R.id.QuestionLinearLayout) == GlobalQuestFragment.View_Group);
	}

	/** The Next button; its click handles the page 100 ms later. */
	public static void pressNext() {
		LaunchSurveyActivity.next.performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** The respondent's answer in the column, as DatabaseHandler gives it back. */
	public static String savedAnswer(Respondents_bean respondent, String column) {
		return DatabaseHandler.getinstance(RuntimeEnvironment.getApplication(), respondent.getS_id())
				.getAnswerBySGQ(column, respondent.getS_id(), respondent.getResp_id());
	}

	/** A column of the respondent's row in an answer table (connect_answers or connect_answers_strings). */
	public static String storedAnswer(String table, String sid, String column, String resp) {
		try (Cursor c = DatabaseHandler.getinstance(RuntimeEnvironment.getApplication(), sid).getReadableDatabase()
				.rawQuery("select \"" + column + "\" from " + table + "_" + sid + " where resp_id = ?", new String[] { resp })) {
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}
}
