/*
 * Main survey dashboard: it sets up the navigation drawer, toolbar and collapsing header, puts
 * Available_Survey_Fragment into R.id.container, and drives the UI from flags in the
 * "com.selraren" shared preferences. onCreate wires the views, stores the Firebase push token and
 * posts it to a backend on a worker thread, and broadcasts "CLITE_TRACKER" when live tracking is
 * on. A receiver registered in onResume and removed in onPause shows or hides the update label
 * from APP_UPDATE while the screen is in front. Logout and attendance-out each ask for
 * confirmation, then run as AsyncTasks behind a progress dialog; logout wipes the stored data and
 * restarts at SplashActivity.
 */
package com.selraRen.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selraRen.R;
import com.selraRen.SplashActivity;
import com.selraRen._application.C_Lite_Application;
import com.selraRen.admin.Database_panel;
import com.selraRen.beans.Surveys;
import com.selraRen.connection.B_HTTP;
import com.selraRen.constant.Constants;
import com.selraRen.custom_views.BottomDialog;
import com.selraRen.custom_views.TextDrawable;
import com.selraRen.custom_views.util.ColorGenerator;
import com.selraRen.database.DatabaseHandler;
import com.selraRen.fragments.Available_Survey_Fragment;
import com.selraRen.loaders.Lite_Progress;
import com.selraRen.log.Log;
import com.selraRen.rating.RateThisApp;
import com.selraRen.receivers.ConnectionDetector;
import com.selraRen.ui.GeoFenceMap.GeoFenceActivity;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class Main_DashBoard extends AppCompatActivity {


    /**
     * Duration in milliseconds of the scale-in animation that setScaleAnimation plays on the
     * logout dialog.
     */
    private static final int FADE_DURATION = 500;
    private CollapsingToolbarLayout collapsingToolbarLayout;
    /**
     * Assigned first thing in onCreate. The setup methods, start_service, the push upload and both
     * AsyncTasks all read it, so it must be set before any of them run.
     */
    private SharedPreferences shared = null;
    private Toolbar toolbar;
    /**
     * Both are toolbar children looked up in setupToolbar. onResume and the update receiver
     * dereference update, so setupToolbar must have run before either of them.
     */
    private TextView status, update;
    private DrawerLayout drawerLayout;
    /**
     * Captured when the activity is constructed, so the anonymous listeners and inner tasks can
     * build dialogs, progress views and Toasts without qualifying Main_DashBoard.this.
     */
    private Context context = this;
    private NavigationView navigationView;

    private TextView Title;


    /**
     * Supplies a random background colour for the round avatar letter, so the colour can change
     * each time the activity is created.
     */
    private ColorGenerator mColorGenerator = ColorGenerator.MATERIAL;

    /**
     * Sets the toolbar status text. It touches a view, so it must be called on the UI thread.
     */
    public void changeSTatus(String msg) {
        status.setText(msg);
    }


    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The same preference file name is opened again in the receiver, the header setup and the
        // logout dialog, so they all see the same keys.
        shared = getSharedPreferences("com.selraren", Context.MODE_PRIVATE);
        RateThisApp.onCreate(this);
        // This local shadows the update TextView field and is only logged. The label itself is
        // driven in onResume.
        boolean update = shared.getBoolean("APP_UPDATE", false);

        Log.e("found startup", " update " + update);

        // commit() writes synchronously, so SURVEYS_EXIST is on disk before any later step of
        // onCreate runs.
        SharedPreferences.Editor editor = shared.edit();
        editor.putString("SURVEYS_EXIST", "EXIST");
        editor.commit();

        // Order matters. setupCollapsingToolbarLayout reads toolbar.getTitle(), so setupToolbar
        // must run before it, and setupToolbar assigns the update view that onResume later needs.
        setupNavigationView();
        setupToolbar();
        setupCollapsingToolbarLayout();
        setupFab();
        // The receiver is created once here and only registered in onResume, so onPause
        // unregisters the same instance that was registered.
        update_receiver = new Update_app_Reciever();


        AddFragment();

        subscribeToPushService();
        start_service();

        RateThisApp.Config config = new RateThisApp.Config(1, 2);
        RateThisApp.init(config);

    }


    /**
     * Sends the implicit "CLITE_TRACKER" broadcast only when LIVE_TRACKING is true. With the key
     * absent it defaults to false and nothing is sent.
     */
    private void start_service() {
        boolean track = shared.getBoolean("LIVE_TRACKING", false);
        if (track) {
            Intent intent = new Intent();
            intent.setAction("CLITE_TRACKER");
            sendBroadcast(intent);
        }
    }

    private Update_app_Reciever update_receiver;

    @Override
    protected void onResume() {
        super.onResume();

        // The filter is registered on every resume and paired with the unregister in onPause. An
        // unregister without a matching register would throw IllegalArgumentException, so the two
        // calls must stay balanced.
        IntentFilter filter = new IntentFilter("com.selraren.UPDATE_Available");
        filter.addCategory(Intent.CATEGORY_DEFAULT);

        registerReceiver(update_receiver, filter);

        // Read again on each resume, so a sync flag changed while the screen was paused is shown:
        // true gives "Syncing...", otherwise the text is cleared.
        boolean is_down = shared.getBoolean("IS_DOWNLOADING", false);
        if (is_down) {
            changeSTatus("Syncing...");
        } else {
            changeSTatus("");
        }

        // Same rule as the receiver uses. APP_UPDATE true shows the update label, while false or
        // absent hides it with GONE so it takes no space.
        boolean is_availble = shared.getBoolean("APP_UPDATE", false);
        if (is_availble) {
            update.setVisibility(View.VISIBLE);
        } else {
            update.setVisibility(View.GONE);
        }

        // Reapplies the toolbar title to the collapsing header, in case it changed while the
        // screen was away.
        if (collapsingToolbarLayout != null) {
            collapsingToolbarLayout.setTitle(toolbar.getTitle());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(update_receiver);
    }


    /**
     * FirebaseInstanceId.getToken() returns null when no token has been generated yet. The value,
     * null included, is stored under PUSH_TOKEN, but the upload only happens for a non-null token.
     */
    private void subscribeToPushService() {
        final String token = FirebaseInstanceId.getInstance().getToken();

        SharedPreferences.Editor edit = shared.edit();
        edit.putString("PUSH_TOKEN", token);
        edit.commit();


        Log.e("Token is : ", " " + token);
        FirebaseMessaging.getInstance().subscribeToTopic("India_EG");
        Log.e("subscribeToTopic", "CLite_flash");

        if (token != null) {
            // The upload opens an HTTP connection. On the main thread Android would throw
            // NetworkOnMainThreadException, so it runs on a plain thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    sendRegistrationToServer(token);
                }
            }).start();
        }
    }

    /**
     * Posts {"imei_no", "push_id"} as UTF-8 JSON and reads the whole response body. Any failure,
     * including a 4xx or 5xx response where getInputStream throws, is caught and only logged.
     */
    private void sendRegistrationToServer(String token) {
        try {
            JSONObject json = new JSONObject();

            // The IMEI falls back to "__" when none has been stored. The push_id value gets a
            // leading space from the concatenation on the next line.
            json.put("imei_no", shared.getString("IMEI", "__"));
            json.put("push_id", " " + token);

            Log.e("UPdate token json post", "" + json.toString());

            String url = "https://survey-backend.example/c_lite/update_user_pushtoken.php";
            URL endpoint = new URL(url);
            HttpURLConnection con = (HttpURLConnection) endpoint.openConnection();

            con.setRequestMethod("POST");

            con.setRequestProperty("Content-Type", "application/json; charset=UTF-8");


            con.setUseCaches(false);
            con.setAllowUserInteraction(false);
            // setDoOutput(true) is required before getOutputStream, otherwise the request body
            // could not be written.
            con.setDoOutput(true);
            con.connect();

            OutputStream os = con.getOutputStream();
            os.write(json.toString().getBytes("UTF-8"));
            os.close();

            // The status code is only logged. A failing status is handled by the exception that
            // getInputStream then throws.
            int responseCode = con.getResponseCode();

            Log.e("Response Code : ", "" + responseCode);

            //display what returns the POST request
            BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));


            String inputLine;

            StringBuffer response = new StringBuffer();
            // The lines are joined without separators, so a two-line body "1" then "2" becomes
            // "12" before the comparison below.
            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }

            in.close();

            String bufferString = response.toString();

            Log.e("bufferString", " " + bufferString);

            // Any body other than "0" (compared ignoring case) stores the token again. For
            // example, "0" stores nothing, while "1" or an empty body both write PUSH_TOKEN.
            if (!bufferString.equalsIgnoreCase("0")) {
                SharedPreferences.Editor edit = shared.edit();
                edit.putString("PUSH_TOKEN", token);
                edit.commit();
            }


        } catch (Exception excp) {
            Log.e("Token Upld Exception", " " + excp.getMessage());
        }


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        // android.R.id.home is the hamburger icon set in setupToolbar. It opens the drawer from
        // the start edge, and every other item goes to the superclass.
        switch (item.getItemId()) {

            case android.R.id.home:
                if (drawerLayout != null) {
                    drawerLayout.openDrawer(GravityCompat.START);
                }
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    private void setupCollapsingToolbarLayout() {
        collapsingToolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
        // The collapsing toolbar is optional in the layout, so the title and background are
        // applied only when it exists.
        if (collapsingToolbarLayout != null) {
            collapsingToolbarLayout.setTitle(toolbar.getTitle());
            collapsingToolbarLayout.setBackgroundResource(R.drawable.collapsible_image);
        }

    }


    private void setupFab() {

    }


    /**
     * Replaces the default back behaviour with a confirmation, so super.onBackPressed is never
     * called and the fragment back-stack entry from AddFragment is not popped by Back. Choosing
     * Exit opens the home screen and finishes this activity.
     */
    @Override
    public void onBackPressed() {

        new BottomDialog(this).setTitle("Exit!").setContent("Do, you really want to exit the app?").setPositiveText("Exit").setNegativeText("Nope").onPositive(new BottomDialog.ButtonCallback() {
            @Override
            public void onClick(@NonNull BottomDialog dialog) {
                Intent startMain = new Intent(Intent.ACTION_MAIN);
                startMain.addCategory(Intent.CATEGORY_HOME);
                startMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(startMain);
                finish();
            }
        }).onNegative(new BottomDialog.ButtonCallback() {
            @Override
            public void onClick(@NonNull BottomDialog dialog) {

            }
        }).show();

    }


    /**
     * Replaces whatever is in R.id.container with the survey list, records the transaction under
     * the back-stack name "fragment", and sets the pager title text.
     */
    private void AddFragment() {
        Fragment fragment = new Available_Survey_Fragment();
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, fragment)
                .addToBackStack("fragment")
                .commit();
        Title = (TextView) findViewById(R.id.pager_title);
        Title.setText("Available Surveys");
    }


    private void setupNavigationView() {

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        navigationView = (NavigationView) findViewById(R.id.navigation);

        // The admin item is only made visible when IS_ADMIN is true; otherwise it keeps the
        // visibility from the menu resource. Any failure here, such as a missing item, is silently
        // ignored.
        try {
            Menu nav_Menu = navigationView.getMenu();

            MenuItem navigation_admin = nav_Menu.findItem(R.id.navigation_admin);

            boolean is_admin = shared.getBoolean("IS_ADMIN", false);
            if (is_admin) {
                navigation_admin.setVisible(true);
            }
        } catch (Exception excp) {
        }


        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {

                    @Override
                    public boolean onNavigationItemSelected(MenuItem menuItem) {
                        // The checked state is flipped first, and every known case then unchecks
                        // the item again. Only an unmatched id keeps the flipped state.
                        if (menuItem.isChecked()) {
                            menuItem.setChecked(false);
                        } else {
                            menuItem.setChecked(true);
                        }
                        drawerLayout.closeDrawers();

                        switch (menuItem.getItemId()) {
                            case R.id.navigation_home:
                                Toast.makeText(getApplicationContext(), "Home", Toast.LENGTH_SHORT).show();
                                menuItem.setChecked(false);
                                break;
                            case R.id.navigation_logout:

                                showLogOUtWarning();
                                menuItem.setChecked(false);
                                break;
                            case R.id.navigation_feedback:

                                Intent feedback = new Intent(getApplicationContext(), FeedbackActivity.class);
                                startActivity(feedback);
                                menuItem.setChecked(false);
                                break;

                            case R.id.navigation_notifications:

                                Intent note = new Intent(getApplicationContext(), NotificationsActivity.class);
                                startActivity(note);
                                menuItem.setChecked(false);
                                break;

                            case R.id.navigation_about:

                                Intent intent = new Intent(getApplicationContext(), About_App.class);
                                startActivity(intent);
                                menuItem.setChecked(false);
                                break;

                            case R.id.navigation_settings:

                                Intent setting = new Intent(getApplicationContext(), App_Settings.class);
                                startActivity(setting);
                                menuItem.setChecked(false);
                                break;

                            case R.id.navigation_admin:
                                Intent admin = new Intent(getApplicationContext(), Database_panel.class);
                                startActivity(admin);
                                menuItem.setChecked(false);
                                break;

                            case R.id.navigation_geofences:

                                Intent fence = new Intent(getApplicationContext(), GeoFenceActivity.class);
                                startActivity(fence);
                                menuItem.setChecked(false);
                                break;
                            default:
                                Toast.makeText(getApplicationContext(), "Somethings Wrong", Toast.LENGTH_SHORT).show();
                                break;
                        }
                        // Returning false tells NavigationView not to show the item as selected,
                        // so the drawer highlight never sticks.
                        return false;
                    }
                });

        try {
            // Falls back to "User" when no name is stored. That default shows as "( User )" with
            // the avatar letter "U".
            String user = getSharedPreferences("com.selraren", MODE_PRIVATE).getString("USER_NAME", "User");


            // inflateHeaderView adds a new header on every call. It runs once, from onCreate.
            View headerLayout = navigationView.inflateHeaderView(R.layout.nav_header);

            TextView user_name = (TextView) headerLayout.findViewById(R.id.user_name);
            ImageView avatar = (ImageView) headerLayout.findViewById(R.id.user_profile_photo);
            user_name.setText("( " + user + " )");

            // An empty stored name makes charAt(0) throw StringIndexOutOfBoundsException. The
            // catch below logs it and the header keeps its layout defaults.
            Character letter = user.toUpperCase().charAt(0);

            TextDrawable drawable = TextDrawable.builder()
                    .buildRound("" + letter, mColorGenerator.getRandomColor());

            avatar.setImageDrawable(drawable);
        } catch (Exception excp) {
            Log.e("Udateing user EXCP", excp.getMessage());
        }


    }


    private void launchMarket() {


        Uri uri = Uri.parse("market://details?id=" + getPackageName());

        Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);

        try {
            startActivity(myAppLinkToMarket);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, " unable to find market app", Toast.LENGTH_LONG).show();
        }
    }

    private void setupToolbar() {


        // Only setSupportActionBar is guarded. The lines after it use toolbar and the action bar
        // directly.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        final ActionBar ab = getSupportActionBar();
        // The hamburger icon becomes the home button that onOptionsItemSelected turns into opening
        // the drawer.
        ab.setHomeAsUpIndicator(R.drawable.ic_menu);
        ab.setDisplayHomeAsUpEnabled(true);

        status = (TextView) toolbar.findViewById(R.id.status);

        ImageView feed = (ImageView) toolbar.findViewById(R.id.ic_feedback);
        feed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent i = new Intent(getApplicationContext(), FeedbackActivity.class);
                startActivity(i);
            }
        });

        // Its visibility is driven by APP_UPDATE in onResume and the receiver. Tapping it opens
        // the store listing.
        update = (TextView) toolbar.findViewById(R.id.ic_update);

        update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    launchMarket();
                } catch (Exception excp) {
                    Log.e("launch app excp", " " + excp.getMessage());
                }
            }
        });


        ImageView about = (ImageView) toolbar.findViewById(R.id.ic_about);
        about.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent i = new Intent(getApplicationContext(), About_App.class);
                startActivity(i);
            }
        });

        // The attendance-out button belongs to the activity layout, not the toolbar. It checks
        // connectivity before asking for confirmation, so no request is sent while offline.
        findViewById(R.id.btn_att_out).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConnectionDetector netStatus = new ConnectionDetector(context);
                if (!netStatus.isConnectingToInternet())
                    Toast.makeText(context, "You are not connected to Internet!", Toast.LENGTH_SHORT).show();
                else
                    ask_out_attendance();

            }
        });


    }

    /**
     * Not static, so it can reach the activity's update view. It reads APP_UPDATE fresh from the
     * preferences through the receiving context, and since it is registered without a Handler,
     * onReceive runs on the main thread.
     */
    public class Update_app_Reciever extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            SharedPreferences shared = context.getSharedPreferences("com.selraren", Context.MODE_PRIVATE);
            Log.e("onReceive", " Update_app_Reciever");
            boolean is_availble = shared.getBoolean("APP_UPDATE", false);
            if (is_availble) {
                update.setVisibility(View.VISIBLE);
            } else {
                update.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows a borderless, centred custom dialog with the stored user name. The button content pops
     * in from its centre, and OK closes the dialog before starting Log_Out_Task.
     */
    private void showLogOUtWarning() {


        final Dialog dialog = new Dialog(context, R.style.DialogAnimation);
        dialog.getWindow().setGravity(Gravity.CENTER);
        // requestWindowFeature must come before setContentView, or Android throws an exception.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.message_dialog_viewer);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        String user = getSharedPreferences("com.selraren", MODE_PRIVATE).getString("USER_NAME", "User");

        LinearLayout container = (LinearLayout) dialog.findViewById(R.id.container);

        Button submit = (Button) dialog.findViewById(R.id.button_ok);
        Button cancel = (Button) dialog.findViewById(R.id.button_cancel);
        TextView title = (TextView) dialog.findViewById(R.id.noty_title);
        setScaleAnimation(container);

        title.setText("Log out User" + "\n" + "( " + user + " )");
        dialog.show();

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                dialog.dismiss();

                new Log_Out_Task().execute();
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                dialog.dismiss();
            }
        });


    }

    private void ask_out_attendance() {


        // A cancelable confirmation. Only Confirm starts Attend_Out_Task, while Cancel or a tap
        // outside just closes the dialog.
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(true);
        builder.setTitle("Attendance logout");
        builder.setMessage("You will not be able to take survey today.");
        builder.setPositiveButton("Confirm",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        new Attend_Out_Task().execute();
                    }
                });
        builder.setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        final AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Builds the attendance-out request, posts it on the worker thread, and reports server
     * messages through post_message, because doInBackground cannot touch views. The progress
     * dialog is closed in onPostExecute on the UI thread.
     */
    private class Attend_Out_Task extends AsyncTask<Void, Void, Void> {

        private boolean marked;
        private Lite_Progress pd = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pd = new Lite_Progress(context);
            pd.setTitle("Marking out attendance.");
            pd.setMessage("wait...");
            pd.setCancelable(false);
            pd.show();

        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                DatabaseHandler db = DatabaseHandler.getInitinstance(context);
                // If no stored survey is found for Constants.ATTENDENCE, sur.getS_version() below
                // throws. The catch then only logs it, and no Toast is shown.
                Surveys sur = db.get_stored_survey_Updates(Constants.ATTENDENCE);


                // Resulting shape:
                // {"request_code":362,"type":"attendance_out","request":[{"imei","user_id","survey_version","app_version"}]}.
                JSONObject req = new JSONObject();
                req.put("request_code", 362);
                req.put("type", "attendance_out");

                JSONArray jArr = new JSONArray();
                JSONObject info = new JSONObject();
                // The user id comes from USER_Interviewer_NAME, not from the USER_NAME key shown
                // in the drawer header.
                String user = shared.getString("USER_Interviewer_NAME", "User");
                info.put("imei", shared.getString("IMEI", "IMEI"));
                info.put("user_id", user);
                info.put("survey_version", "" + sur.getS_version());
                info.put("app_version", shared.getString("APPVERSION", "APP_version"));
                jArr.put(info);
                req.put("request", jArr);

                Log.e("request", "" + req);

                B_HTTP http = B_HTTP.make("https://survey-backend.example/c_lite/master_sv8.php");


                String bufferString = http.connect_POST(req);

                Log.e("bufferString", "" + bufferString);

                JSONObject res_Obj = new JSONObject(bufferString);
                int status = res_Obj.getInt("response_code");
                // getString throws when error_message is missing, so a response without that key
                // ends in the catch block with no message to the user.
                String error_msg = res_Obj.getString("error_message");


                // Only response_code 200 walks the response array. Any other code shows
                // error_message directly.
                if (status == 200) {
                    JSONArray resArray = res_Obj.getJSONArray("response");

                    for (int i = 0; i < resArray.length(); i++) {

                        JSONObject resObj = resArray.getJSONObject(i);
                        int att_code = resObj.getInt("attendance_code");

                        // Only 702 has an effect: it calls attendance_in and then attendance_out
                        // on the application object and shows error_message. 700, 701 and any
                        // other code do nothing, and two entries with 702 give two Toasts.
                        switch (att_code) {
                            case 700:
                                break;
                            case 701:
                                break;
                            case 702:

                                C_Lite_Application.getInstance().attendance_in();
                                C_Lite_Application.getInstance().attendance_out();
                                post_message(error_msg);
                                break;
                        }
                    }
                } else {
                    post_message(error_msg);
                }


            } catch (Exception excp) {
                Log.e("upload attnd Excpt", "" + excp.getMessage());

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Runs on the UI thread, so the progress dialog can be dismissed here whether or not
            // the background work succeeded.
            if (pd != null && pd.isShowing()) {
                pd.dismiss();
            }

            if (marked) {
                Toast.makeText(context, "Successfully marked", Toast.LENGTH_SHORT).show();
            }

        }
    }

    /**
     * Posts to the main looper, so it is callable from worker threads. The "" + msg concatenation
     * shows a null message as "null" instead of throwing.
     */
    private void post_message(final String msg) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), "" + msg, Toast.LENGTH_SHORT).show();
            }
        });

    }

    private void setScaleAnimation(View view) {
        // Scales from 0 to full size on both axes, pivoting on the view's own centre (0.5 relative
        // to self).
        ScaleAnimation anim = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setDuration(FADE_DURATION);
        view.startAnimation(anim);
    }

    /**
     * Resets the database, clears the application's data and wipes the preferences, all off the UI
     * thread. An exception stops the remaining steps: if clearApplicationData throws, the
     * preferences are not cleared. onPostExecute still navigates away either way.
     */
    private class Log_Out_Task extends AsyncTask<Void, Void, Void> {

        Lite_Progress pd = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pd = new Lite_Progress(context);
            pd.setTitle("Logging out");
            pd.setMessage("wait...");
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {

                DatabaseHandler db = DatabaseHandler.reset();
                if (db == null) {
                    Log.e("Reset db", "reseted");
                } else {
                    Log.e("Reset db", "not reseted");
                }

                C_Lite_Application.getInstance().clearApplicationData();

                // Removes every stored key, such as USER_NAME, IS_ADMIN, IMEI and PUSH_TOKEN, so
                // the next screens start with defaults.
                shared.edit().clear().commit();

            } catch (Exception excp) {
                excp.printStackTrace();

            }


            return null;
        }

        @Override
        protected void onPostExecute(Void param) {

            super.onPostExecute(param);


            if (pd != null && pd.isShowing()) {
                pd.dismiss();
            }


            Toast.makeText(getApplicationContext(), "Logged Out", Toast.LENGTH_SHORT).show();

            // Passes 100 under SPLASH_TIME to the splash screen, and finishes this activity so
            // Back cannot return to the logged-out dashboard.
            Intent intent = new Intent(context, SplashActivity.class);
            intent.putExtra("SPLASH_TIME", 100);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();


        }
    }

    /**
     * A non-cancelable update prompt: Back and outside taps are ignored. Proceed opens the store
     * listing and then closes it, and Cancel only closes it.
     */
    public void showDialog() {
        final Dialog dialog = new Dialog(Main_DashBoard.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.update_dialog);

        Button btn_proceed = (Button) dialog.findViewById(R.id.btn_proceed);
        btn_proceed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                launchMarket();
                dialog.dismiss();
            }
        });

        Button btn_cancel = (Button) dialog.findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();
            }
        });
        dialog.show();
    }


}
