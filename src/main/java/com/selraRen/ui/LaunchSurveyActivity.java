/*
 * Runs one survey response as a series of question groups, one group per screen. onCreate reads
 * the respondent bean from the launching Intent, saves the respondent id in shared preferences and
 * starts SurveyLoader. SurveyLoader loads groups and languages in the background, then calls
 * next_clicked to show the first group or the resumed one. Next validates the visible fragment's
 * views and saves its answers through the Async task before moving forward, while Back lowers the
 * static thres_hold position and rebuilds the earlier group. Both paths share the thres_hold
 * index, group_map, the current fragment and the DataHolder singleton, and the progress saved
 * under the respondent id lets a later launch resume.
 */
package com.selraRen.ui;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.selraRen.R;
import com.selraRen.beans.GroupBean;
import com.selraRen.beans.Respondents_bean;
import com.selraRen.beans.Surveys;
import com.selraRen.constant.Constants;
import com.selraRen.constant.DataHolder;
import com.selraRen.constant.TAG_Bean;
import com.selraRen.database.DatabaseHandler;
import com.selraRen.fragments.GlobalQuestFragment;
import com.selraRen.fragments.Thank_you_frag;
import com.selraRen.loaders.Switch_Progress;
import com.selraRen.log.Log;
import com.selraRen.receivers.ConnectionDetector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Also serves as the LoaderCallback for GlobalQuestFragment, showing and hiding the shared
 * Switch_Progress loader on its behalf.
 */
public class LaunchSurveyActivity extends AppCompatActivity implements GlobalQuestFragment.LoaderCallback {

    /**
     * Cleared in onCreate and set to the survey's logo only once SurveyLoader.onPostExecute runs.
     */
    public static String LOGO = "";
    /**
     * Maps each language label shown in the chooser, built as code + "-" + stored name, back to
     * its bare code, so picking a label gives back the code the fragments expect.
     */
    HashMap<String, String> lang_map = new HashMap<>();
    Handler handler;
    AlertDialog.Builder builder;
    /**
     * Direction passed to GlobalQuestFragment.newInstance; NEXT is used for forward moves and
     * language changes, BACK for backward moves.
     */
    private static final String NEXT = "NEXT";
    private static final String BACK = "BACK";
    private TextView delay;
    /**
     * Ids of views tagged "*" that Validate collects; the Async task runs Equations for each one.
     * It is cleared before every validation and on the on-screen Back.
     */
    private LinkedList<Integer> express_list;
    Respondents_bean r_bean;
    /**
     * Filled by SurveyLoader; getNextQuestion walks it by position, so its iteration order is the
     * order in which groups are shown.
     */
    private HashMap<Integer, GroupBean> group_map;
    private GroupBean g_bean;
    private String survey_id;
    private String survey_name;
    /**
     * Written by Async.doInBackground and read in its onPostExecute; only a true value lets the
     * survey advance.
     */
    private boolean transaction = false;
    // True from a valid Next until its answers are saved; another Next meanwhile is ignored.
    private boolean saving = false;
    private Context context = this;
    private Fragment fr;
    private SharedPreferences shared;
    /**
     * Public and static, set in onCreate; next_clicked swaps Next's listener for the submit action
     * once the last group is passed.
     */
    public static Button next, back;
    private SharedPreferences.Editor editor;
    private TextView Tittle;
    private FloatingActionButton collapsed_menu;
    /**
     * Language code handed to every new question fragment; it falls back to "en" when the bean has
     * none.
     */
    private volatile String Lang = "en";
    private SeekBar survey_progress;
    private CountDownTimer delay_timer;
    private String Resp_id;
    private Switch_Progress loader;
    /**
     * Set during Validate by a non-empty "other" text, an answered rating bar or an answered seek
     * bar. While it is true, false entries no longer fail the final check. Validate resets it
     * before returning.
     */
    private boolean valid_other = false;
    /**
     * Read from the "OTP" extra of the launching Intent.
     */
    public String OTP_answer;

    /**
     * 1-based position of the shown group in group_map, where 0 means nothing is shown yet.
     * Because it is static it outlives this activity, so the terminate, finish and end-of-survey
     * paths reset it to 0.
     */
    public static volatile int thres_hold = 0;
    private OnCallback xCallback;

