/*
 * Sends push messages through the app's Firebase messaging service, stores them with
 * ProcessNotyService, and checks the stored rows, the system notification and
 * NotificationsActivity. push performs both steps by hand: it builds the messaging service, takes
 * the Intent that service starts, runs ProcessNotyService with it, and waits for exactly one more
 * stored row. The tests then open the list screen, which shows the newest push first. They tap a
 * card or its delete icon and wait until the database shows the change.
 */
package com.selraRen.fcm;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.selraRen.R;
import com.selraRen.TestSupport;
import com.selraRen.beans.Noty_bean;
import com.selraRen.database.DatabaseHandler;
import com.selraRen.ui.Main_DashBoard;
import com.selraRen.ui.NotificationsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** J30 receiving and storing pushes, J31 the notifications screen. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

	private Application app;

	@Before
	public void setUp() {
		// Resetting means the handler that stored() fetches is not one held over from the previous
		// test.
		DatabaseHandler.reset();
		app = RuntimeEnvironment.getApplication();
	}

	/** FCM hands a message to the app's messaging service, which passes it to ProcessNotyService. */
	private void push(Bundle message) throws Exception {
		// Each push happens at a later clock time; the ordering checks below expect the later push
		// to come first.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
		MyFirebaseMessagingService fcm = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
		fcm.onMessageReceived(new RemoteMessage(message));
		// The messaging service must queue ProcessNotyService as the next started service; that
		// Intent is passed on unchanged.
		Intent store = shadowOf(app).getNextStartedService();
		assertEquals(ProcessNotyService.class.getName(), store.getComponent().getClassName());
		// The count is taken before the store service runs, so the wait ends on exactly one new
		// row.
		final int before = stored().size();
		Robolectric.buildService(ProcessNotyService.class, store).create().startCommand(0, 1);
		TestSupport.waitFor(() -> stored().size() == before + 1);
	}

	private Bundle message(String id, String... keysAndValues) {
		Bundle b = new Bundle();
		// Every message comes from the same topic; the id given here is the one read back as
		// getNoty_id.
		b.putString("from", "/topics/India_EG");
		b.putString("google.message_id", id);
		// Extra fields come as key/value pairs, e.g. ("title", "First", "message", "one") adds two
		// strings; an odd count throws on the last key.
		for (int i = 0; i < keysAndValues.length; i += 2)
			b.putString(keysAndValues[i], keysAndValues[i + 1]);
		return b;
	}

	private List<Noty_bean> stored() {
		return DatabaseHandler.getInitinstance(app).GetAllNotifications();
	}

	private NotificationsActivity openList() throws Exception {
		final NotificationsActivity list = Robolectric.buildActivity(NotificationsActivity.class).setup().get();
		// The screen counts as loaded once the RecyclerView has an adapter; waitFor runs the main
		// looper until then.
		TestSupport.waitFor(() -> ((RecyclerView) list.findViewById(R.id.my_recycler_view)).getAdapter() != null);
		return list;
	}

	private String title(View card) {
		return ((TextView) card.findViewById(R.id.tv_title)).getText().toString();
	}

	@Test
	public void pushesAreStoredNotifiedAndListedNewestFirst() throws Exception {
		push(message("m-1", "title", "Survey update", "message", "Household Survey version 2"));
		// This message has both a data title and gcm.n fields; the stored title and body must come
		// from the gcm.n ones.
		push(message("m-2", "title", "ignored", "gcm.n.e", "1", "gcm.n.title", "Reminder", "gcm.n.body", "Upload today's interviews"));

		List<Noty_bean> all = stored();
		// Index 0 is the newer push m-2, so the stored list is newest first.
		assertEquals("Reminder", all.get(0).getTitle());
		assertEquals("Upload today's interviews", all.get(0).getMessage());
		assertEquals("m-2", all.get(0).getNoty_id());
		assertEquals("Survey update", all.get(1).getTitle());
		assertEquals("Household Survey version 2", all.get(1).getMessage());
		// A stored push starts in state 0; the second test moves one to state 2 by reading it.
		assertEquals(0, all.get(1).getState());

		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification shown = shadowOf(nm).getAllNotifications().get(0);
		// Only one system notification is shown, and its text is the second message's gcm.n.body.
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
		assertEquals("Upload today's interviews", shadowOf(shown).getContentText().toString());
		// Tapping the notification opens Main_DashBoard, read from the Intent saved in its
		// PendingIntent.
		assertEquals(Main_DashBoard.class.getName(),
				shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());

		NotificationsActivity list = openList();
		RecyclerView rv = (RecyclerView) list.findViewById(R.id.my_recycler_view);
		assertEquals(2, rv.getAdapter().getItemCount());
		assertEquals("Reminder", title(rv.getChildAt(0)));
		assertEquals("Survey update", title(rv.getChildAt(1)));
		// With rows present the empty message is hidden; the next test checks the opposite with no
		// rows.
		assertEquals(View.GONE, list.findViewById(R.id.no_noty).getVisibility());
	}

	@Test
	public void readingAndDeletingAreStored() throws Exception {
		// Opened before any push, the screen shows its empty message.
		assertEquals(View.VISIBLE, openList().findViewById(R.id.no_noty).getVisibility());
		push(message("m-1", "title", "First", "message", "one"));
		push(message("m-2", "title", "Second", "message", "two"));

		// A new screen is opened so it loads the two stored rows.
		NotificationsActivity list = openList();
		RecyclerView rv = (RecyclerView) list.findViewById(R.id.my_recycler_view);
		// Card 0 is the newest push, "two"; tapping it opens a viewer dialog with its message.
		rv.getChildAt(0).findViewById(R.id.noty_card).performClick();
		Dialog viewer = ShadowDialog.getLatestDialog();
		assertEquals("two", ((TextView) viewer.findViewById(R.id.noty_message)).getText().toString());
		viewer.findViewById(R.id.button_ok).performClick();
		// OK in the viewer sets that row to state 2 while the other row stays at 0.
		TestSupport.waitFor(() -> stored().get(0).getState() == 2);
		assertEquals(0, stored().get(1).getState());

		// Runs what the OK tap posted to the main looper before the delete tap.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// Deleting the second card removes "First", leaving "Second" as the only stored row and
		// the adapter's only item.
		rv.getChildAt(1).findViewById(R.id.delete_icon).performClick();
		TestSupport.waitFor(() -> stored().size() == 1);
		assertEquals("Second", stored().get(0).getTitle());
		assertEquals(1, rv.getAdapter().getItemCount());
	}
}
