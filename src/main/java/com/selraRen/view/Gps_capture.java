/*
 * Shows a GPS question whose icon, when tapped, creates a fresh GPSTracker. If the provider is
 * enabled and a location can be obtained, a task polls the tracker and then shows the coordinates
 * and stores them as "{lat,lng}" under the question's "sidXgidXqid" key in DataHolder. Otherwise
 * the tracker's settings alert is shown. getView reads quest_bean, so only an instance built with
 * the two-argument constructor can build the view.
 */
package com.selraRen.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selraRen.R;
import com.selraRen.beans.Question_Bean;
import com.selraRen.constant.DataHolder;
import com.selraRen.gps.GPSTracker;
import com.selraRen.loaders.Lite_Progress;
import com.selraRen.log.Log;
import com.selraRen.util.C_Lite_utillity;

public class Gps_capture extends View {
	
	private GPSTracker gps_tracker;
	private volatile ImageView ic_gps;
	private TextView lat_long;
	private String sgq;
	private Context context;
	Question_Bean quest_bean;
	/**
	 * Holds "_" until the bean constructor replaces it with the survey id.
	 */
	String survey_id = "_";
	SharedPreferences shared;

	public Gps_capture(Context context, Question_Bean bean) {
		super(context);
		this.context = context;
		this.quest_bean = bean;
		this.survey_id = "" + quest_bean.getSid();
		shared = this.context.getSharedPreferences("com.selraren", Context.MODE_PRIVATE);
	}

	public Gps_capture(Context context) {
		super(context);
		this.context = context;
	}

	public View getView(ViewGroup parent){
		View view = LayoutInflater.from(context).inflate(R.layout.gps_view,parent, false);

		// The key is computed here and read later by the task's onPostExecute, so the view must be
		// built before any tap.
		sgq = quest_bean.getSid()+"X"+quest_bean.getGid()+"X"+quest_bean.getQid();
		lat_long = (TextView) view.findViewById(R.id.lat_long);
		ic_gps= (ImageView) view.findViewById(R.id.ic_gps);
		ic_gps.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				try {
					
					// Each tap creates a new tracker, and the task keeps a reference to that one.
					gps_tracker = new GPSTracker(context);
				
					if (gps_tracker.isProviderEnabled() && gps_tracker.canGetLocation()) { 
						new Checkimg_cords(gps_tracker).execute();
					} else
						gps_tracker.showSettingsAlert();
				
				} catch (Exception e) {
					// Any exception thrown while starting the lookup is only logged, and the tap
					// has no other effect.
					Log.e("Site Status >>GPS>> ", e.toString());
				}
			}
		});

		LinearLayout Qlayout = new LinearLayout(context);
		Qlayout.setOrientation(LinearLayout.VERTICAL);
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
		Qlayout.setLayoutParams(lp);

		TextView text = (TextView) view.findViewById(R.id.question_text);
		String Str = C_Lite_utillity.ParseQuestionString(quest_bean.getQuestion());
		text.setText(Str);
		text.setTag("GpsCoordinates");
		
		// The inflated layout is wrapped in a vertical LinearLayout that matches the parent's
		// width.
		Qlayout.addView(view);
		return Qlayout;
	}

	private class Checkimg_cords extends AsyncTask<Void, Void, Void> {

		Lite_Progress pd = null;
		GPSTracker gps;

		Checkimg_cords(GPSTracker gps) {
			this.gps = gps;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd = new Lite_Progress(context);
			pd.setTitle("Getting Location");
			pd.setMessage("searching....");
			// The dialog cannot be cancelled, so the user waits until the polling ends.
			pd.setCancelable(false);
			pd.show();

		}

		@Override
		protected Void doInBackground(Void... params) {
			// The loop runs 31 times (i from 0 to 30), sleeping one second each time, so it waits
			// at most about 31 seconds. It stops early once latitude is non-zero, which means a
			// latitude of exactly 0 always counts as not found.
			for (int i = 0; i <= 30; i++) {
				try {
					Thread.sleep(1000);

				} catch (InterruptedException e) {
				}
				if (gps.getLatitude() != 0) {
					Log.e("Location found", ":" + gps.getLatitude() + " , "+ gps.getLongitude());
					break;
				} else {
					Log.e("Location Not found", ":" + gps.getLatitude());
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			try {
				// Any exception raised while dismissing the dialog is swallowed, so the result is
				// still shown.
				if (pd != null && pd.isShowing())
					pd.dismiss();
			} catch (Exception e) {
			}

			// The latitude is read again here rather than reusing what the loop saw.
			if (gps.getLatitude() == 0) {
				Toast.makeText(context, "Unable to find the Location",
						Toast.LENGTH_SHORT).show();
				lat_long.setText("Unable to find the Location");
			} else {
				double latitude = gps.getLatitude();
				double longitude = gps.getLongitude();
				// For example, latitude 12.5 and longitude 77.25 give "{12.5,77.25}", and the same
				// string goes to both putRes and putSGQ.
				String lat_lng_string = "{" + latitude + "," + longitude + "}";
				DataHolder.getInstance().putRes(sgq, lat_lng_string);
				DataHolder.getInstance().putSGQ(sgq, lat_lng_string);
				
				Log.e("Your Location is", latitude + "\nLong: " + longitude);
				lat_long.setText("Lattitude : " + latitude + "\nLongitude : " + longitude);
			}
		}
	}
}
