/*
 * Shows the notifications stored in the local database as a vertical list, with pull-to-refresh.
 * On creation, Fething_Notifications loads every notification in the background, then builds the
 * adapter and attaches it to the RecyclerView. A swipe runs Refresh_data, which reloads the list
 * and passes it to that same adapter through refreshlist instead of building a new one. Both tasks
 * write the shared list field on a background thread and read it on the UI thread. When the loaded
 * list is empty, a "no notifications" text is shown.
 */
package com.selraRen.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.selraRen.R;
import com.selraRen.adapters.Notifications_adapter;
import com.selraRen.beans.Noty_bean;
import com.selraRen.database.DatabaseHandler;
import com.selraRen.log.Log;

import java.util.ArrayList;

public class NotificationsActivity extends AppCompatActivity {

    private RecyclerView mRecyclerView;
    /**
     * Static so both tasks reach the same instance: Fething_Notifications creates it, and
     * Refresh_data casts it back to Notifications_adapter to push new data.
     */
    private static RecyclerView.Adapter mAdapter;
    /**
     * Replaced in each task's doInBackground and read in its onPostExecute.
     */
    private ArrayList<Noty_bean> list;
    private RecyclerView.LayoutManager mLayoutManager;
    Toolbar toolbar;
    TextView not_available;
    private Context context = this;
    private SwipeRefreshLayout swipe;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);
        setupToolbar();
        not_available=(TextView)findViewById(R.id.no_noty);
        mRecyclerView = (RecyclerView) findViewById(R.id.my_recycler_view);
        // The RecyclerView's own size does not depend on how many items the adapter holds, so item
        // changes need not re-measure it.
        mRecyclerView.setHasFixedSize(true);

        // use a linear layout manager
        mLayoutManager = new LinearLayoutManager(context);
        mRecyclerView.setLayoutManager(mLayoutManager);
        swipe=(SwipeRefreshLayout)findViewById(R.id.swipeRefreshLayout);
        // A pull gesture reloads from the database; the spinner is stopped in
        // Refresh_data.onPostExecute.
        swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                new Refresh_data().execute();
            }
        });
        // The first load, which also creates mAdapter.
        new Fething_Notifications().execute();
    }

    /**
     * Makes the toolbar the action bar without a title, and turns its back icon into a close
     * action for this screen.
     */
    private void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        final ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowTitleEnabled(false);
        toolbar.setNavigationIcon(R.drawable.ic_action_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

/**
 * Reloads all notifications after a swipe and hands them to the adapter the first load created,
 * with a progress dialog while it runs.
 */
private class Refresh_data extends AsyncTask<Void, Void, Void> {

    DatabaseHandler db;
    ProgressDialog pd;


    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        pd = new ProgressDialog(context);
        pd.setTitle("Refreshing Data");
        pd.setMessage("loading ...");
        pd.show();
        db = DatabaseHandler.getInitinstance(context);
    }

    @Override
    protected Void doInBackground(Void... params) {
        // The old list is emptied before the field is pointed at a fresh query result.
        if (list != null) {
            list.clear();
        }
        list = db.GetAllNotifications();
        Log.e("list",""+list.size());


        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        if (pd != null) {
            pd.dismiss();
        }
        // An empty list shows the empty-state text, and a non-empty or null list hides it. For
        // example, 0 rows gives VISIBLE and 3 rows gives GONE.
        if (list != null && list.size() <= 0) {
            not_available.setVisibility(View.VISIBLE);


        } else {
            not_available.setVisibility(View.GONE);
        }
        if (list != null) {
            ((Notifications_adapter) mAdapter).refreshlist(list);
        }
        // Ends the swipe spinner whether or not a list came back.
        swipe.setRefreshing(false);

    }
}
    /**
     * Initial load: reads all notifications, then creates and attaches the adapter, showing a
     * progress dialog meanwhile.
     */
    private class Fething_Notifications extends AsyncTask<Void, Void, Void> {

        DatabaseHandler db;
        ProgressDialog pd;


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new ProgressDialog(context);
            pd.setTitle("Fetching Data");
            pd.setMessage("fetching ...");
            pd.show();
            db = DatabaseHandler.getInitinstance(context);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Starts as an empty list, so if the query throws, the adapter still gets an empty
            // list and the empty-state text shows.
            list = new ArrayList<>();
            try {

                list = db.GetAllNotifications();



            } catch (Exception ex) {
                Log.e("Site Json Exception", "" + ex.getMessage());
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (pd != null) {
                pd.dismiss();
            }
            if (list != null && list.size() <= 0) {
                not_available.setVisibility(View.VISIBLE);


            } else {
                not_available.setVisibility(View.GONE);
            }
            // The adapter is built here, on the UI thread, from whatever list the background step
            // left.
            mAdapter = new Notifications_adapter(list,context);
            mRecyclerView.setAdapter(mAdapter);
        }
    }
}
