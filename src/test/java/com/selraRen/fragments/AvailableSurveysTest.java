/*
 * Exercises the available-surveys list of Main_DashBoard after SurveyInstall logs in. It checks
 * which surveys are shown, the silent install of a hidden survey, install through the download
 * button, delete, and the refusal to open an expired survey. Robolectric only records started
 * services, so the tests take the Intents from the started-service queue with nextService and
 * nextDownload, run Download_Survey by hand with run, and then wait for the list to reload. Rows
 * are read from the laid-out child views, so every wait also calls layout to move the clock.
 */
package com.selraRen.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.selraRen.R;
import com.selraRen.SurveyInstall;
import com.selraRen.TestSupport;
import com.selraRen.constant.Constants;
import com.selraRen.beans.Surveys;
import com.selraRen.database.DatabaseHandler;
import com.selraRen.services.Download_Survey;
import com.selraRen.services.SyncPMS_ProjectService;
import com.selraRen.ui.AboutSurveyActivity;
import com.selraRen.ui.Main_DashBoard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static com.selraRen.TestSupport.layout;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J8, J9, J10, J15 (expiry gate): the Available surveys list inside Main_DashBoard, for int_007. */
@RunWith(RobolectricTestRunner.class)
public class AvailableSurveysTest {

	/**
	 * The application context, through which preferences and the database are reached.
	 */
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Set by open and used by titles and row, so each test calls open before reading rows.
	 */
	private Main_DashBoard dash;
	private RecyclerView list;

	@Test
	public void listsTheUsersSurveysAndInstallsTheOtpSurveySilently() throws Exception {
		SurveyInstall.login();
		open();
		// Exactly two rows, each titled with the name, a newline and the id; the OTP survey 135791
		// is not among them.
		assertEquals("[Attendance\n( ID : 111111 ), Household Survey\n( ID : 246810 )]", titles().toString());
		// Mode 0 is MODE_PRIVATE; loading the list must have set the attendance flag to true.
		assertTrue(app.getSharedPreferences("com.selraren", 0).getBoolean(Constants.ATTENDENCE_IS_MUST, false));

		// the hidden OTP survey 135791 is downloaded (with its project) without a tap
		Intent download = nextDownload("135791");
		// Download_Survey and SyncPMS_ProjectService are started with the same survey extra;
		// nextService skips other services queued in between.
		assertEquals(download.getExtras().get("survey"), nextService(SyncPMS_ProjectService.class).getExtras().get("survey"));
		// The reload count is taken before the download runs, so the wait below ends only on a
		// reload that comes after it.
		final int reloads = reloads();
		run(download); // its com.selraren.UPDATE_UI reloads the list
		assertEquals(2, DatabaseHandler.getInitinstance(app).get_stored_survey_Updates("135791").getIs_installed());
		TestSupport.waitFor(() -> layout() && reloads() > reloads);
		assertEquals(2, titles().size());
		// nextService drains the queue, so null means no further Download_Survey was started after
		// the one taken above.
		assertNull(nextService(Download_Survey.class)); // installed: not downloaded again
	}

	@Test
	public void downloadButtonInstallsAndDeleteRemoves() throws Exception {
		SurveyInstall.login();
		open();
		View row = row("246810");
		// The frame is visible before the install and gone after it, which is how the test detects
		// the install.
		assertEquals(View.VISIBLE, row.findViewById(R.id.frame).getVisibility());
		row.findViewById(R.id.download).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Do you want to download Household Survey ?", ((TextView) dialog.findViewById(R.id.text_dialog)).getText().toString());
		dialog.findViewById(R.id.btn_proceed).performClick();
		// The progress marker shows as soon as proceed is tapped, before any service runs.
		assertEquals(View.VISIBLE, row.findViewById(R.id.marker_progress).getVisibility());
		// nextDownload consumes the earlier Download_Survey for 135791 on its way to this one.
		Intent download = nextDownload("246810"); // after the one of the OTP survey
		assertEquals(download.getExtras().get("survey"), nextService(SyncPMS_ProjectService.class).getExtras().get("survey"));

		run(download); // its com.selraren.UPDATE_UI reloads the list
		// The row is looked up again on each check, because the reload rebinds the list's views.
		TestSupport.waitFor(() -> layout() && row("246810").findViewById(R.id.frame).getVisibility() == View.GONE);

		row("246810").findViewById(R.id.ic_delete).performClick();
		final DatabaseHandler db = DatabaseHandler.getInitinstance(app);
		// Once the id leaves the stored surveys, the catalogue entry, the groups and the survey's
		// image folder must be gone as well.
		TestSupport.waitFor(() -> !db.get_stored_surveys().contains("246810"));
		layout();
		assertEquals("[Attendance\n( ID : 111111 )]", titles().toString());
		assertNull(db.get_stored_survey_Updates("246810"));
		assertTrue(db.GetAllGroups().isEmpty());
		assertFalse(new File(app.getFilesDir(), "_images/246810").exists());
	}

