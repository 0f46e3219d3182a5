/*
 * Runs a background pass, only when online, that refreshes app-wide values in the "com.selraren"
 * preferences from the server: an app-update flag, GPS tracking config and the interviewer's
 * blocked status. It then posts the locally stored survey ids, writes each returned expiry date
 * into the database, and broadcasts UI-refresh events. Each network helper catches and logs its
 * own exceptions, so one failed request does not stop the later steps.
 */
package com.selraRen.services;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.selraRen.connection.B_HTTP;
import com.selraRen.database.DatabaseHandler;
import com.selraRen.log.Log;
import com.selraRen.receivers.ConnectionDetector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class Check_update_service  extends IntentService
{

    public static final String ACTION_Check_update_service = "com.selraren.UPDATE_Available";
    private SharedPreferences shared;
    private DatabaseHandler db;

    public Check_update_service()
    {
        super("Check_update_service");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {

        // Loaded first because every helper below reads or writes preferences through this field.
        shared = getSharedPreferences("com.selraren", MODE_PRIVATE);

        Log.e("Checking update_service", "onHandleIntent");

        // Offline runs do nothing, not even the final broadcast.
        if (new ConnectionDetector(this).isConnectingToInternet())
        {
            Check_Update();
            Get_nielson_Config();
            is_blocked();

            // db must be assigned before sync_projects, which reads stored survey ids through this
            // field.
            db = DatabaseHandler.getInitinstance(this);

            // Keys are survey ids and values expiry dates; the map is empty when there is no user
            // id, no stored survey, an error reply or an exception.
            HashMap<String,String> map = sync_projects();
            Log.e("sync_projects()", "" + map);
            Set set = map.entrySet();
            Iterator iterator = set.iterator();
            while (iterator.hasNext())
            {
                Map.Entry mentry = (Map.Entry) iterator.next();
                db.update_survey_expire_date(mentry.getKey().toString(), mentry.getValue().toString());
            }

            // The UI refresh is only broadcast when at least one expiry date was written.
            if(map.size()>0){
                Intent intentUpdate = new Intent();
                intentUpdate.setAction("com.selraren.UPDATE_UI");
                intentUpdate.addCategory(Intent.CATEGORY_DEFAULT);
                sendBroadcast(intentUpdate);

                Log.e("Brdcst sent","");
            }



            // Sent on every online run, whether or not any step succeeded.
            Intent intentUpdate = new Intent();
            intentUpdate.setAction(ACTION_Check_update_service);
            intentUpdate.addCategory(Intent.CATEGORY_DEFAULT);
            sendBroadcast(intentUpdate);

        }
    }

    /**
     * Sends each stored survey id as {"sid": id}; on response_code 200 it collects sid to
     * expiry_date pairs, and any other code shows the server's error_message as a toast. Without
     * USER_ID or stored surveys the server is not contacted.
     */
    private HashMap<String,String> sync_projects() {
        HashMap<String,String> map = new HashMap<>();

        String user_id = shared.getString("USER_ID", null);

        if (user_id != null) {
            try {

                JSONObject req = new JSONObject();
                ArrayList<String> surveys = db.get_stored_surveys();

                if(surveys!=null && surveys.size()>=1){
                    req.put("request_code",360);
                    req.put("type", "expiry_date");

                    JSONArray j_arr = new JSONArray();
                    for (String  sid : surveys) {
                        JSONObject jsobj = new JSONObject();
                        jsobj.put("sid", sid);
                        j_arr.put(jsobj);
                    }

                    req.put("request", j_arr);

                    String bufferString = B_HTTP.make("https://app-server.example/c_lite/master_sv8.php").connect_POST(req);
                    Log.e("bufferString", "" + bufferString);

                    JSONObject response_object = new JSONObject(bufferString);

                    int status = response_object.getInt("response_code");

                    if (status == 200) {
                        JSONArray res_arr = response_object.getJSONArray("response");

                        for (int i = 0; i < res_arr.length(); i++)
                        {
                            JSONObject jsur = res_arr.getJSONObject(i);
                            map.put(jsur.getString("sid"),jsur.getString("expiry_date"));
                        }
                    }
                    else {
                        String error_msg = response_object.getString("error_message");
                        post_message(error_msg);
                    }
                }

            } catch (Exception e) {
                // Entries added before a failure partway through the reply stay in the returned
                // map.
                Log.e("getProject Exception", "" + e.getMessage());
            }
        }

        return map;
    }


    /**
     * When the server's version_code beats the installed versionCode (e.g. 13 against 12), stores
     * APP_UPDATE with the new code, name and full JSON; an equal or lower code leaves earlier
     * preference values untouched.
     */
    private void Check_Update() {

        try {



            String bufferString = B_HTTP.make("https://app-server.example/c_lite/updates/updated_app.json").connect_GET(0);
            Log.e("Update String", "" + bufferString);

            JSONObject json = new JSONObject(bufferString);



            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);

            String versionName = pInfo.versionName;
            int verCode = pInfo.versionCode;

            String version_number = json.getString("version_no");
            int server_code = json.getInt("version_code");

            if (server_code > verCode) {

                shared.edit()
                        .putBoolean("APP_UPDATE", true)
                        .putInt("version_code", server_code)
                        .putString("version_no", version_number)
                        .putString("GET_UPDATE", json.toString())
                        .apply();

                Log.e("App Update ", "App update found : " + version_number);
            }

        } catch (Exception e) {

            Log.e("Check_Update Except", "" + e.getMessage());
        }
    }

    /**
     * Copies the server's GPS interval, end time and mode flag into preferences, where
     * StartupReceiver reads GPS_INTERVAL_IN_MIN. All three are read before the edit, so one
     * missing key throws and none is written.
     */
    private void Get_nielson_Config() {

        try {

            String bufferString = B_HTTP.make("https://app-server.example/c_lite/nielsen/c_lite_config.json").connect_GET(0);
            Log.e("nielsen config", "" + bufferString);

            JSONObject json = new JSONObject(bufferString);



            int gps_tracking_interval = json.getInt("gps_tracking_interval");
            int gps_tracking_end_time = json.getInt("gps_tracking_end_time");
            boolean gps_tracking_mode_google_api = json.getBoolean("gps_tracking_mode_google_api");

            shared.edit()
                    .putInt("GPS_INTERVAL_IN_MIN", gps_tracking_interval)
                    .putInt("END_TRACKING_TIME", gps_tracking_end_time)
                    .putBoolean("SERVICE_MODE_Google", gps_tracking_mode_google_api)
                    .apply();

        } catch (Exception e) {

            Log.e("nielson_Config Excpt", "" + e.getMessage());
        }
    }

    /**
     * Uses the interviewer name as a key into the blocked-users JSON: an absent entry, or blocked
     * other than 1, clears IS_BLOCKED and BLOCKED_REASON, while blocked equal to 1 sets them. An
     * optional "enable" value is stored first as IS_BLOCKING_ENABLE.
     */
    private void is_blocked() {

        String user_id = shared.getString("USER_Interviewer_NAME", "");

        try {

            String bufferString = B_HTTP.make("https://app-server.example/c_lite/blocked/blocked_users.json").connect_GET(0);
            Log.e("blocked_users", "" + bufferString);

            JSONObject json = new JSONObject(bufferString);



            // enable based user blocking
            if(json.has("enable"))
                shared.edit().putInt("IS_BLOCKING_ENABLE",json.getInt("enable")).apply();

            // if user not present in json then he is unblocked
            if(!json.has(user_id)){
                shared.edit().remove("IS_BLOCKED").remove("BLOCKED_REASON").apply();
            }else {

                JSONObject me = json.getJSONObject(user_id);

                int is_blocked = me.getInt("blocked");
                // Both fields are read before any write, so an entry without "reason" throws and
                // keeps the earlier blocked state.
                String reason = me.getString("reason");
                // if user is present then check for blocked field if blocked==1 then blocked
                if (is_blocked == 1) {
                    shared.edit().putBoolean("IS_BLOCKED", true).putString("BLOCKED_REASON", reason).apply();
                } else {
                    // if user is present but unblocked then remove blocked field
                    shared.edit().remove("IS_BLOCKED").remove("BLOCKED_REASON").apply();
                }

            }


        } catch (Exception e) {

            Log.e("Is blocked Excpt", "" + e.getMessage());
        }
    }

    /**
     * IntentService work runs on a worker thread, so the toast is posted to the main looper.
     */
    private void post_message(final String msg) {

        Handler mHandler = new Handler(Looper.getMainLooper());
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), msg + "", Toast.LENGTH_SHORT).show();
            }
        });
    }


}