    /**
     * Returns the entry at position thres_hold in the map's iteration order without changing
     * thres_hold, so callers move the index first. With four groups and thres_hold 2, the loop
     * skips one entry and returns the second. A thres_hold of 0, a negative one or 5 runs the
     * iterator out and returns null.
     */
    public static GroupBean getNextQuestion(HashMap<Integer, GroupBean> mp) {
        Iterator<Map.Entry<Integer, GroupBean>> it = mp.entrySet().iterator();
        GroupBean group = null;
        int i = 1;

        while (it.hasNext()) {
            Map.Entry<Integer, GroupBean> pairs = null;

            // i counts positions from 1 and rises in step with each entry skipped.
            if (i == thres_hold) {
                pairs = it.next();
                group = pairs.getValue();
                break;
            }
            i++;
            it.next();
        }
        return group;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launch_survey);
        Intent intent = getIntent();
        Bundle b = intent.getExtras();
        shared = getSharedPreferences("com.selraren", Context.MODE_PRIVATE);
        // A launch without extras closes the activity at once and never reaches the loader.
        if (b != null) {
            r_bean = b.getParcelable("SURVEY_ID");
            String flag = b.getString("SURVEY_OPTION");
            OTP_answer = b.getString("OTP");
            // SURVEY_OPTION "11" takes the respondent id from the bean. Any other value reuses the
            // id last saved under "RESPID", which is an empty string on a first run.
            if (flag != null && flag.equals("11")) {
                Resp_id = r_bean.getResp_id();
                Log.e("Got the Object", "Yeah Got the object :) " + r_bean.toString());
            } else {
                Resp_id = shared.getString("RESPID", "");
            }
            // The respondent id becomes the preference key under which progress is saved and read,
            // so each respondent resumes on their own.
            Constants.SURVEY_STATUS = Resp_id;
            // Expects the "SURVEY_ID" parcelable to be present whenever extras are given, because
            // the bean is dereferenced here.
            Lang = r_bean.getLanguage();
            if (Lang == null) {
                Lang = "en";
            }
            survey_id = r_bean.getS_id();
        } else {
            Log.e("Exiting", "Bundle null hai ");
            finish();
            return;
        }
        LOGO = "";

        setupToolbar();

        // Resets the shared answer holders before any group is built, so no answers from another
        // run are saved with this one.
        DataHolder.getInstance().clear_holders();

        editor = shared.edit();
        // commit writes synchronously, so Async.doInBackground later reads this same id back from
        // "RESPID".
        editor.putString("RESPID", Resp_id);
        editor.commit();

        delay = (TextView) findViewById(R.id.timer);
        next = (Button) findViewById(R.id.btn_next);
        back = (Button) findViewById(R.id.btn_previous);
        express_list = new LinkedList<>();
        survey_progress = (SeekBar) findViewById(R.id.survey_progress_Bar);

        TextView tv_version = (TextView) findViewById(R.id.tv_version);
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pInfo.versionName;
            // Shows the last five characters of the respondent id, or all of a shorter one.
            tv_version.setText(version + "-" + Resp_id.substring(Math.max(0, Resp_id.length() - 5)));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        loader = Switch_Progress.getInstance(context);

