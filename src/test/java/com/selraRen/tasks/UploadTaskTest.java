package com.selraRen.tasks;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;

import com.selraRen.R;
import com.selraRen.SurveyInstall;
import com.selraRen.TestSupport;
import com.selraRen.beans.Respondents_bean;
import com.selraRen.constant.Constants;
import com.selraRen.constant.DataHolder;
import com.selraRen.database.DatabaseHandler;
import com.selraRen.fragments.Recent_Survey_Fragment;
import com.selraRen.ui.AboutSurveyActivity;

import org.json.JSONObject;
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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J23: one completed respondent uploaded from the upload icon of its card in the Respondents tab (Survey_item_adapter). */
@RunWith(RobolectricTestRunner.class)
public class UploadTaskTest {

	private static final String SID = "246810";
	private final Context app = RuntimeEnvironment.getApplication();
	private RecyclerView list;

	@Test
	public void uploadIconSendsTheAnswersPhotoAndAudioThenRemovesTheRespondent() throws Exception {
		SurveyInstall.login();
		SurveyInstall.install(SID);
		String resp = completed(true);
		open();
		list.getChildAt(0).findViewById(R.id.upload_inc_image).performClick();
		TestSupport.waitFor(() -> layout() && list.getChildCount() == 0);
		assertTrue(ShadowToast.showedToast("Successfully , uploaded !!!"));

		// the server keeps the answers under their server column names, sent by the login's user
		JSONObject kept = new JSONObject(read(new File(TestSupport.BACKEND_RUNTIME, "responses/" + SID + "/" + resp + ".json")));
		assertEquals("int_007", kept.getString("user_id"));
		JSONObject data = kept.getJSONObject("data");
		assertEquals("Asha", data.getString(SID + "X10X1002"));
		assertEquals("Y", data.getString(SID + "X12X1011SQ001"));
		assertEquals("en", data.getString("startlanguage"));
		assertFalse(data.has("resp_id"));
		// photo and audio reach the server and leave the device, with their folders
		assertTrue(new File(TestSupport.BACKEND_RUNTIME, "photos/" + SID + "/" + photo(resp)).exists());
		assertTrue(new File(TestSupport.BACKEND_RUNTIME, "photos/" + SID + "/" + audio(resp)).exists());
		assertFalse(new File(Constants.SD_CARD_Photo_Dir + "/" + resp).exists());
		assertFalse(new File(Constants.SD_CARD_AUDIO_Dir + "/" + resp).exists());
		// history row, raw backup file, backup table row; the respondent and its answers are gone
		DatabaseHandler db = DatabaseHandler.getinstance(app, SID);
		assertEquals(resp, db.getHistory(SID).get(0).getInfo());
		assertTrue(read(new File(Constants.SD_CARD_BKPs + SID + "/" + resp + ".bkp")).contains("\"" + SID + "X10X1002\":\"Asha\""));
		assertEquals(1, count("connect_answers_live_backup_" + SID, resp));
		assertEquals(0, db.GetAllRespondents(SID, "").size());
		assertEquals(0, count("connect_answers_" + SID, resp));
	}

