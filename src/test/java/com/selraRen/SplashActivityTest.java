package com.selraRen;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.selraRen.beans.Surveys;
import com.selraRen.constant.Constants;
import com.selraRen.database.DatabaseHandler;
import com.selraRen.services.Check_update_service;
import com.selraRen.services.CrashReportingService;
import com.selraRen.services.Update_Surveys;
import com.selraRen.services.Upload_service;
import com.selraRen.ui.BlockedActivity;
import com.selraRen.ui.LoginActivity;
import com.selraRen.ui.Main_DashBoard;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start-up (J1), the block check at the next start (J5) and the crash report (J6). */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		SurveyInstall.freshStart();
	}

	@Test
	public void loggedInStartSyncsCatalogueStartsServicesAndOpensDashboard() throws Exception {
		SurveyInstall.loggedIn("int_007", "Asha Verma", "101").commit();

		assertEquals(Main_DashBoard.class.getName(), name(SurveyInstall.splash(new Intent(app, SplashActivity.class))));

		assertEquals(Update_Surveys.class.getName(), name(nextService()));
		Intent upload = nextService();
		assertEquals(Upload_service.class.getName(), name(upload));
		assertTrue(upload.getBooleanExtra("media", false));
		assertEquals(Check_update_service.class.getName(), name(nextService()));

		HashMap<String, String> stored = DatabaseHandler.getInitinstance(app).get_stored_survey_Versions();
		assertEquals(3, stored.size());
		assertEquals(0, DatabaseHandler.getInitinstance(app).get_stored_survey_Updates("246810").getIs_installed());
		assertTrue(new File(Constants.NO_MEDIA_FILE).exists());
		assertTrue(new File(Constants.SD_CARD_surveysDir).isDirectory());
		assertTrue(new File(app.getFilesDir(), "_images").isDirectory());
		assertEquals("1.0", prefs().getString("APPVERSION", null));
		assertEquals("https", TestSupport.lastScheme("/c_lite/android.php"));
	}

	/** A catalogue entry the app cannot read (no status) makes the reply unusable: no stored survey is dropped as un-assigned. */
	@Test
	public void unreadableCatalogueEntryDropsNoStoredSurvey() throws Exception {
		SurveyInstall.loggedIn("int_031", "Meena Iyer", "105").commit();
		DatabaseHandler db = DatabaseHandler.getInitinstance(app);
		db.store_survey_Update(survey("246810", 1, 2));
		db.store_survey_Update(survey("135791", 1, 2)); // listed after the unreadable entry

		assertEquals(Main_DashBoard.class.getName(), name(SurveyInstall.splash(new Intent(app, SplashActivity.class))));
		assertEquals(2, db.get_stored_survey_Updates("135791").getIs_installed());
	}

	/** The admin mark of an earlier start goes when the admin account is no longer on the device. */
	@Test
	public void adminMarkIsClearedWithoutTheAdminAccount() throws Exception {
		SurveyInstall.loggedIn("int_007", "Asha Verma", "101").putBoolean("IS_ADMIN", true).commit();
		SurveyInstall.splash(new Intent(app, SplashActivity.class));
		assertFalse(prefs().getBoolean("IS_ADMIN", true));
	}

	/** Stored survey versions against the catalogue, and the installed app version against the server's. */
	@Test
	public void versionCheckStoresNewerSurveysDropsUnassignedAndFlagsAppUpdate() throws Exception {
		SurveyInstall.loggedIn("int_007", "Asha Verma", "101").commit();
		prefs().edit().putInt("version_code", 2).apply(); // as Check_update_service keeps a newer server build
		DatabaseHandler db = DatabaseHandler.getInitinstance(app);
		db.store_survey_Update(survey("246810", 1, 2)); // installed, current
		db.store_survey_Update(survey("135791", 0, 2)); // installed, older than the catalogue
		db.store_survey_Update(survey("999999", 1, 2)); // no longer assigned

		assertEquals(Main_DashBoard.class.getName(), name(SurveyInstall.splash(new Intent(app, SplashActivity.class))));

		assertEquals(Update_Surveys.class.getName(), name(nextService()));
		assertEquals(2, db.get_stored_survey_Updates("246810").getIs_installed());
		Surveys updated = db.get_stored_survey_Updates("135791");
		assertEquals(1, updated.getS_version());
		assertEquals(0, updated.getIs_installed());
		assertEquals(0, db.get_stored_survey_Updates("111111").getIs_installed());
		assertNull(db.get_stored_survey_Updates("999999"));
		assertTrue(prefs().getBoolean("APP_UPDATE", false));
	}

	/** M1: logout restarts the splash with SPLASH_TIME=100 (an int); the 3 s wait must not be used. */
	@Test
	public void logoutRestartUsesItsShortSplashTime() throws Exception {
		Intent intent = new Intent(app, SplashActivity.class);
		intent.putExtra("SPLASH_TIME", 100);
		long t0 = System.currentTimeMillis();
		assertEquals(LoginActivity.class.getName(), name(SurveyInstall.splash(intent)));
		assertTrue(System.currentTimeMillis() - t0 < 2000);
	}

	@Test
	public void blockedUserLandsOnBlockedActivityAtNextStart() throws Exception {
		SurveyInstall.loggedIn("int_013", "Sunil Das", "103").commit();

		assertEquals(Main_DashBoard.class.getName(), name(SurveyInstall.splash(new Intent(app, SplashActivity.class))));
		Intent check = null;
		for (Intent i = nextService(); i != null; i = nextService())
			if (name(i).equals(Check_update_service.class.getName()))
				check = i;
		Robolectric.buildService(Check_update_service.class, check).create().startCommand(0, 1);
		TestSupport.waitFor(() -> prefs().getBoolean("IS_BLOCKED", false));

		Intent blocked = SurveyInstall.splash(new Intent(app, SplashActivity.class));
		assertEquals(BlockedActivity.class.getName(), name(blocked));
		BlockedActivity screen = Robolectric.buildActivity(BlockedActivity.class, blocked).setup().get();
		assertEquals("Reason : Interviews failed back checks",
				((TextView) screen.findViewById(R.id.blocked_reason)).getText().toString());
		screen.findViewById(R.id.quit).performClick();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void crashReportIsPostedToBackend() throws Exception {
		SurveyInstall.loggedIn("int_007", "Asha Verma", "101").commit();
		String crash = "java.lang.IllegalStateException: crash " + System.nanoTime();
		Intent intent = new Intent(app, SplashActivity.class);
		intent.putExtra("error", crash); // as C_Lite_Application's uncaught-exception handler starts it
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		Robolectric.buildActivity(SplashActivity.class, intent).setup();

		Intent report = nextService();
		assertEquals(CrashReportingService.class.getName(), name(report));
		Robolectric.buildService(CrashReportingService.class, report).create().startCommand(0, 1);
		File dir = new File(TestSupport.BACKEND_RUNTIME, "errors");
		TestSupport.waitFor(() -> received(dir, crash) != null);
		String json = received(dir, crash);
		assertTrue(json.contains("\"user_name\":\"Asha Verma\""));
		assertTrue(json.contains(crash + "\\u000a=====")); // the crash, then the device footer
		assertEquals("https", TestSupport.lastScheme("/c_lite/error_reporting.php"));
	}

	private SharedPreferences prefs() {
		return app.getSharedPreferences("com.selraren", 0);
	}

	private static Surveys survey(String sid, int version, int installed) {
		Surveys s = new Surveys();
		s.setS_id(sid);
		s.setS_url("http://survey-server.example/c_lite/surveys/" + sid + ".lss");
		s.setS_version(version);
		s.setUpdated_date("2024-01-01 10:00:00");
		s.setSurvey_title("Survey " + sid);
		s.setRemark("");
		s.setSurvey_logo("");
		s.setIs_installed(installed);
		return s;
	}

	private static String name(Intent intent) {
		return intent.getComponent().getClassName();
	}

	private Intent nextService() {
		return shadowOf(app).getNextStartedService();
	}

	private static String received(File dir, String text) throws Exception {
		File[] files = dir.listFiles();
		if (files != null)
			for (File f : files) {
				String s = new String(Files.readAllBytes(f.toPath()), "UTF-8");
				if (s.contains(text))
					return s;
			}
		return null;
	}
}
