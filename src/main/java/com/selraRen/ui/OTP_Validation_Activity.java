/*
 * Makes a respondent verify a phone number with a one-time code before a survey starts. onCreate
 * reads the respondent bean and options from the intent and picks the respondent id, then
 * SurveyLoader reads the questions of the code survey (OTP_survey_id). The generate button checks
 * the number and connectivity, then runs Prepare_answers: it fills answers for known question
 * tags, adds a locally generated six-digit code, and Sync posts them to a server whose returned
 * code is stored in OTPs against the phone. The verify button matches the typed code against OTPs;
 * on a match, RespondentLoader stores the respondent, sets up its answer table and opens
 * LaunchSurveyActivity. Both buttons share the attempts counter, and once it passes 3 they only
 * show a warning.
 */
package com.selraRen.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.selraRen.R;
import com.selraRen.beans.GroupBean;
import com.selraRen.beans.Question_Bean;
import com.selraRen.beans.Respondents_bean;
import com.selraRen.connection.B_HTTP;
import com.selraRen.constant.Constants;
import com.selraRen.constant.DataHolder;
import com.selraRen.database.DatabaseHandler;
import com.selraRen.log.Log;
import com.selraRen.receivers.ConnectionDetector;
import com.selraRen.util.C_Lite_utillity;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class OTP_Validation_Activity extends AppCompatActivity {
    /**
     * Groups of the code survey, filled by SurveyLoader.
     */
    private HashMap<Integer, GroupBean> group_map;
    private GroupBean group_bean;
    /**
     * Questions of the group SurveyLoader picks; Prepare_answers turns them into the request
     * payload.
     */
    private ArrayList<Question_Bean> quest_list;
    private String Resp_id;
    /**
     * The code returned by the most recent successful request.
     */
    private String OTP_server;
    /**
     * Kept in step with the code field by its TextWatcher, so verify_OTP reads the latest text.
     */
    private String OTP_entered;
    String phone_number;

    private EditText edit_phone, edit_otp;
    private Button generate_otp, verify_otp;

    /**
     * Counts failed verifications from 1; when it is above 3, both buttons stop acting.
     */
    private int attempts;
    /**
     * Survey whose questions and database make up the code request, separate from survey_id, which
     * is the survey the respondent goes on to take.
     */
    private String OTP_survey_id;
    Respondents_bean r_bean;
    private SharedPreferences shared;
    /**
     * Maps each code the server returned to the phone it was requested for.
     */
    private HashMap<String, String> OTPs;
    private String survey_id;
    private String MANDATORY;
    /**
     * Set by Sync when the server reports that this respondent already took the survey;
     * Prepare_answers then closes the screen.
     */
    private boolean is_user_exists;
    private volatile String Lang = "en";
    Context context;
    private TextView question_tv;
    private SharedPreferences.Editor editor;
    private TextView status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_otp_validation);
        context = this;
        setupToolbar();
        // Starts the counter that both buttons check against the limit of 3.
        attempts = 1;
        Intent intent = getIntent();
        Bundle b = intent.getExtras();

        shared = getSharedPreferences("com.selraren", Context.MODE_PRIVATE);
        init_object();


        if (b != null) {

            r_bean = b.getParcelable("SURVEY_ID");
            String flag = b.getString("SURVEY_OPTION");
            OTP_survey_id = b.getString("OTP");
            MANDATORY = b.getString("mandatory");

            // Option "11" takes the respondent id from the passed bean, and any other value uses
            // the stored RESPID preference. Either way, the id is also copied into
            // Constants.SURVEY_STATUS.
            if (flag.equals("11")) {
                Resp_id = r_bean.getResp_id();
                Constants.SURVEY_STATUS = Resp_id;

            } else {

                Resp_id = shared.getString("RESPID", "");
                Constants.SURVEY_STATUS = Resp_id;
            }

            // A bean without a language falls back to English for loading questions.
            Lang = r_bean.getLanguage();

            if (Lang == null) {
                Lang = "en";
            }
            this.survey_id = r_bean.getS_id();
        } else {
            finish();
        }
        // Empties the shared DataHolder before this survey's data is loaded.
        DataHolder.getInstance().clear_holders();
        init_views();

        // Loads the code survey's questions, which Prepare_answers needs before a code can be
        // requested.
        new SurveyLoader().execute();
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            final ActionBar ab = getSupportActionBar();
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowTitleEnabled(false);
            toolbar.setNavigationIcon(R.drawable.ic_action_back);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }

    private void init_object() {
        OTPs = new HashMap<>();

        quest_list = new ArrayList<>();

    }

    private void init_views() {

        question_tv = (TextView) findViewById(R.id.question_text);
        status = (TextView) findViewById(R.id.status);
        edit_otp = (EditText) findViewById(R.id.edit_otp);
        edit_otp.setInputType(InputType.TYPE_CLASS_NUMBER);
        edit_otp.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                OTP_entered = edit_otp.getText().toString();
            }

        });
        edit_phone = (EditText) findViewById(R.id.edit_phone);
        edit_phone.setInputType(InputType.TYPE_CLASS_PHONE);
        generate_otp = (Button) findViewById(R.id.generate_otp);
        verify_otp = (Button) findViewById(R.id.verify_otp);

        generate_otp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the keyboard; any exception, such as when no view has focus, is ignored so
                // the click still goes on.
                try {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                } catch (Exception e) {

                }


                // Past 3 failed attempts, a click only shows the warning and bumps the counter, so
                // no new code is requested.
                if(attempts > 3){
                    show_err_message("Identified user as spam ! Take new survey.");
                    attempts++;
                }else {

                // Checks run in order: phone format, then connectivity, and only then the request.
                if (!validate(edit_phone)) {

                    show_err_message("Enter valid phone number!");
                } else if (!new ConnectionDetector(context).isConnectingToInternet()) {
                    show_err_message("Not connected to Internet ! ");
                } else {
                    show_message(" ");
                    generate_OTP();

                }
                }
            }
        });


        verify_otp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                } catch (Exception e) {

                }

                if(attempts > 3){
                    show_err_message("Identified user as spam ! Take new survey.");
                    attempts++;
                }else {
                // A match loads the respondent and resets the counter. A miss reports the current
                // count and then increments it: after the third miss, attempts is 4 and the next
                // click is blocked.
                if (verify_OTP()) {
                    new RespondentLoader(Lang).execute();
                    attempts = 1;
                } else {
                    show_err_message(attempts+" wrong attempts! Total allowed : 3");
                    attempts++;
                }
            }
            }
        });
        // Both stay disabled until a code request succeeds in Prepare_answers.onPostExecute.
        edit_otp.setEnabled(false);
        verify_otp.setEnabled(false);
    }

    /**
     * Accepts the field only when its raw length and trimmed length are both 10. For example, "
     * 123456789" is 10 long but trims to 9, so it is rejected. The regex loop only logs digit runs
     * and does not affect the result. On success it also stores the number in phone_number, which
     * the request and verification use.
     */
    private boolean validate(EditText edit_phone) {
        boolean res = false;

        Pattern patern = Pattern.compile("([0-9]{1,10})");
        if (edit_phone.length() == 10 && edit_phone.getText().toString().trim().length() == 10) {
            res = true;
            String number = edit_phone.getText().toString();
            Matcher matcher = patern.matcher(number);
            while (matcher.find()) {
                String digits = matcher.group(1);
                Log.e("Phone Valid", "SID :: " + digits);
            }

            phone_number = edit_phone.getText().toString();

        } else {
            res = false;


        }
        return res;
    }

    private void show_err_message(String message) {
        if (status != null) {
            status.setTextColor(Color.RED);
            status.setText("" + message);

        }
    }

    private void show_message(String message) {
        if (status != null) {
            status.setTextColor(Color.GRAY);
            status.setText("" + message);

        }
    }

    /**
     * Only starts the background request and returns false each time; the outcome shows up in
     * Prepare_answers.onPostExecute.
     */
    private boolean generate_OTP() {
        boolean varified = false;
        new Prepare_answers().execute();


        return varified;
    }

    /**
     * Succeeds only when the typed code is a key in OTPs and maps to the current phone_number. A
     * code that was never returned, or no typed code at all, finds no entry and gives false.
     */
    private boolean verify_OTP() {

        boolean varified = false;
        String phn = OTPs.get(OTP_entered);

        if (phn != null && phn.equals(phone_number)) {
            varified = true;
        }

        return varified;
    }

    /**
     * Called from Prepare_answers.doInBackground, so the blocking POST runs off the UI thread. It
     * returns true only when the response parses, has at least one key, and its "otp" value is a
     * real code rather than the existing-respondent marker.
     */
    public boolean Sync(HashMap<String, String> data, String generated_otp) {
        boolean synced = false;
        try {
            JSONObject parent = new JSONObject();
            JSONObject json = new JSONObject();
            JSONObject resp_object = new JSONObject();
            // All three timestamps come from separate clock reads at the time of sending.
            resp_object.put("submitdate", C_Lite_utillity.getDateTime(System.currentTimeMillis()));
            resp_object.put("lastpage", "0");
            resp_object.put("startdate", C_Lite_utillity.getDateTime(System.currentTimeMillis()));
            resp_object.put("datestamp", C_Lite_utillity.getDateTime(System.currentTimeMillis()));
            resp_object.put("startlanguage", "en");
            // Answers are keyed by question code; one that matched a fixed field name such as
            // "lastpage" would replace it.
            for (Map.Entry<String, String> entry : data.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                resp_object.put(key, value);
            }

            SharedPreferences shared = context.getSharedPreferences("com.selraren", Context.MODE_PRIVATE);
            String user = shared.getString("USER_NAME", "User");
            parent.put("imei", shared.getString("IMEI", "IMEI"));
            parent.put("user_id", user);
            parent.put("survey_version", "_");
            parent.put("survey_id", OTP_survey_id);
            parent.put("phone", phone_number);
            parent.put("resp_id", r_bean.getResp_id());
            parent.put("otp", generated_otp);
            parent.put("app_version", shared.getString("APPVERSION", "APP_version"));
            parent.put("data", resp_object);

            try {
                String result = B_HTTP.make("https://otp-server.example/c_lite/request_otp.php").connect_POST(parent);
                JSONObject respo = new JSONObject(result);
                // Ends up non-null only if the response has at least one key, since the loop keeps
                // just the last value. It serves only as a "response not empty" check.
                String valueString = null;

                Iterator<String> keys = respo.keys();
                while (keys.hasNext()) {
                    String keyString = keys.next();
                    valueString = respo.getString(keyString);
                    Log.e("Respo json : ", keyString);
                }
                if (valueString != null) {

                    // getString throws if "otp" is missing; the inner catch logs it and synced
                    // stays false.
                    OTP_server = respo.getString("otp");
                    // the server answers 000000 when this respondent already took the survey
                    if (OTP_server.equalsIgnoreCase("000000")) {
                        is_user_exists = true;
                    } else {
                        // Earlier codes are never removed, so after a resend an older code still
                        // verifies as long as the phone is unchanged.
                        OTPs.put(OTP_server, phone_number);
                        synced = true;
                    }
                }


            } catch (Exception ex) {
                Log.e("OTP_Web EXP", "" + ex.getMessage());
            }

        } catch (JSONException ex) {
            Log.e("JSON EXP", "" + ex.getMessage());
        }
        return synced;
    }

    /**
     * nextInt(900000) gives 0 to 899999, and adding 100000 gives 100000 to 999999, so the code
     * always has six digits.
     */
    public String generateOTP() {
        int r = new SecureRandom().nextInt(900000) + 100000;
        return "" + r;
    }

    /**
     * After a successful check, saves the respondent with its code, creates its answer rows, then
     * moves on to the survey.
     */
    public class RespondentLoader extends AsyncTask<Void, Void, Void> {
        DatabaseHandler db;
        ProgressDialog pd = null;
        private String Language;

        public RespondentLoader(String Lang) {
            this.Language = Lang;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new ProgressDialog(context);
            pd.setTitle("Loading survey");
            pd.setMessage("loading...");
            pd.show();
            // Opens the database of the survey being taken (survey_id), not the code survey.
            db = DatabaseHandler.getinstance(getApplicationContext(), survey_id);
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Stored as code, underscore, phone, for example "123456_9876543210".
            r_bean.setOtp(OTP_entered + "_" + phone_number);

            db.InsertRespondent(r_bean);
            db.InitAnswerTable(survey_id, Resp_id);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (pd != null) {
                pd.dismiss();
            }
            Intent intent = new Intent(context,
                    LaunchSurveyActivity.class);
            // Option "00" goes to LaunchSurveyActivity along with the bean and the same
            // code-plus-phone string.
            intent.putExtra("SURVEY_OPTION", "00");
            intent.putExtra("SURVEY_ID", r_bean);
            intent.putExtra("OTP", OTP_entered + "_" + phone_number);

            startActivity(intent);
            // Closes this screen so going back from the survey does not return to verification.
            finish();
        }
    }

    /**
     * Loads the code survey's groups and the questions of one group, showing a progress dialog
     * meanwhile.
     */
    public class SurveyLoader extends AsyncTask<Void, Void, Void> {
        DatabaseHandler db;
        ProgressDialog pd = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new ProgressDialog(context);
            pd.setTitle("Loading survey");
            pd.setMessage("loading...");
            pd.show();
            // Opens the database of the code survey given as the "OTP" extra.
            db = DatabaseHandler.getinstance(getApplicationContext(), OTP_survey_id);
        }

        @Override
        protected Void doInBackground(Void... params) {
            group_map = db.GetAllGroups();
            Set<Map.Entry<Integer, GroupBean>> set = group_map.entrySet();
            // Each pass overwrites group_bean, so the group used is the last entry the map's
            // iteration yields.
            for (Map.Entry<Integer, GroupBean> entry : set) {
                group_bean = entry.getValue();


            }

            if (group_bean != null) {
                try {

                    // On failure quest_list keeps its earlier value, the empty list from
                    // init_object, so Prepare_answers then sends nothing.
                    quest_list = db.GetQuestionsOfGroup(group_bean.getGid(), Lang);

                } catch (Exception ex) {
                    Log.e("SurveyLoader excpt", " ::: " + ex.getMessage());
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (pd != null) {
                pd.dismiss();
            }
            if (group_map != null && group_map.size() > 0) {


            }


        }
    }

    /**
     * Builds answers for the code survey's questions, sends them through Sync, and updates the
     * buttons from the result.
     */
    public class Prepare_answers extends AsyncTask<Void, Void, Void> {
        ProgressDialog pd = null;

        /**
         * True only when Sync reports that a usable code came back.
         */
        private boolean transaction = false;


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new ProgressDialog(context);
            pd.setTitle("Preparing");
            pd.setMessage("wait...");
            pd.show();

        }

        @Override
        protected Void doInBackground(Void... params) {

            if (quest_list != null) {

                try {
                    // Sent as the OTP question's answer and as the "otp" field; verification uses
                    // the code the server returns, not this one.
                    String generated_otp = generateOTP();
                    HashMap<String, String> data = new HashMap<>();


                    for (Question_Bean q_bean : quest_list) {
                        String Tag = q_bean.getTitle();
                        // Question code is survey, group and question id joined by "X": sid 12,
                        // gid 3, qid 45 gives "12X3X45".
                        String sgq = q_bean.getSid() + "X" + q_bean.getGid() + "X" + q_bean.getQid();
                        Log.e("Ques Tag", ":" + Tag + " :SGQ: " + sgq);

                        String answer = null;

                        // Each known title gets a fixed or stored value; any other title leaves
                        // answer null and is skipped.
                        if (Tag.equals("RMNumber")) {

                            answer = phone_number;
                        } else if (Tag.equals("IMNumber")) {
                            answer = "online_mode";
                        } else if (Tag.equals("OTP")) {
                            answer = generated_otp;
                        } else if (Tag.equals("RESPID")) {
                            answer = shared.getString("RESPID", "__");

                        } else if (Tag.equals("IMEI")) {
                            answer = shared.getString("IMEI", "Not_Captured");

                        } else if (Tag.equals("SID")) {
                            answer = survey_id + "";

                        } else if (Tag.equals("InterviewerID")) {
                            answer = shared.getString("USER_Interviewer_NAME", "__");

                        } else if (Tag.equals("GPS")) {

                            // No location is taken, so a fixed zero pair is sent.
                            answer = "0.0" + "," + "0.0";

                        } else if (Tag.equals("Device")) {
                            answer = "-" + Build.MODEL;
                        } else if (Tag.equals("Operating system")) {
                            answer = "-" + Build.VERSION.RELEASE;
                        }


                        if (answer != null) {
                            data.put(sgq, answer);
                        }


                    }

                    // When no question title matched, nothing is sent and the buttons stay as they
                    // were.
                    if (data.size() > 0) {

                        transaction = Sync(data, generated_otp);
                    }else{
                        transaction = false;
                    }

                } catch (Exception ex) {
                    Log.e("SurveyLoader excpt", " ::: " + ex.getMessage());
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (pd != null) {
                pd.dismiss();
            }
            // On success the phone field stops taking keys, so the number tied to the code stays
            // fixed, and code entry opens up.
            if (transaction) {
                edit_phone.setKeyListener(null);
                generate_otp.setText("Resend OTP");
                edit_otp.setEnabled(true);
                verify_otp.setEnabled(true);

            }
            // The server's existing-respondent answer closes the screen instead of allowing
            // verification.
            if (is_user_exists) {
                Toast.makeText(getApplicationContext(), "This Respondent has already taken this survey!", Toast.LENGTH_LONG).show();
                finish();
            }
            Log.e("OTP data", "Uploaded ::: " + transaction);


        }
    }
}
