/*
 * Fetches the project record for one survey from the server and stores it locally. onHandleIntent
 * takes a Surveys object from the "survey" extra, get_project posts the survey and user ids as a
 * form-encoded query and parses the reply into a Project_bean, and only a non-null project is
 * inserted.
 */
package com.selraRen.services;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import com.selraRen.beans.Project_bean;
import com.selraRen.beans.Surveys;
import com.selraRen.connection.B_HTTP;
import com.selraRen.database.DatabaseHandler;
import com.selraRen.log.Log;

import org.json.JSONObject;

public class SyncPMS_ProjectService extends IntentService
{

    private SharedPreferences shared;
    private DatabaseHandler db;

    public SyncPMS_ProjectService()
    {
        super("SyncPMS_ProjectService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {

        Log.e("SyncPMS_ProjectService", "onHandleIntent SyncPMS_ProjectService");

        Bundle bundle = intent.getExtras();
        // Intents without extras are ignored.
        if (bundle != null)
        {
            shared = getSharedPreferences("com.selraren", MODE_PRIVATE);

            Surveys survey = bundle.getParcelable("survey");
            db = DatabaseHandler.getInitinstance(this);

            Project_bean project = get_project(survey);
            if (project != null)
            {
                db.InsertProject(project);
            }
        }
    }

    /**
     * Returns null when the survey is null, USER_ID is unset, the reply is "[]", or any step
     * throws; in each case nothing is inserted.
     */
    private Project_bean get_project(Surveys survey)
    {

        Project_bean project = null;

        if (survey != null)
        {

            String user_id = shared.getString("USER_ID", null);

            if (user_id != null)
            {
                String sid = survey.getS_id();
                try
                {
                    Uri.Builder builder = new Uri.Builder()
                            .appendQueryParameter("s_id", sid)
                            .appendQueryParameter("u_id", user_id);
                    // Yields an encoded string such as s_id=12&u_id=7, with both values
                    // percent-escaped.
                    String query = builder.build().getEncodedQuery();

                    String bufferString = B_HTTP.make("https://app-server.example/c_lite/get_project.json").connect_POST(query);
                    Log.e("bufferString", "" + bufferString);

                    // A reply of exactly "[]" means no project; any other text must parse as a
                    // JSON object, or the handler below leaves project null.
                    if (!bufferString.equalsIgnoreCase("[]"))
                    {

                        JSONObject jObj = new JSONObject(bufferString);

                        if (jObj != null)
                        {
                            project = Project_bean.getProjectFromJson(jObj);
                            Log.e("Got Project_bean", " " + project.toString());
                        }
                    }
                } catch (Exception e)
                {
                    Log.e("getProject Exception", "" + e.getMessage());
                }
            }
        }

        return project;

    }
}
