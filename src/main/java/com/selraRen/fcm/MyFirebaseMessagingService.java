/*
 * Turns each incoming push message into a Noty_bean, hands it to ProcessNotyService to be stored,
 * and posts a system notification that opens Main_DashBoard. Title and message come from the data
 * payload first. A notification payload, when present, overrides both. The builder and manager
 * fields are reassigned on every sendNotification call. NOTY_ID serves as both the notification id
 * and the PendingIntent request code, so each new push replaces the previous one on screen.
 */
package com.selraRen.fcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.selraRen.R;
import com.selraRen._application.C_Lite_Application;
import com.selraRen.beans.Noty_bean;
import com.selraRen.log.Log;
import com.selraRen.ui.Main_DashBoard;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";
    NotificationCompat.Builder notificationBuilder;
    NotificationManager notificationManager;
    int NOTY_ID = 1000;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        String from = remoteMessage.getFrom();
        Log.e(TAG, "Push message : " + from);


        Noty_bean noty = new Noty_bean();

        //identifying the topic name form push message
        Pattern p = Pattern.compile("/topics/(.*?)");
        Matcher m = p.matcher(from);
        if (m.matches()) {
            String topic_name = m.group(1);
            Log.e(TAG, "Topic Name : " + topic_name);
        }

        C_Lite_Application c_Lite_application = (C_Lite_Application)
                getApplicationContext();

        // A data-only message with no "message" key leaves the message null.
        if (remoteMessage.getData().size() > 0) {
            Log.e(TAG, "Message data payload: " + remoteMessage.getData());
            Map<String, String> data = remoteMessage.getData();
            noty.setMessage(data.get("message"));
            noty.setTitle(data.get("title"));
        } else {
            noty.setTitle("C-Lite Notification");
        }


        // This runs after the data branch, so a notification payload's title and body win over
        // data values.
        if (remoteMessage.getNotification() != null) {
            Log.e(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
            noty.setTitle(remoteMessage.getNotification().getTitle());
            noty.setMessage(remoteMessage.getNotification().getBody());
        }

        noty.setTimestamp(System.currentTimeMillis());
        noty.setState(0);
        // The bean is passed through a Bundle as a Serializable, so Noty_bean must stay
        // Serializable for ProcessNotyService to read it back.
        noty.setNoty_id(remoteMessage.getMessageId());

        Intent intent = new Intent(this, ProcessNotyService.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Bundle bundle = new Bundle();
        bundle.putSerializable("noty", noty);
        intent.putExtra("bundle", bundle);
        startService(intent);

        // String concatenation turns a null message into the text "null".
        sendNotification("" + noty.getMessage());

    }

    private void sendNotification(String messageBody) {
        Intent intent = new Intent(this, Main_DashBoard.class);

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // FLAG_ONE_SHOT lets this PendingIntent fire only once. The fixed request code makes every
        // notification share the same intent slot.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, NOTY_ID, intent,
                PendingIntent.FLAG_ONE_SHOT);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("C-Lite")
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setGroup("com.selraren")
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(NOTY_ID, notificationBuilder.build());
    }


    /**
     * Opens the URL, downloads the image and decodes it. It returns null if any exception is
     * thrown or the stream does not decode. This is network I/O, so it cannot be called from the
     * main thread.
     */
    public Bitmap getBitmapfromUrl(String imageUrl) {
        Bitmap decodedByte = null;
        try {
            URL url = new URL(imageUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            decodedByte = BitmapFactory.decodeStream(input);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return decodedByte;
    }


}
