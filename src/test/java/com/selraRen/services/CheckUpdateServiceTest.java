package com.selraRen.services;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;

import com.selraRen.SurveyInstall;
import com.selraRen.TestSupport;
import com.selraRen.beans.SurveyBean;
import com.selraRen.database.DatabaseHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The server checks (J12): app update notice, tracking config, block list, survey expiry dates. */
@RunWith(RobolectricTestRunner.class)
public class CheckUpdateServiceTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		SurveyInstall.freshStart();
	}

	@Test
	public void serverChecksAreStored() throws Exception {
		// logged in as LoginActivity leaves it, blocked before, survey 246810 installed as Download_Survey stores it
		SurveyInstall.loggedIn("int_007", "Asha Verma", "101").putBoolean("IS_BLOCKED", true).putString("BLOCKED_REASON", "old").commit();
		SurveyBean survey = new SurveyBean();
		survey.setSid(246810);
		DatabaseHandler db = DatabaseHandler.getinstance(app, "246810");
		db.createTables();
		db.InsertSurvey(survey);
		// this build is older than the server's updated_app.json (version_code 1)
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 0;

		Robolectric.buildService(Check_update_service.class, new Intent(app, Check_update_service.class))
				.create().startCommand(0, 1);
		TestSupport.waitFor(() -> broadcasts().contains(Check_update_service.ACTION_Check_update_service));

		assertTrue(prefs().getBoolean("APP_UPDATE", false));
		assertEquals(1, prefs().getInt("version_code", 0));
		assertEquals("1.0", prefs().getString("version_no", null));
		assertEquals(15, prefs().getInt("GPS_INTERVAL_IN_MIN", 0));
		assertEquals(20, prefs().getInt("END_TRACKING_TIME", 0));
		assertTrue(prefs().getBoolean("SERVICE_MODE_Google", false));
		assertEquals(1, prefs().getInt("IS_BLOCKING_ENABLE", 0));
		assertFalse(prefs().contains("IS_BLOCKED"));
		assertNull(prefs().getString("BLOCKED_REASON", null));
		assertEquals("2030-12-31 23:59:59", db.GetAllSurveys().get(0).getExpires());
		assertTrue(broadcasts().contains("com.selraren.UPDATE_UI"));
		for (String path : new String[] { "/c_lite/updates/updated_app.json", "/c_lite/nielsen/c_lite_config.json", "/c_lite/blocked/blocked_users.json", "/c_lite/master_sv8.php" })
			assertEquals(path, "https", TestSupport.lastScheme(path));
	}

	private List<String> broadcasts() {
		List<String> actions = new ArrayList<>();
		for (Intent i : new ArrayList<>(shadowOf(app).getBroadcastIntents())) // the service thread adds to it
			actions.add(i.getAction());
		return actions;
	}

	private SharedPreferences prefs() {
		return app.getSharedPreferences("com.selraren", 0);
	}
}
