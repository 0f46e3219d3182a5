/*
 * Shows stored notifications as cards in a RecyclerView, marking unread ones with a green status
 * button and giving each logo a random colour. Tapping a card sets its state to 2 in memory,
 * redraws the list and opens a dialog with the title and message. Only pressing OK in that dialog
 * writes state 2 to the database through Change_Status. The delete icon removes the bean from the
 * list at once and deletes it from the database in the background with Delete. Both tasks get the
 * database through getInitinstance on the shared static context.
 */
package com.selraRen.adapters;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selraRen.R;
import com.selraRen.beans.Noty_bean;
import com.selraRen.database.DatabaseHandler;
import com.selraRen.log.Log;
import com.selraRen.util.C_Lite_utillity;

import java.util.ArrayList;
import java.util.Collections;

public class Notifications_adapter extends RecyclerView.Adapter<Notifications_adapter.DataObjectHolder> {
    /**
     * Static and shared by every instance. The constructor and refreshlist replace it.
     */
    private static ArrayList<Noty_bean> mDataset;
    private static Context context;
    private static Noty_bean noty;
    /**
     * Colour resource ids that each bind picks from at random. The constructor adds the same four
     * each time it runs, and because the list is static, repeats change only the odds, not the set
     * of colours.
     */
    private static ArrayList<Integer> logo_colors = new ArrayList<>();


    public class DataObjectHolder extends RecyclerView.ViewHolder {
        TextView _title, _message, _time;
        ImageView _logo, delete_icon;
        Button _status_icon;
        LinearLayout _card;

        public DataObjectHolder(View itemView) {
            super(itemView);
            _title = (TextView) itemView.findViewById(R.id.tv_title);
            _message = (TextView) itemView.findViewById(R.id.tv_message);
            _time = (TextView) itemView.findViewById(R.id.tv_time);
            _logo = (ImageView) itemView.findViewById(R.id.logo);
            delete_icon = (ImageView) itemView.findViewById(R.id.delete_icon);
            _status_icon = (Button) itemView.findViewById(R.id.status_icon);
            _card = (LinearLayout) itemView.findViewById(R.id.noty_card);

            _card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The state changes in memory before the dialog shows, so the green marker
                    // disappears at once even if OK is never pressed. Until OK is pressed, the
                    // database keeps the old state.
                    Noty_bean nty = mDataset.get(getAdapterPosition());
                    nty.setState(2);
                    mDataset.set(getAdapterPosition(), nty);

                    // Redraws every row rather than only this one.
                    notifyDataSetChanged();
                    showNotification(nty);
                }
            });
            delete_icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Removes the bean by object rather than by index and redraws the list. The
                    // database delete runs after the row is already gone.
                    Noty_bean nty = mDataset.get(getAdapterPosition());
                    mDataset.remove(nty);
                    notifyDataSetChanged();
                    new Delete(nty).execute();
                }
            });

        }
    }


    public Notifications_adapter(ArrayList<Noty_bean> myDataset, Context ctx) {
        this.mDataset = myDataset;
        this.context = ctx;

        logo_colors.add(R.color.red);
        logo_colors.add(R.color.Green);
        logo_colors.add(R.color.Orange);
        logo_colors.add(R.color.Teal);

    }


    @Override
    public DataObjectHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_notification, parent, false);

        return new DataObjectHolder(view);
    }

    @Override
    public void onBindViewHolder(DataObjectHolder holder, int position) {

        // noty is a static field overwritten on each bind. The click handlers do not use it; they
        // read the list by position.
        noty = mDataset.get(position);

        holder._title.setText("" + noty.getTitle());
        holder._message.setText("" + noty.getMessage());
        holder._time.setText(C_Lite_utillity.getDateCurrentTimeZone(noty.getTimestamp()));


        // Any state other than 2 counts as unread and shows the green marker. State 2 is what both
        // a tap and the OK button set.
        if (noty.getState() != 2) {
            holder._status_icon.setVisibility(View.VISIBLE);
            holder._status_icon.setBackgroundColor(Color.GREEN);

        } else {
            holder._status_icon.setVisibility(View.GONE);
        }

        // random logo background from the color resources
        Collections.shuffle(logo_colors);
        holder._logo.setBackgroundResource(logo_colors.get(0));
    }


    /**
     * Only notifies; dataObj is not stored. The caller must already have put the item in the list
     * at index.
     */
    public void addItem(Noty_bean dataObj, int index) {
        notifyItemInserted(index);
    }

    /**
     * Removes by index with a targeted notification, unlike the delete icon, which redraws the
     * whole list.
     */
    public void deleteItem(int index) {
        mDataset.remove(index);
        notifyItemRemoved(index);
    }

    @Override
    public int getItemCount() {
        return mDataset == null ? 0 : mDataset.size();
    }

    /**
     * Replaces the static list, so other instances that share it see the new data too.
     */
    public void refreshlist(ArrayList<Noty_bean> Dataset) {
        this.mDataset = Dataset;
        notifyDataSetChanged();
    }


    /**
     * Opens a centred, title-less dialog with a transparent window background. OK closes it and
     * then saves state 2 for this notification.
     */
    private void showNotification(final Noty_bean nty) {
        String title = nty.getTitle();
        String message = nty.getMessage();

        final Dialog dialog = new Dialog(context, R.style.DialogAnimation);
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.notification_viewer);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setTitle(title);

        Button submit = (Button) dialog.findViewById(R.id.button_ok);

        TextView tv_title = (TextView) dialog.findViewById(R.id.noty_title);
        TextView tv_message = (TextView) dialog.findViewById(R.id.noty_message);
        tv_title.setText(title);
        tv_message.setText(message);
        dialog.show();

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                new Change_Status(nty).execute();
            }
        });
    }

    /**
     * Persists the read state. updateNotification gets the notification's timestamp and state 2,
     * so the timestamp is what identifies the stored row. The result is only logged.
     */
    private class Change_Status extends AsyncTask<Void, Void, Void> {
        Noty_bean noty;
        DatabaseHandler db;


        public Change_Status(Noty_bean noty) {
            this.noty = noty;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {
                db = DatabaseHandler.getInitinstance(context);
                boolean result = db.updateNotification(noty.getTimestamp(), 2);
                Log.e("Changing state : ", "" + result);
            } catch (Exception e) {
                Log.e("ExcptChange_Status: ", "" + e.getMessage());
            }

            return null;

        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

        }
    }

    /**
     * Removes the notification from the database using the whole bean. The boolean result and any
     * exception are only logged, and the in-memory list is not restored if the delete fails.
     */
    private class Delete extends AsyncTask<Void, Void, Void> {
        Noty_bean noty;
        DatabaseHandler db;


        public Delete(Noty_bean noty) {
            this.noty = noty;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {
                db = DatabaseHandler.getInitinstance(context);
                boolean result = db.DeleteNotification(noty);
                Log.e("Deleting Noty : ", "" + result);
            } catch (Exception e) {
                Log.e("ExcptDeleting Noty: ", "" + e.getMessage());
            }

            return null;

        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

        }


    }

}
