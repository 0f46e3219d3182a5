/*
 * Robolectric tests for AboutSurveyActivity, a survey's home screen, and for
 * AboutRespondentActivity. setUp logs in through SurveyInstall and then takes the DatabaseHandler
 * instance. Each test installs surveys, seeds respondents or attendance marks in the
 * "com.selraren" preferences, and opens the screen with open(). It then clicks take_new or next
 * and checks the started intent, the stored Respondents rows and the RESPID preference. open()
 * pumps the main looper until the counts appear, so assertions never read empty text views.
 */
package com.selraRen.ui;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.selraRen.R;
import com.selraRen.SurveyInstall;
import com.selraRen.TestSupport;
import com.selraRen.beans.Respondents_bean;
import com.selraRen.constant.Constants;
import com.selraRen.database.DatabaseHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J15, J16: a survey's home screen (counts, tabs) and "take new"; AboutRespondentActivity. */
@RunWith(RobolectricTestRunner.class)
public class AboutSurveyActivityTest {

	/**
	 * One day in milliseconds, used to put an IN mark on the previous day so that no attendance
	 * counts as taken today.
	 */
	private static final long DAY = 24 * 60 * 60 * 1000L;

	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences shared = app.getSharedPreferences("com.selraren", 0);
	private DatabaseHandler db;

	@Before
	public void setUp() throws Exception {
		SurveyInstall.login();
		db = DatabaseHandler.getInitinstance(app);
	}

	@Test
	public void showsCountsAndStartsAnOtpLinkedRespondentThroughValidation() throws Exception {
		// Installing 135791 as well gives 246810 its linked OTP survey, which is why take new
		// later opens OTP validation with OTP "135791".
		SurveyInstall.install("135791");
		SurveyInstall.install("246810");
		// Two COM rows and one INC row give the counts 2, 1 and 3 asserted below.
		SurveyInstall.storeRespondent("246810", "1700000000001", "COM");
		SurveyInstall.storeRespondent("246810", "1700000000002", "COM");
		SurveyInstall.storeRespondent("246810", "1700000000003", "INC");

		Activity about = open("246810");
		assertEquals("Household Survey( ID :246810 )", text(about, R.id.header_text_inc));
		// The ids pair with their labels as asserted: text_inc holds the completed count and
		// text_com the incomplete one.
		assertEquals("Completed : 2", text(about, R.id.text_inc));
		assertEquals("Incomplete : 1", text(about, R.id.text_com));
		assertEquals("Total Respondents : 3", text(about, R.id.text_all));
		RecyclerView cards = about.findViewById(R.id.my_recycler_view);
		// One card per stored respondent: 2 completed plus 1 incomplete gives 3.
		assertEquals(3, cards.getAdapter().getItemCount());

		about.findViewById(R.id.take_new).performClick();
		Intent otp = TestSupport.nextStarted(about);
		assertEquals(OTP_Validation_Activity.class.getName(), otp.getComponent().getClassName());
		assertEquals("00", otp.getStringExtra("SURVEY_OPTION"));
		assertEquals("135791", otp.getStringExtra("OTP"));
		Respondents_bean bean = otp.getParcelableExtra("SURVEY_ID");
		assertEquals("246810", bean.getS_id());
		assertEquals("Household Survey", bean.getS_name());
		assertEquals("en", bean.getLanguage());
		assertEquals(shared.getString("RESPID", null), bean.getResp_id());
		// For an OTP-linked survey the new respondent is only written once validation succeeds, so
		// the table still holds the 3 seeded rows.
		assertEquals(3, db.GetAllRespondents("246810", "").size()); // stored only once validated
	}

	@Test
	public void takeNewAsksTheLanguageAndStartsTheSurvey() throws Exception {
		// This survey is installed with two languages, so take new first shows a language chooser.
		SurveyInstall.install(Constants.ATTENDENCE); // English and Hindi
		// An IN mark from yesterday means no attendance today, so the attendance survey may be
		// taken again.
		shared.edit().putLong("IN", System.currentTimeMillis() - DAY).commit();
		Activity about = open(Constants.ATTENDENCE);

		about.findViewById(R.id.take_new).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(2, dialog.getListView().getCount());
		assertTrue(String.valueOf(dialog.getListView().getItemAtPosition(1)).startsWith("hi-"));
		// Row 1 is the "hi-" entry; clicking it picks language "hi" for both the intent's bean and
		// the stored row.
		shadowOf(dialog.getListView()).performItemClick(1);
		Intent launch = TestSupport.nextStarted(about);
		assertEquals(LaunchSurveyActivity.class.getName(), launch.getComponent().getClassName());
		assertEquals("00", launch.getStringExtra("SURVEY_OPTION"));
		Respondents_bean bean = launch.getParcelableExtra("SURVEY_ID");
		assertEquals("hi", bean.getLanguage());
		List<Respondents_bean> stored = db.GetAllRespondents(Constants.ATTENDENCE, "");
		assertEquals(1, stored.size());
		assertEquals(bean.getResp_id(), stored.get(0).getResp_id());
		// Unlike the OTP path, the respondent is stored at once with status INC, and its id is
		// also saved as RESPID.
		assertEquals("INC", stored.get(0).getStatus());
		assertEquals("hi", stored.get(0).getLanguage());
		assertEquals(shared.getString("RESPID", null), bean.getResp_id());
	}

