/*
 * Shows the survey's response history grouped by calendar day in a pull-to-refresh list. onAttach
 * takes the survey id from the host activity, and onCreateView builds the list with an empty
 * adapter and creates the broadcast receiver. Resuming, a swipe, or the upload broadcast each
 * start Refresh_data, but only while the SURVEYS_EXIST preference reads EXIST in any case.
 * Refresh_data reads the survey's history rows from the database off the main thread and folds
 * rows of the same day into one HistoryBean. It then hands the new list to the adapter on the main
 * thread. The receiver is registered in onResume and removed in onPause, so it only fires while
 * the fragment is resumed.
 */
package com.selraRen.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selraRen.R;
import com.selraRen.adapters.CustomInterface;
import com.selraRen.adapters.History_adapter;
import com.selraRen.beans.HistoryBean;
import com.selraRen.custom_views.WrapContentLinearLayoutManager;
import com.selraRen.database.DatabaseHandler;
import com.selraRen.log.Log;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;

public class History_Fragment extends Fragment {

    private View v = null;
    private SwipeRefreshLayout swipe;
    private RecyclerView mRecyclerView;
    /**
     * Static, so it is shared by every instance of this fragment and holds the adapter made by the
     * latest onCreateView.
     */
    private static RecyclerView.Adapter mAdapter;
    private WrapContentLinearLayoutManager mLayoutManager;
    private ArrayList<HistoryBean> list;
    private CustomInterface post_interface;
    /**
     * Static and overwritten on each attach, so Refresh_data reads the id of the most recently
     * attached instance.
     */
    private static String Survey_id = "";
    private ArrayList<HistoryBean> history_list;
    private Update_Survey_list_Reciever myBroadcastReceiver;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A context that is not an Activity becomes null here, which also fails the instanceof
        // check below, so the host must be an activity implementing CustomInterface or attaching
        // throws.
        Activity activity = context instanceof Activity ? (Activity) context : null;
        if (!(activity instanceof CustomInterface)) {
            throw new IllegalArgumentException("Activity has to implement CameraFragmentListener interface");
        }
        post_interface = (CustomInterface) activity;
        Survey_id = post_interface.GetSid();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The preference defaults to an empty string, so no refresh runs on resume until something
        // stores EXIST.
        String isavailble = getActivity().getSharedPreferences("com.selraren", Context.MODE_PRIVATE).getString("SURVEYS_EXIST", "");
        if (isavailble != null && isavailble.equalsIgnoreCase("EXIST")) {
            new Refresh_data().execute();
        }
        IntentFilter intentFilter = new IntentFilter("com.selraren.UPDATE_UI_after_upload");
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver made in onCreateView is registered on each resume and must be unregistered
        // in onPause; unregistering a receiver that is not registered throws
        // IllegalArgumentException, so the two calls must stay paired.
        getActivity().registerReceiver(myBroadcastReceiver, intentFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(myBroadcastReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        v = inflater.inflate(R.layout.frag_history, container, false);
        myBroadcastReceiver = new Update_Survey_list_Reciever();
        mRecyclerView = v.findViewById(R.id.my_recycler_view);
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new WrapContentLinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);
        list = new ArrayList();
        history_list = new ArrayList<>();
        swipe = v.findViewById(R.id.swipeRefreshLayout);
        swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                String isavailble = getActivity().getSharedPreferences("com.selraren", Context.MODE_PRIVATE).getString("SURVEYS_EXIST", "");
                // With no surveys, the spinner that the swipe started is stopped here, since no
                // task will run to stop it.
                if (isavailble != null && isavailble.equalsIgnoreCase("EXIST")) {
                    new Refresh_data().execute();
                } else swipe.setRefreshing(false);
            }
        });

        // The adapter starts with the empty history_list; later rows reach it only through
        // refreshlist in onPostExecute.
        mAdapter = new History_adapter(history_list, getActivity());
        mRecyclerView.setAdapter(mAdapter);

        return v;
    }

    private class Refresh_data extends AsyncTask<Void, Void, Void> {

        ProgressDialog pd;
        DatabaseHandler db;
        HashMap<String, LinkedList<String>> history_map;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new ProgressDialog(getActivity());
            pd.setTitle("Refreshing Data");
            pd.setMessage("loading ...");
            pd.show();
            // Runs on the main thread before doInBackground, so the dialog is showing and the
            // database handle exists before the background read starts.
            db = DatabaseHandler.getinstance(getActivity(), Survey_id);
            history_map = new HashMap<>();
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (list != null) list.clear();
            // The rows are built in a new list; the adapter keeps showing its own until
            // onPostExecute hands this one over on the main thread.
            history_list = new ArrayList<>();
            list = db.getHistory(Survey_id);

            LinkedList<String> InfoList = new LinkedList<>();
            HistoryBean history = new HistoryBean();
            String info = "";
            // Worked example: rows on days A, A, B give two rows, A with count 2 and info
            // "a1\na2", then B with count 1 and info "b1". A row whose day is already a map key is
            // folded into the bean built most recently, not looked up by its day.
            for (HistoryBean bean : list) {

                // bean.getDate() must hold epoch milliseconds as a decimal string, or Long.valueOf
                // throws NumberFormatException; the day is formatted as dd/MM/yyyy in the default
                // time zone and locale.
                String dateString = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
                        .format(new Date(Long.valueOf(bean.getDate())));

                if (history_map.containsKey(dateString)) {
                    info = info + "\n" + bean.getInfo();
                    InfoList.add(bean.getInfo());
                    history_map.put(dateString, InfoList);

                    history.setDate(dateString);
                    history.setCount(InfoList.size());
                    history.setInfo(info);

                    history_list.set(history_list.indexOf(history), history);

                } else {
                    // A new day clears and reuses the one InfoList, so InfoList.size() counts only
                    // the rows of the current day.
                    InfoList.clear();
                    history = new HistoryBean();
                    info = bean.getInfo();
                    InfoList.add(bean.getInfo());
                    history_map.put(dateString, InfoList);

                    history.setDate(dateString);
                    history.setCount(InfoList.size());
                    history.setInfo(info);

                    history_list.add(history);
                }
            }
            Log.e("history_list", "" + history_list);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (pd != null) pd.dismiss();
            // Runs on the main thread, where the adapter can be given the new list; the spinner is
            // stopped whether or not a swipe started it.
            if (list != null) ((History_adapter) mAdapter).refreshlist(history_list);
            swipe.setRefreshing(false);


        }
    }


    public class Update_Survey_list_Reciever extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Checks the same flag as onResume; a broadcast while no surveys exist only stops the
            // swipe spinner.
            String isavailble = context.getSharedPreferences("com.selraren", Context.MODE_PRIVATE).getString("SURVEYS_EXIST", "");
            if (isavailble != null && isavailble.equalsIgnoreCase("EXIST")) {
                new Refresh_data().execute();
            } else {
                swipe.setRefreshing(false);
            }
        }
    }
}
