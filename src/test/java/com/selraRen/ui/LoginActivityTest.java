/*
 * Drives the login screen under Robolectric and checks what each sign-in leaves behind: the next
 * activity started, the user fields in the "com.selraren" preferences, rows in the local database,
 * and the scheme of the backend requests. Every test starts after SurveyInstall.freshStart() in
 * setUp. It then gets the screen through SurveyInstall.loginScreen() or builds it directly with
 * open(), submits credentials or taps a control, and reads the results through next() and prefs().
 */
package com.selraRen.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import com.selraRen.R;
import com.selraRen.SurveyInstall;
import com.selraRen.TestSupport;
import com.selraRen.database.DatabaseHandler;
import com.selraRen.fire_db.UpdateUserService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Login (J2) and the demo login (J3), on the screen the splash opens on a new install. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	/**
	 * Robolectric's application for the current test; prefs() and the database lookup both read
	 * through it.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		// JUnit runs this before every test, so each test begins from the state freshStart sets up
		// rather than from what an earlier test left.
		SurveyInstall.freshStart();
	}

	@Test
	public void goodCredentialsStoreUserAndOpenDashboard() throws Exception {
		LoginActivity login = SurveyInstall.loginScreen();
		SurveyInstall.signIn(login, "int_007", "field007");

		// next() returns only the class name of the started component, so it can be compared with
		// Class.getName().
		assertEquals(Main_DashBoard.class.getName(), next(login));
		assertEquals("Asha Verma", prefs().getString("USER_NAME", null));
		assertEquals("int_007", prefs().getString("USER_Interviewer_NAME", null));
		assertEquals("101", prefs().getString("USER_ID", null));
		// The default is 0, so a missing key fails instead of matching; 3 is the type expected for
		// this interviewer, while the QC account test expects 8.
		assertEquals(3, prefs().getInt("USER_TYPE", 0));
		DatabaseHandler db = DatabaseHandler.getInitinstance(app);
		// Is_Registered returns the id it finds, so a stored registration returns "101" itself.
		assertEquals("101", db.Is_Registered("101"));
		// The login must also have stored three survey update rows locally.
		assertEquals(3, db.get_stored_survey_Updates().size());
		assertTrue(TestSupport.startedServices().contains(UpdateUserService.class.getName()));
		// Each login-time request path must have last been called over https; the path doubles as
		// the assertion message, so a failure names it.
		for (String path : new String[] { "/c_lite/android_ulogin.php", "/c_lite/android.php", "/c_lite/master_sv8.php" })
			assertEquals(path, "https", TestSupport.lastScheme(path));
	}

	@Test
	public void qcUserIsStoredAsType8() throws Exception {
		// Built directly with open() rather than through SurveyInstall.loginScreen().
		LoginActivity login = open();
		SurveyInstall.signIn(login, "qc_001", "check001");

		assertEquals(Main_DashBoard.class.getName(), next(login));
		assertEquals(8, prefs().getInt("USER_TYPE", 0));
	}

	/** Splash marks a device holding the admin account; the login screen then comes filled in. */
	@Test
	public void adminDeviceGetsPrefilledLogin() throws Exception {
		// The account must exist before loginScreen() runs, because the splash step that marks the
		// device happens inside it.
		shadowOf(AccountManager.get(app)).addAccount(new Account("admin.user@mail.example", "com.google"));
		LoginActivity login = SurveyInstall.loginScreen();
		assertEquals("admin_user1", ((EditText) login.findViewById(R.id.input_uid)).getText().toString());
		// Nothing is typed: the click submits the prefilled user id as it stands.
		login.findViewById(R.id.btn_login).performClick();

		assertEquals(Main_DashBoard.class.getName(), next(login));
		assertTrue(prefs().getBoolean("IS_ADMIN", false));
		assertEquals("admin.user@mail.example", prefs().getString("device_email", null));
		assertEquals("Admin User", prefs().getString("USER_NAME", null));
	}

	@Test
	public void wrongPasswordShowsFailure() throws Exception {
		LoginActivity login = open();
		SurveyInstall.signIn(login, "int_007", "wrong-password");

		// The failure toast comes after the request returns, so the test polls for it instead of
		// asserting at once.
		TestSupport.waitFor(() -> "Login failed".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(login).getNextStartedActivity());
		assertNull(prefs().getString("USER_NAME", null));
		// The login button must be enabled again after a failure so the user can retry.
		assertTrue(login.findViewById(R.id.btn_login).isEnabled());
	}

	@Test
	public void emptyUserIdAndShortPasswordAreRefused() throws Exception {
		LoginActivity login = open();
		SurveyInstall.signIn(login, "", "abc");

		// Unlike the wrong-password case, no waiting is needed: validation fails and shows the
		// toast before anything is sent.
		assertEquals("Login failed", ShadowToast.getTextOfLatestToast());
		// A blank id and a three-character password ("abc") each set their own field error.
		assertEquals("could not be blank", ((EditText) login.findViewById(R.id.input_uid)).getError().toString());
		assertEquals("enter min 4 digit", ((EditText) login.findViewById(R.id.input_password)).getError().toString());
		assertNull(ShadowDialog.getLatestDialog()); // no "Log In" progress: nothing was sent
	}

	@Test
	public void demoLoginOpensDashboard() throws Exception {
		LoginActivity login = open();
		// The demo link logs in with no credentials typed.
		login.findViewById(R.id.text_demo).performClick();

		assertEquals(Main_DashBoard.class.getName(), next(login));
		assertEquals("Demo User", prefs().getString("USER_NAME", null));
		assertEquals("Demo_User", prefs().getString("USER_Interviewer_NAME", null));
	}

	private LoginActivity open() {
		// setup() takes the activity through create, start and resume so its views can be clicked.
		return Robolectric.buildActivity(LoginActivity.class, new Intent(app, LoginActivity.class)).setup().get();
	}

	private static String next(LoginActivity login) throws Exception {
		return TestSupport.nextStarted(login).getComponent().getClassName();
	}

	private SharedPreferences prefs() {
		// Mode 0 is Context.MODE_PRIVATE; the file name must match the one the app writes its user
		// fields to.
		return app.getSharedPreferences("com.selraren", 0);
	}
}
