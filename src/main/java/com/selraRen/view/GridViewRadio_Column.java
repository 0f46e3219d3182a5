/*
 * Builds an array question as a grid. A fixed TableLayout on the left holds the subquestion
 * labels, and a scrollable TableLayout holds header rows of answer labels plus one horizontal
 * RadioGroup per subquestion. Attributes can hide the whole question, set how often the header
 * repeats, or drop subquestions by another question's saved answer; the help equation can drop
 * answer columns. getHeader sets shown_ans_list and new_width, which the rows built after it use,
 * so a header must be built before any row. A choice is stored in DataHolder under
 * "sidXgidXqid_subtitle", and Answer_Setter then loads saved answers for those keys and checks the
 * matching buttons.
 */
package com.selraRen.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.text.Html;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.selraRen.R;
import com.selraRen.beans.AnswersBean;
import com.selraRen.beans.GlobalAnswer_Bean;
import com.selraRen.beans.Quest_attributes;
import com.selraRen.beans.Question_Bean;
import com.selraRen.beans.SubQuestionsBean;
import com.selraRen.constant.DataHolder;
import com.selraRen.constant.TAG_Bean;
import com.selraRen.database.DatabaseHandler;
import com.selraRen.log.Log;
import com.selraRen.parser.URLImageParser;
import com.selraRen.tasks.RelevanceResolver;
import com.selraRen.util.C_Lite_utillity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GridViewRadio_Column extends View {

	/**
	 * Each header and each row add one cell here, which keeps the left column in step with the
	 * scrollable rows.
	 */
	private TableLayout fixedColumn;
	private SharedPreferences shared;
	private RadioGroup group;
	private RadioButton option;
	private Context context;
	/**
	 * Maps each built row's SGQ key to null until Answer_Setter fills in the saved answer codes
	 * from the database.
	 */
	private HashMap<String, String> tags_map;
	private ArrayList<AnswersBean> ans_list;
	/** The answers whose columns the last header shows; each row gets a button for these only. */
	private ArrayList<AnswersBean> shown_ans_list;
	/**
	 * Maps each row's SGQ key to its RadioGroup, so saved answers can be checked after loading.
	 */
	private HashMap<String,RadioGroup> group_map;
	int screenWidth;
	/**
	 * Set by getHeader to 20% of the screen width and used as each radio button's width, so
	 * buttons line up under the header cells.
	 */
	int new_width;
	private AnswersBean ans_bean;
	float density = this.getResources().getDisplayMetrics().density;
	/**
	 * Converts dp to pixels, rounding to nearest. At density 1.5, 3 * 1.5 + 0.5 = 5.0, which gives
	 * 5 px.
	 */
	int padding_3dp = (int) (3 * density + 0.5f);
	int padding_5dp = (int) (5 * density + 0.5f);
	int padding_7dp = (int) (7 * density + 0.5f);
	int padding_10dp = (int) (10 * density + 0.5f);
	int padding_20dp = (int) (20 * density + 0.5f);
	int padding_30dp = (int) (30 * density + 0.5f);

	public GridViewRadio_Column(Context context) {
		super(context);
		this.context = context;
		screenWidth = this.getResources().getDisplayMetrics().widthPixels;
		shared = this.context.getSharedPreferences("com.selraren", Context.MODE_PRIVATE);
	}

	public View getView(ViewGroup parent, Question_Bean ques,ArrayList<SubQuestionsBean> sub_lst, ArrayList<AnswersBean> ans_lst,ArrayList<Quest_attributes> q_attib) {
		
		//check attributes for hidden
		if(q_attib!=null){
			// A "hidden" attribute of value 1 yields an empty layout, and nothing else is built.
			for(Quest_attributes _attib : q_attib){
				// The attribute name is trimmed and compared ignoring case, and the value must be
				// exactly "1" after trimming.
				if(_attib.getAttribute().trim().equalsIgnoreCase("hidden") && _attib.getValue().trim().equals("1")){
					return new LinearLayout(context);
				}
			}
		}
		
		View view = LayoutInflater.from(context).inflate(R.layout.gridview_v2, parent,false);
		tags_map = new HashMap<String, String>();
		ans_list = ans_lst;
		group_map = new HashMap<String,RadioGroup>();
		fixedColumn = (TableLayout) view.findViewById(R.id.fixed_column);
		TableLayout scrollablePart = (TableLayout) view.findViewById(R.id.scrollable_part);
		
		// Setting Question
		TextView tv_question = (TextView) view.findViewById(R.id.question_text);
		String Str = C_Lite_utillity.ParseQuestionString(ques.getQuestion());
		URLImageParser imageParser = new URLImageParser(tv_question, context, ques.getSid() + "");
		Spanned htmlSpan = Html.fromHtml(Str, imageParser, null);
		tv_question.setText(htmlSpan);

		HashMap<String, String> answers_map = new HashMap<String, String>();
		String help = ques.getHelp();
		// A null, empty or "1" help field leaves answers_map empty, so every answer column is
		// shown.
		if (help != null && !help.equals("1") && !help.trim().equals("")) {
			RelevanceResolver resolver = new RelevanceResolver(context, ques, sub_lst,null);
			answers_map = resolver.solve_with_answers(help);
			Log.e("About eq", help + " :: " + answers_map);
		}
		LinearLayout hdr_holder = getHeader(ques,answers_map);
		scrollablePart.addView(hdr_holder);
		String resp_id = shared.getString("RESPID", "");
		// The header repeats every 7 rows unless repeat_headings gives a parseable number; an
		// unparseable value keeps 7, and 0 repeats no header.
		int repeat = 7;
		DatabaseHandler db = null;
		if (q_attib != null) {
			// The handler is fetched only when attributes exist, which is the only case in which
			// the filter loop below runs and uses it.
			db = DatabaseHandler.getinstance(context, "" + ques.getSid());
			for (Quest_attributes _attib : q_attib) {
				if (_attib.getAttribute().trim().equalsIgnoreCase("repeat_headings")) {
					try {
						repeat = Integer.parseInt(_attib.getValue());
					} catch (Exception e) {
					}
				}

			}
		}

		rows:
		for (int i = 0; i < sub_lst.size(); i++) {
			SubQuestionsBean sub = sub_lst.get(i);

			// apply array_filter / array_filter_exclude attributes
			if (q_attib != null) {
				for (Quest_attributes _attib : q_attib) {

					// Every attribute value is looked up as a question title. Only an attribute
					// named array_filter or array_filter_exclude whose value names a question can
					// skip the row.
					Question_Bean qb = db.GetQuestionByTittle(_attib.getValue());
					if (qb != null) {
						GlobalAnswer_Bean ans_bean = db.getAnswerByQid(qb.getQid() + "", resp_id);
						Log.e("ans_bean", ans_bean.toString());
						// For example, sub title "SQ002" and a saved answer "SQ001, SQ002" are
						// split on commas, and the title is found. array_filter then keeps the row
						// and array_filter_exclude skips it.
						boolean exist = isExist(sub.getTitle() + "",ans_bean.getAnswer());
						if (_attib.getAttribute().equalsIgnoreCase("array_filter")) {
							if (exist == false) {
								// Jumping to the next subquestion skips the relevance check and
								// the row building below.
								continue rows;
							}
						} else if (_attib.getAttribute().equalsIgnoreCase("array_filter_exclude")) {
							if (exist == true) {
								continue rows;
							}
						}

					}
				}

			}
			
			

			String relevance = sub.getRelevance();
			if (relevance != null && !relevance.equals("1")) {
				RelevanceResolver resolver = new RelevanceResolver(context,ques, sub_lst, null);
				boolean res = resolver.ques_solve(relevance);
				Log.e("Relavance eq", relevance + " :: " + res);
				if (res == false)
					continue;
			}		
			
			// i counts every subquestion, including ones skipped above. With repeat 7, headers go
			// before indexes 7, 14 and so on, and index 0 gets none because the first header was
			// already added.
			if(repeat > 0 && i >= repeat && i % repeat == 0){
				LinearLayout hdr_holder1 = getHeader(ques,answers_map);
				scrollablePart.addView(hdr_holder1);
			}
			String Strr = C_Lite_utillity.ParseQuestionString(sub.getQuestion());
    		// The label takes 30% of the screen width.
    		TextView fixedView = makeTableRowWithText(Strr,30, 0,0);
    		fixedView.setBackgroundColor(Color.LTGRAY);
    		fixedView.setGravity(Gravity.CENTER);
    		fixedView.setBackgroundResource(R.drawable.button_normal);
    		fixedColumn.addView(fixedView);
    		fixedView.setPadding(0, padding_7dp, 0, padding_7dp);
    		URLImageParser fixedImageParser = new URLImageParser(fixedView, context, ques.getSid() + "");
    		htmlSpan = Html.fromHtml(Strr, fixedImageParser, null);
            fixedView.setText(htmlSpan);
    		// Before layout, getWidth and getHeight return 0, which as a measure spec means
    		// unspecified. The label's natural wrapped height is therefore measured and used as
    		// the row height.
    		fixedView.measure(fixedView.getWidth(), fixedView.getHeight());
    		fixedColumn.measure(fixedColumn.getWidth(), fixedColumn.getHeight());
    		
    		TableRow row = new TableRow(context);
    		row.setGravity(Gravity.CENTER);
    		int height = fixedView.getMeasuredHeight();
    		// For example, "12X3X45_SQ001".
    		String SGQ = ques.getSid()+"X"+ques.getGid()+"X"+ques.getQid()+"_"+sub.getTitle();
    		TableRow.LayoutParams param = new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,height);
    		
    		// Shading alternates by index in sub_lst, so skipped subquestions still affect which
    		// rows are gray.
    		if (i % 2 == 0) {
                row.setBackgroundColor(Color.parseColor("#e6e6e6"));
            } else {
                row.setBackground(null);
            }
    		
    		// The row gets buttons only for the columns kept by the most recent getHeader call,
    		// each one as tall as the label.
    		row.addView(makeTableRowWithText(SGQ, shown_ans_list,20, height), param);
    		scrollablePart.addView(row, param);
		}
		
		// Runs after every row has registered its key in tags_map.
		new Answer_Setter(ques).execute();
		return view;
	}

	/**
	 * When the saved answer contains commas, it is split with surrounding spaces removed and must
	 * match exactly, including case. A single answer is compared ignoring case. Answered must not
	 * be null.
	 */
	private boolean isExist(String option, String Answered) {
		boolean result;
		if (Answered.contains(",")) {
			List<String> items = Arrays.asList(Answered.split("\\s*,\\s*"));
			result = items.contains(option);
		} else {
			result = Answered.equalsIgnoreCase(option);
		}
		return result;
	}
	
	/**
	 * Rebuilds shown_ans_list on every call. A column is left out only when answers_map has its
	 * key (title + "_" + code, for example "Q5_A2") with an empty or null value, and a missing key
	 * keeps the column. A spacer as tall as the header is also added to fixedColumn so the left
	 * column stays aligned.
	 */
	private LinearLayout getHeader(Question_Bean ques,HashMap<String, String> answers_map) {

		TableRow.LayoutParams wrapWrapTableRowParams = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
		TableRow hdrs = new TableRow(context);
		shown_ans_list = new ArrayList<AnswersBean>();
		String pre_sgq = ques.getTitle() + "_";
		for (int i = 0; i < ans_list.size(); i++) {
			ans_bean = ans_list.get(i);
			String code = pre_sgq + ans_bean.getCode();
			if (answers_map.containsKey(code)) {
				String eq_ans = answers_map.get(code);
				if (eq_ans == null || eq_ans.equals(""))
					continue;
			}
			shown_ans_list.add(ans_bean);
			String Str1 = C_Lite_utillity.ParseQuestionString(ans_bean.getAnswer());
			TextView header = makeTableRowWithText(Str1, 20, 0,0);
			// For example, a 1080 px screen gives 216 px columns.
			new_width = screenWidth * 20 / 100;
			header.setWidth(new_width);
			hdrs.addView(header, wrapWrapTableRowParams);
			URLImageParser imageParser = new URLImageParser(header, context, ques.getSid() + "");
			Spanned htmlSpan = Html.fromHtml(Str1, imageParser, null);
			header.setText(htmlSpan);
		}
		LinearLayout hdr_holder = new LinearLayout(context);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
		hdr_holder.setLayoutParams(params);
		hdr_holder.setOrientation(LinearLayout.HORIZONTAL);
		hdr_holder.setBackgroundColor(Color.YELLOW);
		hdr_holder.addView(hdrs);
		hdr_holder.measure(hdr_holder.getWidth(),hdr_holder.getHeight());
		// The height passed here is replaced just below by the unscaled measured height of the
		// header.
		TextView fixedView = makeTableRowWithText("        ", 30,(int) (hdr_holder.getMeasuredHeight() * density + 0.5f),1);
		fixedView.setBackgroundColor(Color.LTGRAY);
		// The cast holds because the header == 1 branch sets LinearLayout.LayoutParams.
		LinearLayout.LayoutParams text_params = (LinearLayout.LayoutParams) fixedView.getLayoutParams();
		text_params.height = hdr_holder.getMeasuredHeight();
		fixedView.setLayoutParams(text_params);
		fixedView.setBackgroundColor(Color.YELLOW);
		fixedColumn.addView(fixedView);
		return hdr_holder;
	}
	
	//to insert in linearlayout
	public TextView makeTableRowWithText(String text,int widthInPercentOfScreenWidth, int fixedHeightInPixels,int header) {
		TextView recyclableTextView = new TextView(context);
		recyclableTextView.setText(text);
		recyclableTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
		recyclableTextView.setTextColor(Color.BLACK);
		if (header == 1) {
			recyclableTextView.setLayoutParams(new LinearLayout.LayoutParams(screenWidth * widthInPercentOfScreenWidth/ 100,fixedHeightInPixels));
		} else {
			recyclableTextView.setLayoutParams(new LinearLayout.LayoutParams(screenWidth * widthInPercentOfScreenWidth/ 100,ViewGroup.LayoutParams.WRAP_CONTENT));
			recyclableTextView.setPadding(padding_3dp, padding_10dp, padding_3dp,padding_10dp);
			// A TableLayout makes its children as wide as itself, so the width is kept as a maximum
			// too: a longer label wraps (and is measured wrapped) instead of widening the column.
			recyclableTextView.setMaxWidth(screenWidth * widthInPercentOfScreenWidth / 100);
		}
		return recyclableTextView;
	}

	public RadioGroup makeTableRowWithText(final String SGQ,ArrayList<AnswersBean> ans_lst,int widthInPercentOfScreenWidth,int fixedHeightInPixels) {
		RadioGroup.LayoutParams params_rb = new RadioGroup.LayoutParams(new_width, fixedHeightInPixels);
		group = new RadioGroup(context);
		group.setOrientation(LinearLayout.HORIZONTAL);
		TAG_Bean tag = new TAG_Bean();
		tag.setTag_name(SGQ);
		tag.setCount(0);
		tag.setMendatory(1);
		group.setTag(tag);
		group.setId((int) (System.currentTimeMillis() / 99));
		// A null entry registers the key so Answer_Setter asks the database for its saved answer.
		tags_map.put(SGQ, null);
		group_map.put(SGQ, group);

		for (AnswersBean opt : ans_lst) {
			option = new RadioButton(context);
			// The answer code is the tag: the listener stores it, and Answer_Setter finds the
			// button by it.
			option.setTag(opt.getCode() + "");
			// For example, sort order 2 gives id 1002.
			option.setId(opt.getSortorder() + 1000);
			option.setPadding(padding_10dp, 0, 0, 0);
			option.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
			group.addView(option, params_rb);
		}
		group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				RadioButton rb = (RadioButton) group.findViewById(checkedId);
				String text = (String) rb.getTag();
				// Both putRes and putSGQ receive the answer code, not the label.
				DataHolder.getInstance().putRes(SGQ, text);
				DataHolder.getInstance().putSGQ(SGQ, text);
			}
		});
		return group;
	}
	
	private class Answer_Setter extends AsyncTask<Void, Void, Void> {

		DatabaseHandler db = null;
		Question_Bean q_bean;

		public Answer_Setter(Question_Bean qb) {
			q_bean = qb;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The handler is fetched on the UI thread before the background lookup runs.
			db = DatabaseHandler.getinstance(context, "" + q_bean.getSid());
		}

		@Override
		protected Void doInBackground(Void... params) {

			String resp_id = shared.getString("RESPID", "");
			if (tags_map != null && tags_map.size() > 0)
				tags_map = db.getAnswerBySGQMap(tags_map, q_bean.getSid() + "",resp_id);

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			// to set saved values
			if (tags_map != null && tags_map.size() > 0) {
				// Each entry's key was put in both maps by the row builder, so group_map has a
				// group for it.
				Set<Map.Entry<String, String>> keyset = tags_map.entrySet();
				for (Map.Entry<String, String> set : keyset) {
					String tagValue = set.getValue();
					RadioGroup radio_group = group_map.get(set.getKey());
					// Checking a button fires the group listener, so restored answers are also
					// written back to DataHolder. An answer whose column the equation now leaves
					// out has no button and stays unset.
					if (tagValue != null && !tagValue.trim().equalsIgnoreCase("") && radio_group.findViewWithTag(tagValue) != null)
						((RadioButton) radio_group.findViewWithTag(set.getValue())).setChecked(true);
				}
			}
		}
	}
}
