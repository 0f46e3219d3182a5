/*
 * Builds a survey grid where each row is a sub-question and each column is a checkbox option, and
 * records the ticked boxes in DataHolder. getView splits the sub-questions into rows and columns
 * and draws the option labels as a header. For each visible sub-question it then adds a label to
 * the fixed column and a row of checkboxes, repeating the header every few rows. Each checkbox tag
 * is registered in tags_map and options_map as the rows are built. Answer_Setter then reads stored
 * answers for those tags in the background and ticks the matching boxes, and a single listener
 * writes each change and keeps option 99 exclusive.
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.selraRen.R;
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

public class GridView_CheckV2 extends _C_Que_view {
	private Context context;
	int screenWidth;
	private TableLayout scrollablePart;
	private TableLayout fixedColumn;
	/**
	 * headers are the row sub-questions, those with a scale_id other than 1, shown in the fixed
	 * column; options are the column sub-questions, and each row gets one checkbox per option.
	 */
	private ArrayList<SubQuestionsBean> headers, options;
	private CheckBox option;
	/**
	 * Dip-to-pixel values rounded to the nearest pixel: with density 2.75, 3dp gives (int)(8.25 +
	 * 0.5) = 8 px and 10dp gives (int)(27.5 + 0.5) = 28 px.
	 */
	float density = getResources().getDisplayMetrics().density;
	int padding_3dp = (int) (3 * density + 0.5f);
	int padding_5dp = (int) (5 * density + 0.5f);
	int padding_7dp = (int) (7 * density + 0.5f);
	int padding_10dp = (int) (10 * density + 0.5f);
	int padding_20dp = (int) (20 * density + 0.5f);
	int padding_30dp = (int) (30 * density + 0.5f);
	private SharedPreferences shared;
	/**
	 * Holds only the TextView made by the latest makeTableRowWithText call; each call creates a
	 * new one.
	 */
	private TextView recyclableTextView;
	/**
	 * Maps each row key (SGQ) to the tags of its checkboxes, so the listener can reach every box
	 * in the row that was clicked.
	 */
	private HashMap<String, ArrayList<String>> options_map;
	/**
	 * Keys are checkbox tags; values start as null and, after Answer_Setter runs, hold the stored
	 * answer for each tag, where a non-blank value means checked.
	 */
	private HashMap<String, String> tags_map;
	/**
	 * Width of each option column, 20% of the screen, set by getHeader and reused for every
	 * checkbox cell; on a 1080 px screen it is 216 px.
	 */
	int new_width;

	public GridView_CheckV2(Context context) {
		super(context);
		this.context = context;
		screenWidth = getResources().getDisplayMetrics().widthPixels;
		// The respondent id stored under RESPID here decides whose answers the array filters and
		// Answer_Setter read.
		shared = context.getSharedPreferences("com.selraren", Context.MODE_PRIVATE);
		tags_map = new HashMap<String, String>();
	}

	public View getView(ViewGroup parent, Question_Bean ques, ArrayList<SubQuestionsBean> sub_list,
			ArrayList<Quest_attributes> q_attib) {
		// A "hidden" attribute of value 1, matched after trimming and ignoring case, yields an
		// empty layout with no grid.
		super.getView(ques, q_attib, null);
		if (q_attib != null) {
			for (Quest_attributes _attib : q_attib) {
				if (_attib.getAttribute().trim().equalsIgnoreCase("hidden") && _attib.getValue().trim().equals("1")) {
					return new LinearLayout(context);
				}
			}
		}
		View view = LayoutInflater.from(context).inflate(R.layout.gridview_check_v2, parent,
				false);
		// Rebuilt on every call, so a second getView starts from empty lists and an empty map.
		headers = new ArrayList<SubQuestionsBean>();
		options = new ArrayList<SubQuestionsBean>();
		options_map = new HashMap<String, ArrayList<String>>();
		for (int i = 0; i < sub_list.size(); i++) {
			// A scale_id of "1" marks a column option; every other sub-question becomes a row.
			if (sub_list.get(i).getScale_id().equalsIgnoreCase("1")) {
				options.add(sub_list.get(i));
			} else {
				headers.add(sub_list.get(i));
			}
		}
		// Reset here so Answer_Setter only looks up the tags of rows built by this call.
		tags_map = new HashMap<String, String>();
		fixedColumn = (TableLayout) view.findViewById(R.id.fixed_column);
		scrollablePart = (TableLayout) view.findViewById(R.id.scrollable_part);

		TextView tv_question = (TextView) view.findViewById(R.id.question_text);
		new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
		String Str = C_Lite_utillity.ParseQuestionString(ques.getQuestion());

		URLImageParser p = new URLImageParser(tv_question, context, "" + ques.getSid());
		Spanned htmlSpan = Html.fromHtml(Str, p, null);
		tv_question.setText(htmlSpan);
		// The first header must be built before any checkbox row, because getHeader sets
		// new_width, which every checkbox cell uses.
		LinearLayout hdr_holder = getHeader(ques);
		scrollablePart.addView(hdr_holder);
		// Empty when no respondent id is stored.
		String resp_id = shared.getString("RESPID", "");
		// Defaults to 7 when repeat_headings is absent. A non-numeric value is skipped and keeps
		// the previous value, so the last parsable one wins. 0 (or less) repeats no heading.
		int repeat = 7;
		DatabaseHandler db = null;
		if (q_attib != null) {
			db = DatabaseHandler.getinstance(context, ques.getSid() + "");
			for (Quest_attributes _attib : q_attib) {
				if (_attib.getAttribute().trim().equalsIgnoreCase("repeat_headings")) {
					try {
						repeat = Integer.parseInt(_attib.getValue());
					} catch (Exception ex) {
						continue;
					}
				}
			}
		}
		// Counts only the rows actually shown; rows dropped by a filter or by relevance do not
		// advance it, so headings repeat per visible row.
		int count = 0;
		  // The rows label lets a failed filter inside the attribute loop skip straight to the
		  // next sub-question.
		  rows:  for (int i = 0; i < headers.size(); i++) {

			SubQuestionsBean sub = headers.get(i);
			if (q_attib != null) {
				for (Quest_attributes _attib : q_attib) {
					// array_filter keeps the row only if its title appears in the answer to the
					// question named by the attribute value, and array_filter_exclude drops it in
					// that case. When no question has that title the row is kept. The name is
					// matched ignoring case but, unlike hidden, without trimming.
					if (_attib.getAttribute().equalsIgnoreCase("array_filter")) {
						Question_Bean qb = db.GetQuestionByTittle(_attib.getValue());
						if (qb != null) {
							GlobalAnswer_Bean ans_bean = db.getAnswerByQid(qb.getQid() + "", resp_id);
							Log.e("ans_bean", "" + ans_bean.toString());
							if (!isExist(sub.getTitle() + "", ans_bean.getAnswer())) {
								continue rows;
							}
						}
					} else if (_attib.getAttribute().equalsIgnoreCase("array_filter_exclude")) {
						Question_Bean qb = db.GetQuestionByTittle(_attib.getValue());
						if (qb != null) {
							GlobalAnswer_Bean ans_bean = db.getAnswerByQid(qb.getQid() + "", resp_id);
							Log.e("ans_bean", "" + ans_bean.toString());
							if (isExist(sub.getTitle() + "", ans_bean.getAnswer())) {
								continue rows;
							}
						}
					}
				}
			}
			// A null, blank or "1" relevance always shows the row; any other expression is
			// evaluated by RelevanceResolver, and a false result drops the row.
			String relevance = sub.getRelevance();
			if (relevance != null) {
				if (!relevance.equals("1") && (!relevance.trim().equals(""))) {
					boolean res = new RelevanceResolver(context, ques, null, null).ques_solve(relevance);
					Log.e("Relavance eq", relevance + " :: " + res);
					if (!res) {
						continue;
					}
				}
			}

			// repeat the option headings every "repeat" rows
			if (repeat > 0 && count >= repeat) {

				// With repeat 7, counts 7, 14 and so on pass, so a new header goes above the 8th,
				// 15th and later visible rows; the first rows are covered by the header added
				// before the loop.
				if (count % repeat == 0) {
					hdr_holder = getHeader(ques);
					scrollablePart.addView(hdr_holder);
				}
			}
			count++;
			// Row key: the survey, group and question ids joined by X, then the row title; sid
			// 123, gid 4, qid 56 and title SQ001 give 123X4X56SQ001.
			String SGQ = ques.getSid() + "X" + ques.getGid() + "X" + ques.getQid() + ""
					+ headers.get(i).getTitle();
			// The empty list must exist before the row is built, because makeTableRowWithText
			// appends each checkbox tag to it.
			options_map.put(SGQ, new ArrayList<String>());
			String Strr = C_Lite_utillity.ParseQuestionString(headers.get(i).getQuestion());
			Strr = new RelevanceResolver(context, ques).getSImplePiping(Strr);
			// The label is 30% of the screen wide and wraps within that width.
			TextView fixedView = makeTableRowWithText(Strr, 30, 0, 0);

			fixedView.setBackgroundColor(Color.LTGRAY);
			fixedView.setGravity(Gravity.CENTER);
			// Stripes follow the index in headers, not the visible count, so a filtered-out row
			// can leave two shaded or two plain rows next to each other.
			if (i % 2 == 0) {
				fixedView.setBackgroundColor(Color.LTGRAY);
			} else {
				fixedView.setBackground(null);
			}
			fixedColumn.addView(fixedView);
			fixedView.setPadding(0, padding_7dp, 0, padding_7dp);
			 p = new URLImageParser(fixedView, context, "" + ques.getSid());
			htmlSpan = Html.fromHtml(Strr, p, null);
			fixedView.setText(htmlSpan);
			 // getWidth() and getHeight() are still 0 before layout, and 0 as a measure spec means
			 // unspecified, so the label is measured at its natural wrapped size.
			 fixedView.measure(fixedView.getWidth(), fixedView.getHeight());
			 fixedColumn.measure(fixedColumn.getWidth(), fixedColumn.getHeight());
			 
			TableRow row = new TableRow(context);
			row.setGravity(Gravity.CENTER);
			int height = fixedView.getMeasuredHeight();
			// The checkbox row gets the label's measured height so that it lines up with its label
			// in the fixed column; it replaces the TableRow created just above.
			row = makeTableRowWithText(SGQ, options, 20, height);
			scrollablePart.addView(row);
		}

		// Started only after every row exists, so tags_map already holds every checkbox tag to
		// look up.
		new Answer_Setter(ques).execute();
		return view;
	}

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

	/**
	 * Restores saved answers: the database lookup runs off the UI thread, and the checkboxes are
	 * updated on it afterwards.
	 */
	private class Answer_Setter extends AsyncTask<Void, Void, Void> {
		private Question_Bean q_bean;
		DatabaseHandler db = null;

		public Answer_Setter(Question_Bean qb) {
			q_bean = qb;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// onPreExecute runs on the calling thread before doInBackground, so the handle is
			// ready for the lookup.
			db = DatabaseHandler.getinstance(context, q_bean.getSid() + "");
		}

		@Override
		protected Void doInBackground(Void... params) {
			String resp_id = shared.getString("RESPID", "");
			if ((tags_map != null) && (tags_map.size() > 0)) {
				// The returned map replaces tags_map; its values are this respondent's stored
				// answers, keyed by tag.
				tags_map = db.getAnswerBySGQMap(tags_map, q_bean.getSid() + "", resp_id);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if ((tags_map != null) && (tags_map.size() > 0)) {
				Set<Map.Entry<String, String>> keyset = tags_map.entrySet();
				for (Map.Entry<String, String> set : keyset) {
					String tagValue = set.getValue();
					if (tagValue != null) {
						if (!tagValue.trim().equalsIgnoreCase("")) {
							CheckBox cb = (CheckBox) scrollablePart.findViewWithTag(set.getKey());
							// setChecked fires the row listener, so a restored box also writes "1"
							// to DataHolder and raises the row count; for option 99 it also
							// disables the other boxes.
							cb.setChecked(true);
						}
					}
				}
			}
		}

	}

	/**
	 * Builds one header row of option labels for the scrollable part and adds a blank cell of the
	 * same height to the fixed column so the two columns stay aligned. Each call adds a cell, so
	 * the returned header must always be added too.
	 */
	private LinearLayout getHeader(Question_Bean ques) {
		SubQuestionsBean sub_bean;
		TextView header;

		TableRow.LayoutParams wrapWrapTableRowParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
				TableRow.LayoutParams.WRAP_CONTENT);
		String Str1;
		TableRow hdrs = new TableRow(context);
		for (int i = 0; i < options.size(); i++) {
			sub_bean = options.get(i);
			Str1 = C_Lite_utillity.ParseQuestionString(sub_bean.getQuestion());
			header = makeTableRowWithText(Str1, 20, 0, 0);
			// Each option label is 20% of the screen wide, the same width the checkbox cells use.
			new_width = screenWidth * 20 / 100;
			header.setWidth(new_width);
			hdrs.addView(header, wrapWrapTableRowParams);
			URLImageParser p = new URLImageParser(header, context, "" + ques.getSid());
			Spanned htmlSpan = Html.fromHtml(Str1, p, null);
			header.setText(htmlSpan);

		}
		LinearLayout hdr_holder = new LinearLayout(context);
		LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		hdr_holder.setLayoutParams(params2);
		hdr_holder.setOrientation(LinearLayout.HORIZONTAL);
		hdr_holder.setBackgroundColor(Color.YELLOW);
		hdr_holder.addView(hdrs);
		hdr_holder.measure(hdr_holder.getWidth(), hdr_holder.getHeight());
		// blank cell in the fixed column matching the header height
		TextView fixedView = makeTableRowWithText("        ", 30,
				(int) (hdr_holder.getMeasuredHeight() * density + 0.5f), 1);
		LinearLayout.LayoutParams text_params = (LinearLayout.LayoutParams) fixedView.getLayoutParams();
		// The layout height becomes the header's raw measured height, replacing the density-scaled
		// value passed above, so the blank cell exactly matches the header row.
		text_params.height = hdr_holder.getMeasuredHeight();
		fixedView.setLayoutParams(text_params);

		fixedView.setBackgroundColor(Color.parseColor("#e6e6e6"));

		fixedColumn.addView(fixedView);
		return hdr_holder;
	}

	/**
	 * Makes a 10sp black label whose width is the given percentage of the screen; 30% of 1080 px
	 * is 324 px. With header 1 the height is fixed at the given pixels and no padding is set;
	 * otherwise the height wraps the text.
	 */
	public TextView makeTableRowWithText(String text, int widthInPercentOfScreenWidth, int fixedHeightInPixels,
			int header) {
		recyclableTextView = new TextView(context);
		recyclableTextView.setText(text);
		recyclableTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
		recyclableTextView.setTextColor(Color.BLACK);
		if (header == 1) {
			recyclableTextView.setLayoutParams(new LinearLayout.LayoutParams(screenWidth * widthInPercentOfScreenWidth / 100,
					fixedHeightInPixels));
		} else {
			recyclableTextView.setLayoutParams(new LinearLayout.LayoutParams(screenWidth * widthInPercentOfScreenWidth / 100,
					LinearLayout.LayoutParams.WRAP_CONTENT));
			recyclableTextView.setPadding(padding_3dp, padding_10dp, padding_3dp, padding_10dp);
			// A TableLayout makes its children as wide as itself, so the width is kept as a maximum
			// too: a longer label wraps (and is measured wrapped) instead of widening the column.
			recyclableTextView.setMaxWidth(screenWidth * widthInPercentOfScreenWidth / 100);
		}
		return recyclableTextView;
	}

	/**
	 * Builds one row for the key SGQ with one checkbox per option, each new_width wide and
	 * fixedHeightInPixels tall. The row's TAG_Bean counts how many of its boxes are checked,
	 * starting at 0.
	 */
	public TableRow makeTableRowWithText(String SGQ, ArrayList<SubQuestionsBean> ans_lst,
			int widthInPercentOfScreenWidth, int fixedHeightInPixels) {
		TableRow.LayoutParams param = new TableRow.LayoutParams(new_width, fixedHeightInPixels);
		final TableRow row = new TableRow(context);
		row.setId(97654);
		TAG_Bean tag = new TAG_Bean();
		tag.setTag_name("GRID_CHECK");
		tag.setCount(0);
		row.setTag(tag);

		String TAG;
		for (final SubQuestionsBean sub_bean : ans_lst) {
			option = new CheckBox(context);
			// The tag is the row key, an underscore and the option title, such as
			// 123X4X56SQ001_A1; the same string is the key in DataHolder, tags_map and
			// options_map.
			TAG = SGQ + "_" + sub_bean.getTitle();
			option.setTag(TAG);
			option.setText(sub_bean.getQuestion());
			// Text size 0 hides the option label inside the cell, since the header row already
			// shows it.
			option.setTextSize(0);
			ArrayList<String> options_list = options_map.get(SGQ);
			options_list.add(TAG);
			options_map.put(SGQ, options_list);
			option.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					String sgq = buttonView.getTag().toString();
					String code = sub_bean.getTitle();
					ArrayList<String> options = options_map.get(SGQ);
					// option "99" is exclusive: checking it clears and disables the rest of the row
					if (code.equals("99")) {
						// The loop covers every box in the row, including the 99 box itself, which
						// the endsWith check leaves checked and enabled.
						for (String coded : options) {
							CheckBox cb = (CheckBox) (scrollablePart.findViewWithTag(coded));
							if (isChecked) {
								Log.e("Taged with", "" + cb.getTag().toString());
								if (!(cb.getTag().toString().endsWith("99"))) {
									// Unchecking a checked box fires its own listener, which
									// writes an empty answer and lowers the row count.
									cb.setChecked(false);
									cb.setEnabled(false);
								}
							} else {
								// Unchecking 99 re-enables every box in the row without checking
								// any.
								cb.setEnabled(true);
							}
						}
					}
					// A checked box stores "1" under its tag and an unchecked one stores an empty
					// string, in both DataHolder maps.
					if (isChecked) {
						DataHolder.getInstance().putRes(sgq, "1");
						DataHolder.getInstance().putSGQ(sgq, "1");
						TAG_Bean tag = (TAG_Bean) row.getTag();
						tag.setCount(tag.getCount() + 1);
						row.setTag(tag);
					} else {
						DataHolder.getInstance().putRes(sgq, "");
						DataHolder.getInstance().putSGQ(sgq, "");
						TAG_Bean tag = (TAG_Bean) row.getTag();
						tag.setCount(tag.getCount() - 1);
						row.setTag(tag);
					}
					options_map.put(SGQ, options);
				}
			});
			// Registered with a null value so that Answer_Setter looks up a stored answer for this
			// tag.
			tags_map.put(TAG, null);
			row.addView(option, param);
		}

		return row;
	}

	/**
	 * Tells whether a code is in an answer. A comma list is split, dropping spaces around the
	 * commas, and matched exactly, so "A1, A3" contains A3 but not a3; a single value is compared
	 * ignoring case, so "a3" matches A3.
	 */
	private boolean isExist(String option, String Answered) {
		boolean result = false;
		if (Answered.contains(",")) {
			List<String> items = Arrays.asList(Answered.split("\\s*,\\s*"));
			result = items.contains(option);
		} else {
			result = Answered.equalsIgnoreCase(option);
		}
		return result;
	}
}
