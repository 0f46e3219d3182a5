package com.selraRen.tracking;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.selraRen.connection.B_HTTP;
import com.selraRen.log.Log;
import com.selraRen.receivers.ConnectionDetector;

import java.util.ArrayList;

import org.json.JSONArray;

public class GPS_sync_Service extends IntentService {

    public GPS_sync_Service() {
        super("GPS_sync_Service");
    }

    private Context context;
    private GPS_DB_Handler db_gps;
    private GPS_Track_bean tracker_bean;
    private ArrayList<GPS_Track_bean> gps_data_list;
    private SharedPreferences shared;

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.e("GPS_sync_Service()", " onHandleIntent");
        if (intent != null) {
            context = this;
            shared = getSharedPreferences("com.selraren", Context.MODE_PRIVATE);
            gps_data_list = new ArrayList<>();
            tracker_bean = intent.getExtras().getParcelable("gps");
            gps_data_list.add(tracker_bean);
            db_gps = new GPS_DB_Handler(context);
            boolean isInternetPresent = new ConnectionDetector(context).isConnectingToInternet();
            if (isInternetPresent) {
                Sync_gps(db_gps);
            } else {
                Store_gps(db_gps);
            }
        }
    }

    private void Sync_gps(GPS_DB_Handler db_gps) {
        ArrayList<GPS_Track_bean> stored_data = db_gps.getAllGPS_data(0);

        gps_data_list.addAll(stored_data);
        try {
            JSONArray jArray = new JSONArray();
            for (GPS_Track_bean val : gps_data_list) {
                jArray.put(val.ToJOBJ());
            }
            Log.e("request data", "" + jArray);
            B_HTTP server_connection = B_HTTP.make("https://tracker.example/api/real-time-gps.php");
            String bufferString = server_connection.connect_POST(jArray);
            Log.e("bufferString", "" + bufferString);
            if (bufferString != null) {
                ArrayList<String> parsed_list = new ArrayList<>();
                JSONArray response = new JSONArray(bufferString);
                int len = response.length();
                for (int j = 0; j < len; j++) {
                    parsed_list.add(response.getString(j));
                }
                Log.e("parsed list", "" + bufferString);
                if (stored_data.size() > 0)
                    db_gps.delete_OldGPS_data(parsed_list);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Store_gps(db_gps);
        }
    }

    private void Store_gps(GPS_DB_Handler db_gps) {
        try {
            db_gps.InsertGPS_data(tracker_bean);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void Store_private_gps(GPS_DB_Handler db_gps) {
        try {
            db_gps.InsertGPS_private_data(tracker_bean);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


}
