package com.selraRen.view;

import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selraRen.R;
import com.selraRen.SurveyInstall;
import com.selraRen.TestSupport;
import com.selraRen.beans.Respondents_bean;
import com.selraRen.ui.LaunchSurveyActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import static com.selraRen.SurveyInstall.pressNext;
import static com.selraRen.SurveyInstall.savedAnswer;
import static com.selraRen.TestSupport.findTagged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J18, the widgets of survey 246810's group Widgets: {VO} clip and slider, {TEXT_SELECT}, {TEXT_SELECT_COLOR},
 * resp_info, {IMAGE_SELECT} and {RATING}. The engine makes no date question (type D is skipped).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.DeviceVisualizer.class)
public class WidgetQuestionsTest {

	private Respondents_bean respondent;
	private ActivityController<LaunchSurveyActivity> survey;

	@Before
	public void newRespondent() throws Exception {
		// the player of the device plays the bundled clip (5 s)
		TestSupport.setClipLength(5000);
		respondent = SurveyInstall.newHouseholdRespondent();
	}

	@Test
	public void widgetAnswersAreSavedOnNext() throws Exception {
		ViewGroup page = open(6);
		// {VO} plays its clip as the page opens, with the waveform capture on
		assertTrue(Audio.mMediaPlayer.isPlaying());
		assertTrue(Audio.mVisualizer.getEnabled());
		slide(findTagged(page, "246810X15X1024"), 0.7f); // released at 70: snapped to 75
		TextView words = page.findViewById(987654);
		tap(words, "milk");
		tap(words, "door");
		TextView colored = page.findViewById(896754);
		page.findViewById(R.id.btn_neg).performClick();
		tap(colored, "slow");
		page.findViewById(R.id.btn_posi).performClick();
		tap(colored, "Good");
		assertEquals("Please hand the device to the respondent for the next questions", ((TextView) page.findViewWithTag("info_respondent")).getText().toString());
		View part = page.findViewById(R.id.part_1);
		part.performClick();
		assertEquals("11", part.getTag());
		slide(findTagged(page, "246810X15X1029"), 0.7f); // into the fourth star

		pressNext();
		shown(7);
		assertEquals("75", savedAnswer(respondent, "246810X15X1024"));
		assertEquals("milk,door", savedAnswer(respondent, "246810X15X1025"));
		assertEquals("{Negative:(slow),Positive:(Good),Average:()}", savedAnswer(respondent, "246810X15X1026"));
		assertEquals("4", savedAnswer(respondent, "246810X15X1029"));
		// the clip is let go with the page
		assertNull(Audio.mMediaPlayer);
	}

	@Test
	public void untouchedWidgetsKeepThePage() throws Exception {
		open(6);
		pressNext();
		assertEquals("Please answer all questions", ShadowToast.getTextOfLatestToast());
		assertEquals("Household Survey\n(Widgets)", ((TextView) survey.get().findViewById(R.id.title)).getText().toString());
		assertEquals("", savedAnswer(respondent, "246810X15X1025"));
	}

	@Test
	public void sliderTouchedInPlaceKeepsItsMiddleStep() throws Exception {
		ViewGroup page = open(6);
		ProgressBar bar = findTagged(page, "246810X15X1024");
		slide(bar, bar.getProgress() / (float) bar.getMax()); // taken and let go where it stands
		assertEquals(50, bar.getProgress());

		pressNext();
		shown(7);
		assertEquals("50", savedAnswer(respondent, "246810X15X1024"));
	}

	@Test
	public void respondentInformationShowsItsMarkup() throws Exception {
		ViewGroup page = open(6);
		Spanned info = (Spanned) ((TextView) page.findViewWithTag("info_respondent")).getText();
		StyleSpan bold = info.getSpans(0, info.length(), StyleSpan.class)[0];
		assertEquals("respondent", info.subSequence(info.getSpanStart(bold), info.getSpanEnd(bold)).toString());
	}

	private ViewGroup open(int group) throws Exception {
		survey = SurveyInstall.openGroup(respondent, group);
		return shown(group);
	}

	private ViewGroup shown(int group) throws Exception {
		return SurveyInstall.householdGroupShown(survey.get(), group);
	}

	/** The bar's thumb taken and moved to the fraction of its track. */
	private static void slide(ProgressBar bar, float fraction) {
		float left = bar.getPaddingLeft(), track = bar.getWidth() - left - bar.getPaddingRight(), y = bar.getHeight() / 2f;
		touch(bar, MotionEvent.ACTION_DOWN, left + track * bar.getProgress() / bar.getMax(), y);
		touch(bar, MotionEvent.ACTION_MOVE, left + track * fraction, y);
		touch(bar, MotionEvent.ACTION_UP, left + track * fraction, y);
	}

	/**
	 * A tap on a word: what LinkMovementMethod does when the finger is lifted on it (the text measures of
	 * Robolectric's fake fonts do not map a point back to the word it drew there).
	 */
	private static void tap(TextView view, String word) {
		int at = view.getText().toString().indexOf(word);
		((Spanned) view.getText()).getSpans(at, at + word.length(), ClickableSpan.class)[0].onClick(view);
	}

	private static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
