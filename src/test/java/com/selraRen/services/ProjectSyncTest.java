/*
 * Checks that syncing a survey stores its project row, and that the geofence map draws the stored
 * projects. Each sync builds the same intent the survey list sends and runs the project service
 * against the local test backend. The stored row is then read back through DatabaseHandler. For
 * the map, the Google Maps delegates are replaced by reflective proxies that write every call into
 * one shared list. The assertions then read the first argument of each named call from that list.
 */
package com.selraRen.services;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.selraRen.SurveyInstall;
import com.selraRen.TestSupport;
import com.selraRen.beans.Project_bean;
import com.selraRen.database.DatabaseHandler;
import com.selraRen.ui.GeoFenceMap.GeoFenceActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Project (PMS) sync of a survey (SyncPMS_ProjectService, J13) and the geofence map of the stored projects (GeoFenceActivity, J14). */
@RunWith(RobolectricTestRunner.class)
public class ProjectSyncTest {

	/**
	 * Robolectric's application, used as the context for the database, services and system
	 * managers.
	 */
	private Application app;
	private DatabaseHandler db;

	@Before
	public void setUp() throws Exception {
		// The backend is started before the login, and the handler is fetched only after the login
		// has run.
		app = RuntimeEnvironment.getApplication();
		TestSupport.startBackend();
		SurveyInstall.login("int_007", "field007");
		db = DatabaseHandler.getInitinstance(app);
	}

	@Test
	public void surveyDownloadStoresTheSurveysProject() throws Exception {
		sync("246810");
		Project_bean p = db.getProject("246810");
		assertEquals("P246810", p.getProject_id());
		assertEquals("Delhi Household Panel", p.getProject_name());
		assertEquals("Household", p.getProject_type());
		assertEquals("New Delhi", p.getProject_branch_office());
		assertEquals("Dwarka", p.getProject_centre());
		assertEquals("Active", p.getProject_status());
		assertEquals("Meera Singh", p.getProject_manager());
		// Coordinates are doubles, so they are compared within 1e-9 rather than exactly.
		assertEquals(28.635576, p.getProject_latitude(), 1e-9);
		assertEquals(77.0961783, p.getProject_longitude(), 1e-9);
		assertEquals(1000, p.getProject_radius());
		// The project request must have gone out over https, read from the last request the
		// backend saw for that path.
		assertEquals("https", TestSupport.lastScheme("/c_lite/get_project.json"));
	}

	@Test
	public void aSurveyWithoutProjectStoresNoneAndASecondSyncKeepsOneRow() throws Exception {
		// Survey 135791 carries no project, so the sync must store no row for it.
		sync("135791");
		assertNull(db.getProject("135791"));
		// Syncing 246810 twice must still leave exactly one project row, not a duplicate.
		sync("246810");
		sync("246810");
		assertEquals(1, db.getAllProject().size());
	}

