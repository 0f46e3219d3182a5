/*
 * Builds a vertical list of checkboxes for a multiple-choice question, then restores stored
 * answers in the background. getView adds the question text and a spacer. It then adds one
 * CheckBox for each sub-question that passes the array_filter/array_filter_exclude checks against
 * other questions' answers and its own relevance expression, plus an optional "Other" EditText.
 * Each control's tag is recorded in tags_map and tags_list. The checkbox listener writes "Y" or ""
 * into DataHolder, and the exclude_all_others option clears and locks the rest. Answer_Setter,
 * started at the end of getView, looks up tags_map in the database and checks boxes or fills text
 * for any non-blank stored value.
 */
package com.selraRen.view;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selraRen.R;
import com.selraRen.beans.GlobalAnswer_Bean;
import com.selraRen.beans.Quest_attributes;
import com.selraRen.beans.Question_Bean;
import com.selraRen.beans.SubQuestionsBean;
import com.selraRen.constant.DataHolder;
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

public class CheckArrayView_v2 extends _C_Que_view {
    /**
     * Text appearance applied to the question label in getView.
     */
    private static int GlobalTextStyle = R.style.TextStyle;
    float density;
    private Context context;
    LinearLayout linearLayout = null;
    /**
     * Keys are control tags and values start as null. Answer_Setter replaces the map with database
     * results, so getView and the task share it.
     */
    private HashMap<String, String> tags_map;
    int padding_3dp;
    int padding_5dp;
    int padding_10dp;
    int padding_20dp;
    int padding_30dp;
    private SubQuestionsBean sub_bean;
    /**
     * Tags of the shown options in display order. The exclusive-option listener walks this list to
     * reach every other checkbox.
     */
    ArrayList<String> tags_list;
    ArrayList<Quest_attributes> q_attib;
    /**
     * none_of_the_above holds the option title from the exclude_all_others attribute. When that
     * attribute is absent it stays null, equalsIgnoreCase(null) is false, and no option acts as
     * exclusive.
     */
    String none_of_the_above, previously_answered;
    Activity activity;
    HashMap<String, String> previously_selected;
    private SharedPreferences shared;

    public CheckArrayView_v2(Context context) {
        super(context);
        density = getResources().getDisplayMetrics().density;
        // Converts dp to whole pixels with rounding: at density 2.0, 3 * 2.0 + 0.5 = 6.5 truncates
        // to 6.
        padding_3dp = (int) (3 * density + 0.5f);
        padding_5dp = (int) (5 * density + 0.5f);
        padding_10dp = (int) (10 * density + 0.5f);
        padding_20dp = (int) (20 * density + 0.5f);
        padding_30dp = (int) (30 * density + 0.5f);
        this.context = context;
        // The cast requires the Context to be an Activity; any other Context throws
        // ClassCastException here.
        activity = (Activity) context;
        shared = context.getSharedPreferences("com.selraren", Context.MODE_PRIVATE);
        tags_map = new HashMap<>();
        linearLayout = new LinearLayout(context);
    }

    /**
     * Returns the same linearLayout field on each call and adds to it, so calling getView twice on
     * one instance appends a second set of views.
     */
    public LinearLayout getView(Question_Bean ques, ArrayList<SubQuestionsBean> sub_lst, ArrayList<Quest_attributes> q_attr) {
        super.getView(ques, q_attr, linearLayout);
        previously_selected = new HashMap<>();
        q_attib = q_attr;
        if (q_attib != null)
            for (Quest_attributes _attib : q_attib) {
                // A hidden attribute of value 1 returns at once, before this method adds any
                // question text or options.
                if (_attib.getAttribute().trim().equalsIgnoreCase("hidden") && _attib.getValue().trim().equals("1")) return linearLayout;
                else if (_attib.getAttribute().trim().equalsIgnoreCase("exclude_all_others"))
                    none_of_the_above = _attib.getValue().trim();
            }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        TextView question = new TextView(context);
        String htmlTextStr = C_Lite_utillity.ParseQuestionString(ques.getQuestion());
        URLImageParser p = new URLImageParser(question, context, "" + ques.getSid());
        Spanned htmlSpan = Html.fromHtml(htmlTextStr, p, null);
        question.setText(htmlSpan);
        question.setTag(ques.getQid());
        question.setTextAppearance(context, GlobalTextStyle);
        linearLayout.addView(question, lp);

        View view = new View(context);
        // The dimension is read in pixels and divided by density, and the result is used as a
        // pixel height: a 16dp dimension at density 2.0 gives 32 / 2 = 16 pixels.
        int dp = (int) (getResources().getDimension(R.dimen.quest_spacing) / getResources().getDisplayMetrics().density);
        ViewGroup.LayoutParams lp1 = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp);
        linearLayout.addView(view, lp1);

