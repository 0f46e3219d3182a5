/*
 * Uploads pending respondents, then brings stored survey records through three install states: 0
 * means not yet fetched, 1 means the definition file is saved, and 2 means it has been imported
 * into that survey's database. install_survey parses the saved XML file section by section into
 * the per-survey database. Along the way it records every image referenced in question,
 * subquestion and answer HTML, and DownloadImages later fetches those images. The "IS_DOWNLOADING"
 * preference is set true when a run starts and cleared at the end of DownloadImages, which runs
 * last. UI listeners are told of progress through ACTION_MyIntentService broadcasts. The fields
 * db, sid, web_image and urls are shared between install_survey and the image callbacks it
 * creates.
 */
package com.selraRen.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;

import com.selraRen.beans.AnswersBean;
import com.selraRen.beans.ConditionsBean;
import com.selraRen.beans.GroupBean;
import com.selraRen.beans.Language__Bean;
import com.selraRen.beans.Quest_attributes;
import com.selraRen.beans.Question_Bean;
import com.selraRen.beans.Respondents_bean;
import com.selraRen.beans.SubQuestionsBean;
import com.selraRen.beans.SurveyBean;
import com.selraRen.beans.Surveys;
import com.selraRen.connection.B_HTTP;
import com.selraRen.constant.Constants;
import com.selraRen.database.DatabaseHandler;
import com.selraRen.log.Log;
import com.selraRen.parser.Xml;
import com.selraRen.tasks.UploadTask;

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

public class Update_Surveys extends IntentService {

	/**
	 * Assigned in install_survey to the handler for the survey being imported, and the image
	 * callbacks write through it. onHandleIntent shadows it with a local handler of its own.
	 */
	DatabaseHandler db;

	private SharedPreferences shared;
	private SharedPreferences.Editor editor;
	private Context context;

	/**
	 * Holds the source of the image most recently seen by an ImageGetter callback.
	 */
	String web_image = "";
	/**
	 * Set from each question row's sid. The subquestion and answer image callbacks read it too, so
	 * their images are filed under the sid of the last question row parsed.
	 */
	String sid = "";
	/**
	 * Emptied at the start of each install_survey call and filled with every image source found in
	 * that survey's HTML.
	 */
	ArrayList<String> urls;

	/**
	 * Action of the broadcasts sent after each survey record is handled and again when image
	 * downloads finish.
	 */
	public static final String ACTION_MyIntentService = "com.selraren.UPDATE_UI";

	public Update_Surveys() {
		super("Update_Surveys");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService calls this on its worker thread, so the blocking network and file work
		// below does not run on the UI thread.
		context = this;

		shared = this.getSharedPreferences("com.selraren", Context.MODE_PRIVATE);
		editor = shared.edit();
		// Lets other code see that a download run is in progress; DownloadImages, the last step of
		// this method, sets the flag back to false.
		editor.putBoolean("IS_DOWNLOADING", true);
		editor.commit();

		// This local handler hides the db field; the per-survey handler is assigned to the field
		// only later, inside install_survey.
		DatabaseHandler db = DatabaseHandler.getInitinstance(this);
		Log.e("Update_Surveys", "onHandleIntent Update_Surveys");

		// Each respondent returned for argument 1 gets its own UploadTask, started in turn; its
		// callbacks only log the outcome.
		ArrayList<Respondents_bean> resp_list = db.GetAllRespondents(1);
		for (Respondents_bean r_bean : resp_list) {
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
			up_task.process_data();
		}

		// Only survey records whose id appears in this stored list are downloaded or installed
		// below.
		ArrayList<String> surveys = db.get_stored_surveys();
		ArrayList<Surveys> available_surveys = db.get_stored_survey_Updates();
		for (Surveys surv : available_surveys) {
			// State 0 means the definition file has not been fetched yet.
			if (surv.getIs_installed() == 0) {
				try {
					if (surveys.contains(surv.getS_id())) {
						// The in-memory state moves to 1 whatever the result, but it is written
						// back only when the download succeeded, so a failed download leaves the
						// record at 0 and it is retried on the next run.
						boolean res = get_Survey_from_server(surv.getS_url(), surv.getSurvey_title());
						surv.setIs_installed(1);
						// The logo is fetched even when the survey download failed.
						DownloadLogo(this, surv.getS_id(), surv.getSurvey_logo());
						if (res) {
							db.update_survey_Update(surv);
						}
					}
				} catch (Exception ex) {
					// Exceptions are caught per survey, so one bad record does not stop the
					// others.
					Log.e("DOwnload Survey Ex", "" + ex.getMessage());
				}

			}
		}

		// The records are read again so that those just saved with state 1 are installed in this
		// same run.
		for (Surveys surv : db.get_stored_survey_Updates()) {
			if (surv.getIs_installed() == 1) {
				try {
					if (surveys.contains(surv.getS_id())) {
						// surveyFile rebuilds the same path that get_Survey_from_server wrote to,
						// which ties the two steps together through the survey title.
						InputStream is = new FileInputStream(surveyFile(surv.getSurvey_title()));
						if (is != null) {
							// On success install_survey moves the record to state 2; on any
							// failure it stays at 1 and is tried again next run.
							install_survey(is, this, surv);
						}
					}
				} catch (Exception ex) {
					Log.e("Install Survey Ex", "" + ex.getMessage());
				}
			}
			// One broadcast goes out per survey record, whatever its state, so listeners can
			// refresh after each one.
			Intent intentUpdate = new Intent();
			intentUpdate.setAction(ACTION_MyIntentService);
			intentUpdate.addCategory(Intent.CATEGORY_DEFAULT);
			sendBroadcast(intentUpdate);
		}
		// Runs after every install so that all image rows inserted by the ImageGetter callbacks
		// exist before downloading starts.
		DownloadImages(this);

	}

