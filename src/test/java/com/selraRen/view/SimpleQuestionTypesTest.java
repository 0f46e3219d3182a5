package com.selraRen.view;

import android.graphics.Color;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.selraRen.R;
import com.selraRen.SurveyInstall;
import com.selraRen.TestSupport;
import com.selraRen.constant.DataHolder;
import com.selraRen.fragments.GlobalQuestFragment;
import com.selraRen.ui.LaunchSurveyActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static com.selraRen.SurveyInstall.pressNext;
import static com.selraRen.SurveyInstall.storedAnswer;
import static com.selraRen.SurveyInstall.waitForPage;
import static com.selraRen.TestSupport.findSpinner;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The simple question types of survey 246810 inside LaunchSurveyActivity: each renders, takes an answer that Next stores, and gives it back on resume. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.DeviceVisualizer.class)
public class SimpleQuestionTypesTest {

	private static final String SID = "246810";

	private String resp;

	@Before
	public void setUp() throws Exception {
		resp = SurveyInstall.newHouseholdRespondent().getResp_id();
		// the clip of group Widgets' {VO} question (res/raw/airtel.wav): what a device's media player finds in it
		TestSupport.setClipLength(4000);
	}

	@Test
	public void textAndNumberAnswers() throws Exception {
		// S, N (and the equation that shows FAMILY to an adult)
		LaunchSurveyActivity a = open(1);
		edit(1002).setText("Asha Verma");
		((RadioButton) view(1004).findViewById(0)).setChecked(true);
		edit(1005).setText("42");
		pressNext();
		waitForPage(a, 3);

		// K, Q, T, U and an S with a preg pattern
		a.findViewById(R.id.home).performClick(); // the toolbar's home
		a = open(5);
		edit(2017).setText("2");
		edit(2018).setText("3");
		edit(2019).setText("12 Park Road");
		edit(2020).setText("Delhi");
		edit(1021).setText("Quiet and green");
		edit(1022).setText("Work, then cricket");
		edit(1023).setText("asha@example.org");
		pressNext();
		waitForPage(a, 6);
		assertEquals("2", stored("246810X14X1019SQ001"));
		assertEquals("3", stored("246810X14X1019SQ002"));
		assertEquals("12 Park Road", stored("246810X14X1020SQ001"));
		assertEquals("Delhi", stored("246810X14X1020SQ002"));
		assertEquals("Quiet and green", stored("246810X14X1021"));
		assertEquals("Work, then cricket", stored("246810X14X1022"));
		assertEquals("asha@example.org", stored("246810X14X1023"));

		a.findViewById(R.id.home).performClick();
		open(5);
		TestSupport.waitFor(() -> text(2017).equals("2") && text(2018).equals("3") && text(2019).equals("12 Park Road")
				&& text(2020).equals("Delhi") && text(1021).equals("Quiet and green") && text(1022).equals("Work, then cricket")
				&& text(1023).equals("asha@example.org"));
		open(1);
		TestSupport.waitFor(() -> text(1002).equals("Asha Verma") && text(1005).equals("42"));
	}

	@Test
	public void choiceAnswers() throws Exception {
		// L with its Other text, ! and M with an exclusive option (exclude_all_others SQ005), Y
		LaunchSurveyActivity a = open(3);
		((RadioButton) view(1009).findViewWithTag("A3")).setChecked(true);
		edit(1009000).setText("Mud walls");
		findSpinner(GlobalQuestFragment.View_Group).setSelection(3);
		shadowOf(Looper.getMainLooper()).idle();
		((CheckBox) view(2001)).setChecked(true);
		((CheckBox) view(2005)).setChecked(true);
		assertFalse(((CheckBox) view(2001)).isChecked());
		assertFalse(view(2001).isEnabled());
		((RadioButton) view(1012).findViewById(1)).setChecked(true);
		pressNext();
		waitForPage(a, 4);
		assertEquals("A3", stored("246810X12X1009"));
		assertEquals("Family house", stored("connect_answers_strings", "246810X12X1009"));
		assertEquals("Mud walls", stored("246810X12X1009other"));
		assertEquals("A3", stored("246810X12X1010"));
		assertEquals("", stored("246810X12X1011_SQ001"));
		assertEquals("Y", stored("246810X12X1011_SQ005"));

		a.findViewById(R.id.home).performClick();
		open(3);
		TestSupport.waitFor(() -> ((RadioGroup) view(1009)).getCheckedRadioButtonId() == view(1009).findViewWithTag("A3").getId()
				&& text(1009000).equals("Mud walls") && ((CheckBox) view(2005)).isChecked() && !view(2001).isEnabled());
	}

