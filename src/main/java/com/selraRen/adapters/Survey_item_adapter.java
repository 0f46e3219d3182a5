/*
 * Binds saved respondent records to cards in a RecyclerView and handles four actions on each card.
 * Tapping the card resumes an unfinished survey, the info icon opens a detail dialog, the delete
 * icon removes the record from the database and the list, and the upload icon sends a completed
 * record. The list, context, current bean and database handle are static fields, so every instance
 * of the adapter shares them, and each click handler overwrites r_bean before reading it. Survey
 * names and attendance in/out times come from one preferences file opened in the constructor. List
 * changes go through deleteItem or refreshlist, which notify the RecyclerView.
 */
package com.selraRen.adapters;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selraRen.R;
import com.selraRen.beans.GlobalAnswer_Bean;
import com.selraRen.beans.Respondents_bean;
import com.selraRen.constant.Constants;
import com.selraRen.database.DatabaseHandler;
import com.selraRen.fragments.Respondent_info_frag;
import com.selraRen.receivers.ConnectionDetector;
import com.selraRen.tasks.UploadTask;
import com.selraRen.ui.LaunchSurveyActivity;
import com.selraRen.ui.UploadAttendanceActivity;
import com.selraRen.util.C_Lite_utillity;

import java.util.ArrayList;

public class Survey_item_adapter extends RecyclerView.Adapter<Survey_item_adapter.DataObjectHolder> {

	/**
	 * Static, so building or refreshing a second adapter replaces the list that every existing
	 * instance reads.
	 */
	private static ArrayList<Respondents_bean> mDataset;
	private static Context context;
	/**
	 * Overwritten from the clicked or bound position before each use, so it holds no stable value
	 * between calls.
	 */
	private static Respondents_bean r_bean;
	private static DatabaseHandler db;
	SharedPreferences shared;
	private static final int FADE_DURATION = 500; // in milliseconds
    private int lastPosition = -1;


	public class DataObjectHolder extends RecyclerView.ViewHolder {

		TextView header;
		TextView resp_id;
		TextView time;
		ImageView status;
		ImageView info;
		ImageView delete;
		ImageView upload;
		LinearLayout container;

