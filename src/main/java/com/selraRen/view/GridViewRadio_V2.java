/*
 * Builds a survey grid question in which each sub-question is one row holding a radio button per
 * answer option, with a fixed left column of row labels beside a scrollable table headed by the
 * answer texts. getView drops rows excluded by array_filter or array_filter_exclude attributes,
 * checked against earlier answers in the database, and rows whose relevance expression is false.
 * It repeats the heading row and creates one RadioGroup per row, registered under its SGQ key in
 * tags_map and group_map. Answer_Setter then loads saved answers for those keys off the UI thread
 * and checks the matching buttons. Each selection is checked against em_validation_q expressions
 * before it is stored in DataHolder.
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
import android.widget.Toast;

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
import com.selraRen.parser.Expression;
import com.selraRen.parser.URLImageParser;
import com.selraRen.tasks.RelevanceResolver;
import com.selraRen.util.C_Lite_utillity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;

public class GridViewRadio_V2 extends _C_Que_view {
	private Question_Bean ques;
	private RadioGroup group;
	private RadioButton option;
	private TableLayout fixedColumn;
	private Context context;
	int screenWidth;
	private SharedPreferences shared;
	/**
	 * tags_map holds each row's SGQ key and its answer code: null until loaded or chosen, "" after
	 * a rejected choice. title_map holds question title + "_" + sub-question title and the chosen
	 * code, which is substituted into validation expressions.
	 */
	private HashMap<String, String> tags_map, title_map;
	/**
	 * Lets Answer_Setter find a row's RadioGroup from the SGQ key returned with a saved answer.
	 */
	private HashMap<String, RadioGroup> group_map;
	private ArrayList<Quest_attributes> q_attib;
	/**
	 * Instance initialisers run after super(context), so getResources() is usable here. Each dp
	 * value is rounded to pixels; at density 2.0, padding_10dp = (int)(20.5) = 20.
	 */
	float density = getResources().getDisplayMetrics().density;
	int padding_3dp = (int) (3 * density + 0.5f);
	int padding_5dp = (int) (5 * density + 0.5f);
	int padding_7dp = (int) (7 * density + 0.5f);
	int padding_10dp = (int) (10 * density + 0.5f);
	int padding_20dp = (int) (20 * density + 0.5f);
	int padding_30dp = (int) (30 * density + 0.5f);
	private ArrayList<AnswersBean> ans_list;
	private AnswersBean ans_bean;
	/**
	 * Set by getHeader to 20% of the screen width and used as each radio button's width, so a
	 * header must be built before any radio row.
	 */
	int new_width;

	public GridViewRadio_V2(Context context) {
		super(context);
		this.context = context;
		screenWidth = getResources().getDisplayMetrics().widthPixels;
		// The "RESPID" entry in these preferences identifies the response whose stored answers are
		// read.
		shared = context.getSharedPreferences("com.selraren", Context.MODE_PRIVATE);
	}

	public View getView(ViewGroup _parent, Question_Bean ques, ArrayList<SubQuestionsBean> sub_lst,
			ArrayList<AnswersBean> ans_lst, ArrayList<Quest_attributes> q_attib) {
		super.getView(ques, q_attib, null);
		this.ques = ques;
		this.q_attib = q_attib;
		// A "hidden" attribute of value 1 returns an empty layout, so no groups are built and no
		// saved answers are loaded.
		if (q_attib != null) {
			for (Quest_attributes _attib : q_attib)
				if (_attib.getAttribute().trim().equalsIgnoreCase("hidden") && _attib.getValue().trim().equals("1"))
					return new LinearLayout(context);
		}
		View view = LayoutInflater.from(context).inflate(R.layout.gridview_v2, _parent, false);
		tags_map = new HashMap<String, String>();
		title_map = new HashMap<String, String>();
		ans_list = ans_lst;
		group_map = new HashMap<String, RadioGroup>();
		fixedColumn = (TableLayout) view.findViewById(R.id.fixed_column);
		TableLayout scrollablePart = (TableLayout) view.findViewById(R.id.scrollable_part);
		TextView tv_question = (TextView) view.findViewById(R.id.question_text);
		String Str = C_Lite_utillity.ParseQuestionString(ques.getQuestion());
		URLImageParser p = new URLImageParser(tv_question, context, "" + ques.getSid());
		Spanned htmlSpan = Html.fromHtml(Str, p, null);
		tv_question.setText(htmlSpan);

		// Besides returning the heading row, getHeader adds a spacer cell to fixedColumn, keeping
		// the label column aligned with the scrollable part; it also sets new_width before the
		// rows need it.
		LinearLayout hdr_holder = getHeader(ques);
		scrollablePart.addView(hdr_holder);

		String resp_id = shared.getString("RESPID", "");
		// A heading row is repeated after every `repeat` displayed rows. The default is 7;
		// "repeat_headings" overrides it, 0 repeats none, and a non-numeric value keeps 7.
		int repeat = 7;
		// db is only fetched when attributes exist, and the filter attributes that use it are only
		// read in that same case.
		DatabaseHandler db = null;
		if (q_attib != null) {
			db = DatabaseHandler.getinstance(context, "" + ques.getSid());
			for (Quest_attributes _attib : q_attib) {
				if (_attib.getAttribute().trim().equalsIgnoreCase("repeat_headings")) {
					try {
						repeat = Integer.parseInt(_attib.getValue());
					} catch (Exception e) {
						// keep the default when the value is not a number
					}
				}
			}
		}
		int count = 0;
		// Labelled so a filter attribute found in the inner loop can skip the whole sub-question.
		subLoop: for (int i = 0; i < sub_lst.size(); i++) {
			SubQuestionsBean sub = sub_lst.get(i);
			if (q_attib != null) {
				for (Quest_attributes _attib : q_attib) {

					// Include filter: the row stays only if its title is among the referenced
					// question's answers. With the answer "A1, A3", row A3 stays and row A2 is
					// skipped.
					if (_attib.getAttribute().equalsIgnoreCase("array_filter")) {
						Question_Bean qb = db.GetQuestionByTittle(_attib.getValue());
						if (qb != null) {
							GlobalAnswer_Bean ans_bean = db.getAnswerByQid("" + qb.getQid(), resp_id);
							Log.e("ans_bean", "" + ans_bean.toString());
							if (!isExist("" + sub.getTitle(), ans_bean.getAnswer()))// for INCLUDE
								continue subLoop;
						}
					} else if (_attib.getAttribute().equalsIgnoreCase("array_filter_exclude")) {
						Question_Bean qb = db.GetQuestionByTittle(_attib.getValue());
						if (qb != null) {// for EXCUDE
							GlobalAnswer_Bean ans_bean = db.getAnswerByQid("" + qb.getQid(), resp_id);
							Log.e("ans_bean", "" + ans_bean.toString());
							if (isExist("" + sub.getTitle(), ans_bean.getAnswer()))
								continue subLoop;
						}
					}
				}
			}
			String relevance = sub.getRelevance();

			// A null, blank or "1" relevance shows the row without evaluating anything.
			if (relevance != null && !relevance.equals("1") && !relevance.trim().equals("")) {
				RelevanceResolver resolver = new RelevanceResolver(context, ques, sub_lst, null);

				boolean res = resolver.ques_solve(relevance);
				Log.e("Relavance eq", relevance + " :: " + res);
				if (!res)
					continue;

			}
			// count counts displayed rows only. With repeat 7, count 0 fails count >= repeat
			// because the first header already exists; count 7 and count 14 add headers before the
			// 8th and 15th rows.
			if (repeat > 0 && count >= repeat && count % repeat == 0) {
				hdr_holder = getHeader(ques);
				scrollablePart.addView(hdr_holder);
			}
			count++;

			// GRID_COL
			String Strr = C_Lite_utillity.ParseQuestionString(sub.getQuestion());
			// Replaces piped references in the label text before it is shown.
			Strr = new RelevanceResolver(context, ques).getSImplePiping(Strr);

			TextView fixedView = makeTableRowWithText(Strr, 30, 0, 0);
			fixedView.setBackgroundColor(Color.LTGRAY);
			fixedView.setGravity(Gravity.CENTER);
			fixedView.setBackgroundResource(R.drawable.button_normal);
			fixedColumn.addView(fixedView);
			fixedView.setPadding(0, padding_7dp, 0, padding_7dp);

			p = new URLImageParser(fixedView, context, "" + ques.getSid());
			htmlSpan = Html.fromHtml(Strr, p, null);
			fixedView.setText(htmlSpan);

			// The label's measured height becomes the radio row's height, so label and options
			// line up across the two tables.
			fixedView.measure(fixedView.getWidth(), fixedView.getHeight());
			fixedColumn.measure(fixedColumn.getWidth(), fixedColumn.getHeight());

			// grid_row

			TableRow row = new TableRow(context);
			row.setGravity(Gravity.CENTER);

			int height = fixedView.getMeasuredHeight();

			// Key such as 123X4X56_SQ001 (survey, group, question, sub-question), used for
			// DataHolder, tags_map and the database lookup. Title gives, for example, Q1_SQ001,
			// the name used in validation expressions.
			String SGQ = ques.getSid() + "X" + ques.getGid() + "X" + ques.getQid() + "_" + sub.getTitle();
			String Title = ques.getTitle() + "_" + sub.getTitle();
			TableRow.LayoutParams param = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, height);

			// Shading follows the index in the full sub-question list, not the count of displayed
			// rows.
			if (i % 2 == 0)
				row.setBackgroundColor(Color.parseColor("#e6e6e6"));
			else
				row.setBackground(null);

			row.addView(makeTableRowWithText(SGQ, Title, ans_list, height), param);
			scrollablePart.addView(row, param);
		}

		// Started only after the loop, so tags_map already holds every displayed row's key.
		new Answer_Setter(ques).execute();
		return view;
	}

	/**
	 * A comma list is split with spaces around commas trimmed, and matched case-sensitively: "A1 ,
	 * A3" contains "A3". A single value is compared ignoring case.
	 */
	private boolean isExist(String option, String Answered) {
		if (Answered.contains(",")) {
			List<String> items = Arrays.asList(Answered.split("\\s*,\\s*"));
			return items.contains(option);
		} else {
			return Answered.equalsIgnoreCase(option);
		}
	}

	private LinearLayout getHeader(Question_Bean ques) {
		TableRow.LayoutParams wrapWrapTableRowParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
				TableRow.LayoutParams.WRAP_CONTENT);
		TableRow hdrs = new TableRow(this.context);
		TextView fixedView, header;
		for (int i = 0; i < ans_list.size(); i++) {
			ans_bean = ans_list.get(i);

			String Str1 = C_Lite_utillity.ParseQuestionString(ans_bean.getAnswer());
			header = makeTableRowWithText(Str1, 20, 0, 0);
			// With a 1080-pixel screen, each answer column is 1080 * 20 / 100 = 216 pixels wide.
			new_width = (screenWidth * 20 / 100);
			header.setWidth(new_width);
			hdrs.addView(header, wrapWrapTableRowParams);

			URLImageParser p = new URLImageParser(header, context, "" + ques.getSid());
			Spanned htmlSpan = Html.fromHtml(Str1, p, null);
			header.setText(htmlSpan);
		}

		LinearLayout hdr_holder = new LinearLayout(this.context);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		hdr_holder.setLayoutParams(params);
		hdr_holder.setOrientation(LinearLayout.HORIZONTAL);
		hdr_holder.setBackgroundColor(Color.YELLOW);
		hdr_holder.addView(hdrs);
		hdr_holder.measure(hdr_holder.getWidth(), hdr_holder.getHeight());

		// Blank cell atop the label column; its height is then set to the heading row's measured
		// height so the first label lines up with the first radio row.
		fixedView = makeTableRowWithText("        ", 30, (int) (hdr_holder.getMeasuredHeight() * density + 0.5f), 1);
		fixedView.setBackgroundColor(Color.LTGRAY);
		LinearLayout.LayoutParams text_params = (LinearLayout.LayoutParams) fixedView.getLayoutParams();
		text_params.height = hdr_holder.getMeasuredHeight();
		fixedView.setLayoutParams(text_params);
		fixedView.setBackgroundColor(Color.YELLOW);
		fixedColumn.addView(fixedView);
		return hdr_holder;
	}

	/**
	 * With header == 1 the cell gets the given fixed height and no padding; otherwise it wraps its
	 * content and gets vertical padding.
	 */
	public TextView makeTableRowWithText(String text, int widthInPercentOfScreenWidth, int fixedHeightInPixels,
			int header) {
		TextView recyclableTextView = new TextView(this.context);
		recyclableTextView.setText(text);
		recyclableTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
		recyclableTextView.setTextColor(Color.BLACK);
		/** Creating a LinearLayout.LayoutParams object for the width of screen. */
		if (header == 1) {
			recyclableTextView.setLayoutParams(new LinearLayout.LayoutParams(
					screenWidth * widthInPercentOfScreenWidth / 100, fixedHeightInPixels));
		} else {
			recyclableTextView.setLayoutParams(new LinearLayout.LayoutParams(
					screenWidth * widthInPercentOfScreenWidth / 100, LinearLayout.LayoutParams.WRAP_CONTENT));
			recyclableTextView.setPadding(padding_3dp, padding_10dp, padding_3dp, padding_10dp);
			// A TableLayout makes its children as wide as itself, so the width is kept as a maximum
			// too: a longer label wraps (and is measured wrapped) instead of widening the column.
			recyclableTextView.setMaxWidth(screenWidth * widthInPercentOfScreenWidth / 100);
		}
		return recyclableTextView;
	}

	/**
	 * Creates one row's RadioGroup with a button per answer, registers it under SGQ in all three
	 * maps, and attaches the listener that validates and stores each selection.
	 */
	public RadioGroup makeTableRowWithText(String SGQ, final String Title, ArrayList<AnswersBean> ans_lst,
			int fixedHeightInPixels) {
		RadioGroup.LayoutParams params_rb = new RadioGroup.LayoutParams(new_width, fixedHeightInPixels);
		group = new RadioGroup(this.context);
		group.setOrientation(LinearLayout.HORIZONTAL);
		TAG_Bean tag = new TAG_Bean();
		tag.setTag_name(SGQ);
		tag.setCount(0);
		tag.setMendatory(1);
		group.setTag(tag);
		// The id comes from the clock divided by 99, so groups created in the same interval can
		// share an id.
		group.setId((int) (System.currentTimeMillis() / 99));
		tags_map.put(SGQ, null);
		title_map.put(Title, null);
		group_map.put(SGQ, group);
		for (AnswersBean opt : ans_lst) {
			option = new RadioButton(this.context);
			// The answer code is stored as the tag; the listener reads it as the answer, and
			// Answer_Setter finds the saved button by it.
			option.setTag("" + opt.getCode());
			option.setId(opt.getSortorder() + 1000);
			option.setPadding(padding_10dp, 0, 0, 0);
			option.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
			group.addView(option, params_rb);
		}
		final String SGQAID = SGQ;
		group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				RadioButton rb = (RadioButton) group.findViewById(checkedId);
				// nothing to store when the selection was cleared
				if (rb == null)
					return;
				String res = (String) rb.getTag();
				title_map.put(Title, res);

				/* This segment checks the validation case of the clicked option */
				boolean valid = true;
				if (q_attib != null) {
					Iterator<Quest_attributes> iterator = q_attib.iterator();
					while (valid && iterator.hasNext()) {
						Quest_attributes _attib = iterator.next();
						if (_attib.getAttribute().trim().equalsIgnoreCase("em_validation_q")) {
							try {
								Log.e("Validation found", "" + _attib.getValue());
								// replaceAll takes a regex, so the "." in ".NAOK" matches any
								// character. Each answered title is then replaced by its code;
								// "Q1_SQ001 != Q1_SQ002" with answers A1 and A2 becomes "A1 !=
								// A2".
								String expression = _attib.getValue().replaceAll(".NAOK", "");
								for (Entry<String, String> answers : title_map.entrySet()) {
									String answered = answers.getValue();
									if (answered != null)
										expression = expression.replaceAll(answers.getKey(), answered);

								}
								// A leading "!" is stripped and the evaluated result flipped
								// afterwards, so "1" becomes "0" and anything else becomes "1".
								boolean revert = false;
								if (expression.startsWith("!")) {
									expression = expression.replaceFirst("!", "");
									revert = true;
								}
								// If evaluation throws, result stays "" and the choice is treated
								// as invalid.
								String result = "";
								try {
									result = new Expression(expression).eval("custom");
								} catch (Exception e) {
									Log.e("Validation exception ", "exception : " + e.getMessage());
								}
								Log.e("Validation resss", "" + revert + " :  " + result);

								if (revert) {
									if (result.equals("1"))
										result = "0";
									else
										result = "1";
								}
								// Rejection removes any stored answer for this row, marks it "" in
								// tags_map and unchecks the group. clearCheck calls this listener
								// again with no button, and that call returns early.
								if (!result.equals("1")) {
									Toast.makeText(context, "Please choose proper answer options",
											Toast.LENGTH_SHORT).show();
									DataHolder.getInstance().removeRes(SGQAID);
									DataHolder.getInstance().removeSGQ(SGQAID);
									tags_map.put(SGQAID, "");
									group.clearCheck();
									title_map.put(Title, null);
									valid = false;
								}
							} catch (Exception e) {
								Log.e("Edit excp", "" + e.getMessage());
							}
						}
					}
				}
				// Only a choice that passed every validation attribute is saved, under the same
				// SGQ key, in both DataHolder stores and in tags_map.
				if (valid) {
					DataHolder.getInstance().putRes(SGQAID, res);
					DataHolder.getInstance().putSGQ(SGQAID, res);
					tags_map.put(SGQAID, res);
				}

			}
		});
		return group;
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
	 * Loads saved answers for every registered row key in the background, then checks the matching
	 * buttons on the UI thread.
	 */
	private class Answer_Setter extends AsyncTask<Void, Void, Void> {
		DatabaseHandler db = null;
		Question_Bean q_bean;

		public Answer_Setter(Question_Bean qb) {
			q_bean = qb;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The database handle is fetched on the UI thread before doInBackground runs.
			db = DatabaseHandler.getinstance(context, "" + q_bean.getSid());

		}

		@Override
		protected Void doInBackground(Void... params) {
			String resp_id = shared.getString("RESPID", "");
			if (tags_map != null && tags_map.size() > 0) {
				// tags_map is replaced by the map the database returns, now holding saved codes by
				// SGQ key.
				tags_map = db.getAnswerBySGQMap(tags_map, "" + q_bean.getSid(), resp_id);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (tags_map != null && tags_map.size() > 0) {
				Set<Entry<String, String>> keyset = tags_map.entrySet();
				for (Entry<String, String> set : keyset) {
					String tagValue = set.getValue();
					RadioGroup radio_group = group_map.get(set.getKey());
					// Blank or missing values leave the row unchecked. Checking a button fires the
					// group's listener, which re-runs validation and stores the answer in
					// DataHolder again.
					if (tagValue != null && !tagValue.trim().equalsIgnoreCase("")) {
						RadioButton ch = (RadioButton) radio_group.findViewWithTag(set.getValue());
						ch.setChecked(true);
					}
				}

			}

		}
	}

}
