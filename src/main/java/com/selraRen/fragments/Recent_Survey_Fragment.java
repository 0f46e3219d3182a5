/*
 * Lists the respondents of the current survey, reports complete and incomplete counts to the host
 * activity, and lets the user reorder the list. onAttach reads the survey id from the host, which
 * must implement CustomInterface. onCreateView sets up the RecyclerView, the swipe listener and a
 * sort button that opens a context menu. Refresh_data loads all respondents off the main thread
 * and counts them by status, then on the main thread passes the list to the adapter and the counts
 * to the host through PostData. It starts on resume, on a swipe and on the upload broadcast, each
 * only while the SURVEYS_EXIST preference reads EXIST; sorting reorders the list in place and
 * refreshes the adapter.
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
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.selraRen.R;
import com.selraRen.adapters.CustomInterface;
import com.selraRen.adapters.Survey_item_adapter;
import com.selraRen.beans.Respondents_bean;
import com.selraRen.custom_views.WrapContentLinearLayoutManager;
import com.selraRen.database.DatabaseHandler;
import com.selraRen.log.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class Recent_Survey_Fragment extends Fragment {

    private View v = null;
    private SwipeRefreshLayout swipe;
    private RecyclerView mRecyclerView;
    /**
     * Static, so every instance shares it; it holds the adapter from the latest onCreateView.
     */
    private static RecyclerView.Adapter mAdapter;
    private WrapContentLinearLayoutManager mLayoutManager;
    private ArrayList<Respondents_bean> list;
    private CustomInterface post_interface;
    /**
     * Static and replaced on each attach, so Refresh_data reads the id of the most recently
     * attached instance.
     */
    private static String Survey_id = "";
    private Update_Survey_list_Reciever myBroadcastReceiver;
    /**
     * Cached in onCreateView and read by the swipe listener; onResume and the receiver look the
     * preferences up again each time.
     */
    SharedPreferences shared;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only the context's type is checked, so any context implementing CustomInterface is
        // accepted; anything else makes attaching throw.
        if (!(context instanceof CustomInterface)) {
            throw new IllegalArgumentException("Activity has to implement CameraFragmentListener interface");
        }
        post_interface = (CustomInterface) context;
        Survey_id = post_interface.GetSid();
    }

    @Override
    public void onResume() {
        super.onResume();
        String isavailble = getActivity().getSharedPreferences("com.selraren", Context.MODE_PRIVATE).getString("SURVEYS_EXIST", "");
        if (isavailble != null && isavailble.equalsIgnoreCase("EXIST")) {
            new Refresh_data().execute();
        }
        IntentFilter intentFilter = new IntentFilter("com.selraren.UPDATE_UI_after_upload");
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        // Paired with unregisterReceiver in onPause; the receiver comes from onCreateView, which
        // runs before onResume.
        getActivity().registerReceiver(myBroadcastReceiver, intentFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(myBroadcastReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        v = inflater.inflate(R.layout.frag_recent_surveys, container, false);
        shared = getActivity().getSharedPreferences("com.selraren", Context.MODE_PRIVATE);
        myBroadcastReceiver = new Update_Survey_list_Reciever();
        mRecyclerView = v.findViewById(R.id.my_recycler_view);
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new WrapContentLinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);
        list = new ArrayList();
        swipe = v.findViewById(R.id.swipeRefreshLayout);
        swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                String isavailble = shared.getString("SURVEYS_EXIST", "");
                if (isavailble != null && isavailble.equalsIgnoreCase("EXIST")) {
                    new Refresh_data().execute();
                } else swipe.setRefreshing(false);
            }
        });

        mAdapter = new Survey_item_adapter(list, getActivity());
        mRecyclerView.setAdapter(mAdapter);

        FloatingActionButton fab_sort = v.findViewById(R.id.fab_sort);
        // Registering the button gives it the context menu on a long press, and the click listener
        // below opens the same menu on a plain tap.
        registerForContextMenu(fab_sort);
        fab_sort.setOnClickListener (new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                v.showContextMenu();
            }
        });

        return v;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle("Sorting mode");
        // Item ids 1 to 4 are the sort modes that onContextItemSelected passes straight to sort.
        menu.add(0, 1, 0, "New-to-Old");
        menu.add(0, 2, 0, "Old-to-New");
        menu.add(0, 3, 0, "Complete on top");
        menu.add(0, 4, 0, "InComplete on top");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Any other item id falls through to the superclass without sorting or refreshing.
        switch (item.getItemId()) {
            case 1:
                sort(1);
                if (list != null) ((Survey_item_adapter) mAdapter).refreshlist(list);
                break;
            case 2:
                sort(2);
                if (list != null) ((Survey_item_adapter) mAdapter).refreshlist(list);
                break;
            case 3:
                sort(3);
                if (list != null) ((Survey_item_adapter) mAdapter).refreshlist(list);
                break;
            case 4:
                sort(4);
                if (list != null) ((Survey_item_adapter) mAdapter).refreshlist(list);
                break;
        }
        return super.onContextItemSelected(item);
    }
    /**
     * Sorts list in place: mode 1 puts the newest start time first, mode 2 the oldest first, mode
     * 3 orders status strings ascending, mode 4 descending, and any other mode behaves like mode
     * 2. Collections.sort is stable, so rows with equal status keep their earlier order; sorting
     * by mode 1 and then mode 3 leaves each status group newest first.
     */
    private void sort(final int mode){
        Collections.sort(list, new Comparator<Respondents_bean>() {
            @Override
            public int compare(final Respondents_bean resp1, final Respondents_bean resp2) {

                // Start times are parsed with Long.valueOf, so each must be a decimal string or
                // the sort throws NumberFormatException; start times 100 and 200 come out as 200,
                // 100 in mode 1 and as 100, 200 in mode 2.
                return mode == 1? Long.valueOf(resp2.getStart_time()).compareTo(Long.valueOf(resp1.getStart_time()))
                :mode == 2? Long.valueOf(resp1.getStart_time()).compareTo(Long.valueOf(resp2.getStart_time()))
                :mode == 3? resp1.getStatus().compareTo(resp2.getStatus())
                :mode == 4? resp2.getStatus().compareTo(resp1.getStatus())

                :Long.valueOf(resp1.getStart_time()).compareTo(Long.valueOf(resp2.getStart_time()));
            }
        });
    }
    private class Refresh_data extends AsyncTask<Void, Void, Void> {

        ProgressDialog pd;
        DatabaseHandler db;
        HashMap<String,String> counts_map;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new ProgressDialog(getActivity());
            pd.setTitle("Refreshing Data");
            pd.setMessage("loading ...");
            pd.show();
            // The handler is requested with an empty id; the survey id is passed to
            // GetAllRespondents below instead.
            db = DatabaseHandler.getinstance(getActivity(),"");
            counts_map = new HashMap<>();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // A new list is read; the adapter keeps showing its own until onPostExecute hands
            // this one over on the main thread.
            list = db.GetAllRespondents(Survey_id,"");

            // Only status COM counts as complete, and every other status counts as incomplete;
            // statuses COM, X, COM give com 2, incom 1 and all 3.
            int complete = 0,incomplete =0,all =0;
            for(Respondents_bean r : list){
                if(r.getStatus().equals("COM"))complete++;
                else incomplete++;
                all++;
            }
            // Counts are stored as strings under the keys incom, com and all, the form PostData
            // receives.
            counts_map.put("incom",""+incomplete);
            counts_map.put("com",""+complete);
            counts_map.put("all",""+all);
            Log.e("list",""+list.size());
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (pd != null) pd.dismiss();
            // The counts sent next were computed from this same list, so the host's totals match
            // the rows shown.
            if (list != null) ((Survey_item_adapter) mAdapter).refreshlist(list);

            post_interface.PostData(counts_map);

            // Only stops the spinner if a swipe left it running.
            if(swipe.isRefreshing())swipe.setRefreshing(false);


        }
    }


    public class Update_Survey_list_Reciever extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast while no surveys exist only clears the swipe spinner.
            String isavailble = context.getSharedPreferences("com.selraren", Context.MODE_PRIVATE).getString("SURVEYS_EXIST", "");
            if (isavailble != null && isavailble.equalsIgnoreCase("EXIST")) {
                new Refresh_data().execute();
            } else {
                swipe.setRefreshing(false);
            }
        }
    }
}