	@Test
	public void openingRefusesAnExpiredSurvey() throws Exception {
		SurveyInstall.login();
		SurveyInstall.install("246810");
		open();
		// The empty loop body runs until the queue returns null, so the next read sees only what
		// the row tap starts.
		while (shadowOf(dash).getNextStartedActivity() != null)
			; // forget the screens started before
		row("246810").performClick();
		// Read at once, so the tap itself starts AboutSurveyActivity with the id in SURVEY_ID.
		Intent about = shadowOf(dash).getNextStartedActivity();
		assertEquals(AboutSurveyActivity.class.getName(), about.getComponent().getClassName());
		assertEquals("246810", about.getStringExtra("SURVEY_ID"));

		// the expiry date as the server sync (Check_update_service) stores it, then a reload
		DatabaseHandler.getInitinstance(app).update_survey_expire_date("246810", "2020-01-31 23:59:59");
		// The reload rebuilds the rows; the wait ends once this row's status text is no longer
		// empty.
		dash.findViewById(R.id.fab_reload).performClick();
		TestSupport.waitFor(() -> layout() && ((TextView) row("246810").findViewById(R.id.status)).getText().length() > 0);
		// The stored date-time is shown as day/month/year after "Expired on".
		assertEquals("Expired on 31/01/2020", ((TextView) row("246810").findViewById(R.id.status)).getText().toString());
		row("246810").performClick();
		// Tapping an expired row only shows a toast; no activity is started.
		assertEquals("This survey is expired !", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(dash).getNextStartedActivity());
	}

	@Test
	public void deleteTappedTwiceRemovesTheSurveyOnce() throws Exception {
		SurveyInstall.login();
		SurveyInstall.install("246810");
		open();
		View delete = row("246810").findViewById(R.id.ic_delete);
		delete.performClick();
		// The second tap on the same view must not remove anything more or fail; only Attendance
		// remains.
		delete.performClick(); // the row is still on its way out
		final DatabaseHandler db = DatabaseHandler.getInitinstance(app);
		TestSupport.waitFor(() -> !db.get_stored_surveys().contains("246810"));
		layout();
		assertEquals("[Attendance\n( ID : 111111 )]", titles().toString());
	}

	/** Main_DashBoard as LoginActivity opens it, with its list loaded. */
	private void open() throws Exception {
		// Built without an Intent, setup takes the activity through create to resume; the wait
		// ends once the first row is laid out.
		dash = Robolectric.buildActivity(Main_DashBoard.class).setup().get();
		list = dash.findViewById(R.id.recycler_view_available);
		TestSupport.waitFor(() -> layout() && list.getChildCount() > 0);
	}

	/** How many times the list has been reloaded (Refresh_data's dialog closed). */
	private static int reloads() {
		int n = 0;
		for (Dialog d : ShadowDialog.getShownDialogs())
			if ("Refreshing Data".equals(String.valueOf(shadowOf(d).getTitle())) && shadowOf(d).hasBeenDismissed())
				n++;
		return n;
	}

	private List<String> titles() {
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++)
			titles.add(((TextView) list.getChildAt(i).findViewById(R.id.textview_survey_info)).getText().toString());
		return titles;
	}

	private View row(String sid) {
		for (int i = 0; i < list.getChildCount(); i++)
			if (titles().get(i).endsWith("( ID : " + sid + " )"))
				return list.getChildAt(i);
		throw new AssertionError("no row for " + sid + " in " + titles());
	}

	/** The next started service of this class, or null. */
	private Intent nextService(Class<?> service) {
		Intent in;
		// Every started service it passes is consumed, so services of other classes ahead of the
		// match are gone for later calls.
		while ((in = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
			if (in.getComponent().getClassName().equals(service.getName()))
				return in;
		return null;
	}

	/** The next Download_Survey started for this survey, or null. */
	private Intent nextDownload(String sid) {
		Intent in;
		// Download_Survey Intents for other surveys are consumed on the way as well.
		while ((in = nextService(Download_Survey.class)) != null)
			if (((Surveys) in.getParcelableExtra("survey")).getS_id().equals(sid))
				return in;
		return null;
	}

	private static void run(Intent download) throws Exception {
		// runService waits until the service stops itself; destroy then ends its lifecycle.
		TestSupport.runService(Download_Survey.class, download).destroy();
	}
}
