/*
 * Runs a three-stage quality-check flow for one survey respondent. The reviewer enters a
 * respondent ID, which is looked up on the server; the respondent's details, photo and stored GPS
 * are then shown and the review form opens. Submitting the form posts the QC result and, for photo
 * categories, uploads the QC photo before the confirm stage appears. The stages are view sections
 * hidden by first_step and revealed by next_form_step and next_confirm_step, so a later stage
 * appears only after the earlier background task succeeds. Activity fields carry the shared state:
 * the verify task fills the respondent data and photo path, the GPS poll fills the coordinates,
 * and the submit task reads them all.
 */
package com.selraRen.ui.QC;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.IdRes;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.selraRen.R;
import com.selraRen.beans.Respondents_bean;
import com.selraRen.beans.Surveys;
import com.selraRen.camera.CameraActivity;
import com.selraRen.connection.B_HTTP;
import com.selraRen.constant.Constants;
import com.selraRen.gps.GPSTracker;
import com.selraRen.loaders.Lite_Progress;
import com.selraRen.log.Log;
import com.selraRen.receivers.ConnectionDetector;
import com.selraRen.util.C_Lite_utillity;
import com.selraRen.util.FileUploader;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.tapadoo.alerter.Alerter;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class QcFormActivity extends AppCompatActivity implements OnClickListener {
    private static final int ACTION_REQUEST_CAMERA = 1;
    public static final int ACTION_REQUEST_GALLERY = 1881;
    /**
     * QC status choices shown by init_categories; their order matters, because positions 0 and 1
     * make the QC photo mandatory.
     */
    private String[] categories = {"Accompaniments", "Personal Back Checks", "Telephonic Back Checks"};
    private View confirm_container; // confirmation container
    private Context context;
    private View done_form,// Done image of form container
            done_verify;// Done image of Verify container
    private Button btn_done,// Done button
            btn_map,// Map launcher
            btn_verify,// Respondent Verify
            btn_qc_status,// Category Selection
            btn_submit;// Submit form
    private TextView survey_title, about_respondent;
    private GPSTracker GPS;
    private ImageView ic_history, ic_location;
    /**
     * Local path where CameraActivity is asked to save the QC photo. It stays null until a
     * respondent is verified, and is built from the directory constant, respondent ID, survey ID
     * and sgq.
     */
    private String image_path;
    private ImageView resp_image, qc_image;
    private Intent globle_intent;
    /**
     * Layout params that shrink a finished stage's container to full width and a fixed 100dp
     * height once the next stage opens.
     */
    private LinearLayout.LayoutParams done_params;
    /**
     * Set only by Checking_GPS when a non-zero fix arrives; a latitude of 0 is treated as "no
     * location yet" by Verify_Form and the submit task.
     */
    private double latitude, longitude;
    /**
     * reject_status is "1" or "0" from the radio group. sgq is the server key under which the QC
     * photo name is posted. respo_existing_gps is the respondent's stored location string, used
     * for the map.
     */
    private String reject_status, selected_qc_status, sgq, resp_id, resp_image_path, respo_existing_gps;
    private View form_container, verify_container;
    private EditText edit_resp_id;
    private RadioGroup rg_status;   //Reject Status Radio Group
    /**
     * True only for the first two categories; it decides whether submit requires the photo file
     * and then uploads it.
     */
    private boolean is_photo_mandatory;
    private SharedPreferences shared;
    private Toolbar toolbar;
    private String initialURI = null;

    Respondents_bean respondent;
    Surveys survey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qc_form);

        context = this;

        // The target is 100dp converted to pixels and rounded to the nearest pixel; at density 2.0
        // this gives 100*2+0.5 = 200.5, truncated to 200.
        final float scale_D = getResources().getDisplayMetrics().density;
        int _100px = (int) (100 * scale_D + 0.5f);
        done_params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, _100px);

        shared = getSharedPreferences("com.selraren", Context.MODE_PRIVATE);

        globle_intent = getIntent();
        Bundle extras = globle_intent.getExtras();
        // setupToolbar reads survey straight away, so an intent without extras finishes the
        // activity and returns before any view setup.
        if (extras == null) {
            Log.e("Exiting", "Bundle null hai ");
            finish();
            return;
        } else {
            survey = extras.getParcelable("survey");
        }

        setupToolbar();

        initViews();
        Show_message("Hi, welcome to QC section !", 1);

        // Hides every stage except respondent verification; the other stages are revealed one by
        // one as tasks succeed.
        first_step();
    }

    private void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            final ActionBar ab = getSupportActionBar();
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowTitleEnabled(false);
            toolbar.setNavigationIcon(R.drawable.ic_action_back);
            toolbar.setNavigationOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

            survey_title = (TextView) toolbar.findViewById(R.id.survey_title);
            // For example, title "Retail" with ID 12 shows as "Retail( ID : 12 )".
            survey_title.setText(survey.getSurvey_title() + "( ID : " + survey.getS_id() + " )");

            ic_history = (ImageView) toolbar.findViewById(R.id.ic_history);
            ic_history.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reuses the incoming intent, so its extras, including the survey, are passed
                    // on to the history screen.
                    if (new ConnectionDetector(context).isConnectingToInternet()) {
                        globle_intent.setClass(context, QC_HistoryActivity.class);
                        startActivity(globle_intent);
                    } else {
                        Show_message("You are not connected to internet!", 0);

                    }
                }
            });

            ic_location = (ImageView) toolbar.findViewById(R.id.ic_location);
            ic_location.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each tap creates a fresh tracker and, if a provider is available, starts the
                    // polling task that fills latitude and longitude.
                    GPS = new GPSTracker(context);

                    try {
                        if (GPS.isProviderEnabled() == true && GPS.canGetLocation() == true) {
                            new Checking_GPS().execute();
                        } else {
                            showSettingsAlert();
                        }

                    } catch (Exception e) {
                        Log.e("Site Status >>GPS>> ", e.toString());
                    }
                }
            });
        }
    }

    /**
     * Offers the system location settings screen. Cancel also finishes this activity, so the
     * reviewer cannot stay on the form without enabling location.
     */
    public void showSettingsAlert() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        // Setting Dialog Title
        alertDialog.setTitle("GPS settings");
        // Setting Dialog Message
        alertDialog.setMessage("GPS is not enabled. Do you want to go to settings menu?");
        // On pressing Settings button
        alertDialog.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(
                        Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(intent);
            }
        });

        // on pressing cancel button
        alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                finish();
            }
        });

        // Showing Alert Message
        alertDialog.show();
    }

    /**
     * Binds every stage view and routes all button and image clicks to this activity's onClick;
     * the radio group gets its own listener.
     */
    private void initViews() {
        about_respondent = (TextView) findViewById(R.id.about_respondent);

        verify_container = findViewById(R.id.verify_container);
        form_container = findViewById(R.id.form_container);
        confirm_container = findViewById(R.id.confirm_container);

        done_verify = findViewById(R.id.done_verify);
        done_form = findViewById(R.id.done_form);

        btn_verify = (Button) findViewById(R.id.btn_verify);
        btn_qc_status = (Button) findViewById(R.id.btn_qc_status);
        btn_submit = (Button) findViewById(R.id.btn_submit);
        btn_done = (Button) findViewById(R.id.btn_done);
        btn_map = (Button) findViewById(R.id.btn_map);
        resp_image = (ImageView) findViewById(R.id.resp_image);
        qc_image = (ImageView) findViewById(R.id.qc_image);
        qc_image.setOnClickListener(this);
        resp_image.setOnClickListener(this);

        done_verify.setOnClickListener(this);
        done_form.setOnClickListener(this);

        btn_verify.setOnClickListener(this);
        btn_qc_status.setOnClickListener(this);
        btn_submit.setOnClickListener(this);
        btn_done.setOnClickListener(this);
        btn_map.setOnClickListener(this);

        edit_resp_id = (EditText) findViewById(R.id.edit_resp_id);

        rg_status = (RadioGroup) findViewById(R.id.rg_status);
        rg_status.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                // Any checked button other than the "yes" one maps to "0". Verify_Form refuses
                // submission until some button is checked, so reject_status is set by then.
                if (checkedId == R.id.radio_status_yes) {
                    reject_status = "1";
                } else {
                    reject_status = "0";
                }
            }
        });
    }

    /**
     * Shows values in a list dialog; the tapped item becomes selected_qc_status and the button's
     * label. It also sets is_photo_mandatory from the item's position, so the categories array
     * order controls which statuses need a photo.
     */
    public void init_categories(String title, String[] values) {
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.popup_list_dialog);
        dialog.setTitle(title);

        final ListView listView = (ListView) dialog.findViewById(R.id.input_list);

        dialog.show();

        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                android.R.id.text1, values);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                try {
                    // the first two categories require a QC photo
                    if (position == 0 || position == 1) {
                        is_photo_mandatory = true;
                    } else {
                        is_photo_mandatory = false;
                    }
                    selected_qc_status = (String) listView.getItemAtPosition(position);
                    btn_qc_status.setText(selected_qc_status);
                    Log.e("Selected Cat : ", "" + selected_qc_status);
                } catch (Exception ex) {
                    Log.e("Excptn", title + " : " + ex.getMessage());
                }
                dialog.cancel();
            }
        });
    }

    /**
     * On the first resume GPS is still null, so a tracker is created and polling starts, or the
     * settings alert is shown. On later resumes with a fix, the QC photo is reloaded from
     * image_path, skipping Picasso's memory cache so a new photo saved to the same path by
     * CameraActivity shows instead of a stale one.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // A zero latitude is treated as "no fix", so returning from the settings screen without a
        // location starts polling again.
        if (GPS != null && GPS.getLatitude() != 0) {
            if (image_path != null && new File(image_path).exists()) {
                Picasso.with(context).load(new File(image_path)).memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE).into(qc_image);
            }
        } else {
            GPS = new GPSTracker(context);

            try {
                if (GPS.isProviderEnabled() == true && GPS.canGetLocation() == true) {
                    new Checking_GPS().execute();
                } else {
                    showSettingsAlert();
                }

            } catch (Exception e) {
                Log.e("Site Status >>GPS>> ", e.toString());
            }
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_done:
                finish();
                break;

            case R.id.btn_map:
                // Uses the GPS string and respondent from the verify task.
                Launch_Map(respo_existing_gps);
                break;

            case R.id.btn_qc_status:
                init_categories("Select QC status.", categories);
                break;

            case R.id.btn_submit:
                Verify_Form();
                break;

            case R.id.btn_verify:
                Verify_respId();
                break;

            case R.id.qc_image:
                show_picker();
                break;
            case R.id.resp_image:
                // The viewer gets an empty title and the remote URL built by the verify task.
                showImage("", resp_image_path);
                break;

            default:
                break;
        }
    }

    private void first_step() {
        desableIT(done_verify);
        desableIT(done_form);
        desableIT(form_container);
        desableIT(confirm_container);
    }

    /**
     * Called after a successful respondent lookup: marks verification done, collapses its
     * container to the fixed height and reveals the QC form.
     */
    private void next_form_step() {

        enableIT(done_verify);
        verify_container.setLayoutParams(done_params);
        enableIT(form_container);

    }

    /**
     * Called after the QC result (and photo, when required) is stored: marks both earlier stages
     * done, collapses the form and shows the confirm section with its done button.
     */
    private void next_confirm_step() {
        enableIT(done_verify);// Enable the done image view
        enableIT(done_form);// Enable the done image view

        form_container.setLayoutParams(done_params);
        enableIT(confirm_container);// show the confirm Container
    }

    private void Verify_respId() {
        // Checks only that the field is non-empty; the ID is copied into resp_id before the task
        // starts, because the task reads that field on a background thread.
        if (edit_resp_id.length() > 0) {
            resp_id = edit_resp_id.getText().toString();
            new Verify_resp_Task().execute();

        } else {
            Show_message("Please enter a valid Respondent ID.", 0);
        }
    }

    /**
     * Checks run in order and stop at the first failure: location, then rejection status, then QC
     * status; only when all pass is the upload task started.
     */
    private void Verify_Form() {
        if (latitude == 0) {
            Show_message("Unable to find GPS location, Tap on GPS icon on top right corner.", 0);

        } else if (rg_status.getCheckedRadioButtonId() == -1) {
            Show_message("Please select Rejection status.", 0);
        } else if (selected_qc_status == null) {
            Show_message("Please select QC Status.", 0);
        } else {
            new Verify_form_Task().execute();
        }
    }

    private void desableIT(View view) {
        view.setVisibility(View.GONE);
    }

    private void enableIT(View view) {
        view.setVisibility(View.VISIBLE);
    }

    private void Launch_Map(String gps) {
        // Builds a maps query such as "loc:12.9,77.6 (Resp Name : Asha)" from the stored GPS
        // string and the verified respondent's name. setClassName sends the intent directly to the
        // maps activity instead of letting the user pick an app.
        String geoUri = "http://maps.google.com/maps?q=loc:" + gps + " (Resp Name : " + respondent.getResp_name() + ")";
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(geoUri));
        intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
        startActivity(intent);

    }

    private void Show_message(String message, int type) {
        // Every message uses the same primary colour and a one-second display; the type argument
        // does not change anything here.
        Alerter alert = Alerter.create(this).setText(message).setBackgroundColorRes(R.color.my_primary);
        alert.setDuration(1000);
        alert.show();
    }

    /**
     * Opens the in-app camera with the respondent and survey IDs, the tracker's current location
     * and the target path. The saved file at image_path is picked up by onResume when this
     * activity returns.
     */
    private void show_picker() {

        Intent intent = new Intent(context, CameraActivity.class);
        intent.putExtra("RESPID", respondent.getResp_id());
        intent.putExtra("SURVEY_ID", respondent.getS_id());
        Bundle bundle = new Bundle();
        bundle.putParcelable("LOCATION", GPS.getLocation());
        intent.putExtras(bundle);

        intent.putExtra("path", image_path);
        startActivity(intent);

    }

    /**
     * Looks up resp_id for the current survey with a "GET" request. On success it fills the
     * respondent bean, GPS string, sgq and remote photo URL, and onPostExecute opens the form
     * stage.
     */
    private class Verify_resp_Task extends AsyncTask<Void, Void, Void> {
        Lite_Progress pd;
        private boolean res;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new Lite_Progress(context);
            pd.setTitle("Verify resp Id");
            pd.setMessage("wait...");
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // A fresh bean on each attempt, so a failed lookup leaves no fields from an earlier
            // respondent.
            respondent = new Respondents_bean();
            try {
                JSONObject request = new JSONObject();

                request.put("RESPID", resp_id);
                request.put("SID", survey.getS_id());
                request.put("STATUS", "GET");
                request.put("TIME", C_Lite_utillity.getDateTime(System.currentTimeMillis()));

                Log.e("Request", " " + request);
                String bufferString = B_HTTP.make("https://survey-host.example/pms/qc_verify.php").connect_POST(request);

                Log.e("bufferString", " " + bufferString);
                // A non-JSON reply throws here and lands in the catch, leaving res false so the
                // form stays hidden.
                JSONObject reply = new JSONObject(bufferString);

                if (reply != null) {
                    if (!reply.has("STATUS") || !reply.getString("STATUS").equals("OK")) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Show_message("Not Found ! ", 0);

                            }
                        });
                    }
                    // getString throws when a key is absent, so any reply missing one of these
                    // fields also ends in the catch with res false.
                    respondent.setResp_id(reply.getString("RESPID"));
                    respondent.setResp_name(reply.getString("RespondentName"));
                    respo_existing_gps = reply.getString("GPS");
                    final StringBuilder info = new StringBuilder();
                    info.append("Respondent Id : " + respondent.getResp_id() + "\n");
                    info.append("Respondent Name : " + respondent.getResp_name() + "\n");
                    info.append("Interviewer ID : " + reply.getString("InterviewerID") + "\n");
                    info.append("Interviewer Name : " + reply.getString("InterviewerName") + "\n");
                    info.append("Submit Date : " + reply.getString("submitdate"));

                    if (reply.has("photosgq")) {
                        sgq = reply.getString("photosgq");
                    }
                    if (reply.has("resp_photosgq")) {
                        // The respondent photo URL is the photo base, the survey ID and the file
                        // name from the reply; it is kept so showImage can open it later.
                        resp_image_path = "https://survey-host.example/SV8/photos/" + survey.getS_id() + "/" + reply.getString("resp_photosgq");
                        // View updates must run on the UI thread, and doInBackground runs off it,
                        // so each one is posted through runOnUiThread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Picasso.with(context).load(resp_image_path).memoryPolicy(MemoryPolicy.NO_CACHE).into(resp_image);
                            }
                        });

                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            about_respondent.setText(info.toString());
                            about_respondent.setTextColor(ContextCompat.getColor(context, R.color.gray));
                        }
                    });
                    // Set only after every field above was read without an exception.
                    res = true;
                }
            } catch (Exception e) {
                res = false;
                e.printStackTrace();
            }
            return null;
        }

        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (pd != null && pd.isShowing()) {
                pd.dismiss();
            }
            if (res) {
                // Built here on the UI thread after the lookup, so the camera and submit steps
                // share one path; for example, survey 7, respondent 42 and sgq "Q5" give
                // ".../42/7_42_Q5_qc.jpg" under the photo directory.
                image_path = Constants.SD_CARD_Photo_Dir + "/" + resp_id + "/" + survey.getS_id() + "_" + resp_id + "_" + sgq + "_qc.jpg";
                next_form_step();
            }

        }
    }

    /**
     * Re-checks location and the required photo, then posts the QC result with a "SET" request.
     * onPostExecute either uploads the photo or goes straight to the confirm stage.
     */
    private class Verify_form_Task extends AsyncTask<Void, Void, Void> {
        Lite_Progress pd;
        private boolean res;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new Lite_Progress(context);
            pd.setTitle("Uploading");
            pd.setMessage("wait...");
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (latitude == 0) {
                res = false;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        about_respondent.setText("GPS not captured ! ");
                        about_respondent.setTextColor(ContextCompat.getColor(context, R.color.Red));
                    }
                });
            } else if (is_photo_mandatory && !new File(image_path).exists()) {
                res = false;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, "Photo not captured ! ", Toast.LENGTH_SHORT).show();
                    }
                });
            } else {
                try {
                    JSONObject request = new JSONObject();

                    request.put("RESPID", resp_id);
                    request.put("SID", survey.getS_id());
                    request.put("STATUS", "SET");
                    request.put("qcrejection", reject_status);
                    request.put("qccheck", selected_qc_status);

                    File qc_photo = new File(image_path);
                    if (qc_photo != null && qc_photo.exists()) {
                        // The photo's file name is sent under the server-supplied sgq key, and
                        // only when the file exists on disk.
                        request.put(sgq, qc_photo.getName());
                    }
                    // Sent as "latitude,longitude", for example "12.97,77.59", from the last fix
                    // stored by Checking_GPS.
                    request.put("qcgps", latitude + "," + longitude);
                    // Falls back to an empty string if no interviewer name was saved in the shared
                    // preferences.
                    request.put("qccheckuser", shared.getString("USER_Interviewer_NAME", ""));
                    request.put("qcdate", C_Lite_utillity.getDateTime(System.currentTimeMillis()));

                    Log.e("Request", " " + request);
                    String bufferString = B_HTTP.make("https://survey-host.example/pms/qc_verify.php").connect_POST(request);

                    Log.e("bufferString", " " + bufferString);
                    JSONObject reply = new JSONObject(bufferString);
                    if (reply != null) {
                        // Only an explicit STATUS of "OK" counts as success; any other reply shows
                        // "Not Submitted !" and leaves res false.
                        if (reply.has("STATUS") && reply.getString("STATUS").equals("OK")) {
                            res = true;
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Show_message("Not Submitted ! ", 0);
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    res = false;

                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            if (pd != null && pd.isShowing()) {
                pd.dismiss();
            }

            if (!res) {
                Toast.makeText(context, "Data not uploaded", Toast.LENGTH_SHORT).show();
            } else {
                // For photo categories the confirm stage waits for ImageUploader, so a failed
                // upload leaves the form open to try again; other categories advance here.
                if (is_photo_mandatory) {
                    ArrayList<String> imgPaths = new ArrayList<>();
                    imgPaths.add(image_path);

                    new ImageUploader(imgPaths, new File(image_path).getName()).execute();
                } else {
                    Toast.makeText(context, "Data uploaded", Toast.LENGTH_SHORT).show();
                    next_confirm_step();
                }
            }
        }
    }

    /**
     * Polls the tracker once a second while a non-cancellable progress dialog blocks the screen.
     * Only on a non-zero fix does it copy the coordinates into the activity fields.
     */
    private class Checking_GPS extends AsyncTask<Void, Void, Void> {
        Lite_Progress pd = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new Lite_Progress(context);
            pd.setTitle("Getting Location");
            pd.setMessage("searching....");
            pd.setCancelable(false);
            pd.show();

        }

        @Override
        protected Void doInBackground(Void... params) {
            // poll for a location fix, about once a second
            int i = 30;
            // The counter runs from 30 down to 0 inclusive and drops only on misses, so the wait
            // lasts at most 31 one-second sleeps, about 31 seconds, and ends early on the first
            // non-zero latitude.
            while (i >= 0) {

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
                if (GPS.getLatitude() == 0) {
                    Log.e("Location Not found", ":" + GPS.getLatitude());
                    i--;
                } else {
                    Log.e("Location found", ":" + GPS.getLatitude() + " , " + GPS.getLongitude());
                    break;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            super.onPostExecute(unused);

            try {
                if (pd != null && pd.isShowing()) {
                    pd.dismiss();
                }
            } catch (Exception e) {
            }
            // The tracker is read again here instead of keeping a value from the loop, so a fix
            // that arrives just after the last poll still counts.
            if (GPS.getLatitude() == 0) {
                Toast.makeText(context, "Unable to find the Location", Toast.LENGTH_SHORT).show();
            } else {
                latitude = GPS.getLatitude();
                longitude = GPS.getLongitude();
                Log.e("Your Location is", latitude + "\nLong: " + longitude);
            }
        }
    }

    /**
     * Sends the given files as one multipart POST with the file name as a form field. It expects a
     * JSON array of names in reply; a non-empty array counts as success.
     */
    private class ImageUploader extends AsyncTask<Void, Void, Void> {
        ArrayList<String> imgPaths_final;
        ArrayList<File> imgPaths;
        ArrayList<String> responseList;
        String file_name;
        ProgressDialog pd = null;

        /**
         * The list holds paths only; they are turned into File objects in doInBackground.
         */
        public ImageUploader(ArrayList<String> imgPaths, String file_name) {
            this.imgPaths_final = imgPaths;
            this.file_name = file_name;
            responseList = new ArrayList<String>();
        }

        protected void onPreExecute() {
            super.onPreExecute();
            pd = new ProgressDialog(context);
            pd.setTitle("Uploading Photo");
            pd.setMessage("please wait...");
            pd.setCancelable(false);
            pd.show();
        }

        protected Void doInBackground(Void... params) {

            try {
                imgPaths = new ArrayList<>();
                for (int i = 0; i < imgPaths_final.size(); i++) {
                    imgPaths.add(new File(imgPaths_final.get(i)));
                }

                if (imgPaths.size() > 0) {
                    String charset = "UTF-8";
                    String requestURL = "https://survey-host.example/SV8/image_upload.php";

                    FileUploader multipart = new FileUploader(requestURL, charset);
                    multipart.addFormField("name", file_name);
                    for (File image : imgPaths) {
                        // Every file goes under the same "image[]" field name, so several files
                        // arrive as one array on the server.
                        multipart.addFilePart("image[]", image);
                        Log.e("image[]", "" + image);
                    }
                    String response = multipart.finish();
                    Log.e("SERVER REPLIED:", "SERVER REPLIED:" + response);

                    // Failures in the upload or a reply that is not a JSON array end in the catch,
                    // leaving responseList empty, which onPostExecute reports as "Photo Not
                    // uploaded".
                    JSONArray array = new JSONArray(response);
                    String name;
                    for (int i = 0, len = array.length(); i < len; i++) {
                        name = array.getString(i);
                        responseList.add(name);
                        Log.e("name", "" + name);
                    }

                }
            } catch (Exception ex) {
                Log.e("Upload Exception", "" + ex.getMessage());
            }
            return null;
        }

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (responseList != null && responseList.size() > 0) {

                // Once the server accepts the photo, the local file is removed. The result is only
                // logged, and the flow moves to the confirm stage either way.
                boolean deleted = new File(image_path).delete();
                Log.e("deleted", "" + deleted);
                next_confirm_step();

            } else {
                Toast.makeText(context, "Photo Not uploaded", Toast.LENGTH_SHORT).show();
            }
            if (pd != null) {
                pd.dismiss();
            }
        }
    }

    /**
     * Shows path (a URL or file path) full-size in a borderless dialog with a transparent
     * background; the delete control is hidden, so the only action is the close button.
     */
    public void showImage(String title, String path) {
        final Dialog dialog = new Dialog(context, R.style.DialogAnimation);
        dialog.getWindow().setGravity(Gravity.CENTER);
        // The title feature must be requested before setContentView, which is why this call comes
        // first.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.image_viewer);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setTitle(title);

        final ImageView submit = (ImageView) dialog.findViewById(R.id.button_ok);

        final TextView view = (TextView) dialog.findViewById(R.id.file_name);

        final ImageView imageViewer = (ImageView) dialog.findViewById(R.id.imageViewer);
        final ImageView delete = (ImageView) dialog.findViewById(R.id.delete);
        delete.setVisibility(View.GONE);
        // Memory caching is skipped so a photo replaced on the server under the same URL is
        // fetched again.
        Picasso.with(context).load(path).memoryPolicy(MemoryPolicy.NO_CACHE).into(imageViewer);
        dialog.show();

        submit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.cancel();
            }
        });

    }
}
