/*
 * Shows projects as markers on a satellite Google map, with a 1000 m circle and the camera centred
 * on fixed fallback coordinates, and separately checks that a GPS fix can be obtained. onStart
 * requests the map asynchronously. onMapReady stores it and runs Loader, which fills project_list
 * off the UI thread and then calls showProject on the UI thread to draw. onResume builds a
 * GPSTracker and either shows its settings alert or runs Checkimg_GPS, which polls for a non-zero
 * latitude under a progress dialog. The two background tasks run independently and share only
 * context and the tracker field.
 */
package com.selraRen.ui.GeoFenceMap;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.selraRen.R;
import com.selraRen.beans.Project_bean;
import com.selraRen.database.DatabaseHandler;
import com.selraRen.gps.GPSTracker;
import com.selraRen.loaders.Lite_Progress;
import com.selraRen.log.Log;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

public class GeoFenceActivity extends AppCompatActivity implements OnMapReadyCallback {

    private Context context;
    private Project_bean project;
    private ArrayList<Project_bean> project_list = new ArrayList<>();
    private GoogleMap _map;
    private SharedPreferences shared;
    private GPSTracker gps_tracker;

    /**
     * Centre of both the camera and the circle in showProject; onCreate sets these to fallback
     * coordinates.
     */
    double lat, longg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_geo_fence);

        context = this;
        shared = getSharedPreferences("com.selraren", Context.MODE_PRIVATE);

        Bundle bundle = getIntent().getExtras();
        if(bundle != null)
        {
            project=bundle.getParcelable("project");
        }

        // Fields start at 0.0, so on a fresh activity this branch always runs; only latitude is
        // checked.
        if(lat == 0) {
            lat = 28.635576;
            longg = 77.09617829999999;
        }

    }
    @Override
    protected void onStart() {
        super.onStart();
        // Because this runs in onStart, each return to the started state asks for the map again
        // and, through onMapReady, runs Loader again.
        setMap();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A new tracker is built on every resume before setGps reads it; Checkimg_GPS reads the
        // same field later.
        gps_tracker = new GPSTracker(context);
        setGps();
    }
    private void setMap() {
        // The cast requires the layout to hold a MapFragment with id map.
        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap map) {
        // Stored before Loader starts because showProject, called from Loader.onPostExecute, draws
        // on _map.
        _map = map;
        new Loader().execute();
    }
    private void showProject() {

        // project_list holds either the single project from the extras or all projects from the
        // database, as filled by Loader.
        for(Project_bean project : project_list) {
            // Maps keeps only one info window open at a time, so after the loop the last marker's
            // window is the one left showing.
            _map.addMarker(new MarkerOptions()
                    .position(new LatLng(project.getProject_latitude(),project.getProject_longitude()))
                    .title(project.getProject_name())
            ).showInfoWindow();
        }

        // The camera centres on lat/longg at zoom 13, not on the markers.
        _map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, longg),13));
        _map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
        _map.setIndoorEnabled(false);
        // The Maps library throws a SecurityException here when location permission has not been
        // granted.
        _map.setMyLocationEnabled(true);

        _map.getUiSettings().setCompassEnabled(true);
        _map.getUiSettings().setZoomGesturesEnabled(true);
        _map.getUiSettings().setRotateGesturesEnabled(true);

        // Instantiates a new CircleOptions object +  center/radius
        CircleOptions mCircleOptions = new CircleOptions()
                .center(new LatLng(lat, longg))
                .radius(1000)
                .fillColor(0x40ff0000) //semi-transparent
                .strokeColor(Color.TRANSPARENT) //transparent outline
                .strokeWidth(2);
        _map.addCircle(mCircleOptions);
    }

    private void setGps() {

        try
        {
            // Shows the settings alert when the provider is off or no location can be obtained;
            // otherwise it polls in the background. Any exception from the tracker is only logged.
            if (!(gps_tracker.isProviderEnabled()) || !gps_tracker.canGetLocation())
            {
                gps_tracker.showSettingsAlert();
            }
            else
            {
                new Checkimg_GPS().execute();
            }
        }catch(Exception e)
        {
            Log.e("Site Status >>GPS>> ",e.toString());
        }
    }

    private class Checkimg_GPS extends AsyncTask<Void,Void,Void>
    {
        Lite_Progress pd=null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pd=new Lite_Progress(context);
            pd.setTitle("Getting Location");
            pd.setMessage("searching....");
            pd.setCancelable(false);
            pd.show();
        }
        @Override
        protected Void doInBackground(Void... params) {

            // i runs from 0 to 30 inclusive, so there are at most 31 one-second sleeps (about 31
            // s); a non-zero latitude ends the loop early.
            for (int i = 0; i<=30;i++)
            {
                try
                {
                    Thread.sleep(1000);
                }catch (InterruptedException e) {}

                // A latitude of exactly 0 is treated as no fix yet.
                if(gps_tracker.getLatitude() != 0)
                {
                    Log.e("Location found", ":" + gps_tracker.getLatitude()+" , "+gps_tracker.getLongitude());
                    break;
                }else
                {
                    Log.e("Location Not found", ":" + gps_tracker.getLatitude());
                }
            }
            return null;
        }
        /** after executing the code in the thread **/
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            /** closing the progress dialog **/
            try {
                if (pd != null && pd.isShowing()) {
                    pd.dismiss();
                }
            }catch (Exception e){}

            // Reads the tracker again instead of taking a result from doInBackground; a found
            // location is only logged here.
            if(gps_tracker.getLatitude() == 0)
            {
                Toast.makeText(context,"Unable to find the Location", Toast.LENGTH_SHORT).show();
            }else
            {
                double latitude = gps_tracker.getLatitude();
                double longitude = gps_tracker.getLongitude();
                Log.e("Your Location is", "" + latitude + "\nLong: " + longitude);
            }
        }
    }
    private class Loader extends AsyncTask<Void, Void, Void> {
        private Lite_Progress pd;
        private DatabaseHandler db;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pd = new Lite_Progress(context);
            pd.setTitle("Log In");
            pd.setMessage("please wait...");
            pd.show();
            // The database handle is obtained on the UI thread before doInBackground uses it.
            db = DatabaseHandler.getInitinstance(context);

        }
        @Override
        protected Void doInBackground(Void... voids) {

            // Runs off the UI thread. A project passed in the extras limits the map to that one
            // project; otherwise every project from the database is loaded.
            if(project == null) {
                project_list = db.getAllProject();
            }else
            {
                project_list =  new ArrayList<>();
                project_list.add(project);
            }

            return null;
        }
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            try {
                if (pd != null && pd.isShowing()) {
                    pd.dismiss();
                }
            }catch (Exception e){}

            // showProject touches the map, so it runs here on the UI thread once project_list is
            // filled.
            showProject();
        }
    }
}
