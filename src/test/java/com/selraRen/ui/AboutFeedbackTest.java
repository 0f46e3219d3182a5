/*
 * Robolectric tests drive three screens against a running test backend: the about screen's version
 * text and store link, the feedback screen's empty-input check and its hand-off to
 * CrashReportingService, and the greeting toast of ActivityBooglaSurvey. setUp starts the backend
 * and seeds the "com.selraren" preferences with the device id, app version, user name and
 * interviewer name that these screens read. The feedback test then runs the started service itself
 * and reads the newest JSON file the backend wrote under its errors directory.
 */
package com.selraRen.ui;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.selraRen.R;
import com.selraRen.TestSupport;
import com.selraRen.services.CrashReportingService;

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
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J37 about screen, the feedback screen, and the greeting screen ActivityBooglaSurvey. */
@RunWith(RobolectricTestRunner.class)
public class AboutFeedbackTest {

	private Application app;

	@Before
	public void setUp() throws Exception {
		// The backend must be up before any test, because the feedback test's service posts its
		// report to it.
		TestSupport.startBackend();
		app = RuntimeEnvironment.getApplication();
		// as SplashActivity and LoginActivity write them for int_007
		app.getSharedPreferences("com.selraren", Context.MODE_PRIVATE).edit()
				.putString("IMEI", "356938035643809").putString("APPVERSION", "1.0")
				.putString("USER_NAME", "Asha Verma").putString("USER_Interviewer_NAME", "int_007").commit();
	}

	@Test
	public void aboutShowsTheVersionAndOpensTheStore() {
		About_App about = Robolectric.buildActivity(About_App.class).setup().get();
		String info = ((TextView) about.findViewById(R.id.info)).getText().toString();
		// The version line is built from the APPVERSION value seeded in setUp, so "1.0" here must
		// match that seed.
		assertTrue(info, info.startsWith("Version 1.0\n\n") && info.contains("SDK : 35"));
		about.findViewById(R.id.check_update).performClick();
		Intent store = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.selraRen", store.getDataString());
	}

	@Test
	public void feedbackReachesTheServerWithTheSender() throws Exception {
		FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
		EditText text = (EditText) feedback.findViewById(R.id.feedback_text);
		// With the field still empty, the click must only set an error on the field and must not
		// start any service.
		feedback.findViewById(R.id.send_feedback).performClick();
		assertEquals("Please, write your feedback", text.getError().toString());
		assertNull(shadowOf(app).peekNextStartedService());

		text.setText("The photo question crashes on retake");
		feedback.findViewById(R.id.send_feedback).performClick();
		assertEquals("Thank you for your feedback", ShadowToast.getTextOfLatestToast());
		assertTrue(feedback.isFinishing());
		// Robolectric only records the service start; the intent is kept so the service can be run
		// by hand below.
		Intent report = shadowOf(app).getNextStartedService();
		assertEquals(CrashReportingService.class.getName(), report.getComponent().getClassName());

		final File dir = new File(TestSupport.BACKEND_RUNTIME, "errors");
		// Counting the files first lets the wait detect exactly one new report, even when earlier
		// tests left files in the directory.
		final int before = dir.exists() ? dir.list().length : 0;
		// Running the recorded intent through a real service instance is what makes the report
		// actually reach the backend.
		Robolectric.buildService(CrashReportingService.class, report).create().startCommand(0, 1);
		TestSupport.waitFor(() -> dir.exists() && dir.list().length == before + 1);
		File last = null;
		// The file whose name sorts last is taken as the newest, which assumes the backend names
		// its files so that they sort in write order.
		for (File f : dir.listFiles())
			if (last == null || f.getName().compareTo(last.getName()) > 0)
				last = f;
		JSONObject sent = new JSONObject(new String(Files.readAllBytes(last.toPath()), "UTF-8"));
		assertEquals("Asha Verma", sent.getString("user_name"));
		// error_logs starts with the typed feedback after a "FEEDBACK :- " prefix and also carries
		// the IMEI read from the preferences.
		assertTrue(sent.getString("error_logs").startsWith("FEEDBACK :- The photo question crashes on retake\n"));
		assertTrue(sent.getString("error_logs").contains("IMEI :- 356938035643809"));
	}

	@Test
	public void booglaSurveyGreetsTheUserItIsGiven() {
		// The extra key "User_name" must match the key the activity reads, and its value is echoed
		// in the toast.
		Intent intent = new Intent(app, ActivityBooglaSurvey.class).putExtra("User_name", "int_007");
		Robolectric.buildActivity(ActivityBooglaSurvey.class, intent).setup();
		assertEquals("Hi int_007, this is an Activity.", ShadowToast.getTextOfLatestToast());
	}
}
