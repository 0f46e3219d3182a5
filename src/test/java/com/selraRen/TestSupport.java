package com.selraRen;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.media.audiofx.Visualizer;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import com.selraRen.constant.TAG_Bean;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVisualizer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.robolectric.Shadows.shadowOf;

/** What the tests share on the host side: waiting on the app's background work, the device's stand-ins, pictures of screens. */
public class TestSupport {

	/** What the backend replacement keeps of what the app sends. */
	public static final File BACKEND_RUNTIME = new File("target/backend-runtime");

	/** Starts the backend replacement (stubs/backend) on this machine, once per JVM. */
	public static void startBackend() throws Exception {
		backend.Backend.start(new File("stubs/backend/data"), BACKEND_RUNTIME);
	}

	/** How the app last reached the backend at the path ("http" or "https"), from the backend's request log. */
	public static String lastScheme(String path) throws Exception {
		String scheme = null;
		for (String line : Files.readAllLines(new File(BACKEND_RUNTIME, "requests.log").toPath()))
			if (line.endsWith(path))
				scheme = line.substring(0, line.indexOf(' '));
		return scheme;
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

	/** Waits until the activity has started another one; answers the intent of that one. */
	public static Intent nextStarted(Activity activity) throws Exception {
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		return shadowOf(activity).getNextStartedActivity();
	}

	/** Waits until a service of the class is started (the others started meanwhile passed over); answers its intent. */
	public static Intent waitForService(Class<? extends Service> service) throws Exception {
		final List<Intent> started = new ArrayList<>();
		waitFor(() -> {
			Intent in = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			if (in != null && in.getComponent().getClassName().equals(service.getName()))
				started.add(in);
			return !started.isEmpty();
		});
		return started.get(0);
	}

	/** The services started since the last call, by class name. */
	public static List<String> startedServices() {
		List<String> names = new ArrayList<>();
		Intent in;
		while ((in = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
			names.add(in.getComponent().getClassName());
		return names;
	}

	/** Starts the service with the intent as Android does and waits until it stops itself; answers its controller. */
	public static <T extends Service> ServiceController<T> runService(Class<T> service, Intent intent) throws Exception {
		final ServiceController<T> controller = Robolectric.buildService(service, intent).create();
		controller.startCommand(0, 1);
		waitFor(() -> shadowOf(controller.get()).isStoppedBySelf());
		return controller;
	}

	/** Waits for the AsyncTasks started so far (they run one after another), then lets the screen draw. */
	public static void settle() throws Exception {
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

	/** Lets the lists lay out their rows (frames need the clock to move). */
	public static boolean layout() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return true;
	}

	/** The control whose TAG_Bean names the question (or grid row). */
	public static <T extends View> T findTagged(View view, String name) {
		if (view.getTag() instanceof TAG_Bean && name.equals(((TAG_Bean) view.getTag()).getTag_name()))
			return (T) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = findTagged(((ViewGroup) view).getChildAt(i), name);
				if (found != null)
					return found;
			}
		return null;
	}

	/** The first Spinner in the view. */
	public static Spinner findSpinner(View v) {
		if (v instanceof Spinner)
			return (Spinner) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			if (findSpinner(((ViewGroup) v).getChildAt(i)) != null)
				return findSpinner(((ViewGroup) v).getChildAt(i));
		return null;
	}

	/** The device's audio effect engine: the capture sizes it offers (Robolectric answers none). */
	@Implements(Visualizer.class)
	public static class DeviceVisualizer extends ShadowVisualizer {
		@Implementation
		protected static int[] getCaptureSizeRange() {
			return new int[] { 128, 1024 };
		}
	}

	/** The device's media player finds every clip it is given this long. */
	public static void setClipLength(int millis) {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(millis, 0));
	}

	/** A fix of the GPS at the place, taken now. */
	public static Location gpsFix(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(System.currentTimeMillis());
		return location;
	}

	/** A small JPEG picture into the file (its folder made), as a camera leaves it. */
	public static void writeJpeg(File file) throws Exception {
		file.getParentFile().mkdirs();
		Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		b.eraseColor(0xff3366cc);
		try (OutputStream out = new FileOutputStream(file)) {
			b.compress(Bitmap.CompressFormat.JPEG, 90, out);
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
