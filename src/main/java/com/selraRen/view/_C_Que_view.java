package com.selraRen.view;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.selraRen.beans.Quest_attributes;
import com.selraRen.beans.Question_Bean;

import java.util.ArrayList;

/**
 * Base of the question views that answer validate, next and previous.
 */
public abstract class _C_Que_view extends View {

	public _C_Que_view(Context context) {
		super(context);
	}

	/**
	 * Common start of a subclass's getView; the layout may still be null here.
	 */
	public LinearLayout getView(Question_Bean ques, ArrayList<Quest_attributes> q_attib, LinearLayout layout) {
		return layout;
	}

	abstract boolean validate();

	abstract boolean next();

	abstract boolean previous();
}
