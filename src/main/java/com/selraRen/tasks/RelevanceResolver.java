/*
 * Decides whether a question and its sub-questions are relevant by turning each relevance
 * expression into a string of stored answers and evaluating it with Expression off the UI thread,
 * then hands a qid-to-boolean map to a Callback. For each Title.NAOK token found by
 * getRelevanceTitles, ques_solve loads the question and the answer for the RESPID kept in shared
 * preferences through the survey's DatabaseHandler, and swaps the token for the answer, a
 * sub-question code, "Y" or a marker word. It then normalises operators and quotes before
 * evaluating. solve_with_answers and getAnswer do the same for {key=if(...)} blocks and return a
 * value per key. getSImplePiping fills {Title_sub.NAOK} placeholders, and getPipingAnswer picks a
 * branch of each {if(cond,yes,no)}. output_map is emptied in onPreExecute, filled in
 * doInBackground and handed over in onPostExecute.
 */
package com.selraRen.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.selraRen.beans.GlobalAnswer_Bean;
import com.selraRen.beans.Question_Bean;
import com.selraRen.beans.SubQuestionsBean;
import com.selraRen.database.DatabaseHandler;
import com.selraRen.log.Log;
import com.selraRen.parser.Expression;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds the question, the optional sub-questions, the database handle and the result map for one
 * run; the public solving and piping methods can also be called directly without executing the
 * task.
 */
public class RelevanceResolver extends AsyncTask<Void, Void, Void> {
    private Context context;
    private Callback callback;
    private Question_Bean ques_bean;
    private ArrayList<SubQuestionsBean> sub_list;
    /**
     * Keys are qids turned into strings and values tell whether each one is relevant; a relevance
     * of null or "1" is stored as true without any evaluation.
     */
    private HashMap<String,Boolean> output_map;
    private SharedPreferences shared;
    /**
     * Obtained per survey id in both constructors and used by ques_solve and solve_with_answers;
     * getSImplePiping fetches its own handler for the same sid instead.
     */
    private DatabaseHandler DB;


    /**
     * sub_list and callback stay null with this constructor, so a run evaluates only ques_bean and
     * onPostExecute delivers nothing; it suits direct calls to the public methods.
     */
    public RelevanceResolver(Context context, Question_Bean q_bean) {
        this.context = context;
        this.ques_bean= q_bean;
        shared = context.getSharedPreferences("com.selraren", Context.MODE_PRIVATE);
        DB= DatabaseHandler.getinstance(context,q_bean.getSid()+"");
        this.output_map = new HashMap<String, Boolean>();
    }