	/**
	 * Streams the GET response body into the survey's .lss file. It returns true only when the
	 * whole body was copied, returns false on any exception, and closes both streams in finally
	 * either way.
	 */
	private boolean get_Survey_from_server(String surveyUrl, String survey_name) {
		InputStream is = null;
		FileOutputStream outputStream = null;


		try {
			URL url = new URL(surveyUrl);
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setRequestMethod("GET");
			con.setUseCaches(false);
			con.setDefaultUseCaches(false);
			is = con.getInputStream();

			// Throws IOException when the title would place the file outside the surveys
			// directory; the catch below turns that into false.
			File file = surveyFile(survey_name);

			if (!file.exists()) {
				file.createNewFile();
			}
			// Initialize the FileOutputStream to your desired destination
			outputStream = new FileOutputStream(file);
			// Define a byte buffer
			int read = 0;
			// The body is copied in chunks of up to 1024 bytes; each write uses only the byte
			// count that read returned.
			byte[] bytes = new byte[1024];
			// Write the bytes read from the inputStream to the outputStream
			while ((read = is.read(bytes)) != -1) {
				outputStream.write(bytes, 0, read);
			}
			Log.e("Download Surevy", "DONE");
			return true;
		} catch (Exception ex) {
			Log.e("Download_service Excp", "" + ex.getMessage());
			return false;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
	}

	/**
	 * Builds "<surveys dir>/<name>.lss" and rejects any name whose canonical path leaves that
	 * directory. For example, the name "../x" resolves to a parent of the surveys directory and
	 * throws IOException.
	 */
	private static File surveyFile(String survey_name) throws IOException {
		String dir = "" + Constants.SD_CARD_surveysDir;
		File file = new File(dir + "/" + survey_name + ".lss");
		// An empty directory setting falls back to the filesystem root as the base.
		String base = new File(dir.length() == 0 ? "/" : dir).getCanonicalPath();
		// The trailing separator stops prefix matching from accepting sibling directories; without
		// it, base "/data/surveys" would also accept "/data/surveys2/a.lss".
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		if (!file.getCanonicalPath().startsWith(base)) {
			throw new IOException("Invalid survey file name: " + survey_name);
		}
		return file;
	}

	/**
	 * Downloads each image row from db.getImages(), where each JSON object carries "path" and
	 * "sid". It marks the row with Update_Image(..., 1) after copying the bytes, logs a failure
	 * without stopping the loop, and always returns null.
	 */
	private Void DownloadImages(Context context) {
		ArrayList<String> listPath = new ArrayList<String>();
		DatabaseHandler db = DatabaseHandler.getInitinstance(context);
		ArrayList<JSONObject> urls = db.getImages();
		String img_dir = context.getFilesDir().getAbsolutePath() + "/" + "_images/";
		for (JSONObject obj : urls) {
			String loc_image = "";
			try {
				String web_path = obj.getString("path");
				String SID = obj.getString("sid");
				String[] arr = web_path.split("/");
				int len = arr.length;
				loc_image = "" + img_dir + SID + "/" + arr[len - 1];
				File file = new File(loc_image);
				if (!file.exists()) {
					file.createNewFile();
				}

				InputStream input = null;
				OutputStream output = null;
				URL url = new URL(web_path);
				URLConnection conection = url.openConnection();
				conection.setUseCaches(false);
				conection.setDefaultUseCaches(false);
				// connect() opens one connection, and url.openStream() below opens another that
				// actually supplies the bytes.
				conection.connect();
				// getting file length
				int lenghtOfFile = conection.getContentLength();
				// input stream to read file - with 8k buffer
				input = new BufferedInputStream(url.openStream(), 8192);
				// Output stream to write file

				output = new FileOutputStream(loc_image);

				byte data[] = new byte[1024];

				int count;
				while ((count = input.read(data)) != -1) {
					output.write(data, 0, count);
				}
				// Reached only after the read loop ends without an exception, so a failed download
				// leaves the row unmarked.
				db.Update_Image(SID, web_path, 1);
				Log.e("Image Download: ", "Success " + loc_image);

				output.flush();
				output.close();
				input.close();
			} catch (Exception e) {
				Log.e("Error: ", e.getMessage());
			}
		}
		// Relies on the shared field set in onHandleIntent, so this method must run after that
		// setup.
		editor = shared.edit();
		editor.putBoolean("IS_DOWNLOADING", false);
		editor.commit();

		// This final broadcast tells listeners that the run, images included, has finished.
		Intent intentUpdate = new Intent();
		intentUpdate.setAction(ACTION_MyIntentService);
		intentUpdate.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(intentUpdate);

		return null;

	}

	/**
	 * Saves the survey logo into "<files>/_images/<SID>/<last URL segment>", creating the folder
	 * first. A null or empty path does nothing, and unlike DownloadImages it records nothing in
	 * the database.
	 */
	private Void DownloadLogo(Context context, String SID, String web_path) {
		if (web_path != null && !web_path.equalsIgnoreCase("")) {
			DatabaseHandler.getInitinstance(context);
			String img_dir = context.getFilesDir().getAbsolutePath() + "/" + "_images/";
			File f = new File(img_dir + SID);
			if (!f.exists()) {
				f.mkdirs();
			}
			String loc_image = "";
			try {
				String[] arr = web_path.split("/");
				int len = arr.length;
				loc_image = "" + img_dir + SID + "/" + arr[len - 1];
				File file = new File(loc_image);
				if (!file.exists()) {
					file.createNewFile();
				}
				InputStream input = null;
				OutputStream output = null;
				URL url = new URL(web_path);
				URLConnection conection = url.openConnection();
				conection.setUseCaches(false);
				conection.setDefaultUseCaches(false);
				conection.connect();
				// getting file length
				int lenghtOfFile = conection.getContentLength();
				// input stream to read file - with 8k buffer
				input = new BufferedInputStream(url.openStream(), 8192);
				// Output stream to write file

				output = new FileOutputStream(loc_image);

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

	private boolean Has_IMEI = false;
	/**
	 * Holds the last OTP-linked survey id that insert_otp_survey accepted during an import.
	 */
	private String OTP_survey = null;


	/**
	 * POSTs the survey id and expects a JSON array of column names, keeping those not in
	 * Constants.BUILT_IN_COLUMNS. For example, ["id","q1"] with "id" built in gives ["q1"]. A null
	 * reply or any error gives the list collected so far, which may be empty.
	 */
	private ArrayList<String> Fetch_db_structure(String sid) {
		ArrayList<String> columns = new ArrayList<String>();
		try {
			String request = "survey_id=" + sid;
			String bufferString = B_HTTP.make("https://api.example/c_lite/get_survey_db.php").connect_POST(request);
			if (bufferString != null) {
				JSONArray jArray = new JSONArray(bufferString);
				int len = jArray.length();
				for (int i = 0; i < len; i++) {
					String field = jArray.getString(i);
					if (!Constants.BUILT_IN_COLUMNS.contains(field)) {
						columns.add(field);
					}
				}
			}
		} catch (Exception ex) {
			Log.e("Fetch_db_structure excpt", "" + ex.getMessage());
		}
		return columns;
	}

	/**
	 * Imports the sections in a fixed order: languages, language settings, surveys, questions,
	 * subquestions, answers, groups, attributes, conditions, then respondent tables. The order
	 * matters because the surveys section assigns the per-survey db and the question rows set sid
	 * before later sections use them. Any exception aborts the rest of the import.
	 */
	private void install_survey(InputStream is, final Context context, Surveys _survey_bean) {
		// Matches tokens such as "{OTP_12345}" in help text, capturing 1 to 15 digits ("12345") as
		// the linked survey id.
		Pattern patern = Pattern.compile("\\{OTP_([0-9]{1,15})\\}");
		// respondent table columns defined on the server
		ArrayList<String> db_columns = Fetch_db_structure(_survey_bean.getS_id());
		ArrayList<Language__Bean> languageList = new ArrayList<Language__Bean>();
		String survey_ID = "";
		String question_text = "";
		SurveyBean surveybean;
		ArrayList<Question_Bean> list_ques = new ArrayList<Question_Bean>();
		ArrayList<SubQuestionsBean> list_subques = new ArrayList<SubQuestionsBean>();
		ArrayList<GroupBean> list_groups = new ArrayList<GroupBean>();
		ArrayList<AnswersBean> list_answers = new ArrayList<AnswersBean>();
		ArrayList<String> grids = new ArrayList<String>();
		ArrayList<Question_Bean> list_grid = new ArrayList<Question_Bean>();
		ArrayList<SubQuestionsBean> list_scale_0 = new ArrayList<SubQuestionsBean>();
		ArrayList<SubQuestionsBean> list_scale_1 = new ArrayList<SubQuestionsBean>();
		ArrayList<SubQuestionsBean> sub_list = new ArrayList<SubQuestionsBean>();
		urls = new ArrayList<String>();


		try {
			boolean upgrade = false;
			// The whole file is parsed as XML with root element "document".
			Xml config = new Xml(is, "document");
			System.out.println("LimeSurveyDocType: " + config.child("LimeSurveyDocType").content());
			System.out.println("DBVersion: " + config.child("DBVersion").content());

			// ///get language
			{

				for (Xml lang : config.child("languages").children("language")) {
					Language__Bean l_bean = new Language__Bean();
					if (lang != null) {
						l_bean.setLanguage(lang.content());
						Log.e("Lang", "" + l_bean.getLanguage());
						languageList.add(l_bean);

					}
				}
			}

			// ////////for survey languages
			SharedPreferences shared = this.getSharedPreferences("com.selraren", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = shared.edit();
			// //////////to insert survey name into preferences
			String desc = null;
			String surveyls_language = null;
			// Each language row stores its description under the language code and, when it has
			// both an id and a non-empty title, stores the title under the sid and under sid +
			// Constants.Title.
			for (Xml row : config.child("surveys_languagesettings").child("rows").children("row")) {
				{
					String _sid = null;
					String s_name = null;
					if (row.option("surveyls_survey_id"))
						_sid = row.optChild("surveyls_survey_id").content();

					if (row.option("surveyls_title"))
						s_name = row.optChild("surveyls_title").content();


					// desc is declared outside the loop, so a row without a description stores the
					// previous row's description under its language.
					if (row.option("surveyls_description"))
						desc = row.optChild("surveyls_description").content();


					if (row.option("surveyls_language")) {
						surveyls_language = row.optChild("surveyls_language").content();
						editor.putString(surveyls_language, desc); // storing
						// description
						// for each
						// language
					}
					if (_sid != null && s_name != null && !s_name.equals("")) {
						editor.putString(_sid, s_name);

						editor.putString(_sid + "" + Constants.Title, s_name);
					}
				}
			}
			// All language-setting edits are committed together after the loop.
			editor.commit();


			for (Xml row : config.child("surveys").child("rows").children("row")) {
				surveybean = new SurveyBean();

				if (row.option("sid"))
					surveybean.setSid(Integer.parseInt(row.optChild("sid").content()));

				if (row.option("admin"))
					surveybean.setAdmin(row.optChild("admin").content());

				// The start date is read only when the row also has an "expires" element.
				if (row.option("expires")) {
					if (row.option("startdate"))
						surveybean.setStartdate(row.optChild("startdate").content());
				}

				if (row.option("adminemail"))
					surveybean.setAdminemail(row.optChild("adminemail").content());

				if (row.option("anonymized"))
					surveybean.setAnonymized(row.optChild("anonymized").content());

				if (row.option("faxto"))
					surveybean.setFaxto(row.optChild("faxto").content());

				if (row.option("format"))
					surveybean.setFormat(row.optChild("format").content());
				if (row.option("savetimings"))
					surveybean.setSavetimings(row.optChild("savetimings").content());

				if (row.option("template"))
					surveybean.setTemplate(row.optChild("template").content());

				if (row.option("language"))
					surveybean.setLanguage(row.optChild("language").content());

				if (row.option("additional_languages"))
					surveybean.setAdditional_languages(row.optChild("additional_languages").content());

				if (row.option("datestamp"))
					surveybean.setDatestamp(row.optChild("datestamp").content());
				if (row.option("usecookie"))
					surveybean.setUsecookie(row.optChild("usecookie").content());

				if (row.option("allowregister"))
					surveybean.setAllowregister(row.optChild("allowregister").content());

				if (row.option("allowsave"))
					surveybean.setAllowsave(row.optChild("allowsave").content());

				if (row.option("autonumber_start"))
					surveybean.setAutonumber_start(row.optChild("autonumber_start").content());

				if (row.option("autoredirect"))
					surveybean.setAutoredirect(row.optChild("autoredirect").content());

				if (row.option("allowprev"))
					surveybean.setAllowprev(row.optChild("allowprev").content());

				if (row.option("printanswers"))
					surveybean.setPrintanswers(row.optChild("printanswers").content());

				if (row.option("ipaddr"))
					surveybean.setIpaddr(row.optChild("ipaddr").content());

				if (row.option("refurl"))
					surveybean.setRefurl(row.optChild("refurl").content());

				if (row.option("publicstatistics"))
					surveybean.setPublicstatistics(row.optChild("publicstatistics").content());

				if (row.option("publicgraphs"))
					surveybean.setPublicgraphs(row.optChild("publicgraphs").content());

				if (row.option("listpublic"))
					surveybean.setListpublic(row.optChild("listpublic").content());

				if (row.option("htmlemail"))
					surveybean.setHtmlemail(row.optChild("htmlemail").content());

				if (row.option("sendconfirmation"))
					surveybean.setSendconfirmation(row.optChild("sendconfirmation").content());

				if (row.option("tokenanswerspersistence"))
					surveybean.setTokenanswerspersistence(row.optChild("tokenanswerspersistence").content());

				if (row.option("assessments"))
					surveybean.setAssessments(row.optChild("assessments").content());

				if (row.option("usecaptcha"))
					surveybean.setUsecaptcha(row.optChild("usecaptcha").content());

				if (row.option("usetokens"))
					surveybean.setUsetokens(row.optChild("usetokens").content());

				if (row.option("bounce_email"))
					surveybean.setBounce_email(row.optChild("bounce_email").content());

				if (row.option("attributedescriptions"))
					surveybean.setAttributedescriptions(row.optChild("attributedescriptions").content());

				if (row.option("emailresponseto"))
					surveybean.setEmailresponseto(row.optChild("emailresponseto").content());

				if (row.option("emailnotificationto"))
					surveybean.setEmailnotificationto(row.optChild("emailnotificationto").content());

				if (row.option("tokenlength"))
					surveybean.setTokenlength(row.optChild("tokenlength").content());

				if (row.option("showxquestions"))
					surveybean.setShowxquestions(row.optChild("showxquestions").content());

				if (row.option("showgroupinfo"))
					surveybean.setShowgroupinfo(row.optChild("showgroupinfo").content());

				if (row.option("shownoanswer"))
					surveybean.setShownoanswer(row.optChild("shownoanswer").content());

				if (row.option("showqnumcode"))
					surveybean.setShowqnumcode(row.optChild("showqnumcode").content());

				if (row.option("bouncetime"))
					surveybean.setBouncetime(row.optChild("bouncetime").content());

				if (row.option("bounceprocessing"))
					surveybean.setBounceprocessing(row.optChild("bounceprocessing").content());

				if (row.option("bounceaccounttype"))
					surveybean.setBounceaccounttype(row.optChild("bounceaccounttype").content());
				if (row.option("bounceaccounthost"))
					surveybean.setBounceaccounthost(row.optChild("bounceaccounthost").content());
				if (row.option("bounceaccountpass"))
					surveybean.setBounceaccountpass(row.optChild("bounceaccountpass").content());
				if (row.option("bounceaccountencryption"))
					surveybean.setBounceaccountencryption(row.optChild("bounceaccountencryption").content());
				if (row.option("bounceaccountuser"))
					surveybean.setBounceaccountuser(row.optChild("bounceaccountuser").content());
				if (row.option("showwelcome"))
					surveybean.setShowwelcome(row.optChild("showwelcome").content());
				if (row.option("showprogress"))
					surveybean.setShowprogress(row.optChild("showprogress").content());
				if (row.option("questionindex"))
					surveybean.setQuestionindex(row.optChild("questionindex").content());
				if (row.option("navigationdelay"))
					surveybean.setNavigationdelay(row.optChild("navigationdelay").content());
				if (row.option("nokeyboard"))
					surveybean.setNokeyboard(row.optChild("nokeyboard").content());
				if (row.option("alloweditaftercompletion"))
					surveybean.setAlloweditaftercompletion(row.optChild("alloweditaftercompletion").content());
				if (row.option("googleanalyticsstyle"))
					surveybean.setGoogleanalyticsstyle(row.optChild("googleanalyticsstyle").content());
				if (row.option("googleanalyticsapikey"))
					surveybean.setGoogleanalyticsapikey(row.optChild("googleanalyticsapikey").content());

				// survey_ID takes the sid of the last survey row, and every later section is
				// stored under it.
				survey_ID = "" + surveybean.getSid();
				// create the image folder for this survey
				File f = new File(context.getFilesDir().getAbsolutePath() + "/_images" + "/" + survey_ID);
				if (!f.exists()) {
					f.mkdirs();
				}
				// From here on the db field is the per-survey handler, which the insert calls and
				// image callbacks use.
				db = DatabaseHandler.getinstance(context, survey_ID);
				db.createTables();
				boolean is_updating = db.IsSurveyAlreadyExists("" + surveybean.getSid());
				if (is_updating) {
					Log.e("Sid exists", "" + surveybean.getSid());
					int ver = db.getExistsSurveyVersion("" + surveybean.getSid());
					Log.e("Installed Version", "" + ver);
					// An upgrade is flagged only when an installed version above 0 is older than
					// the server version; for example, installed 2 and offered 3 gives an upgrade,
					// while 3 and 3 does not.
					if (ver > 0 && ver < _survey_bean.getS_version()) {//there is an update
						upgrade = true;
						db.prepare_update(survey_ID);

					}
				}
				db.InsertSurvey(surveybean);
				db.InsertLanguage(survey_ID, languageList);
			}
			// Question rows are inserted one at a time for SGQ and then all together through
			// InsertQuestionslist after the loop.
			if (config.child("questions") != null) {
				Question_Bean bean;
				for (Xml row : config.child("questions").child("rows").children("row")) {
					bean = new Question_Bean();
					if (row.option("qid"))
						bean.setQid(Integer.parseInt(row.optChild("qid").content()));

					if (row.option("parent_qid"))
						bean.setParent_qid(Integer.parseInt(row.optChild("parent_qid").content()));


					if (row.option("sid")) {
						sid = row.optChild("sid").content();
						bean.setSid(Integer.parseInt(sid));
					}

					if (row.option("gid"))
						bean.setGid(Integer.parseInt(row.optChild("gid").content()));

					if (row.option("type"))
						bean.setType(row.optChild("type").content());

					if (row.option("title"))
						bean.setTitle(row.optChild("title").content());

					// question_text keeps its previous value when a row lacks a question element,
					// so the image scan below would then rescan the earlier text.
					if (row.option("question")) {
						question_text = row.optChild("question").content();
						bean.setQuestion(question_text);
					}
					// The rendered result is discarded. fromHtml is called only so the ImageGetter
					// sees every img source, and each source is recorded in the database with a
					// local path under "_images/<sid>/" for DownloadImages to fetch later.
					Html.fromHtml(question_text, new Html.ImageGetter() {
						@Override
						public Drawable getDrawable(String source) {
							web_image = source;
							String loc_image;
							String[] arr = source.split("/");
							int len = arr.length;
							loc_image = context.getFilesDir().getAbsolutePath() + "/_images/" + sid + "/" + arr[len - 1];
							Log.e("Image : ", sid + ",\n" + web_image + ",\n" + loc_image);
							db.InsertImage(sid, web_image, loc_image);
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
						bean.setMandatory(row.optChild("mandatory").content());

					if (row.option("question_order"))
						bean.setQuestion_order(row.optChild("question_order").content());

					if (row.option("language"))
						bean.setLanguage(row.optChild("language").content());

					if (row.option("scale_id"))
						bean.setScale_id(row.optChild("scale_id").content());

					if (row.option("same_default"))
						bean.setSame_default(row.optChild("same_default").content());

					if (row.option("relevance"))
						bean.setRelevance(row.optChild("relevance").content());


					list_ques.add(bean);

					// Questions of type ":" are kept aside as grids; their qids later route their
					// subquestions into the two scale lists.
					if (bean.getType().equalsIgnoreCase(":")) {
						list_grid.add(bean);
						grids.add("" + bean.getQid());
					} else {
						// For a question titled "OTP", every token in its help text is offered to
						// insert_otp_survey. Only the last call's result decides deletion: for
						// help "{OTP_1} {OTP_2}", a rejected 2 deletes the link even if 1 was
						// accepted, and help with no token also deletes it.
						if (bean.getTitle().equals("OTP")) {
							if (bean.getHelp() != null) {
								Log.e("OTP help", sid + " :: " + bean.getHelp());
								Matcher matcher = patern.matcher(bean.getHelp());
								boolean is_avilable = false;
								while (matcher.find()) {
									String _sid = matcher.group(1);
									Log.e("OTP survey found", "SID :: " + _sid);

									is_avilable = db.insert_otp_survey(sid, _sid, bean.getMandatory());
									if (is_avilable) {
										OTP_survey = _sid;
									}
								}
								if (!is_avilable) {
									db.delete_otp_survey(sid);
								}
							}

						}


						// Non-grid questions are added to both the SGQ and the live SGQ tables.
						db.InsertSGQ(bean);
						db.InsertSGQ_Live(bean);
					}

				}
				db.InsertQuestionslist(list_ques);
			}


			if (config.child("subquestions") != null) {
				SubQuestionsBean subbean;
				for (Xml row : config.child("subquestions").child("rows").children("row")) {
					subbean = new SubQuestionsBean();
					if (row.option("qid"))
						subbean.setQid(Integer.parseInt(row.optChild("qid").content()));

					if (row.option("parent_qid"))
						subbean.setParent_qid(Integer.parseInt(row.optChild("parent_qid").content()));

					if (row.option("sid"))
						subbean.setSid(Integer.parseInt(row.optChild("sid").content()));

					if (row.option("gid"))
						subbean.setGid(Integer.parseInt(row.optChild("gid").content()));

					if (row.option("type"))
						subbean.setType(row.optChild("type").content());

					if (row.option("title"))
						subbean.setTitle(row.optChild("title").content());

					if (row.option("question")) {
						question_text = row.optChild("question").content();
						subbean.setQuestion(question_text);
					}
					Html.fromHtml(question_text, new Html.ImageGetter() {
						@Override
						public Drawable getDrawable(String source) {
							web_image = source;
							String loc_image;
							String[] arr = source.split("/");
							int len = arr.length;
							loc_image = context.getFilesDir().getAbsolutePath() + "/_images/" + sid + "/" + arr[len - 1];
							Log.e("Image : ", sid + ",\n" + web_image + ",\n" + loc_image);
							db.InsertImage(sid, web_image, loc_image);
							urls.add(web_image);
							return null;
						}
					}, null);

					if (row.option("preg"))
						subbean.setPreg(row.optChild("preg").content());

					if (row.option("help"))
						subbean.setHelp(row.optChild("help").content());

					if (row.option("other"))
						subbean.setOther(row.optChild("other").content());

					if (row.option("mandatory"))
						subbean.setMandatory(row.optChild("mandatory").content());

					if (row.option("question_order"))
						subbean.setQuestion_order(row.optChild("question_order").content());

					if (row.option("language"))
						subbean.setLanguage(row.optChild("language").content());

					if (row.option("scale_id"))
						subbean.setScale_id(row.optChild("scale_id").content());

					if (row.option("same_default"))
						subbean.setSame_default(row.optChild("same_default").content());

					if (row.option("relevance"))
						subbean.setRelevance(row.optChild("relevance").content());

					list_subques.add(subbean);

					// Subquestions of grid questions are split by scale "0" versus any other
					// scale; all other subquestions go to sub_list for the SGQ list.
					if (grids.contains("" + subbean.getParent_qid())) {
						if (subbean.getScale_id().equalsIgnoreCase("0"))
							list_scale_0.add(subbean);
						else
							list_scale_1.add(subbean);
					} else {
						sub_list.add(subbean);
					}

				}
				db.InsertSubQuestions(list_subques);
				db.InsertSGQ_List(sub_list);
			}
			Log.e("survey_ID", "" + survey_ID);
			HashMap<String, SubQuestionsBean> temp_map = new HashMap<String, SubQuestionsBean>();
			// Each pairing of a scale 0 and a scale 1 subquestion under the same grid gets a key
			// of the form sidXgidXparent_order0$order1; for example sid 5, gid 2, parent 10 with
			// orders 1 and 3 gives "5X2X10_1$3".
			for (Question_Bean ques : list_grid) {
				for (SubQuestionsBean scale_0 : list_scale_0) {
					if (scale_0.getParent_qid() == ques.getQid()) {
						for (SubQuestionsBean scale_1 : list_scale_1) {
							if (scale_0.getParent_qid() == scale_1.getParent_qid()) {
								String sgq = scale_0.getSid() + "X" + scale_0.getGid() + "X" + scale_0.getParent_qid() + "_" + scale_0.getQuestion_order() + "$" + scale_1.getQuestion_order();
								temp_map.put(sgq, scale_1);
							}
						}
					}
				}
			}
			if (db.IsSurveyAlreadyExists("" + survey_ID)) {
				Log.e("UPGRADE", "" + upgrade);
			}


			if (config.child("answers") != null) {
				AnswersBean ansbean;
				for (Xml row : config.child("answers").child("rows").children("row")) {
					ansbean = new AnswersBean();
					if (row.option("qid"))
						ansbean.setQid(Integer.parseInt(row.optChild("qid").content()));

					if (row.option("code"))
						ansbean.setCode(row.optChild("code").content());
					if (row.option("answer"))
						ansbean.setAnswer(row.optChild("answer").content());

					if (row.option("answer")) {
						question_text = row.optChild("answer").content();
						ansbean.setAnswer(question_text);
					}

					// Answer images use the sid left over from the question rows, since answer
					// rows do not set it.
					Html.fromHtml(question_text, new Html.ImageGetter() {
						@Override
						public Drawable getDrawable(String source) {
							web_image = source;
							String loc_image;
							String[] arr = source.split("/");
							int len = arr.length;
							loc_image = context.getFilesDir().getAbsolutePath() + "/_images/" + sid + "/" + arr[len - 1];
							Log.e("Image : ", sid + ",\n" + web_image + ",\n" + loc_image);
							db.InsertImage(sid, web_image, loc_image);
							urls.add(web_image);
							return null;
						}
					}, null);

					// Sort order must be an integer; a malformed value throws and ends the whole
					// import in the catch below.
					if (row.option("sortorder"))
						ansbean.setSortorder(Integer.parseInt(row.optChild("sortorder").content()));

					if (row.option("assessment_value"))
						ansbean.setAssessment_value(row.optChild("assessment_value").content());
					if (row.option("language"))
						ansbean.setLanguage(row.optChild("language").content());

					if (row.option("scale_id"))
						ansbean.setScale_id(row.optChild("scale_id").content());


					list_answers.add(ansbean);
				}
				db.InsertAnswerOptions(list_answers);
			}


			GroupBean gb;
			// Groups are collected and inserted together after the loop.
			for (Xml row : config.child("groups").child("rows").children("row")) {
				gb = new GroupBean();
				if (row.option("gid"))
					gb.setGid(Integer.parseInt(row.optChild("gid").content()));

				if (row.option("sid"))
					gb.setSid(Integer.parseInt(row.optChild("sid").content()));

				if (row.option("group_name"))
					gb.setGroup_name(row.optChild("group_name").content());

				if (row.option("group_order"))
					gb.setGroup_order(Integer.parseInt(row.optChild("group_order").content()));

				if (row.option("description"))
					gb.setDescription(row.optChild("description").content());

				if (row.option("language"))
					gb.setLanguage(row.optChild("language").content());

				if (row.option("randomization_group"))
					gb.setRandomization_group(row.optChild("randomization_group").content());

				if (row.option("grelevance"))
					gb.setGrelevance(row.optChild("grelevance").content());

				list_groups.add(gb);
			}
			db.InsertGroups(list_groups);


			if (config.child("question_attributes") != null) {
				Quest_attributes q_attrib;
				for (Xml row : config.child("question_attributes").child("rows").children("row")) {
					q_attrib = new Quest_attributes();

					if (row.option("qid"))
						q_attrib.setQid(row.optChild("qid").content());

					if (row.option("attribute"))
						q_attrib.setAttribute(row.optChild("attribute").content());

					if (row.option("value"))
						q_attrib.setValue(row.optChild("value").content());

					if (row.option("language"))
						q_attrib.setLanguage(row.optChild("language").content());
					// Attributes and conditions are inserted one row at a time as they are parsed.
					db.InsertAttributes(q_attrib);
				}
			}

			if (config.child("conditions") != null) {
				{
					ConditionsBean c_bean;
					for (Xml row : config.child("conditions").child("rows").children("row")) {
						c_bean = new ConditionsBean();

						if (row.option("cid"))
							c_bean.setCid(Integer.parseInt(row.optChild("cid").content()));

						if (row.option("qid"))
							c_bean.setQid(Integer.parseInt(row.optChild("qid").content()));

						if (row.option("cqid"))
							c_bean.setCqid(Integer.parseInt(row.optChild("cqid").content()));

						if (row.option("cfieldname"))
							c_bean.setCfieldname(row.optChild("cfieldname").content());

						if (row.option("method"))
							c_bean.setMethod(row.optChild("method").content());

						if (row.option("value"))
							c_bean.setValue(row.optChild("value").content());

						if (row.option("scenario"))
							c_bean.setScenario(row.optChild("scenario").content());
						db.InsertConditions(c_bean);
					}
				}
			}



			// An upgrade alters the existing respondent and live tables to the fetched columns;
			// otherwise both tables are created.
			if (upgrade) {
				db.Alter_respondentTable(survey_ID, db_columns);
				db.Alter_LiveTable(survey_ID, db_columns);
			} else {
				db.CreaterespondentTable(survey_ID, db_columns);
				db.CreateLiveTable(survey_ID, db_columns);
			}


			// State 2 is stored only after every section imported, so onHandleIntent will not
			// install this record again.
			_survey_bean.setIs_installed(2);
			db.update_survey_Update(_survey_bean);
			editor = shared.edit();
			editor.putString("SURVEYS_EXIST", "EXIST");
			// Maps the survey id to the title from the update record, overwriting any title stored
			// from the language settings.
			editor.putString(_survey_bean.getS_id(), _survey_bean.getSurvey_title());
			editor.commit();


			if (!Has_IMEI) {

				Handler handler = new Handler(Looper.getMainLooper());
				handler.post(new Runnable() {

					@Override
					public void run() {
					}
				});
			}
		} catch (Exception ex) {
			// Any failure only logs, leaving the record at state 1 so the next run tries the
			// install again.
			Log.e("Importing error", "" + ex.getMessage());
		}
	}
}
