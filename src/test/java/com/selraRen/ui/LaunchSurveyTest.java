/*
 * Robolectric tests walk a respondent through LaunchSurveyActivity on the installed survey 246810
 * and on the attendance survey, using SurveyInstall helpers to launch, press next, wait for a page
 * and read stored answers. Views are reached through the static GlobalQuestFragment.View_Group,
 * which holds the page on screen. State is read from LaunchSurveyActivity's static next button and
 * thres_hold, from the saved position stored in the preferences under the respondent id, and from
 * the answer and respondent tables. newRespondent() builds the starting intent the way the
 * take-new and OTP screens do, and resumeIntent() reopens a stored respondent at a chosen group.
 */
package com.selraRen.ui;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.selraRen.R;
import com.selraRen.SurveyInstall;
import com.selraRen.TestSupport;
import com.selraRen.constant.Constants;
import com.selraRen.database.DatabaseHandler;
import com.selraRen.fragments.GlobalQuestFragment;
import com.selraRen.fragments.Thank_you_frag;
import com.selraRen.services.Upload_service;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static com.selraRen.SurveyInstall.launchSurvey;
import static com.selraRen.SurveyInstall.pressNext;
import static com.selraRen.SurveyInstall.resumeIntent;
import static com.selraRen.SurveyInstall.storedAnswer;
import static com.selraRen.SurveyInstall.waitForPage;
import static com.selraRen.TestSupport.findSpinner;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Filling in a survey (J18), its relevance, piping and equations (J19) and its finish (J20), on the installed survey 246810 and the attendance survey. */
@RunWith(RobolectricTestRunner.class)
public class LaunchSurveyTest {

	private static final String SID = "246810";
	/**
	 * The verified OTP value passed in the intent; the survey shows it in question 1003 and stores
	 * it as that question's answer.
	 */
	private static final String OTP = "482913_9876543210";

	private final Context app = RuntimeEnvironment.getApplication();
	private SharedPreferences shared;

	@Before
	public void setUp() throws Exception {
		shared = app.getSharedPreferences("com.selraren", 0);
		SurveyInstall.login();
		SurveyInstall.install(SID);
	}

	@Test
	public void fillsInGroupByGroupWithNextAndPrevious() throws Exception {
		LaunchSurveyActivity a = launchSurvey(newRespondent(SID), 1);
		String resp = shared.getString("RESPID", "");
		assertEquals(OTP, edit(1003).getText().toString()); // the OTP question shows the verified OTP

		// a mandatory question left empty: refused, nothing stored
		pressNext();
		assertEquals("Please answer all questions", ShadowToast.getTextOfLatestToast());
		// A refused next leaves thres_hold on group 1.
		assertEquals(1, LaunchSurveyActivity.thres_hold);
		assertNull(storedAnswer("connect_answers", SID, "246810X10X1002", resp));

		respondent("Asha Verma", 0, "42");
		pressNext();
		waitForPage(a, 3); // term_minor has nothing to show for an adult
		assertEquals("Asha Verma", storedAnswer("connect_answers", SID, "246810X10X1002", resp));
		assertEquals("42", storedAnswer("connect_answers", SID, "246810X10X1005", resp));
		assertEquals(OTP, storedAnswer("connect_answers", SID, "246810X10X1003", resp));
		assertEquals("Asha Verma", storedAnswer("connect_answers_strings", SID, "246810X10X1002", resp));
		assertEquals(2, shared.getInt(resp, 0)); // the saved position, one behind the group shown
		// A respondent stays INC while the survey is in progress.
		assertEquals("INC", DatabaseHandler.getinstance(app, SID).GetRespondent(SID, resp).getStatus());

		// previous: group 1 again, with its answers given back
		a.findViewById(R.id.btn_previous).performClick();
		waitForPage(a, 1);
		// The restored answers appear after the page loads, so the test polls for them instead of
		// reading them at once.
		TestSupport.waitFor(() -> edit(1002).getText().toString().equals("Asha Verma") && edit(1005).getText().toString().equals("42"));
		radio(1004, 0).setChecked(true);
		pressNext();
		waitForPage(a, 3);

		// the device's back key steps back the same way, and the survey stays open
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		waitForPage(a, 1);
		assertFalse(a.isFinishing());
	}

	@Test
	public void aQuickSecondTapOnNextSavesAndAdvancesOnce() throws Exception {
		newRespondent(SID);
		String resp = shared.getString("RESPID", "");
		// Resumes the stored respondent directly at group 3, the household group.
		LaunchSurveyActivity a = launchSurvey(resumeIntent(SID, resp, 3), 3);
		household("A1");
		// A direct click followed at once by pressNext makes two quick taps; only one save and one
		// advance may happen, giving thres_hold 4 and saved position 3.
		LaunchSurveyActivity.next.performClick();
		pressNext();
		waitForPage(a, 4);
		TestSupport.settle();
		assertEquals(4, LaunchSurveyActivity.thres_hold);
		assertEquals(3, shared.getInt(resp, 0));
	}