	@Test
	public void geoFenceMapOpensWithTheStoredProjects() throws Exception {
		sync("246810");
		// A last known GPS fix is set before the activity opens, so its GPS search dialog can
		// close.
		shadowOf((LocationManager) app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, TestSupport.gpsFix(28.61, 77.2));

		// the drawer's "Geofences": no extras, all stored projects
		GeoFenceActivity fence = Robolectric.buildActivity(GeoFenceActivity.class, new Intent(app, GeoFenceActivity.class)).setup().get();
		// The dialog is captured as the activity opens; the test waits for it to close before the
		// map is handed in.
		final Dialog searching = ShadowDialog.getLatestDialog(); // the GPS search as it opens
		TestSupport.waitFor(() -> !searching.isShowing());

		// what the map's code does once Google Maps hands the map in
		final List<Object[]> calls = new ArrayList<>();
		// Gives CameraUpdateFactory a recording delegate, so the camera update built by the map
		// code is logged as a newLatLngZoom call.
		CameraUpdateFactory.zza((ICameraUpdateFactoryDelegate) recorder(ICameraUpdateFactoryDelegate.class, calls));
		// Calls onMapReady directly with a GoogleMap backed by a recording proxy, which stands in
		// for the map Google Maps would deliver.
		fence.onMapReady(new GoogleMap((IGoogleMapDelegate) recorder(IGoogleMapDelegate.class, calls)));
		// The circle is the last call awaited, since the drawing may finish after onMapReady
		// returns.
		TestSupport.waitFor(() -> called(calls, "addCircle"));

		MarkerOptions marker = (MarkerOptions) argument(calls, "addMarker");
		assertEquals(new LatLng(28.635576, 77.0961783), marker.getPosition());
		assertEquals("Delhi Household Panel", marker.getTitle());
		// The camera target and the circle centre are compared exactly against a longitude that
		// differs from the marker's in its last digits.
		assertEquals(new LatLng(28.635576, 77.09617829999999), argument(calls, "newLatLngZoom"));
		CircleOptions circle = (CircleOptions) argument(calls, "addCircle");
		assertEquals(new LatLng(28.635576, 77.09617829999999), circle.getCenter());
		// The radius of 1000 stored by the sync becomes the circle radius in metres, with no
		// tolerance.
		assertEquals(1000, circle.getRadius(), 0);
		assertEquals(GoogleMap.MAP_TYPE_SATELLITE, argument(calls, "setMapType"));
	}

	// ---- the app's own steps ----

	/** SyncPMS_ProjectService as the survey list starts it with Download_Survey: bundle "survey" of the catalogue. */
	private void sync(String sid) throws Exception {
		Bundle bundle = new Bundle();
		// The survey's catalogue row is passed as the parcelable "survey" extra, which is what the
		// service reads.
		bundle.putParcelable("survey", db.get_stored_survey_Updates(sid));
		Intent intent = new Intent(app, SyncPMS_ProjectService.class);
		intent.putExtras(bundle);
		TestSupport.runService(SyncPMS_ProjectService.class, intent);
	}

	// ---- a Google Maps service that keeps what it is asked ----

	/** An implementation of a Maps interface that logs each call as {name, first argument}. */
	private static Object recorder(final Class<?> type, final List<Object[]> calls) {
		return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, new InvocationHandler() {
			@Override
			public Object invoke(Object proxy, Method m, Object[] a) {
				// Object methods are answered by identity and are not logged, so the proxy can be
				// hashed and compared without adding noise to the list.
				if (m.getDeclaringClass() == Object.class)
					return m.getName().equals("equals") ? proxy == a[0] : m.getName().equals("hashCode") ? (Object) System.identityHashCode(proxy) : type.getName();
				synchronized (calls) {
					// Only the first argument is kept, or null when there are none. The list is
					// locked because the map code and the waitFor polling may run on different
					// threads.
					calls.add(new Object[]{m.getName(), a == null || a.length == 0 ? null : a[0]});
				}
				Class<?> r = m.getReturnType();
				// Any interface return gets another recorder sharing the same list, so calls on
				// returned objects are logged too.
				if (r.isInterface())
					return recorder(r, calls);
				// Primitive returns get their zero value, because returning null for them would
				// fail on unboxing.
				if (r == boolean.class)
					return false;
				if (r == int.class)
					return 0;
				if (r == float.class)
					return 0f;
				return null;
			}
		});
	}

	/** The first argument of the first call of that name. */
	private static Object argument(List<Object[]> calls, String name) {
		synchronized (calls) {
			for (Object[] call : calls)
				if (call[0].equals(name))
					return call[1];
		}
		// Fails the test when the call never happened, instead of returning null.
		throw new AssertionError("no call " + name);
	}

	private static boolean called(List<Object[]> calls, String name) {
		synchronized (calls) {
			for (Object[] call : calls)
				if (call[0].equals(name))
					return true;
		}
		return false;
	}
}
