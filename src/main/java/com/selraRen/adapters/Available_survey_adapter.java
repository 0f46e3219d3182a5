/*
 * Lists the surveys available on the device in a RecyclerView. Each row is drawn from a SurveyBean
 * in the dataset and the Surveys record found for its id in survey_map. A row tap checks expiry
 * first. It then opens AboutSurveyActivity directly or, for a QC user, asks whether to run QC or
 * open the survey as a respondent. The download icon asks for confirmation, starts the download
 * and project sync services, and records the id in downloading so later binds keep the spinner.
 * The delete icon starts a background DeletTask that resets and removes the survey's stored data,
 * and drops the row at once.
 */
package com.selraRen.adapters;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.selraRen.R;
import com.selraRen.beans.GlobalAnswer_Bean;
import com.selraRen.beans.SurveyBean;
import com.selraRen.beans.Surveys;
import com.selraRen.constant.Constants;
import com.selraRen.database.DatabaseHandler;
import com.selraRen.log.Log;
import com.selraRen.services.Download_Survey;
import com.selraRen.services.SyncPMS_ProjectService;
import com.selraRen.ui.AboutSurveyActivity;
import com.selraRen.ui.QC.QcFormActivity;
import com.selraRen.util.C_Lite_utillity;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class Available_survey_adapter extends RecyclerView.Adapter<Available_survey_adapter.DataObjectHolder> {
    /**
     * Static, so every instance of this adapter shares one dataset and one context, and each
     * constructor call or refreshlist replaces them for all of them.
     */
    private static ArrayList<SurveyBean> mDataset;
    /**
     * Keyed by the survey id as a string, built everywhere as "" + getSid(). A bean whose id has
     * no entry is bound with nothing set on its row.
     */
    private HashMap<String, Surveys> survey_map;
    private static Context context;
    /**
     * Duration in milliseconds used by setScaleAnimation.
     */
    private static final int FADE_DURATION = 500;
    private View root;
    /**
     * Ids of surveys whose download was started from this adapter. onBindViewHolder reads it so a
     * recycled or rebound row keeps showing the progress bar instead of the download icon.
     */
    private ArrayList<String> downloading;

    DatabaseHandler db;
    private boolean is_QC;

    /**
     * Last bean read by a bind or a click. Because binds overwrite it, each click handler reloads
     * it from the tapped position before using it.
     */
    private static SurveyBean r_bean;


    private SharedPreferences shared;

    /**
     * Holds the row views and wires the three tap targets. Each listener resolves its bean from
     * getAdapterPosition at tap time, not at bind time, so it follows later inserts and removals.
     */
    public class DataObjectHolder extends RecyclerView.ViewHolder {
        TextView header, text_language, status;
        ImageView delete, s_icon, download;

        LinearLayout container;
        FrameLayout frame;
        ProgressBar marker_progress;

        public DataObjectHolder(View itemView) {
            super(itemView);

            container = (LinearLayout) itemView.findViewById(R.id.container);
            header = (TextView) itemView.findViewById(R.id.textview_survey_info);
            text_language = (TextView) itemView.findViewById(R.id.text_language);

            status = (TextView) itemView.findViewById(R.id.status);
            s_icon = (ImageView) itemView.findViewById(R.id.survey_logo);
            delete = (ImageView) itemView.findViewById(R.id.ic_delete);
            download = (ImageView) itemView.findViewById(R.id.download);

            marker_progress = (ProgressBar) itemView.findViewById(R.id.marker_progress);
            frame = (FrameLayout) itemView.findViewById(R.id.frame);


            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    r_bean = mDataset.get(getAdapterPosition());
                    /**
                     Stop if this survey is expired
                     **/

                    // 1. if expired then stop
                    if (is_expired(r_bean)) {
                        Toast.makeText(context, "This survey is expired !", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // 2. If QC(user type) ask for qc/survey
                    if (is_QC) {
                        show_categories(r_bean);
                    } else {
                        // The attendance survey is refused only when it is the sole entry in the
                        // list. With two or more entries it opens like any other survey.
                        if (("" + r_bean.getSid()).equals(Constants.ATTENDENCE) && mDataset.size() == 1) {
                            Toast.makeText(context, "No project assigned, You can not mark attendance !", Toast.LENGTH_SHORT).show();
                            return;
                        } else {
                            // SURVEY_OPTION "00" and the id as a string are the same extras the QC
                            // chooser sends for its Respondent choice.
                            Intent intent = new Intent(context, AboutSurveyActivity.class);
                            intent.putExtra("SURVEY_OPTION", "00");
                            intent.putExtra("SURVEY_ID", "" + r_bean.getSid());
                            context.startActivity(intent);
                        }
                    }
                }
            });


            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A second tap while the row is being removed has no position any more.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION)
                        return;
                    r_bean = mDataset.get(getAdapterPosition());
                    /**
                     Delete survey from phone
                     :- remove this survey from list
                     :- do all the stuff in background
                     :- reset the survey in db
                     :- delete all the stuff related to this survey
                     **/

                    db = DatabaseHandler.getinstance(context, "" + r_bean.getSid());
                    // The database work runs on an AsyncTask while the row is removed immediately
                    // on the main thread. The list therefore stops showing the survey before the
                    // task finishes, and also if the task fails.
                    new DeletTask(context, db, "" + r_bean.getSid()).execute();
                    deleteItem(getAdapterPosition());
                    Log.e("Menu clicked", "Menu clicked");
                }
            });


            download.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    r_bean = mDataset.get(getAdapterPosition());
                    /**
                     Download this survey
                     **/
                    r_bean = mDataset.get(getAdapterPosition());
                    // Same sole-attendance rule as the row tap, with a different message.
                    if (("" + r_bean.getSid()).equals(Constants.ATTENDENCE) && mDataset.size() == 1) {
                        Toast.makeText(context, "Not authorized for attendance survey !", Toast.LENGTH_SHORT).show();
                        return;
                    } else {
                        // The services receive this Surveys record as the "survey" parcelable, not
                        // the SurveyBean.
                        Surveys sur = survey_map.get("" + r_bean.getSid());
                        showDialog(sur, marker_progress, download);
                    }
                }
            });

            // Consumes taps on the download area so they do not fall through to the row's own
            // listener and open the survey.
            frame.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    /*
                     Do nothing
                      */
                }
            });


        }
    }

    /**
     * The QC flag is read once, from the "com.selraren" preferences at construction, so a later
     * change of USER_TYPE only takes effect with a new adapter. A stored USER_TYPE of 8 makes
     * is_QC true; the default of 0 when the key is unset makes it false.
     */
    public Available_survey_adapter(ArrayList<SurveyBean> myDataset, Context ctx, HashMap<String, Surveys> survay_map) {
        this.mDataset = myDataset;
        this.context = ctx;
        this.survey_map = survay_map;
        shared = context.getSharedPreferences("com.selraren", Context.MODE_PRIVATE);
        downloading = new ArrayList<>();
        is_QC = (shared.getInt("USER_TYPE", 0) == 8);

    }

    @Override
    public DataObjectHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // root keeps only the most recently inflated row view.
        root = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.avail_survey_row_new, parent, false);
        return new DataObjectHolder(root);
    }

    @Override
    public void onBindViewHolder(final DataObjectHolder holder, int position) {
        // This also writes the shared r_bean, so after a bind it points at the last bound row.
        r_bean = mDataset.get(position);

        Surveys sur = survey_map.get("" + r_bean.getSid());

        // Rows whose id has no Surveys entry keep whatever text, icon and visibility the recycled
        // holder last had.
        if (sur != null) {

            String survey_name = sur.getSurvey_title();
            String survey_name_1 = shared.getString(sur.getS_id() + Constants.Title, "");
            // Falls back to the title saved in preferences under id + Constants.Title when the
            // record's title is null or empty. For example, survey 12 with an empty title shows
            // the saved title, then "( ID : 12 )" on a second line.
            holder.header.setText(survey_name != null && !survey_name.equals("") ? survey_name + "\n( ID : " + sur.getS_id() + " )" : survey_name_1 + "\n( ID : " + sur.getS_id() + " )");
            String status = "Version  \t   : " + sur.getS_version() + "\nLast Updated : " + sur.getUpdated_date();
            holder.text_language.setText(status);


             /*
             if survey is not installed then show download icon
              */
            if (sur.getIs_installed() == 2) {
                holder.frame.setVisibility(View.GONE);
            } else {
                holder.frame.setVisibility(View.VISIBLE);
                if (downloading.contains(sur.getS_id())) {
                    holder.download.setVisibility(View.GONE);
                    holder.marker_progress.setVisibility(View.VISIBLE);
                } else {
                    holder.download.setVisibility(View.VISIBLE);
                    holder.marker_progress.setVisibility(View.GONE);
                }
            }
        /*
        HANDLE STATUS : Actual time with expiry time.
         */
            Log.e("getExpires : ", "" + r_bean.getExpires());
            // Same expiry test as is_expired, repeated here to build the label. A null or empty
            // expiry string never shows a status.
            if (r_bean.getExpires() != null && !r_bean.getExpires().equals("")) {

                long today = System.currentTimeMillis();
                // The parsed value is compared directly with System.currentTimeMillis and then
                // formatted with getDate, so it must be on the same millisecond scale.
                long expiry_date = C_Lite_utillity.getTimeStamp(r_bean.getExpires());

                // The comparison is strictly later, so at the exact expiry instant the survey
                // still counts as valid.
                if (today > expiry_date) {
                    // Expired
                    String text = "Expired on " + C_Lite_utillity.getDate(expiry_date);
                    holder.status.setText(text);
                } else {
                    // not yet expired
                    holder.status.setText("");
                }

            } else {
                holder.status.setText("");

            }


            // The logo is loaded only from a local copy at filesDir/_images/<survey id>/<last URL
            // segment>. For example, a URL ending in /img/logo.png for survey 12 is looked for at
            // _images/12/logo.png. If that file is missing nothing is loaded and no network fetch
            // happens here.
            String url = sur.getSurvey_logo();
            if (url != null && !url.equalsIgnoreCase("")) {
                String img_dir = context.getFilesDir().getAbsolutePath() + "/_images/";
                String[] arr = url.split("/");
                int len = arr.length;
                String loc_image = img_dir + (sur.getS_id()) + "/" + arr[len - 1];
                File file = new File(loc_image);
                if (file.exists()) {
                    Picasso.with(context).load(file).into(holder.s_icon);
                }
            }
        }
    }

    /**
     * Scales the view from zero to full size around its own centre over FADE_DURATION
     * milliseconds.
     */
    private void setScaleAnimation(View view) {
        ScaleAnimation anim = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setDuration(FADE_DURATION);
        view.startAnimation(anim);
    }

    /**
     * Only signals an insertion at index; dataObj is not stored. The caller must already have
     * placed the item in the shared list at that index.
     */
    public void addItem(GlobalAnswer_Bean dataObj, int index) {
        notifyItemInserted(index);
    }

    /**
     * Called from the delete listener with the holder's current position. Removing first and then
     * notifying keeps the adapter's count in step with the list.
     */
    private void deleteItem(int index) {
        mDataset.remove(index);
        notifyItemRemoved(index);
    }

    @Override
    public int getItemCount() {
        // A null dataset counts as empty instead of throwing.
        return mDataset == null ? 0 : mDataset.size();
    }


    /**
     * Replaces both the list and the lookup map and redraws every row. downloading is not cleared,
     * so spinners persist across refreshes for ids whose download already started.
     */
    public void refreshlist(ArrayList<SurveyBean> Dataset, HashMap<String, Surveys> _map) {
        this.mDataset = Dataset;
        this.survey_map = _map;
        notifyDataSetChanged();
    }


    /**
     * The r_bean parameter shadows the static field. The chooser therefore keeps the bean that was
     * tapped, even if a bind overwrites the field before the user picks.
     */
    public void show_categories(final SurveyBean r_bean) {
        final String[] values = new String[]{"QC", "Respondent"};

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Select an action !");
        builder.setItems(values, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    String selected_qc_type = values[which];
                    Log.e("Selected : " + which, "" + selected_qc_type);
                    Intent intent;
                    // which is the index into values: 0 is QC and 1 is Respondent.
                    if (which == 0) {
                        // 1. QC for this survey
                        intent = new Intent(context, QcFormActivity.class);
                        // QcFormActivity gets the full Surveys record as the "survey" parcelable,
                        // in addition to the id extras added below.
                        Surveys sur = survey_map.get("" + r_bean.getSid());
                        Bundle bundle = new Bundle();
                        bundle.putParcelable("survey", sur);
                        intent.putExtras(bundle);

                    } else {
                        // 2. Open survey FIRST
                        if (("" + r_bean.getSid()).equals(Constants.ATTENDENCE) && mDataset.size() == 1) {
                            Toast.makeText(context, "You can not mark attendance !", Toast.LENGTH_SHORT).show();
                            return;
                        } else {
                            intent = new Intent(context, AboutSurveyActivity.class);
                        }
                    }
                    intent.putExtra("SURVEY_OPTION", "00");
                    intent.putExtra("SURVEY_ID", "" + r_bean.getSid());
                    context.startActivity(intent);
                } catch (Exception ex) {
                    // Any failure while building or starting the intent is only logged. The item
                    // list closes the dialog after the choice either way.
                    Log.e("Excptn", "show_categories() + " + ex.getMessage());
                }
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Asks for confirmation before downloading. The dialog is not cancelable, so only its two
     * buttons close it. The progress bar and icon passed in belong to the tapped row and are
     * switched directly, while downloading keeps that state for later binds.
     */
    private void showDialog(final Surveys sur, final ProgressBar marker_progress, final ImageView download) {

        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.update_dialog);

        TextView text = (TextView) dialog.findViewById(R.id.text_dialog);
        text.setText("Do you want to download " + sur.getSurvey_title() + " ?");

        Button btn_proceed = (Button) dialog.findViewById(R.id.btn_proceed);
        btn_proceed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                marker_progress.setVisibility(View.VISIBLE);
                download.setVisibility(View.GONE);
                // The id is recorded before the services start, so any rebind afterwards already
                // shows the spinner.
                downloading.add(sur.getS_id());

                Intent in = new Intent(context, Download_Survey.class);
                Bundle bundle = new Bundle();
                bundle.putParcelable("survey", sur);

                in.putExtras(bundle);
                // Both services get the same bundle holding the Surveys record and are started one
                // after the other. This code waits for neither before closing the dialog.
                context.startService(in);

                Intent pro_intent = new Intent(context, SyncPMS_ProjectService.class);
                pro_intent.putExtras(bundle);
                context.startService(pro_intent);
                dialog.dismiss();

            }
        });

        Button btn_cancel = (Button) dialog.findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }


    /**
     * Deletes one survey's data off the main thread. A progress dialog is shown from onPreExecute
     * until onPostExecute.
     */
    private class DeletTask extends AsyncTask<Void, Void, Void> {
        /**
         * Holds its own context and database handle, passed in at creation and separate from the
         * adapter's fields of the same names.
         */
        Context context;
        DatabaseHandler db;
        String sid;
        ProgressDialog pd = null;

        public DeletTask(Context ctx, DatabaseHandler d_b, String _sid) {
            this.db = d_b;
            this.context = ctx;
            this.sid = _sid;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new ProgressDialog(context);
            pd.setTitle("Delete");
            pd.setMessage("deleting..");
            pd.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // A Surveys carrying only the id and an is_installed of 0 goes to
                // delete_survey_Update. deleteSurvey then gets the same id and the _images root,
                // which is where onBindViewHolder looks for logos.
                Surveys sur = new Surveys();
                sur.setS_id(sid);
                sur.setIs_installed(0);

                db.delete_survey_Update(sur);
                String images = context.getFilesDir().getAbsolutePath() + "/_images";
                db.deleteSurvey(sid, images);
            } catch (Exception ex) {
                // Failures are only logged. The row is already gone from the list, and the
                // progress dialog still closes in onPostExecute.
                Log.e("Del;ete Eception", "" + ex.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // pd is created in onPreExecute before the background work, so it is normally present
            // here.
            if (pd != null) {
                pd.dismiss();
            }

        }
    }

    /**
     * **
     * HANDLE EXPIRY
     */

    private boolean is_expired(SurveyBean r_bean) {
        // Returns true only for a non-empty expiry whose parsed time is strictly before now; a
        // null or empty expiry string means the survey never expires. For example, an expiry one
        // second in the past gives true, and one at now or later gives false.
        Log.e("getExpires : ", "" + r_bean.getExpires());
        if (r_bean.getExpires() != null && !r_bean.getExpires().equals("")) {

            long today = System.currentTimeMillis();
            long expiry_date = C_Lite_utillity.getTimeStamp(r_bean.getExpires());

            if (today > expiry_date) {
                // Expired
                return true;

            } else {
                // not yet expired
                return false;
            }
        } else {
            return false;
        }
    }
}