	@Test
	public void openedWithoutExtrasTheSurveyClosesWithoutACrash() {
		// Launched with no extras, the activity must finish during create instead of crashing.
		assertTrue(Robolectric.buildActivity(LaunchSurveyActivity.class).create().get().isFinishing());
	}

	@Test
	public void earlierAnswersDecideWhatIsShownAndPiped() throws Exception {
		// AGE decides the term_minor page, through the equation AGECALC: AGEGRP = 1 (minor) or 2
		LaunchSurveyActivity a = launchSurvey(newRespondent(SID), 1);
		String resp = shared.getString("RESPID", "");
		// Gender 1 and age 15 make AGEGRP 1, so group 2, the terminate page, is shown.
		respondent("Ravi Kumar", 1, "15");
		pressNext();
		waitForPage(a, 2);
		assertEquals("The respondent is under 18 years, the interview ends here", ((TextView) GlobalQuestFragment.View_Group.findViewWithTag("PlainText")).getText().toString());
		// On the terminate page the next button carries the tag "term".
		assertEquals("term", LaunchSurveyActivity.next.getTag());
		// The computed AGEGRP is stored as the answer of question 1007.
		assertEquals("1", storedAnswer("connect_answers", SID, "246810X10X1007", resp));

		// AGEGRP decides the FAMILY question (K) of Details
		a.findViewById(R.id.home).performClick(); // the toolbar's home
		a = launchSurvey(resumeIntent(SID, resp, 5), 5);
		assertNull(GlobalQuestFragment.View_Group.findViewById(2017));
		assertTrue(GlobalQuestFragment.View_Group.findViewById(2019) instanceof EditText);

		a.findViewById(R.id.home).performClick();
		a = launchSurvey(resumeIntent(SID, resp, 1), 1);
		TestSupport.waitFor(() -> edit(1005).getText().toString().equals("15"));
		// Age 42 turns AGEGRP into 2, so the next press skips the terminate page and goes to group
		// 3.
		radio(1004, 1).setChecked(true);
		edit(1005).setText("42");
		pressNext();
		waitForPage(a, 3);
		assertEquals("2", storedAnswer("connect_answers", SID, "246810X10X1007", resp));
		// piping of RespondentName into HOUSE
		assertEquals("Ravi Kumar, what kind of house do you live in?", ((TextView) GlobalQuestFragment.View_Group.findViewWithTag(1009)).getText().toString());

		// the condition on RENT: shown only for a rented HOUSE
		household("A2");
		pressNext();
		waitForPage(a, 4);
		assertTrue(GlobalQuestFragment.View_Group.findViewById(1014) instanceof EditText);
		a.findViewById(R.id.btn_previous).performClick();
		waitForPage(a, 3);
		household("A1");
		pressNext();
		waitForPage(a, 4);
		assertNull(GlobalQuestFragment.View_Group.findViewById(1014));

		a.findViewById(R.id.home).performClick();
		// With AGEGRP now 2, group 5 shows question 2017.
		launchSurvey(resumeIntent(SID, resp, 5), 5);
		assertTrue(GlobalQuestFragment.View_Group.findViewById(2017) instanceof EditText);
	}

	@Test
	public void theTerminatePageEndsTheInterview() throws Exception {
		LaunchSurveyActivity a = launchSurvey(newRespondent(SID), 1);
		String resp = shared.getString("RESPID", "");
		respondent("Ravi Kumar", 1, "15");
		pressNext();
		waitForPage(a, 2);
		// Next on the terminate page closes the survey, stores status TERMINATED and resets
		// thres_hold to 0.
		pressNext();
		assertTrue(a.isFinishing());
		assertEquals("TERMINATED", DatabaseHandler.getinstance(app, SID).GetRespondent(SID, resp).getStatus());
		assertEquals(0, LaunchSurveyActivity.thres_hold);
	}

