/*
 * Admin screen that shows the raw rows of a chosen database table. onCreate fills the table
 * spinner and a survey spinner from DatabaseHandler. The Show button and the first load start the
 * show task, which reads a cursor off the UI thread and hands it to BuildTable in onPostExecute.
 * BuildTable renders the rows into a TableLayout and then closes the cursor. Each data row uses
 * the activity as its click listener, which toggles a red highlight tracked in the row's tag.
 */
package com.selraRen.admin;

import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.selraRen.R;
import com.selraRen.database.DatabaseHandler;
import com.selraRen.loaders.Lite_Progress;
import com.selraRen.log.Log;

import java.util.ArrayList;

public class Database_panel extends AppCompatActivity implements View.OnClickListener {

    private DatabaseHandler db = null;
    private Spinner spinner, spinner_surveys;
    private Button show;
    private TableLayout table_layout;
    private volatile TextView text_count;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_database_panel);

        db = DatabaseHandler.getInitinstance(Database_panel.this);
        spinner = (Spinner) findViewById(R.id.tables);
        spinner_surveys = (Spinner) findViewById(R.id.surveys);
        show = (Button) findViewById(R.id.show);
        table_layout = (TableLayout) findViewById(R.id.tableLayout);
        text_count = (TextView) findViewById(R.id.text_count);
        init_spinner();

        show.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Clears the old total so that an empty table does not keep showing the previous
                // count.
                text_count.setText("");
                new show(spinner.getSelectedItem().toString()).execute();
            }
        });

        // Loads the table selected by default without waiting for a tap.
        new show(spinner.getSelectedItem().toString()).execute();
    }

    @Override
    public void onClick(View view) {

        Object tag = view.getTag();

        // toggles the highlight of a clicked row
        if (tag != null) {
            // Tag "0" means plain and "1" means highlighted. Rows start at "0" when built, and
            // views without a tag are ignored.
            if (tag.toString().equals("0")) {
                view.setBackgroundColor(Color.RED);
                view.setTag("1");
            } else {
                view.setBackgroundColor(Color.TRANSPARENT);
                view.setTag("0");
            }
        }
    }


    private void init_spinner() {

        ArrayList<String> list = db.getDatabase();
        ArrayList<String> sur_list = db.getSurveys();


        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, list);

        dataAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(dataAdapter);


        ArrayAdapter<String> surveysAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, sur_list);

        surveysAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner_surveys.setAdapter(surveysAdapter);

    }

    private void BuildTable(Cursor cursor) {


        TableRow.LayoutParams param = new TableRow.LayoutParams(
                TableRow.LayoutParams.WRAP_CONTENT,
                TableRow.LayoutParams.WRAP_CONTENT);
        param.setMargins(2, 2, 2, 2);

        try {

            // cols is read before the null check, so a null cursor gives 0. removeAllViews clears
            // the previous table even when the new cursor has no rows.
            int cols = cursor != null ? cursor.getColumnCount() : 0;
            table_layout.removeAllViews();

            if (cursor != null && cursor.moveToFirst()) {

                String[] columns = cursor.getColumnNames();
                TableRow table_header = get_Header(columns, param);
                table_layout.addView(table_header);

                TableRow.LayoutParams par = new TableRow.LayoutParams(
                        TableRow.LayoutParams.MATCH_PARENT,
                        TableRow.LayoutParams.WRAP_CONTENT);
                int count = 0;
                // Because count is incremented per row before the check, a header is inserted
                // before rows 10, 20, 30 and so on: header, rows 1 to 9, header, rows 10 to 19,
                // header, and so on.
                int header_limit = 10;
                do {
                    TableRow row = new TableRow(this);
                    row.setLayoutParams(par);


                    for (int j = 0; j < cols; j++) {
                        TextView tv = new TextView(this);

                        tv.setLayoutParams(param);
                        tv.setGravity(Gravity.CENTER);
                        tv.setBackgroundColor(Color.GRAY);
                        tv.setPadding(5, 5, 5, 5);
                        // Each column is read as a string, whatever its stored type.
                        tv.setText(cursor.getString(j));

                        row.addView(tv);
                    }


                    // repeat the header every header_limit rows
                    if (header_limit <= ++count && count % header_limit == 0) {
                        table_header = get_Header(columns, param);
                        table_layout.addView(table_header);
                    }

                    table_layout.addView(row);
                    row.setTag("0");
                    row.setOnClickListener(Database_panel.this);

                } while (cursor.moveToNext());

                // The total is shown only when the cursor had at least one row.
                text_count.setText("Total count : " + cursor.getCount());

            }


        } catch (Exception e) {

            // Any error during the build is logged, and rows already added stay on screen.
            Log.e("getDatabase Excp", "" + e.getMessage());
        } finally {

            // The cursor is closed here in every case, so it must not be used after BuildTable
            // returns.
            if (cursor != null && !cursor.isClosed()) {
                try {
                    cursor.close();
                } catch (Exception e) {

                }
            }

        }
    }


    private TableRow get_Header(String[] columns, TableRow.LayoutParams param) {
        int len = columns.length;

        TableRow table_header = new TableRow(this);
        table_header.setLayoutParams(new TableRow.LayoutParams(
                TableRow.LayoutParams.MATCH_PARENT,
                TableRow.LayoutParams.WRAP_CONTENT));

        for (int i = 0; i < len; i++) {
            TextView tv = new TextView(this);

            tv.setLayoutParams(param);
            tv.setGravity(Gravity.CENTER);
            tv.setBackgroundColor(Color.YELLOW);
            tv.setPadding(0, 5, 0, 5);
            tv.setText(columns[i]);
            table_header.addView(tv);

        }

        return table_header;
    }


    private class show extends AsyncTask<Void, Void, Void> {

        String table;
        /**
         * Set in doInBackground and read in onPostExecute, which AsyncTask runs in that order.
         */
        Cursor cursor;
        Lite_Progress pd = null;

        public show(String table) {
            this.table = table;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pd = new Lite_Progress(Database_panel.this);
            pd.setTitle("Loading Table : " + table);
            pd.setMessage("wait...");
            pd.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {

            cursor = db.getTableData(table);


            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);


            // Built here on the UI thread because views may only be changed there, and the
            // progress dialog stays up until the table is complete.
            BuildTable(cursor);


            if (pd != null) {

                if (pd.isShowing()) {
                    pd.dismiss();
                }
            }
        }
    }

}
