/*
 * Uploads a crash report passed in the "error" extra, appending a footer with device email, IMEI
 * and app version from preferences plus system info from a utility call. The report is posted as
 * JSON only when a connection is available; offline, or with a null intent, nothing is sent or
 * kept for later.
 */
package com.selraRen.services;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;

import com.selraRen.connection.B_HTTP;
import com.selraRen.log.Log;
import com.selraRen.receivers.ConnectionDetector;
import com.selraRen.util.C_Lite_utillity;

import org.json.JSONObject;

public class CrashReportingService extends IntentService
{

    private SharedPreferences shared;

    public CrashReportingService()
    {
        super("CrashReportingService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        shared = getSharedPreferences("com.selraren", MODE_PRIVATE);

        if (intent != null)
        {

            // If the extra is absent this is null, and the concatenation below sends the text
            // "null" before the footer.
            String Crash_report = intent.getStringExtra("error");

            StringBuilder feedback_footer = new StringBuilder();
            feedback_footer.append("\n=============================================================");
            feedback_footer.append("\nSent from :- " + shared.getString("device_email", "C-Lite"));
            feedback_footer.append("\nIMEI :- " + shared.getString("IMEI", "NO-IMEI-AVAILABLE"));
            feedback_footer.append("\nAPP Version :- " + shared.getString("APPVERSION", "app_version"));
            feedback_footer.append("\n" + C_Lite_utillity.Systen_Info());


            if (new ConnectionDetector(this).isConnectingToInternet())
            {

                try
                {

                    JSONObject json = new JSONObject();
                    // Each field falls back to "__" when its preference is unset, unlike the
                    // footer's own defaults.
                    json.put("user_name", shared.getString("USER_NAME", "__"));
                    json.put("device_email", shared.getString("device_email", "__"));
                    json.put("imei_no", shared.getString("IMEI", "__"));
                    json.put("device_details", C_Lite_utillity.Systen_Info());
                    json.put("error_logs", Crash_report + feedback_footer.toString());

                    String bufferString = B_HTTP.make("https://app-server.example/c_lite/error_reporting.php").connect_POST(json);
                    Log.e("crash bufferString", "" + bufferString);


                    if (bufferString.equalsIgnoreCase("1")) {

                    }

                    Log.e("user json post", "" + json.toString());

                } catch (Exception e) {

                    // Network and JSON errors are only logged; there is no retry.
                    Log.e("Error Excp", "" + e.getMessage());
                }

            }
        }
    }
}
