package com.selraRen.services;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.selraRen.R;
import com.selraRen.SplashActivity;
import com.selraRen.SurveyInstall;
import com.selraRen.TestSupport;
import com.selraRen.constant.Constants;
import com.selraRen.database.DatabaseHandler;
import com.selraRen.fragments.History_Fragment;
import com.selraRen.fragments.Recent_Survey_Fragment;
import com.selraRen.ui.AboutSurveyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static com.selraRen.SurveyInstall.holdAnswer;
import static com.selraRen.SurveyInstall.photoName;
import static com.selraRen.SurveyInstall.recordingName;
import static com.selraRen.TestSupport.layout;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J24: Upload_service, started by SplashActivity (with the media sweep) and by Thank_you_frag (without). */
@RunWith(RobolectricTestRunner.class)
public class UploadServiceTest {

	private static final String SID = "246810";
	private final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void splashStartsTheBulkUploadWithTheMediaSweep() throws Exception {
		SurveyInstall.login();
		SurveyInstall.install(SID);
		String com = respondent(true);
		String inc = respondent(false);

		// not the first start (that one, before the login, empties the app folder)
		app.getSharedPreferences("com.selraren", 0).edit().putBoolean("first_run", true).commit();
		Robolectric.buildActivity(SplashActivity.class).setup();
		Intent started = TestSupport.waitForService(Upload_service.class);
		assertTrue(started.getBooleanExtra("media", false));
		TestSupport.runService(Upload_service.class, started).destroy();

		// the completed respondent is sent with its media and removed
		assertTrue(sent(com));
		assertTrue(onServer(photoName(com)) && onServer(recordingName(com)));
		assertEquals(1, DatabaseHandler.getinstance(app, SID).GetAllRespondents(SID, "").size());
		// the sweep sends the media of the incomplete one too, then deletes them and their folders; its answers stay
		assertFalse(sent(inc));
		assertEquals("INC", DatabaseHandler.getinstance(app, SID).GetAllRespondents(SID, "").get(0).getStatus());
		assertTrue(onServer(photoName(inc)) && onServer(recordingName(inc)));
		assertFalse(new File(Constants.SD_CARD_Photo_Dir + "/" + inc).exists());
		assertFalse(new File(Constants.SD_CARD_AUDIO_Dir + "/" + inc).exists());
		assertEquals("https", TestSupport.lastScheme("/SV8/image_upload.php"));
	}

	@Test
	public void thankYouUploadRefreshesTheOpenRespondentsAndHistoryTabs() throws Exception {
		SurveyInstall.login();
		SurveyInstall.install(SID);
		String com = respondent(true);
		String inc = respondent(false);
		AboutSurveyActivity about = SurveyInstall.openSurvey(SID);
		TestSupport.waitFor(() -> layout() && list(about, Recent_Survey_Fragment.class).getChildCount() == 2);
		assertEquals(0, list(about, History_Fragment.class).getChildCount());

		TestSupport.runService(Upload_service.class, new Intent(app, Upload_service.class)).destroy();
		assertTrue(sent(com));
		// com.selraren.UPDATE_UI_after_upload reloads both tabs
		TestSupport.waitFor(() -> layout() && list(about, Recent_Survey_Fragment.class).getChildCount() == 1
				&& list(about, History_Fragment.class).getChildCount() == 1);
		assertEquals(com, ((TextView) list(about, History_Fragment.class).getChildAt(0).findViewById(R.id.history_info)).getText().toString());
		// no media sweep: the incomplete respondent's photo stays on the device
		assertFalse(onServer(photoName(inc)));
		assertTrue(new File(Constants.SD_CARD_Photo_Dir + "/" + inc + "/" + photoName(inc)).exists());
	}

	/**
	 * A respondent stored as AboutSurveyActivity and the question views store it, with a photo and a
	 * recording in its folders; completed as Thank_you_frag completes it, or left incomplete.
	 */
	private String respondent(boolean complete) throws Exception {
		String resp = SurveyInstall.newRespondent(SID, null).getResp_id();
		while (resp.equals("" + System.currentTimeMillis()))
			; // ids are the start time in ms: one per ms
		String[][] answers = { { SID + "X10X1002", "Ravi" }, { SID + "X10X1004", "M" }, { SID + "X10X1005", "41" },
				{ SID + "X16X1030", photoName(resp) }, { SID + "X16X1032", recordingName(resp) } };
		for (String[] a : answers)
			holdAnswer(a[0], a[1]);
		SurveyInstall.storeMedia(resp);
		DatabaseHandler db = DatabaseHandler.getinstance(app, SID);
		db.InsertAnswerMap(SID, resp);
		if (complete)
			db.Update_Respondents(SID, resp, System.currentTimeMillis(), "COM");
		return resp;
	}

	private static boolean sent(String resp) {
		return new File(TestSupport.BACKEND_RUNTIME, "responses/" + SID + "/" + resp + ".json").exists();
	}

	private static boolean onServer(String name) {
		return new File(TestSupport.BACKEND_RUNTIME, "photos/" + SID + "/" + name).exists();
	}

	private static RecyclerView list(AboutSurveyActivity about, Class<? extends Fragment> tab) {
		for (Fragment f : about.getSupportFragmentManager().getFragments())
			if (tab.isInstance(f))
				return f.getView().findViewById(R.id.my_recycler_view);
		throw new AssertionError("no tab " + tab.getSimpleName());
	}
}
