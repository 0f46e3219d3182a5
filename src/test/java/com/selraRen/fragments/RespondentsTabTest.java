package com.selraRen.fragments;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.selraRen.R;
import com.selraRen.SurveyInstall;
import com.selraRen.TestSupport;
import com.selraRen.beans.Respondents_bean;
import com.selraRen.constant.Constants;
import com.selraRen.database.DatabaseHandler;
import com.selraRen.ui.AboutSurveyActivity;
import com.selraRen.ui.LaunchSurveyActivity;
import com.selraRen.ui.UploadAttendanceActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import static com.selraRen.TestSupport.layout;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** J21, J38, J22: the Respondents and Upload History tabs of AboutSurveyActivity, for 246810. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp") // all the cards on screen
public class RespondentsTabTest {

	private static final String SID = "246810";
	private static final long DAY = 24 * 60 * 60 * 1000L;

	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences shared = app.getSharedPreferences("com.selraren", 0);
	private DatabaseHandler db;
	private AboutSurveyActivity about;

	@Before
	public void setUp() throws Exception {
		SurveyInstall.login();
		SurveyInstall.install(SID);
		db = DatabaseHandler.getInitinstance(app);
	}

	@Test
	public void cardClickResumesOnlyAnIncompleteRespondent() throws Exception {
		respondent("1700000000001", "COM");
		respondent("1700000000002", "TERMINATED");
		respondent("1700000000003", "INC");
		open();
		assertEquals("[1700000000001, 1700000000002, 1700000000003]", cards().toString());
		assertEquals("Household Survey\n( ID :246810 )", ((TextView) card(2).findViewById(R.id.header_text_inc)).getText().toString());

		card(0).performClick();
		assertEquals("It is already Completed", ShadowToast.getTextOfLatestToast());
		card(1).performClick();
		assertEquals("It is Terminated. You can't Resume", ShadowToast.getTextOfLatestToast());
		shared.edit().putBoolean(Constants.ATTENDENCE_IS_MUST, true).commit(); // no attendance today
		card(2).performClick();
		assertEquals("Attendance is must before taking a survey.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(about).getNextStartedActivity());

		shared.edit().putLong("IN", System.currentTimeMillis()).commit();
		card(2).performClick();
		Intent resume = shadowOf(about).getNextStartedActivity();
		assertEquals(LaunchSurveyActivity.class.getName(), resume.getComponent().getClassName());
		assertEquals("11", resume.getStringExtra("SURVEY_OPTION"));
		Respondents_bean bean = resume.getParcelableExtra("SURVEY_ID");
		assertEquals("1700000000003", bean.getResp_id());
		assertEquals(SID, bean.getS_id());
		assertEquals("en", bean.getLanguage());
	}

	@Test
	public void infoShowsTheRespondent() throws Exception {
		respondent("1700000000001", "INC");
		open();
		card(0).findViewById(R.id.about_inc_image).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("asha.verma@mail.example", info(dialog, R.id.info_resp_name));
		assertEquals("1700000000001", info(dialog, R.id.info_resp_id));
		assertEquals(SID, info(dialog, R.id.info_sid));
		assertEquals("Household Survey", info(dialog, R.id.info_s_name));
		assertEquals(db.getDateCurrentTimeZone(1700000000001L), info(dialog, R.id.info_start_time));
		assertEquals("INC\nLanguage : en", info(dialog, R.id.info_status));
	}

	@Test
	public void deleteRemovesTheRespondentAndItsAnswers() throws Exception {
		respondent("1700000000001", "INC");
		respondent("1700000000002", "INC");
		open();
		card(0).findViewById(R.id.delete_inc_image).performClick();
		final Dialog deleting = ShadowDialog.getLatestDialog();
		TestSupport.waitFor(() -> shadowOf(deleting).hasBeenDismissed());
		layout();
		assertEquals("[1700000000002]", cards().toString());
		assertEquals(1, db.GetAllRespondents(SID, "").size());
		assertEquals(0, rows("connect_answers_" + SID, "1700000000001"));
		assertEquals(0, rows("connect_answers_strings_" + SID, "1700000000001"));
		assertEquals(1, rows("connect_answers_" + SID, "1700000000002"));
	}

	@Test
	public void sortMenuReordersTheCards() throws Exception {
		respondent("1700000000001", "INC");
		respondent("1700000000002", "COM");
		respondent("1700000000003", "INC");
		open();
		sort("New-to-Old");
		assertEquals("[1700000000003, 1700000000002, 1700000000001]", cards().toString());
		sort("Old-to-New");
		assertEquals("[1700000000001, 1700000000002, 1700000000003]", cards().toString());
		sort("Complete on top");
		assertEquals("1700000000002", cards().get(0));
		sort("InComplete on top");
		assertEquals("1700000000002", cards().get(2));
	}

	@Test
	public void uploadIconRefusesAnIncompleteOneAndSendsAttendanceToItsScreen() throws Exception {
		SurveyInstall.install(Constants.ATTENDENCE);
		SurveyInstall.storeRespondent(Constants.ATTENDENCE, "1700000000001", "INC");
		SurveyInstall.storeRespondent(Constants.ATTENDENCE, "1700000000002", "COM");
		open(Constants.ATTENDENCE);
		card(0).findViewById(R.id.upload_inc_image).performClick();
		assertEquals("Please, Complete it before upload !", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(about).getNextStartedActivity());
		card(1).findViewById(R.id.upload_inc_image).performClick();
		Intent upload = shadowOf(about).getNextStartedActivity();
		assertEquals(UploadAttendanceActivity.class.getName(), upload.getComponent().getClassName());
		assertEquals("1700000000002", upload.getExtras().getString("resp_id"));
	}

	@Test
	public void historyTabGroupsTheUploadsByDay() throws Exception {
		// as UploadTask records each accepted upload
		long now = System.currentTimeMillis();
		db.updateHistory(SID, "1700000000001", now - DAY);
		db.updateHistory(SID, "1700000000002", now - 60000);
		db.updateHistory(SID, "1700000000003", now);
		db.updateHistory("864200", "1700000000004", now);
		open();
		final RecyclerView history = list(History_Fragment.class);
		TestSupport.waitFor(() -> layout() && history.getChildCount() == 2);
		SimpleDateFormat day = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
		View yesterday = history.getChildAt(0), today = history.getChildAt(1);
		assertEquals(day.format(new Date(now - DAY)), text(yesterday, R.id.history_date));
		assertEquals("1", text(yesterday, R.id.history_count));
		assertEquals("1700000000001", text(yesterday, R.id.history_info));
		assertEquals(day.format(new Date(now)), text(today, R.id.history_date));
		assertEquals("2", text(today, R.id.history_count));
		assertEquals("1700000000002\n1700000000003", text(today, R.id.history_info));
	}

	@Test
	public void deleteTappedTwiceRemovesOneRespondent() throws Exception {
		respondent("1700000000001", "INC");
		respondent("1700000000002", "INC");
		open();
		View delete = card(0).findViewById(R.id.delete_inc_image);
		delete.performClick();
		delete.performClick(); // the card is still on its way out
		final Dialog deleting = ShadowDialog.getLatestDialog();
		TestSupport.waitFor(() -> shadowOf(deleting).hasBeenDismissed());
		layout();
		assertEquals("[1700000000002]", cards().toString());
		assertEquals(1, db.GetAllRespondents(SID, "").size());
	}

	@Test
	public void uploadEndingAfterTheCardsWereSortedRemovesTheUploadedCard() throws Exception {
		completed("1700000000001");
		completed("1700000000002");
		open();
		SQLiteDatabase busy = DatabaseHandler.getinstance(app, SID).getWritableDatabase();
		busy.beginTransaction(); // the upload waits for the database while the cards are sorted
		card(0).findViewById(R.id.upload_inc_image).performClick();
		sort("New-to-Old");
		busy.endTransaction();
		TestSupport.waitFor(() -> ShadowToast.showedToast("Successfully , uploaded !!!"));
		layout();
		assertEquals("[1700000000002]", cards().toString());
		assertEquals("1700000000002", db.GetAllRespondents(SID, "").get(0).getResp_id());
	}

	@Test
	public void cardsStayUsableWhileTheListRefreshesOnResume() throws Exception {
		respondent("1700000000001", "COM");
		ActivityController<AboutSurveyActivity> screen = openScreen();
		SQLiteDatabase busy = DatabaseHandler.getinstance(app, SID).getWritableDatabase();
		busy.beginTransaction(); // the refresh waits for the database
		screen.pause().resume(); // back from another screen
		Thread.sleep(500); // the refresh has begun
		card(0).performClick();
		assertEquals("It is already Completed", ShadowToast.getTextOfLatestToast());
		busy.endTransaction();
		TestSupport.settle();
		assertEquals("[1700000000001]", cards().toString());
	}

	@Test
	public void infoComesBackWhenTheAppReturnsInANewProcess() throws Exception {
		respondent("1700000000001", "INC");
		ActivityController<AboutSurveyActivity> screen = openScreen();
		card(0).findViewById(R.id.about_inc_image).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Bundle saved = new Bundle();
		screen.pause().saveInstanceState(saved).stop().destroy();
		// the system ends the process; the new one has none of the old one's static fields
		Field bean = Respondent_info_frag.class.getDeclaredField("r_bean");
		bean.setAccessible(true);
		bean.set(null, null);
		about = Robolectric.buildActivity(AboutSurveyActivity.class, screen.getIntent()).setup(saved).get();
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment restored = (DialogFragment) about.getSupportFragmentManager().findFragmentByTag("Respondent Info");
		assertEquals("1700000000001", info(restored.getDialog(), R.id.info_resp_id));
	}

	private void respondent(String resp, String status) {
		SurveyInstall.storeRespondent(SID, resp, status);
	}

	/** A completed respondent with the answers of four questions, enough for the server to take it. */
	private void completed(String resp) {
		respondent(resp, "COM");
		SurveyInstall.holdAnswer(SID + "X10X1002", "Asha");
		SurveyInstall.holdAnswer(SID + "X10X1004", "F");
		SurveyInstall.holdAnswer(SID + "X10X1005", "34");
		SurveyInstall.holdAnswer(SID + "X12X1011_SQ001", "Y");
		db.InsertAnswerMap(SID, resp);
	}

	/** AboutSurveyActivity as the survey list's row click opens it, once its tabs have loaded. */
	private void open() throws Exception {
		open(SID);
	}

	private void open(String sid) throws Exception {
		about = SurveyInstall.openSurvey(sid);
		final int count = db.GetAllRespondents(sid, "").size();
		TestSupport.waitFor(() -> layout() && cards().size() == count);
	}

	/** open() with the screen's controller, for what Android does to it later. */
	private ActivityController<AboutSurveyActivity> openScreen() throws Exception {
		Intent in = new Intent(app, AboutSurveyActivity.class).putExtra("SURVEY_OPTION", "00").putExtra("SURVEY_ID", SID);
		ActivityController<AboutSurveyActivity> screen = Robolectric.buildActivity(AboutSurveyActivity.class, in).setup();
		about = screen.get();
		final int count = db.GetAllRespondents(SID, "").size();
		TestSupport.waitFor(() -> layout() && cards().size() == count);
		return screen;
	}

	private RecyclerView list(Class<? extends Fragment> tab) {
		for (Fragment f : ((AppCompatActivity) about).getSupportFragmentManager().getFragments())
			if (tab.isInstance(f) && f.getView() != null)
				return f.getView().findViewById(R.id.my_recycler_view);
		throw new AssertionError("no tab " + tab.getSimpleName());
	}

	private View card(int i) {
		return list(Recent_Survey_Fragment.class).getChildAt(i);
	}

	/** The respondent ids of the cards, top to bottom. */
	private List<String> cards() {
		RecyclerView list = list(Recent_Survey_Fragment.class);
		List<String> ids = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++)
			ids.add(text(list.getChildAt(i), R.id.resp_text_inc).replace("R.ID : ", ""));
		return ids;
	}

	/** Opens the sort button's context menu and picks an item. */
	private void sort(String mode) {
		about.findViewById(R.id.fab_sort).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ListView menu = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < menu.getCount(); i++)
			if (String.valueOf(menu.getItemAtPosition(i)).equals(mode))
				shadowOf(menu).performItemClick(i);
		layout();
	}

	private int rows(String table, String resp) {
		try (Cursor c = db.getReadableDatabase().rawQuery("select count(*) from " + table + " where resp_id = ?", new String[] { resp })) {
			c.moveToFirst();
			return c.getInt(0);
		}
	}

	private static String info(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}
}
