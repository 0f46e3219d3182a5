/*
 * Robolectric tests for the Media page (group 7): photos taken through the app's CameraActivity, a
 * geo-tagged photo, an audio recording with playback, and a GPS fix. For photos, DeviceMediaStore
 * is registered under the "media" authority, turns file paths into content Uris and maps them
 * back, so takePhoto can write a JPEG where the camera app would. DeviceRecorder is turned on per
 * test with @Config and makes MediaRecorder start and stop fail as a phone's can. Each test opens
 * the group, uses its icons, then goes through lastNext to save the answers. Some tests then
 * reopen the group to check that the answers are given back.
 */
package com.selraRen.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.LocationManager;
import android.media.MediaRecorder;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.selraRen.R;
import com.selraRen.SurveyInstall;
import com.selraRen.TestSupport;
import com.selraRen.audio_rec.CustomAudioRecorder;
import com.selraRen.beans.Respondents_bean;
import com.selraRen.camera.CameraActivity;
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

import javax.imageio.ImageIO;

import static com.selraRen.SurveyInstall.pressNext;
import static com.selraRen.SurveyInstall.savedAnswer;
import static com.selraRen.TestSupport.findTagged;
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
		/**
		 * Paths in the order call received them; a path's index plus one is the last segment of
		 * its Uri.
		 */
		private final List<File> files = new ArrayList<>();

		@Override
		public Bundle call(String method, String path, Bundle extras) {
			// The path argument is the file the camera should write to.
			files.add(new File(path));
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/file/" + files.size()));
			return out;
		}

		File file(Uri uri) {
			// The Uri's last segment, minus one, indexes files: "1" gives the first path.
			return files.get(Integer.parseInt(uri.getLastPathSegment()) - 1);
		}

		@Override
		public boolean onCreate() {
			// Returning true marks the provider as loaded.
			return true;
		}

		/**
		 * These abstract ContentProvider methods must be given; they return null or zero rows.
		 */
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

	/**
	 * The phone's recorder: start fails while another app holds the microphone, and stop fails when it
	 * comes before any sound was recorded (in the first 100 ms), as Android's does.
	 */
	@Implements(MediaRecorder.class)
	public static class DeviceRecorder extends ShadowMediaRecorder {
		/**
		 * Static so that a test can set it before the app builds its recorder, and the flag holds
		 * for every DeviceRecorder instance.
		 */
		static boolean micBusy;
		/**
		 * Uptime at the last successful start, which stop measures against.
		 */
		private long started;

		@Implementation
		protected void start() {
			if (micBusy)
				throw new IllegalStateException("start failed.");
			// Set only after the busy check, so a failed start leaves no start time.
			started = SystemClock.uptimeMillis();
			super.start();
		}

		@Implementation
		protected void stop() {
			// Stopping 50 ms after start gives 50 < 100 and throws; after 2 s of idling it passes.
			if (SystemClock.uptimeMillis() - started < 100)
				throw new RuntimeException("stop failed.");
			super.stop();
		}
	}

	private final Context app = RuntimeEnvironment.getApplication();
	private final LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
	private Respondents_bean respondent;
	/**
	 * Set only by the photo tests, which need the provider for takePhoto.
	 */
	private DeviceMediaStore mediaStore;
	private ActivityController<LaunchSurveyActivity> survey;

	@Before
	public void newRespondent() throws Exception {
		respondent = SurveyInstall.newHouseholdRespondent();
	}

	@Test
	public void photosAreTakenWithTheCameraAndGivenBackOnResume() throws Exception {
		mediaStore = Robolectric.setupContentProvider(DeviceMediaStore.class, "media");
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// The last known GPS fix, which the geo-tagged photo writes into its EXIF.
		shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, TestSupport.gpsFix(28.635576, 77.0961783));
		ViewGroup page = open(7);
		File photo = takePhoto(page, "246810X16X1030");
		File geoPhoto = takePhoto(page, "246810X16X1031");
		// Photo file names start with the survey id, the respondent id and then the question tag,
		// each followed by an underscore.
		String prefix = "246810_" + respondent.getResp_id() + "_";
		assertTrue(photo.getName(), photo.getName().startsWith(prefix + "246810X16X1030_"));
		EditText geoAnswer = findTagged(page, "246810X16X1031");
		// The geo photo's answer field holds its file name.
		assertEquals(geoPhoto.getName(), geoAnswer.getText().toString());
		View geoQuestion = (View) geoAnswer.getParent();
		// The no-photo notice hides once a photo is taken.
		assertEquals(View.GONE, geoQuestion.findViewById(R.id.no_photo).getVisibility());
		float[] latLng = new float[2];
		// The photo's EXIF carries the fix, checked to within 1e-4 degrees.
		assertTrue(new ExifInterface(geoPhoto.getPath()).getLatLong(latLng));
		assertEquals(28.635576, latLng[0], 1e-4);
		assertEquals(77.0961783, latLng[1], 1e-4);

		lastNext();
		assertEquals(photo.getName(), savedAnswer(respondent, "246810X16X1030"));
		assertEquals(geoPhoto.getName(), savedAnswer(respondent, "246810X16X1031"));

		// Reopening the group must show both file names again from the saved answers.
		page = open(7);
		assertEquals(photo.getName(), ((EditText) findTagged(page, "246810X16X1030")).getText().toString());
		assertEquals(geoPhoto.getName(), ((EditText) findTagged(page, "246810X16X1031")).getText().toString());
	}

	@Test
	public void locationIsCapturedOnceGpsIsOn() throws Exception {
		// GPS is off, so the first tap asks to open settings.
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		ViewGroup page = open(7);
		View gps = page.findViewById(R.id.ic_gps);
		gps.performClick();
		AlertDialog settings = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("GPS is not enabled. Do you want to go to settings menu?", shadowOf(settings).getMessage().toString());
		// Accepting must start the system's location-source settings screen.
		settings.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(survey.get()).getNextStartedActivity().getAction());

		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		gps.performClick();
		// the fix comes while the app waits for it
		shadowOf(locations).simulateLocation(TestSupport.gpsFix(28.635576, 77.0961783));
		TextView shown = page.findViewById(R.id.lat_long);
		// Polls until the fix appears in the text, since it arrives after the tap.
		waitFor(() -> shown.getText().toString().startsWith("Lattitude"));
		assertEquals("Lattitude : 28.635576\nLongitude : 77.0961783", shown.getText().toString());

		lastNext();
		// The location is saved as {latitude,longitude}.
		assertEquals("{28.635576,77.0961783}", savedAnswer(respondent, "246810X16X1033"));
	}

	@Test
	public void audioIsRecordedAndGivenBackOnResume() throws Exception {
		// the player of the device plays the recording (3 s)
		TestSupport.setClipLength(3000);
		ViewGroup page = open(7);
		View question = (View) findTagged(page, "246810X16X1032").getParent();
		View mic = question.findViewById(R.id.ic_mic);
		mic.performClick();
		assertEquals("Recording started", ShadowToast.getTextOfLatestToast());
		// CustomAudioRecorder's static myAudioRecorder is the recorder that the mic tap started.
		ShadowMediaRecorder recorder = shadowOf(CustomAudioRecorder.myAudioRecorder);
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
		String name = SurveyInstall.recordingName(respondent.getResp_id());
		assertEquals(name, new File(recorder.getOutputPath()).getName());
		// what the microphone records into the file
		try (FileOutputStream out = new FileOutputStream(recorder.getOutputPath())) {
			// The AMR file header, so the file that is played back is not empty.
			out.write("#!AMR\n".getBytes());
		}
		mic.performClick();
		assertEquals("Recording stopped", ShadowToast.getTextOfLatestToast());
		// Stopping releases the recorder.
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
		question.findViewById(R.id.ic_play).performClick();
		// While playing, the play icon shows the stop drawable.
		assertEquals(R.drawable.stop, shadowOf(((android.widget.ImageView) question.findViewById(R.id.ic_play)).getDrawable()).getCreatedFromResId());

		lastNext();
		assertEquals(name, savedAnswer(respondent, "246810X16X1032"));

		page = open(7);
		assertEquals(name, ((EditText) findTagged(page, "246810X16X1032")).getText().toString());
	}

	@Test
	public void deletedPhotoLeavesTheAnswer() throws Exception {
		mediaStore = Robolectric.setupContentProvider(DeviceMediaStore.class, "media");
		ViewGroup page = open(7);
		takePhoto(page, "246810X16X1030");
		View question = (View) findTagged(page, "246810X16X1030").getParent();
		RecyclerView photos = question.findViewById(R.id.photos_recycler_view);
		TestSupport.waitFor(() -> TestSupport.layout() && photos.getChildCount() == 1);
		((ViewGroup) photos.getChildAt(0)).getChildAt(0).performClick(); // the thumbnail (its id is its position)
		ShadowDialog.getLatestDialog().findViewById(R.id.delete).performClick();
		assertEquals("", ((EditText) findTagged(page, "246810X16X1030")).getText().toString());
		assertEquals(View.VISIBLE, question.findViewById(R.id.no_photo).getVisibility());

		lastNext();
		assertEquals("", savedAnswer(respondent, "246810X16X1030"));
	}

	@Test
	public void eachPlaybackLetsGoOfTheLastPlayer() throws Exception {
		TestSupport.setClipLength(3000);
		List<ShadowMediaPlayer> players = new ArrayList<>();
		// Collects a shadow for every MediaPlayer created from here on.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		ViewGroup page = open(7);
		View question = (View) findTagged(page, "246810X16X1032").getParent();
		View mic = question.findViewById(R.id.ic_mic);
		mic.performClick();
		try (FileOutputStream out = new FileOutputStream(shadowOf(CustomAudioRecorder.myAudioRecorder).getOutputPath())) {
			out.write("#!AMR\n".getBytes());
		}
		mic.performClick();
		View play = question.findViewById(R.id.ic_play);
		// Drops players made before playback, so only the three taps below are counted.
		players.clear();
		play.performClick(); // plays
		play.performClick(); // stops
		play.performClick(); // plays again
		// Play, stop and play make two players, and the first one has reached END, so it was
		// released before the second was made.
		assertEquals(2, players.size());
		assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
	}

	@Test
	@Config(shadows = DeviceRecorder.class)
	public void recordingStartsAgainAfterTheMicrophoneWasBusy() throws Exception {
		ViewGroup page = open(7);
		View mic = ((View) findTagged(page, "246810X16X1032").getParent()).findViewById(R.id.ic_mic);
		// The first start fails while the microphone is taken.
		DeviceRecorder.micBusy = true;
		mic.performClick();
		DeviceRecorder.micBusy = false;
		// A second tap must start a new recording once the microphone is free.
		mic.performClick();
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(CustomAudioRecorder.myAudioRecorder).getState());
		// Two seconds pass, so DeviceRecorder's stop passes its 100 ms check.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		mic.performClick();
	}

	@Test
	@Config(shadows = DeviceRecorder.class)
	public void recordingStoppedAtOnceLeavesTheMicrophoneFree() throws Exception {
		ViewGroup page = open(7);
		View mic = ((View) findTagged(page, "246810X16X1032").getParent()).findViewById(R.id.ic_mic);
		mic.performClick();
		MediaRecorder first = CustomAudioRecorder.myAudioRecorder;
		mic.performClick(); // before any sound came
		// The stop throws in DeviceRecorder, yet the first recorder is still released.
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(first).getState());
		mic.performClick();
		// A new recording starts, so the microphone was let go.
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(CustomAudioRecorder.myAudioRecorder).getState());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		mic.performClick();
	}

	/**
	 * Takes a photo for the question as its user does: the camera icon, "Camera" in the picker, the phone's
	 * camera app (answered here with a small JPEG), back to the survey; returns the photo's file.
	 */
	private File takePhoto(ViewGroup page, String question) throws Exception {
		((View) findTagged(page, question).getParent()).findViewById(R.id.ic_camera).performClick();
		// The picker the camera icon opens; index 1 in its list is Camera.
		ListView picker = ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		picker.performItemClick(null, 1, 1); // Camera
		Intent start = shadowOf(survey.get()).getNextStartedActivity();
		assertEquals(CameraActivity.class.getName(), start.getComponent().getClassName());
		// The survey goes to the background, as it does when the camera is in front.
		survey.pause().stop();
		// CameraActivity is started with the very intent the survey launched.
		ActivityController<CameraActivity> camera = Robolectric.buildActivity(CameraActivity.class, start).setup();
		ShadowActivity.IntentForResult capture = shadowOf(camera.get()).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
		// EXTRA_OUTPUT is a Uri from DeviceMediaStore, which file() maps back to the path the
		// camera should fill.
		File file = mediaStore.file(capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		// A 16×12 black JPEG written in place of the camera's picture.
		ImageIO.write(new BufferedImage(16, 12, BufferedImage.TYPE_INT_RGB), "jpg", file);
		// The capture comes back with RESULT_OK and no data intent.
		shadowOf(camera.get()).receiveResult(capture.intent, Activity.RESULT_OK, null);
		// CameraActivity finishes once it gets the result.
		assertTrue(camera.get().isFinishing());
		camera.pause().stop().destroy();
		// Back to the survey, which handles the taken photo.
		survey.restart().resume();
		TestSupport.settle();
		return file;
	}

	private ViewGroup open(int group) throws Exception {
		if (survey != null)
			survey.pause().stop().destroy();
		survey = SurveyInstall.openGroup(respondent, group);
		shadowOf(survey.get()).clearNextStartedActivities(); // those of the login
		// Waits until the question layout has been filled with the group's questions.
		waitFor(() -> {
			ViewGroup page = survey.get().findViewById(R.id.QuestionLinearLayout);
			return page != null && page.getChildCount() > 0;
		});
		TestSupport.settle();
		return survey.get().findViewById(R.id.QuestionLinearLayout);
	}

	/** Next on the last group: the answers are saved and the thank-you page asks to submit. */
	private void lastNext() throws Exception {
		pressNext();
		// The Next button reads SUBMIT on the thank-you page, so the group was saved and left.
		waitFor(() -> LaunchSurveyActivity.next.getText().toString().equals("SUBMIT"));
	}
}
