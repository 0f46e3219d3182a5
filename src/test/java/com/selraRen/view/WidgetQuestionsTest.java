package com.selraRen.view;

import android.content.Context;
import android.content.Intent;
import android.media.audiofx.Visualizer;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selraRen.R;
import com.selraRen.SurveyInstall;
import com.selraRen.beans.Respondents_bean;
import com.selraRen.constant.TAG_Bean;
import com.selraRen.database.DatabaseHandler;
import com.selraRen.ui.LaunchSurveyActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVisualizer;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

import static com.selraRen.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J18, the widgets of survey 246810's group Widgets: {VO} clip and slider, {TEXT_SELECT}, {TEXT_SELECT_COLOR},
 * resp_info, {IMAGE_SELECT} and {RATING}. The engine makes no date question (type D is skipped).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetQuestionsTest.DeviceVisualizer.class)
public class WidgetQuestionsTest {

	/** The device's audio effect engine: the capture sizes it offers (Robolectric answers none). */
	@Implements(Visualizer.class)
	public static class DeviceVisualizer extends ShadowVisualizer {
		@Implementation
		protected static int[] getCaptureSizeRange() {
			return new int[] { 128, 1024 };
		}
	}

	private final Context app = RuntimeEnvironment.getApplication();
	private Respondents_bean respondent;
	private ActivityController<LaunchSurveyActivity> survey;

	/** int_007 installs 246810 and takes a new respondent through its OTP check: the row OTP_Validation_Activity.RespondentLoader writes. */
	@Before
	public void newRespondent() throws Exception {
		// the player of the device plays the bundled clip (5 s)
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		SurveyInstall.login();
		SurveyInstall.install("246810");
		respondent = new Respondents_bean();
		respondent.setResp_id("" + System.currentTimeMillis());
		respondent.setResp_name("int007@mail.example");
		respondent.setLast_quest("not found");
		respondent.setStart_time(System.currentTimeMillis());
		respondent.setLast_update(System.currentTimeMillis());
		respondent.setS_id("246810");
		respondent.setLanguage("en");
		respondent.setS_name("Household Survey");
		respondent.setStatus("INC");
		respondent.setOtp("482913_9876543210");
		DatabaseHandler db = DatabaseHandler.getinstance(app, "246810");
		db.InsertRespondent(respondent);
		db.InitAnswerTable("246810", respondent.getResp_id());
	}

	@Test
	public void widgetAnswersAreSavedOnNext() throws Exception {
		ViewGroup page = open(6);
		// {VO} plays its clip as the page opens, with the waveform capture on
		assertTrue(Audio.mMediaPlayer.isPlaying());
		assertTrue(Audio.mVisualizer.getEnabled());
		slide(find(page, "246810X15X1024"), 0.7f); // released at 70: snapped to 75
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
		slide(find(page, "246810X15X1029"), 0.7f); // into the fourth star

		next();
		shown(7);
		assertEquals("75", answer("246810X15X1024"));
		assertEquals("milk,door", answer("246810X15X1025"));
		assertEquals("{Negative:(slow),Positive:(Good),Average:()}", answer("246810X15X1026"));
		assertEquals("4", answer("246810X15X1029"));
		// the clip is let go with the page
		assertNull(Audio.mMediaPlayer);
	}

	@Test
	public void untouchedWidgetsKeepThePage() throws Exception {
		open(6);
		next();
		assertEquals("Please answer all questions", ShadowToast.getTextOfLatestToast());
		assertEquals("Household Survey\n(Widgets)", ((TextView) survey.get().findViewById(R.id.title)).getText().toString());
		assertEquals("", answer("246810X15X1025"));
	}

	/**
	 * Opens LaunchSurveyActivity on the 1-based group with the intent OTP_Validation_Activity sends, the saved
	 * page index one behind it as next_clicked writes it.
	 */
	private ViewGroup open(int group) throws Exception {
		app.getSharedPreferences("com.selraren", 0).edit().putString("RESPID", respondent.getResp_id())
				.putInt(respondent.getResp_id(), group - 1).commit();
		Intent intent = new Intent(app, LaunchSurveyActivity.class);
		intent.putExtra("SURVEY_OPTION", "00");
		intent.putExtra("SURVEY_ID", respondent);
		intent.putExtra("OTP", respondent.getOtp());
		survey = Robolectric.buildActivity(LaunchSurveyActivity.class, intent).setup();
		return shown(group);
	}

	/** Waits until the group is on screen with its saved answers set (the views load them in AsyncTasks, run one after another), and drawn. */
	private ViewGroup shown(int group) throws Exception {
		String title = "Household Survey\n(" + DatabaseHandler.getinstance(app, "246810").GetAllGroups().get(group).getGroup_name() + ")";
		waitFor(() -> {
			ViewGroup page = survey.get().findViewById(R.id.QuestionLinearLayout);
			return page != null && page.getChildCount() > 0 && title.equals(((TextView) survey.get().findViewById(R.id.title)).getText().toString());
		});
		AtomicBoolean done = new AtomicBoolean();
		new AsyncTask<Void, Void, Void>() {
			protected Void doInBackground(Void... v) {
				return null;
			}

			protected void onPostExecute(Void v) {
				done.set(true);
			}
		}.execute();
		waitFor(done::get);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return survey.get().findViewById(R.id.QuestionLinearLayout);
	}

	private void next() {
		survey.get().findViewById(R.id.btn_next).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	private String answer(String column) {
		return DatabaseHandler.getinstance(app, "246810").getAnswerBySGQ(column, "246810", respondent.getResp_id());
	}

	/** The control whose TAG_Bean names the question. */
	private static <T extends View> T find(View view, String name) {
		if (view.getTag() instanceof TAG_Bean && name.equals(((TAG_Bean) view.getTag()).getTag_name()))
			return (T) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), name);
				if (found != null)
					return found;
			}
		return null;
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
