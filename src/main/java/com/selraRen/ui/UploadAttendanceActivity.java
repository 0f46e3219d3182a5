/*
 * Uploads one stored attendance record and then its photos, reporting progress on screen. onCreate
 * takes resp_id from the extras and, only if extras exist, binds the views and starts
 * AttUploadTask. On a worker thread the task loads the respondent, refuses records not started
 * today, builds a JSON request from the live data plus device and user info, and posts it. It then
 * acts on each attendance_code in the reply. On 700 it records history and backup, uploads
 * unsynced photos in batches, deletes the files the server confirms, and removes the respondent.
 * The post_* helpers move every Toast and text change onto the main thread.
 */
package com.selraRen.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.selraRen.R;
import com.selraRen._application.C_Lite_Application;
import com.selraRen.beans.Respondents_bean;
import com.selraRen.beans.Surveys;
import com.selraRen.connection.B_HTTP;
import com.selraRen.constant.Constants;
import com.selraRen.database.DatabaseHandler;
import com.selraRen.log.Log;
import com.selraRen.util.C_Lite_utillity;
import com.selraRen.util.FileUploader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UploadAttendanceActivity extends AppCompatActivity {

    private Context context;
    private SharedPreferences shared;
    /**
     * Respondent id from the extras; AttUploadTask reads this field, not its own respondent_id,
     * for the lookup and the info block.
     */
    private String resp_id;

    private TextView tv_about_resp, tv_data_upld, tv_img_upld;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_attendance);

        context = this;
        shared = getSharedPreferences("com.selraren", Context.MODE_PRIVATE);

        Bundle bundle = getIntent().getExtras();
        if(bundle != null)
        {
            resp_id=bundle.getString("resp_id");
             // Views are bound before the task starts because the post_* helpers write to them;
             // without extras neither happens and the screen stays idle.
             init_views();
            new AttUploadTask(resp_id).execute();
        }
    }
    private void init_views()
    {
        tv_about_resp = (TextView) findViewById(R.id.res_about);
        tv_data_upld = (TextView) findViewById(R.id.res_status);
        tv_img_upld = (TextView) findViewById(R.id.res_img_status);

        findViewById(R.id.btn_done_upload).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
    private class AttUploadTask extends AsyncTask<Void, Void, Void> {

        ProgressDialog pd = null;
        String respondent_id;

        AttUploadTask(String _respondent_id)
        {
            this.respondent_id=_respondent_id;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pd = new ProgressDialog(context);
            pd.setTitle("Uploading");
            pd.setMessage("wait...");
            pd.show();
        }
        @Override
        protected Void doInBackground(Void... params) {

            try {
                DatabaseHandler db = DatabaseHandler.getInitinstance(context);
                // The respondent and the survey are both looked up under the ATTENDENCE constant;
                // sur supplies the survey version sent in info.
                Respondents_bean r_bean = db.GetRespondent(Constants.ATTENDENCE, resp_id);
                Surveys sur = db.get_stored_survey_Updates(Constants.ATTENDENCE);

                // Posted before the today check, so the user sees which record is rejected.
                post_respondant(r_bean);

                // A record whose start time is not today is not sent and stays in the local
                // database.
                if(!C_Lite_utillity.IsToday(r_bean.getStart_time()))
                {
                    post_message("This attendance is not for today.");
                    return null;
                }

                HashMap<String,String> values = new HashMap<String, String>();
                // If reading live data fails, nothing is sent and the local record is kept.
                try {
                    values = db.GetLiveData(r_bean);
                } catch (Exception ex) {
                    Log.e("temp_query EXP", "" + ex.getMessage());
                    return null;
                }

                /** request preparation start here **/
                JSONObject req = new JSONObject();
                req.put("request_code", 361);
                req.put("type", "attendance_in");

                JSONArray jArr = new JSONArray();

                JSONObject data = new JSONObject();
                JSONObject info = new JSONObject();

                // Id keys are dropped case-insensitively, so ID or RESPID go too; the id travels
                // in info as resp_id instead.
                for (String key : values.keySet()) {
                    if (!key.equalsIgnoreCase("respid") && !key.equalsIgnoreCase("resp_id") && !key.equalsIgnoreCase("id")) {
                        data.put(key, values.get(key));
                    }
                }

                // Missing preferences fall back to placeholder strings, which are then sent as
                // they are.
                String user = shared.getString("USER_Interviewer_NAME", "User");

                info.put("resp_id", resp_id);
                info.put("imei", shared.getString("IMEI", "IMEI"));
                info.put("user_id", user);
                info.put("survey_version", "" + sur.getS_version());
                info.put("app_version", shared.getString("APPVERSION", "APP_version"));
                // The request body is request_code, type and request, an array of exactly two
                // objects: data first, then info.
                jArr.put(data);
                jArr.put(info);

                req.put("request", jArr);
                Log.e("request", "" + req);
                // Blocking POST on the worker thread. A reply that isn't JSON, or that lacks
                // response_code or error_message, throws and reaches the catch below with only a
                // log line.
                String bufferString = B_HTTP.make("https://app-server.example/c_lite/master_sv8.php").connect_POST(req);

                Log.e("bufferString", "" + bufferString);

                JSONObject res_Obj = new JSONObject(bufferString);

                int status = res_Obj.getInt("response_code");
                String error_msg = res_Obj.getString("error_message");

                // Any other response_code shows the server's error_message. Each entry of response
                // is handled by its attendance_code, and codes other than 700, 701 and 702 are
                // ignored.
                if (status == 200) {
                    JSONArray resArray = res_Obj.getJSONArray("response");
                    for (int i = 0; i < resArray.length(); i++) {
                        JSONObject resObj = resArray.getJSONObject(i);
                        int att_code = resObj.getInt("attendance_code");

                        if (att_code == 700) {
                            post_data_success("Data uploaded");
                            // History and backup are updated as soon as the data is accepted and
                            // before any photo goes up, so they stay updated even when the media
                            // upload fails.
                            db.updateHistory(r_bean.getS_id(), r_bean.getResp_id(), System.currentTimeMillis());
                            db.updateBackUp(r_bean);

                            // upload the respondent's photos not yet synced, then delete the uploaded ones
                            String photo_dir = Constants.SD_CARD_Photo_Dir + "/" + r_bean.getResp_id();
                            // Paths of the files in the respondent's photo folder and in one level
                            // of subfolders.
                            ArrayList<String> files = getPhotosFromSdcard("" + r_bean.getResp_id());

                            // Names already recorded as synced for this folder; upload_it skips
                            // any file whose bare name is in this list.
                            ArrayList<String> al_synced = db.Get_Photos(photo_dir + "/");
                            ArrayList<String> uploaded = upload_it(files, al_synced);
                            if (uploaded == null) {
                                post_message("Media not uploaded");
                                // Skips the file deletion and the respondent removal for this
                                // entry; the loop moves on to the next entry.
                                continue;
                            }
                            // Only names the server lists back are deleted locally; files it
                            // didn't list stay on disk.
                            for (String file : uploaded) {
                                File f = new File(photo_dir + "/" + file);
                                // A name that resolves outside photo_dir, for instance one
                                // containing ../, is skipped, so deletion stays inside the
                                // respondent's folder.
                                if (!isInsideDir(new File(photo_dir), f)) {
                                    continue;
                                }
                                f.delete();
                                Log.e("deleting image", "" + file);
                            }
                            File dir = new File(photo_dir);
                            // The folder is removed only once it is empty, so any photo not
                            // deleted above keeps it.
                            if (dir.exists() && dir.listFiles().length == 0) {
                                Log.e("deleting dir", "" + photo_dir);
                                dir.delete();
                            }

                            post_media_success("Media uploaded");
                            // Reached only when every photo batch went up; after a failed one the
                            // respondent is kept.
                            db.Delete_Respondent(r_bean.getS_id(), r_bean.getResp_id());

                        } else if (att_code == 701) {
                            // Codes 701 and 702 update the application's attendance state (702
                            // calls attendance_in and then attendance_out) and toast the server's
                            // error_message.
                            C_Lite_Application.getInstance().attendance_in();
                            post_message(error_msg);
                        } else if (att_code == 702) {
                            C_Lite_Application.getInstance().attendance_in();
                            C_Lite_Application.getInstance().attendance_out();
                            post_message(error_msg);
                        }
                    }
                    /** json parser end here **/
                }else
                {
                    post_message(error_msg);
                }
            } catch (Exception ex) {
                // Every failure in the task ends here with a log line only; onPostExecute still
                // dismisses the dialog.
                Log.e("upload attnd Excpt", "" + ex.getMessage());
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (pd != null) {
                pd.dismiss();
            }

        }
    }
    private void post_message(final String msg) {
        // doInBackground runs on a worker thread, so Toasts and view updates are posted to the
        // main looper; ""+msg turns a null into the text null.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                Toast.makeText(getApplicationContext(),""+msg,Toast.LENGTH_SHORT).show();
            }
        });
    }
    private void post_respondant(final Respondents_bean bean) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                // Shows bean.toString() as the respondent summary.
                tv_about_resp.setText(bean.toString());
            }
        });
    }
    private void post_data_success(final String msg) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                // The label text is fixed; msg reaches only the Toast.
                tv_data_upld.setText("Data uploaded successfully.");
                Toast.makeText(getApplicationContext(),""+msg,Toast.LENGTH_SHORT).show();
            }
        });
    }
    private void post_media_success(final String msg) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                tv_img_upld.setText("Images uploaded successfully.");
                Toast.makeText(getApplicationContext(),""+msg,Toast.LENGTH_SHORT).show();
            }
        });
    }
    private boolean isInsideDir(File base, File target) {
        try {
            // The separator is appended so sibling folders don't match. For example, base /p/12
            // gives the prefix /p/12/, so /p/123/a.jpg fails while /p/12/a.jpg passes. Canonical
            // paths resolve .. first, and any error counts as outside.
            String basePath = base.getCanonicalPath() + File.separator;
            return target.getCanonicalPath().startsWith(basePath);
        } catch (Exception ex) {
            return false;
        }
    }
    private ArrayList<String> getPhotosFromSdcard(String resp_id) {
        ArrayList<String> paths = new ArrayList<String>();
        File file = new File(Constants.SD_CARD_Photo_Dir + "/" + resp_id + "/");
        // A missing folder gives an empty list. Only one level of subfolders is expanded, and
        // entries found there are added as they are, folders included.
        if (file.isDirectory()) {
            File[] listFile = file.listFiles();

            for (int i = 0; i < listFile.length; i++) {
                if (listFile[i].isDirectory()) {
                    File[] subFiles = listFile[i].listFiles();
                    for (int j = 0; j < subFiles.length; j++) {
                        paths.add(subFiles[j].getAbsolutePath());
                    }
                } else {
                    paths.add(listFile[i].getAbsolutePath());
                }
            }
        }
        Log.e("List", "" + paths);
        return paths;
    }
    private ArrayList<String> getAudioFromSdcard(String resp_id) {
        // Same walk as getPhotosFromSdcard, rooted at the audio folder.
        ArrayList<String> paths = new ArrayList<String>();
        File file = new File(Constants.SD_CARD_AUDIO_Dir + "/" + resp_id + "/");
        if (file.isDirectory()) {
            File[] listFile = file.listFiles();

            for (int i = 0; i < listFile.length; i++) {
                if (listFile[i].isDirectory()) {
                    File[] subFiles = listFile[i].listFiles();
                    for (int j = 0; j < subFiles.length; j++) {
                        paths.add(subFiles[j].getAbsolutePath());
                    }
                } else {
                    paths.add(listFile[i].getAbsolutePath());
                }
            }
        }
        Log.e("List", "" + paths);
        return paths;
    }
    /**
     * Sends only files whose name is not in synced, in batches of 20: 45 files go as 20, 20 and 5.
     * Returns the names the server lists back across all batches. An error stops the remaining
     * batches and returns null.
     */
    private ArrayList<String> upload_it(ArrayList<String> imgPaths_final, ArrayList<String> synced) {
        ArrayList<String> responseList = new ArrayList<String>();
        try {
            String charset = "UTF-8";
            ArrayList<File> imgPaths = new ArrayList<File>();
            for (int i = 0; i < imgPaths_final.size(); i++) {

                String file = new File(imgPaths_final.get(i)).getName();
                // Compared by bare name, so a file in a subfolder that shares a synced name is
                // skipped too.
                if (!synced.contains(file)) {
                    imgPaths.add(new File(imgPaths_final.get(i)));
                }
            }

            // With nothing left to send, no request is made and an empty list comes back, so the
            // caller deletes no files and still removes the respondent.
            if (imgPaths.size() > 0) {
                String requestURL = "https://app-server.example/SV8/image_upload.php";
                /** 20 sized subList of imgPaths **/
                int fullSize = imgPaths.size();
                int sizeOfSubList = 20;

                ArrayList<List<File>> partitioned = new ArrayList<>();
                for (int i = 0; i < fullSize; i += sizeOfSubList) {
                    // These subList views share storage with imgPaths, which is not changed after
                    // this point.
                    partitioned.add(imgPaths.subList(i, Math.min(fullSize, i + sizeOfSubList)));
                }
                for (List<File> list : partitioned) {
                    Log.e("Partition size : ", "" + list.size());
                    FileUploader multipart = new FileUploader(requestURL, charset);

                    // Each batch is its own multipart request: a name field plus up to 20 files
                    // under image[].
                    multipart.addFormField("name", "NONE");
                    for (File image : list) {
                        multipart.addFilePart("image[]", image);
                        Log.e("image[]", "" + image);
                    }

                    String response = multipart.finish(); // response from server.
                    Log.e("SERVER REPLIED:", "SERVER REPLIED:" + response);
                    // The reply must be a JSON array of strings; otherwise the exception returns
                    // null even though earlier batches were already sent.
                    JSONArray array = new JSONArray(response);

                    for (int i = 0, len = array.length(); i < len; i++) {
                        String name = array.getString(i);
                        responseList.add(name);
                    }
                }
            }
        } catch (Exception ex) {
            Log.e("Upload Exception", "" + ex.getMessage());
            return null;
        }
        return responseList;
    }
}
