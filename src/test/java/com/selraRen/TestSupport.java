package com.selraRen;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/** What the tests share: waiting on the app's background work, and pictures of screens. */
public class TestSupport {

	/** What the backend replacement keeps of what the app sends. */
	public static final File BACKEND_RUNTIME = new File("target/backend-runtime");

	/** Starts the backend replacement (stubs/backend) on this machine, once per JVM. */
	public static void startBackend() throws Exception {
		backend.Backend.start(new File("stubs/backend/data"), BACKEND_RUNTIME);
	}

	/** Runs the main looper until the condition holds (AsyncTasks run on real threads). */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("condition not reached in 20 s");
			Thread.sleep(50);
		}
	}

	/** Draws the activity's window into target/screens/NAME.png. */
	public static void shot(Activity activity, String name) throws Exception {
		View v = activity.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(Math.max(v.getWidth(), 1), Math.max(v.getHeight(), 1), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		File dir = new File("target/screens");
		dir.mkdirs();
		try (FileOutputStream o = new FileOutputStream(new File(dir, name + ".png"))) {
			b.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
	}
}