	@Test
	public void respondentStaysWhenTooShortOrRefusedByTheServer() throws Exception {
		SurveyInstall.login();
		SurveyInstall.install(SID);
		// 10 values or fewer (7 of them are always there): not sent, the card says it failed
		String few = completed(false);
		open();
		list.getChildAt(0).findViewById(R.id.upload_inc_image).performClick();
		TestSupport.waitFor(() -> "Oops, Failed!!!".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(new File(TestSupport.BACKEND_RUNTIME, "responses/" + SID + "/" + few + ".json").exists());
		DatabaseHandler.getinstance(app, SID).Delete_Respondent(SID, few);

		// a user the server does not know: it answers {"status":"false"}, so nothing is removed
		app.getSharedPreferences("com.selraren", 0).edit().putString("USER_Interviewer_NAME", "int_999").commit();
		String resp = completed(true);
		open();
		list.getChildAt(0).findViewById(R.id.upload_inc_image).performClick();
		TestSupport.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertFalse(new File(TestSupport.BACKEND_RUNTIME, "responses/" + SID + "/" + resp + ".json").exists());
		layout();
		assertEquals(1, list.getChildCount());
		assertEquals("COM", DatabaseHandler.getinstance(app, SID).GetAllRespondents(SID, "").get(0).getStatus());
		assertTrue(DatabaseHandler.getinstance(app, SID).getHistory(SID).isEmpty());
		assertTrue(new File(Constants.SD_CARD_Photo_Dir + "/" + resp + "/" + photo(resp)).exists());
		assertTrue(new File(Constants.SD_CARD_AUDIO_Dir + "/" + resp + "/" + audio(resp)).exists());
	}

	/**
	 * A respondent stored as AboutSurveyActivity, the question views and Thank_you_frag store it: with the
	 * answers of five questions (and a photo and a recording in its folders), or of three only.
	 */
	private String completed(boolean full) throws Exception {
		SharedPreferences shared = app.getSharedPreferences("com.selraren", 0);
		String resp = "" + System.currentTimeMillis();
		shared.edit().putString("RESPID", resp).commit();
		Respondents_bean r_bean = new Respondents_bean();
		r_bean.setResp_id(resp);
		r_bean.setResp_name(shared.getString("device_email", shared.getString("IMEI", "")));
		r_bean.setLast_quest("not found");
		r_bean.setStart_time(System.currentTimeMillis());
		r_bean.setLast_update(System.currentTimeMillis());
		r_bean.setS_id(SID);
		r_bean.setLanguage("en");
		r_bean.setS_name(shared.getString(SID, "connect lite"));
		r_bean.setStatus("INC");
		DatabaseHandler db = DatabaseHandler.getinstance(app, SID);
		db.InsertRespondent(r_bean);
		db.InitAnswerTable(SID, resp);

		answer(SID + "X10X1002", "Asha");
		answer(SID + "X10X1004", "F");
		answer(SID + "X12X1011_SQ001", "Y");
		if (full) {
			answer(SID + "X16X1030", photo(resp));
			answer(SID + "X16X1032", audio(resp));
			write(new File(Constants.SD_CARD_Photo_Dir + "/" + resp + "/" + photo(resp)));
			write(new File(Constants.SD_CARD_AUDIO_Dir + "/" + resp + "/" + audio(resp)));
		}
		db.InsertAnswerMap(SID, resp);
		db.Update_Respondents(SID, resp, System.currentTimeMillis(), "COM");
		return resp;
	}

	/** An answer as the question views hold it until Next. */
	private static void answer(String sgq, String value) {
		DataHolder.getInstance().putSGQ(sgq, value);
		DataHolder.getInstance().putRes(sgq, value);
	}

	/** Named as view/Photo names a taken photo. */
	private static String photo(String resp) {
		return SID + "_" + resp + "_" + SID + "X16X1030_" + resp + ".jpg";
	}

	/** Named as view/Audio_recording names its recording. */
	private static String audio(String resp) {
		return SID + "_" + resp + "_" + SID + "X16X1032.mp3";
	}

	private static void write(File f) throws Exception {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), ("media of " + f.getName()).getBytes(StandardCharsets.UTF_8));
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	private int count(String table, String resp) {
		return (int) DatabaseUtils.queryNumEntries(DatabaseHandler.getinstance(app, SID).getReadableDatabase(),
				table, "resp_id = ?", new String[] { resp });
	}

	/** AboutSurveyActivity as the survey list opens it, with the Respondents tab loaded. */
	private void open() throws Exception {
		Intent in = new Intent(app, AboutSurveyActivity.class);
		in.putExtra("SURVEY_ID", SID);
		AboutSurveyActivity about = Robolectric.buildActivity(AboutSurveyActivity.class, in).setup().get();
		TestSupport.waitFor(() -> layout() && respondents(about) != null);
		list = respondents(about);
		TestSupport.waitFor(() -> layout() && list.getChildCount() == 1);
	}

	private static RecyclerView respondents(AboutSurveyActivity about) {
		for (Fragment f : about.getSupportFragmentManager().getFragments())
			if (f instanceof Recent_Survey_Fragment && f.getView() != null)
				return f.getView().findViewById(R.id.my_recycler_view);
		return null;
	}

	/** Lets the list lay out its rows (frames need the clock to move). */
	private static boolean layout() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return true;
	}
}
