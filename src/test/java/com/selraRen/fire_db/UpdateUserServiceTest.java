/*
 * Logs in on a fresh install with a set device id and catches the UpdateUserService Intent that
 * login starts. It runs that service and checks the record written into the FirebaseDatabase test
 * map under users/ plus the device id. The map and the started-service queue are both cleared just
 * before signing in, so everything found afterwards comes from this login alone.
 */
package com.selraRen.fire_db;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.google.firebase.database.FirebaseDatabase;
import com.selraRen.SurveyInstall;
import com.selraRen.TestSupport;
import com.selraRen.ui.LoginActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** J39: the Firebase user record written after login. */
@RunWith(RobolectricTestRunner.class)
public class UpdateUserServiceTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		SurveyInstall.freshStart();
	}

	@Test
	public void loginWritesTheUserRecordUnderTheDeviceId() throws Exception {
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
		final LoginActivity login = SurveyInstall.loginScreen();
		// Cleared after the login screen is built but before signIn, so building the screen cannot
		// add entries.
		FirebaseDatabase.DATA.clear();
		shadowOf(app).clearStartedServices();
		SurveyInstall.signIn(login, "int_007", "field007");
		// The next activity being queued shows that login has finished and its service start is
		// queued.
		TestSupport.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);

		// UpdateUserService must be the first service started since the queue was cleared.
		Intent update = shadowOf(app).getNextStartedService();
		assertEquals(UpdateUserService.class.getName(), update.getComponent().getClassName());
		Robolectric.buildService(UpdateUserService.class, update).create().startCommand(0, 1);
		TestSupport.waitFor(() -> FirebaseDatabase.DATA.containsKey("users/356938035643809"));

		// The record is this package's User_Bean, whose user_id holds the login name.
		User_Bean user = (User_Bean) FirebaseDatabase.DATA.get("users/356938035643809");
		assertEquals("int_007", user.getUser_id());
		assertEquals("Asha Verma", user.getName());
		assertEquals("356938035643809", user.getImei());
		assertEquals("1.0", user.getApp_version());
		// Exactly one entry, so the service writes no other path.
		assertEquals(1, FirebaseDatabase.DATA.size());
	}
}
