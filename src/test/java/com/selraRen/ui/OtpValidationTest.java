/*
 * Tests the OTP screen that a new respondent of survey 246810 passes before an interview, with the
 * code sent through the OTP survey 135791. setUp logs in, installs both surveys, and opens the
 * screen through the survey page's "take new" button, keeping that intent in fromAboutSurvey.
 * Tests type into the phone and code fields, tap generate or verify, then read the status text,
 * the request the backend appended to otp.jsonl, the next started activity and the stored
 * respondents. generate() takes the code from that log.
 */
package com.selraRen.ui;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.selraRen.R;
import com.selraRen.SurveyInstall;
import com.selraRen.TestSupport;
import com.selraRen.beans.Respondents_bean;
import com.selraRen.database.DatabaseHandler;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J17: OTP validation of a new respondent of 246810, linked to the OTP survey 135791. */
@RunWith(RobolectricTestRunner.class)
public class OtpValidationTest {

	/**
	 * The backend appends one JSON line per OTP request; lastRequest reads the final line.
	 */
	private static final File OTP_LOG = new File(TestSupport.BACKEND_RUNTIME, "otp.jsonl");
	/** The SGQ of 246810's question OTP (help {OTP_135791}) in stubs/backend/data/surveys/246810.lss. */
	private static final String OTP_SGQ = "246810X10X1003";

	private final Application app = RuntimeEnvironment.getApplication();
	private DatabaseHandler db;
	private Activity otp;
	private Intent fromAboutSurvey;

	@Before
	public void setUp() throws Exception {
		SurveyInstall.login();
		// Both surveys are installed before the screen opens, because the screen loads the OTP
		// survey while opening.
		SurveyInstall.install("135791");
		SurveyInstall.install("246810");
		db = DatabaseHandler.getInitinstance(app);
		open();
	}

	@Test
	public void sendsTheOtpSurveyAndAcceptsOnlyTheRightCode() throws Exception {
		// Five digits are refused on the device, before anything is sent.
		type(R.id.edit_phone, "98765");
		otp.findViewById(R.id.generate_otp).performClick();
		assertEquals("Enter valid phone number!", text(R.id.status));

		String code = generate("9812345670");
		JSONObject sent = lastRequest();
		assertEquals("135791", sent.getString("survey_id"));
		assertEquals("9812345670", sent.getString("phone"));
		// The respondent id made on the survey page must be the one sent to the server and later
		// stored.
		Respondents_bean bean = fromAboutSurvey.getParcelableExtra("SURVEY_ID");
		assertEquals(bean.getResp_id(), sent.getString("resp_id"));
		JSONObject answers = sent.getJSONObject("data");
		assertEquals("9812345670", answers.getString("135791X20X3001")); // RMNumber
		assertEquals(code, answers.getString("135791X20X3003")); // OTP
		assertEquals("246810", answers.getString("135791X20X3006")); // SID
		assertEquals("int_007", answers.getString("135791X20X3007")); // InterviewerID

		// The wrong code is chosen to differ from the real one: "222222" if the real code happens
		// to be "111111", else "111111".
		type(R.id.edit_otp, code.equals("111111") ? "222222" : "111111");
		otp.findViewById(R.id.verify_otp).performClick();
		assertEquals("1 wrong attempts! Total allowed : 3", text(R.id.status));
		// Nothing is stored after a wrong code.
		assertTrue(db.GetAllRespondents("246810", "").isEmpty());

		type(R.id.edit_otp, code);
		otp.findViewById(R.id.verify_otp).performClick();
		Intent launch = started();
		assertEquals(LaunchSurveyActivity.class.getName(), launch.getComponent().getClassName());
		// The stored OTP value joins code and phone with an underscore, e.g. code 482913 with
		// phone 9812345670 gives 482913_9812345670.
		assertEquals(code + "_9812345670", ((Respondents_bean) launch.getParcelableExtra("SURVEY_ID")).getOtp());
		List<Respondents_bean> stored = db.GetAllRespondents("246810", "");
		assertEquals(1, stored.size());
		assertEquals(bean.getResp_id(), stored.get(0).getResp_id());
		assertEquals(code + "_9812345670", stored.get(0).getOtp());
		// The OTP screen closes once the survey is launched.
		assertTrue(otp.isFinishing());
	}

