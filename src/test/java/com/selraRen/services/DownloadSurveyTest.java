package com.selraRen.services;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.selraRen.SurveyInstall;
import com.selraRen.TestSupport;
import com.selraRen.beans.Question_Bean;
import com.selraRen.database.DatabaseHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J9: Download_Survey, started with the intent of the list's download button, against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class DownloadSurveyTest {

	private final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void installsTheSurveyTheListSends() throws Exception {
		SurveyInstall.login();
		SurveyInstall.install("246810");

		DatabaseHandler db = DatabaseHandler.getinstance(app, "246810");
		assertEquals(7, db.GetAllGroups().size());
		assertEquals("Household", db.GetAllGroups().get(3).getGroup_name());
		Question_Bean house = db.GetQuestionByTittle("HOUSE");
		assertEquals(3, db.GetAnswerOptions(house.getQid(), "en").size());
		assertEquals(5, db.GetSubQuestions(db.GetQuestionByTittle("MEDIA").getQid(), "en").size());
		// RENT is asked only when HOUSE is A2 (rented)
		assertEquals("A2", db.GetConditions(db.GetQuestionByTittle("RENT").getQid()).get(0).getValue());
		assertEquals("135791", db.get_otp_survey("246810")[0]);
		// images of the question texts and the logo, as the server has them
		for (String image : new String[] { "house.png", "intro.png", "logo_246810.png" })
			assertEquals(new File("stubs/backend/data/images", image).length(), new File(app.getFilesDir(), "_images/246810/" + image).length());
		assertTrue(db.getImages().isEmpty());
		// answer tables with the local SGQ columns and the server's response columns (grid cells)
		for (String table : new String[] { "connect_answers_246810", "connect_answers_strings_246810", "connect_answers_live_246810" }) {
			List<String> columns = columns(db, table);
			assertTrue(table, columns.contains("246810X13X1017SQ001_99") && columns.contains("submitdate"));
		}
		assertTrue(columns(db, "connect_answers_246810").contains("246810X10X1005"));
		assertEquals("EXIST", app.getSharedPreferences("com.selraren", 0).getString("SURVEYS_EXIST", ""));
		assertEquals("Household Survey", app.getSharedPreferences("com.selraren", 0).getString("246810", ""));
		assertFalse(app.getSharedPreferences("com.selraren", 0).getBoolean("IS_DOWNLOADING", true));
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		assertEquals("com.selraren.UPDATE_UI", sent.get(sent.size() - 1).getAction());
		assertEquals("https", TestSupport.lastScheme("/c_lite/get_survey_db.php"));
	}

	@Test
	public void surveyWithoutServerColumnsIsRefused() throws Exception {
		// 975310 is not activated on the server (LimeSurvey active N): get_survey_db.php answers []
		SurveyInstall.login("int_021", "field021");
		SurveyInstall.download("975310");

		assertEquals("Survey is not Active!", ShadowToast.getTextOfLatestToast());
		DatabaseHandler db = DatabaseHandler.getInitinstance(app);
		assertEquals(1, db.get_stored_survey_Updates("975310").getIs_installed()); // file downloaded, not installed
		assertFalse(db.get_stored_surveys().contains("975310"));
		assertTrue(columns(db, "connect_answers_975310").isEmpty());
		assertArrayEquals(new String[0], app.getSharedPreferences("com.selraren", 0).getAll().keySet().stream()
				.filter(k -> k.startsWith("975310")).toArray());
	}

	private static List<String> columns(DatabaseHandler db, String table) {
		Cursor c = db.getReadableDatabase().rawQuery("select name from pragma_table_info(?)", new String[] { table });
		List<String> names = new java.util.ArrayList<>();
		while (c.moveToNext())
			names.add(c.getString(0));
		c.close();
		return names;
	}
}
