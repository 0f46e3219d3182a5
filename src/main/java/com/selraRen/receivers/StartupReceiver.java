/*
 * Schedules a repeating wake-up alarm that broadcasts the "GPS_service_receiver" action, spaced by
 * the GPS interval kept in shared preferences, which Check_update_service refreshes from server
 * config. onReceive fills the static INTERVAL and DELAY fields, and setupAlarm then reads them, so
 * they must be set before setupAlarm runs.
 */
package com.selraRen.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;

import com.selraRen.constant.Constants;
import com.selraRen.log.Log;

public class StartupReceiver extends BroadcastReceiver{
    static final String TAG = "StartupReceiver";
    private static long INTERVAL ;
    private static long DELAY ;
    final int startupID = 69;
    private SharedPreferences shared;

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.e(TAG, "recieving broadcadt");

        shared = context.getSharedPreferences("com.selraren", Context.MODE_PRIVATE);

        // Minutes become milliseconds, e.g. 5 minutes gives 300000; the product is computed in int
        // before widening, so it is exact only up to 35791 minutes.
        INTERVAL = 1000*60*shared.getInt("GPS_INTERVAL_IN_MIN", Constants.default_GPS_INTERVAL_IN_MIN);

        // The first broadcast comes one full interval after this receiver runs, not at once.
        DELAY = INTERVAL ;

        setupAlarm(context);

    }

    private void setupAlarm(Context context){

        Intent intent = new Intent();
        intent.setAction("GPS_service_receiver");
        // The same action and request code yield a matching PendingIntent each time, so
        // AlarmManager replaces the earlier alarm instead of adding another.
        PendingIntent myPendingIntent = PendingIntent.getBroadcast(context,startupID, intent, 0);

        AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        alarmMgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + DELAY, INTERVAL, myPendingIntent);

    }
}
