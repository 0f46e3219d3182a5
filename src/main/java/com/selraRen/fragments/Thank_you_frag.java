/*
 * Finishes a survey interview when its view is built: it marks the current respondent complete,
 * stops any recording timer, may start the upload service, and hides the host's loader.
 * newInstance must run first, since it stores the survey id in a static field that onCreateView
 * reads. The host activity must be a LaunchSurveyActivity, because onCreateView casts to it.
 */
package com.selraRen.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selraRen.R;
import com.selraRen._application.C_Lite_Application;
import com.selraRen.audio_rec.CustomAudioRecorder;
import com.selraRen.constant.Constants;
import com.selraRen.database.DatabaseHandler;
import com.selraRen.loaders.Switch_Progress;
import com.selraRen.receivers.ConnectionDetector;
import com.selraRen.services.Upload_service;
import com.selraRen.ui.LaunchSurveyActivity;

public class Thank_you_frag extends Fragment {

    private static String sid;
    private View root = null;

    public Thank_you_frag() {
        // Required empty public constructor
    }

    public static Thank_you_frag newInstance(String survey_id, Switch_Progress dialog) {
        // Static, so the id outlives this call and every instance shares it; the dialog argument
        // is not stored.
        sid = survey_id;
        return new Thank_you_frag();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        root = inflater.inflate(R.layout.thank_you_frag, container, false);
        final Context context = getActivity();
        final SharedPreferences shared = context.getSharedPreferences("com.selraren", Context.MODE_PRIVATE);
        String Resp_id = shared.getString("RESPID", "");

        final DatabaseHandler db = DatabaseHandler.getinstance(context,sid);
        // Marks the respondent whose id is in the RESPID preference as COM with the current time;
        // because this is in onCreateView, it runs again each time the view is recreated.
        db.Update_Respondents(sid, Resp_id, System.currentTimeMillis(), "COM");

        LaunchSurveyActivity.thres_hold = 0;

        // Any exception from fetching or stopping the recorder is caught and dropped, so the
        // thank-you view is still returned.
        if (CustomAudioRecorder.isAutoRecordingOn || CustomAudioRecorder.isManualRecordingOn){
            try{
                CustomAudioRecorder recorder = CustomAudioRecorder.getRunningInstance();
                if (recorder != null)recorder.Stop_recording_timer();
            }catch(Exception e){ }
        }

        // AUTO_UPLOAD defaults to true, so uploading starts unless the preference is false, and
        // only when a connection is found.
        if (shared.getBoolean("AUTO_UPLOAD",true)) {
            //check for available internet connectivity
            if(new ConnectionDetector(context).isConnectingToInternet()) {
                //start uploading service
                Intent upload_intent = new Intent(context, Upload_service.class);
                context.startService(upload_intent);
            }
        }

        // The key removed is the respondent id's value, not the RESPID key, so RESPID itself stays
        // set.
        shared.edit().remove(shared.getString("RESPID", "")).apply();
        ((LaunchSurveyActivity)getActivity()).hideLoader();

        // Only for the ATTENDENCE survey are attendance_in and Start_gps_tracking called on the
        // application object.
        if(sid.equals(Constants.ATTENDENCE)){
            C_Lite_Application.getInstance().attendance_in();//for tracker..
            C_Lite_Application.getInstance().Start_gps_tracking();//for tracker..
        }

        return root;
    }

}
