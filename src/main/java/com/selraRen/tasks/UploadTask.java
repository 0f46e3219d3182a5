/*
 * Uploads one survey respondent's record to a remote server as a background task, then, once the
 * server confirms, pushes that respondent's photos and audio and removes the local copies. The
 * constructor binds the respondent, a per-survey database handle and a callback. onPreExecute
 * prepares a progress dialog, doInBackground runs process_data, and onPostExecute dismisses the
 * dialog. process_data checks connectivity, reads the row, posts it as JSON and writes a raw
 * backup. On a "true" reply it records history, uploads media in batches, and deletes the uploaded
 * files and then the respondent row. Toasts and callback results are posted to the main looper
 * because process_data runs off the UI thread.
 */
package com.selraRen.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.selraRen.beans.Respondents_bean;
import com.selraRen.beans.Surveys;
import com.selraRen.constant.Constants;
import com.selraRen.database.DatabaseHandler;
import com.selraRen.log.Log;
import com.selraRen.receivers.ConnectionDetector;
import com.selraRen.util.FileUploader;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Takes no input and returns no result; the outcome reaches the caller only through Callback and
 * the optional toasts.
 */
public class UploadTask extends AsyncTask<Void, Void, Void> {

    private Context context;
    private ProgressDialog pd = null;
    private Respondents_bean r_bean;
    private DatabaseHandler db;
    /**
     * Gates both the progress dialog and most toasts, so with false the task runs silently apart
     * from callback calls.
     */
    private boolean enable_toast_info;
    private UploadTask.Callback callback;

    /**
     * Both methods run on the main thread because they are posted through PostFailure and
     * PostSuccess; failure receives a short reason string.
     */
    public interface Callback {
        void failure(String msg);
        boolean success();
    }

