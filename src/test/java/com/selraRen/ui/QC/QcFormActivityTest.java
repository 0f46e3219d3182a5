/*
 * Tests the QC flow for a QC user: looking up an uploaded interview by respondent id, checking its
 * details, photo and map link, choosing a rejection status and check category, and submitting a
 * verdict; one test also covers the QC history screen. setUp starts the backend, clears the
 * verdict log, sets a GPS fix, logs in as qc_001, and uploads one interview through the same
 * requests the app makes, recording respId and photoName. Each test opens QcFormActivity with
 * formIntent(), waits for the GPS dialog to close, then drives the form with verify() and
 * chooseCategory(). Results are read from qc.jsonl, toasts, dialogs and request schemes;
 * GraphicsMode NATIVE lets bitmaps and screenshots render.
 */
package com.selraRen.ui.QC;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieEntry;
import com.selraRen.R;
import com.selraRen.SurveyInstall;
import com.selraRen.TestSupport;
import com.selraRen.camera.CameraActivity;
import com.selraRen.constant.Constants;
import com.selraRen.database.DatabaseHandler;
import com.selraRen.util.FileUploader;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** QC of an uploaded interview by the QC user (QcFormActivity, J28) and the QC history (QC_HistoryActivity, J29). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QcFormActivityTest {

	private static final String SID = "246810";
	/**
	 * The SGQ of the interview's photo question; the uploaded photo name and the QC photo file
	 * name are both built from it.
	 */
	private static final String PHOTO_SGQ = "246810X16X1030";
	private static final File QC_LOG = new File(TestSupport.BACKEND_RUNTIME, "qc.jsonl");

	private Application app;
	private String respId;
	private String photoName;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		TestSupport.startBackend();
		QC_LOG.delete(); // the verdicts of earlier runs
		// Set before any form opens so its GPS search finds this fix; the verdict's qcgps must
		// equal it.
		shadowOf((LocationManager) app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, TestSupport.gpsFix(28.6139, 77.209));
		SurveyInstall.login("qc_001", "check001");
		// Every test gets a fresh interview with a new respId.
		uploadInterview();
	}

	@Test
	public void qcUserLooksUpAnInterviewAndSubmitsAVerdict() throws Exception {
		QcFormActivity qc = openForm();
		verify(qc, respId);

		String about = ((TextView) qc.findViewById(R.id.about_respondent)).getText().toString();
		assertTrue(about, about.contains("Respondent Name : Meena Gupta"));
		assertTrue(about, about.contains("Interviewer ID : int_007"));
		assertTrue(about, about.contains("Interviewer Name : Asha Verma"));
		final ImageView photo = qc.findViewById(R.id.resp_image);
		TestSupport.waitFor(() -> { // Picasso, from the backend's photos; it batches its results 200 ms (clock) apart
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			return photo.getDrawable() != null;
		});
		// The shown bitmap must have the width of the photo written and uploaded in setUp.
		assertEquals(40, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());

		qc.findViewById(R.id.btn_map).performClick();
		Intent map = shadowOf(qc).getNextStartedActivity();
		// The map link uses the interview's own GPS answer, not the device fix.
		assertTrue(map.getData().toString(), map.getData().toString().contains("q=loc:28.6129,77.2295"));

		qc.findViewById(R.id.radio_status_no).performClick();
		chooseCategory(qc, 2); // Telephonic Back Checks: no photo needed
		qc.findViewById(R.id.btn_submit).performClick();
		final View confirm = qc.findViewById(R.id.confirm_container);
		// The confirmation appears only after the upload returns, so the test waits for it.
		TestSupport.waitFor(() -> confirm.getVisibility() == View.VISIBLE);
		assertEquals("Data uploaded", ShadowToast.getTextOfLatestToast());

		JSONObject verdict = new JSONObject(Files.readAllLines(QC_LOG.toPath()).get(0));
		assertEquals(respId, verdict.getString("RESPID"));
		// Choosing No sends qcrejection "0".
		assertEquals("0", verdict.getString("qcrejection"));
		assertEquals("Telephonic Back Checks", verdict.getString("qccheck"));
		assertEquals("qc_001", verdict.getString("qccheckuser"));
		// The device fix, sent as latitude,longitude.
		assertEquals("28.6139,77.209", verdict.getString("qcgps"));
		assertEquals("https", TestSupport.lastScheme("/pms/qc_verify.php"));
		// The photo was fetched from the backend's photo path over https.
		assertEquals("https", TestSupport.lastScheme("/SV8/photos/" + SID + "/" + photoName));
		TestSupport.shot(qc, "qc_form");
	}

	@Test
	public void southOfTheEquatorTheFixIsKeptAndTheVerdictSubmitted() throws Exception {
		// A negative latitude is set before opening, so the test can check that the sign survives
		// into the verdict.
		shadowOf((LocationManager) app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, TestSupport.gpsFix(-33.8688, 151.2093));
		ActivityController<QcFormActivity> controller = Robolectric.buildActivity(QcFormActivity.class, formIntent()).setup();
		QcFormActivity qc = controller.get();
		waitForGps();
		Dialog searching = ShadowDialog.getLatestDialog();
		// Pausing and resuming must not start a second GPS search: the latest dialog stays the
		// same object.
		controller.pause().resume(); // back from another screen: no new search
		assertSame(searching, ShadowDialog.getLatestDialog());
		verify(qc, respId);
		qc.findViewById(R.id.radio_status_no).performClick();
		chooseCategory(qc, 2);
		qc.findViewById(R.id.btn_submit).performClick();
		final View confirm = qc.findViewById(R.id.confirm_container);
		TestSupport.waitFor(() -> confirm.getVisibility() == View.VISIBLE);
		assertEquals("-33.8688,151.2093", new JSONObject(Files.readAllLines(QC_LOG.toPath()).get(0)).getString("qcgps"));
	}

	@Test
	public void openedWithoutExtrasTheFormClosesWithoutACrash() {
		// With no extras the form must finish during onCreate; only create() runs.
		assertTrue(Robolectric.buildActivity(QcFormActivity.class).create().get().isFinishing());
	}

	@Test
	public void lookUpIsRefusedForAnEmptyFieldAndAnUnknownId() throws Exception {
		QcFormActivity qc = openForm();
		qc.findViewById(R.id.btn_verify).performClick();
		// An empty id is refused at once, before any request.
		assertTrue(alertShown(qc, "Please enter a valid Respondent ID."));

		((EditText) qc.findViewById(R.id.edit_resp_id)).setText("999");
		qc.findViewById(R.id.btn_verify).performClick();
		// An unknown id is looked up on the server, so the alert is awaited; the form then stays
		// hidden.
		TestSupport.waitFor(() -> alertShown(qc, "Not Found ! "));
		assertEquals(View.GONE, qc.findViewById(R.id.form_container).getVisibility());

		verify(qc, respId);
		// Submitting without a rejection status is refused, and no verdict reaches the log.
		qc.findViewById(R.id.btn_submit).performClick();
		assertTrue(alertShown(qc, "Please select Rejection status."));
		assertFalse(QC_LOG.exists());
	}

	@Test
	public void accompanimentNeedsTheQcPhotoWhichIsUploadedThenDeleted() throws Exception {
		ActivityController<QcFormActivity> controller = Robolectric.buildActivity(QcFormActivity.class, formIntent()).setup();
		QcFormActivity qc = controller.get();
		waitForGps();
		verify(qc, respId);
		qc.findViewById(R.id.radio_status_yes).performClick();
		// Yes with Accompaniments needs a QC photo, so the first submit below fails.
		chooseCategory(qc, 0); // Accompaniments

		qc.findViewById(R.id.btn_submit).performClick();
		TestSupport.waitFor(() -> "Data not uploaded".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(ShadowToast.showedToast("Photo not captured ! "));

		// the camera screen writes the photo where the form tells it to
		qc.findViewById(R.id.qc_image).performClick();
		Intent camera = shadowOf(qc).getNextStartedActivity();
		assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
		File taken = new File(camera.getStringExtra("path"));
		// Expected path: photo dir / respId / SID_respId_SGQ_qc.jpg, e.g. respId 1700000000000
		// gives .../1700000000000/246810_1700000000000_246810X16X1030_qc.jpg.
		assertEquals(new File(Constants.SD_CARD_Photo_Dir + "/" + respId + "/" + SID + "_" + respId + "_" + PHOTO_SGQ + "_qc.jpg"), taken);
		TestSupport.writeJpeg(taken);
		// Pause and resume replay the return from the camera screen, so the form sees the photo
		// now on disk.
		controller.pause().resume();

		qc.findViewById(R.id.btn_submit).performClick();
		final View confirm = qc.findViewById(R.id.confirm_container);
		TestSupport.waitFor(() -> confirm.getVisibility() == View.VISIBLE);
		// After the upload the local QC photo is deleted, and the backend holds a copy under the
		// same name.
		assertFalse(taken.exists());
		assertTrue(new File(TestSupport.BACKEND_RUNTIME, "photos/" + SID + "/" + taken.getName()).isFile());
		JSONObject verdict = new JSONObject(Files.readAllLines(QC_LOG.toPath()).get(0));
		assertEquals("1", verdict.getString("qcrejection"));
		// The verdict carries the photo's file name under the photo SGQ.
		assertEquals(taken.getName(), verdict.getString(PHOTO_SGQ));
		assertEquals("https", TestSupport.lastScheme("/SV8/image_upload.php"));
	}

	/**
	 * The three posted verdicts are one rejection and two verifications, so history must show 1
	 * rejected and 2 verified of 3.
	 */
	@Test
	public void historyShowsTheCountsChartAndListOfTheQcUsersVerdicts() throws Exception {
		// three verdicts on this interview, sent as the form sends them
		for (String rejection : new String[]{"1", "0", "0"})
			post("http://survey-host.example/pms/qc_verify.php", "application/json", new JSONObject()
					.put("RESPID", respId).put("SID", SID).put("STATUS", "SET").put("qcrejection", rejection)
					.put("qccheck", "Personal Back Checks").put("qcgps", "28.6139,77.209").put("qccheckuser", "qc_001")
					.put("qcdate", "2024-05-01 10:00:00").toString());

		QcFormActivity qc = openForm();
		qc.findViewById(R.id.ic_history).performClick();
		Intent next = shadowOf(qc).getNextStartedActivity();
		assertEquals(QC_HistoryActivity.class.getName(), next.getComponent().getClassName());
		QC_HistoryActivity history = Robolectric.buildActivity(QC_HistoryActivity.class, next).setup().get();
		final TextView counts = history.findViewById(R.id.counts);
		// The history loads from the server; "TOTAL" appears once the counts are filled in.
		TestSupport.waitFor(() -> counts.getText().toString().contains("TOTAL"));

		// Runs of whitespace are collapsed so layout line breaks do not affect the matches below.
		String text = counts.getText().toString().replaceAll("\\s+", " ");
		assertTrue(text, text.contains("Rejected :> 1"));
		assertTrue(text, text.contains("Verified :> 2"));
		assertTrue(text, text.contains("Personal Back Checks :> 3"));
		assertTrue(text, text.contains("TOTAL :> 3"));
		// Slices are rounded to one decimal and sorted because their order is not checked: 1 of 3
		// gives 33.3 and 2 of 3 gives 66.7.
		List<Float> slices = new ArrayList<>();
		for (PieEntry e : ((PieChart) history.findViewById(R.id.chart)).getData().getEntries())
			slices.add(Math.round(e.getY() * 10) / 10f);
		slices.sort(null);
		assertEquals(Arrays.asList(33.3f, 66.7f), slices);
		RecyclerView list = history.findViewById(R.id.recycler_view_history);
		assertEquals(3, list.getAdapter().getItemCount());
		TestSupport.shot(history, "qc_history");
	}

	// ---- the app's own steps ----

	/** The intent the survey list sends when a QC user chooses "QC" on a survey. */
	private Intent formIntent() {
		Intent intent = new Intent(app, QcFormActivity.class);
		Bundle bundle = new Bundle();
		// The stored survey row for SID goes in as a Parcelable under "survey".
		bundle.putParcelable("survey", DatabaseHandler.getInitinstance(app).get_stored_survey_Updates(SID));
		intent.putExtras(bundle);
		intent.putExtra("SURVEY_OPTION", "00");
		intent.putExtra("SURVEY_ID", SID);
		return intent;
	}

	private QcFormActivity openForm() throws Exception {
		QcFormActivity qc = Robolectric.buildActivity(QcFormActivity.class, formIntent()).setup().get();
		waitForGps();
		return qc;
	}

	/** The form looks for a GPS fix as it opens, behind a progress dialog. */
	private void waitForGps() throws Exception {
		final Dialog searching = ShadowDialog.getLatestDialog();
		// Waits until the search dialog is no longer showing.
		TestSupport.waitFor(() -> !searching.isShowing());
	}

	private void verify(QcFormActivity qc, String id) throws Exception {
		((EditText) qc.findViewById(R.id.edit_resp_id)).setText(id);
		qc.findViewById(R.id.btn_verify).performClick();
		final View form = qc.findViewById(R.id.form_container);
		// The form appears only after a successful lookup.
		TestSupport.waitFor(() -> form.getVisibility() == View.VISIBLE);
	}

	private void chooseCategory(QcFormActivity qc, int position) {
		qc.findViewById(R.id.btn_qc_status).performClick();
		ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.input_list);
		// performItemClick needs the row view, so it is built from the adapter instead of taken
		// from the list.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	private static boolean alertShown(Activity activity, String text) {
		// Searches only the activity's own window, so the text must be shown inside its views.
		return find((ViewGroup) activity.getWindow().getDecorView(), text);
	}

	/**
	 * Depth-first; a TextView matches only when its whole text equals text.
	 */
	private static boolean find(ViewGroup group, String text) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View v = group.getChildAt(i);
			if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
				return true;
			if (v instanceof ViewGroup && find((ViewGroup) v, text))
				return true;
		}
		return false;
	}

	// ---- an interview of int_007 on the backend, uploaded as the app uploads it ----

	/** The photo (image_upload.php, multipart) and the answers (upload_v2.php, UploadTask's JSON). */
	private void uploadInterview() throws Exception {
		// The current time in milliseconds serves as respondent id, new for each setUp.
		respId = "" + System.currentTimeMillis();
		// The name follows SID_respId_SGQ_time.jpg.
		photoName = SID + "_" + respId + "_" + PHOTO_SGQ + "_" + System.currentTimeMillis() + ".jpg";
		File photo = new File(app.getCacheDir(), photoName);
		TestSupport.writeJpeg(photo);
		FileUploader multipart = new FileUploader("http://app-server.example/SV8/image_upload.php", "UTF-8");
		multipart.addFormField("name", "NONE");
		multipart.addFilePart("image[]", photo);
		// The upload reply must name the saved file.
		assertTrue(multipart.finish().contains(photoName));

		// Keys are SGQs of 246810 holding the respondent's name, the GPS answer the map link uses,
		// and the photo.
		JSONObject answers = new JSONObject()
				.put("246810X10X1002", "Meena Gupta")
				.put("246810X16X1033", "28.6129,77.2295")
				.put(PHOTO_SGQ, photoName)
				.put("submitdate", "2024-05-01 09:30:00")
				.put("startlanguage", "en");
		JSONObject upload = new JSONObject()
				.put("imei", "358240051111110").put("user_id", "int_007").put("survey_version", "1").put("app_version", "1.0")
				.put(SID, new JSONObject().put(respId, answers));
		// upload_v2 takes answers grouped by survey id, then respondent id; the reply must contain
		// "true".
		assertTrue(post("http://data-host.example/c_lite/upload_v2.php", "application/json", upload.toString()).contains("true"));
	}

	/**
	 * POSTs body as UTF-8 with the given content type and returns the whole reply.
	 */
	private static String post(String url, String type, String body) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		con.setRequestMethod("POST");
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", type);
		try (OutputStream out = con.getOutputStream()) {
			out.write(body.getBytes(StandardCharsets.UTF_8));
		}
		// The \A delimiter makes the Scanner return the whole stream as one token; an empty body
		// gives none, hence the hasNext check.
		try (InputStream in = con.getInputStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
			return s.hasNext() ? s.next() : "";
		}
	}
}
