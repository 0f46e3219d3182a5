/*
 * Exercises the dashboard after a simulated login: push-token registration and topic subscription,
 * the drawer and toolbar shortcuts, logout, attendance out, the update notice, and the back-key
 * exit dialog. The @Before method writes the logged-in user and device fields into the
 * "com.selraren" preferences and rebuilds Firebase's static state. Each test builds Main_DashBoard
 * with Robolectric, acts on its views or menu, and reads the started intents, toasts, dialogs,
 * preferences, backend files and request schemes. startedClass and findButton are small lookups
 * shared by several tests.
 */
package com.selraRen.ui;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.iid.FirebaseInstanceId;
import com.selraRen.R;
import com.selraRen.SplashActivity;
import com.selraRen.SurveyInstall;
import com.selraRen.TestSupport;
import com.selraRen.ui.GeoFenceMap.GeoFenceActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J7 dashboard, J32 push registration, J4 logout. */
@RunWith(RobolectricTestRunner.class)
public class MainDashBoardTest {

	/**
	 * Stored as the device id and also used as the key under which the backend's push_tokens.json
	 * must hold the token.
	 */
	private static final String IMEI = "356938035643809";
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void loggedIn() throws Exception {
		// freshStart runs before the logged-in fields are written, so those fields land on the
		// state it leaves.
		SurveyInstall.freshStart();
		// as SplashActivity and LoginActivity write them for int_007
		SurveyInstall.loggedIn("int_007", "Asha Verma", "101").putString("IMEI", IMEI).putString("APPVERSION", "1.0").commit();
		freshFirebase();
	}

	/**
	 * Firebase keeps its apps and stores in statics, which outlive the Application of an earlier test in
	 * this JVM: dropped here, and the app's FirebaseApp made again on this one, as in a new process.
	 */
	private void freshFirebase() throws Exception {
		// The options are read from the existing default app before clearing, because
		// clearInstancesForTest drops the only reference to it.
		FirebaseOptions options = FirebaseApp.getInstance().getOptions();
		FirebaseApp.clearInstancesForTest();
		FirebaseInstanceId.clearInstancesForTest();
		// TopicsStore keeps itself in a static weak reference; setting it to null by reflection
		// makes the next use create a store bound to this test's context.
		Field topics = Class.forName("com.google.firebase.messaging.TopicsStore").getDeclaredField("topicsStoreWeakReference");
		topics.setAccessible(true);
		topics.set(null, null);
		FirebaseApp.initializeApp(app, options);
	}