		public DataObjectHolder(View itemView) {
			super(itemView);
			container = (LinearLayout) itemView.findViewById(R.id.container);
			header = (TextView) itemView.findViewById(R.id.header_text_inc);
			resp_id = (TextView) itemView.findViewById(R.id.resp_text_inc);
			time = (TextView) itemView.findViewById(R.id.time_text_inc);			
			status = (ImageView) itemView.findViewById(R.id.inc_status_image);
			info = (ImageView) itemView.findViewById(R.id.about_inc_image);
			delete = (ImageView) itemView.findViewById(R.id.delete_inc_image);
			upload = (ImageView) itemView.findViewById(R.id.upload_inc_image);

			itemView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Resuming is refused for completed ("COM") or terminated records, and any
					// other status opens the survey.
					r_bean = mDataset.get(getAdapterPosition());
					if (r_bean.getStatus().equals("COM")) {
						Toast.makeText(context, "It is already Completed",
								Toast.LENGTH_SHORT).show();
					} else if (r_bean.getStatus().equals("TERMINATED")) {
						Toast.makeText(context,
								"It is Terminated. You can't Resume",
								Toast.LENGTH_SHORT).show();
					} else {
						long last_in = shared.getLong("IN", 0), last_out = shared
								.getLong("OUT", 0);
				
						// When attendance is required, a survey may start only if an IN time is
						// today and no OUT time is today. For example, IN today with OUT yesterday
						// passes, and IN yesterday fails the first check. A missing time reads as
						// 0.
						if (shared.getBoolean(Constants.ATTENDENCE_IS_MUST,
								false)) {

							if (!C_Lite_utillity.IsToday(last_in)) {
		
								Toast.makeText(context,
										"Attendance is must before taking a survey.",
										Toast.LENGTH_SHORT).show();
								return;
							} else if (C_Lite_utillity.IsToday(last_out)) {
						
								Toast.makeText(context,
										"You can not take survey after attendance out.",
										Toast.LENGTH_SHORT).show();
								return;
							}
						}
				
						Intent intent = new Intent(context,
								LaunchSurveyActivity.class);
						intent.putExtra("SURVEY_OPTION", "11");
						// The bean itself travels as the SURVEY_ID extra, which putExtra accepts
						// only because it is Serializable or Parcelable.
						intent.putExtra("SURVEY_ID", r_bean);
						context.startActivity(intent);
					}

				}
			});

			delete.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// A second tap while the row is being removed has no position any more.
					if (getAdapterPosition() == RecyclerView.NO_POSITION)
						return;
					r_bean = mDataset.get(getAdapterPosition());
					db = DatabaseHandler.getinstance(context, r_bean.getS_id());
					// The database delete runs in the background while the row leaves the list at
					// once, so the card disappears before the delete has finished. The position is
					// read again before deleteItem shifts the rows after it.
					new DeletTask(context, db, r_bean).execute();
					deleteItem(getAdapterPosition());
				}
			});

			info.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					r_bean = mDataset.get(getAdapterPosition());
					showInfoDialog(r_bean);
				}
			});

			upload.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					r_bean = mDataset.get(getAdapterPosition());

					// Only completed records are uploaded, and only while a connection is
					// reported.
					if (!r_bean.getStatus().equals("COM")) {
						Toast.makeText(context,
								"Please, Complete it before upload !",
								Toast.LENGTH_SHORT).show();
					} else if (!new ConnectionDetector(context)
							.isConnectingToInternet()) {
						Toast.makeText(context,
								"You are not connected to Internet!",
								Toast.LENGTH_SHORT).show();
					} else {
						// Attendance records go to a separate upload screen keyed by respondent id
						// instead of to UploadTask.
						if (r_bean.getS_id().equals(Constants.ATTENDENCE)) {
							Intent intent = new Intent(context,
									UploadAttendanceActivity.class);
							Bundle bundle = new Bundle();
							bundle.putString("resp_id", r_bean.getResp_id());
							intent.putExtras(bundle);
							context.startActivity(intent);

						} else {
							// Kept in a final local because other clicks or binds may reassign the
							// static r_bean before the upload finishes.
							final Respondents_bean up_bean = r_bean;
							UploadTask up_task = new UploadTask(context,r_bean,true,new UploadTask.Callback() {

								@Override
								public boolean success() {
									// The uploaded respondent's row is looked up when the callback runs;
									// the holder may show another row by then, or none.
									int position = mDataset.indexOf(up_bean);
									// indexOf gives -1 if the record has already left the list,
									// for example after refreshlist, and then nothing is removed.
									if (position >= 0)
										deleteItem(position);
									notifyDataSetChanged();
									Toast.makeText(context, "Successfully , uploaded !!!", Toast.LENGTH_SHORT).show();
									return false;
								}

								@Override
								public void failure(String reason) {
									Toast.makeText(context, "Oops, Failed!!!", Toast.LENGTH_SHORT).show();
								}
							});
							
							up_task.execute();
						}
					}
				}
			});

		}
	}

	/**
	 * [deleteItem , is for INCOMPLETE-SURVEY]
	 * 
	 * @param index
	 */
	public void deleteItem(int index) {
		// index must be a valid list position. notifyItemRemoved lets the RecyclerView animate
		// just that row and renumber the rows after it.
		mDataset.remove(index);
		notifyItemRemoved(index);

	}

	/**
	 * [refreshlist , replaces the whole data set]
	 */
	public void refreshlist(ArrayList<Respondents_bean> Dataset) {
		// The caller's list object is kept by reference, so changes the caller makes later appear
		// after the next notify.
		mDataset = Dataset;
		notifyDataSetChanged();
	}

	/**
	 *private class for delete operation
	 *
	 */
	private class DeletTask extends AsyncTask<Void, Void, Void> {

		DatabaseHandler db;
		Context context;
		Respondents_bean g_bean;
		ProgressDialog pd = null;

		public DeletTask(Context ctx, DatabaseHandler d_b, Respondents_bean bean) {
			this.db = d_b;
			this.context = ctx;
			this.g_bean = bean;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Shown on the UI thread before doInBackground starts and dismissed in onPostExecute
			// after the delete returns.
			pd = new ProgressDialog(context);
			pd.setTitle("Delete");
			pd.setMessage("deleting..");
			pd.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Deletes by survey id and respondent id together.
			db.Delete_Respondent(g_bean.getS_id(), g_bean.getResp_id());
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (pd != null) {
				pd.dismiss();
			}

		}

	}

	public Survey_item_adapter(ArrayList<Respondents_bean> myDataset, Context ctx) {
		mDataset = myDataset;
		context = ctx;
		// This preferences file holds the IN/OUT attendance times
		// and survey names keyed by survey id.
		shared = context.getSharedPreferences("com.selraren",
				Context.MODE_PRIVATE);
	}

	
	private void setScaleAnimation(View view) {
       // Grows the card from zero to full size around its centre over FADE_DURATION, which is 500
       // ms.
       ScaleAnimation anim = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
       anim.setDuration(FADE_DURATION);
       view.startAnimation(anim);
	}

	
	 private void setFadeAnimation(View view) {
		 AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
	     anim.setDuration(FADE_DURATION);
	     view.startAnimation(anim);
	 }  
	 
	 
	 private void setAnimation(View viewToAnimate, int position)
	    {
	        // Only positions beyond the furthest one already animated start an animation, so
	        // scrolling back up does not replay it.
	        if (position > lastPosition)
	        {
	            Animation animation = AnimationUtils.loadAnimation(context, (position > lastPosition) ? R.anim.up_from_bottom : R.anim.down_from_top);
	            viewToAnimate.startAnimation(animation);
	            lastPosition = position;
	        }
	    }
	 
	/**
	 * 
	 * @param r_b [r_bean]
	 */
	private void showInfoDialog(Respondents_bean r_b) {
		// Requires the adapter's context to be a FragmentActivity; any other context throws
		// ClassCastException here.
		FragmentManager fm = ((FragmentActivity) context)
				.getSupportFragmentManager();
		Respondent_info_frag info_dialog = Respondent_info_frag.newInstance(context,r_b);
		info_dialog.show(fm, "Respondent Info");
	}

	
	@Override
	public DataObjectHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(
				R.layout.incomp_survey_card, parent, false);
		return new DataObjectHolder(view);

	}

	
	@Override
	public void onBindViewHolder(DataObjectHolder holder, int position) {
		r_bean = mDataset.get(position);
		// Survey names are stored under the survey id as key, and an unknown id gives an empty
		// header.
		String survey_name = shared.getString("" + r_bean.getS_id(), null);

		// The whole concatenation is the else branch: a name "Census" with id 5 gives "Census\n(
		// ID :5 )".
		String header_string = (survey_name == null) ? "" : survey_name + "\n"
				+ "( ID :" + r_bean.getS_id() + " )";

		holder.header.setText(header_string);
		holder.resp_id.setText("R.ID : " + r_bean.getResp_id());
		holder.time.setText(C_Lite_utillity.getDateCurrentTimeZone(
				r_bean.getStart_time()).toString());

		// Here a null status is checked and the match ignores case, so "com" also shows the green
		// flag.
		if (r_bean.getStatus() != null && r_bean.getStatus().equalsIgnoreCase("COM")) {
			holder.status.setImageResource(R.drawable.ic_greenflag);
		} else {
			holder.status.setImageResource(R.drawable.ic_redflag);
		}
		// Runs on every bind, so recycled cards animate again while scrolling.
		setScaleAnimation(holder.container);

	}

	/**
	 * 
	 * @param dataObj
	 * @param index
	 */
	public void addItem(GlobalAnswer_Bean dataObj, int index) {
		notifyItemInserted(index);
	}

	@Override
	public int getItemCount() {

		// A null list from the constructor or from refreshlist counts as empty.
		return ((mDataset == null) ? 0 : mDataset.size());
	}

}
