/*
 * Drives the admin path under Robolectric: a fresh install, a device carrying an admin account and
 * a set device id, a login screen that fills in the user id, a dashboard whose admin menu entry
 * opens the database panel, and the panel listing tables and drawing one as a grid. Each activity
 * is built from the Intent the previous one started, so they run in the order the app starts them.
 * The grid is read only after the count text shows the expected total.
 */
package com.selraRen.admin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.design.widget.NavigationView;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.selraRen.R;
import com.selraRen.SurveyInstall;
import com.selraRen.TestSupport;
import com.selraRen.ui.LoginActivity;
import com.selraRen.ui.Main_DashBoard;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J35: the admin's database panel, reached as the admin's device reaches it. */
@RunWith(RobolectricTestRunner.class)
public class DatabasePanelTest {

	/**
	 * The application whose account and telephony shadows the test sets up.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		// Runs before every test, so each one begins from the starting state SurveyInstall sets
		// up.
		SurveyInstall.freshStart();
	}

	@Test
	public void adminDeviceOpensThePanelAndShowsTheTables() throws Exception {
		// the device carries the admin account the app looks for
		shadowOf(AccountManager.get(app)).addAccount(new Account("admin.user@mail.example", "com.google"));
		// The device id is set before the login screen is built, so anything the login reads from
		// TelephonyManager sees it.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
		LoginActivity login = SurveyInstall.loginScreen();
		// The uid field is checked before anything is typed, so its value must come from the
		// device state set above.
		assertEquals("admin_user1", ((EditText) login.findViewById(R.id.input_uid)).getText().toString());
		// nextStarted then runs the main looper until the dashboard's Intent is queued.
		login.findViewById(R.id.btn_login).performClick();

		Main_DashBoard dash = Robolectric.buildActivity(Main_DashBoard.class, TestSupport.nextStarted(login)).setup().get();
		NavigationView nav = (NavigationView) dash.findViewById(R.id.navigation);
		assertTrue(nav.getMenu().findItem(R.id.navigation_admin).isVisible());
		nav.getMenu().performIdentifierAction(R.id.navigation_admin, 0);
		// The Intent is read without waiting, so the menu action itself must start the panel.
		Intent next = shadowOf(dash).getNextStartedActivity();
		assertEquals(Database_panel.class.getName(), next.getComponent().getClassName());

		final Database_panel panel = Robolectric.buildActivity(Database_panel.class, next).setup().get();
		Spinner tables = (Spinner) panel.findViewById(R.id.tables);
		List<String> names = new ArrayList<>();
		// The items are copied as strings so that a failed assertion prints the whole list.
		for (int i = 0; i < tables.getCount(); i++)
			names.add(tables.getItemAtPosition(i).toString());
		assertTrue(names.toString(), names.contains("survey_updates") && names.contains("_user") && names.contains("_notifications"));

		// The index is looked up by name, so the order of tables in the spinner does not matter.
		tables.setSelection(names.indexOf("survey_updates"));
		panel.findViewById(R.id.show).performClick();
		final TextView count = (TextView) panel.findViewById(R.id.text_count);
		TestSupport.waitFor(() -> count.getText().toString().equals("Total count : 3"));
		TableLayout grid = (TableLayout) panel.findViewById(R.id.tableLayout);
		// Four rows: a header row whose first cell is sid, plus the three records counted above.
		assertEquals(4, grid.getChildCount());
		assertEquals("sid", ((TextView) ((TableRow) grid.getChildAt(0)).getChildAt(0)).getText().toString());
		TableRow row = (TableRow) grid.getChildAt(1);
		// Each tap toggles the row: the first paints it red, the second makes it transparent
		// again; both reads assume a ColorDrawable background.
		row.performClick();
		assertEquals(Color.RED, ((ColorDrawable) row.getBackground()).getColor());
		row.performClick();
		assertEquals(Color.TRANSPARENT, ((ColorDrawable) row.getBackground()).getColor());
	}
}
