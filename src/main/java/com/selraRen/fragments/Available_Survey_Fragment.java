/*
 * onCreateView wires the RecyclerView, the reload button and the broadcast receiver. onResume then
 * either starts Fething_data, which builds a fresh adapter, or installs an empty one. After that
 * it registers the receiver, and onPause unregisters it. The reload button and the broadcast run
 * Refresh_data, which feeds new rows into the existing adapter. Both tasks merge GetAllSurveys
 * with update records that are neither installed nor stored. Surveys whose title starts with "OTP"
 * are sent to Download_Survey and SyncPMS_ProjectService instead of being listed. list,
 * survey_list and survey_map are shared fields written in doInBackground and read in
 * onPostExecute.
 */
package com.selraRen.fragments;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selraRen.R;
import com.selraRen.adapters.Available_survey_adapter;
import com.selraRen.beans.SurveyBean;
import com.selraRen.beans.Surveys;
import com.selraRen.constant.Constants;
import com.selraRen.database.DatabaseHandler;
import com.selraRen.log.Log;
import com.selraRen.services.Download_Survey;
import com.selraRen.services.SyncPMS_ProjectService;
import com.selraRen.ui.Main_DashBoard;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lists surveys available for install. It reloads them from the database on resume, on the reload
 * button and on the "com.selraren.UPDATE_UI" broadcast.
 */
public class Available_Survey_Fragment extends Fragment {
    /**
     * Static, so it is shared by all instances of this fragment. Refresh_data casts it to
     * Available_survey_adapter, so it must already be set by onResume.
     */
    private static RecyclerView.Adapter mAdapter;
    private SharedPreferences shared;
    private Context context;
    FloatingActionButton fab_reload;
    private View v = null;
    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private ArrayList<SurveyBean> list;
    ArrayList<Surveys> survey_list;
    HashMap<String, Surveys> survey_map;
    private Update_Survey_list_Reciever myBroadcastReceiver;


    @Override
    public void onResume() {
        super.onResume();

        // shared is assigned here, and Fething_data later writes the attendance flag through it.
        // onResume therefore has to run before that task.
        shared = context.getSharedPreferences("com.selraren", Context.MODE_PRIVATE);
        String isavailble = shared.getString("SURVEYS_EXIST", "");

        if (isavailble != null && isavailble.equalsIgnoreCase("EXIST"))
            new Fething_data().execute();
        else {

            list = new ArrayList<>();
            survey_map = new HashMap<>();

            // With no surveys stored, an empty list and map still give Refresh_data an adapter to
            // update.
            mAdapter = new Available_survey_adapter(list, context, survey_map);
            mRecyclerView.setAdapter(mAdapter);
        }
        IntentFilter intentFilter = new IntentFilter(
                "com.selraren.UPDATE_UI");

        intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        // Registration here is paired with unregistration in onPause. Unregistering a receiver
        // that was never registered throws IllegalArgumentException.
        getActivity().registerReceiver(myBroadcastReceiver, intentFilter);


    }

