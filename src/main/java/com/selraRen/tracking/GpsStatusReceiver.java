package com.selraRen.tracking;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.selraRen.log.Log;
import com.selraRen.util.C_Lite_utillity;

public class GpsStatusReceiver extends WakefulBroadcastReceiver {


    private SharedPreferences shared;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().matches("android.location.PROVIDERS_CHANGED")) {
            shared = context.getSharedPreferences("com.selraren", Context.MODE_PRIVATE);
            boolean live_tracker = shared.getBoolean("LIVE_TRACKING", false);
            if (live_tracker) {
                LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    start_service(context, "GPS online");
                } else {
                    SEND_GPS_UPDATE(context, "GPS offline", false);

                }

            }

        }
    }

    private void start_service(Context context, String status) {
        boolean live_tracker = shared.getBoolean("LIVE_TRACKING", false);
        if (live_tracker) {
            Intent serviceIntent = new Intent(context, TrackerService_Local_GPS.class);
            serviceIntent.putExtra("status", status);
            context.startService(serviceIntent);
        }
    }

// ################################# Sync GPS ##################################################


    private void SEND_GPS_UPDATE(Context context, String status, boolean enabled) {
        String gps = "0.0,0.0";

        long mCurrentTime = System.currentTimeMillis();
        GPS_Track_bean tracker_bean = new GPS_Track_bean(shared.getString("USER_Interviewer_NAME", "user_id"), gps, status, mCurrentTime);

        Log.e("track_GPS ", C_Lite_utillity.getDateTime(mCurrentTime) + " ::: " + tracker_bean);
        Intent intent = new Intent(context, GPS_sync_Service.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean("enabled", enabled);
        bundle.putParcelable("gps", tracker_bean);
        intent.putExtras(bundle);
        // Start the service
        context.startService(intent);

    }

// ################################# Sync GPS ##################################################

}