	@Test
	public void genderInformationAndEquationViews() throws Exception {
		// X, G, the equation AGECALC (*) and the hidden AGEGRP
		LaunchSurveyActivity a = open(1);
		assertEquals("Welcome to the household survey", ((TextView) GlobalQuestFragment.View_Group.findViewWithTag("PlainText")).getText().toString().replace("\uFFFC", ""));
		assertEquals("*", view(1006).getTag());
		assertEquals(View.INVISIBLE, view(1006).getVisibility());
		assertNull(view(1007));
		edit(1002).setText("Asha Verma");
		((RadioButton) view(1004).findViewById(0)).setChecked(true);
		edit(1005).setText("42");
		pressNext();
		waitForPage(a, 3);
		assertEquals("female", stored("246810X10X1004"));
		assertEquals("  Female  ", stored("connect_answers_strings", "246810X10X1004"));

		// resp_info
		a.findViewById(R.id.home).performClick();
		open(6);
		assertEquals("Please hand the device to the respondent for the next questions",
				((TextView) GlobalQuestFragment.View_Group.findViewWithTag("info_respondent")).getText().toString());
	}

	@Test
	public void dropDownQuestionShowsItsMarkup() throws Exception {
		open(3);
		Spanned question = (Spanned) ((TextView) GlobalQuestFragment.View_Group.findViewWithTag(1010)).getText();
		StyleSpan bold = question.getSpans(0, question.length(), StyleSpan.class)[0];
		assertEquals("residence", question.subSequence(question.getSpanStart(bold), question.getSpanEnd(bold)).toString());
	}

	@Test
	public void genderQuestionOfIdOneTakesItsFirstOption() throws Exception {
		// GUARDIAN (G, qid 1) on the term_minor page: its group has id 1, as has its first option
		LaunchSurveyActivity a = open(1);
		edit(1002).setText("Ravi Kumar");
		((RadioButton) view(1004).findViewById(1)).setChecked(true);
		edit(1005).setText("15");
		pressNext();
		waitForPage(a, 2);
		RadioGroup guardian = (RadioGroup) view(1);
		((RadioButton) guardian.getChildAt(0)).setChecked(true);
		assertEquals(1, guardian.getCheckedRadioButtonId());
		assertEquals("male", DataHolder.getInstance().getView_map().get("246810X11X1"));
	}

	@Test
	public void singleTextFieldIsValidatedWithItsAnswer() throws Exception {
		// RespondentName's em_validation_sq: this.NAOK != "Unknown"
		open(1);
		edit(1002).setText("Unknown");
		assertEquals(Color.RED, edit(1002).getCurrentTextColor());
		edit(1002).setText("Asha Verma");
		assertEquals(Color.GRAY, edit(1002).getCurrentTextColor());
	}

	// ---- the app's own steps ----

	/** Opens the respondent at the group as the respondents list resumes it (SURVEY_OPTION "11"), the position saved as next_clicked saves it. */
	private LaunchSurveyActivity open(int group) throws Exception {
		return SurveyInstall.launchSurvey(SurveyInstall.resumeIntent(SID, resp, group), group);
	}

	private View view(int id) {
		return GlobalQuestFragment.View_Group.findViewById(id);
	}

	private EditText edit(int id) {
		return (EditText) view(id);
	}

	private String text(int id) {
		return edit(id).getText().toString();
	}

	private String stored(String column) {
		return stored("connect_answers", column);
	}

	/** A column of the respondent's row in an answer table (connect_answers or connect_answers_strings). */
	private String stored(String table, String column) {
		return storedAnswer(table, SID, column, resp);
	}
}
