/*
 * Exports one respondent's record to the Firebase Realtime Database. onHandleIntent reads a
 * Respondents_bean from the "RESP" extra and points mDatabase at a node named by its survey id
 * plus "_"; create_entry then reads that respondent's row through the survey's DatabaseHandler,
 * wraps it with device and user details and writes it under the IMEI child. Without a bean, or
 * offline, nothing is written.
 */
package com.selraRen.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.selraRen.R;
import com.selraRen.beans.Respondents_bean;
import com.selraRen.database.DatabaseHandler;
import com.selraRen.log.Log;
import com.selraRen.receivers.ConnectionDetector;
import com.selraRen.util.C_Lite_utillity;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import es.dmoral.toasty.Toasty;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class FireExportService extends IntentService {

    private DatabaseReference mDatabase;
    private FirebaseDatabase mFirebaseInstance;
    private static final String TAG = "FireExportService";
    private Respondents_bean RESP;
    private Context context;
    private SharedPreferences shared;
    private String imei;

    public FireExportService() {
        super("FireExportService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

           shared = getSharedPreferences("com.selraren", MODE_PRIVATE);

        // Names the child node written in create_entry; it is "" when unset, while the payload's
        // own imei field defaults to "IMEI".
        imei = shared.getString("IMEI", "");
        context = this;

        mFirebaseInstance = FirebaseDatabase.getInstance();

        Log.e(TAG, "onHandleIntent");

        try {
            // A missing extras bundle throws here and is swallowed, leaving RESP unchanged.
            RESP = intent.getExtras().getParcelable("RESP");
        } catch (Exception e) {
        }

        if (RESP != null) {
            mDatabase = mFirebaseInstance.getReference(RESP.getS_id() + "_");
            create_entry();
        }

    }

    /**
     * Toasts must be shown on the main thread, so the styled Toasty message is posted to the main
     * looper.
     */
    public void showToast(final String message) {
        Handler mHandler = new Handler(Looper.getMainLooper());
        mHandler.post(new Runnable() {
            @Override
            public void run() {

                Toasty.custom(getBaseContext(), message + "", R.drawable.ic_success, Color.WHITE, ContextCompat.getColor(context, R.color.my_primary), Toast.LENGTH_SHORT, false, true).show();

            }
        });
    }

    private void create_entry() {

        try {

            String device_info = C_Lite_utillity.Systen_Info();
            String user = shared.getString("USER_Interviewer_NAME", "");
            String current_datetime = C_Lite_utillity.getDateCurrentTimeZone(System.currentTimeMillis());

            DatabaseHandler db = DatabaseHandler.getinstance(context, RESP.getS_id() + "");

            // check for internet
            if (new ConnectionDetector(context).isConnectingToInternet()) {

                HashMap<String, String> values = new HashMap<>();

                try {
                    // If the read fails, values stays the empty map and an entry with no columns
                    // is still exported.
                    values = db.GetLiveData(RESP);
                } catch (Exception e) {

                    Log.e("temp_query EXP", "" + e.getMessage());
                }


                JSONObject parent = new JSONObject();
                JSONObject table_object = new JSONObject();
                JSONObject resp_object = new JSONObject();


                Set set = values.entrySet();
                Iterator iterator = set.iterator();


                while (iterator.hasNext()) {

                    Map.Entry mentry = (Map.Entry) iterator.next();

                    String COL = mentry.getKey().toString();
                    Object VAL = mentry.getValue();

                    // skip the id columns
                    if (!COL.equalsIgnoreCase("respid") && !COL.equalsIgnoreCase("resp_id") && !COL.equalsIgnoreCase("id")) {
                        resp_object.put(COL, VAL);
                    }

                }
                table_object.put(RESP.getResp_id(), resp_object);

                SharedPreferences shared = context.getSharedPreferences("com.selraren", MODE_PRIVATE);
                user = shared.getString("USER_Interviewer_NAME", "User");

                parent.put("imei", shared.getString("IMEI", "IMEI"));
                parent.put("user_id", user);
                parent.put("app_version", shared.getString("APPVERSION", "APP_version"));
                // Resulting shape: {imei, user_id, app_version, <sid>: {<resp_id>: {column:
                // value}}}.
                parent.put(RESP.getS_id(), table_object);

                Log.e("parent", "" + parent);

                Map<String, JSONObject> userMap = new HashMap<>();
                userMap.put(RESP.getResp_id(), resp_object);

                // The payload is stored as one JSON string rather than nested children, so each
                // export from the same IMEI for this survey overwrites the previous one.
                mDatabase.child(imei).setValue(parent.toString());

                showToast("Exported");

            }
        } catch (Exception e) {
            Log.e("create_entry EXP", "" + e.getMessage());
        }

    }
}
