/*
 * Builds a question label and a Spinner of answer texts with "Please select" as the first entry.
 * Choosing a real answer stores its code in DataHolder and in the spinner's TAG_Bean under the key
 * sid X gid X qid. data_map links each displayed text back to its AnswersBean, and the listener
 * looks up the selected item there.
 */
package com.selraRen.view;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.selraRen.beans.AnswersBean;
import com.selraRen.beans.Quest_attributes;
import com.selraRen.beans.Question_Bean;
import com.selraRen.constant.DataHolder;
import com.selraRen.constant.TAG_Bean;
import com.selraRen.log.Log;
import com.selraRen.parser.URLImageParser;
import com.selraRen.util.C_Lite_utillity;

import java.util.ArrayList;
import java.util.HashMap;

public class DropDownlistSelect extends View {
    private Context context;

    private Spinner spinner;
    private ArrayList<AnswersBean> ans_list;
    /**
     * Never changed, so the spinner always starts on the placeholder.
     */
    private int position=0;
    float density = getResources().getDisplayMetrics().density;
    int padding_5dp = (int) (5 * density + 0.5f);
    int padding_10dp = (int) (10 * density + 0.5f);
    /**
     * Maps each displayed text to its AnswersBean. Two answers with the same text share one key,
     * and the later bean replaces the earlier.
     */
    HashMap<String,AnswersBean> data_map;

    ArrayList<Quest_attributes> q_attib;

    public DropDownlistSelect(Context context) {

        super(context);
        this.context = context;
    }

    public LinearLayout getView( Question_Bean ques, ArrayList<AnswersBean> ans_lst,  ArrayList<Quest_attributes> q_attr) {
        ans_list = ans_lst;
        q_attib = q_attr;
        LinearLayout layout = new LinearLayout(context);
            // A hidden attribute of value 1 returns an empty layout with no question or spinner.
            if(q_attib != null)
                for(Quest_attributes _attib:q_attib) {
                    if (_attib.getAttribute().trim().equalsIgnoreCase("hidden") && _attib.getValue().trim().equals("1"))
                        return layout;
                }
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView question = new TextView(context);
        question.setPadding(padding_5dp, padding_10dp, padding_5dp, padding_10dp);
        String Str = C_Lite_utillity.ParseQuestionString(ques.getQuestion());
        URLImageParser p = new URLImageParser(question, context, ""+ques.getSid());
        Spanned htmlSpan = Html.fromHtml(Str, p, null);
        question.setText(TextUtils.concat(htmlSpan, "\n"));

        question.setTag(ques.getQid());
        layout.addView(question, lp);

        data_map = new HashMap<>();
        // One slot more than the answers, for the placeholder; since list has exactly that many
        // items, toArray fills this array.
        String[] array = new String[ans_list.size() + 1];
        ArrayList<String> list = new ArrayList<>();
        String placeholder = "Please select";
        data_map.put(placeholder, null);
        list.add(placeholder);
        for (AnswersBean bean : ans_list) {

            String key = bean.getAnswer();
            data_map.put(key, bean);
            list.add(key);
        }

        list.toArray(array);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, array);
        spinner = new Spinner(context);
        TAG_Bean tag = new TAG_Bean();
        tag.setTag_name(ques.getSid()+"X"+ques.getGid()+"X"+ques.getQid());
        tag.setCount(0);
        // The mandatory flag is 1 for "Y" in any case and 0 otherwise.
        tag.setMendatory(ques.getMandatory().equalsIgnoreCase("Y")?1:0);
        spinner.setTag(tag);
        spinner.setAdapter(adapter);
        spinner.setSelection(position);
        spinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
                        Log.e("Selected : ",""+spinner.getSelectedItem().toString());
                        // Position 0 is the placeholder and is ignored, so selecting it again does
                        // not clear an earlier answer.
                        if(pos>0){
                            // Looks the bean up by displayed text, so with duplicate texts the
                            // code stored is that of the last such answer.
                            AnswersBean bean = data_map.get(spinner.getSelectedItem().toString());
                            TAG_Bean tag = (TAG_Bean) spinner.getTag();
                            tag.setAnswer(bean.getCode());
                            spinner.setTag(tag);
                            String sgq = ques.getSid()+"X"+ques.getGid()+"X"+ques.getQid();
                            // Both DataHolder stores get the answer code, not the displayed text.
                            DataHolder.getInstance().putRes(sgq, bean.getCode());
                            DataHolder.getInstance().putSGQ(sgq, bean.getCode());
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                    }
                });

        layout.addView(spinner, lp);

         return layout;


    }

}
