/*
 * Inflates the respondent information layout and fills its text view with the given HTML, tagging
 * the view info_respondent.
 */
package com.selraRen.view;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selraRen.R;
import com.selraRen.parser.URLImageParser;

public class InfoRespondent extends View {
	private Context context;
	private String information_text;
	private TextView definitionView;
	String sid;
	public InfoRespondent(Context context) {
		super(context);
		this.context = context;
	}

	public InfoRespondent(Context context, String information_text, String sid) {
		super(context);
		this.context = context;
		this.information_text = information_text;
		this.sid = sid;
	}

	public View getView(ViewGroup parent) {
		View information_view = LayoutInflater.from(context).inflate(R.layout.respondent_info_view, parent, false);
		definitionView = (TextView) information_view.findViewById(R.id.text);
		// Html.fromHtml passes each img source to this parser as its image getter, and the parser
		// is given the survey id.
		URLImageParser p = new URLImageParser(definitionView, context, "" + sid);
		Spanned htmlSpan = Html.fromHtml(information_text, p, null);
		definitionView.setText(information_text);
		// The spanned HTML replaces the raw string set on the line before.
		definitionView.setText(htmlSpan);
		definitionView.setTag("info_respondent");
		return information_view;
	}
}