	@Test
	public void threeWrongCodesMarkTheRespondentAsSpam() throws Exception {
		String code = generate("9812345671");
		String wrong = code.equals("111111") ? "222222" : "111111";
		// Each wrong try raises the count shown: 1, then 2, then 3, against 3 allowed.
		for (int i = 1; i <= 3; i++) {
			type(R.id.edit_otp, wrong);
			otp.findViewById(R.id.verify_otp).performClick();
			assertEquals(i + " wrong attempts! Total allowed : 3", text(R.id.status));
		}
		// After three wrong tries even the right code is refused, and so is a new code request.
		type(R.id.edit_otp, code);
		otp.findViewById(R.id.verify_otp).performClick();
		assertEquals("Identified user as spam ! Take new survey.", text(R.id.status));
		otp.findViewById(R.id.generate_otp).performClick();
		assertEquals("Identified user as spam ! Take new survey.", text(R.id.status));
		// The main looper is drained so that any delayed start would show up before the null
		// check.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(otp).getNextStartedActivity());
		assertTrue(db.GetAllRespondents("246810", "").isEmpty());
	}

	@Test
	public void refusesAPhoneTheServerHasAlreadySurveyed() throws Exception {
		// a response of 246810 the server holds (as upload_v2.php keeps it) with this phone verified
		File earlier = new File(TestSupport.BACKEND_RUNTIME, "responses/246810/1700000009999.json");
		// The server-side response's OTP answer already holds this phone after the underscore,
		// which is what the screen checks against.
		earlier.getParentFile().mkdirs();
		Files.write(earlier.toPath(), new JSONObject().put("user_id", "int_007")
				.put("data", new JSONObject().put(OTP_SGQ, "482913_9812345672")).toString().getBytes(StandardCharsets.UTF_8));
		try {
			type(R.id.edit_phone, "9812345672");
			otp.findViewById(R.id.generate_otp).performClick();
			// The screen finishes itself after the server reports the phone, so the test waits for
			// that first.
			TestSupport.waitFor(() -> otp.isFinishing());
			assertEquals("This Respondent has already taken this survey!", ShadowToast.getTextOfLatestToast());
			// Verify stays disabled because no code was generated.
			assertFalse(((TextView) otp.findViewById(R.id.verify_otp)).isEnabled());
			assertTrue(db.GetAllRespondents("246810", "").isEmpty());
		} finally {
			// Deleted in finally so this record cannot make other tests see the phone as already
			// surveyed.
			earlier.delete();
		}
	}

	/** OTP_Validation_Activity with the intent AboutSurveyActivity's "take new" sends, once it has loaded the OTP survey. */
	private void open() throws Exception {
		// openSurvey gives the survey page; tapping "take new" makes it start the OTP screen.
		Activity about = SurveyInstall.openSurvey("246810");
		about.findViewById(R.id.take_new).performClick();
		fromAboutSurvey = started();
		assertEquals(OTP_Validation_Activity.class.getName(), fromAboutSurvey.getComponent().getClassName());
		otp = Robolectric.buildActivity(OTP_Validation_Activity.class, fromAboutSurvey).setup().get();
		// The loading dialog is the latest one after setup; the screen is ready once it is
		// dismissed.
		final Dialog loading = ShadowDialog.getLatestDialog();
		TestSupport.waitFor(() -> shadowOf(loading).hasBeenDismissed());
	}

	/** Types the phone, taps "Generate OTP" and answers the code the server sent (its SMS). */
	private String generate(String phone) throws Exception {
		type(R.id.edit_phone, phone);
		otp.findViewById(R.id.generate_otp).performClick();
		final Button button = otp.findViewById(R.id.generate_otp);
		// The test waits for the label to change before reading the log, so the request line is
		// there to read.
		TestSupport.waitFor(() -> button.getText().toString().equals("Resend OTP"));
		assertTrue(otp.findViewById(R.id.verify_otp).isEnabled());
		JSONObject sent = lastRequest();
		assertEquals(phone, sent.getString("phone"));
		// The code is read from what the app sent to the backend, not from the screen.
		return sent.getString("otp");
	}

	private static JSONObject lastRequest() throws Exception {
		List<String> lines = Files.readAllLines(OTP_LOG.toPath(), StandardCharsets.UTF_8);
		// Only the newest line is returned; earlier lines belong to earlier requests.
		return new JSONObject(lines.get(lines.size() - 1));
	}

	private Intent started() throws Exception {
		// Collected in a list because a lambda cannot assign a local variable.
		final List<Intent> next = new ArrayList<>();
		TestSupport.waitFor(() -> {
			// Each poll advances the main looper 50 ms so posted and delayed starts run; intents
			// are read from the application, since the start may come from either activity.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Intent i = shadowOf(app).getNextStartedActivity();
			if (i != null)
				next.add(i);
			return !next.isEmpty();
		});
		return next.get(0);
	}

	private void type(int id, String text) {
		((EditText) otp.findViewById(id)).setText(text);
	}

	private String text(int id) {
		return ((TextView) otp.findViewById(id)).getText().toString();
	}
}