    @Override
    public void onPause() {
        super.onPause();

        getActivity().unregisterReceiver(myBroadcastReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.frag_available_surveys, container, false);

        context = getActivity();

        // The receiver must exist before onResume registers it.
        myBroadcastReceiver = new Update_Survey_list_Reciever();

        mRecyclerView = (RecyclerView) v.findViewById(R.id.recycler_view_available);
        mRecyclerView.setHasFixedSize(true);

        mLayoutManager = new LinearLayoutManager(context);
        mRecyclerView.setLayoutManager(mLayoutManager);

        fab_reload = (FloatingActionButton) v.findViewById(R.id.fab_reload);


        if (fab_reload != null) {

            fab_reload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    String isavailble = context.getSharedPreferences("com.selraren",
                            Context.MODE_PRIVATE).getString("SURVEYS_EXIST", "");

                    // Without the "EXIST" flag the click does nothing.
                    if (isavailble != null && isavailble.equalsIgnoreCase("EXIST"))
                        new Refresh_data().execute();


                }
            });
        }

        return v;
    }

    public class Update_Survey_list_Reciever extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {


            Log.e("Brdcst rcvd", "");

            SharedPreferences shared = context.getSharedPreferences("com.selraren",
                    Context.MODE_PRIVATE);
            String isavailble = shared.getString("SURVEYS_EXIST", "");

            // The cast requires the host activity to be Main_DashBoard. The IS_DOWNLOADING flag
            // decides whether the status shows "Syncing..." or is cleared.
            Boolean is_down = shared.getBoolean("IS_DOWNLOADING", false);
            if (is_down)
                ((Main_DashBoard) getActivity()).changeSTatus("Syncing...");

            else
                ((Main_DashBoard) getActivity()).changeSTatus("");

            if (isavailble != null && isavailble.equalsIgnoreCase("EXIST"))

                new Refresh_data().execute();


        }
    }


    private class Refresh_data extends AsyncTask<Void, Void, Void> {
        ProgressDialog pd;
        DatabaseHandler db;
        private ArrayList<SurveyBean> temp_list;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new ProgressDialog(context);
            pd.setTitle("Refreshing Data");
            pd.setMessage("loading ...");
            pd.show();

            // drop the cached handler so a fresh one is opened
            DatabaseHandler.reset();
            db = DatabaseHandler.getinstance(context, "");
        }

        @Override
        protected Void doInBackground(Void... params) {

            // The old rows are cleared first. If GetAllSurveys then throws, the list stays empty
            // and the merge below fills it only from update records.
            if (list != null)
                list.clear();
            try {
                list = db.GetAllSurveys();


            } catch (Exception ex) {
                Log.e("Exce Refresh_data", " " + ex.getMessage());

            }

            try {
                survey_list = new ArrayList<Surveys>();
                survey_list = db.get_stored_survey_Updates();

                if (survey_map != null)
                    survey_map.clear();

                ArrayList<String> surveys = db.get_stored_surveys();


                survey_map = new HashMap<String, Surveys>();
                // A record with is_installed 0 whose id is not among the stored surveys becomes a
                // new row holding only its sid. Every record goes into the map. For example,
                // record "12" with stored ids ["5"] adds sid 12 and maps "12" to the record. A
                // non-numeric id makes Integer.valueOf throw and ends the loop through the catch.
                for (Surveys sur : survey_list) {
                    if (sur.getIs_installed() == 0) {
                        if (!surveys.contains(sur.getS_id())) {
                            SurveyBean temp = new SurveyBean();
                            temp.setSid(Integer.valueOf(sur.getS_id()));
                            list.add(temp);
                        }
                    }
                    survey_map.put(sur.getS_id(), sur);

                }


            } catch (Exception ex) {

                Log.e("Exce Refresh_data", " " + ex.getMessage());

            }

            Log.e("list", "" + list.size());
            temp_list = new ArrayList<SurveyBean>();
            for (SurveyBean survey : list) {
                // The map is keyed by the string id, so the int sid is converted back with "" +
                // sid.
                Surveys sur = survey_map.get("" + survey.getSid());

                // OTP surveys are installed in the background instead of being listed; a survey
                // without an update record is listed, and its row is left unbound.
                if (sur != null && sur.getSurvey_title().startsWith("OTP")) {

                    survey_map.remove(sur.getS_id());
                    // A record with is_installed 2 is still dropped from the list and the map, but
                    // no service is started for it.
                    if (sur.getIs_installed() != 2) {

                        Intent in = new Intent(context, Download_Survey.class);

                        Bundle bundle = new Bundle();
                        bundle.putParcelable("survey", sur);
                        in.putExtras(bundle);
                        // The same bundle is passed to both services, so each receives the same
                        // Surveys parcel.
                        context.startService(in);

                        Intent pro_intent = new Intent(context, SyncPMS_ProjectService.class);
                        pro_intent.putExtras(bundle);
                        context.startService(pro_intent);
                    }
                } else {
                    temp_list.add(survey);

                }

            }


            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (pd != null)
                pd.dismiss();

            // The check is on list, not temp_list. If every entry was an OTP survey, the adapter
            // receives an empty temp_list. If list is empty, the adapter keeps its old rows.
            if (list != null && list.size() > 0)
                ((Available_survey_adapter) mAdapter).refreshlist(temp_list, survey_map);


        }
    }

    /**
     * Does the same merge as Refresh_data but builds a new adapter. It also sets the attendance
     * flag when the attendance survey is among the rows.
     */
    private class Fething_data extends AsyncTask<Void, Void, Void> {
        ProgressDialog pd;
        DatabaseHandler db;
        private ArrayList<SurveyBean> temp_list;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new ProgressDialog(context);
            pd.setTitle("Fetching Data");
            pd.setMessage("fetching ...");
            pd.show();

            db = DatabaseHandler.getinstance(context, "");

        }

        @Override
        protected Void doInBackground(Void... params) {

            // Both collections are replaced outright, so a failed database read leaves them empty
            // rather than holding earlier data.
            list = new ArrayList<SurveyBean>();
            survey_list = new ArrayList<Surveys>();

            try {
                list = db.GetAllSurveys();

            } catch (Exception ex) {
                Log.e("Exce Refresh_data", " " + ex.getMessage());
            }

            try {
                survey_list = db.get_stored_survey_Updates();
                ArrayList<String> surveys = db.get_stored_surveys();

                survey_map = new HashMap<String, Surveys>();

                for (Surveys sur : survey_list) {
                    if (sur.getIs_installed() == 0) {
                        if (!surveys.contains(sur.getS_id())) {
                            SurveyBean temp = new SurveyBean();
                            temp.setSid(Integer.valueOf(sur.getS_id()));
                            list.add(temp);
                        }
                    }
                    survey_map.put(sur.getS_id(), sur);
                }
            } catch (Exception ex) {
                Log.e("Exce Refresh_data", " " + ex.getMessage());
            }

            Log.e("survey_list", "" + survey_list);
            Log.e("list", "" + list + "");


            temp_list = new ArrayList<SurveyBean>();
            for (SurveyBean survey : list) {
                Surveys sur = survey_map.get("" + survey.getSid());

                // OTP surveys are installed in the background instead of being listed; a survey
                // without an update record is listed, and its row is left unbound.
                if (sur != null && sur.getSurvey_title().startsWith("OTP")) {
                    survey_map.remove(sur.getS_id());
                    if (sur.getIs_installed() != 2) {

                        Intent in = new Intent(context, Download_Survey.class);

                        Bundle bundle = new Bundle();
                        bundle.putParcelable("survey", sur);
                        in.putExtras(bundle);
                        context.startService(in);

                        Intent pro_intent = new Intent(context, SyncPMS_ProjectService.class);
                        pro_intent.putExtras(bundle);
                        context.startService(pro_intent);
                    }

                } else {
                    temp_list.add(survey);

                }


                // This is checked for every entry, including OTP surveys that are not listed. The
                // flag is only ever set to true here, never cleared.
                if (("" + survey.getSid()).equals(Constants.ATTENDENCE))
                    shared.edit().putBoolean(Constants.ATTENDENCE_IS_MUST, true).apply();

            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (pd != null)
                pd.dismiss();

            // A fresh adapter replaces the static one, which later Refresh_data runs update
            // through refreshlist.
            mAdapter = new Available_survey_adapter(temp_list, context, survey_map);
            mRecyclerView.setAdapter(mAdapter);

        }
    }

}
