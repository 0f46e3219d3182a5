/*
 * A survey question view that asks for a phone number, requests a one-time code from a server in
 * the background, and checks a typed code against the codes received so far. The two-argument
 * constructor must be used before getView, since getView reads quest_bean. Tapping generate stores
 * the validated number in phone_number, and the Generate task posts it and records the returned
 * code in OTPs. verify_OTP compares the typed code with those entries. JsonUploadTask separately
 * posts one respondent's stored answers as JSON and, on success, backs up and then deletes that
 * respondent locally.
 */
package com.selraRen.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.selraRen.R;
import com.selraRen.beans.Question_Bean;
import com.selraRen.beans.Respondents_bean;
import com.selraRen.beans.Surveys;
import com.selraRen.constant.TAG_Bean;
import com.selraRen.database.DatabaseHandler;
import com.selraRen.log.Log;
import com.selraRen.receivers.ConnectionDetector;
import com.selraRen.util.C_Lite_utillity;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OTP_Quest extends View{

    private Button generate_otp,verify_otp;
    private EditText edit_phone,edit_otp;

    /**
     * Built in code with zero size and given the TAG_Bean; it is not added to the inflated layout
     * here.
     */
    private EditText otp_real;
    private TextView status;
    /**
     * Static, so every instance shares one animation, and each getView call replaces it.
     */
    private static Animation shakeAnimation;
    private Context context;
    /**
     * OTP_server is only assigned in JsonUploadTask, from the upload response.
     */
    private String OTP_entered,phone_number, OTP_server;

    String Resp_id;
    SharedPreferences shared;

    /**
     * Maps each received code to the phone number it was requested for; if the same code comes
     * back again, the later number overwrites the earlier one.
     */
    private HashMap<String, String> OTPs;
    Question_Bean quest_bean;

    Respondents_bean r_bean;
    String survey_id ="_";
    DatabaseHandler db;

    public OTP_Quest(Context context) {
        super(context);
        this.context = context;
    }


    public OTP_Quest(Context context, Question_Bean bean) {
        super(context);

        this.context = context;
        quest_bean = bean;
        survey_id =""+ quest_bean.getSid();

        // RESPID falls back to "_" when it was never stored.
        shared = context.getSharedPreferences("com.selraren", Context.MODE_PRIVATE);
        Resp_id = shared.getString("RESPID", "_");

        OTPs = new HashMap<>();

    }

    public View getView(ViewGroup parent){
        View view = LayoutInflater.from(context).inflate(R.layout.otp_view, parent, false);

        shakeAnimation = new AlphaAnimation(1,0);
        shakeAnimation.setDuration(800);
        shakeAnimation.setInterpolator(new LinearInterpolator());
        shakeAnimation.setRepeatCount(Animation.INFINITE);
        shakeAnimation.setRepeatMode(Animation.REVERSE);

        // Builds the question key from survey, group and question ids, e.g. sid 12, gid 3, qid 45
        // gives "12X3X45".
        String sgq = quest_bean.getSid()+"X"+quest_bean.getGid()+"X"+quest_bean.getQid();
        TAG_Bean tag = new TAG_Bean();
        tag.setTag_name(sgq);
        tag.setCount(0);
        // Any case of "Y" marks the question mandatory (1); every other value gives 0.
        // getMandatory must not return null here.
        tag.setMendatory((quest_bean.getMandatory().equalsIgnoreCase("Y")) ? 1 : 0);

        status = (TextView) view.findViewById(R.id.status);

        otp_real = new EditText(context);
        otp_real.setHeight(0);
        otp_real.setWidth(0);

        otp_real.setTag(tag);

        TextView text = (TextView) view.findViewById(R.id.question_text);

        edit_phone = (EditText) view.findViewById(R.id.edit_phone);
        edit_phone.setInputType(InputType.TYPE_CLASS_PHONE);
        edit_phone.addTextChangedListener(new PhoneNumberFormattingTextWatcher());

        edit_otp = (EditText) view.findViewById(R.id.edit_otp);

        generate_otp = (Button)view.findViewById(R.id.generate_otp);

        verify_otp = (Button)view.findViewById(R.id.verify_otp);

        generate_otp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // validate also copies the field text into phone_number, which the generate task
                // sends and verify_OTP compares against.
                if(!validate(edit_phone))
                    show_err_message("Enter valid details");
                else{
                    ConnectionDetector conection = new ConnectionDetector(context);
                    // With no connection nothing is shown and no request starts.
                    if(conection.isConnectingToInternet()){
                        // Clears an earlier error by writing a single space in gray.
                        show_message(" ");
                        generate_OTP();
                    }
                }
            }
        });


        verify_otp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(verify_OTP()){
                }
            }
        });

        String Str = C_Lite_utillity.ParseQuestionString(quest_bean.getQuestion());
        text.setText(Str);
        text.setTag("otp_question");

        return view;
    }


    /**
     * Passes only when some non-space text remains after trimming: "   " fails, " 555 0100"
     * passes. The stored phone_number is the untrimmed text, including any separators the
     * formatting watcher inserted.
     */
    private boolean validate(EditText edit_phone) {

        boolean validated_checker = false;
        if (edit_phone.length() > 0 && edit_phone.getText().toString().trim().length() > 0){
            validated_checker=true;
            phone_number = edit_phone.getText().toString();
        }

        return validated_checker;
    }


    //Method to show an error message on screen
    private void show_err_message(String message) {
        if(status!=null) {
            status.setTextColor(Color.RED);
            status.setText("" + message);

        }
    }

    private void show_message(String message) {
        if(status!=null) {
            status.setTextColor(Color.GRAY);
            status.setText("" + message);

        }
    }

    /**
     * Returns before the request finishes. The outcome appears only as a new entry in OTPs.
     */
    private boolean generate_OTP() {
        boolean varified = false;

        new Generate().execute();

        return varified;
    }

    /**
     * Looks the typed text up as a key and succeeds only if that code was received for exactly the
     * current phone_number string. E.g. with OTPs {"4821": "555 0100"}, typing 4821 passes while
     * phone_number is "555 0100", but fails after a different number has been validated.
     */
    private boolean verify_OTP() {
        boolean varified = false;

        OTP_entered = edit_otp.getText().toString();
        String phn =OTPs.get(OTP_entered);
        if(phn!=null && phn.equals(phone_number)){
            varified=true;
        }

        return varified;
    }

    /**
     * Does its database and network work on the calling thread, so it must run off the UI thread.
     * context is replaced by ctx, so later dialogs use this context.
     */
    public void JsonUploadTask(Context ctx,Respondents_bean r_bea) {

        db = DatabaseHandler.getinstance(ctx,""+r_bea.getS_id());
        context=ctx;
        r_bean=r_bea;

        ConnectionDetector conection = new ConnectionDetector(context);
        // Without a connection it returns without touching the database.
        if (conection.isConnectingToInternet()) {

            HashMap<String, String> values = new HashMap<>();
            try {
                // If reading the respondent's data fails, it logs and returns before any request
                // is sent.
                values = db.GetLiveData(r_bean);
            } catch (Exception ex) {
                Log.e("temp_query EXP", "" + ex.getMessage());
                return;
            }

            Surveys sur = db.get_stored_survey_Updates(r_bean.getS_id());

            try {

                JSONObject parent = new JSONObject();
                JSONObject table_object = new JSONObject();
                JSONObject resp_object = new JSONObject();

                // The id-like keys are left out because the respondent id already serves as the
                // key of table_object.
                for (Map.Entry m : values.entrySet()) {

                    String key = (String) m.getKey();
                    Object value =  m.getValue();

                    if (key.equalsIgnoreCase("respid") || key.equalsIgnoreCase("resp_id") || key.equalsIgnoreCase("id"))
                        continue;
                    resp_object.put(key, value);
                }

                // Resulting shape: {"imei", "user_id", "survey_version", "app_version", "<survey
                // id>": {"<resp id>": {answers}}}.
                table_object.put(r_bean.getResp_id(),resp_object);

                SharedPreferences shared = context.getSharedPreferences("com.selraren", Context.MODE_PRIVATE);
                // Each preference falls back to a placeholder string when missing, so the request
                // is still sent.
                String user = shared.getString("USER_NAME","User");

                parent.put("imei",shared.getString("IMEI","IMEI"));
                parent.put("user_id",user);
                parent.put("survey_version",""+sur.getS_version());
                parent.put("app_version",shared.getString("APPVERSION","APP_version"));

                parent.put(r_bean.getS_id(),table_object);

                Log.e("parent",""+parent);

                String data = parent.toString();

                try {

                    URL url = new URL("https://survey-server.example/c_lite/request_otp.php");
                    HttpURLConnection httpcon = (HttpURLConnection) url.openConnection();
                    httpcon.setDoOutput(true);
                    httpcon.setRequestProperty("Content-Type", "application/json");
                    httpcon.setRequestProperty("Accept", "application/json");
                    httpcon.setRequestMethod("POST");
                    httpcon.setUseCaches(false);
                    httpcon.setDefaultUseCaches(false);
                    httpcon.setAllowUserInteraction(false);

                    OutputStream os = httpcon.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                    writer.write(data);

                    writer.close();
                    os.close();


                    BufferedReader br = new BufferedReader(new InputStreamReader(httpcon.getInputStream(), "UTF-8"));
                    String line = null;
                    StringBuilder sb = new StringBuilder();
                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                    }
                    br.close();
                    String result = sb.toString();

                    // Log the response in chunks of maxLogSize characters
                    int maxLogSize = 1000;
                    // The loop runs length/1000 + 1 times. For 2500 characters it logs 0–1000,
                    // 1000–2000 and 2000–2500. For exactly 2000 the third chunk is empty.
                    for (int i = 0; i <= result.length() / maxLogSize; i++) {
                        int start = i * maxLogSize;
                        int end = (i + 1) * maxLogSize;
                        end = end > result.length() ? result.length() : end;
                        Log.e("Result", result.substring(start, end));
                    }

                    JSONObject respo = new JSONObject(result);

                    if (respo != null) {
                        Iterator<String> keys = respo.keys();
                        String key = null;
                        String valueString = null;
                        while (keys.hasNext()) {
                            key = keys.next();
                            // getString turns non-string values into text, so a JSON boolean true
                            // also reads as "true".
                            valueString = respo.getString(key);
                            Log.e("Respo json : ", key + " : " + valueString);
                        }

                        // The last value in the response decides success
                        if (valueString != null && valueString.equalsIgnoreCase("true")) {

                            // If "otp" is missing, getString throws into the catch below, so the
                            // backup and delete are skipped and the respondent stays stored.
                            this.OTP_server= respo.getString("otp");
                            // The backup is written before the delete, so the answers still exist
                            // somewhere after the respondent row is removed.
                            db.updateBackUp(r_bean);
                            db.Delete_Respondent(r_bean.getS_id(),r_bean.getResp_id());
                        } else {
                            return;
                        }
                    }
                } catch (Exception ex) {
                    // Network, HTTP and response-parsing failures end here, leaving the local
                    // respondent untouched.
                    Log.e("Upload EXP", "" + ex.getMessage());
                }

            } catch (JSONException ex) {
                // Only errors while building the request JSON reach this handler.
                Log.e("JSON EXP", "" + ex.getMessage());
            }
        }
    }




    /**
     * Background request for a code. It sends phone_number as a URL-encoded form field and, on
     * success, adds the returned code to OTPs.
     */
    private class Generate extends AsyncTask<Void, Void, Void> {

        private ProgressDialog pd;
        private String otp;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new ProgressDialog(context);
        }

        @Override
        protected Void doInBackground(Void... params) {

            String phone = phone_number ;

            try {

                //Encode phone number to send it as a form parameter
                phone = "phone=" + Uri.encode(phone);

                String _URL = "https://survey-server.example/c_lite/request_otp.php";


                HttpURLConnection con  = (HttpURLConnection) new URL(_URL).openConnection();
                con.setRequestMethod("POST");
                con.setDoOutput(true);

                con.setUseCaches(false);
                con.setDefaultUseCaches(false);

                con.connect(); //connect to server

                //Send phone to server
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(con.getOutputStream()));
                writer.write(phone);
                writer.flush();

                //Read what server echo back
                BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
                StringBuffer response = new StringBuffer();
                String inputLine;
                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
                in.close();

                //Returned otp
                String bufferString = response.toString();
                Log.e("Result OTP String","received " + bufferString.length() + " chars");

                JSONObject json = new JSONObject(bufferString);
                // The JSONObject constructor throws on malformed text instead of returning null,
                // so bad responses go to the catch block.
                if(json == null)
                    return null;

                String otp = json.getString("otp");

                if(otp != null) {

                    Log.e("OTP success ", "OTP received");
                    // phone_number is read again at this point, so the code is tied to whatever
                    // number the field holds when the response arrives.
                    OTPs.put(otp, phone_number);
                }

                return null;

            } catch (Exception e) {
                // On any failure no code is recorded and the status line is not updated, so
                // verification of that number keeps failing.
                Log.e("OTP Except",""+e.getMessage());
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            //Close the progress dialog if exist
            try {
                if(pd != null) {
                    if (pd.isShowing()) {
                        pd.dismiss();
                    }
                }
            } catch (Exception e) {
            }
        }
    }


}