    public UploadTask(Context ctx, Respondents_bean r_bean, boolean enable_toast, UploadTask.Callback callback) {
        context = ctx;
        this.r_bean = r_bean;
        // The database handle is looked up by survey id, so r_bean must already carry its survey
        // id when the task is built.
        db = DatabaseHandler.getinstance(context,r_bean.getS_id());
        enable_toast_info = enable_toast;
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The dialog is always built but shown only when toasts are enabled, so the isShowing
        // check in onPostExecute skips dismissal otherwise.
        pd = new ProgressDialog(context);
        pd.setTitle("Uploading");
        pd.setMessage("wait..");
        pd.setCancelable(false);
        if(enable_toast_info) {
            pd.show();
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        return process_data();
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // Any exception thrown while dismissing is ignored, so completion itself never fails
        // because of the dialog.
        try {
            if(pd != null && pd.isShowing()) {
                pd.dismiss();
            }
        }catch(Exception ex){

        }
    }

    /**
     * Toasts must be shown on the main thread; the empty-string prefix turns a null message into
     * the text "null".
     */
    private void PostMessage(final String message) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, "" + message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public Void process_data() {
        HashMap<String, String> values = new HashMap<String, String>();
        ConnectionDetector cd = new ConnectionDetector(context);
        boolean isConnected_to_Internet = cd.isConnectingToInternet();

        // When offline, the failure is reported and the method returns before any database read.
        if(isConnected_to_Internet == false) {
            PostFailure("Network not available");
            if (enable_toast_info)
                PostMessage("Network not available");
            return null;
        }

        // attendance records are not uploaded here
        if(r_bean.getS_id().equals(Constants.ATTENDENCE))
            return null;

        try {
            // If GetLiveData throws, values stays the empty map created above, so the size check
            // below rejects it.
            values = db.GetLiveData(r_bean);
        }catch(Exception ex){
            Log.e("temp_query EXP", ""+ex.getMessage());
        }

        //skip if empty
        if(values == null || values.size() <= 10) {
            // More than ten entries are required, so a row with exactly ten columns is treated as
            // empty and reported as a failure.
            PostFailure("Values.size() <= 10");
            return null;
        }

        Surveys sur = db.get_stored_survey_Updates(r_bean.getS_id());

        ///////////////// live data /////////////////////////
        try {
            JSONObject parent = new JSONObject();
            JSONObject table_object = new JSONObject();
            JSONObject resp_object = new JSONObject();

            // Copies every column except respid, resp_id and id, compared case-insensitively; the
            // respondent id becomes the key one level up instead.
            for (Map.Entry<String, String> entry: values.entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();
                if(!key.equalsIgnoreCase("respid"))
                    if(!key.equalsIgnoreCase("resp_id"))
                    if(!key.equalsIgnoreCase("id"))
                    resp_object.put(key, value);
            }

            table_object.put(r_bean.getResp_id(), resp_object);

            SharedPreferences shared = context.getSharedPreferences("com.selraren", context.MODE_PRIVATE);
            String user = shared.getString("USER_Interviewer_NAME", "User");
            parent.put("imei", shared.getString("IMEI", "IMEI"));
            parent.put("user_id",user);
            parent.put("survey_version",""+sur.getS_version());

            parent.put("app_version",shared.getString("APPVERSION", "APP_version"));

            // Resulting payload shape: {"imei":..., "user_id":..., "survey_version":...,
            // "app_version":..., "<survey id>": {"<resp id>": {column: value, ...}}}.
            parent.put(r_bean.getS_id(), table_object);

            Log.e("parent", ""+parent);

            String url = "https://data-host.example/c_lite/upload_v2.php";

            String data = parent.toString();

            // The inner catch handles any exception from networking, response parsing, backup or
            // media upload; the outer catch only sees JSONException from building the payload.
            try {
                HttpURLConnection httpcon;

                // The raw JSON is sent as a UTF-8 POST body and the writer is closed before the
                // reply is read. An HTTP error status makes getInputStream throw, which lands in
                // the catch below.
                httpcon = (HttpURLConnection) ((new URL (url).openConnection()));
                httpcon.setDoOutput(true);
                httpcon.setRequestProperty("Content-Type", "application/json");
                httpcon.setRequestProperty("Accept", "application/json");
                httpcon.setRequestMethod("POST");
                httpcon.setUseCaches(false);
                httpcon.setAllowUserInteraction(false);

                OutputStream os = httpcon.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(data);
                writer.close();
                os.close();

                BufferedReader br = null;
                br = new BufferedReader(new InputStreamReader(httpcon.getInputStream(),"UTF-8"));
                StringBuilder sb = new StringBuilder();
                String line = null;
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
                br.close();
                String result = sb.toString();

                // log the response in chunks to avoid truncation
                int maxLogSize = 1000;
                // Example: a 2500-character reply gives i = 0..2 and chunks [0,1000), [1000,2000),
                // [2000,2500). A 2000-character reply also runs three times, and its last chunk is
                // empty.
                for(int i = 0; i <= result.length() / maxLogSize; i++) {
                    int start = i * maxLogSize;
                    int end = (i+1) * maxLogSize;
                    end = end > result.length() ? result.length() : end;
                    Log.e("Result", result.substring(start, end));
                }

                JSONObject respo = new JSONObject(result);

                String respo_Key_value = null;
                // After the loop respo_Key_value holds the last key the iterator yielded; it stays
                // null only when the reply object has no keys.
                Iterator<String> keys = respo.keys();
                while(keys.hasNext())
                {
                    respo_Key_value = keys.next();
                    String value = respo.getString(respo_Key_value);
                    String message = ""+respo_Key_value+" : "+value;
                    Log.e("Respo json : ",message);
                }
                if(respo_Key_value != null){

                    // The raw backup is written whenever the server replied with any key, before
                    // the success check, so rejected uploads also leave a backup line.
                    HashMap<String, String> raw_data =  db.GetRawData(r_bean);
                    JSONObject jObj = new JSONObject();
                    if(raw_data != null)
                        for (Map.Entry<String, String> entry: raw_data.entrySet()) {
                            String key = entry.getKey();
                            String value = entry.getValue();
                            jObj.put(key, ""+value);
                        }

                    boolean raw_bkp = writeToBackup(jObj.toString());
                    if(!raw_bkp && enable_toast_info)
                        PostMessage("Raw backup not done !");

                    // the last value of the server response tells whether the upload succeeded
                    if(respo.getString(respo_Key_value).equalsIgnoreCase("true")){
                        // Records the upload time in epoch milliseconds against this survey and
                        // respondent.
                        db.updateHistory(r_bean.getS_id(), r_bean.getResp_id(), System.currentTimeMillis());
                        boolean updated = db.updateBackUp(r_bean);
                        if(!updated && enable_toast_info)
                            PostMessage("Couldn't create backup !");

                        //upload photos

                        String photo_dir = Constants.SD_CARD_Photo_Dir + "/" + r_bean.getResp_id();
                        // Photos the database already lists for this directory are passed as the
                        // skip list and are matched by file name only.
                        ArrayList<String> files = getPhotosFromSdcard("" + r_bean.getResp_id());
                        ArrayList<String> al_synced = db.Get_Photos(photo_dir+"/");
                        ArrayList<String> synced = upload_it(files, al_synced);
                        // The server returns bare names, which are joined to photo_dir;
                        // isWithinDir skips any name that resolves outside that directory, for
                        // example one containing "..".
                        for (String file: synced) {
                            File photo_file = new File(photo_dir + "/" + file);
                            if (!isWithinDir(new File(photo_dir), photo_file))
                                continue;
                            photo_file.delete();
                            Log.e("deleting image", ""+file);
                        }
                        File dir = new File(photo_dir);
                        if(dir.exists()){
                            // The directory is removed only when nothing is left in it after the
                            // deletions.
                            if(dir.listFiles().length == 0) {
                                Log.e("deleting dir", "" + photo_dir);
                                dir.delete();
                            }
                        }

                        //upload audio

                        String audio_dir = Constants.SD_CARD_AUDIO_Dir + "/" + r_bean.getResp_id();
                        ArrayList<String> aud_files = getAudioFromSdcard("" + r_bean.getResp_id());
                        // An empty skip list means every audio file found is sent.
                        ArrayList<String> _synced = new ArrayList<>();
                        ArrayList<String> aud_synced = upload_it(aud_files, _synced);
                        for (String file: aud_synced) {
                            File audio_file = new File(audio_dir + "/" + file);
                            if (!isWithinDir(new File(audio_dir), audio_file))
                                continue;
                            audio_file.delete();
                            Log.e("deleting audio", ""+file);
                        }
                        File dir1 = new File(audio_dir);
                        if(dir1.exists()){
                            if(dir1.listFiles().length == 0) {
                                Log.e("deleting dir", "" + audio_dir);
                                dir1.delete();
                            }
                        }

                        //final task deleting respondent
                        db.Delete_Respondent(r_bean.getS_id(), r_bean.getResp_id());
                        // Success is reported only after the respondent row is deleted. If either
                        // media upload throws, control jumps to the catch below, so history and
                        // the backup flag are already updated but the row remains and failure is
                        // reported.
                        PostSuccess();
                        if(enable_toast_info)
                            PostMessage("Successfully Uploaded.");
                    }else{
                        // Example reason: a reply {"status":"false"} produces "status : false".
                        PostFailure(respo_Key_value + " : " + respo.getString(respo_Key_value));
                        if(enable_toast_info)
                            PostMessage("OOPS ! something went wrong, Not Uploaded.");
                    }

                }else{
                    PostFailure("keyValue==null");
                    if(enable_toast_info)
                        PostMessage("OOPS ! something went wrong, Not Uploaded.");
                }
            }catch(Exception  ex){
                PostFailure(ex.getMessage());
                if(enable_toast_info)
                    PostMessage("OOPS ! something went wrong, Not Uploaded.");
                Log.e("Upload EXP",""+ex.getMessage());

            }
        }catch(JSONException jse){
            // Unlike the other failure paths, this toast is posted whether or not
            // enable_toast_info is set.
            PostFailure(jse.getMessage());
            PostMessage("OOPS ! something went wrong, Not Uploaded.");
            Log.e("JSON EXP",""+jse.getMessage());
        }
        return null;
    }

    /**
     * Canonical paths resolve ".." and symbolic links. Appending the separator keeps /x/ab from
     * counting as inside /x/a, and the base directory itself is not counted as within. An
     * IOException yields false.
     */
    private static boolean isWithinDir(File base, File target) {
        try {
            String basePath = base.getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            return targetPath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Appends in append mode to <SD_CARD_BKPs><survey id>/<resp id>.bkp, each record followed by
     * ",\n", so repeated uploads of one respondent accumulate lines in one file.
     */
    private boolean writeToBackup(String strdata) {
        boolean done = false;
        String dir_name = r_bean.getS_id();
        String f_name = r_bean.getResp_id();


        try {
            File bkp_dir = new File(Constants.SD_CARD_BKPs + dir_name + "/");
            if (!bkp_dir.exists()) {
                bkp_dir.mkdirs();
            }

            // Existence is checked again because mkdirs may fail; in that case nothing is written
            // and false is returned.
            if (bkp_dir.exists()) {
                File bkp_file = new File(Constants.SD_CARD_BKPs + dir_name + "/" + f_name+".bkp");

                BufferedWriter bw = new BufferedWriter(new FileWriter(bkp_file, true));
                bw.write(strdata + ",\n");
                bw.close();
                done = true;
            }
        } catch (Exception e) {
            done = false;
            Log.e("Exception", "File write failed: " + e.toString());
        }
        return done;
    }

    /**
     * Collects absolute paths of the respondent's photo folder, flattening one level of
     * subfolders: entries of a subfolder are added as paths, but the subfolders themselves are
     * not.
     */
    private ArrayList<String> getPhotosFromSdcard(String resp_id) {
        ArrayList<String> f = new ArrayList<String>();// list of file paths
        File file = new File(Constants.SD_CARD_Photo_Dir+"/"+resp_id+"/");
        if (file.isDirectory()) {
            File listFile[] = file.listFiles();

            for (int i = 0; i < listFile.length; i++) {

                if (listFile[i].isDirectory()) {
                    File[] list1 = listFile[i].listFiles();
                    for (int j = 0; j < list1.length; j++) {
                        f.add(list1[j].getAbsolutePath());
                    }
                } else {
                    f.add(listFile[i].getAbsolutePath());

                }
            }
        }
        Log.e("List", ""+f);

        return f;
    }

    //Returns list of audios in audio directory
    private ArrayList<String> getAudioFromSdcard(String resp_id) {
        ArrayList<String> f = new ArrayList<String>();// list of file paths
        // Same one-level flattening as the photo scan, rooted at the audio directory.
        File file = new File(Constants.SD_CARD_AUDIO_Dir+"/"+resp_id+"/");
        if (file.isDirectory()) {
            File listFile[] = file.listFiles();

            for (int i = 0; i < listFile.length; i++) {

                if (listFile[i].isDirectory()) {
                    File[] list1 = listFile[i].listFiles();
                    for (int j = 0; j < list1.length; j++) {
                        f.add(list1[j].getAbsolutePath());
                    }
                } else {
                    f.add(listFile[i].getAbsolutePath());

                }
            }
        }
        Log.e("List", ""+f);

        return f;
    }

    /**
     * Filters out paths whose file name is in synced, sends the rest in multipart batches and
     * returns every file name the server acknowledged across all batches.
     */
    private ArrayList<String> upload_it(ArrayList<String> imgPaths_final, ArrayList<String> synced) {
        ArrayList<String> responseList = new ArrayList<>();
        try {
            ArrayList<File> imgPaths = new ArrayList<>();
            for (int i = 0; i < imgPaths_final.size(); i++) {
                File _file = new File(imgPaths_final.get(i));
                String file = _file.getName();
                // Comparison is by bare file name, so files with the same name in different
                // subfolders are treated alike.
                if (!synced.contains(file)) {
                    imgPaths.add(new File(imgPaths_final.get(i)));
                }
            }

            if (imgPaths.size() > 0) {
                String charset = "UTF-8";
                String requestURL = "https://data-host.example/SV8/image_upload.php";
                int partitionSize = 20;
                List<File> files = imgPaths;
                int length = files.size();

                // upload files in batches of partitionSize
                List<List<File>> partitions = new ArrayList<List<File>>();
                // Example: 45 files with partitionSize 20 give subLists [0,20), [20,40) and
                // [40,45).
                for (int i = 0; i < length; i += partitionSize) {
                    // subList returns views of imgPaths, which is not modified afterward.
                    partitions.add(files.subList(i, Math.min(length, i + partitionSize)));
                }

                for (List<File> newLists : partitions) {
                    Log.e("Partition size : ", "" + newLists.size());
                    files = newLists;

                    // Each batch uses a new uploader with the fixed form field name=NONE and the
                    // files under the repeated key image[].
                    FileUploader multipart = new FileUploader(requestURL, charset);
                    multipart.addFormField("name", "NONE");

                    for (File uploadFile : files) {
                        multipart.addFilePart("image[]", uploadFile);
                        Log.e("image[]", "" + uploadFile);
                    }

                    String response = multipart.finish();

                    Log.e("SERVER REPLIED:", "SERVER REPLIED:" + response);

                    // server replies with the names of the files it received
                    JSONArray array = new JSONArray(response);
                    // Names from each batch are appended to responseList, so the result covers all
                    // batches in order.
                    int len = array.length();
                    String name;
                    for (int i = 0; i < len; i++) {
                        name = array.getString(i);
                        responseList.add(name);
                    }
                }
            }
        } catch (Exception ex) {
            Log.e("Upload Exception", ""+ex.getMessage());
            // Rethrown unchecked so the caller's catch reports failure; the names from batches
            // that already succeeded are not returned.
            throw new RuntimeException(ex);
        }
        return responseList;
    }

    /**
     * The callback runs on the main looper, so callers may touch UI from failure and success.
     */
    private void PostFailure(final String message) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.failure(message);
            }
        });
    }
    private void PostSuccess() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.success();
            }
        });
    }
}
