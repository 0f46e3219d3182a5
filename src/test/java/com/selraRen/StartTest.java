/*
 * Runs a first launch with nothing stored. It builds SplashActivity and screenshots it, waits
 * until the splash starts another activity, checks that the activity is LoginActivity, then builds
 * that activity from the same intent and screenshots it.
 */
package com.selraRen;

import android.content.Intent;

import com.selraRen.ui.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The start: the launcher activity as Android opens it, then the screen it leads to; PNGs in target/screens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

	@Test
	public void newInstallGoesFromSplashToLogin() throws Exception {
		final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		TestSupport.shot(splash, "1_splash");
		// The next screen is started after setup, so the test polls with peek, which leaves the
		// intent queued for getNextStartedActivity below.
		TestSupport.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
		TestSupport.shot(login, "2_login");
	}
}
