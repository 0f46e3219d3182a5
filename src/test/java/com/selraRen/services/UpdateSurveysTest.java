package com.selraRen.services;

import android.content.Context;

import com.selraRen.SplashActivity;
import com.selraRen.SurveyInstall;
import com.selraRen.TestSupport;
import com.selraRen.beans.Surveys;
import com.selraRen.database.DatabaseHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

/** J11: Update_Surveys, started by SplashActivity when the catalogue has a newer s_version of an installed survey. */
@RunWith(RobolectricTestRunner.class)
public class UpdateSurveysTest {

	private final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void newerVersionReplacesTheStoredDefinition() throws Exception {
		// int_021's 864200 is at version 2 on the server; version 1 (864200_v1.lss) is installed first,
		// from the catalogue row as login stored it while the server still listed version 1
		SurveyInstall.login("int_021", "field021");
		DatabaseHandler db = DatabaseHandler.getInitinstance(app);
		Surveys v1 = db.get_stored_survey_Updates("864200");
		v1.setS_version(1);
		v1.setS_url(v1.getS_url().replace("864200.lss", "864200_v1.lss"));
		db.store_survey_Update(v1);
		SurveyInstall.install("864200");
		db = DatabaseHandler.getinstance(app, "864200");
		assertEquals("Price of a litre of milk", db.GetQuestionByTittle("PRICE").getQuestion());
		assertNull(db.GetQuestionByTittle("BREAD"));

		// the next start: SplashActivity finds version 2 and starts Update_Surveys
		Robolectric.buildActivity(SplashActivity.class).setup();
		TestSupport.runService(Update_Surveys.class, TestSupport.waitForService(Update_Surveys.class)).destroy();

		db = DatabaseHandler.getinstance(app, "864200");
		assertEquals("Price of a litre of milk in rupees", db.GetQuestionByTittle("PRICE").getQuestion());
		assertEquals("BREAD", db.GetQuestionByTittle("BREAD").getTitle());
		// the old attributes are replaced, not kept beside the new ones
		assertEquals(1, db.GetAllAttributes("5002").size());
		assertEquals("200", db.GetAllAttributes("5002").get(0).getValue());
		Surveys now = db.get_stored_survey_Updates("864200");
		assertEquals(2, now.getS_version());
		assertEquals(2, now.getIs_installed());
		assertFalse(app.getSharedPreferences("com.selraren", 0).getBoolean("IS_DOWNLOADING", true));
		assertEquals("https", TestSupport.lastScheme("/c_lite/get_survey_db.php"));
	}
}
