package com.selraRen.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.selraRen.R;
import com.selraRen.SurveyInstall;
import com.selraRen.audio_rec.CustomAudioRecorder;
import com.selraRen.beans.Respondents_bean;
import com.selraRen.camera.CameraActivity;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.imageio.ImageIO;

import static com.selraRen.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J18, the media questions of survey 246810's group Media: {PHOTOS}, {GEO_PHOTOS}, {AUDIO} and {GPS}. */
@RunWith(RobolectricTestRunner.class)
public class MediaQuestionsTest {

	/**
	 * The phone's MediaStore as far as the camera intent uses it: Android hands a file Uri of an app that
	 * targets API 28 to the camera as the content Uri of the scanned file; what the camera app writes
	 * through it lands in that file.
	 */
	public static class DeviceMediaStore extends ContentProvider {
		private final List<File> files = new ArrayList<>();

		@Override
		public Bundle call(String method, String path, Bundle extras) {
			files.add(new File(path));
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/file/" + files.size()));
			return out;
		}

		File file(Uri uri) {
			return files.get(Integer.parseInt(uri.getLastPathSegment()) - 1);
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	private final Context app = RuntimeEnvironment.getApplication();
	private final LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
	private Respondents_bean respondent;
	private DeviceMediaStore mediaStore;
	private ActivityController<LaunchSurveyActivity> survey;

	/** int_007 installs 246810 and takes a new respondent through its OTP check: the row OTP_Validation_Activity.RespondentLoader writes. */
	@Before
	public void newRespondent() throws Exception {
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
	public void photosAreTakenWithTheCameraAndGivenBackOnResume() throws Exception {
		mediaStore = Robolectric.setupContentProvider(DeviceMediaStore.class, "media");
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(28.635576, 77.0961783));
		ViewGroup page = open(7);
		File photo = takePhoto(page, "246810X16X1030");
		File geoPhoto = takePhoto(page, "246810X16X1031");
		String prefix = "246810_" + respondent.getResp_id() + "_";
		assertTrue(photo.getName(), photo.getName().startsWith(prefix + "246810X16X1030_"));
		EditText geoAnswer = find(page, "246810X16X1031");
		assertEquals(geoPhoto.getName(), geoAnswer.getText().toString());
		View geoQuestion = (View) geoAnswer.getParent();
		assertEquals(View.GONE, geoQuestion.findViewById(R.id.no_photo).getVisibility());
		float[] latLng = new float[2];
		assertTrue(new ExifInterface(geoPhoto.getPath()).getLatLong(latLng));
		assertEquals(28.635576, latLng[0], 1e-4);
		assertEquals(77.0961783, latLng[1], 1e-4);

		lastNext();
		assertEquals(photo.getName(), answer("246810X16X1030"));
		assertEquals(geoPhoto.getName(), answer("246810X16X1031"));

		page = open(7);
		assertEquals(photo.getName(), ((EditText) find(page, "246810X16X1030")).getText().toString());
		assertEquals(geoPhoto.getName(), ((EditText) find(page, "246810X16X1031")).getText().toString());
	}

	@Test
	public void locationIsCapturedOnceGpsIsOn() throws Exception {
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		ViewGroup page = open(7);
		View gps = page.findViewById(R.id.ic_gps);
		gps.performClick();
		AlertDialog settings = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("GPS is not enabled. Do you want to go to settings menu?", shadowOf(settings).getMessage().toString());
		settings.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(survey.get()).getNextStartedActivity().getAction());

		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		gps.performClick();
		// the fix comes while the app waits for it
		shadowOf(locations).simulateLocation(fix(28.635576, 77.0961783));
		TextView shown = page.findViewById(R.id.lat_long);
		waitFor(() -> shown.getText().toString().startsWith("Lattitude"));
		assertEquals("Lattitude : 28.635576\nLongitude : 77.0961783", shown.getText().toString());

		lastNext();
		assertEquals("{28.635576,77.0961783}", answer("246810X16X1033"));
	}