        tags_list = new ArrayList<>();
        // Response id used to find earlier answers; an empty string is passed when none is stored.
        String resp_id = shared.getString("RESPID", "");
        DatabaseHandler db = null;
        // The database is opened only when attributes exist, since filtering needs them; without
        // attributes db stays null and every option skips filtering.
        if (q_attib != null)
            db = DatabaseHandler.getinstance(context, "" + ques.getSid());

         // The label lets the nested attribute loops skip straight to the next sub-question with
         // continue options.
         options: for (int i = 0; i < sub_lst.size(); i++) {
            sub_bean = sub_lst.get(i);
            if (q_attib != null && db != null)
                for (Quest_attributes _attib : q_attib) {
                    // Every attribute's value is tried as a question title, not only filter
                    // attributes; only values that resolve to a question (qb not null) are
                    // compared.
                    String attrb = _attib.getValue();
                    // For a value like "Q1;Q2" each listed question is checked in turn, and any
                    // miss skips the option. So under array_filter an option must appear in every
                    // listed answer; under array_filter_exclude appearing in any one hides it.
                    if (attrb.contains(";")) {
                        String[] arr_attrb = attrb.split(";");
                        for (int a = 0; a < arr_attrb.length; a++) {
                            String sub_attr = arr_attrb[a];
                            Question_Bean qb = db.GetQuestionByTittle(sub_attr);
                            if (qb != null) {
                                GlobalAnswer_Bean ans_bean = db.getAnswerByQid("" + qb.getQid(), resp_id);
                                Log.e("ans_bean", "" + ans_bean.toString());
                                // Matches this option's title against the stored answer text of
                                // the source question; see isExist for the comparison rules.
                                boolean exists = isExist("" + sub_bean.getTitle(), ans_bean.getAnswer());
                                if (_attib.getAttribute().equalsIgnoreCase("array_filter")) {
                                    if (!exists) {
                                        continue options;
                                    }

                                } else if (_attib.getAttribute().equalsIgnoreCase("array_filter_exclude")) {
                                    if (exists) {
                                        continue options;
                                    }

                                }
                            }
                        }

                    } else {
                        Question_Bean qb = db.GetQuestionByTittle(attrb);
                        if (qb != null) {
                            GlobalAnswer_Bean ans_bean = db.getAnswerByQid("" + qb.getQid(), resp_id);
                            Log.e("ans_bean", "" + ans_bean.toString());
                            boolean exists = isExist("" + sub_bean.getTitle(), ans_bean.getAnswer());
                            if (_attib.getAttribute().equalsIgnoreCase("array_filter")) {
                                if (!exists) {
                                    continue options;
                                }

                            } else if (_attib.getAttribute().equalsIgnoreCase("array_filter_exclude")) {
                                if (exists) {
                                    continue options;
                                }

                            }
                        }

                    }
                }
                String relevance = sub_bean.getRelevance();
                // A relevance of null, blank or "1" means always shown; anything else is evaluated
                // and a false result hides the option.
                if (relevance != null && !relevance.equals("1") && !relevance.trim().equals("") ) {
                    boolean res = new RelevanceResolver(context, ques, sub_lst, null).ques_solve(relevance);
                    Log.e("Relavance eq", relevance + " :: " + res);
                    if (!res)
                        continue;
                }
                CheckBox option = new CheckBox(context);
                String Str = C_Lite_utillity.ParseQuestionString(sub_bean.getQuestion());
                // Replaces piped references in the option text before it is rendered as HTML.
                Str= new RelevanceResolver(context,ques).getSImplePiping(Str);
                URLImageParser p1 = new URLImageParser(option, context, ""+ques.getSid());
                Spanned htmlSpan1 = Html.fromHtml(Str,p1,null);
                option.setText(htmlSpan1);

                // Stripes use i, the index in sub_lst rather than the count of shown options, so
                // filtering out an option can leave two rows of the same color adjacent.
                if (i % 2 == 0)
                    option.setBackgroundColor(Color.parseColor("#e6e6e6"));
                else
                    option.setBackground(null);

                option.setId(sub_bean.getQid());
                // Tag format is sid X gid X qid _ title, for example sid 12, gid 3, qid 45, title
                // A1 gives "12X3X45_A1". The listener and answer lookup both rely on this key.
                option.setTag(ques.getSid() + "X" + ques.getGid() + "X" + ques.getQid() + "_" + sub_bean.getTitle());
                // Null marks the tag as needing a stored value; Answer_Setter fills it.
                tags_map.put(option.getTag().toString(), null);
                tags_list.add(option.getTag().toString());

                option.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Takes the segment after the first underscore, which is the option title
                        // when the title itself has no underscore.
                        String text = buttonView.getTag().toString().split("_")[1];
                        String sgq = buttonView.getTag().toString();
                        if (isChecked) {
                            // Checking the exclusive option stores "Y" for it and clears, unchecks
                            // and disables every other option. Each setChecked(false) also fires
                            // that box's own listener, which writes "" again.
                            if (text.equalsIgnoreCase(none_of_the_above))
                                for (String tag : tags_list) {
                                    String tagged = tag.split("_")[1];
                                    if (tagged.equals(none_of_the_above)) {
                                        DataHolder.getInstance().putRes(tag, "Y");
                                        DataHolder.getInstance().putSGQ(tag, "Y");
                                    } else {
                                        DataHolder.getInstance().putRes(tag, "");
                                        DataHolder.getInstance().putSGQ(tag, "");
                                        ((CheckBox) linearLayout.findViewWithTag(tag)).setChecked(false);
                                        linearLayout.findViewWithTag(tag).setEnabled(false);
                                    }
                                }
                            else {
                                DataHolder.getInstance().putRes(sgq, "Y");
                                DataHolder.getInstance().putSGQ(sgq, "Y");
                            }
                        } else {
                            // Unchecking the exclusive option only clears its own answer and
                            // re-enables the others; their earlier checks are not restored.
                            if (text.equalsIgnoreCase(none_of_the_above)) {
                                for (String tag : tags_list) {
                                    String tagged = tag.split("_")[1];
                                    if (tagged.equals(none_of_the_above)) {
                                        DataHolder.getInstance().putRes(tag, "");
                                        DataHolder.getInstance().putSGQ(tag, "");
                                    } else {
                                        linearLayout.findViewWithTag(tag).setEnabled(true);
                                    }

                                }
                            } else {
                                DataHolder.getInstance().putRes(sgq, "");
                                DataHolder.getInstance().putSGQ(sgq, "");
                            }
                        }
                    }
                });
                linearLayout.addView(option, params);
            }

            // A question whose other flag is "Y" gets a free-text field: qid 45 gives id 45000 and
            // tag "12X3X45other", with no underscore.
            String type = ques.getOther();
            if (type != null && type.equalsIgnoreCase("Y")) {
                EditText other = new EditText(context);
                other.setId(ques.getQid() * 1000);
                other.setTag(ques.getSid() + "X" + ques.getGid() + "X" + ques.getQid() + "other");
                tags_map.put(other.getTag().toString(), null);
                TextView other_tv = new TextView(context);
                other_tv.setText("Other");
                linearLayout.addView(other_tv, lp);
                linearLayout.addView(other, lp);
            }
            // Started after every control is added so that onPostExecute can find each one with
            // findViewWithTag.
            new Answer_Setter(ques).execute();
            return linearLayout;
        }

        /**
         * A comma list is split with surrounding spaces trimmed and matched exactly,
         * case-sensitive. A single value is compared ignoring case: "A1, A2" matches "A2" but not
         * "a2", while "A2" alone matches "a2".
         */
        private boolean isExist (String option, String Answered){
            boolean result = false;
            if (Answered.contains(",")) {
                List<String> items = Arrays.asList(Answered.split("\\s*,\\s*"));
                result = items.contains(option);
            } else
                result = Answered.equalsIgnoreCase(option);
            return result;
        }

        /**
         * These three overrides do no work and each returns false.
         */
        @Override
        boolean validate () {
            return false;
        }

        @Override
        boolean next () {
            return false;
        }

        @Override
        boolean previous () {
            return false;
        }

        /**
         * Loads stored answers for every tag in tags_map and applies them to the views once
         * loading finishes.
         */
        private class Answer_Setter extends AsyncTask<Void, Void, Void> {
            DatabaseHandler db = null;
            Question_Bean q_bean;

            public Answer_Setter(Question_Bean qb) {
                this.q_bean = qb;
            }

            protected void onPreExecute() {
                super.onPreExecute();
                // Runs on the UI thread before doInBackground, so db is set before the query uses
                // it.
                db = DatabaseHandler.getinstance(context, "" + q_bean.getSid());
            }


            protected Void doInBackground(Void... params) {
                String resp_id = shared.getString("RESPID", "");
                // Replaces tags_map with the map the database returns for these tags and this
                // response id.
                if (tags_map != null && tags_map.size() > 0)
                    tags_map = db.getAnswerBySGQMap(tags_map, "" + q_bean.getSid(), resp_id);

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                // Runs on the UI thread; only non-blank values are applied. Checking a box here
                // fires its listener, so restored choices are written back into DataHolder as "Y".
                if (tags_map != null && tags_map.size() > 0) {
                    for (Map.Entry<String, String> set : tags_map.entrySet()) {
                        String tagValue = set.getValue();
                        if (tagValue != null && !tagValue.trim().equalsIgnoreCase("")) {
                            View view = linearLayout.findViewWithTag(set.getKey());
                            if (view instanceof CheckBox)
                                ((CheckBox) view).setChecked(true);

                            if (view instanceof EditText)
                                ((EditText) view).setText(tagValue);

                        }
                    }
                }
            }
        }
    }
