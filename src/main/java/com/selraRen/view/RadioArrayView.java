/*
 * Builds a single-choice question view. getView puts the HTML question text, one radio button per
 * answer option and an optional free-text "other" field into a vertical layout that the object
 * keeps for its whole life. Options can be left out by array_filter or array_filter_exclude
 * attributes, which test each option code against answers already stored for other questions found
 * by title. Checking a button writes its code and option HTML to DataHolder under the
 * survey-group-question key. After the views are added, an AsyncTask loads saved answers for the
 * keys in tags_map, then re-checks the matching button or refills the text field.
 */
package com.selraRen.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.ArrayMap;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.selraRen.R;
import com.selraRen.beans.AnswersBean;
import com.selraRen.beans.GlobalAnswer_Bean;
import com.selraRen.beans.Quest_attributes;
import com.selraRen.beans.Question_Bean;
import com.selraRen.constant.DataHolder;
import com.selraRen.constant.TAG_Bean;
import com.selraRen.database.DatabaseHandler;
import com.selraRen.log.Log;
import com.selraRen.parser.URLImageParser;
import com.selraRen.util.C_Lite_utillity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RadioArrayView extends _C_Que_view {

	private ArrayList<AnswersBean> ans_list;
 
 
 private RadioGroup rgroup;
 private Context context;

 private SharedPreferences shared;
 private AnswersBean ans_bean;
 private static int GlobalTextStyle = R.style.TextStyle;
 /**
  * Added to the question id and sort order to build each radio button's view id.
  */
 private static final int id_constant = 10000;
 
 float density = getResources().getDisplayMetrics().density;
 /**
  * Converts dp to pixels and rounds to the nearest pixel; at density 1.5, 5dp gives (int)(7.5 +
  * 0.5) = 8.
  */
 int padding_5dp = (int) (5 * density + 0.5f);
 int padding_10dp = (int) (10 * density + 0.5f);
 int padding_20dp = (int) (20 * density + 0.5f);
 int padding_30dp = (int) (30 * density + 0.5f);
 int padding_40dp = (int) (40 * density + 0.5f);
 private ArrayList<Quest_attributes> q_attib;
 private static String answer; 
 /**
  * Keys are the question key and, when there is an "other" field, that key plus "other"; values
  * stay null until Answer_Setter fills them from the database.
  */
 private HashMap<String, String> tags_map;
 private LinearLayout linearLayout;
 private String answered="";
 /**
  * Maps each option code to its parsed option HTML, so the check listener can store the shown text
  * next to the code.
  */
 private ArrayMap<String, String> map =  new ArrayMap<String, String>() ;
 private ArrayList<String> tags_list;

 public RadioArrayView(Context context) {
	super(context);
 
  this.context = context;

  
  
  // Only "RESPID" is read from these preferences; it selects the response whose stored answers are
  // filtered against and restored.
  shared = context.getSharedPreferences("com.selraren",
    Context.MODE_PRIVATE);
  
  linearLayout = new LinearLayout(context);
 }
 
//*****************Over ridden Abstract Methods Start********************************************
 
@Override
boolean validate() {
	 
	return false;
}
 
@Override
boolean next() {
 
	return false;
}

@Override
boolean previous() {
	return false;
}
//*****************Over ridden Abstract Methods End ********************************************
public LinearLayout getView(final Question_Bean ques,
						ArrayList<AnswersBean> ans_lst,
						ArrayList<Quest_attributes> q_attr
							) {
	
		super.getView(ques, q_attr, linearLayout);
		
		
		this.ans_list = ans_lst;
		this.q_attib = q_attr;
		
		// A hidden attribute of value 1 returns the empty layout before any option is built.
		if(q_attib != null){
			for (Quest_attributes _attib : q_attib) {
				String attrb = _attib.getAttribute().trim();
				if (attrb.equalsIgnoreCase("hidden") && _attib.getValue().trim().equals("1")) {
					return linearLayout;
				}
			}
		}
		
		
	 
  
  tags_map = new HashMap<String, String>();
  ViewGroup.LayoutParams  lp = new  ViewGroup.LayoutParams(
    ViewGroup.LayoutParams.MATCH_PARENT,
    ViewGroup.LayoutParams.WRAP_CONTENT);

 

  linearLayout.setOrientation(LinearLayout.VERTICAL);

  // ---------------------------------------- Ques textview start
  // ----------------------------

  TextView question = new TextView(context);
  question.setPadding(padding_5dp, padding_10dp, padding_5dp, padding_20dp);
  String questionHtml = ques.getQuestion();
  questionHtml = C_Lite_utillity.ParseQuestionString(questionHtml);
  question.setTextAppearance(context, GlobalTextStyle);
  // Html.fromHtml uses this image getter for img tags in the question, and it is given the target
  // view and the survey id.
  URLImageParser questionParser = new URLImageParser(question, context ,ques.getSid()+"");
  Spanned htmlSpan = Html.fromHtml(questionHtml, questionParser, null);
  question.setText(htmlSpan);
  question.setTag(ques.getQid());

  // ---------------------------------------- Ques textview End
  // ----------------------------

  
   
  
   RadioGroup.LayoutParams params_rb = new RadioGroup.LayoutParams(
    RadioGroup.LayoutParams.MATCH_PARENT,
    RadioGroup.LayoutParams.WRAP_CONTENT);
  
  
  rgroup = new RadioGroup(context);
  rgroup.setOrientation(RadioGroup.VERTICAL);
  // Answer_Setter looks the group up again through this id to restore a saved choice.
  rgroup.setId(ques.getQid());
  // Builds the survey-group-question key, for example sid 5, gid 2, qid 17 gives "5X2X17"; the
  // "other" field and the listener use the same format.
  String sgq =ques.getSid()+"X"+ques.getGid()+"X"+ques.getQid();
	
		TAG_Bean tag = new TAG_Bean();
		tag.setTag_name(sgq);
		tag.setCount(0);
		// Mandatory "Y" in any letter case becomes 1 and anything else becomes 0.
		tag.setMendatory(ques.getMandatory().equalsIgnoreCase("Y")?1:0);
		rgroup.setTag(tag);
 
   // Only the key matters here; the null value is a placeholder for the database lookup to
   // replace.
   tags_map.put(sgq, null);
  
   
   tags_list = new  ArrayList<String>();
  
   String resp_id = shared.getString("RESPID", "") ;
   
   DatabaseHandler db = null;
   // The database is opened only when attributes exist, so without attributes the filter block
   // below is skipped and every option is shown.
   if(q_attib != null){
	db = DatabaseHandler.getinstance(context, ques.getSid()+"");
	   
   }
   
  
  // The label lets the nested attribute loops skip the current option entirely, so no button is
  // built for it.
  options:
  for (int i = 0; i < ans_list.size(); i++) {

   ans_bean = ans_list.get(i);
   
   // skip options removed by array_filter / array_filter_exclude attributes
   if(q_attib != null && db !=null){
	   for (Quest_attributes _attib : q_attib) {
		   
		   	// Every attribute value is read as one or more question titles separated by ";", but
		   	// only the two filter attribute names act on the result.
		   	String attrb = _attib.getValue();
			if(attrb.contains(";")){
				String[] arr_attrb =   attrb.split(";");
				for (int j = 0; j < arr_attrb.length; j++) {
					String sub_attr = arr_attrb[j];
					
					// A title that matches no question is ignored, so it neither keeps nor drops
					// the option.
					Question_Bean qb =  db.GetQuestionByTittle(sub_attr);
					if(qb != null){

						GlobalAnswer_Bean ans =	db.getAnswerByQid(qb.getQid()+"",resp_id);
						Log.e("ans_bean", ans.toString()+"");
						   // True when this option's code appears in that question's stored
						   // answer, such as code "A2" against "A1, A2".
						   boolean found_match = isExist(ans_bean.getCode()+"",ans.getAnswer());
						   // array_filter keeps an option only if it was chosen in each referenced
						   // question; array_filter_exclude drops it if it was chosen in any of
						   // them.
						   if(_attib.getAttribute().equalsIgnoreCase("array_filter")){
							   if(!found_match){	
							   continue options;
						   }
						 }else if(_attib.getAttribute().equalsIgnoreCase("array_filter_exclude")){
							 if(found_match){
							  	continue options;
							  }
						   
					   }
					   
				  
			     }
			}
				}
				
			
			
			else{
				Question_Bean qb =  db.GetQuestionByTittle(attrb);
				if(qb != null){

				GlobalAnswer_Bean ans =	db.getAnswerByQid(qb.getQid()+"",resp_id);
					 Log.e("ans_bean", ans.toString()+"");
					   boolean found_match = isExist(ans_bean.getCode()+"",ans.getAnswer());
					   if(_attib.getAttribute().equalsIgnoreCase("array_filter")){
						   if(!found_match){	
						   continue options;
					   }
					 }else if(_attib.getAttribute().equalsIgnoreCase("array_filter_exclude")){
						 if(found_match){
						  	continue options;
						  }
					   
				   }
			
				   
				  }   
			}
			  
	   }
	   
	  
   }
  
   
   RadioButton v = new RadioButton(context);
   String optionHtml = ans_bean.getAnswer();
   optionHtml = C_Lite_utillity.ParseQuestionString(optionHtml);
   URLImageParser optionParser = new URLImageParser(v, context, ques.getSid()+"");
   htmlSpan = Html.fromHtml(optionHtml, optionParser,null);
   v.setText(htmlSpan);
   
   if (i % 2 == 0) {
   
    v.setBackgroundColor(Color.parseColor("#e6e6e6"));
   } else {
  
    v.setBackground(null);
   }
    v.setBackground(ContextCompat.getDrawable(context, R.drawable.radio_selector));
    v.setButtonDrawable(R.drawable.radio_select);
   // For example qid 17 and sort order 3 give 17 + 10000 + 3 = 10020.
   v.setId(ans_bean.getQid() + id_constant + ans_bean.getSortorder());
   // The code tag is what the check listener reads and what Answer_Setter searches for when
   // restoring.
   v.setTag(ans_bean.getCode());
   tags_list.add(ans_bean.getCode());
  
   rgroup.addView(v, params_rb);
   
   map.put(ans_bean.getCode(),optionHtml);

  }
  
 
 	// Fires on each selection, including the one Answer_Setter makes when it restores a saved
 	// answer.
 	rgroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

   public void onCheckedChanged(RadioGroup group, int checkedId) {

      RadioButton rb = (RadioButton) group.findViewById(checkedId);
    
	   
	  answer = rb.getTag().toString();
	  
	  String sgq =ques.getSid()+"X"+ques.getGid()+"X"+ques.getQid();
	  
	  // Stores the option HTML as the response and the code as the answer under the same key.
	  DataHolder.getInstance().putRes(sgq,  map.get(answer));
	  DataHolder.getInstance().putSGQ(sgq, answer);
   }

  });
 	
  
  // adding textview and Radio group to Linear Layout
  
  

  linearLayout.addView(question, lp);
  linearLayout.addView(rgroup, lp);

  // adding other unit
  String type = ques.getOther();
  if (type != null && type.equalsIgnoreCase("Y")) {
	   
	  EditText other = new EditText(context);
   // For example qid 17 gives id 17000; the tag, not the id, is how the saved text is found again.
   other.setId((ques.getQid()) * 1000); 
   other.setTag(ques.getSid()+"X"+ques.getGid()+"X"+ques.getQid()+"other"); 
   
   tags_map.put(other.getTag().toString(), null);
   
   TextView other_tv = new TextView(context);
   other_tv.setText("Other");
   linearLayout.addView(other_tv, lp);
   linearLayout.addView(other,lp);

  }
  // Runs only after every view is in linearLayout and tags_map holds all keys, because
  // onPostExecute searches that layout for them.
  new Answer_Setter(ques).execute();
 

  return linearLayout;
 }

 
 /**
  * A comma-separated answer is split with spaces around commas trimmed and matched exactly ("A1 ,
  * A2" contains "A2" but not "a2"); a single answer is compared ignoring case.
  */
 private boolean isExist(String option, String answeredText) {
	
	 boolean result = false;
	 
	 if(answeredText.contains(",")){
		 List<String> items = Arrays.asList(answeredText.split("\\s*,\\s*"));
		  boolean contains = items.contains(option);
		 
		 	if(contains)
		 		result = true; 
	 }else {
		 if(answeredText.equalsIgnoreCase(option))
			 result = true;
	 }
	 
	return result;
}

 
 /**
  * Loads saved answers for the keys in tags_map off the UI thread, then applies them to the views
  * built by getView.
  */
 private class Answer_Setter extends AsyncTask<Void, Void, Void> {
		Question_Bean q_bean;
		DatabaseHandler db = null;

		public Answer_Setter(Question_Bean qb) {

			q_bean = qb;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Gets the database handle on the UI thread before the background step uses it.
			db = DatabaseHandler.getinstance(context, q_bean.getSid() + "");
			
		}

		@Override
		protected Void doInBackground(Void... params) {
			
			String resp_id = shared.getString("RESPID", "");
			if(tags_map != null && tags_map.size() > 0){
			// Replaces tags_map with the map that getAnswerBySGQMap returns for the current
			// response id.
			tags_map = db.getAnswerBySGQMap(tags_map, q_bean.getSid()+"", resp_id);
			
		}
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			if(tags_map != null && tags_map.size() > 0){
			Iterator<Map.Entry<String, String>> it = tags_map.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, String> pair = it.next();

				String tagValue = pair.getValue();
				if (tagValue != null && !tagValue.trim().equalsIgnoreCase("")) {

					// Only the "other" EditText carries a String tag equal to a key; the group's
					// key matches no view tag, so it falls through to the lookup by question id.
					View view = linearLayout.findViewWithTag(pair.getKey());
					if (view != null && view instanceof EditText) {
						((EditText) view).setText(tagValue);

					} else if (view == null) {
						view = linearLayout.findViewById(q_bean.getQid());
						if (view != null && view instanceof RadioGroup) {

							// Checks the button whose tag equals the stored code; a code no longer
							// among the shown options leaves the group unchecked.
							RadioButton rb = (RadioButton) view.findViewWithTag(tagValue);
							if (rb != null) {
								rb.setChecked(true);
							}								
						}
					}
				}
			}
		}

		}

	}
}