	@Test
	public void audioIsRecordedAndGivenBackOnResume() throws Exception {
		// the player of the device plays the recording (3 s)
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		ViewGroup page = open(7);
		View question = (View) find(page, "246810X16X1032").getParent();
		View mic = question.findViewById(R.id.ic_mic);
		mic.performClick();
		assertEquals("Recording started", ShadowToast.getTextOfLatestToast());
		ShadowMediaRecorder recorder = shadowOf(CustomAudioRecorder.myAudioRecorder);
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
		String name = "246810_" + respondent.getResp_id() + "_246810X16X1032.mp3";
		assertEquals(name, new File(recorder.getOutputPath()).getName());
		// what the microphone records into the file
		try (FileOutputStream out = new FileOutputStream(recorder.getOutputPath())) {
			out.write("#!AMR\n".getBytes());
		}
		mic.performClick();
		assertEquals("Recording stopped", ShadowToast.getTextOfLatestToast());
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
		question.findViewById(R.id.ic_play).performClick();
		assertEquals(R.drawable.stop, shadowOf(((android.widget.ImageView) question.findViewById(R.id.ic_play)).getDrawable()).getCreatedFromResId());

		lastNext();
		assertEquals(name, answer("246810X16X1032"));

		page = open(7);
		assertEquals(name, ((EditText) find(page, "246810X16X1032")).getText().toString());
	}

	/**
	 * Takes a photo for the question as its user does: the camera icon, "Camera" in the picker, the phone's
	 * camera app (answered here with a small JPEG), back to the survey; returns the photo's file.
	 */
	private File takePhoto(ViewGroup page, String question) throws Exception {
		((View) find(page, question).getParent()).findViewById(R.id.ic_camera).performClick();
		ListView picker = ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		picker.performItemClick(null, 1, 1); // Camera
		Intent start = shadowOf(survey.get()).getNextStartedActivity();
		assertEquals(CameraActivity.class.getName(), start.getComponent().getClassName());
		survey.pause().stop();
		ActivityController<CameraActivity> camera = Robolectric.buildActivity(CameraActivity.class, start).setup();
		ShadowActivity.IntentForResult capture = shadowOf(camera.get()).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
		File file = mediaStore.file(capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		ImageIO.write(new BufferedImage(16, 12, BufferedImage.TYPE_INT_RGB), "jpg", file);
		shadowOf(camera.get()).receiveResult(capture.intent, Activity.RESULT_OK, null);
		assertTrue(camera.get().isFinishing());
		camera.pause().stop().destroy();
		survey.restart().resume();
		settle();
		return file;
	}

	/**
	 * Opens LaunchSurveyActivity on the 1-based group with the intent OTP_Validation_Activity sends, the saved
	 * page index one behind it as next_clicked writes it.
	 */
	private ViewGroup open(int group) throws Exception {
		if (survey != null)
			survey.pause().stop().destroy();
		app.getSharedPreferences("com.selraren", 0).edit().putString("RESPID", respondent.getResp_id())
				.putInt(respondent.getResp_id(), group - 1).commit();
		Intent intent = new Intent(app, LaunchSurveyActivity.class);
		intent.putExtra("SURVEY_OPTION", "00");
		intent.putExtra("SURVEY_ID", respondent);
		intent.putExtra("OTP", respondent.getOtp());
		survey = Robolectric.buildActivity(LaunchSurveyActivity.class, intent).setup();
		shadowOf(survey.get()).clearNextStartedActivities(); // those of the login
		waitFor(() -> {
			ViewGroup page = survey.get().findViewById(R.id.QuestionLinearLayout);
			return page != null && page.getChildCount() > 0;
		});
		settle();
		return survey.get().findViewById(R.id.QuestionLinearLayout);
	}

	/** Waits for the AsyncTasks the views started (they run one after another), then lets the page draw. */
	private static void settle() throws Exception {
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
	}

	/** Next on the last group: the answers are saved and the thank-you page asks to submit. */
	private void lastNext() throws Exception {
		survey.get().findViewById(R.id.btn_next).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		waitFor(() -> LaunchSurveyActivity.next.getText().toString().equals("SUBMIT"));
	}

	private String answer(String column) {
		return DatabaseHandler.getinstance(app, "246810").getAnswerBySGQ(column, "246810", respondent.getResp_id());
	}

	private static Location fix(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(System.currentTimeMillis());
		return location;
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
}
