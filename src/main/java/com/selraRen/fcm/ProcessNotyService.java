/*
 * Background worker that takes the Noty_bean put under "noty" inside the "bundle" extra and
 * inserts it into the local database through DatabaseHandler. As an IntentService, it handles
 * queued intents one at a time off the main thread.
 */
package com.selraRen.fcm;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.selraRen.beans.Noty_bean;
import com.selraRen.database.DatabaseHandler;
import com.selraRen.log.Log;

public class ProcessNotyService extends IntentService {


    public ProcessNotyService() {
        super("ProcessNotyService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        Log.e("ProcessNotyService", "onHandleIntent");

        if (intent != null) {


            try {

                // If the intent has no extras, getExtras() returns null. The resulting exception
                // lands in the catch below and is only logged.
                Bundle bundle = intent.getExtras().getBundle("bundle");
                if (bundle == null) {
                    Log.e("Bundle", "Noty bundle null");
                } else {
                    Noty_bean noty = (Noty_bean) bundle.getSerializable("noty");

                    DatabaseHandler db = DatabaseHandler.getInitinstance(this);
                    TelephonyManager tm = (TelephonyManager) getSystemService(this.TELEPHONY_SERVICE);
                    String device_id = tm.getDeviceId();

                    db.InsertNotyfication(noty);
                }


            } catch (Exception ex) {
                // Any failure, including a missing bean or a database error, is logged and the
                // notification is dropped.
                Log.e("download service Excp", "" + ex.getMessage());

            }

        }


    }
}