    public RelevanceResolver(Context context,Question_Bean q_bean, ArrayList<SubQuestionsBean> sub_list,Callback callback) {
        this.context = context;
        this.ques_bean=q_bean;
        this.sub_list =sub_list;
        DB= DatabaseHandler.getinstance(context,q_bean.getSid()+"");
        shared = context.getSharedPreferences("com.selraren", Context.MODE_PRIVATE);
        this.output_map = new HashMap<String, Boolean>();
        this.callback=callback;
    }
    /**
     * The dialog is built on every run but shown only when this is set to true before execute.
     */
    private boolean enable_loader_info;
    public void enable_loader_info(boolean enable){
        enable_loader_info = enable;
    }
    private ProgressDialog pd = null;

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        pd = new ProgressDialog(context);
        pd.setTitle("Uploading");
        pd.setMessage("wait..");
        pd.setCancelable(false);
        if (enable_loader_info)
            pd.show();
        // Makes sure the map exists and is empty before doInBackground writes to it.
        if (output_map == null)
            output_map = new HashMap<String, Boolean>();
        else
            output_map.clear();
    }

    @Override
    protected Void doInBackground(Void... params) {
        String rel_expression = ques_bean.getRelevance();
        boolean res;
        try {
            // Example: with qid 15 and relevance "1", the map gets {"15": true} and the expression
            // parser is never called.
            if (rel_expression == null || rel_expression.equals("1")) {
                output_map.put(ques_bean.getQid() + "", true);
            } else {
                res = ques_solve(rel_expression);
                output_map.put(ques_bean.getQid() + "", res);
            }
        }
        catch(Exception ex){
            // failure is called from doInBackground, so it runs on the background thread; the
            // sub-question pass below still runs afterwards.
            if (callback != null)
                callback.failure("Quest failure :- "+ex.getMessage());
        }
        try {
            // One try wraps the whole loop, so an exception stops the remaining sub-questions,
            // while entries already stored stay in the map.
            if (sub_list != null) {
                for (SubQuestionsBean sub_bean : sub_list) {
                    rel_expression = sub_bean.getRelevance();
                    if (rel_expression == null || rel_expression.equals("1")) {
                        output_map.put(sub_bean.getQid() + "", true);
                    } else {
                        res = ques_solve(rel_expression);
                        output_map.put(sub_bean.getQid() + "", res);
                    }
                }
            }
        }
        catch(Exception ex) {
            if (callback != null)
                callback.failure("Sub List failure :- " + ex.getMessage());
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // success is called even after failure was reported, with whatever entries were stored
        // before the exception.
        if(pd != null && pd.isShowing())
            pd.dismiss();
        if (callback != null)
            callback.success(output_map);
    }

    /**
     * Collects each distinct title written before ".NAOK" and maps it to the full token, which
     * later serves as the search text. Example: "Q1.NAOK == 'A1' and 123X4X56.NAOK" gives {Q1:
     * "Q1.NAOK"}, because the SGQ-style key is skipped.
     */
    private HashMap<String,String> getRelevanceTitles(String str){
        HashMap<String,String> map=new HashMap<String, String>();
        String s = str.replaceAll("\n", "").replaceAll("\\s+", " ");
        Pattern key_finder = null;
        Matcher m = null;

        Log.e("str  ", s);


        key_finder = Pattern.compile("(\\w*?)\\.NAOK");
        m = key_finder.matcher(s);

        while(m.find()){



            // groupCount() is 1 for this pattern, so the body runs once per match.
            for (int i = 0; i < m.groupCount(); i++) {

                String key = m.group(1);
                // keys already in SGQ form (e.g. 123X4X56) are not question titles
                Pattern key_finder_temp=Pattern.compile("\\d*X\\d*X.*");
                Matcher m_temp = key_finder_temp.matcher(key);
                // The digits are optional and find() searches anywhere in the key, so any key
                // holding two capital X characters goes down the SGQ path and is left out of the
                // map.
                if(m_temp.find()){
                    Log.e("SGQ  ", key + "");
                }
                else {
                    Log.e("tittle ", key + "");
                    if (!map.containsKey(key)) {
                        map.put(key, key + ".NAOK");
                    }
                }

            }
        }
        return map;
    }

    private String replace_keywords(String str){
        String final_str="";
        // Line breaks and the p/br tags are removed and whitespace runs collapse to one space, so
        // multi-line HTML text becomes one line before pattern matching.
        String s = str.replaceAll("\n", "").replaceAll("\\s+", " ").replaceAll("<p>","").replaceAll("</p>","").replaceAll("<br>","").replaceAll("</br>","");

        // Every is_empty(...) is replaced by the condition built from its own operand. For example,
        // "is_empty(Q1.NAOK)" becomes "(Q1.NAOK == null )".
        final_str = s.replaceAll("is_empty\\((.*?)\\)", "($1 == null )");

        Log.e("Final String  ",final_str);

        return final_str;
    }


    /**
     * Maps each title written before ".NAOK" or ".shown" to its full token, without the SGQ
     * filter. NAOK matches are added first, so "Q1.shown Q1.NAOK" yields {Q1: "Q1.NAOK"}.
     */
    public HashMap<String,String> getAllQuestions(String s){
        HashMap<String,String> map=new HashMap<>();
        Pattern p = Pattern.compile("(\\w*?)\\.NAOK");
        Pattern p1 = Pattern.compile("(\\w*?)\\.shown");
        s = s.replaceAll("\n","").replaceAll("\\s+"," ");

        Matcher m = p.matcher(s);
        while (m.find()) {


            String[] array = m.group().split("\\.");

            String key = array[0];
            String value = m.group();
            if (!map.containsKey(key)) {
                map.put(key, value);
            }
        }

        Matcher m1 = p1.matcher(s);
        while (m1.find()) {


            String[] array = m1.group().split("\\.");

            String key = array[0];
            String value = m1.group();
            if (!map.containsKey(key)) {
                map.put(key, value);
            }
        }
        return map;
    }

    /**
     * Rewrites the expression one title at a time and returns true only when Expression yields
     * "1". Titles with an underscore go through the branches for type "F", type ":" or other
     * types; plain titles get their single stored answer.
     */
    public boolean ques_solve(String Equation) {
        shared = context.getSharedPreferences("com.selraren", Context.MODE_PRIVATE);

        // The response id is read again on every call; if none is stored, the lookups run with an
        // empty id.
        String resp_id = shared.getString("RESPID","");

        HashMap<String,String> quests_map = getRelevanceTitles(Equation);
        for (Map.Entry<String,String> entry : quests_map.entrySet()) {
            String key = ""+ entry.getKey();
            Log.e("entry : ",entry.getKey()+"/"+entry.getValue());
            // Only the first two underscore parts are used as question and sub code; the ":"
            // branch compares the full key instead.
            if(key.contains("_")){
                String[] keys = key.split("_");
                String ques = keys[0];
                String sub_ques = keys[1];
                Question_Bean qb = DB.GetQuestionByTittle(ques);

                // Example: for Q3_SQ002 with sid 1, gid 2 and qid 3, the keys "1X2X3_SQ001" and
                // "1X2X3_SQ002" are filled in a single map lookup. The answer whose key ends in
                // "_SQ002" then replaces "Q3_SQ002.NAOK".
                if(qb.getType().equals("F")){
                    ArrayList<SubQuestionsBean> subQues = DB.GetSubQuestions(qb.getQid(), "en");
                    HashMap<String, String> tags_map=new HashMap<>();
                    for (SubQuestionsBean sub_bean : subQues) {
                        String SGQ = qb.getSid() + "X" + qb.getGid() + "X" + qb.getQid()+"_"+sub_bean.getTitle();
                        tags_map.put(SGQ,"");
                    }
                    tags_map = DB.getAnswerBySGQMap(tags_map, qb.getSid()+"",resp_id);
                    Log.e("tags_map : ",""+tags_map);

                    for (Map.Entry<String,String> answers : tags_map.entrySet()) {
                        String qsgq = ""+ answers.getKey();
                        // Concatenating with "" turns a null map value into the text "null", which
                        // the check below turns into NULLL; an empty answer becomes BLNK.
                        String answer =  ""+answers.getValue();
                        if (qsgq.endsWith("_" + sub_ques)) {
                            if (answer.equals("")) {
                                answer = "BLNK";
                            } else if (answer.equals("null")) {
                                answer = "NULLL";
                            }
                            Equation = Equation.replaceAll(entry.getValue(), answer);
                            Log.e("Equation Grid " + answer, Equation);
                        }
                    }
                }
                else if(qb.getType().equals(":")){
                    ArrayList<SubQuestionsBean> subQues = DB.GetSubQuestions(qb.getQid(), "en");
                    ArrayList<SubQuestionsBean> list_scale_0 = new ArrayList<>();
                    ArrayList<SubQuestionsBean> list_scale_1 = new ArrayList<>();
                    for (SubQuestionsBean sub_bean : subQues) {
                        if (sub_bean.getScale_id().equalsIgnoreCase("1"))
                            list_scale_1.add(sub_bean);
                        else
                            list_scale_0.add(sub_bean);
                    }

                    HashMap<String, String> tags_map=new HashMap<>();
                    for (SubQuestionsBean sub_bean : list_scale_0) {
                        // No underscore separates the qid from the row title, so row SQ1 and
                        // column A in question 1X2X3 give the key "1X2X3SQ1_A".
                        String Pre_SGQ = qb.getSid() + "X" + qb.getGid() + "X" + qb.getQid()+""+sub_bean.getTitle();
                        for (SubQuestionsBean ans_bean : list_scale_1) {
                            tags_map.put(Pre_SGQ+"_"+ans_bean.getTitle(),"");
                        }
                    }
                    tags_map = DB.getAnswerBySGQMap(tags_map, qb.getSid()+"",resp_id);
                    Log.e("tags_map : ",""+tags_map);
                    for (SubQuestionsBean sub_bean : list_scale_0) {
                        String Pre_SGQ = qb.getSid() + "X" + qb.getGid() + "X" + qb.getQid()+""+sub_bean.getTitle();

                        for (SubQuestionsBean ans_bean : list_scale_1) {
                            String ans_sgq = Pre_SGQ+"_"+ans_bean.getTitle();
                            String answer = tags_map.get(ans_sgq);
                            String tit = qb.getTitle() + "_" + sub_bean.getTitle() + "_" + ans_bean.getTitle();
                            Log.e("tit : ", tit + " , key : " + key);
                            // Only the cell whose Title_row_col equals the whole key substitutes;
                            // a cell missing from the answer map leaves the token unchanged.
                            if(tit.equals(key)){
                                if(answer!=null) {
                                    if (answer.equals("")) {
                                        answer = "BLNK";
                                    } else if (answer.equals("null")) {
                                        answer = "NULLL";
                                    }
                                    // If the equation contains a "Y" literal anywhere, a matched
                                    // token of an answered cell becomes Y.
                                    if (Equation.contains("\"Y\"") && !answer.equals("BLNK") && !answer.equals("NULLL")) {
                                        Equation = Equation.replaceAll(entry.getValue(), "Y");
                                    } else {
                                        Equation = Equation.replaceAll(entry.getValue(), answer);
                                    }
                                    Log.e("Equation Grid " + answer, Equation + "");
                                }
                            }
                        }
                    }


                }else{
                    // For other types, one answer string is read for the whole question and the
                    // sub code is tested against it. If the code is present, the token becomes "Y"
                    // or the code; otherwise it becomes the question title. Example: answer "A1,
                    // A3" with key Q5_A3 and `Q5_A3.NAOK == "Y"` gives `Y == "Y"`.
                    GlobalAnswer_Bean ans_bean = DB.getAnswerByQid(qb.getQid()+"",resp_id);
                    Log.e("ans_bean",ans_bean.toString()+"");
                    String answered = ans_bean.getAnswer();
                    if(answered!=null && answered.equals("")){
                        answered = "BLNK";
                    }
                    else if (answered == null) {
                        answered = "NULLL";
                    }
                    boolean exists = isExist(sub_ques,answered);
                    if(exists){
                        if (Equation.contains("\"Y\"")) {
                            Equation = Equation.replaceAll(entry.getValue(), "Y");
                        } else {
                            Equation = Equation.replaceAll(entry.getValue(), sub_ques);
                        }
                    }
                    else {
                        Equation = Equation.replaceAll(entry.getValue(), ques);
                        Log.e("Equation " + answered, Equation);
                    }
                }


            }
            else{
                Question_Bean qb = DB.GetQuestionByTittle(key);
                GlobalAnswer_Bean ans_bean = DB.getAnswerByQid(qb.getQid()+"",resp_id);
                Log.e("ans_bean",ans_bean.toString()+"");
                String answered = ans_bean.getAnswer();
                if(answered!=null && answered.equals("")){
                    answered = "BLNK";
                }
                else if (answered == null) {
                    answered = "NULLL";
                }
                // replace takes the token literally, while the branches above pass it to
                // replaceAll as a regular expression.
                Equation = Equation.replace(entry.getValue(), answered);
                Log.e("Equation " + answered, Equation);
            }
            // This runs inside the loop, so an expression with no title tokens keeps its " or "
            // and " and " unchanged.
            Equation  = Equation.replaceAll(" or ", " || ");
            Equation = Equation.replaceAll(" and ", " && ");
        }

        Equation = Equation.replaceAll("\n", "");
        Equation = Equation.replaceAll("\\s+", " ");
        // Paired quotes become XXXX before the other quotes are removed, so `Q1.NAOK == ""` with
        // an empty answer ends as `BLNK == XXXX`.
        Equation = Equation.replaceAll("\"\"","XXXX");
        Equation = Equation.replaceAll("\"","");
        Equation = Equation.replaceAll("''","XXXX");
        Equation= Equation.replaceAll("'","");

        String result = "";
        try {
        // If evaluation throws, result stays "", so the method returns false.
        result = new Expression(Equation).eval("custom");
        }
        catch(Exception ex){
            Log.e("Relevance_ exception ","exception : "+ex.getMessage());
        }
        Log.e("Relevance_ resss"," "+result);
        return result.equalsIgnoreCase("1");
    }

    /**
     * Does the same substitution as ques_solve, except that ":" questions go through the
     * single-answer branch, then passes the rewritten text to getAnswer; an exception there
     * returns an empty map.
     */
    public HashMap<String,String> solve_with_answers(String Equation) {
        HashMap<String, String> answers_map = new HashMap<>();
        shared = context.getSharedPreferences("com.selraren", Context.MODE_PRIVATE);

        String resp_id = shared.getString("RESPID","");

        HashMap<String,String> quests_map = getRelevanceTitles(Equation);
        for (Map.Entry<String,String> entry : quests_map.entrySet()) {
            String key = ""+ entry.getKey();
            Log.e("entry : ",entry.getKey()+"/"+entry.getValue());
            if(key.contains("_")){
                String[] keys = key.split("_");
                String ques = keys[0];
                String sub_ques = keys[1];
                Question_Bean qb = DB.GetQuestionByTittle(ques);

                if(qb.getType().equals("F")){
                    ArrayList<SubQuestionsBean> subQues = DB.GetSubQuestions(qb.getQid(), "en");
                    HashMap<String, String> tags_map=new HashMap<>();
                    for (SubQuestionsBean sub_bean : subQues) {
                        String SGQ = qb.getSid() + "X" + qb.getGid() + "X" + qb.getQid()+"_"+sub_bean.getTitle();
                        tags_map.put(SGQ,"");
                    }
                    tags_map = DB.getAnswerBySGQMap(tags_map, qb.getSid()+"",resp_id);
                    Log.e("tags_map : ",""+tags_map);

                    for (Map.Entry<String,String> answers : tags_map.entrySet()) {
                        String qsgq = ""+ answers.getKey();
                        String answer =  ""+answers.getValue();
                        if (qsgq.endsWith("_" + sub_ques)) {
                            if (answer.equals("")) {
                                answer = "BLNK";
                            } else if (answer.equals("null")) {
                                answer = "NULLL";
                            }
                            Equation = Equation.replaceAll(entry.getValue(), answer);
                            Log.e("Equation Grid " + answer, Equation);
                        }
                    }
                }
                else {
                    GlobalAnswer_Bean ans_bean = DB.getAnswerByQid(qb.getQid()+"",resp_id);
                    Log.e("ans_bean",ans_bean.toString()+"");
                    String answered = ans_bean.getAnswer();
                    if(answered!=null && answered.equals("")){
                        answered = "BLNK";
                    }
                    else if (answered == null) {
                        answered = "NULLL";
                    }
                    boolean exists = isExist(sub_ques,answered);
                    if(exists){
                        if (Equation.contains("\"Y\"")) {
                            Equation = Equation.replaceAll(entry.getValue(), "Y");
                        } else {
                            Equation = Equation.replaceAll(entry.getValue(), sub_ques);
                        }
                    }
                    else {
                        Equation = Equation.replaceAll(entry.getValue(), ques);
                        Log.e("Equation " + answered, Equation);
                    }
                }


            }
            else{
                Question_Bean qb = DB.GetQuestionByTittle(key);
                GlobalAnswer_Bean ans_bean = DB.getAnswerByQid(qb.getQid()+"",resp_id);
                Log.e("ans_bean",ans_bean.toString()+"");
                String answered = ans_bean.getAnswer();
                if(answered!=null && answered.equals("")){
                    answered = "BLNK";
                }
                else if (answered == null) {
                    answered = "NULLL";
                }
                Equation = Equation.replace(entry.getValue(), answered);
                Log.e("Equation " + answered, Equation);
            }
            Equation  = Equation.replaceAll(" or ", " || ");
            Equation = Equation.replaceAll(" and ", " && ");
        }

        Equation = Equation.replaceAll("\n", "");
        Equation = Equation.replaceAll("\\s+", " ");
        Equation = Equation.replaceAll("\"\"","XXXX");
        Equation = Equation.replaceAll("\"","");
        Equation = Equation.replaceAll("''","XXXX");
        Equation= Equation.replaceAll("'","");

        try {
            answers_map = getAnswer(Equation);
        }
        catch(Exception ex){
            Log.e("Relevance_ exception ","exception : "+ex.getMessage());
        }
        Log.e("Relevance_ resss"," "+answers_map);
        return answers_map;
    }

    /**
     * A comma-separated answer is split with the spaces around commas trimmed and matched exactly,
     * case included, while a single answer is compared ignoring case. Example: "A1 , A2" contains
     * "A2", and a single answer "a2" matches "A2".
     */
    private boolean isExist(String option,String Answered){
        boolean result = false;
        if(Answered.contains(",")){
            List<String> items = Arrays.asList(Answered.split("\\s*,\\s*"));
            result = items.contains(option);
        }
        else{
            result =Answered.equalsIgnoreCase(option);
        }

        return result;
    }

    /**
     * With commas, returns the first item when option starts with "other_", otherwise ""; a single
     * answer is returned only when it starts with "other_".
     */
    private String isExistOther(String option,String Answered){
        String result = "";
        if(Answered.contains(",")){
            List<String> items = Arrays.asList(Answered.split("\\s*,\\s*"));
            for(String item:items){
                if(option.startsWith("other_")){
                    result = item;
                    break;
                }
            }
        }
        else{
            if(Answered.startsWith("other_")){
                result =Answered;
            }
        }

        return result;
    }

    /**
     * Finds each {name=...} block up to its first closing brace and evaluates the content only if
     * the block starts with "if" and holds a comma. Example: "{Q9=if(Q1 == A1, 5, 0)}" gives key
     * Q9 and expression "if(Q1 == A1, 5, 0)".
     */
    public  HashMap<String,String> getAnswer(String s){
        String result=null;
        Pattern key_finder = null, expr_finder = null;
        Matcher m = null, key_matcher = null;
        s = s.replaceAll("\n","").replaceAll("\\s+"," ");
        s = s.replaceAll("\"\"","XXXX");
        s = s.replaceAll("\"","");
        s = s.replaceAll("''","XXXX");
        s= s.replaceAll("'","");

        HashMap<String, String> map=new HashMap<String, String>();

        // matches "{key=if(...)}" blocks and evaluates the expression for each key
        expr_finder = Pattern.compile("(\\{(.*?)=)(if(.*?\\,.*)\\})");
        // Lazy groups make the key the text up to the first '=' and the value the text up to the
        // first '}'.
        key_finder = Pattern.compile("(\\{(.*?)=)((.*?)\\})");

            m = key_finder.matcher(s);
            while (m.find()) {
                String VALUE_group = m.group(0);
                key_matcher = expr_finder.matcher(VALUE_group);
                // expr_finder can match a block at most once because its greedy part runs to the
                // block's closing brace, so each key is written once per block.
                while (key_matcher.find()) {
                    String key = m.group(2);

                    Log.e("group_key  ", key);

                    String exp = m.group(4);
                    Log.e("group_valuuueess  ", exp);

                    result = null;
                    try {
                        result = new Expression(exp).eval("custom");
                    } catch (Exception ex) {
                        Log.e("exception ", "exception : " + ex.getMessage());
                    }

                    // Marker results and failed evaluations are stored as "", so every block that
                    // passes the check still gets a key in the map.
                    if (result != null && !result.equals("BLNK") && !result.equals("NULLL") && !result.equals("XXXX")) {
                        Log.e("Found ", "Found : " + result);
                        map.put(key, result);
                    } else {
                        map.put(key, "");
                    }
                }


            }



        return map;
    }

    /**
     * Only Title_sub tokens written inside braces are filled. Sub code "other" uses sid X gid X
     * qid followed by "other" with no underscore, and titles without an underscore stay as they
     * are. Example: "{Q2_SQ001.NAOK}" becomes the stored answer for "1X2X3_SQ001".
     */
    public String getSImplePiping(String Equation){
            Equation = replace_keywords(Equation);
            DatabaseHandler db = DatabaseHandler.getinstance(context, ques_bean.getSid() + "");

            // This uses the preferences loaded in the constructor instead of reading them again.
            String resp_id = shared.getString("RESPID", "");

            HashMap<String, String> quests_map = getAllQuestions(Equation);
            if (quests_map != null && quests_map.size() >= 1) {
                Log.e("Sub Piping found", quests_map + "");
                for (Map.Entry<String, String> entry : quests_map.entrySet()) {
                    String key = "" + entry.getKey();
                    Log.e("entry : ", entry.getKey() + "/" + entry.getValue());
                    if (key.contains("_")) {
                        String[] keys = key.split("_");
                        String ques = keys[0];
                        String sub_ques = keys[1];
                        Question_Bean qb = db.GetQuestionByTittle(ques);

                        String SGQ = qb.getSid() + "X" + qb.getGid() + "X" + qb.getQid() + "_" + sub_ques;
                        if (sub_ques.equals("other")) {
                            SGQ = qb.getSid() + "X" + qb.getGid() + "X" + qb.getQid() + sub_ques;
                        }

                        String answered = db.getAnswerBySGQ(SGQ, qb.getSid() + "", resp_id);

                        Equation = Equation.replace("{" + entry.getValue() + "}", answered);
                        Log.e("Equation " + answered, Equation);
                    }
                }
            }

        return Equation;
    }

    /**
     * Maps each whole "{if(cond,yes,no)}" text to the chosen branch, so callers can replace the
     * keys in the text. The condition ends at the first comma and yes at the next one. Example:
     * "{if(Q1 == A1,Shown,Hidden)}" maps to "Shown" only when Expression returns "1"; markers,
     * other results and failures give "Hidden".
     */
    public  HashMap<String,String> getPipingAnswer(String s){
        String result=null;
        Pattern expr_finder_v1 = null;
        Matcher m1 = null;
        HashMap<String, String> map=new HashMap<String, String>();

        expr_finder_v1 = Pattern.compile("\\{(if\\((.*?),(.*?),(.*?)\\))\\}");
        m1 = expr_finder_v1.matcher(s);
        while (m1.find()) {
            String key = m1.group(0);
            String exp = m1.group(2);
            String  yes = m1.group(3);
            String no = m1.group(4);
            Log.e("group_valuuueess  ", key+" :::: exp "+exp+" :::: yes "+yes+" :::: no "+no);
            result = null;
            try {
                result = new Expression(exp).eval("custom");
            }
            catch(Exception ex){
                Log.e("exception ","exception : "+ex.getMessage());
            }
            if(result==null || result.equals("BLNK") || result.equals("NULLL") || result.equals("XXXX"))
            {
                map.put(key, no);
            }
            else{

                Log.e("Found ","Found : "+result);
                if(result.equals("1")){
                    map.put(key,yes);
                }
                else {
                    map.put(key, no);
                }
            }
        }

        return map;
    }



    /**
     * True only when parseInt succeeds: "+7" gives true, while "2147483648", an empty string and
     * null give false.
     */
    private boolean isInteger(String str) {
        try {
            Integer.parseInt(str);
            return true;
        } catch (NumberFormatException nfe) {
            return false;
        }
    }
    /**
     * success receives the map on the UI thread through onPostExecute, and its boolean return is
     * not read here; failure receives a message prefixed by the stage that threw.
     */
    public interface Callback {

        boolean success(HashMap<String,Boolean> output_map);

        void failure(String msg);
    }
}
