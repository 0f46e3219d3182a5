package com.selraRen.services;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.selraRen.R;
import com.selraRen.SplashActivity;
import com.selraRen.SurveyInstall;
import com.selraRen.TestSupport;
import com.selraRen.beans.Respondents_bean;
import com.selraRen.constant.Constants;
import com.selraRen.constant.DataHolder;
import com.selraRen.database.DatabaseHandler;
import com.selraRen.fragments.History_Fragment;
import com.selraRen.fragments.Recent_Survey_Fragment;
import com.selraRen.ui.AboutSurveyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
		final List<Intent> started = new ArrayList<>();
		TestSupport.waitFor(() -> {
			Intent in = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			if (in != null && in.getComponent().getClassName().equals(Upload_service.class.getName()))
				started.add(in);
			return !started.isEmpty();
		});
		assertTrue(started.get(0).getBooleanExtra("media", false));
		run(started.get(0));

		// the completed respondent is sent with its media and removed
		assertTrue(sent(com));
		assertTrue(onServer(photo(com)) && onServer(audio(com)));
		assertEquals(1, DatabaseHandler.getinstance(app, SID).GetAllRespondents(SID, "").size());
		// the sweep sends the media of the incomplete one too, then deletes them and their folders; its answers stay
		assertFalse(sent(inc));
		assertEquals("INC", DatabaseHandler.getinstance(app, SID).GetAllRespondents(SID, "").get(0).getStatus());
		assertTrue(onServer(photo(inc)) && onServer(audio(inc)));
		assertFalse(new File(Constants.SD_CARD_Photo_Dir + "/" + inc).exists());
		assertFalse(new File(Constants.SD_CARD_AUDIO_Dir + "/" + inc).exists());
	}

	@Test
	public void thankYouUploadRefreshesTheOpenRespondentsAndHistoryTabs() throws Exception {
		SurveyInstall.login();
		SurveyInstall.install(SID);
		String com = respondent(true);
		String inc = respondent(false);
		Intent open = new Intent(app, AboutSurveyActivity.class);
		open.putExtra("SURVEY_ID", SID);
		AboutSurveyActivity about = Robolectric.buildActivity(AboutSurveyActivity.class, open).setup().get();
		TestSupport.waitFor(() -> layout() && list(about, Recent_Survey_Fragment.class).getChildCount() == 2);
		assertEquals(0, list(about, History_Fragment.class).getChildCount());

		run(new Intent(app, Upload_service.class));
		assertTrue(sent(com));
		// com.selraren.UPDATE_UI_after_upload reloads both tabs
		TestSupport.waitFor(() -> layout() && list(about, Recent_Survey_Fragment.class).getChildCount() == 1
				&& list(about, History_Fragment.class).getChildCount() == 1);
		assertEquals(com, ((TextView) list(about, History_Fragment.class).getChildAt(0).findViewById(R.id.history_info)).getText().toString());
		// no media sweep: the incomplete respondent's photo stays on the device
		assertFalse(onServer(photo(inc)));
		assertTrue(new File(Constants.SD_CARD_Photo_Dir + "/" + inc + "/" + photo(inc)).exists());
	}

	private static void run(Intent in) throws Exception {
		final ServiceController<Upload_service> service = Robolectric.buildService(Upload_service.class, in).create();
		service.startCommand(0, 1);
		TestSupport.waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
		service.destroy();
	}

	/**
	 * A respondent stored as AboutSurveyActivity and the question views store it, with a photo and a
	 * recording in its folders; completed as Thank_you_frag completes it, or left incomplete.
	 */
	private String respondent(boolean complete) throws Exception {
		SharedPreferences shared = app.getSharedPreferences("com.selraren", 0);
		String resp = "" + System.currentTimeMillis();
		while (resp.equals("" + System.currentTimeMillis()))
			; // ids are the start time in ms: one per ms
		shared.edit().putString("RESPID", resp).commit();
		Respondents_bean r_bean = new Respondents_bean();
		r_bean.setResp_id(resp);
		r_bean.setResp_name(shared.getString("device_email", shared.getString("IMEI", "")));
		r_bean.setLast_quest("not found");
		r_bean.setStart_time(Long.parseLong(resp));
		r_bean.setLast_update(Long.parseLong(resp));
		r_bean.setS_id(SID);
		r_bean.setLanguage("en");
		r_bean.setS_name(shared.getString(SID, "connect lite"));
		r_bean.setStatus("INC");
		DatabaseHandler db = DatabaseHandler.getinstance(app, SID);
		db.InsertRespondent(r_bean);
		db.InitAnswerTable(SID, resp);
		String[][] answers = { { SID + "X10X1002", "Ravi" }, { SID + "X10X1004", "M" }, { SID + "X10X1005", "41" },
				{ SID + "X16X1030", photo(resp) }, { SID + "X16X1032", audio(resp) } };
		for (String[] a : answers) {
			DataHolder.getInstance().putSGQ(a[0], a[1]);
			DataHolder.getInstance().putRes(a[0], a[1]);
		}
		write(new File(Constants.SD_CARD_Photo_Dir + "/" + resp + "/" + photo(resp)));
		write(new File(Constants.SD_CARD_AUDIO_Dir + "/" + resp + "/" + audio(resp)));
		db.InsertAnswerMap(SID, resp);
		if (complete)
			db.Update_Respondents(SID, resp, System.currentTimeMillis(), "COM");
		return resp;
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

	/** Lets the lists lay out their rows (frames need the clock to move). */
	private static boolean layout() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return true;
	}
}
