/*
 * Provides an invisible placeholder view for a question, whose view id is the question id and
 * whose tag is the question type.
 */
package com.selraRen.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import com.selraRen.beans.Question_Bean;
import com.selraRen.database.DatabaseHandler;

import java.math.BigDecimal;
import java.util.HashMap;

public class Hid_Or_equation extends View {
	private Context context;
	private static SharedPreferences shared;
	private Question_Bean q_bean;
	private DatabaseHandler db = null;
	private HashMap<String, String> quests_map;
	private BigDecimal result = null;
	private static String Equation = null;
private String answered;
	public Hid_Or_equation(Context context) {
		super(context);
		this.context = context;
		shared = context.getSharedPreferences("com.selraren", Context.MODE_PRIVATE);
	}

	public Hid_Or_equation(Context context, Question_Bean q_bean) {
		super(context);
		this.context = context;
		this.q_bean = q_bean;
		// Equation is static, so it holds the question text of the most recently built instance,
		// shared by every instance.
		Equation = q_bean.getQuestion();
	}

	/**
	 * Needs the two-argument constructor, because it reads q_bean.
	 */
	public View getView() {
		View v = new View(context);
		v.setId(q_bean.getQid());
		v.setTag(q_bean.getType());
		v.setVisibility(View.INVISIBLE);
		return v;
	}
}
