/*
 * Starts Check_update_service whenever a broadcast arrives while ConnectionDetector reports an
 * internet connection; when offline the broadcast is ignored and nothing is retried here.
 */
package com.selraRen.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.selraRen.services.Check_update_service;

public class Internet_reciever extends BroadcastReceiver
{

    public void onReceive(Context context, Intent intent)
    {

        ConnectionDetector cd = new ConnectionDetector(context);

        if (cd.isConnectingToInternet()) {

            Intent serviceIntent = new Intent(context, Check_update_service.class);
            context.startService(serviceIntent);
        }

    }

}
