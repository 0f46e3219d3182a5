/*
 * Shows an image split into parts and toggles each part between a pressed and a released look when
 * tapped. getView inflates the layout, makes this object the click listener of three parts and
 * gives each a released tag. onClick then flips the tapped part's tag and background together, so
 * the tag always records its current state.
 */
package com.selraRen.view;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selraRen.R;
import com.selraRen.log.Log;

public class ImagePartSelector extends View implements View.OnClickListener {
	private Context context;
	private String information_text;
	private TextView definitionView;
	private ImageView part_1, part_3, part_4;
	/**
	 * ARGB colours: fully transparent for released and semi-transparent black for pressed.
	 */
	String default_color = "#00000000";
	String pressed_color = "#99000000";

	public ImagePartSelector(Context context) {
		super(context);
		this.context = context;
	}

	public ImagePartSelector(Context context, String information_text) {
		super(context);
		this.context = context;
		this.information_text = information_text;
	}

	public View getView(ViewGroup parent) {
		View information_view = LayoutInflater.from(context).inflate(R.layout.image_play, parent, false);
		part_1 = (ImageView) information_view.findViewById(R.id.part_1);
		part_3 = (ImageView) information_view.findViewById(R.id.part_3);
		part_4 = (ImageView) information_view.findViewById(R.id.part_4);
		part_1.setOnClickListener(this);
		part_3.setOnClickListener(this);
		part_4.setOnClickListener(this);
		// These starting tags mark every part as released; onClick depends on them, because it
		// ignores a view with no tag.
		part_1.setTag("10");
		part_3.setTag("30");
		part_4.setTag("40");
		definitionView = (TextView) information_view.findViewById(R.id.header);
		definitionView.setTag("iamge_part_select");
		return information_view;
	}

	@Override
	public void onClick(View v) {
		// tags toggle between "<n>0" (released) and "<n>1" (pressed)
		if (v.getTag() != null) {
			// The view id picks the part and its tag picks the direction: for part_3, tag 30 turns
			// dark and becomes 31, and any other tag turns clear and becomes 30.
			int id = v.getId();
			switch (id) {
			case R.id.part_1:
				if (v.getTag().toString().equalsIgnoreCase("10")) {
					v.setBackgroundColor(Color.parseColor(pressed_color));
					v.setTag("11");
					Log.e("setting color", "setting color : " + v.getTag());
				} else {
					Log.e("setting color", "setting default color : " + v.getTag());
					v.setBackgroundColor(Color.parseColor(default_color));
					v.setTag("10");
				}
				break;
			case R.id.part_3:
				if (v.getTag().toString().equalsIgnoreCase("30")) {
					v.setBackgroundColor(Color.parseColor(pressed_color));
					v.setTag("31");
					Log.e("setting color", "setting color : " + v.getTag());
				} else {
					Log.e("setting color", "setting default color : " + v.getTag());
					v.setBackgroundColor(Color.parseColor(default_color));
					v.setTag("30");
				}
				break;
			case R.id.part_4:
				if (v.getTag().toString().equalsIgnoreCase("40")) {
					v.setBackgroundColor(Color.parseColor(pressed_color));
					v.setTag("41");
					Log.e("setting color", "setting color : " + v.getTag());
				} else {
					Log.e("setting color", "setting default color : " + v.getTag());
					v.setBackgroundColor(Color.parseColor(default_color));
					v.setTag("40");
				}
				break;
			default:
				break;
			}
		}

	}
}
