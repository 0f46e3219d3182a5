/*
 * Downloads a survey export over HTTP, installs it into the local database and then fetches the
 * images its HTML refers to. onHandleIntent drives a per-survey state held in is_installed: 0
 * means the export still has to be fetched (get_Survey_from_server, then DownloadLogo), 1 means
 * the file is on disk and install_survey must parse it, and install_survey sets 2 once every
 * section is stored. While parsing, install_survey fills the fields db, sid, web_image and urls,
 * and the Html.ImageGetter callbacks read them; each image they see is recorded through
 * db.InsertImage. DownloadImages runs last and fetches the image rows the database returns, then
 * clears the IS_DOWNLOADING preference set at the start and sends the UI broadcast.
 */
package com.selraRen.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.widget.Toast;

import com.selraRen.beans.AnswersBean;
import com.selraRen.beans.ConditionsBean;
import com.selraRen.beans.GroupBean;
import com.selraRen.beans.Language__Bean;
import com.selraRen.beans.Quest_attributes;
import com.selraRen.beans.Question_Bean;
import com.selraRen.beans.SubQuestionsBean;
import com.selraRen.beans.SurveyBean;
import com.selraRen.beans.Surveys;
import com.selraRen.connection.B_HTTP;
import com.selraRen.constant.Constants;
import com.selraRen.database.DatabaseHandler;
import com.selraRen.log.Log;
import com.selraRen.parser.Xml;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class Download_Survey extends IntentService {

	/**
	 * Assigned in onHandleIntent and read again by DownloadImages to clear IS_DOWNLOADING, so it
	 * must be set before DownloadImages runs.
	 */
	private SharedPreferences shared;
	private SharedPreferences.Editor editor;
	/**
	 * Collects the src of every image the ImageGetter callbacks see; install_survey resets it
	 * before each parse.
	 */
	ArrayList<String> urls;
	/**
	 * Action of the broadcast DownloadImages sends (with the default category) when a run
	 * finishes.
	 */
	public static final String ACTION_MyIntentService = "com.selraren.UPDATE_UI";
	/**
	 * Holds the src most recently seen by an ImageGetter callback.
	 */
	String web_image = "";
	/**
	 * Per-survey handler that install_survey assigns through getinstance(context, survey_ID); the
	 * anonymous ImageGetter callbacks write image rows through this field.
	 */
	DatabaseHandler db;
	/**
	 * The sid text of the most recently parsed question row; the image callbacks for questions,
	 * subquestions and answers use it to choose the _images/<sid> folder.
	 */
	String sid = "";

	private boolean Has_IMEI = false;

	/**
	 * Set to the last OTP-linked survey id for which insert_otp_survey returned true.
	 */
	private String OTP_survey = null;

	/**
	 * The name is passed to IntentService, which handles queued intents one at a time on a worker
	 * thread.
	 */
	public Download_Survey() {
		super("Download_Survey");
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		// The Parcelable "survey" extra drives the whole run; without extras nothing is done and
		// IS_DOWNLOADING is left untouched.
		Bundle bundle = intent.getExtras();

		if (bundle != null) {

			Surveys survey = bundle.getParcelable("survey");

			shared = getSharedPreferences("com.selraren", Context.MODE_PRIVATE);
			editor = shared.edit();
			
			// Committed synchronously before any network work; only the end of DownloadImages sets
			// it back to false.
			editor.putBoolean("IS_DOWNLOADING", true);
			editor.commit();

			// This local handler is the global instance; it is separate from the per-survey db
			// field that install_survey assigns.
			final DatabaseHandler db = DatabaseHandler.getInitinstance(this);

			Log.e("Download_Survey", "" + "onHandleIntent Download_service");

			// These are two separate ifs, not if/else, so a survey whose download succeeds here
			// moves straight on to installation in the same call.
			if (survey.getIs_installed() == 0) {
				try {
					if (get_Survey_from_server(survey.getS_url(),
							survey.getSurvey_title())) {

						// The bean moves to state 1 only after the file has been fully written; it
						// is stored after the logo fetch, so the database records the downloaded
						// state even if installation below fails.
						survey.setIs_installed(1);
						
						DownloadLogo(this, survey.getS_id(),survey.getSurvey_logo());
						
						db.update_survey_Update(survey);
					}

				} catch (Exception ex) {
					// Any failure leaves is_installed at 0, so the install block below is skipped
					// for this intent.
					Log.e("DOwnload Survey Ex", "" + ex.getMessage());
				}
			}

			if (survey.getIs_installed() == 1) {

				try {
					// Reads the same path the downloader wrote; surveyFile throws if the title
					// resolves outside the surveys directory, and that is caught below.
					InputStream is = new FileInputStream(
							surveyFile(survey.getSurvey_title()));
					install_survey(is, this, survey);

				} catch (Exception ex) {
					Log.e("Install Survey Ex", "" + ex.getMessage());
				}
			}

			if (OTP_survey != null) {

			}
			
			// Runs whatever the download or install outcome, because it also clears the
			// downloading flag and notifies the UI.
			DownloadImages(this);
			
		}

	}

	/**
	 * Builds <SD_CARD_surveysDir>/<name>.lss and refuses names whose canonical path leaves that
	 * directory. The separator is added to the prefix so that a sibling folder does not pass the
	 * check: with base /sd/surveys, the path /sd/surveys2/a.lss starts with "/sd/surveys" but not
	 * with "/sd/surveys/", so it is rejected. A name such as "../x" also resolves outside the base
	 * and throws.
	 */
	private File surveyFile(String survey_name) throws IOException {
		File file = new File(Constants.SD_CARD_surveysDir + "/"
				+ survey_name + ".lss");
		String base = new File(Constants.SD_CARD_surveysDir + "/")
				.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base
				+ File.separator;
		if (!file.getCanonicalPath().startsWith(prefix)) {
			throw new IOException("Invalid survey name: " + survey_name);
		}
		return file;
	}

	private void show_message(final String message) {

		// Toasts must be shown on the main thread, but onHandleIntent runs on a worker, so the
		// toast is posted to the main Looper.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override

			public void run() {
				Toast.makeText(getApplicationContext(), "" + message,
						Toast.LENGTH_SHORT).show();

			}
		});
	}

	/**
	 * Fetches the survey's response column names from the server, skipping
	 * the built-in ones.
	 * 
	 * @param sid
	 * @return
	 */
	private ArrayList<String> Fetch_db_structure(String sid) {

		// POSTs survey_id=<sid> and expects a JSON array of column-name strings, keeping server
		// order. It never returns null: on a null response or any exception it returns whatever
		// was collected, which may be empty.
		ArrayList<String> columns = new ArrayList<String>();

		try {

			String request = "survey_id=" + sid;
			String bufferString = B_HTTP.make("https://connect-survey.example/c_lite/get_survey_db.php").connect_POST(request);

			if (bufferString != null) {

				JSONArray jArray = new JSONArray(bufferString);

				for (int i = 0, len = jArray.length(); i < len; i++) {

					String field = jArray.getString(i);

					// Names listed in Constants.BUILT_IN_COLUMNS are dropped: if A is listed there
					// and B is not, the response ["A","B"] yields ["B"].
					if (!Constants.BUILT_IN_COLUMNS.contains(field))
						columns.add(field);
				}
			}
		} catch (Exception ex) {
			Log.e("Fetch_db_structure excpt", "" + ex.getMessage());
		}

		return columns;

	}

	/**
	 * Downloads the survey file to the surveys directory.
	 * 
	 * @param sUrl
	 * @param survey_name
	 * @return true if the download completed
	 */
	private boolean get_Survey_from_server(String sUrl, String survey_name) {

		URL url;
		InputStream is = null;
		FileOutputStream fos = null;
		try {

			// A timestamp query parameter makes each request URL different, so together with the
			// disabled caches every call fetches the current export.
			url = new URL(sUrl+"?unused="+System.currentTimeMillis());

			// The cast requires an http or https URL; any other scheme throws ClassCastException,
			// which is caught and yields false.
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setRequestMethod("GET");
			con.setUseCaches(false);
			con.setDefaultUseCaches(false);


			is = con.getInputStream();

			// An invalid survey name throws here, after the connection is open but before anything
			// is written.
			File file = surveyFile(survey_name);

			if (!file.exists()) {
				file.createNewFile();
			}

			// FileOutputStream truncates an existing file, so a re-download replaces the old
			// export completely.
			fos = new FileOutputStream(file);

			byte[] buffer = new byte[1024];

			int read = 0;

			// Copies in 1 KB chunks until read returns -1 at end of stream.
			while ((read = is.read(buffer)) != -1) {

				fos.write(buffer, 0, read);
			}

			Log.e("Download Surevy", "DONE");
			// Both streams are still closed in the finally block before this true result reaches
			// the caller.
			return true;

		} catch (Exception ex) {

			Log.e("Download_service Excp", "" + ex.getMessage());
		} finally {

			// Errors while closing are only printed and do not change the result already chosen.
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {

					e.printStackTrace();
				}
			}
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {

					e.printStackTrace();
				}
			}
		}

		// Reached only when the try block threw.
		return false;
	}

	/**
	 * Downloads every image row that the global DatabaseHandler returns from getImages, each a
	 * JSON object with "path" and "sid". Each image goes to files/_images/<sid>/<last path
	 * segment> and is marked with Update_Image(sid, path, 1) after its bytes are copied. A failing
	 * image is logged and the loop moves on. Afterwards it clears IS_DOWNLOADING and broadcasts
	 * ACTION_MyIntentService; the Void return is always null.
	 */
	private Void DownloadImages(Context context) {

		DatabaseHandler db = DatabaseHandler.getInitinstance(context);

		ArrayList<JSONObject> urls = db.getImages();
		
		String img_dir = context.getFilesDir().getAbsolutePath() + "/_images/";
		for (JSONObject obj : urls) {
			try {
				String web_path = obj.getString("path");
				String SID = obj.getString("sid");
				
				// The local name is the last "/" segment: a path ending in upload/img/pic.png with
				// sid 123 is stored as _images/123/pic.png.
				String[] arr = web_path.split("/");
				String loc_image = img_dir+SID+"/" + arr[arr.length - 1];

				// The _images/<sid> folder is created by DownloadLogo or install_survey, not here;
				// if it does not exist, createNewFile throws and this image is skipped through the
				// catch.
				File file = new File(loc_image);

				if (!file.exists()) {
					file.createNewFile();
				}

				URL url = new URL(web_path);

				URLConnection conection = url.openConnection();
				conection.setUseCaches(false);
				conection.setDefaultUseCaches(false);
				conection.connect();

				conection.getContentLength();
				InputStream input = new BufferedInputStream(url.openStream(),
						8192);
				OutputStream output = new FileOutputStream(loc_image);

				byte data[] = new byte[1024];

				int count;
				while ((count = input.read(data)) != -1) {

					output.write(data, 0, count);
				}

				// The row is marked only after the whole copy succeeds, so an image that throws
				// during the copy keeps its previous state.
				db.Update_Image(SID, web_path, 1);
				Log.e("Image Download: ", "Success "+loc_image);

				output.flush();
				output.close();
				input.close();
			} catch (Exception e) {
				Log.e("Error: ", e.getMessage());
			}

		}
		
		// Uses the shared field set in onHandleIntent, not the local preferences used inside
		// install_survey.
		editor = shared.edit();
		editor.putBoolean("IS_DOWNLOADING", false);
		editor.commit();
		
		// Sent once per handled intent, after all images have been tried, so listeners can refresh
		// the survey list.
		Intent intentUpdate = new Intent();
		intentUpdate.setAction(ACTION_MyIntentService);
		intentUpdate.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(intentUpdate);
		
		return null;

	}
	
	/**
	 * Fetches the survey logo into _images/<SID>/<last path segment> using the same naming as
	 * DownloadImages, and creates that folder with mkdirs first. A null or empty path skips
	 * everything. Nothing is written to the database, and the Void return is always null.
	 */
	private Void DownloadLogo(Context context, String SID,String web_path) {

		if (web_path != null && ! web_path.equalsIgnoreCase("")) {

			DatabaseHandler.getInitinstance(context);
			String img_dir = context.getFilesDir().getAbsolutePath() + "/_images/";

			File f = new File(img_dir+SID);
			if (!f.exists()) {
				f.mkdirs();
			}

			try {

				String[] arr = web_path.split("/");
				// Example: a logo path ending in /logos/brand.png for SID 42 becomes
				// files/_images/42/brand.png.
				String loc_image = img_dir+ SID + "/" + arr[arr.length - 1];

				File file = new File(loc_image);

				if (!file.exists()) {
					file.createNewFile();
				}

				URL url = new URL(web_path);

				URLConnection conection = url.openConnection();
				conection.setUseCaches(false);
				conection.setDefaultUseCaches(false);
				conection.connect();

				conection.getContentLength();
				InputStream input = new BufferedInputStream(url.openStream(),
						8192);
				OutputStream output = new FileOutputStream(loc_image);

				byte data[] = new byte[1024];

				int count;
				while ((count = input.read(data)) != -1) {

					output.write(data, 0, count);
				}

				output.flush();
				output.close();
				input.close();
			} catch (Exception e) {
				Log.e("Error: ", e.getMessage());
			}

		}

		return null;

	}


	/**
	 * Installs a downloaded export. It first asks the server for the response columns; if at most
	 * one column is returned, the survey is treated as inactive and nothing is stored. Otherwise
	 * it parses the XML under the root "document" in this order: languages, language settings
	 * (into preferences), surveys, questions, subquestions, grid pairing, answers, groups,
	 * attributes and conditions. It then creates or alters the response tables and marks the bean
	 * installed (state 2). Any exception stops the remaining steps; rows already inserted stay,
	 * and is_installed stays at 1.
	 */
	private void install_survey(InputStream is, Context context,
			Surveys _survey_bean) {

		ArrayList<String> db_columns = Fetch_db_structure(_survey_bean.getS_id());
		// Fetch_db_structure never returns null, so this branch is taken for an empty list too,
		// including one caused by a network failure.
		if (db_columns != null && db_columns.size() <= 1) {
			show_message("Survey is not Active!");
		} else {
			Log.e("Request db_columns : ", "" + db_columns);

			// Captures the 1 to 15 digits inside tokens like {OTP_456}; for the help text "see
			// {OTP_456}", group(1) is "456".
			Pattern patern = Pattern.compile("\\{OTP_([0-9]{1,15})\\}");

			/**
			 * Language Table
			 * */

			ArrayList<Language__Bean> languageList = new ArrayList<Language__Bean>();
			// question_text keeps its value between rows and sections, so a row with no question
			// or answer element passes the previous row's text to Html.fromHtml.
			String survey_ID = "", question_text = "";

			ArrayList<Question_Bean> list_ques = new ArrayList<Question_Bean>();
			ArrayList<SubQuestionsBean> list_subques = new ArrayList<SubQuestionsBean>();
			ArrayList<GroupBean> list_groups = new ArrayList<GroupBean>();
			ArrayList<AnswersBean> list_answers = new ArrayList<AnswersBean>();

			// Holds the qids, as strings, of type ":" questions; subquestions whose parent is
			// listed here go into the scale lists instead of sub_list.
			ArrayList<String> grids = new ArrayList<String>();

			ArrayList<Question_Bean> list_grid = new ArrayList<Question_Bean>();
			ArrayList<SubQuestionsBean> list_scale_0 = new ArrayList<SubQuestionsBean>();
			ArrayList<SubQuestionsBean> list_scale_1 = new ArrayList<SubQuestionsBean>();

			ArrayList<SubQuestionsBean> sub_list = new ArrayList<SubQuestionsBean>();

			/*
			 * Grid map key: SurveyID "X" GroupID "X" ParentQID "_"
			 * Scale0Title "$" Scale1Title
			 */

			urls = new ArrayList<String>();

			try {

				boolean upgrade = false;

				Xml config = new Xml(is, "document");

				System.out.println("LimeSurveyDocType: "
						+ config.child("LimeSurveyDocType").content());
				System.out.println("DBVersion: "
						+ config.child("DBVersion").content());

				// One language list is built from the whole file and is stored for each survey row
				// below.
				for (Xml lang : config.child("languages").children("language")) {

					Language__Bean l_bean = new Language__Bean();

					if (lang != null) {

						l_bean.setLanguage(lang.content());

						Log.e("Lang", "" + l_bean.getLanguage());

						languageList.add(l_bean);
					}

				}

				// These locals hide the fields of the same names; the editor reassignment near the
				// end of this method uses this local shared.
				SharedPreferences shared = getSharedPreferences(
						"com.selraren", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = shared.edit();

				// Declared outside the loop, so a settings row without a description stores the
				// previous row's description under its language key.
				String desc = null;

				for (Xml row : config.child("surveys_languagesettings")
						.child("rows").children("row")) {

					String surveyls_language = null, _sid = null, s_name = null;

					if (row.option("surveyls_survey_id"))
						_sid = row.optChild("surveyls_survey_id").content();

					if (row.option("surveyls_title"))
						s_name = row.optChild("surveyls_title").content();

					if (row.option("surveyls_description"))
						desc = row.optChild("surveyls_description").content();

					if (row.option("surveyls_language")) {
						surveyls_language = row
								.optChild("surveyls_language").content();
						// The language code itself is the key: a row with language L stores that
						// row's description under key L.
						editor.putString(surveyls_language, desc);
					}

					// The title is stored both under the plain sid and under sid plus
					// Constants.Title; empty titles are not stored.
					if (_sid != null && s_name != null && !s_name.equals("")) {
						editor.putString(_sid, s_name);
						editor.putString(_sid + "" + Constants.Title, s_name);
					}

				}
				// A single commit is made after all language rows.
				editor.commit();

				for (Xml containerNode : config.child("surveys").child("rows")
						.children("row")) {

					SurveyBean surveybean = new SurveyBean();

					// parseInt throws on a missing or non-numeric value, which aborts the whole
					// install through the outer catch; the same holds for every numeric field
					// below.
					if (containerNode.option("sid"))
						surveybean.setSid(Integer.parseInt(containerNode
								.optChild("sid").content()));

					if (containerNode.option("admin"))
						surveybean.setAdmin(containerNode.optChild("admin")
								.content());

					// startdate is copied only when an expires element is also present.
					if (containerNode.option("expires")
							&& containerNode.option("startdate"))
						surveybean.setStartdate(containerNode
								.optChild("startdate").content());

					if (containerNode.option("adminemail"))
						surveybean.setAdminemail(containerNode
								.optChild("adminemail").content());

					if (containerNode.option("anonymized"))
						surveybean.setAnonymized(containerNode
								.optChild("anonymized").content());

					if (containerNode.option("faxto"))
						surveybean.setFaxto(containerNode.optChild("faxto")
								.content());

					if (containerNode.option("format"))
						surveybean.setFormat(containerNode.optChild("format")
								.content());

					if (containerNode.option("savetimings"))
						surveybean.setSavetimings(containerNode.optChild(
								"savetimings").content());

					if (containerNode.option("template"))
						surveybean.setTemplate(containerNode
								.optChild("template").content());

					if (containerNode.option("language"))
						surveybean.setLanguage(containerNode
								.optChild("language").content());

					if (containerNode.option("additional_languages"))
						surveybean.setAdditional_languages(containerNode
								.optChild("additional_languages").content());

					if (containerNode.option("datestamp"))
						surveybean.setDatestamp(containerNode
								.optChild("datestamp").content());

					if (containerNode.option("usecookie"))
						surveybean.setUsecookie(containerNode
								.optChild("usecookie").content());

					if (containerNode.option("allowregister"))
						surveybean.setAllowregister(containerNode.optChild(
								"allowregister").content());

					if (containerNode.option("allowsave"))
						surveybean.setAllowsave(containerNode
								.optChild("allowsave").content());

					if (containerNode.option("autonumber_start"))
						surveybean.setAutonumber_start(containerNode.optChild(
								"autonumber_start").content());

					if (containerNode.option("autoredirect"))
						surveybean.setAutoredirect(containerNode.optChild(
								"autoredirect").content());

					if (containerNode.option("allowprev"))
						surveybean.setAllowprev(containerNode
								.optChild("allowprev").content());

					if (containerNode.option("printanswers"))
						surveybean.setPrintanswers(containerNode.optChild(
								"printanswers").content());

					if (containerNode.option("ipaddr"))
						surveybean.setIpaddr(containerNode.optChild("ipaddr")
								.content());

					if (containerNode.option("refurl"))
						surveybean.setRefurl(containerNode.optChild("refurl")
								.content());

					if (containerNode.option("publicstatistics"))
						surveybean.setPublicstatistics(containerNode.optChild(
								"publicstatistics").content());

					if (containerNode.option("publicgraphs"))
						surveybean.setPublicgraphs(containerNode.optChild(
								"publicgraphs").content());

					if (containerNode.option("listpublic"))
						surveybean.setListpublic(containerNode.optChild(
								"listpublic").content());

					if (containerNode.option("htmlemail"))
						surveybean.setHtmlemail(containerNode.optChild(
								"htmlemail").content());

					if (containerNode.option("sendconfirmation"))
						surveybean.setSendconfirmation(containerNode.optChild(
								"sendconfirmation").content());

					if (containerNode.option("tokenanswerspersistence"))
						surveybean.setTokenanswerspersistence(containerNode
								.optChild("tokenanswerspersistence").content());

					if (containerNode.option("assessments"))
						surveybean.setAssessments(containerNode.optChild(
								"assessments").content());

					if (containerNode.option("usecaptcha"))
						surveybean.setUsecaptcha(containerNode.optChild(
								"usecaptcha").content());

					if (containerNode.option("usetokens"))
						surveybean.setUsetokens(containerNode
								.optChild("usetokens").content());

					if (containerNode.option("bounce_email"))
						surveybean.setBounce_email(containerNode.optChild(
								"bounce_email").content());

					if (containerNode.option("attributedescriptions"))
						surveybean.setAttributedescriptions(containerNode
								.optChild("attributedescriptions").content());

					if (containerNode.option("emailresponseto"))
						surveybean.setEmailresponseto(containerNode.optChild(
								"emailresponseto").content());

					if (containerNode.option("emailnotificationto"))
						surveybean.setEmailnotificationto(containerNode
								.optChild("emailnotificationto").content());

					if (containerNode.option("tokenlength"))
						surveybean.setTokenlength(containerNode.optChild(
								"tokenlength").content());

					if (containerNode.option("showxquestions"))
						surveybean.setShowxquestions(containerNode.optChild(
								"showxquestions").content());

					if (containerNode.option("showgroupinfo"))
						surveybean.setShowgroupinfo(containerNode.optChild(
								"showgroupinfo").content());

					if (containerNode.option("shownoanswer"))
						surveybean.setShownoanswer(containerNode.optChild(
								"shownoanswer").content());

					if (containerNode.option("showqnumcode"))
						surveybean.setShowqnumcode(containerNode.optChild(
								"showqnumcode").content());

					if (containerNode.option("bouncetime"))
						surveybean.setBouncetime(containerNode.optChild(
								"bouncetime").content());

					if (containerNode.option("bounceprocessing"))
						surveybean.setBounceprocessing(containerNode.optChild(
								"bounceprocessing").content());

					if (containerNode.option("bounceaccounttype"))
						surveybean
								.setBounceaccounttype(containerNode.optChild(
										"bounceaccounttype").content());

					if (containerNode.option("bounceaccounthost"))
						surveybean
								.setBounceaccounthost(containerNode.optChild(
										"bounceaccounthost").content());

					if (containerNode.option("bounceaccountpass"))
						surveybean
								.setBounceaccountpass(containerNode.optChild(
										"bounceaccountpass").content());

					if (containerNode.option("bounceaccountencryption"))
						surveybean.setBounceaccountencryption(containerNode
								.optChild("bounceaccountencryption").content());

					if (containerNode.option("bounceaccountuser"))
						surveybean
								.setBounceaccountuser(containerNode.optChild(
										"bounceaccountuser").content());

					if (containerNode.option("showwelcome"))
						surveybean.setShowwelcome(containerNode.optChild(
								"showwelcome").content());

					if (containerNode.option("showprogress"))
						surveybean.setShowprogress(containerNode.optChild(
								"showprogress").content());

					if (containerNode.option("questionindex"))
						surveybean.setQuestionindex(containerNode.optChild(
								"questionindex").content());

					if (containerNode.option("navigationdelay"))
						surveybean.setNavigationdelay(containerNode.optChild(
								"navigationdelay").content());

					if (containerNode.option("nokeyboard"))
						surveybean.setNokeyboard(containerNode.optChild(
								"nokeyboard").content());

					if (containerNode.option("alloweditaftercompletion"))
						surveybean
								.setAlloweditaftercompletion(containerNode
										.optChild("alloweditaftercompletion")
										.content());

					if (containerNode.option("googleanalyticsstyle"))
						surveybean.setGoogleanalyticsstyle(containerNode
								.optChild("googleanalyticsstyle").content());

					if (containerNode.option("googleanalyticsapikey"))
						surveybean.setGoogleanalyticsapikey(containerNode
								.optChild("googleanalyticsapikey").content());

					survey_ID = surveybean.getSid() + "";

					File f = new File(context.getFilesDir().getAbsolutePath()
							+ "/_images" + "/" + survey_ID);

					if (!f.exists()) {
						f.mkdirs();
					}

					// The db field is replaced by this survey's handler; all later inserts and the
					// image callbacks use it, and with several survey rows the last one is used.
					db = DatabaseHandler.getinstance(context, survey_ID);

					// Tables are created before the existence check so that the version lookup
					// below has a table to query.
					db.createTables();

					// upgrade becomes true only when a stored version is above 0 and below the
					// server version: stored 2 with server 3 gives true, while stored 0 or stored
					// 3 with server 3 leaves it false.
					if (db.IsSurveyAlreadyExists(surveybean.getSid() + "")) {

						Log.e("Sid exists", "" + surveybean.getSid());
						int ver = db.getExistsSurveyVersion(surveybean.getSid()
								+ "");

						Log.e("Installed Version", "" + ver);
						if (ver > 0) {
							if (ver < _survey_bean.getS_version())
								upgrade = true;
						}

					}

					// Runs whether or not the survey already existed.
					db.InsertSurvey(surveybean);
					db.InsertLanguage(survey_ID, languageList);

				}

				if (config.child("questions") != null) {

					for (Xml row : config.child("questions").child("rows")
							.children("row")) {

						Question_Bean bean = new Question_Bean();

						if (row.option("qid"))
							bean.setQid(Integer.parseInt(row.optChild("qid")
									.content()));

						if (row.option("parent_qid"))
							bean.setParent_qid(Integer.parseInt(row.optChild(
									"parent_qid").content()));

						// Updates the sid field that the image callbacks use for their folder
						// name.
						if (row.option("sid")) {
							sid = row.optChild("sid").content();
							bean.setSid(Integer.parseInt(sid));
						}

						if (row.option("gid"))
							bean.setGid(Integer.parseInt(row.optChild("gid")
									.content()));

						if (row.option("type"))
							bean.setType(row.optChild("type").content());
						
						if (row.option("title"))
							bean.setTitle(row.optChild("title").content());

						if (row.option("question")) {

							question_text = row.optChild("question").content();
							bean.setQuestion(question_text);
						}

						// Html.fromHtml is called only for its ImageGetter, which it calls
						// synchronously once for each img src. The callback records the image
						// (with sid 123, a src ending in /q1/pic.jpg maps to
						// files/_images/123/pic.jpg) and returns null, and the parsed text is
						// discarded.
						Html.fromHtml(question_text, new Html.ImageGetter() {
							@Override
							public Drawable getDrawable(String source) {
								web_image = source;

			
								String[] arr = source.split("/");
								String loc_image = context.getFilesDir()
										.getAbsolutePath() + "/_images/" + sid+"/"+arr[arr.length -1];

								Log.e("Image : ", ""+sid+",\n"+web_image+",\n"+loc_image);
								db.InsertImage(sid, web_image,loc_image);
								urls.add(web_image);
								return null;
							}
						}, null);

						if (row.option("preg"))
							bean.setPreg(row.optChild("preg").content());

						if (row.option("help"))
							bean.setHelp(row.optChild("help").content());

						if (row.option("other"))
							bean.setOther(row.optChild("other").content());

						if (row.option("mandatory"))
							bean.setMandatory(row.optChild("mandatory")
									.content());
						
						if (row.option("question_order"))
							bean.setQuestion_order(row.optChild(
									"question_order").content());

						if (row.option("language"))
							bean.setLanguage(row.optChild("language")
									.content());
						
						if (row.option("scale_id"))
							bean.setScale_id(row.optChild("scale_id")
									.content());
						
						if (row.option("same_default"))
							bean.setSame_default(row.optChild("same_default")
									.content());
						
						if (row.option("relevance"))
							bean.setRelevance(row.optChild("relevance")
									.content());

						list_ques.add(bean);

						// Grid questions are already in list_ques, but continue skips the OTP
						// check and the InsertSGQ and InsertSGQ_Live calls for them.
						if (bean.getType().equalsIgnoreCase(":")) {
							list_grid.add(bean);
							grids.add(bean.getQid() + "");
							continue;
						}

						// Only a question titled exactly "OTP" that has help text is scanned; each
						// {OTP_n} token is linked to this survey through insert_otp_survey,
						// together with the question's mandatory flag.
						if (bean.getTitle().equals("OTP") && bean.getHelp() != null) {

							Matcher matcher = patern.matcher(bean.getHelp());
							while (matcher.find()) {
								String _sid = matcher.group(1);
								Log.e("OTP survey found", "SID :: " + _sid);
								boolean is_avilable = db.insert_otp_survey(sid, _sid,
										bean.getMandatory());
								if (is_avilable)
									OTP_survey = _sid;
							}

						}
						
						db.InsertSGQ(bean);
						db.InsertSGQ_Live(bean);

					}
					
					// The whole list is inserted in one call, grid questions included.
					db.InsertQuestionslist(list_ques);
					

				}

				if (config.child("subquestions") != null) {

					for (Xml row : config.child("subquestions")
							.child("rows").children("row")) {

						SubQuestionsBean subbean = new SubQuestionsBean();

						if (row.option("qid"))
							subbean.setQid(Integer.parseInt(row
									.optChild("qid").content()));

						if (row.option("parent_qid"))
							subbean.setParent_qid(Integer.parseInt(row
									.optChild("parent_qid").content()));

						if (row.option("sid"))
							subbean.setSid(Integer.parseInt(row
									.optChild("sid").content()));

						if (row.option("gid"))
							subbean.setGid(Integer.parseInt(row
									.optChild("gid").content()));

						if (row.option("type"))
							subbean.setType(row.optChild("type").content());

						if (row.option("title"))
							subbean.setTitle(row.optChild("title").content());

						if (row.option("question")) {
							question_text = row.optChild("question")
									.content();
							subbean.setQuestion(question_text);
						}

						Html.fromHtml(question_text, new Html.ImageGetter() {
							@Override
							public Drawable getDrawable(String source) {
								web_image = source;

					
								String[] arr = source.split("/");
								String loc_image = context.getFilesDir()
										.getAbsolutePath() + "/_images/" + sid+"/"+arr[arr.length -1];
								
								Log.e("Image : ", ""+sid+",\n"+web_image+",\n"+loc_image);
								db.InsertImage(sid, web_image,loc_image);
								urls.add(web_image);
								return null;
							}
						}, null);

						if (row.option("preg"))
							subbean.setPreg(row.optChild("preg").content());

						if (row.option("help"))
							subbean.setHelp(row.optChild("help").content());

						if (row.option("other"))
							subbean.setOther(row.optChild("other")
									.content());

						if (row.option("mandatory"))
							subbean.setMandatory(row.optChild("mandatory")
									.content());

						if (row.option("question_order"))
							subbean.setQuestion_order(row.optChild(
									"question_order").content());

						if (row.option("language"))
							subbean.setLanguage(row.optChild("language")
									.content());

						if (row.option("scale_id"))
							subbean.setScale_id(row.optChild("scale_id")
									.content());

						if (row.option("same_default"))
							subbean.setSame_default(row
									.optChild("same_default").content());

						if (row.option("relevance"))
							subbean.setRelevance(row.optChild("relevance")
									.content());

						list_subques.add(subbean);

						// Routing example: a subquestion whose parent_qid 55 is in grids goes to
						// list_scale_0 when scale_id is "0" and to list_scale_1 otherwise; any
						// subquestion with a non-grid parent goes to sub_list.
						if (grids.contains(subbean.getParent_qid() + "")) {
							if (subbean.getScale_id().equalsIgnoreCase("0"))
								list_scale_0.add(subbean);
							else
								list_scale_1.add(subbean);
						} else
							sub_list.add(subbean);

					}

					// Every subquestion is stored, but only the non-grid ones are passed to
					// InsertSGQ_List.
					db.InsertSubQuestions(list_subques);
					db.InsertSGQ_List(sub_list);
				}

				/**
				 * Creating Map of Sub question Collection
				 * */

				Log.e("survey_ID", survey_ID);
				// For each grid question, every scale-0 subquestion is paired with every scale-1
				// subquestion of the same parent, so m and n subquestions give m×n keys. Example:
				// sid 1, gid 2, parent 3, titles "a" and "b" give the key "1X2X3_a$b", mapped to
				// the scale-1 subquestion.
				HashMap<String, SubQuestionsBean> temp_map = new HashMap<String, SubQuestionsBean>();
				for (Question_Bean ques : list_grid) {

					for (SubQuestionsBean scale_0 : list_scale_0) {

						if (scale_0.getParent_qid() == ques.getQid()) {

							for (SubQuestionsBean scale_1 : list_scale_1) {

								if (scale_0.getParent_qid() == scale_1
										.getParent_qid()) {
									String sgq = scale_0.getSid() + "X"
											+ scale_0.getGid() + "X"
											+ scale_0.getParent_qid() + "_"
											+ scale_0.getTitle() + "$"
											+ scale_1.getTitle();

									temp_map.put(sgq, scale_1);
								}
							}
						}
					}
				}

				if (db.IsSurveyAlreadyExists(survey_ID + "")) {

					Log.e("UPGRADE", "" + upgrade);
				}

				if (config.child("answers") != null) {

					for (Xml row : config.child("answers").child("rows")
							.children("row")) {

						AnswersBean ansbean = new AnswersBean();

						if (row.option("qid"))
							ansbean.setQid(Integer.parseInt(row
									.optChild("qid").content()));

						if (row.option("code"))
							ansbean.setCode(row.optChild("code").content());

						if (row.option("answer"))
							ansbean.setAnswer(row.optChild("answer")
									.content());
						// Also copies the answer text into question_text, so the image scan below
						// looks at this answer's HTML.
						if (row.option("answer")) {

							question_text = row.optChild("answer").content();
							ansbean.setAnswer(question_text);
						}

						// These answer images go under the sid of the last question row parsed,
						// because answer rows carry no sid of their own.
						Html.fromHtml(question_text, new Html.ImageGetter() {
							@Override
							public Drawable getDrawable(String source) {
								web_image = source;

		
								String[] arr = source.split("/");
								String loc_image = context.getFilesDir()
										.getAbsolutePath() + "/_images/" + sid+"/"+arr[arr.length -1];
								
								Log.e("Image : ", ""+sid+",\n"+web_image+",\n"+loc_image);

								db.InsertImage(sid, web_image,loc_image);
								urls.add(web_image);
								return null;
							}
						}, null);

						if (row.option("sortorder"))

							ansbean.setSortorder(Integer.parseInt(row
									.optChild("sortorder").content()));

						if (row.option("assessment_value"))

							ansbean.setAssessment_value(row.optChild(
									"assessment_value").content());

						if (row.option("language"))

							ansbean.setLanguage(row.optChild("language")
									.content());

						if (row.option("scale_id"))

							ansbean.setScale_id(row.optChild("scale_id")
									.content());
						list_answers.add(ansbean);

					}
					db.InsertAnswerOptions(list_answers);
				}

				// Unlike the other sections, groups are read without a null check on the section.
				for (Xml row : config.child("groups").child("rows")
						.children("row")) {

					GroupBean gb = new GroupBean();

					if (row.option("gid"))
						gb.setGid(Integer.parseInt(row.optChild("gid")
								.content()));

					if (row.option("sid"))
						gb.setSid(Integer.parseInt(row.optChild("sid")
								.content()));

					if (row.option("group_name"))
						gb.setGroup_name(row.optChild("group_name")
								.content());

					if (row.option("group_order"))
						gb.setGroup_order(Integer.parseInt(row.optChild(
								"group_order").content()));

					if (row.option("description"))
						gb.setDescription(row.optChild("description")
								.content());

					if (row.option("language"))
						gb.setLanguage(row.optChild("language").content());

					if (row.option("randomization_group"))
						gb.setRandomization_group(row.optChild(
								"randomization_group").content());

					if (row.option("grelevance"))
						gb.setGrelevance(row.optChild("grelevance")
								.content());

					list_groups.add(gb);

				}

				// Groups are inserted as one batch after the loop, while attributes and conditions
				// below are inserted row by row.
				db.InsertGroups(list_groups);

				if (config.child("question_attributes") != null) {

					for (Xml row : config.child("question_attributes")
							.child("rows").children("row")) {

						Quest_attributes q_attrib = new Quest_attributes();

						if (row.option("qid"))
							q_attrib.setQid(row.optChild("qid").content());

						if (row.option("attribute"))
							q_attrib.setAttribute(row.optChild("attribute")
									.content());

						if (row.option("value"))
							q_attrib.setValue(row.optChild("value").content());

						if (row.option("language"))
							q_attrib.setLanguage(row.optChild("language")
									.content());

						db.InsertAttributes(q_attrib);
					}
				}

				if (config.child("conditions") != null) {

					for (Xml row : config.child("conditions").child("rows")
							.children("row")) {

						ConditionsBean c_bean = new ConditionsBean();

						if (row.option("cid"))
							c_bean.setCid(Integer.parseInt(row.optChild("cid")
									.content()));

						if (row.option("qid"))
							c_bean.setQid(Integer.parseInt(row.optChild("qid")
									.content()));

						if (row.option("cqid"))
							c_bean.setCqid(Integer.parseInt(row
									.optChild("cqid").content()));

						if (row.option("cfieldname"))
							c_bean.setCfieldname(row.optChild("cfieldname")
									.content());

						if (row.option("method"))
							c_bean.setMethod(row.optChild("method").content());

						if (row.option("value"))
							c_bean.setValue(row.optChild("value").content());

						if (row.option("scenario"))
							c_bean.setScenario(row.optChild("scenario")
									.content());

						db.InsertConditions(c_bean);

					}
				}

				// On upgrade, the existing respondent and live tables are altered with the
				// server's column list; otherwise they are created. survey_ID is the one from the
				// last survey row.
				if (upgrade) {
					db.Alter_respondentTable(survey_ID, db_columns);
					db.Alter_LiveTable(survey_ID, db_columns);
				} else {
					db.CreaterespondentTable(survey_ID, db_columns);
					db.CreateLiveTable(survey_ID, db_columns);
				}

				// State 2 is written only after every section has been stored; an earlier
				// exception leaves the bean at 1.
				_survey_bean.setIs_installed(2);
				db.update_survey_Update(_survey_bean);

				// This uses the local preferences declared during language-settings parsing.
				editor = shared.edit();
				// Marks that at least one survey has been installed, and maps the survey id to its
				// title.
				editor.putString("SURVEYS_EXIST", "EXIST");
				editor.putString(_survey_bean.getS_id(),
						_survey_bean.getSurvey_title());
				editor.commit();

				if (!Has_IMEI)
					new Handler(Looper.getMainLooper())
							.post(new Runnable() {
								@Override
								public void run() {

								}
							});

			} catch (Exception ex) {
				// Catches failures from any section, including number parsing, and logs only the
				// message; earlier inserts are not undone.
				Log.e("Importing error", "" + ex.getMessage());
			}

		}

	}

}
