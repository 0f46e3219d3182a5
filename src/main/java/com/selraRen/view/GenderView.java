/*
 * Builds one gender question as a vertical block: the question text, a spacer, and a radio group
 * offering Male and Female, or an empty layout when the question's relevance equation evaluates
 * false. Choosing an option writes the option label and the code "male" or "female" into
 * DataHolder under the question's "sidXgidXqid" key, and also keeps the code in the answer field.
 * SaveAnswers writes that field to the survey database on a background task, so it stores whatever
 * the listener last set.
 */
package com.selraRen.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.selraRen.R;
import com.selraRen.beans.Question_Bean;
import com.selraRen.beans.SubQuestionsBean;
import com.selraRen.constant.DataHolder;
import com.selraRen.database.DatabaseHandler;
import com.selraRen.log.Log;
import com.selraRen.tasks.RelevanceResolver;
import com.selraRen.util.C_Lite_utillity;

import java.util.ArrayList;

public class GenderView extends View {
	
	private Context context;
	/**
	 * The choice made in this view; SaveAnswers writes it.
	 */
	private String answer;
	private SharedPreferences shared;
	/**
	 * One style is shared by every instance and applied to the question text and to both options.
	 */
	private static int GlobalTextStyle = R.style.TextStyle;
	
	public GenderView(Context context) {
		super(context);
		this.context = context;
		// The same preferences file is read again at save time to get the response id under
		// "RESPID".
		shared = this.context.getSharedPreferences("com.selraren", Context.MODE_PRIVATE);
	}
	
	public LinearLayout getView(final Question_Bean ques){
		LinearLayout Qlayout = new LinearLayout(context);
		String relevance = ques.getRelevance();
		// A null relevance or "1" means the question always shows. An early return leaves the
		// layout with no children and attaches no listener, so the answer field keeps its earlier
		// value.
		if (relevance != null && !relevance.equals("1")) {
			RelevanceResolver resolver = new RelevanceResolver(context,ques, new ArrayList<SubQuestionsBean>(), null);
			boolean res = resolver.ques_solve(relevance);
			Log.e("Relavance eq", relevance + " :: "+ res);
			if (res == false)
				return Qlayout;
		}
		
		Qlayout.setOrientation(LinearLayout.VERTICAL);
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
		
		TextView question = new TextView(context);
		String Str = C_Lite_utillity.ParseQuestionString(ques.getQuestion());
		question.setText(Str);
		question.setTag(ques.getQid());
		question.setTextAppearance(context,GlobalTextStyle);
		
		View view = new View(context);
		float density = this.getResources().getDisplayMetrics().density;
		float spacing = this.getResources().getDimension(R.dimen.quest_spacing);
		// The dimension, which is in pixels, is divided by the display density. For example, 16 px
		// at density 2.0 gives a spacer 8 px tall.
		int spacing_px = (int) (spacing/density);
		ViewGroup.LayoutParams lp1 = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, spacing_px);
		
		RadioGroup rgroup = new RadioGroup(context);
		rgroup.setOrientation(LinearLayout.VERTICAL);
		rgroup.setId(ques.getQid());
		rgroup.setTag(ques.getQid());
		
		final RadioButton optionYes = new RadioButton(context);
		optionYes.setText("  Male  ");
		optionYes.setPadding(0, 10, 0, 10);
		optionYes.setTextAppearance(context,GlobalTextStyle);
		// Id 1 is the value the listener maps to "male".
		optionYes.setId(1);
		
		RadioButton optionNo = new RadioButton(context);
		optionNo.setText("  Female  ");
		optionNo.setPadding(0, 10, 0, 10);
		// 0 is the id the listener maps to "female".
		optionNo.setId(0);
		optionNo.setTextAppearance(context,GlobalTextStyle);
		
		rgroup.addView(optionYes,lp);
		rgroup.addView(optionNo,lp);
		
		rgroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
			
				// The group's id is the question id, so id 1 would find the group itself.
				RadioButton rb = (RadioButton) (checkedId == optionYes.getId() ? optionYes : group.findViewById(checkedId));
				// The stored label keeps its padding spaces, so putRes receives "  Male  " while
				// putSGQ receives "male".
				String radioText = rb.getText().toString();
				
				if (checkedId == 1) {
					answer = "male";
				} else if (checkedId == 0) {
					answer = "female";
				}
				
       			// For example, sid 12, gid 3 and qid 45 give the key "12X3X45".
       			String sgq = ques.getSid()+"X"+ques.getGid()+"X"+ques.getQid();
       			DataHolder.getInstance().putRes(sgq, radioText);
       			DataHolder.getInstance().putSGQ(sgq, answer);

			}
		});
		
		Qlayout.addView(question,lp);
		Qlayout.addView(view, lp1);
		Qlayout.addView(rgroup,lp);

		return Qlayout;
	}
	
	public void SaveAnswers(Question_Bean qb) {
		// Each call starts a new task. Its onPreExecute runs on the calling thread before the
		// insert runs in the background.
		new Async(qb).execute();
	}
	
	private class Async extends AsyncTask<Void, Void, Void> {

		ProgressDialog pd = null;
		DatabaseHandler db = null;
		Question_Bean q_bean;

		public Async(Question_Bean qb) {
			q_bean = qb;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd = new ProgressDialog(context);
			pd.show();
			// The database handler is looked up by the survey id turned into a string.
			db = DatabaseHandler.getinstance(context, "" + q_bean.getSid());
		}

		@Override
		protected Void doInBackground(Void... params) {
			
			// If no response id was stored, an empty string is passed to the insert.
			String resp_id = shared.getString("RESPID", "");
			db.InsertAnswer(q_bean, answer, resp_id);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (pd != null)
				pd.dismiss();
			
			// The toast shows the saved code, for example "female saved ".
			Toast.makeText(context, answer+ " saved ", Toast.LENGTH_SHORT).show();
		}
	}
}
