package com.selraRen.services;

import android.content.Context;
import android.content.Intent;

import com.google.firebase.database.FirebaseDatabase;
import com.selraRen.SurveyInstall;
import com.selraRen.TestSupport;
import com.selraRen.beans.Respondents_bean;
import com.selraRen.database.DatabaseHandler;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

/** FireExportService, started with a respondent (extra "RESP"): its answers go to the Firebase node of the survey and device. */
@RunWith(RobolectricTestRunner.class)
public class FireExportServiceTest {

	private final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void exportsTheAnswersWithTheSender() throws Exception {
		SurveyInstall.login();
		SurveyInstall.install("246810");
		Respondents_bean r = SurveyInstall.newRespondent("246810", null);
		SurveyInstall.holdAnswer("246810X10X1002", "Asha");
		DatabaseHandler.getinstance(app, "246810").InsertAnswerMap("246810", r.getResp_id());

		TestSupport.runService(FireExportService.class, new Intent(app, FireExportService.class).putExtra("RESP", r));

		String imei = app.getSharedPreferences("com.selraren", 0).getString("IMEI", "");
		JSONObject sent = new JSONObject((String) FirebaseDatabase.DATA.get("246810_/" + imei));
		assertEquals("int_007", sent.getString("user_id"));
		assertEquals("Asha", sent.getJSONObject("246810").getJSONObject(r.getResp_id()).getString("246810X10X1002"));
	}
}
