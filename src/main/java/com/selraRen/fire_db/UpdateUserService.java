/*
 * Pushes the current user's profile to the Firebase Realtime Database under users/<IMEI>. Each
 * field is read from the "com.selraren" shared preferences, plus the app version, the current date
 * and the system info. Each handled intent rewrites the whole record.
 */
package com.selraRen.fire_db;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

import com.selraRen.util.C_Lite_utillity;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

public class UpdateUserService extends IntentService {

    private static final String TAG = "UpdateUserService";
    private SharedPreferences shared;
    private DatabaseReference mDatabase;
    private FirebaseDatabase mFirebaseInstance;
    private String imei;

    public UpdateUserService() {
        super("UpdateUserService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // shared must be assigned before create_user(), which reads every field from it.
        shared = getSharedPreferences("com.selraren", MODE_PRIVATE);

        imei = shared.getString("IMEI", "");

        mFirebaseInstance = FirebaseDatabase.getInstance();
        mDatabase = mFirebaseInstance.getReference("users");

        create_user();
    }

    private void create_user() {

        String info = C_Lite_utillity.Systen_Info();


        try {
            // The user_id field takes the stored interviewer name, not USER_NAME.
            String userId = shared.getString("USER_Interviewer_NAME", "");

            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pInfo.versionName;

            String date = C_Lite_utillity.getDateCurrentTimeZone(System.currentTimeMillis());

            User_Bean user = new User_Bean.Builder().user_id(userId).
                    name(shared.getString("USER_NAME", "")).
                    app_version(version).installed_date(date).
                    imei(shared.getString("IMEI", "")).
                    device_info(info).
                    email(shared.getString("device_email", "")).
                    push_id(shared.getString("PUSH_TOKEN", "")).build();

            // setValue replaces the whole node at users/<IMEI>. Any child not present in User_Bean
            // is removed.
            mDatabase.child(imei).setValue(user);
        } catch (Exception e) {
            e.printStackTrace();
        }


    }
}