	/** What firebase-iid keeps of an earlier registration with sender 100000000000 (its store, as it writes it). */
	private void cachedPushToken(String token) throws Exception {
		// Both the marker file in the no-backup directory and the preference entry below are
		// written, matching what firebase-iid keeps for a registration.
		new File(app.getNoBackupFilesDir(), "com.google.android.gms.appid-no-backup").createNewFile();
		// The entry holds the token, app version "1" and the current time, so it reads as freshly
		// cached.
		String entry = new JSONObject().put("token", token).put("appVersion", "1")
				.put("timestamp", System.currentTimeMillis()).toString();
		// The key combines the sender id with the "*" scope in firebase-iid's own layout.
		app.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE).edit()
				.putString("|T|100000000000|*", entry).commit();
	}

	private String startedClass(Activity from) {
		Intent next = shadowOf(from).getNextStartedActivity();
		// Returns null when nothing was started, so a missing start fails the assertEquals instead
		// of throwing.
		return next == null ? null : next.getComponent().getClassName();
	}

	@Test
	public void registersPushAndDrawerOpensItsScreens() throws Exception {
		// nanoTime makes the token unique per run, so a token left in push_tokens.json by an
		// earlier run cannot satisfy the wait below.
		final String token = "tok-" + System.nanoTime();
		cachedPushToken(token);
		Main_DashBoard dash = Robolectric.buildActivity(Main_DashBoard.class).setup().get();

		// The dashboard copies the cached token into the app's own preferences during setup.
		assertEquals(token, app.getSharedPreferences("com.selraren", 0).getString("PUSH_TOKEN", null));
		// The subscription is only queued locally here; the queue string must contain the entry
		// for topic India_EG.
		assertTrue(app.getSharedPreferences("com.google.android.gms.appid", 0)
				.getString("topic_operation_queue", "").contains("S!India_EG"));
		final File tokens = new File(TestSupport.BACKEND_RUNTIME, "push_tokens.json");
		// The backend writes the token file asynchronously, so the test polls until the file
		// exists and maps IMEI to this exact token.
		TestSupport.waitFor(() -> tokens.exists() && token.equals(
				new JSONObject(new String(Files.readAllBytes(tokens.toPath()), "UTF-8")).optString(IMEI)));
		assertEquals("https", TestSupport.lastScheme("/c_lite/update_user_pushtoken.php"));

		NavigationView nav = (NavigationView) dash.findViewById(R.id.navigation);
		// The admin entry stays hidden for this non-admin user.
		assertFalse(nav.getMenu().findItem(R.id.navigation_admin).isVisible());
		// items and screens are parallel arrays: the menu id at each index must start the class at
		// the same index.
		int[] items = {R.id.navigation_notifications, R.id.navigation_settings, R.id.navigation_feedback,
				R.id.navigation_about, R.id.navigation_geofences};
		Class<?>[] screens = {NotificationsActivity.class, App_Settings.class, FeedbackActivity.class,
				About_App.class, GeoFenceActivity.class};
		for (int i = 0; i < items.length; i++) {
			nav.getMenu().performIdentifierAction(items[i], 0);
			Intent next = shadowOf(dash).getNextStartedActivity();
			assertEquals(screens[i].getName(), next.getComponent().getClassName());
			// Each started screen is also built from its intent, so its own setup runs too; the
			// map screen is skipped.
			if (screens[i] != GeoFenceActivity.class) // the map screen is job J14's
				Robolectric.buildActivity((Class<? extends Activity>) screens[i], next).setup();
		}
		// The toolbar icons start the same screens as their drawer items.
		dash.findViewById(R.id.ic_feedback).performClick();
		assertEquals(FeedbackActivity.class.getName(), startedClass(dash));
		dash.findViewById(R.id.ic_about).performClick();
		assertEquals(About_App.class.getName(), startedClass(dash));
	}

	@Test
	public void logoutClearsTheUserAndGoesBackToLogin() throws Exception {
		final Main_DashBoard dash = Robolectric.buildActivity(Main_DashBoard.class).setup().get();
		// The database file must exist before logout, or the deletion check below would pass
		// without proving anything.
		TestSupport.waitFor(() -> app.getDatabasePath("c_lite_database.db").exists());

		NavigationView nav = (NavigationView) dash.findViewById(R.id.navigation);
		nav.getMenu().performIdentifierAction(R.id.navigation_logout, 0);
		// The logout confirmation is the latest dialog; its OK button carries out the logout.
		Dialog ask = ShadowDialog.getLatestDialog();
		ask.findViewById(R.id.button_ok).performClick();
		// Logout completes asynchronously; peek leaves the intent in place so
		// getNextStartedActivity below still returns it.
		TestSupport.waitFor(() -> shadowOf(dash).peekNextStartedActivity() != null);

		Intent next = shadowOf(dash).getNextStartedActivity();
		assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("Logged Out", ShadowToast.getTextOfLatestToast());
		assertTrue(dash.isFinishing());
		// Every preference is cleared, not only the user fields.
		assertTrue(app.getSharedPreferences("com.selraren", 0).getAll().isEmpty());
		assertFalse(app.getDatabasePath("c_lite_database.db").exists());

		// the short splash the dashboard asks for, read as SplashActivity reads it; then Login
		assertEquals(100, next.getIntExtra("SPLASH_TIME", 3000));
		assertEquals(LoginActivity.class.getName(), SurveyInstall.splash(next).getComponent().getClassName());
	}

	/** J26 attendance out, by a user with no attendance in today: the server's answer is shown. */
	@Test
	public void attendanceOutAsksTheServer() throws Exception {
		// Built with the intent SurveyInstall.login() returns instead of a default one.
		Main_DashBoard dash = Robolectric.buildActivity(Main_DashBoard.class, SurveyInstall.login()).setup().get();
		dash.findViewById(R.id.btn_att_out).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The toast text is the server's reply, so the test waits for it before checking the
		// request scheme.
		TestSupport.waitFor(() -> "Attendance in is not marked today".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("https", TestSupport.lastScheme("/c_lite/master_sv8.php"));
	}

	@Test
	public void updateNoticeFollowsTheUpdateCheckAndOpensTheStore() throws Exception {
		Main_DashBoard dash = Robolectric.buildActivity(Main_DashBoard.class).setup().get();
		View update = dash.findViewById(R.id.ic_update);
		// Hidden until an update is announced.
		assertEquals(View.GONE, update.getVisibility());

		// as Check_update_service writes and announces a newer app on the server
		app.getSharedPreferences("com.selraren", 0).edit().putBoolean("APP_UPDATE", true).apply();
		// The preference is written before the broadcast, so it is already set when the dashboard
		// reacts to it.
		app.sendBroadcast(new Intent("com.selraren.UPDATE_Available").addCategory(Intent.CATEGORY_DEFAULT));
		// Robolectric delivers the broadcast on the main looper, so the looper is idled before the
		// view is checked.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, update.getVisibility());
		update.performClick();
		// The update icon opens the store page for the app's package.
		assertEquals("market://details?id=com.selraRen", shadowOf(dash).getNextStartedActivity().getDataString());
	}

	@Test
	public void backAsksThenLeavesToTheHomeScreen() throws Exception {
		Main_DashBoard dash = Robolectric.buildActivity(Main_DashBoard.class).setup().get();
		// Both down and up are sent because Activity handles BACK on key up only after a tracked
		// key down.
		dash.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		dash.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// The dialog's buttons carry no id here, so they are searched by label from its content
		// root.
		ViewGroup buttons = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
		Button exit = findButton(buttons, "Exit");
		exit.performClick();
		Intent home = shadowOf(dash).getNextStartedActivity();
		// Exit starts the launcher home screen and finishes the dashboard.
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
		assertTrue(dash.isFinishing());
	}

	/**
	 * Depth-first search for a Button whose text equals text; returns the first match, or null if
	 * none is found.
	 */
	private Button findButton(View v, String text) {
		if (v instanceof Button && text.contentEquals(((Button) v).getText()))
			return (Button) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				Button b = findButton(((ViewGroup) v).getChildAt(i), text);
				if (b != null)
					return b;
			}
		return null;
	}
}