        survey_progress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            int progressChanged = 0;

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Toast.makeText(LaunchSurveyActivity.this, "seek bar progress:" + progressChanged,
                        Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                progressChanged = progress;
            }
        });

        // The progress bar is display-only; swallow all touches
        survey_progress.setOnTouchListener(new View.OnTouchListener() {
            @Override
            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        handler = new Handler();

        // A Next tagged "term" ends the interview without saving the current screen. It marks the
        // respondent TERMINATED with the current time, resets thres_hold and closes.
        next.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    //Hiding the keyboard
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    // getCurrentFocus can be null when no view has focus; the resulting exception
                    // is swallowed and the click goes on.
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                } catch (Exception e1) {
                }
                if (next.getTag() != null && next.getTag().toString().equalsIgnoreCase("term")) {
                    //add terminated status before finish

                    DatabaseHandler db = DatabaseHandler.getinstance(context, survey_id);
                    db.Update_Respondents(survey_id, Resp_id, System.currentTimeMillis(), "TERMINATED");

                    Toast.makeText(context, " Terminated  ", Toast.LENGTH_SHORT).show();

                    thres_hold = 0;
                    finish();
                    return;
                }

                // Validation and saving run 100 ms after the click as a message on this activity's
                // main-thread handler.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        handle_next();
                    }
                }, 100);
            }
        });

        back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    //Hiding the keyboard
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                } catch (Exception ignored) {
                }

                // Clearing the pending equation ids and the holders drops whatever was entered on
                // the screen being left, so Back never saves it.
                express_list.clear();
                DataHolder.getInstance().clear_holders();
                backButton();
            }
        });

        collapsed_menu = (FloatingActionButton) findViewById(R.id.collapsed_menu);
        collapsed_menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toogle_toolbar();
            }
        });

        // Groups are loaded asynchronously, so the first group appears only after
        // SurveyLoader.onPostExecute calls next_clicked.
        new SurveyLoader().execute();
    }

    Toolbar toolbar;
    TextView ic_language;
    /**
     * Both are filled by SurveyLoader in the same order, so a chooser index picks matching
     * entries.
     */
    String[] languages_array;
    ArrayList<String> languages_list;


    /**
     * Wires the toolbar buttons only when the layout has a toolbar: home closes the activity, the
     * language label opens a chooser, and rotate toggles orientation. It also sets the title from
     * the survey name stored under the survey id.
     */
    private void setupToolbar() {

        toolbar = (Toolbar) findViewById(R.id.toolbar);

        if (toolbar != null) {
            setSupportActionBar(toolbar);
            final ActionBar ab = getSupportActionBar();
            ab.setDisplayHomeAsUpEnabled(false);
            ab.setDisplayShowTitleEnabled(false);

            toolbar.findViewById(R.id.home).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

            ic_language = (TextView) toolbar.findViewById(R.id.ic_language);
            ic_language.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The chooser opens only when the survey offers more than one language.
                    if (languages_list.size() > 1) {
                        builder = new AlertDialog.Builder(LaunchSurveyActivity.this);
                        builder.setTitle("Choose language");

                        builder.setItems(languages_array, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int item) {
                                if (!(Lang.equals(languages_array[item]))) {

                                    // The chosen label is turned back into its code through
                                    // lang_map; a label with no mapping is used as it stands. A
                                    // label "xx-Name" becomes "xx".
                                    Lang = languages_array[item];
                                    String name = lang_map.get(Lang);
                                    Lang = name == null ? Lang : name;
                                    ic_language.setText("Language :\n" + languages_array[item]);

                                    FragmentManager fm = getSupportFragmentManager();
                                    FragmentTransaction fragmentTransaction = fm.beginTransaction();
                                    fragmentTransaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right);
                                    // Rebuilds the current group in the new language with
                                    // thres_hold unchanged. Answers typed on the old fragment are
                                    // not saved by this switch.
                                    fr = GlobalQuestFragment.newInstance(Lang, g_bean, NEXT, r_bean);
                                    fragmentTransaction.replace(R.id.Fragframe, fr);
                                    fragmentTransaction.commit();
                                }
                            }
                        });

                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                }
            });

            // The survey name is stored in preferences under the survey id turned into a string;
            // when it is missing the title is set to null.
            survey_name = shared.getString(survey_id + "", null);
            Log.e("Survey name", " sur name " + survey_name);
            Tittle = (TextView) toolbar.findViewById(R.id.title);
            Tittle.setText(survey_name);


            toolbar.findViewById(R.id.ic_rotate).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggle_oientaion();
                }
            });
        }
    }


    @Override
    protected void onStop() {

        // The loader is a shared instance, so it is dismissed here so that it is not left on
        // screen after the activity stops.
        if (loader != null) {
            loader.dismiss();
        }
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public void handle_next() {
        // Ignores further taps while an earlier save is still running; Async.onPostExecute clears
        // the flag.
        if (saving) {
            return;
        }

        boolean Isvalid = false;
        express_list.clear();

        // With no fragment or no View_Group yet, Isvalid stays false and the user only sees the
        // toast.
        if (fr != null) {
            if (GlobalQuestFragment.View_Group != null)
                Isvalid = Validate(GlobalQuestFragment.View_Group);
        }

        if (Isvalid) {

            Log.e("Map", DataHolder.getInstance().show_map());
            // The flag is set before the task starts so that a second tap during the save cannot
            // start a second save.
            saving = true;
            new Async().execute();

        } else {
            Toast.makeText(getApplicationContext(), "Please answer all questions", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Walks every view under the group breadth-first, records pass or fail per question in
     * validation_map, then folds the map into one result. Optional inputs and untagged inputs are
     * skipped, unanswered radio groups, spinners and grid rows stop the walk early, and views of
     * other kinds, plain layouts included, set isValid to true.
     */
    private boolean Validate(ViewGroup v_group) {

        boolean isValid = false;
        boolean isGrid = false;
        int grid_row_no = 0;

        List<View> list = getAllChildrens(v_group);
        HashMap<String, Boolean> validation_map = new HashMap<>();
        for (View view : list) {

            // Views tagged "*" are only queued for equation evaluation and are never checked as
            // answers.
            if (view.getTag() != null && view.getTag().equals("*")) {
                express_list.add(view.getId());
            } else if (view instanceof RadioGroup) {

                RadioGroup rg = (RadioGroup) view;
                String tag_name;
                TAG_Bean tag;

                // Only a TAG_Bean marked mandatory is checked. A tag of another type makes the
                // cast throw, so its string becomes the key and the group is treated as mandatory.
                try {
                    tag = (TAG_Bean) rg.getTag();
                    if (tag != null) {
                        if (tag.getMendatory() > 0) {
                            tag_name = tag.getTag_name();
                        } else {
                            continue;
                        }
                    } else {
                        continue;
                    }

                } catch (Exception e) {
                    tag_name = rg.getTag().toString();
                }

                // getCheckedRadioButtonId returns -1 when no button in the group is checked.
                if (rg.getCheckedRadioButtonId() != -1) {
                    isValid = true;
                    validation_map.put(tag_name, true);
                } else {
                    validation_map.put(tag_name, false);
                    isValid = false;
                    // stop at the first unanswered mandatory question
                    break;
                }
            } else if (view instanceof CheckBox) {

                // The walk is breadth-first, so a grid row is visited before its cells. Once any
                // grid row is seen, later check boxes are left to the GRID_CHECK entries. All
                // other boxes share one "CheckBox" key that turns true as soon as any box is
                // checked, so three boxes with only the second ticked pass.
                if (!isGrid) {

                    if (!validation_map.containsKey("CheckBox")) {
                        validation_map.put("CheckBox", false);
                    }

                    CheckBox cb = (CheckBox) view;
                    if (cb.isChecked()) {
                        validation_map.put("CheckBox", true);
                        isValid = true;
                    }

                }

            } else if (view instanceof EditText) {

                EditText eText = (android.widget.EditText) view;
                eText.clearFocus();
                String tag_name;

                try {
                    TAG_Bean tag = (TAG_Bean) eText.getTag();
                    if (tag != null) {
                        if (tag.getMendatory() > 0) {
                            tag_name = tag.getTag_name();
                        } else {
                            continue;
                        }
                    } else {
                        continue;
                    }
                } catch (Exception ex) {
                    tag_name = eText.getTag().toString();
                    Log.e("EdtTxt getTextExcp", "" + ex.getMessage());
                }

                // Fields whose key ends in "other" are never counted as missing. A non-empty one
                // is written to both DataHolder maps and sets valid_other, while an empty one adds
                // nothing.
                if (tag_name != null && tag_name.endsWith("other")) {
                    if (eText.getText().length() > 0
                            && !(eText.getText().toString().trim().equalsIgnoreCase(""))) {
                        DataHolder.getInstance().putRes(tag_name, eText.getText().toString());
                        DataHolder.getInstance().putSGQ(tag_name, eText.getText().toString());

                        valid_other = true;
                    }
                } else {
                    //only direct edittext not other test will be validated
                    if (eText.getText().toString().trim().equals("")) {
                        // A filled mandatory field adds no entry, and only an empty one adds a
                        // false. The "EditText_" prefix keeps these keys apart from radio and
                        // spinner keys that share a tag name.
                        validation_map.put("EditText_" + tag_name, false);
                    }
                }
            } else if (view instanceof RatingBar) {

                // The answer comes from the bar's TAG_Bean, not its rating, and all bars share one
                // key. The last bar visited decides it, so an answered bar followed by an empty
                // one leaves the key false, though the answered bar already set valid_other.
                if (!validation_map.containsKey("RatingBar")) {
                    validation_map.put("RatingBar", false);
                }

                RatingBar rating = (RatingBar) view;
                TAG_Bean tag = (TAG_Bean) rating.getTag();

                // Every rating bar must carry a non-null TAG_Bean here.
                if (tag.getAnswer() == null || tag.getAnswer().trim().equals("")) {
                    validation_map.put("RatingBar", false);
                    isValid = false;
                } else {
                    isValid = true;
                    validation_map.put("RatingBar", true);
                    valid_other = true;
                }
            } else if (view instanceof SeekBar) {
                // Seek bars follow the same rule as rating bars: one shared key, the answer read
                // from the TAG_Bean, and the last bar decides.
                if (!validation_map.containsKey("SeekBar")) {
                    validation_map.put("SeekBar", false);
                }

                SeekBar seekBar = (SeekBar) view;
                TAG_Bean tag = (TAG_Bean) seekBar.getTag();

                if (tag.getAnswer() == null || tag.getAnswer().trim().equals("")) {
                    validation_map.put("SeekBar", false);
                    isValid = false;
                } else {
                    isValid = true;
                    validation_map.put("SeekBar", true);
                    valid_other = true;
                }
            } else if (view instanceof Spinner) {

                Spinner sp = (Spinner) view;
                String tag_name;
                TAG_Bean tag;
                try {
                    tag = (TAG_Bean) sp.getTag();

                    if (tag != null) {
                        if (tag.getMendatory() > 0) {
                            tag_name = tag.getTag_name();
                        } else {
                            continue;
                        }
                    } else {
                        continue;
                    }
                } catch (Exception e) {
                    tag_name = sp.getTag().toString();
                }

                // Position 0 counts as unanswered, so a real choice must sit at position 1 or
                // higher.
                if (sp.getSelectedItemPosition() > 0) {
                    isValid = true;
                    validation_map.put(tag_name, true);
                } else {
                    validation_map.put(tag_name, false);
                    isValid = false;
                    // stop at the first unanswered mandatory question
                    break;
                }
            } else if (view instanceof TextView) {

                // Only TextViews with id 987654 or 896754 are checked, each kind under its own
                // shared key with the answer read from its TAG_Bean. Any other TextView leaves the
                // result unchanged.
                if (view.getId() == 987654) {

                    if (!validation_map.containsKey("{TEXT_SELECT}")) {
                        validation_map.put("{TEXT_SELECT}", false);
                    }

                    TextView tv = (TextView) view;
                    TAG_Bean tag = (TAG_Bean) tv.getTag();
                    String _Answer = tag.getAnswer();

                    if ((_Answer == null || _Answer.trim().equals(""))) {
                        validation_map.put("{TEXT_SELECT}", false);
                        isValid = false;
                    } else {
                        validation_map.put("{TEXT_SELECT}", true);
                        isValid = true;
                    }
                }

                if (view.getId() == 896754) {

                    if (!validation_map.containsKey("{TEXT_SELECT_COLOR}")) {
                        validation_map.put("{TEXT_SELECT_COLOR}", false);
                    }

                    TextView tv = (TextView) view;
                    TAG_Bean tag = (TAG_Bean) tv.getTag();
                    String _Answer = tag.getAnswer();

                    if ((_Answer == null || _Answer.trim().equals(""))) {
                        validation_map.put("{TEXT_SELECT_COLOR}", false);
                        isValid = false;
                    } else {
                        validation_map.put("{TEXT_SELECT_COLOR}", true);
                        isValid = true;
                    }
                }
            } else if (view instanceof TableRow) {
                // Each row with id 97654 gets its own key, numbered in visit order. If the second
                // such row has a count of 0, GRID_CHECK_1 is stored as false and the walk stops.
                if (view.getId() == 97654) {

                    isGrid = true;

                    String key = "GRID_CHECK_" + grid_row_no;
                    TAG_Bean tag = (TAG_Bean) view.getTag();
                    Log.e("tag.getCount() ", "" + tag.getCount());
                    if (tag.getCount() > 0) {
                        validation_map.put(key, true);
                        isValid = true;
                    } else {
                        validation_map.put(key, false);
                        isValid = false;
                        break;
                    }

                    grid_row_no++;
                }
            } else {
                isValid = true;
            }

        }

        // Any false entry fails the check unless valid_other is set. With an empty map the result
        // is whatever the walk last left in isValid.
        for (Map.Entry<String, Boolean> entry : validation_map.entrySet()) {
            Log.e("putting answers", entry.getKey() + "/" + entry.getValue());
            if (entry.getValue() == false && !valid_other) {
                isValid = false;
                break;
            }
            isValid = true;
        }

        // Reset so that one screen's "other" or rating answer cannot excuse missing answers on the
        // next validation.
        valid_other = false;
        return isValid;
    }

    /**
     * Set through setListener. onNext and onPrevious are called at the start of next_clicked and
     * backButton.
     */
    public interface OnCallback {

        boolean onValidation();

        boolean onNext();

        boolean onPrevious();
    }

    /**
     * Advances thres_hold and shows that group, or the thank-you screen when none is left, and
     * saves progress under the respondent id. Both SurveyLoader, for the first group, and Async,
     * after a successful save, drive it.
     */
    public void next_clicked() {
        if (xCallback != null) {
            xCallback.onNext();
        }

        thres_hold++;
        g_bean = getNextQuestion(group_map);
        survey_progress.setProgress(thres_hold);
        if (g_bean != null) {

            String help_tag = g_bean.getDescription();
            // A description of the form "{DELAY_n}" hides Next for n seconds, so "{DELAY_30}"
            // leads to Delay_Timer(30). If several match, the last one wins. More than ten digits,
            // or a value above 2147483647, makes parseInt throw NumberFormatException, which is
            // not caught here.
            if (help_tag != null && help_tag.startsWith("{DELAY_")) {
                Pattern patern = Pattern.compile("\\{DELAY_([0-9]{1,25})\\}");
                Matcher matcher = patern.matcher(help_tag);
                String time = null;
                while (matcher.find()) {
                    time = matcher.group(1);
                    Log.e("DELAY Time found", "Seconds :: " + time);
                }
                if (time != null) {
                    int time_in_secs = Integer.parseInt(time);
                    ((LaunchSurveyActivity) context).Delay_Timer(time_in_secs);
                }

            }


            String title = g_bean.getGroup_name();
            // Groups named starting with "hid", "eq" or "term" leave the previous title in place.
            if (title != null && (title.startsWith("hid") || title.startsWith("eq") || title.startsWith("term"))) {
            } else {
                Tittle.setText(survey_name + "\n(" + title + ")");
            }

            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fm.beginTransaction();
            fragmentTransaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right);
            fr = GlobalQuestFragment.newInstance(Lang, g_bean, NEXT, r_bean);
            fragmentTransaction.replace(R.id.Fragframe, fr);
            fragmentTransaction.commit();

            shared = getSharedPreferences("com.selraren", Context.MODE_PRIVATE);
            editor = shared.edit();
            // thres_hold - 1 is stored because a resume sets thres_hold to this value and then
            // calls next_clicked, which adds one. With group 3 shown, 2 is stored and a resume
            // lands on group 3 again. Group 1 stores 0, which SurveyLoader treats as a fresh
            // start, leading to group 1 as well.
            editor.putInt(Constants.SURVEY_STATUS, thres_hold - 1);
            editor.commit();

        } else {

            // Past the last group the index restarts, and -1 marks this respondent's survey as
            // complete, so the next launch begins at the first group.
            thres_hold = 0;

            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fm.beginTransaction();
            fragmentTransaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right);
            fr = Thank_you_frag.newInstance(survey_id, loader);
            fragmentTransaction.replace(R.id.Fragframe, fr);
            fragmentTransaction.commit();

            shared = getSharedPreferences("com.selraren", Context.MODE_PRIVATE);
            editor = shared.edit();
            editor.putInt(Constants.SURVEY_STATUS, -1);
            editor.commit();

            // From the thank-you screen the on-screen Back is disabled, and Next becomes a submit
            // that closes the activity.
            back.setEnabled(false);
            next.setText("SUBMIT");
            next.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Only the attendance survey, and only with a connection, also opens
                    // UploadAttendanceActivity with the respondent id. Every other case just
                    // closes.
                    if (new ConnectionDetector(context).isConnectingToInternet() &&
                            r_bean.getS_id().equals(Constants.ATTENDENCE)) {
                        Intent intent = new Intent(context, UploadAttendanceActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("resp_id", r_bean.getResp_id());
                        intent.putExtras(bundle);
                        context.startActivity(intent);
                    }

                    finish();
                }
            });

        }
    }

    /**
     * The hardware back key always goes to backButton and is consumed. Unlike the on-screen Back,
     * it does not clear express_list or DataHolder first.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            backButton();
            return true;
        }


        return super.onKeyDown(keyCode, event);
    }

    /**
     * Steps thres_hold down one place and rebuilds that group with reversed animations. From
     * position 1 the index becomes 0, and the fragment is removed before the activity closes.
     * Progress is not saved here, so a relaunch resumes at the last group reached by Next.
     */
    @SuppressWarnings("unused")
    public boolean backButton() {
        Log.e("thres_hold_bfr_back", "" + thres_hold);
        if (xCallback != null) {
            xCallback.onPrevious();
        }

        thres_hold--;
        survey_progress.setProgress(thres_hold);
        if (thres_hold <= 0) {

            thres_hold = 0;
            getSupportFragmentManager().popBackStack();
            removeCurrentFragment();

            finish();
        } else {
            // After the decrement getNextQuestion returns the group at the new, lower position.
            g_bean = getNextQuestion(group_map);
            if (g_bean != null) {

                String title = g_bean.getGroup_name();
                if (title != null && (title.startsWith("hid") || title.startsWith("eq") || title.startsWith("term"))) {
                } else {
                    Tittle.setText(survey_name + "\n(" + title + ")");
                }

                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fm.beginTransaction();
                fragmentTransaction.setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right, R.anim.enter_from_right, R.anim.exit_to_left);
                fr = GlobalQuestFragment.newInstance(Lang, g_bean, BACK, r_bean);
                fragmentTransaction.replace(R.id.Fragframe, fr);
                fragmentTransaction.commit();
            } else {
                // Only reached when no group exists at the new position.
                Toast.makeText(this, " Bas bhai or naa hai.. Khatam ho gye :3 \ud83d\ude01", Toast.LENGTH_SHORT).show();
            }
        }
        Log.e("thres_hold_after_back", "" + thres_hold);
        return false;
    }

    /**
     * Removes whatever fragment fills Fragframe; the transaction is committed even when there is
     * none.
     */
    public void removeCurrentFragment() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        Fragment currentFrag = getSupportFragmentManager().findFragmentById(R.id.Fragframe);
        if (currentFrag != null) {
            currentFrag.getClass().getSimpleName();
        }

        if (currentFrag != null) {
            transaction.remove(currentFrag);
        }
        transaction.commit();
    }

    // Breadth-first collection of the view and all its descendants
    private List<View> getAllChildrens(View v) {

        // The root goes in first and the walk then proceeds level by level, so a parent is always
        // listed before its children. remove(0) shifts the rest of the queue on each step.
        List<View> visited = new ArrayList<>();
        List<View> unvisited = new ArrayList<>();
        unvisited.add(v);

        while (!unvisited.isEmpty()) {
            View child = unvisited.remove(0);
            visited.add(child);
            if (!(child instanceof ViewGroup)) continue;
            ViewGroup group = (ViewGroup) child;
            final int childCount = group.getChildCount();
            for (int i = 0; i < childCount; i++)
                unvisited.add(group.getChildAt(i));
        }

        return visited;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
    }

    // Loads the question groups, languages and general survey settings
    public class SurveyLoader extends AsyncTask<Void, Void, Void> {

        DatabaseHandler db;
        Surveys sur;
        ProgressDialog pd = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pd = new ProgressDialog(LaunchSurveyActivity.this);
            pd.setTitle("Loading survey");
            pd.setMessage("loading...");
            pd.show();

            db = DatabaseHandler.getinstance(getApplicationContext(), survey_id);
        }

        @Override
        protected Void doInBackground(Void... params) {

            // lang_map is rebuilt here in the background and read later by the language chooser on
            // the UI thread.
            lang_map.clear();
            group_map = db.GetAllGroups();
            sur = db.get_stored_survey_Updates(survey_id);
            languages_list = db.getLanguages(survey_id);

            for (String lang : languages_list) {
                // The label is the code, a dash and the name stored in preferences under that
                // code. A code "xx" with no stored name gives "xx-null", because Java writes a
                // null string as "null".
                String lang_name = lang + "-" + shared.getString(lang, null);
                lang_map.put(lang_name, lang);
            }
            languages_array = new String[languages_list.size()];
            for (int i = 0; i < languages_array.length; i++) {
                String lang = languages_list.get(i);

                lang = lang + "-" + shared.getString(lang, null);
                languages_array[i] = lang;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (pd != null) {
                pd.dismiss();
            }
            ic_language.setText("Language : " + Lang);

            // Expects get_stored_survey_Updates to return a survey object, because it is used
            // without a null check.
            LOGO = sur.getSurvey_logo();

            if (group_map != null && group_map.size() > 0) {

                // Both 0 and -1 restart at the first group. Any other stored value n sets
                // thres_hold to n, and next_clicked then shows group n + 1, the group where the
                // respondent left off.
                int end_point = shared.getInt(Constants.SURVEY_STATUS, 0);
                if (end_point == -1 || end_point == 0) {
                    thres_hold = 0;
                } else {
                    thres_hold = end_point;
                }

                next_clicked();

                survey_progress.setProgress(thres_hold);
                // The maximum equals the group count, so the progress value is the 1-based
                // position of the shown group.
                survey_progress.setMax(group_map.size());
            } else {
                Toast.makeText(LaunchSurveyActivity.this, "no survey found", Toast.LENGTH_SHORT)
                        .show();
                finish();
            }
        }
    }

    // Stores the given answers and evaluates equations before moving on
    private class Async extends AsyncTask<Void, Void, Void> {

        ProgressDialog pd = null;
        DatabaseHandler db = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new ProgressDialog(context);
            db = DatabaseHandler.getinstance(context, survey_id);
        }

        @Override
        protected Void doInBackground(Void... params) {
            transaction = false;
            // Reads the id onCreate stored under "RESPID", so answers go to this activity's
            // respondent.
            String resp_id = shared.getString("RESPID", "");

            // An empty DataHolder counts as success, so a screen with nothing to save still
            // advances.
            if (!DataHolder.getInstance().isDataSetEmpty()) {
                transaction = db.InsertAnswerMap(survey_id, resp_id);
            } else {
                transaction = true;
            }

            // Runs Equations on the current question fragment in the background, once for each "*"
            // view id collected by the last Validate.
            for (Integer id : express_list) {
                ((GlobalQuestFragment) fr).Equations(id);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (pd != null) {
                pd.dismiss();
            }
            saving = false;
            // Clearing saving before the check lets a failed save be retried with Next.
            if (transaction) {
                next_clicked();
            }
        }
    }

    /**
     * Hides Next for length seconds, updates the countdown text each second and shows Next again
     * on finish. If start throws, Next is shown at once.
     */
    public void Delay_Timer(int length) {

        Log.e("Delay timer", " Running ");
        // length * 1000 is int arithmetic, so lengths above 2147483 seconds overflow before being
        // widened to long.
        delay_timer = new CountDownTimer(length * 1000, 1000) {
            @Override
            public void onFinish() {
                enable_next();
            }

            @Override
            public void onTick(long millisUntilFinished) {

                Log.e("Delay timer", " onTick " + millisUntilFinished / 1000 + " Seconds remaining.");
                if (delay != null)
                    delay.setText("Next will be Enabled in " + SecToMin(millisUntilFinished / 1000) + " sec.");
            }
        };
        try {
            disable_next();
            delay_timer.start();
        } catch (Exception ex) {
            Log.e("Delay excpt", " " + ex.getMessage());
            enable_next();

        }
    }


    /**
     * Formats seconds as hours, minutes and seconds, each two digits wide: 3725 gives 1, 2 and 5,
     * printed "01:02:05".
     */
    private String SecToMin(long totalSecs) {
        long hours = totalSecs / 3600;
        long minutes = (totalSecs % 3600) / 60;
        long seconds = totalSecs % 60;
        return String.format("%02d:%02d:%02d", hours, minutes, seconds);
    }

    private void enable_next() {
        if (next != null) {
            // Also clears the countdown text left by the last tick.
            delay.setText("");
            next.setVisibility(View.VISIBLE);
        }
    }

    private void disable_next() {
        if (next != null) {
            next.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Switches to the opposite orientation based on the current configuration; an undefined
     * orientation is left as it is.
     */
    private void toggle_oientaion() {
        int orientation = getResources().getConfiguration().orientation;
        switch (orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                setPortrait();
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                setLandscape();
                break;
            default:
                break;
        }
    }

    public void makeFullScreen() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Below KitKat only the navigation bar is hidden. From KitKat on, the immersive flag keeps
        // it hidden while the user touches the screen, until a swipe from the edge.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            View v = getWindow().getDecorView();
            v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        } else {
            View decorView = getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE |
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            decorView.setSystemUiVisibility(uiOptions);

        }
    }

    /**
     * In landscape the toolbar is hidden, and the floating button becomes the way to bring it back
     * through toogle_toolbar.
     */
    private void setLandscape() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        makeFullScreen();
        collapsed_menu.setVisibility(View.VISIBLE);
        toolbar.setVisibility(View.GONE);
    }

    private void setPortrait() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        toolbar.setVisibility(View.VISIBLE);
        collapsed_menu.setVisibility(View.GONE);
    }

    private void toogle_toolbar() {

        // Only VISIBLE counts as shown, so an INVISIBLE toolbar is made visible.
        if (toolbar.getVisibility() == View.VISIBLE) {
            toolbar.setVisibility(View.GONE);
        } else {
            toolbar.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Both loader callbacks act on the shared Switch_Progress instance from onCreate, and both
     * return false.
     */
    @Override
    public boolean showLoader() {
        if (loader != null) {
            loader.show();
        }
        return false;
    }

    @Override
    public boolean hideLoader() {
        if (loader != null) {
            loader.hide();
        }
        return false;
    }

    /**
     * Holds one listener at a time; a new call replaces the old one and null removes it.
     */
    public void setListener(OnCallback xCallback) {
        this.xCallback = xCallback;
    }
}
