/*
 * Builds a yes/no/uncertain question as a vertical layout: the question text rendered from HTML, a
 * spacer, and a RadioGroup of three options. The group's id is the question's qid, and each
 * option's id is its answer code (Yes 1, No 0, Uncertain 2), so the checked id identifies the
 * chosen answer.
 */
package com.selraRen.view;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.selraRen.R;
import com.selraRen.beans.Question_Bean;
import com.selraRen.parser.URLImageParser;
import com.selraRen.util.C_Lite_utillity;

public class YesNoView extends View {

	/**
	 * Text style shared by the question and all three options.
	 */
	private static int GlobalTextStyle = R.style.TextStyle;
	private Context context;


	public YesNoView(Context context) {
		super(context);
		this.context = context;
	}

	public LinearLayout getView(Question_Bean ques) {

		LinearLayout linearLayout = new LinearLayout(context);
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		linearLayout.setOrientation(LinearLayout.VERTICAL);

		// Question View-- Started
		TextView question = new TextView(context);

		String Str = C_Lite_utillity.ParseQuestionString(ques.getQuestion());

		// URLImageParser is passed as the Html image getter, so image tags in the question are
		// resolved through it, with the sid passed as a string.
		URLImageParser p = new URLImageParser(question, context, ques.getSid()
				+ "");
		Spanned htmlSpan = Html.fromHtml(Str, p, null);
		question.setText(htmlSpan);

		// Tagging the question with its qid links it to the RadioGroup, which uses the same value
		// as its id.
		question.setTag(ques.getQid());
		question.setTextAppearance(context, GlobalTextStyle);

		// Spacer between the question and the options
		View view = new View(context);
		// Divides the spacing dimension in pixels by the screen density and uses the result as a
		// pixel height; for example, 48 px at density 3.0 gives 16.
		int space_t = (int) (this.getResources().getDimension(R.dimen.quest_spacing) / this
				.getResources().getDisplayMetrics().density);
		LayoutParams lp1 = new LayoutParams(LayoutParams.MATCH_PARENT, space_t);

		// Radio Group View-- Started
		RadioGroup rgroup = new RadioGroup(context);
		rgroup.setOrientation(LinearLayout.VERTICAL);
		rgroup.setId(ques.getQid());

		
		// Radio Option 1-- Started
		RadioButton optionYes = new RadioButton(context);
		optionYes.setText("  Yes  ");
		optionYes.setTextAppearance(context, GlobalTextStyle);
		optionYes.setId(1);

		// Radio Option 2-- Started
		RadioButton optionNo = new RadioButton(context);
		optionNo.setText("  No  ");
		optionNo.setId(0);
		optionNo.setTextAppearance(context, GlobalTextStyle);

		// Radio Option 3-- Started
				RadioButton optionUncertain = new RadioButton(context);
				optionUncertain.setText("  Uncertain  ");
				optionUncertain.setId(2);
				optionUncertain.setTextAppearance(context, GlobalTextStyle);

		
		
		
		rgroup.addView(optionYes, lp);
		rgroup.addView(optionNo, lp);
		rgroup.addView(optionUncertain, lp);
		linearLayout.addView(question, lp);
		linearLayout.addView(view, lp1);


		linearLayout.addView(rgroup, lp);

		return linearLayout;
	}
}
