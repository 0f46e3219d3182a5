/*
 * Uploads respondent records and, optionally, all stored photo and audio files, then broadcasts
 * ACTION_MyIntentService so the UI can refresh. onHandleIntent picks respondents from the database
 * and runs an UploadTask for each. If the "media" extra is true, Sync_all_Files uploads files in
 * batches through upload_files, deletes each file the server names in its reply and prunes empty
 * directories.
 */
package com.selraRen.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.selraRen.R;
import com.selraRen.beans.Respondents_bean;
import com.selraRen.constant.Constants;
import com.selraRen.database.DatabaseHandler;
import com.selraRen.log.Log;
import com.selraRen.tasks.UploadTask;
import com.selraRen.util.C_Lite_utillity;
import com.selraRen.util.FileUploader;

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;

public class Upload_service extends IntentService {
    public static final String ACTION_MyIntentService = "com.selraren.UPDATE_UI_after_upload";
    private String SID;
    private Context context;
    private boolean sync_all;

    public Upload_service() {
        super("Upload_service");
    }

    public void showToast(final String message) {
        Handler mHandler = new Handler(Looper.getMainLooper());
        mHandler.post(new Runnable() {
            @Override
            public void run() {

                Toasty.custom(getBaseContext(), message + "", R.drawable.ic_success, Color.WHITE, ContextCompat.getColor(context, R.color.my_primary), Toast.LENGTH_SHORT, false, true).show();

            }
        });
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        Log.e("Upload_service", "onHandleIntent");


        context = this;

        try {
            // Both extras are optional: without "SID" the list comes from GetAllRespondents(1),
            // otherwise from the two-argument query with SID and "COM".
            sync_all = intent.getBooleanExtra("media", false);
            SID = intent.getStringExtra("SID");

        } catch (Exception e) {

        }

        DatabaseHandler db = DatabaseHandler.getInitinstance(Upload_service.this);

        ArrayList<Respondents_bean> list = null;

        if (SID == null) {
            list = db.GetAllRespondents(1);
        } else {
            list = db.GetAllRespondents(SID, "COM");
        }

        // The loop needs a non-null list from either query; null would throw before the broadcast
        // is sent.
        for (Respondents_bean r_bean : list) {

            UploadTask up_task = new UploadTask(context, r_bean, true, new UploadTask.Callback() {


                @Override
                public boolean success() {
                    Log.e("UploadTask success", "Update_Surveys >> UploadTask >> success");

                    return false;
                }

                @Override
                public void failure(String reason) {
                    Log.e("UploadTask failure", "Update_Surveys >> UploadTask >> failure >> " + reason);

                }

            });

            // The callbacks only log, so neither their return value nor a failure reason changes
            // what this loop does.
            up_task.process_data();

        }

        if (sync_all) {
            Sync_all_Files();
        }
        // Sent after every run, whatever the upload results.
        sendBroadcast(new Intent(ACTION_MyIntentService));
    }

    /**
     * Photos go first, then audio; files are matched to server replies by name, so when two files
     * share a name only the one stored last in the map is deleted. The audio pass catches its own
     * errors so that directory cleanup still runs, while the same failure in the photo pass ends
     * the method.
     */
    private void Sync_all_Files() {

        ArrayList<File> files = C_Lite_utillity.getPhotosFromSdcard();

        ArrayList<String> synced = new ArrayList<>();
        ArrayList<String> al_synced;

        HashMap<String, File> img_file_map = new HashMap<>();
        for (File file : files) {
            img_file_map.put(file.getName(), file);
        }

        al_synced = upload_files(files, synced);

        for (String file : al_synced) {
            Log.e("deleting image", "" + img_file_map.get(file));
            img_file_map.get(file).delete();
        }

        ArrayList<File> aud_files = C_Lite_utillity.getAudioFromSdcard();

        ArrayList<String> _synced = new ArrayList<>();
        ArrayList<String> is_synced_list;

        HashMap<String, File> file_map = new HashMap<>();
        for (File file : aud_files) {
            file_map.put(file.getName(), file);
        }

        try {
            is_synced_list = upload_files(aud_files, _synced);

            for (String file : is_synced_list) {
                Log.e("deleting audio", "" + file_map.get(file));
                file_map.get(file).delete();

            }

        } catch (Exception e) {
            Log.e("deleting audio", " ");
        }

        delete_emptyDirs(Constants.SD_CARD_Photo_Dir);

        delete_emptyDirs(Constants.SD_CARD_AUDIO_Dir);

    }

    /**
     * Removes only direct subdirectories of dest that are empty; deeper levels are not visited,
     * and a missing or unreadable dest gives null and is skipped.
     */
    private void delete_emptyDirs(String dest) {
        File[] dirs = new File(dest).listFiles();

        if (dirs != null) {
            for (final File dir : dirs) {
                if (dir.isDirectory()) {
                    File[] files = dir.listFiles();
                    if (files != null && files.length <= 0) {
                        dir.delete();
                    }
                }
            }
        }
    }


    /**
     * Drops files whose names are already in synced, posts the rest in batches of 20 as image[]
     * parts, and collects the names each reply lists. An exception stops the remaining batches but
     * keeps names already gathered, e.g. a failure in the third of three batches still returns the
     * names from the first two.
     */
    private ArrayList<String> upload_files(ArrayList<File> imgPaths_final, ArrayList<String> synced) {

        ArrayList<String> responseList = new ArrayList<>();
        try {

            ArrayList<File> imgPaths = new ArrayList<>();

            // loop files to exclude synced ones
            for (int i = 0; i < imgPaths_final.size(); i++) {

                String file = imgPaths_final.get(i).getName();
                if (!synced.contains(file)) {
                    imgPaths.add(imgPaths_final.get(i));
                }
            }

            // if all are synchronized then return
            if (imgPaths.size() <= 0) {
                return responseList;
            }

            String charset = "UTF-8";
            String requestURL = "https://app-server.example/SV8/image_upload.php";

            int partitionSize = 20;
            int length = imgPaths.size();
            List<List<File>> partitions = new ArrayList<List<File>>();
            for (int i = 0; i < length; i += partitionSize) {
                // subList gives views of imgPaths; e.g. 45 files become batches of 20, 20 and 5,
                // with Math.min keeping the last one inside the list.
                partitions.add(imgPaths.subList(i, Math.min(i + partitionSize, length)));
            }

            for (List<File> partition : partitions) {

                Log.e("Partition size : ", "" + partition.size());
                FileUploader multipart = new FileUploader(requestURL, charset);

                multipart.addFormField("name", "NONE");

                for (File image : partition) {
                    multipart.addFilePart("image[]", image);
                    Log.e("image[]", "" + image);
                }

                String response = multipart.finish();

                Log.e("SERVER REPLIED:", "SERVER REPLIED:" + response);

                // The reply must be a JSON array of file names; any other text throws into the
                // handler below.
                JSONArray array = new JSONArray(response);
                int len = array.length();

                for (int i = 0; i < len; i++) {
                    String name = array.getString(i);
                    responseList.add(name);
                }

            }
        } catch (Exception ex) {
            Log.e("Upload Exception", "" + ex.getMessage());
        }
        return responseList;
    }

}
