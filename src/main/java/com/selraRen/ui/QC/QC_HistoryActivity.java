/*
 * Shows the QC history of one survey: a text summary of counts, a pie chart of rejected versus
 * verified, and a scrolling list of checked responses. onCreate reads the Surveys parcelable from
 * the intent extras and sets up the views. When online, it starts Fething_history, which POSTs the
 * survey id and the checking user's name. The background step fills list, counts_string, datamap
 * and TOTAL from the HISTORY and COUNTS parts of the reply. onPostExecute then renders all three
 * on the UI thread, so show_chart and the adapter only see values written by that step.
 */
package com.selraRen.ui.QC;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.selraRen.R;
import com.selraRen.adapters.History_adapter;
import com.selraRen.beans.HistoryBean;
import com.selraRen.beans.Surveys;
import com.selraRen.connection.B_HTTP;
import com.selraRen.log.Log;
import com.selraRen.receivers.ConnectionDetector;
import com.selraRen.util.C_Lite_utillity;
import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.PercentFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.tapadoo.alerter.Alerter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class QC_HistoryActivity extends AppCompatActivity implements OnChartValueSelectedListener {


    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    /**
     * Static, so one adapter reference is shared by every instance of this activity; it is
     * replaced each time a fetch finishes.
     */
    private static RecyclerView.Adapter mAdapter;
    private ArrayList<HistoryBean> list;
    private android.support.v7.widget.Toolbar toolbar;
    private Surveys survey;
    private TextView survey_title;
    private TextView counts;
    /**
     * HTML summary built from COUNTS: one bold line per key, a rejection block, and a closing
     * TOTAL line.
     */
    private StringBuilder counts_string;
    private SharedPreferences shared;
    private Context context;
    private PieChart mChart;
    /**
     * Only ever receives the keys "Verified" and "Rejected", so the chart has at most two slices.
     */
    private HashMap<String, Integer> datamap = new HashMap<>();
    /**
     * Yes plus No from the qcrejection counts; stays 0 when that entry is absent, and it is the
     * denominator for every slice.
     */
    private int TOTAL;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qc__history);

        // The fetch later reads USER_Interviewer_NAME from these preferences.
        shared = getSharedPreferences("com.selraren", Context.MODE_PRIVATE);
        context = this;
        Intent in = getIntent();
        Bundle bundle = in.getExtras();
        // Without extras there is no survey, and both setupToolbar and the fetch read it, so the
        // activity closes before touching any view.
        if (bundle == null) {

            Log.e("Exiting", "Bundle null hai ");
            QC_HistoryActivity.this.finish();
            return;
        } else {
            survey = bundle.getParcelable("survey");
        }
        // Must run after survey is assigned, because it prints the survey title and id.
        setupToolbar();
        counts = (TextView) findViewById(R.id.counts);
        mChart = (PieChart) findViewById(R.id.chart);
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view_history);
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(QC_HistoryActivity.this.context);
        mRecyclerView.setLayoutManager(mLayoutManager);
        // Offline, only the alert is shown; nothing is fetched, so the chart and list stay empty.
        if (new ConnectionDetector(this.context).isConnectingToInternet()) {

            new Fething_history().execute();
        } else {

            Show_message("You are not connected to internet!", 0);
        }
    }

    //<editor-fold desc="Chart stuff">
    private void setData() {

        ArrayList<PieEntry> entries = new ArrayList<>();
        Log.e("total data", " " + TOTAL);
        Set<Map.Entry<String, Integer>> set = datamap.entrySet();
        for (Map.Entry<String, Integer> entry : set) {

            String option = entry.getKey();
            int count = entry.getValue();

            float value = C_Lite_utillity.percentage(count, TOTAL);

            Log.e("Chart entry", option + " :: " + value);

            // The option name is only logged; slices get an empty label, and the legend is
            // disabled in show_chart.
            entries.add(new PieEntry(value, ""));
        }

        PieDataSet dataSet = new PieDataSet(entries, "QC Details");

        dataSet.setSliceSpace(3f);
        dataSet.setSelectionShift(5f);

        // add a lot of colors

        ArrayList<Integer> colors = new ArrayList<>();

        // Several palettes are joined into one colour list; with at most two slices, only the
        // first entries are reached.
        for (int c : ColorTemplate.VORDIPLOM_COLORS)
            colors.add(c);

        for (int c : ColorTemplate.JOYFUL_COLORS)
            colors.add(c);

        for (int c : ColorTemplate.COLORFUL_COLORS)
            colors.add(c);

        for (int c : ColorTemplate.LIBERTY_COLORS)
            colors.add(c);

        for (int c : ColorTemplate.PASTEL_COLORS)
            colors.add(c);

        colors.add(ColorTemplate.getHoloBlue());

        dataSet.setColors(colors);

        dataSet.setValueLinePart1OffsetPercentage(80f);
        dataSet.setValueLinePart1Length(0.2f);
        dataSet.setValueLinePart2Length(0.4f);
        // Values are drawn outside the slices, joined by lines shaped by the three settings above.
        dataSet.setYValuePosition(PieDataSet.ValuePosition.OUTSIDE_SLICE);


        PieData data = new PieData(dataSet);
        // PercentFormatter adds a percent sign to each value label.
        data.setValueFormatter(new PercentFormatter());
        data.setValueTextSize(11f);
        data.setValueTextColor(Color.BLACK);
        mChart.setData(data);

        mChart.setOnChartValueSelectedListener(this);
        mChart.setEntryLabelColor(ContextCompat.getColor(context, R.color.my_primary));
        mChart.setEntryLabelTextSize(12f);
        // Clears any earlier highlight before the redraw.
        mChart.highlightValues(null);
        mChart.invalidate();
    }

    /**
     * Styles the chart, puts title in the centre, then calls setData, so datamap and TOTAL must
     * already be filled. The second setExtraOffsets call replaces the first.
     */
    private void show_chart(String title) {
        mChart = (PieChart) findViewById(R.id.chart);
        mChart.setUsePercentValues(true);
        mChart.getDescription().setEnabled(false);
        mChart.setExtraOffsets(5f, 10f, 5f, 5f);

        mChart.setDragDecelerationFrictionCoef(0.95f);


        mChart.setCenterText(title);
        mChart.setExtraOffsets(20.f, 0.f, 20.f, 0.f);
        mChart.setDrawHoleEnabled(true);
        mChart.setHoleColor(Color.WHITE);
        mChart.setTransparentCircleColor(Color.WHITE);
        mChart.setTransparentCircleAlpha(110);
        mChart.setHoleRadius(58f);
        mChart.setTransparentCircleRadius(61f);
        mChart.setDrawCenterText(true);
        mChart.setRotationAngle(0);
        mChart.setRotationEnabled(true);
        mChart.setHighlightPerTapEnabled(true);


        setData();

        mChart.animateY(1400, Easing.EasingOption.EaseInOutQuad);

        Legend l = mChart.getLegend();
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.RIGHT);
        l.setOrientation(Legend.LegendOrientation.VERTICAL);
        l.setDrawInside(false);
        l.setEnabled(false);
    }

    /**
     * Required by OnChartValueSelectedListener; tapping a slice only triggers the chart's own
     * highlight.
     */
    @Override
    public void onValueSelected(Entry e, Highlight h) {

    }

    @Override
    public void onNothingSelected() {

    }

    //</editor-fold>

    private void setupToolbar() {

        toolbar = (android.support.v7.widget.Toolbar) findViewById(R.id.toolbar);
        // If the layout has no toolbar, no title is set and no back arrow is shown.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            final ActionBar ab = getSupportActionBar();
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowTitleEnabled(false);
            toolbar.setNavigationIcon(R.drawable.ic_action_back);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    QC_HistoryActivity.this.finish();
                }
            });
            survey_title = (TextView) toolbar.findViewById(R.id.survey_title);
            // For example, a survey titled "Health" with id 42 displays as "Health( ID : 42 )".
            survey_title.setText(survey.getSurvey_title() + "( ID : " + survey.getS_id() + " )");
        }
    }

    /**
     * type is ignored; every message uses the primary colour and lasts one second.
     */
    private void Show_message(String message, int type) {

        Alerter alert = Alerter.create(this)
                .setText(message)
                .setBackgroundColorRes(R.color.my_primary);
        alert.setDuration(1000);
        alert.show();
    }


    //<editor-fold desc="fething work here">


    private class Fething_history extends AsyncTask<Void, Void, Void> {

        /**
         * Non-cancelable dialog that blocks the screen from onPreExecute until onPostExecute
         * dismisses it.
         */
        ProgressDialog pd;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pd = new ProgressDialog(QC_HistoryActivity.this.context);
            pd.setTitle("Loading History");
            pd.setMessage("wait ...");
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {

            // A fresh list is created before the request, so the adapter gets an empty list rather
            // than null when the request fails.
            list = new ArrayList<>();
            String bufferString;
            try {
                JSONObject request = new JSONObject();
                request.put(QC.SID, QC_HistoryActivity.this.survey.getS_id());
                // If the preference is missing, an empty name is sent.
                request.put(QC.QC_checkuser, shared.getString("USER_Interviewer_NAME", ""));
                Log.e("Request", " " + request);

                bufferString = B_HTTP.make("https://qc-server.example/pms/qc_history.php").connect_POST(request);
                Log.e("bufferString", " " + bufferString);
                // A reply that is not JSON, or that lacks COUNTS or HISTORY, throws here and skips
                // all parsing.
                JSONObject data = new JSONObject(bufferString);

                JSONObject counts = data.getJSONObject("COUNTS");

                JSONArray array = data.getJSONArray("HISTORY");
                if (array != null || counts != null) {

                    for (int i = 0; i < array.length(); i++) {
                        JSONObject entry = array.getJSONObject(i);

                        // Each entry needs all seven fields. A missing one makes getString throw,
                        // which keeps the entries already added but leaves counts_string null.
                        String resp_id_line = "Respondent Id : " + entry.getString(QC.RESPID) + "\n";
                        String resp_name_line = "Respondent Name : " + entry.getString(QC.RESP_NAME) + "\n";
                        String inter_id_line = "Interviewer ID : " + entry.getString(QC.INTER_ID) + "\n";
                        String inter_name_line = "Interviewer Name : " + entry.getString(QC.INTER_NAME) + "\n";
                        String rejection_line = "QC_rejection : " + entry.getString(QC.QC_rejection) + "\n";
                        String check_line = "QC_check : " + entry.getString(QC.QC_check) + "\n";
                        String date_line = "QC_date : " + entry.getString(QC.QC_date) + "\n";

                        HistoryBean history = new HistoryBean();
                        history.setDate(entry.getString(QC.QC_date));
                        // info stacks seven "Label : value" lines; the date is also stored on its
                        // own.
                        history.setInfo(resp_id_line + resp_name_line + inter_id_line + inter_name_line + rejection_line + check_line + date_line);

                        list.add(history);
                    }

                    counts_string = new StringBuilder();

                    Iterator<String> iter = counts.keys();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        // qcrejection must hold integer Yes and No. Yes=2 and No=8 give Rejected
                        // 2, Verified 8 and TOTAL 10.
                        if (key.equals(QC.QC_rejection)) {
                            JSONObject reject = counts.getJSONObject(key);
                            int yes = reject.getInt("Yes");
                            int no = reject.getInt("No");


                            TOTAL = yes + no;
                            datamap.put("Verified", no);
                            datamap.put("Rejected", yes);

                            counts_string.append("<br /><i>Rejection:-</i><br />");
                            counts_string.append("<b>" + "  Rejected" + "</b> :> " + yes + "<br />");
                            counts_string.append("<b>" + "  Verified" + "</b> :> " + no);
                        } else {
                            // Any other count key is shown as its raw string value.
                            String count = counts.getString(key);
                            counts_string.append("<b>" + key + "</b> :> " + count + "<br />");

                        }
                    }
                    // TOTAL counts only the rejection pair, not the other keys.
                    counts_string.append("<br /><br /><b>TOTAL </b> :> " + TOTAL);
                }
            } catch (Exception ex) {
                // Failures are only logged; onPostExecute still runs with whatever state was
                // filled in.
                Log.e("Fethng_hstry excpt", "" + ex.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // The dialog is closed first, even when nothing was loaded.
            if (pd != null && pd.isShowing()) {
                pd.dismiss();
            }

            // counts_string stays null when the request or parsing failed
            if (counts_string != null) {
                // API 24 and above need the flag-taking fromHtml; older versions use the
                // one-argument form.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                    //for Nougat
                    counts.setText(Html.fromHtml(counts_string.toString(), Html.FROM_HTML_MODE_LEGACY));
                } else {
                    //noinspection deprecation
                    counts.setText(Html.fromHtml(counts_string.toString()));
                }
            }

            // Drawn even after a failure; an empty datamap gives a chart with no slices.
            show_chart("Rejection");

            // On a mid-parse failure, list holds only the entries read before the error.
            mAdapter = new History_adapter(list, context);
            mRecyclerView.setAdapter(mAdapter);

        }
    }

    //</editor-fold>
}
