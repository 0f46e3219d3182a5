package com.selraRen.tracking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.selraRen._application.C_Lite_Application;
import com.selraRen.constant.Constants;
import com.selraRen.log.Log;
import com.selraRen.util.C_Lite_utillity;

import java.util.Calendar;

public class GPS_service_receiver extends BroadcastReceiver {

    static final String TAG = "GPS_service_receiver";
    private SharedPreferences shared;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().matches("GPS_service_receiver")) {
            shared = context.getSharedPreferences("com.selraren", Context.MODE_PRIVATE);

            Calendar cal = Calendar.getInstance();
            float current = Float.parseFloat(cal.get(Calendar.HOUR_OF_DAY) + "." + cal.get(Calendar.MINUTE));
            if (current <= shared.getInt("END_TRACKING_TIME", 22)) {
                Log.e(TAG, "recieving broadcast " + current);

                if (shared.getBoolean("LIVE_TRACKING", false)) {
                    if (shared.getBoolean("SERVICE_MODE_Google", Constants.SERVICE_MODE_GoogleApi)) {
                        long last_update = shared.getLong(Constants.LAST_TRACKED_GPS, 0);

                        int minutes = C_Lite_utillity.get_differenceinMin(last_update, System.currentTimeMillis());
                        if (last_update == 0 || minutes >= shared.getInt("GPS_INTERVAL_IN_MIN", Constants.default_GPS_INTERVAL_IN_MIN))
                            start_tracker_service(context);
                        else {
                            Log.e(TAG, "service call ignored");
                        }
                    } else
                        start_service(context);
                }
            } else {
                C_Lite_Application.getInstance().Cancel_gps_tracking();
                Log.e(TAG, "Stop tracking user, it's " + current);

            }
        }
    }

    private void start_service(Context context) {
        boolean live_tracker = shared.getBoolean("LIVE_TRACKING", false);
        if (live_tracker) {
            // Start service to service any incoming request.
            Intent serviceIntent = new Intent(context, TrackerService_Local_GPS.class);
            context.startService(serviceIntent);
        }
    }

    private void start_tracker_service(Context context) {
        boolean live_tracker = shared.getBoolean("LIVE_TRACKING", false);
        if (live_tracker) {
            // Start service to service any incoming request.
            Intent serviceIntent = new Intent(context, TrackerService.class);
            context.startService(serviceIntent);
        }
    }

}
