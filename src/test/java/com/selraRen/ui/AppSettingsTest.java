/*
 * Robolectric tests for App_Settings: its three switches and its backup button. Each test starts
 * from SurveyInstall.freshStart(). login() walks the launcher path with a fixed device id up to
 * Main_DashBoard, and respondent() writes respondent and answer rows the way the survey screens
 * would. The switch test checks the defaults, the stored preference keys and their effect on
 * whether the splash starts Upload_service. The backup tests count files in the backend's backup
 * directory before and after a click to see whether a post arrived.
 */
package com.selraRen.ui;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.support.v7.widget.SwitchCompat;
import android.telephony.TelephonyManager;

import com.selraRen.R;
import com.selraRen.SurveyInstall;
import com.selraRen.TestSupport;
import com.selraRen.beans.Respondents_bean;
import com.selraRen.constant.Constants;
import com.selraRen.database.DatabaseHandler;
import com.selraRen.services.Upload_service;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J36 settings switches, J27 backup. */
@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		SurveyInstall.freshStart();
	}

	/** The app from its launcher: Splash, then Login with these credentials, up to the dashboard. */
	private void login(String user, String password) throws Exception {
		// The device id is set before the login screen opens; it later appears as "imei" in the
		// backup payload.
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setDeviceId("356938035643809");
		final LoginActivity login = SurveyInstall.loginScreen();
		SurveyInstall.signIn(login, user, password);
		// A successful sign-in is proven by the next started screen being the dashboard.
		assertEquals(Main_DashBoard.class.getName(), TestSupport.nextStarted(login).getComponent().getClassName());
	}

	/** A respondent as AboutSurveyActivity starts it, answered as the survey pages save, closed as Thank_you_frag does. */
	private void respondent(DatabaseHandler db, String sid, String respId, String status, String... sgqs) {
		Respondents_bean r = new Respondents_bean();
		r.setResp_id(respId);
		r.setResp_name("asha.verma@mail.example");
		r.setLast_quest("not found");
		r.setStart_time(System.currentTimeMillis());
		r.setLast_update(System.currentTimeMillis());
		r.setS_id(sid);
		r.setLanguage("en");
		r.setS_name("Household Survey");
		r.setStatus("INC");
		db.InsertRespondent(r);
		db.InitAnswerTable(sid, respId);
		for (String sgq : sgqs)
			db.InsertAnswer(sid, sgq, "1", respId);
		if (status.equals("COM"))
			db.Update_Respondents(sid, respId, System.currentTimeMillis(), "COM");
	}

	@Test
	public void switchesAreStoredAndReadWhereTheAppReadsThem() throws Exception {
		login("int_007", "field007");
		SurveyInstall.splash();
		// With nothing changed yet, the splash starts Upload_service, which shows that auto upload
		// is on by default.
		assertTrue(TestSupport.startedServices().contains(Upload_service.class.getName()));

		App_Settings settings = Robolectric.buildActivity(App_Settings.class).setup().get();
		int[] ids = {R.id.auto_update, R.id.auto_upload, R.id.restrict2g};
		// Defaults in order for auto_update, auto_upload and restrict2g; each click below flips
		// exactly one switch.
		boolean[] defaults = {true, true, false};
		for (int i = 0; i < ids.length; i++) {
			SwitchCompat sw = (SwitchCompat) settings.findViewById(ids[i]);
			assertEquals(defaults[i], sw.isChecked());
			sw.performClick();
		}
		SharedPreferences shared = app.getSharedPreferences("com.selraren", 0);
		// The flips land under AUTO_UPDATE_SURVEYS, AUTO_UPLOAD and RESTRICT2G_Uploading; the
		// fallbacks are the opposite of the expected values, so a missing key fails.
		assertFalse(shared.getBoolean("AUTO_UPDATE_SURVEYS", true));
		assertFalse(shared.getBoolean("AUTO_UPLOAD", true));
		assertTrue(shared.getBoolean("RESTRICT2G_Uploading", false));

		// A new activity instance must show the flipped values, which proves they are read back
		// from the preferences and not kept only in the views.
		settings = Robolectric.buildActivity(App_Settings.class).setup().get();
		for (int i = 0; i < ids.length; i++)
			assertEquals(!defaults[i], ((SwitchCompat) settings.findViewById(ids[i])).isChecked());
		Intent next = SurveyInstall.splash();
		assertEquals(Main_DashBoard.class.getName(), next.getComponent().getClassName());
		// With AUTO_UPLOAD off, the splash still reaches the dashboard but starts no
		// Upload_service.
		assertFalse(TestSupport.startedServices().contains(Upload_service.class.getName()));
	}

	@Test
	public void backupPostsEveryCompletedRespondentUnderItsSurveyAndCopiesTheDatabase() throws Exception {
		login("int_007", "field007");
		SurveyInstall.install("246810");
		SurveyInstall.install("111111");
		DatabaseHandler db = DatabaseHandler.getInitinstance(app);
		// The same eight SGQ codes are answered for each respondent, so any of them can be checked
		// in the payload.
		String[] sgqs = {"246810X10X1002", "246810X10X1003", "246810X10X1004", "246810X10X1005",
				"246810X10X1006", "246810X10X1007", "246810X12X1009", "246810X12X1010"};
		respondent(db, "246810", "1700000000001", "COM", sgqs);
		respondent(db, "246810", "1700000000002", "COM", sgqs);
		// This incomplete respondent must be left out of the backup.
		respondent(db, "246810", "1700000000003", "INC", sgqs);
		File copy = new File(Constants.SD_CARD_backUpDir, "XYZ_c_lite_database.db");
		// Deleting the copy first means its non-zero length afterwards proves that this backup
		// wrote it.
		copy.delete();
		final File backups = new File(TestSupport.BACKEND_RUNTIME, "backup");
		final int before = backups.exists() ? backups.list().length : 0;

		App_Settings settings = Robolectric.buildActivity(App_Settings.class).setup().get();
		settings.findViewById(R.id.btn_back_UP).performClick();
		// The test waits for the success toast rather than asserting right after the click.
		TestSupport.waitFor(() -> "Successfully Backed Up.".equals(ShadowToast.getTextOfLatestToast()));

		assertTrue(copy.length() > 0);
		File[] files = backups.listFiles();
		assertEquals(before + 1, files.length);
		// Of the files in the directory, the one with the greatest name is taken as the one just
		// posted.
		File last = files[0];
		for (File f : files)
			if (f.getName().compareTo(last.getName()) > 0)
				last = f;
		JSONObject sent = new JSONObject(new String(Files.readAllBytes(last.toPath()), "UTF-8"));
		assertEquals("356938035643809", sent.getString("imei"));
		// user_id carries the user name from the login, not the interviewer id.
		assertEquals("Asha Verma", sent.getString("user_id"));
		JSONObject household = sent.getJSONObject("246810");
		// Only the two COM respondents are keyed under the survey; the INC one is absent.
		assertEquals(2, household.length());
		assertEquals("1", household.getJSONObject("1700000000001").getString("246810X12X1010"));
		assertEquals("1", household.getJSONObject("1700000000002").getString("246810X10X1002"));
		// A survey with no respondents still appears, as an empty object.
		assertEquals(0, sent.getJSONObject("111111").length());
		// The backup request must have gone over https.
		assertEquals("https", TestSupport.lastScheme("/c_lite/backup_data_c_lite.php"));
	}

	@Test
	public void backupWithoutNetworkSaysSoAndSendsNothing() throws Exception {
		// A null active network is the no-network case for the backup.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		final File backups = new File(TestSupport.BACKEND_RUNTIME, "backup");
		final int before = backups.exists() ? backups.list().length : 0;
		App_Settings settings = Robolectric.buildActivity(App_Settings.class).setup().get();
		settings.findViewById(R.id.btn_back_UP).performClick();
		TestSupport.waitFor(() -> "Network not available".equals(ShadowToast.getTextOfLatestToast()));
		// No new file in the backup directory means nothing was posted.
		assertEquals(before, backups.exists() ? backups.list().length : 0);
	}
}
