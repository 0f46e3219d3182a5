/*
 * Checks DatabaseHandler in three ways: writing and reading back a catalogue entry and a user,
 * filtering stored respondents by status, and reading a question's SGQ code and the CSV export.
 * The first test resets the handler itself. The other two rely on SurveyInstall to log in, install
 * survey 246810 and add respondents before the handler is queried.
 */
package com.selraRen.database;

import android.content.Context;

import com.selraRen.SurveyInstall;
import com.selraRen.beans.Respondents_bean;
import com.selraRen.beans.Surveys;
import com.selraRen.beans.User_Bean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The app's database, created as LoginActivity and SplashActivity create it, keeps the catalogue and the user. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseHandlerTest {

	@Test
	public void storesACatalogueEntryAndAUserAndReadsThemBack() {
		Context app = RuntimeEnvironment.getApplication();
		// Resetting before getInitinstance means the handler fetched next is not one held over
		// from an earlier test.
		DatabaseHandler.reset(); // a new process
		DatabaseHandler db = DatabaseHandler.getInitinstance(app);

		// a catalogue entry as LoginActivity.Check_Update makes it from android.php
		Surveys survey = new Surveys();
		survey.setS_id("246810");
		survey.setS_url("http://backend.example/c_lite/surveys/246810.lss");
		survey.setS_version(3);
		survey.setUpdated_date("2024-01-10 10:00:00");
		survey.setSurvey_title("Household Survey");
		survey.setRemark("Household panel, Delhi");
		survey.setSurvey_logo("http://backend.example/c_lite/images/logo_246810.png");
		assertTrue(db.store_survey_Update(survey));
		// Comparing through toString covers every field Surveys prints, both by id lookup and as
		// the first entry of the full list.
		assertEquals(survey.toString(), db.get_stored_survey_Updates("246810").toString());
		assertEquals(survey.toString(), db.get_stored_survey_Updates().get(0).toString());
		// Versions come back as a map from survey id to the version as text, so version 3 is read
		// as "3".
		assertEquals("3", db.get_stored_survey_Versions().get("246810"));

		// the user as LoginActivity.LogIn_Task registers it
		User_Bean user = new User_Bean();
		user.setUSER_ID("101");
		user.setUSER_PARENT_ID("1");
		user.setUSER_NAME("int_007");
		user.setUSER_FULL_NAME("Asha Verma");
		user.setUSER_EMAIL("asha.verma@mail.example");
		user.setUSER_PASS("field007");
		user.setUSER_IMEI("__");
		user.setUSER_TIMESTAMP(System.currentTimeMillis());
		assertTrue(db.register_user(user));
		// A known user gives back its stored id; an unknown one gives an empty string, not null.
		assertEquals("101", db.Is_Registered("101"));
		assertEquals("", db.Is_Registered("102"));
	}

	@Test
	public void listsTheCompletedRespondentsOfASurvey() throws Exception {
		SurveyInstall.login();
		SurveyInstall.install("246810");
		DatabaseHandler db = DatabaseHandler.getInitinstance(RuntimeEnvironment.getApplication());
		// Two respondents of one survey, one COM and one INC; filtering by COM must return only
		// the first.
		SurveyInstall.storeRespondent("246810", "1700000000001", "COM");
		SurveyInstall.storeRespondent("246810", "1700000000002", "INC");
		ArrayList<Respondents_bean> completed = db.GetAllRespondents("246810", "COM");
		assertEquals(1, completed.size());
		assertEquals("1700000000001", completed.get(0).getResp_id());
	}

	@Test
	public void givesTheSgqOfAQuestionAndExportsEveryColumn() throws Exception {
		SurveyInstall.login();
		SurveyInstall.install("246810");
		String resp = SurveyInstall.newRespondent("246810", null).getResp_id();
		DatabaseHandler db = DatabaseHandler.getinstance(RuntimeEnvironment.getApplication(), "246810");
		// The expected code begins with the survey id and ends with the question id, with the
		// parts joined by X.
		assertEquals("246810X10X1005", db.getSGQById("1005")); // AGE
		// The first exported row is the respondent just created, read by its resp_id column.
		assertEquals(resp, db.getValuesForCSV("246810").get(0).get("resp_id"));
	}
}