	@Test
	public void attendanceGatesTakingNew() throws Exception {
		SurveyInstall.install(Constants.ATTENDENCE);
		SurveyInstall.install("246810");
		// With attendance mandatory and the only IN mark a day old, take new on an ordinary survey
		// is refused with a toast.
		shared.edit().putBoolean(Constants.ATTENDENCE_IS_MUST, true).putLong("IN", System.currentTimeMillis() - DAY).commit();
		Activity about = open("246810");
		about.findViewById(R.id.take_new).performClick();
		assertEquals("Attendance is must before taking a survey.", ShadowToast.getTextOfLatestToast());

		// IN and OUT both set today means attendance is already closed, which refuses the survey
		// for a second reason.
		shared.edit().putLong("IN", System.currentTimeMillis()).putLong("OUT", System.currentTimeMillis()).commit();
		about.findViewById(R.id.take_new).performClick();
		assertEquals("You can not take survey after attendance out.", ShadowToast.getTextOfLatestToast());
		// Neither refusal may start a screen.
		assertNull(shadowOf(about).getNextStartedActivity());

		Activity attendance = open(Constants.ATTENDENCE);
		attendance.findViewById(R.id.take_new).performClick();
		// On the attendance survey itself, an IN mark from today refuses a second attendance.
		assertEquals("Attendance must be only once in a day", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(attendance).getNextStartedActivity());
	}

	@Test
	public void aboutRespondentStoresTheRespondentAndOpensTheSurvey() throws Exception {
		SurveyInstall.install(Constants.ATTENDENCE);
		Respondents_bean survey = new Respondents_bean();
		survey.setS_id(Constants.ATTENDENCE);
		survey.setLanguage("en");
		Intent in = new Intent(app, AboutRespondentActivity.class);
		in.putExtra("SURVEY_ID", survey);
		// The bean carries only the survey id and language, which is all this screen needs from
		// its caller.
		Activity about = Robolectric.buildActivity(AboutRespondentActivity.class, in).setup().get();
		while (shadowOf(about).getNextStartedActivity() != null)
			; // forget the screens started before (Main_DashBoard by the login)
		((EditText) about.findViewById(R.id.resp_name)).setText("Ravi Kumar");
		// With a name filled in, next stores the respondent, opens LaunchSurveyActivity and
		// finishes this screen.
		about.findViewById(R.id.btn_next).performClick();

		Intent launch = TestSupport.nextStarted(about);
		assertEquals(LaunchSurveyActivity.class.getName(), launch.getComponent().getClassName());
		assertEquals("00", launch.getStringExtra("SURVEY_OPTION"));
		assertEquals(Constants.ATTENDENCE, ((Respondents_bean) launch.getParcelableExtra("SURVEY_ID")).getS_id());
		List<Respondents_bean> stored = db.GetAllRespondents(Constants.ATTENDENCE, "");
		assertEquals(1, stored.size());
		assertEquals("Ravi Kumar", stored.get(0).getResp_name());
		// The stored respondent's id is the one saved as RESPID, which later screens use to find
		// it.
		assertEquals(shared.getString("RESPID", null), stored.get(0).getResp_id());
		assertTrue(about.isFinishing());
	}

	/** AboutSurveyActivity as the survey list's row click opens it, once its tabs have loaded. */
	private Activity open(String sid) throws Exception {
		// Opens the screen the same way a row click in the survey list does.
		final Activity about = SurveyInstall.openSurvey(sid);
		// Each poll advances the main looper by 100 ms; a non-empty Total text is taken as the
		// sign that the counts have loaded.
		TestSupport.waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return text(about, R.id.text_all).length() > 0;
		});
		return about;
	}

	/**
	 * Reads a TextView's current text as a plain string; a missing id would fail with a null
	 * pointer.
	 */
	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
