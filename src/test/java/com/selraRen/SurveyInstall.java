package com.selraRen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;

import com.selraRen.beans.Surveys;
import com.selraRen.constant.Constants;
import com.selraRen.database.DatabaseHandler;
import com.selraRen.services.Download_Survey;
import com.selraRen.ui.LoginActivity;
import com.selraRen.ui.Main_DashBoard;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;

import static org.robolectric.Shadows.shadowOf;

/** Prepares the app the way its user does: login through LoginActivity, then survey installs through Download_Survey. */
public class SurveyInstall {

	/** Logs int_007 in through the real LoginActivity (prefs, _user, survey catalogue), on a fresh database. */
	public static Intent login() throws Exception {
		return login("int_007", "field007");
	}

	/** Logs a user of stubs/backend/data/users.json in through the real LoginActivity; waits until it opens Main_DashBoard and answers that intent. */
	public static Intent login(String user, String password) throws Exception {
		TestSupport.startBackend();
		DatabaseHandler.reset(); // a new process: the singleton of an earlier test points at that test's files
		new File(Constants.SD_CARD_surveysDir).mkdirs(); // made by SplashActivity at every start
		final Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.input_uid)).setText(user);
		((EditText) login.findViewById(R.id.input_password)).setText(password);
		login.findViewById(R.id.btn_login).performClick();
		TestSupport.waitFor(() -> {
			Intent next = shadowOf(login).peekNextStartedActivity();
			return next != null && next.getComponent().getClassName().equals(Main_DashBoard.class.getName());
		});
		return shadowOf(login).getNextStartedActivity();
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
		final ServiceController<Download_Survey> service = Robolectric.buildService(Download_Survey.class, in).create();
		service.startCommand(0, 1);
		TestSupport.waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
		service.destroy();
		shadowOf(Looper.getMainLooper()).idle(); // what the service posted last (toasts, broadcasts)
	}
}
