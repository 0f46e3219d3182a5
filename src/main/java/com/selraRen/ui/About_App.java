/*
 * About screen that shows the app's version name followed by C_Lite_utillity's system info text.
 * It also has a button that opens this package's listing in the installed market app. ExportToCSV
 * reads rows for survey SID from the database and appends them, with a header line, to
 * export_respo.csv under Constants.SD_CARD_DIR.
 */
package com.selraRen.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.selraRen.R;
import com.selraRen.constant.Constants;
import com.selraRen.database.DatabaseHandler;
import com.selraRen.loaders.Lite_Progress;
import com.selraRen.log.Log;
import com.selraRen.util.C_Lite_utillity;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class About_App extends AppCompatActivity {

    Toolbar toolbar;
    /**
     * The same id opens the database instance and selects the rows in ExportToCSV.
     */
    String SID = "869222";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_app_layout);
        setupToolbar();
        update_button = (Button) findViewById(R.id.check_update);
        update_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // launchMarket handles a missing market app itself; any other exception is only
                // logged here.
                try{launchMarket();}
                catch (Exception ex){
                    Log.e("launch app excp", " "+ex.getMessage());
                }
            }
        });
        TextView tv = (TextView) findViewById(R.id.info);
        String sys_info = C_Lite_utillity.Systen_Info();

        try {
            // If the package lookup fails, the info text is left unset.
            String version = getPackageManager().getPackageInfo(getPackageName(),0).versionName;
            tv.setText("Version " + version + "\n\n" + sys_info);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }



    private void launchMarket() {
        // The market: scheme is handled by whichever store app is installed, and without one the
        // catch below shows a toast.
        Uri uri = Uri.parse("market://details?id=" + getPackageName());
        Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(myAppLinkToMarket);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, " unable to find market app", Toast.LENGTH_LONG).show();
        }
    }
    Button update_button ;

    private void setupToolbar() {


        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
    }

        ActionBar ab = getSupportActionBar();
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

    /**
     * Shows a progress dialog on the UI thread, writes the file in the background and dismisses
     * the dialog afterwards.
     */
    class ExportToCSV extends AsyncTask<Void, Void, Void> {

        Lite_Progress pd = null;
        DatabaseHandler db = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new Lite_Progress(About_App.this);
            pd.setTitle("Export To CSV");
            pd.setMessage("exporting...");
            pd.show();
            // The database instance is opened for SID, the same id passed to getValuesForCSV.
            db = DatabaseHandler.getinstance(About_App.this, SID);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                ArrayList<HashMap<String, String>> list = db.getValuesForCSV(SID);
                File file = new File(Constants.SD_CARD_DIR + "/export_respo.csv");
                if (!file.exists()) {
                    file.createNewFile();
                }
                // The writer is opened in append mode, so each run adds another header and its
                // rows after the existing content.
                FileWriter writer = new FileWriter(file, true);

                if (list != null && list.size() > 0) {
                    // The header comes only from the keys of the first row, in that map's
                    // iteration order.
                    HashMap<String, String> map = list.get(0);
                    Set<Map.Entry<String, String>> entries = map.entrySet();
                    String columns = "";
                    for (Map.Entry<String, String> entry : entries) {
                        String key = entry.getKey();
                        // Keys a and b give ",a,b", which becomes "a,b" once the leading comma is
                        // dropped.
                        columns += "," + key;
                    }
                    // drop the leading separator
                    if (columns.length() > 0 && columns.charAt(0) == ',') {
                        columns = columns.substring(1);
                    }
                    writer.write(columns + "\n");

                }

                for (HashMap<String, String> map : list) {
                    String values = "";
                    Set<Map.Entry<String, String>> entries = map.entrySet();
                    for (Map.Entry<String, String> entry : entries) {
                        String key = entry.getKey();
                        String value = entry.getValue();
                        // a value holding a separator, quote or line break is quoted, its quotes doubled
                        if (value != null && value.matches("(?s).*[,\"\r\n].*")) {
                            // Example: a,b is written as "a,b", and say "hi" as "say ""hi""". A
                            // null value is written as the text null.
                            value = "\"" + value.replace("\"", "\"\"") + "\"";
                        }
                        values += "," + value;
                    }
                    if (values.length() > 0 && values.charAt(0) == ',') {
                        values = values.substring(1);
                    }
                    writer.write(values + "\n");
                }
                writer.flush();
                writer.close();
                Log.e("Exporting : ", "Done");

            } catch (Exception ex) {
                Log.e("ExportToCSV Excpt:", " " + ex.getMessage());
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Dismissed only while showing, so a dialog that is already gone is left alone.
            if (pd != null && pd.isShowing()) pd.dismiss();
        }
    }
}