	@Test
	public void finishingTheAttendanceSurveyMarksItCompleteUploadsAndStartsTracking() throws Exception {
		String sid = Constants.ATTENDENCE;
		SurveyInstall.install(sid);
		LaunchSurveyActivity a = launchSurvey(newRespondent(sid), 1);
		String resp = shared.getString("RESPID", "");
		((RadioButton) GlobalQuestFragment.View_Group.findViewById(4002).findViewWithTag("A1")).setChecked(true);
		// Clearing the recorded services and activities ensures the checks below see only what
		// finishing starts.
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		pressNext();
		thankYou(a);

		assertEquals("COM", DatabaseHandler.getinstance(app, sid).GetRespondent(sid, resp).getStatus());
		assertEquals("A1", storedAnswer("connect_answers", sid, "111111X30X4002", resp));
		assertFalse(shared.contains(resp)); // the saved position is gone
		// On the thank-you page the next button reads SUBMIT and previous is disabled, so the
		// finished answers cannot be changed.
		assertEquals("SUBMIT", LaunchSurveyActivity.next.getText().toString());
		assertFalse(a.findViewById(R.id.btn_previous).isEnabled());
		// AUTO_UPLOAD was never set: on by default
		assertEquals(Upload_service.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
		// Finishing the attendance survey stamps IN with the current time, turns on LIVE_TRACKING
		// and schedules an alarm.
		assertTrue(System.currentTimeMillis() - shared.getLong("IN", 0) < 60000);
		assertTrue(shared.getBoolean("LIVE_TRACKING", false));
		assertNotNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());

		// SUBMIT on the attendance survey opens UploadAttendanceActivity and closes the survey.
		LaunchSurveyActivity.next.performClick();
		assertEquals(UploadAttendanceActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertTrue(a.isFinishing());
	}

	@Test
	public void finishingAnotherSurveyWithoutAutoUploadOnlyMarksItComplete() throws Exception {
		shared.edit().putBoolean("AUTO_UPLOAD", false).commit(); // as App_Settings writes it
		newRespondent(SID);
		String resp = shared.getString("RESPID", "");
		LaunchSurveyActivity a = launchSurvey(resumeIntent(SID, resp, 7), 7); // Media: nothing mandatory
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		pressNext();
		thankYou(a);

		assertEquals("COM", DatabaseHandler.getinstance(app, SID).GetRespondent(SID, resp).getStatus());
		// With auto upload off, finishing starts no service and sets no IN mark, and SUBMIT only
		// closes the survey.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		assertFalse(shared.contains("IN"));
		LaunchSurveyActivity.next.performClick();
		assertNull(shadowOf(a).getNextStartedActivity());
		assertTrue(a.isFinishing());
	}

	// ---- the app's own steps ----

	/**
	 * A new respondent as AboutSurveyActivity's take-new builds it (RESPID, Respondents row, answer rows); for a survey
	 * linked to an OTP survey, as OTP_Validation_Activity stores it once the OTP is verified. Returns the intent they open
	 * LaunchSurveyActivity with.
	 */
	private Intent newRespondent(String sid) {
		// A survey counts as OTP-linked only when get_otp_survey returns an array whose first
		// entry is not null; only then is the OTP sent as an extra and stored with the respondent.
		String[] otp = DatabaseHandler.getinstance(app, sid).get_otp_survey(sid);
		boolean linked = otp != null && otp[0] != null;
		Intent in = new Intent(app, LaunchSurveyActivity.class);
		if (linked)
			in.putExtra("OTP", OTP);
		// "00" is the survey option that both take-new paths send.
		in.putExtra("SURVEY_OPTION", "00");
		in.putExtra("SURVEY_ID", SurveyInstall.newRespondent(sid, linked ? OTP : null));
		return in;
	}

	private void thankYou(LaunchSurveyActivity a) throws Exception {
		// Waits until the frame holds a Thank_you_frag whose view has been created, so its buttons
		// can be checked.
		TestSupport.waitFor(() -> a.getSupportFragmentManager().findFragmentById(R.id.Fragframe) instanceof Thank_you_frag
				&& a.getSupportFragmentManager().findFragmentById(R.id.Fragframe).getView() != null);
	}

	/** Group Respondent: name, gender (1 male, 0 female), age. */
	private void respondent(String name, int gender, String age) {
		// Questions 1002 and 1005 are the name and age fields; the gender radio is picked by id, 1
		// or 0.
		edit(1002).setText(name);
		radio(1004, gender).setChecked(true);
		edit(1005).setText(age);
	}

	/** Group Household's mandatory answers: HOUSE, STATE (Haryana) and one MEDIA. */
	private void household(String house) {
		((RadioButton) GlobalQuestFragment.View_Group.findViewById(1009).findViewWithTag(house)).setChecked(true);
		// Picks position 2 of the page's state spinner.
		findSpinner(GlobalQuestFragment.View_Group).setSelection(2);
		((android.widget.CheckBox) GlobalQuestFragment.View_Group.findViewById(2002)).setChecked(true);
	}

	private EditText edit(int id) {
		// Looks up the view in the page currently shown; it returns null when the question is not
		// on this page.
		return GlobalQuestFragment.View_Group.findViewById(id);
	}

	private RadioButton radio(int group, int id) {
		// Finds the radio group by its question id, then the button inside it by the given id.
		return GlobalQuestFragment.View_Group.findViewById(group).findViewById(id);
	}
}
