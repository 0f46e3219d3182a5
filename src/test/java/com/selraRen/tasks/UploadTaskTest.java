package com.selraRen.tasks;

import android.content.Context;
import android.database.DatabaseUtils;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;

import com.selraRen.R;
import com.selraRen.SurveyInstall;
import com.selraRen.TestSupport;
import com.selraRen.constant.Constants;
import com.selraRen.database.DatabaseHandler;
import com.selraRen.fragments.Recent_Survey_Fragment;
import com.selraRen.ui.AboutSurveyActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static com.selraRen.SurveyInstall.holdAnswer;
import static com.selraRen.SurveyInstall.photoName;
import static com.selraRen.SurveyInstall.recordingName;
import static com.selraRen.TestSupport.layout;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
		assertTrue(new File(TestSupport.BACKEND_RUNTIME, "photos/" + SID + "/" + photoName(resp)).exists());
		assertTrue(new File(TestSupport.BACKEND_RUNTIME, "photos/" + SID + "/" + recordingName(resp)).exists());
		assertFalse(new File(Constants.SD_CARD_Photo_Dir + "/" + resp).exists());
		assertFalse(new File(Constants.SD_CARD_AUDIO_Dir + "/" + resp).exists());
		// history row, raw backup file, backup table row; the respondent and its answers are gone
		DatabaseHandler db = DatabaseHandler.getinstance(app, SID);
		assertEquals(resp, db.getHistory(SID).get(0).getInfo());
		assertTrue(read(new File(Constants.SD_CARD_BKPs + SID + "/" + resp + ".bkp")).contains("\"" + SID + "X10X1002\":\"Asha\""));
		assertEquals(1, count("connect_answers_live_backup_" + SID, resp));
		assertEquals(0, db.GetAllRespondents(SID, "").size());
		assertEquals(0, count("connect_answers_" + SID, resp));
		assertEquals("https", TestSupport.lastScheme("/c_lite/upload_v2.php"));
		assertEquals("https", TestSupport.lastScheme("/SV8/image_upload.php"));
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
		ShadowToast.reset(); // the card's failure toast above
		list.getChildAt(0).findViewById(R.id.upload_inc_image).performClick();
		TestSupport.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertTrue(ShadowToast.showedToast("Oops, Failed!!!"));
		assertFalse(new File(TestSupport.BACKEND_RUNTIME, "responses/" + SID + "/" + resp + ".json").exists());
		layout();
		assertEquals(1, list.getChildCount());
		assertEquals("COM", DatabaseHandler.getinstance(app, SID).GetAllRespondents(SID, "").get(0).getStatus());
		assertTrue(DatabaseHandler.getinstance(app, SID).getHistory(SID).isEmpty());
		assertTrue(new File(Constants.SD_CARD_Photo_Dir + "/" + resp + "/" + photoName(resp)).exists());
		assertTrue(new File(Constants.SD_CARD_AUDIO_Dir + "/" + resp + "/" + recordingName(resp)).exists());
	}

	@Test
	public void respondentStaysWhenTheServerCannotKeepItsPhoto() throws Exception {
		SurveyInstall.login();
		SurveyInstall.install(SID);
		String resp = completed(true);
		// a folder stands where the server would keep the photo: image_upload.php answers an error
		new File(TestSupport.BACKEND_RUNTIME, "photos/" + SID + "/" + photoName(resp)).mkdirs();
		open();
		list.getChildAt(0).findViewById(R.id.upload_inc_image).performClick();
		TestSupport.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertTrue(ShadowToast.showedToast("Oops, Failed!!!"));
		assertFalse(ShadowToast.showedToast("Successfully , uploaded !!!"));
		layout();
		assertEquals(1, list.getChildCount());
		assertEquals(1, DatabaseHandler.getinstance(app, SID).GetAllRespondents(SID, "").size());
		assertTrue(new File(Constants.SD_CARD_Photo_Dir + "/" + resp + "/" + photoName(resp)).exists());
	}

	/**
	 * A respondent stored as AboutSurveyActivity, the question views and Thank_you_frag store it: with the
	 * answers of five questions (and a photo and a recording in its folders), or of three only.
	 */
	private String completed(boolean full) throws Exception {
		String resp = SurveyInstall.newRespondent(SID, null).getResp_id();
		DatabaseHandler db = DatabaseHandler.getinstance(app, SID);
		holdAnswer(SID + "X10X1002", "Asha");
		holdAnswer(SID + "X10X1004", "F");
		holdAnswer(SID + "X12X1011_SQ001", "Y");
		if (full) {
			holdAnswer(SID + "X16X1030", photoName(resp));
			holdAnswer(SID + "X16X1032", recordingName(resp));
			SurveyInstall.storeMedia(resp);
		}
		db.InsertAnswerMap(SID, resp);
		db.Update_Respondents(SID, resp, System.currentTimeMillis(), "COM");
		return resp;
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
		AboutSurveyActivity about = SurveyInstall.openSurvey(SID);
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
}
