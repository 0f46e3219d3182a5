/*
 * Wraps an information text in a vertical LinearLayout holding one TextView tagged PlainText. The
 * text is run through ParseQuestionString, rendered as HTML, and its images are fetched through
 * URLImageParser for the survey id.
 */
package com.selraRen.view;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selraRen.beans.Quest_attributes;
import com.selraRen.parser.URLImageParser;
import com.selraRen.util.C_Lite_utillity;

import java.util.ArrayList;

public class Information extends View {
	private Context context;
	private String information_text;
	private String Sid;

	public Information(Context context) {
		super(context);
		this.context = context;
	}

	public Information(Context context, String information_text, String sid) {
		super(context);
		this.context = context;
		this.information_text = information_text;
		this.Sid = sid;

	}

	/**
	 * A "hidden" attribute of value 1, matched after trimming and ignoring case, returns the empty,
	 * unconfigured layout with no text. A null attribute list shows the text.
	 */
	public View getView(ArrayList<Quest_attributes> q_attib) {
		ViewGroup.LayoutParams lp;
		LinearLayout Qlayout = new LinearLayout(context);
		if (q_attib != null) {
			for (Quest_attributes _attib : q_attib) {
				if (_attib.getAttribute().trim().equalsIgnoreCase("hidden") && _attib.getValue().trim().equals("1")) {
					return Qlayout;
				}
			}
		}

		Qlayout.setOrientation(LinearLayout.VERTICAL);
		// Full width with wrapped height; the same params serve both the layout and the text view
		// added to it.
		lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		Qlayout.setLayoutParams(lp);
		String Str;
		TextView text = new TextView(context);
		// Parsed first, so the HTML conversion works on the processed string.
		Str = C_Lite_utillity.ParseQuestionString(information_text);
		URLImageParser p = new URLImageParser(text, context, Sid);
		Spanned htmlSpan = Html.fromHtml(Str, p, null);
		text.setText(htmlSpan);
		text.setTag("PlainText");
		Qlayout.addView(text, lp);

		return Qlayout;
	}
}
