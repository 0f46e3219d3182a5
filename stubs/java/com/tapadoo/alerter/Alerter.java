// Stand-in for the Alerter library (com.tapadoo.alerter): shows the message as a TextView laid on
// top of the activity's decor view, removed again after the duration.
package com.tapadoo.alerter;

import android.app.Activity;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class Alerter {

	private final Activity activity;
	private CharSequence text;
	private int backgroundColor = Color.DKGRAY;
	private long duration = 3000;

	private Alerter(Activity activity) {
		this.activity = activity;
	}

	public static Alerter create(Activity activity) {
		return new Alerter(activity);
	}

	public Alerter setText(CharSequence text) {
		this.text = text;
		return this;
	}

	public Alerter setBackgroundColorRes(int colorRes) {
		backgroundColor = ContextCompat.getColor(activity, colorRes);
		return this;
	}

	public Alerter setDuration(long duration) {
		this.duration = duration;
		return this;
	}

	public void show() {
		final ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
		final TextView view = new TextView(activity);
		view.setText(text);
		view.setTextColor(Color.WHITE);
		view.setBackgroundColor(backgroundColor);
		int pad = (int) (16 * activity.getResources().getDisplayMetrics().density);
		view.setPadding(pad, pad, pad, pad);
		// Added with no title, icon or slide-in and slide-out animation, unlike the library's
		// banner.
		decor.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
		view.postDelayed(new Runnable() {
			@Override
			public void run() {
				decor.removeView(view);
			}
		}, duration);
	}
}
