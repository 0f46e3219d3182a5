/*
 * Robolectric tests for the attendance survey's upload through UploadAttendanceActivity, and for
 * the IN/OUT marks that the upload, the dashboard and the login leave in the "com.selraren"
 * preferences. setUp starts the backend and deletes its attendance log so the backend sees a fresh
 * day. It also back-dates IN and OUT by a day, logs in and installs the attendance survey.
 * takeAttendance() stores a completed respondent with two answers, submit() opens the upload
 * screen for it, and the tests read the backend's attendance.jsonl, one JSON object per line.
 */
package com.selraRen.ui;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.selraRen.R;
import com.selraRen.SurveyInstall;
import com.selraRen.TestSupport;
import com.selraRen.beans.Respondents_bean;
import com.selraRen.constant.Constants;
import com.selraRen.database.DatabaseHandler;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Attendance (J25, J26 and the login's check): upload of the attendance survey, and the in/out marks the server's answers leave in the prefs. */
@RunWith(RobolectricTestRunner.class)
public class AttendanceTest {

	private static final String SID = Constants.ATTENDENCE;
	/**
	 * The backend appends one JSON line per attendance event it accepts; its absence means no
	 * attendance today.
	 */
	private static final File ATTENDANCE_LOG = new File(TestSupport.BACKEND_RUNTIME, "attendance.jsonl");
	private static final long DAY = 24 * 60 * 60 * 1000L;

	private Application app;
	private SharedPreferences shared;
	private DatabaseHandler db;
	private Intent dashboard;

	@After
	public void tearDown() {
		// Deleted again afterwards, so later tests do not find a day already marked.
		ATTENDANCE_LOG.delete(); // other tests' users have no attendance today
	}

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		shared = app.getSharedPreferences("com.selraren", 0);
		TestSupport.startBackend();
		ATTENDANCE_LOG.delete(); // a new day for the backend
		// marks left from yesterday
		shared.edit().putLong("IN", System.currentTimeMillis() - DAY).putLong("OUT", System.currentTimeMillis() - DAY).commit();
		dashboard = SurveyInstall.login();
		db = DatabaseHandler.getInitinstance(app);
		SurveyInstall.install(SID);
	}

	@Test
	public void submittedAttendanceIsUploadedWithItsPhotoAndLeavesThePhone() throws Exception {
		String resp = takeAttendance(System.currentTimeMillis());
		// The photo must sit in a folder named after the respondent, with the file named survey
		// id, respondent id, SGQ and a timestamp, for the upload to pick it up.
		File selfie = new File(Constants.SD_CARD_Photo_Dir + "/" + resp + "/" + SID + "_" + resp + "_111111X30X4003_" + System.currentTimeMillis() + ".jpg");
		TestSupport.writeJpeg(selfie);

		UploadAttendanceActivity upload = submit(resp);
		final TextView images = upload.findViewById(R.id.res_img_status);
		// The image status is set after the data upload, so once it reads success the data status
		// can be asserted directly.
		TestSupport.waitFor(() -> images.getText().toString().equals("Images uploaded successfully."));
		assertEquals("Data uploaded successfully.", ((TextView) upload.findViewById(R.id.res_status)).getText().toString());

		List<String> lines = Files.readAllLines(ATTENDANCE_LOG.toPath());
		assertEquals(1, lines.size());
		JSONObject in = new JSONObject(lines.get(0));
		assertEquals("in", in.getString("type"));
		assertEquals("int_007", in.getString("user_id"));
		assertEquals(resp, in.getString("resp_id"));
		assertEquals("1", in.getString("survey_version"));
		assertEquals("A2", in.getJSONObject("data").getString("111111X30X4002"));
		// The answers are keyed by SGQ under "data", and the respondent id travels at top level,
		// not inside the answers.
		assertFalse(in.getJSONObject("data").has("resp_id"));
		assertTrue(new File(TestSupport.BACKEND_RUNTIME, "photos/" + SID + "/" + selfie.getName()).isFile());
		// After a full success the photo folder, the respondent row and its answers leave the
		// phone; only a history entry keeps the respondent id.
		assertFalse(selfie.getParentFile().exists());
		assertNull(db.GetRespondent(SID, resp));
		assertEquals(resp, db.getHistory(SID).get(0).getInfo());
		upload.findViewById(R.id.btn_done_upload).performClick();
		assertTrue(upload.isFinishing());
	}

	@Test
	public void photosThatDoNotGoUpKeepTheAttendanceOnThePhone() throws Exception {
		String resp = takeAttendance(System.currentTimeMillis());
		File selfie = new File(Constants.SD_CARD_Photo_Dir + "/" + resp + "/" + SID + "_" + resp + "_111111X30X4003_" + System.currentTimeMillis() + ".jpg");
		TestSupport.writeJpeg(selfie);
		ProxySelector network = ProxySelector.getDefault();
		// Only requests to image_upload.php go through a proxy on a local port so that they fail;
		// every other request connects directly, so the data upload still succeeds.
		ProxySelector.setDefault(new ProxySelector() { // the connection drops as the photos go up
			public List<Proxy> select(URI uri) {
				return Collections.singletonList(uri.getPath().endsWith("/image_upload.php") ? new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 9)) : Proxy.NO_PROXY);
			}

			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
		try {
			submit(resp);
			TestSupport.waitFor(() -> "Media not uploaded".equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			// The default selector is restored even if the wait fails, so later tests have a
			// working network.
			ProxySelector.setDefault(network);
		}
		// A failed photo upload keeps both the photo file and the respondent for a later retry.
		assertTrue(selfie.exists());
		assertNotNull(db.GetRespondent(SID, resp));
	}

	@Test
	public void serverAnswersAreKeptAsTheInAndOutMarks() throws Exception {
		// the login's check (363) found nothing today: yesterday's marks are forgotten
		assertFalse(shared.contains("IN"));
		assertFalse(shared.contains("OUT"));

		// The first attendance of the day is accepted and sets the IN mark.
		submitAndWait(takeAttendance(System.currentTimeMillis()));
		// a second attendance the same day: 701, already in
		String again = takeAttendance(System.currentTimeMillis());
		// A second submit the same day is refused by the server, sets no OUT mark and keeps the
		// respondent.
		submit(again);
		TestSupport.waitFor(() -> "Attendance already marked in today".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(shared.contains("IN"));
		assertFalse(shared.contains("OUT"));
		assertNotNull(db.GetRespondent(SID, again));

		// the dashboard's attendance out (362): 702
		Main_DashBoard main = Robolectric.buildActivity(Main_DashBoard.class, dashboard).setup().get();
		main.findViewById(R.id.btn_att_out).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.waitFor(() -> "Attendance out marked".equals(ShadowToast.getTextOfLatestToast()));
		long out = shared.getLong("OUT", 0);
		// OUT must have been stamped within the last minute, which means it comes from this click
		// and not from setUp.
		assertTrue(System.currentTimeMillis() - out < 60000);
		assertTrue(shared.contains("IN"));
		// The log's second line is the out event that follows the first line's in event.
		assertEquals("out", new JSONObject(Files.readAllLines(ATTENDANCE_LOG.toPath()).get(1)).getString("type"));

		// logging in again the same day: the check answers 702 and both marks stay set
		shared.edit().clear().commit();
		SurveyInstall.login();
		assertTrue(shared.contains("IN"));
		assertTrue(shared.contains("OUT"));
	}

	@Test
	public void attendanceNotStartedTodayIsNotSent() throws Exception {
		// Started a day ago, this attendance is refused by the phone: no log line is written and
		// the row stays.
		String old = takeAttendance(System.currentTimeMillis() - DAY);
		submit(old);
		TestSupport.waitFor(() -> "This attendance is not for today.".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ATTENDANCE_LOG.exists());
		assertNotNull(db.GetRespondent(SID, old));
	}

	// ---- the app's own steps ----

	/** A finished attendance respondent, stored as AboutSurveyActivity, the answer views and Thank_you_frag store it. */
	private String takeAttendance(long started) {
		// The respondent id is the start time in milliseconds, as a string.
		String resp = "" + started;
		DatabaseHandler.getinstance(app, SID);
		Respondents_bean r_bean = new Respondents_bean();
		r_bean.setResp_id(resp);
		r_bean.setResp_name("358240051111110");
		r_bean.setLast_quest("not found");
		r_bean.setStart_time(started);
		r_bean.setLast_update(started);
		r_bean.setS_id(SID);
		r_bean.setLanguage("en");
		// The survey name is read from the preferences under the survey id, with "connect lite"
		// when absent.
		r_bean.setS_name(shared.getString(SID, "connect lite"));
		r_bean.setStatus("INC");
		db.InsertRespondent(r_bean);
		db.InitAnswerTable(SID, resp);
		db.InsertAnswer(SID, "111111X30X4002", "A2", resp);
		db.InsertAnswer(SID, "111111X30X4004", "28.6139,77.209", resp);
		// Marked complete one minute after it started, as a finished attendance would be.
		db.Update_Respondents(SID, resp, started + 60000, "COM");
		return resp;
	}

	/** The attendance survey's SUBMIT button: UploadAttendanceActivity with bundle "resp_id". */
	private UploadAttendanceActivity submit(String resp) {
		Intent intent = new Intent(app, UploadAttendanceActivity.class);
		Bundle bundle = new Bundle();
		// The upload screen finds the respondent through the bundle key "resp_id".
		bundle.putString("resp_id", resp);
		intent.putExtras(bundle);
		return Robolectric.buildActivity(UploadAttendanceActivity.class, intent).setup().get();
	}

	private void submitAndWait(String resp) throws Exception {
		// Waits until the data upload reports success, without waiting for the image status.
		final TextView data = submit(resp).findViewById(R.id.res_status);
		TestSupport.waitFor(() -> data.getText().toString().equals("Data uploaded successfully."));
	}
}
