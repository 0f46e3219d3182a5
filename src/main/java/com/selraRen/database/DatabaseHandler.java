/*
 * Persists survey definitions, respondents and answers in one SQLite database through a
 * process-wide SQLiteOpenHelper. Tables shared by all surveys are created in onCreate. Definition
 * tables carry the static table_postfix, so every method using those static names works on the
 * survey id last passed to getinstance. Answers go to the per-survey tables connect_answers_<sid>
 * and its strings, live and live_backup variants, whose columns are built at run time from SGQ
 * keys shaped sid X gid X qid. A usual flow is getinstance(sid), createTables, the definition and
 * SGQ inserts, CreaterespondentTable and CreateLiveTable, InitAnswerTable, the answer updates,
 * then GetLiveData and updateBackUp.
 */
package com.selraRen.database;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.selraRen.beans.AnswersBean;
import com.selraRen.beans.ConditionsBean;
import com.selraRen.beans.GlobalAnswer_Bean;
import com.selraRen.beans.GroupBean;
import com.selraRen.beans.HistoryBean;
import com.selraRen.beans.Language__Bean;
import com.selraRen.beans.Noty_bean;
import com.selraRen.beans.Project_bean;
import com.selraRen.beans.Quest_attributes;
import com.selraRen.beans.Question_Bean;
import com.selraRen.beans.Respondents_bean;
import com.selraRen.beans.SubQuestionsBean;
import com.selraRen.beans.SurveyBean;
import com.selraRen.beans.Surveys;
import com.selraRen.beans.User_Bean;
import com.selraRen.constant.Constants;
import com.selraRen.constant.DataHolder;
import com.selraRen.log.Log;
import com.selraRen.util.C_Lite_utillity;

import java.io.File;
import java.sql.Date;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

/**
 * Single helper over the whole database file. The constructor is private, so callers get it
 * through getinstance or getInitinstance, and the survey-scoped table names are static fields
 * shared by every caller.
 */
public class DatabaseHandler extends SQLiteOpenHelper {
	/**
	 * The one shared helper. It is created on the first call to either accessor and only dropped
	 * by reset; the Context of that first call is the one kept.
	 */
	private static DatabaseHandler _dbhandler;
	/**
	 * Suffix appended to the definition tables by getinstance. It stays empty until a non-empty
	 * survey id arrives and keeps its last value afterwards, even across calls that pass null.
	 * prepare_update and deleteSurvey also overwrite it without recomputing the static table
	 * names.
	 */
	private static String table_postfix = "";

	/**
	 * Column for the millisecond time stored in the history table by updateHistory and read back
	 * as text by getHistory.
	 */
	private final String timestamp = "_timestamp";
	private final String KEY_ID = "id";
	private final String KEY_SID = "sid";
	/**
	 * Shared by all surveys and never suffixed; a row is identified by its sid text primary key.
	 */
	private static final String TABLE_SURVEYS = "surveys";

	/****
	 * OTP
	 ***/
	private static String TABLE_OTP = "_otp_surveys";
	/**
	 * Links a survey id to its OTP survey id; read back by get_otp_survey together with the
	 * mandatory flag.
	 */
	private final String OTP_SID = "otp_sid";

	/*****
	 *SURVEYS UPDATE
	 *****/
	private final String s_url = "_s_url";
	/**
	 * Version number per survey. getExistsSurveyVersion subtracts one from it, and
	 * store_survey_Update writes it as text into this INTEGER column, where SQLite's column
	 * affinity stores numeric text as an integer.
	 */
	private final String s_version = "_s_version";
	private final String updated_date = "_updated_date";
	private final String survey_title = "_survey_title";
	private final String remark = "_remark";
	private final String survey_logo = "_logo";
	/**
	 * 1 marks an installed survey. getExistsSurveyVersion only looks at rows with this flag equal
	 * to 1, and update_survey_Update changes only this column.
	 */
	private final String is_installed = "_is_installed";
	/**
	 * Holds one row per sid because sid is the INTEGER PRIMARY KEY, so store_survey_Update with
	 * CONFLICT_REPLACE overwrites earlier data for that survey.
	 */
	private static final String TABLE_SURVEY_UPDATES = "survey_updates";

	/***
	 * USER TABLE
	 ***/
	public static final String TABLE_USER = "_user";
	/**
	 * Column names for the user table, whose unique(user_id, user_parent_id) pair decides whether
	 * register_user adds a row or leaves the existing one untouched.
	 */
	public static final String USER_ID = "user_id";
	public static final String USER_PARENT_ID = "user_parent_id";
	public static final String USER_NAME = "user_name";
	public static final String USER_FULL_NAME = "user_full_name";
	public static final String USER_PASS = "user_password";
	public static final String USER_EMAIL = "user_email";
	public static final String USER_TIMESTAMP = "user_timestamp";
	public static final String USER_IMEI = "user_imei";

	/**
	 * Not final on purpose: getinstance reassigns the eight definition table names below on every
	 * call. The languages and Respondents tables are never suffixed, so their rows from all
	 * surveys share one table and are told apart by sid.
	 */
	private static String TABLE_LANGUAGES = "_languages";
	private static String TABLE_QUESTIONS = "questions";
	private static String TABLE_SGQ = "sgq";
	private static String TABLE_SUBQUESTIONS = "subquestions";
	private static String TABLE_ANSWER_OPTIONS = "answer_options";
	/**
	 * Prefix only. Methods append "_" plus a survey id, giving one row per respondent with one
	 * TEXT column per SGQ key, filled by InsertAnswer and InsertAnswerMap.
	 */
	private static String TABLE_LIVE_ANSWER = "connect_answers";
	/**
	 * Created by CreaterespondentTable with exactly the same column list as the answers table. It
	 * receives the DataHolder id map in InsertAnswerMap and is read by getAnswerTextByTittle.
	 */
	private static String TABLE_LIVE_ANSWER_Strings = "connect_answers_strings";
	/**
	 * Per-survey table whose columns come from the caller's db_columns list. GetLiveData fills one
	 * row per respondent by copying non-blank answers under matching column names.
	 */
	private static String TABLE_LIVE_ANSWER_FINAL = "connect_answers_live";
	/**
	 * Per-survey copy of the live table, first made by createBackupTable and then fed one
	 * respondent at a time by updateBackUp.
	 */
	private static String TABLE_LIVE_ANSWER_BACKUP = "connect_answers_live_backup";
	private static String TABLE_GROUPS = "groups";
	private static String TABLE_CONDITIONS = "conditions";
	private static String TABLE_ATTRIBUTES = "question_attributes";
	private static String TABLE_Resp = "Respondents";
	private static String TABLE_SGQ_LIVE = "sgq_live";
	private static String TABLE_PMS_PROJECTS = "pms_projects";
	
		/**
		 * Columns of the surveys table. All are stored as TEXT, and GetAllSurveys reads back only
		 * sid, language, startdate, expires and allowprev.
		 */
		private final String SUR_ID = "sid";
		private final String ADMIN = "admin";
		private final String EXPIRE = "expires";
		private final String STARTDATE = "startdate";
		private final String ADMINEMAIL = "adminemail";
		private final String ANONYMIZED = "anonymized";
		private final String FAXTO = "faxto";
		private final String FORMAT = "format";
		private final String SAVETIMINGS = "savetimings";
		private final String TEMPLATE = "template";
		private final String S_LANGUAGE = "language";
		private final String ADITIONAL_LANGUAGE = "additional_languages";
		private final String DATESTAMP = "datestamp";
		private final String USECOOKIE = "usecookie";
		private final String ALLOWREGISTER = "allowregister";
		private final String ALLOWSAVE = "allowsave";
		private final String AUTONUMBERSTART = "autonumber_start";
		private final String AUTOREDIRECT = "autoredirect";
		private final String ALLOWPREV = "allowprev";
		private final String PRINTANSWERS = "printanswers";
		private final String IPADDR = "ipaddr";
		private final String REFURL = "refurl";
		private final String PUBLICSTATISTICS = "publicstatistics";
		private final String PUBLICGRAFS = "publicgraphs";
		private final String LISTPUBLIC = "listpublic";
		private final String HTMLEMAIL = "htmlemail";
		private final String SENDCONFIRMATION = "sendconfirmation";
		private final String TOKENANSWERSPERSISTENCE = "tokenanswerspersistence";
		private final String ASSESSMENTS = "assessments";
		private final String USECAPTCHA = "usecaptcha";
		private final String USETOKENS = "usetokens";
		private final String BOUNCE_EMAIL = "bounce_email";
		private final String ATTRIBUTEDESCRIPTIONS = "attributedescriptions";
		private final String EMAILRESPONSETO = "emailresponseto";
		private final String EMAILNOTIFICATIONTO = "emailnotificationto";
		private final String TOKENLENGTH = "tokenlength";
		private final String SHOWXQUESTIONS = "showxquestions";
		private final String SHOWGROUPINFO = "showgroupinfo";
		private final String SHOWNOANSWER = "shownoanswer";
		private final String SHOWQNUMCODE = "showqnumcode";
		private final String BOUNCETIME = "bouncetime";
		private final String BOUNCEPROCESSING = "bounceprocessing";
		private final String BOUNCEACCOUNTTYPE = "bounceaccounttype";
		private final String BOUNCEACCOUNTHOST = "bounceaccounthost";
		private final String BOUNCEACCOUNTPASS = "bounceaccountpass";
		private final String BOUNCEACCOUNTENCRYPTION = "bounceaccountencryption";
		private final String BOUNCEACCOUNTUSER = "bounceaccountuser";
		private final String SHOWWELCOME = "showwelcome";
		private final String SHOWPROGRESS = "showprogress";
		private final String QUESTIONINDEX = "questionindex";
		private final String NAVIGATIONDELAY = "navigationdelay";
		private final String NOKEYBOARD = "nokeyboard";
		private final String ALLOWEDITAFTERCOMPLETION = "alloweditaftercompletion";
		private final String GOOGLEANALYTICSSTYLE = "googleanalyticsstyle";
		private final String GOOGLEANALYTICSAPIKEY = "googleanalyticsapikey";	

		/*********** Images table *******/	
		private static final String TABLE_IMAGES ="_images";	
		/**
		 * The images table maps a remote image path to a local path per survey. DOWNLOADED is 0
		 * for pending images, which is what both getImages overloads select, and Update_Image sets
		 * it to the caller's status.
		 */
		private final String WEB_IMAGE="web_image";
		private final String LOCAL_IMAGE="local_image";
		private final String DOWNLOADED="_image_downloaded";

		/********** Respondents ***********/	
		public static final String RESP_ID = "resp_id";
		/**
		 * Respondent metadata columns. START_TIME and LAST_UPDATE hold millisecond values that
		 * GetRawData and GetLiveData format through getDateCurrentTimeZone.
		 */
		private final String START_TIME = "start_time";
		private final String LAST_UPDATE = "last_update";
		private final String LAST_QUEST = "last_quest";
		private final String SURVEY_NAME = "s_name";
		private final String RESPO_NAME = "respo_name";
		private final String STATUS = "status";
		
		//QUESTIONS 
		private final String Q_Id = "qid";
		/**
		 * Question and sub-question columns. The readers fetch them by position 1 to 16 in exactly
		 * this order after the id column, so the CREATE statements must keep it.
		 */
		private final String PARENT_QID = "parent_qid";
		private final String SID = "sid";
		private final String GID = "gid";
		private final String TYPE = "type";
		private final String TITTLE = "title";
		private final String QUESTION = "question";
		private final String PREG = "preg";
		private final String HELP = "help";
		private final String OTHER = "other";
		/**
		 * Public because it is also the mandatory column of the OTP table.
		 */
		public static final String MANDATORY = "mandatory";
		private final String Question_ORDER = "question_order";
		private final String LANGUAGE = "language";
		private final String SCALE_ID = "scale_id";
		private final String SAME_DEFAULT = "same_default";
		private final String RELAVANCE = "relevance";
		
		//OTP
		private final String OTP = "otp";
		
		//GLOBAL ANSWER TABLE 
		private final String SGQ = "_sgq";
		
		//Group Table 
		private final String G_id = "gid";
		/**
		 * Column names written by InsertGroups. The groups table declares its columns with literal
		 * names that must stay equal to these.
		 */
		private final String G_sid = "sid";
		private final String G_group_name = "group_name";
		private final String G_group_order = "group_order";
		private final String G_description = "description";
		private final String G_language = "language";
		private final String G_randomization_group = "randomization_group";
		private final String G_grelevance = "grelevance";
		
		//Attributes table 
		private final String ATTR_QID = "qid";
		/**
		 * Written by InsertAttributes. The attribute readers use positions 1 to 4 in this order.
		 */
		private final String ATTR_ATTRIBUTE = "attribute";
		private final String ATTR_VALUES ="value";
		private final String ATTR_LANGUAGE = "language";
		
		//answers table
		private final String Ans_qid ="qid";
		/**
		 * Written by InsertAnswerOptions. GetAnswerOptions reads positions 1 to 7 in this order
		 * and parses sortorder as an integer.
		 */
		private final String Ans_code="code";
		private final String Ans_answer="answer";
		private final String Ans_sortorder="sortorder";
		private final String Ans_assessment_value="assessment_value";
		private final String Ans_language="language";
		private final String Ans_scale_id="scale_id";
		
		
		//Conditions table 
		private final String COND_CID ="cid";
		/**
		 * Written by InsertConditions. GetConditions parses cid, qid and cqid from positions 1 to
		 * 3 as integers.
		 */
		private final String COND_QID="qid";
		private final String COND_CQID="cqid";
		private final String COND_CFIELDNAME="cfieldname";
		private final String COND_METHOD="method";
		private final String COND_VALUE="value";
		private final String COND_SCENARIO="scenario";
		
		/**
		 * Append-only log of survey id, respondent id and time. No column is unique, so each
		 * updateHistory call adds a row.
		 */
		private static final String Table_HISTORY = "_history";
		
	
	/***
	 * FOR NOTIFICATION
	 **/
	public static final String TableNotifications = "_notifications";
	/**
	 * Notification columns. updateNotification and DeleteNotification find rows by the timestamp
	 * column, not by _id or noty_id.
	 */
	private final String noty_title = "_noty_title";
	private final String noty_mesage = "_noty_mesage";
	private final String noty_timestamp = "_noty_timestamp";
	private final String noty_state = "_noty_state";
	private final String noty_id = "_noty_id";
 
	
	/**
	 * Project columns. Latitude and longitude are declared TEXT but read with getDouble, which
	 * relies on SQLite converting numeric text.
	 */
	private final String project_id ="project_id";
	private final String project_name = "project_name";
	private final String project_sid = "project_sid";
	private final String project_type = "project_type";
	private final String project_branch_office = "project_branch_office";
	private final String project_centre = "project_centre";
	private final String project_status = "project_status";
	private final String project_manager = "project_manager";
	private final String project_latitude ="project_latitude";
	private final String project_longitude = "project_longitude";
	private final String project_radius = "project_radius";
	
	/***photo table**/
	public static final String Table_PHOTOS = "_photos";
	/**
	 * The photos table keeps one row per photo name because of UNIQUE(_photo_name) ON CONFLICT
	 * IGNORE, whatever survey or respondent a later insert names.
	 */
	private final String photo_name = "_photo_name";
	private final String photo_dir = "_photo_dir";
	
	public static final String DATABASE_NAME = "c_lite_database.db";
	/**
	 * Stays 1, so onUpgrade only runs if this value is raised; it then just re-runs onCreate.
	 */
	private static final int DATABASE_VERSION = 1;
	/**
	 * Rebuilds the eight survey-scoped table names from the suffix on every call, then lazily
	 * creates the helper. For example, getinstance(ctx, "123") makes the questions table
	 * questions_123 and the SGQ table sgq_123. A null or empty id keeps the previous suffix, and
	 * before any id has been given the names end in a bare underscore, such as questions_.
	 */
	public static DatabaseHandler getinstance(Context context, String survey_id) {
		if (survey_id != null && !survey_id.equalsIgnoreCase("")) {
			table_postfix = survey_id;
		}

		TABLE_QUESTIONS = "questions_" + table_postfix;
		TABLE_SGQ = "sgq_" + table_postfix;
		TABLE_SUBQUESTIONS = "subquestions_" + table_postfix;
		TABLE_ANSWER_OPTIONS = "answer_options_" + table_postfix;
		TABLE_GROUPS = "groups_" + table_postfix;
		TABLE_CONDITIONS = "conditions_" + table_postfix;
		TABLE_ATTRIBUTES = "question_attributes_" + table_postfix;
		TABLE_SGQ_LIVE = "sgq_live_" + table_postfix;

		// The instance is built only once. Later calls reuse it and ignore their Context, so only
		// the table names change between surveys.
		if (_dbhandler == null) {
			synchronized (DatabaseHandler.class) {
				_dbhandler = new DatabaseHandler(context);
			}
		}

		return _dbhandler;
	}
	
	/**
	 * Drops only the static reference and does not close the database. It returns the field after
	 * clearing it, which is always null, and the next accessor call builds a new helper.
	 */
	public static DatabaseHandler reset() {
		if (_dbhandler != null) {
			_dbhandler = null;
		}
		return _dbhandler;

	}

	/**
	 * Returns the shared helper without touching table_postfix or the survey table names. It is
	 * enough for methods that use only the fixed, unsuffixed tables.
	 */
	public static DatabaseHandler getInitinstance(Context context) {

		if (_dbhandler == null) {
			_dbhandler = new DatabaseHandler(context);
		}
		return _dbhandler;
	}

	@SuppressLint("SimpleDateFormat")
	public static String getDateCurrentTimeZone(long timestamp) {
		String curenttime = "xx";
		try {
			DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date netDate = (new Date(timestamp));
			curenttime = sdf.format(netDate).toString();
		} catch (Exception e) {
		}
		return curenttime;
	}
	
	/**
	 * Fixed file name and version. Every accessor funnels through here only when no shared
	 * instance exists yet.
	 */
	private DatabaseHandler(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		createInitTables(db);
	}

	/**
	 * Every statement uses IF NOT EXISTS, so re-running it, as onUpgrade does, leaves existing
	 * tables and their rows as they are.
	 */
	public void createInitTables(SQLiteDatabase db){
		String CREATE_TABLE_SURVEY_UPDATES = "CREATE TABLE IF NOT EXISTS "
				+ TABLE_SURVEY_UPDATES + " (" 
				+ KEY_SID + " INTEGER PRIMARY KEY," 
				+ s_url + " TEXT,"
				+ updated_date + " TEXT,"
				+ s_version + " INTEGER,"
				+ survey_title + " TEXT,"
				+ remark+ " TEXT,"
				+ survey_logo+ " TEXT," 
				+ is_installed + " INTEGER)";
		db.execSQL(CREATE_TABLE_SURVEY_UPDATES);
		Log.e("Table"," "+CREATE_TABLE_SURVEY_UPDATES);
		// id is an INTEGER PRIMARY KEY and so aliases the rowid. The unique pair (user_id,
		// user_parent_id) lets one user id appear under several parent ids.
		String USER = "CREATE TABLE IF NOT EXISTS " + TABLE_USER + " (" + KEY_ID
				+ " INTEGER PRIMARY KEY," + USER_ID + " TEXT," + USER_PARENT_ID
				+ " TEXT," + USER_NAME + " TEXT," + USER_FULL_NAME + " TEXT,"
				+ USER_EMAIL + " TEXT," + USER_PASS + " TEXT,"
				+ USER_TIMESTAMP + " INTEGER," + USER_IMEI + " TEXT," + "unique("
				+ USER_ID + "," + USER_PARENT_ID + "))";
		db.execSQL(USER);
		Log.e("Table"," "+USER);
		
		// Only _id is unique here, so inserting with CONFLICT_IGNORE never skips a row and each
		// InsertNotyfication call adds one.
		String CREATE_TABLE_NOTIFY = "CREATE TABLE IF NOT EXISTS " + TableNotifications
				+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT," + noty_title
				+ " TEXT," + noty_mesage + " TEXT," + noty_timestamp
				+ " INTEGER," + noty_state + " INTEGER," + noty_id + " TEXT)";

		Log.e("Query", CREATE_TABLE_NOTIFY);
		db.execSQL(CREATE_TABLE_NOTIFY);
		
		// UNIQUE(sid, web_image) makes InsertImage with CONFLICT_REPLACE overwrite the local path
		// and reset the downloaded flag to 0 when the same remote path is stored again for a
		// survey.
		String CREATE_IMAGES_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_IMAGES
				+ " (" + KEY_ID + " INTEGER PRIMARY KEY," + WEB_IMAGE
				+ " TEXT," + LOCAL_IMAGE + " TEXT," + DOWNLOADED
				+ " INTEGER,"+ KEY_SID +" TEXT, " + "UNIQUE(" + KEY_SID + "," + WEB_IMAGE + "))";

		db.execSQL(CREATE_IMAGES_TABLE);
		Log.e("Table", "IMAGES " + CREATE_IMAGES_TABLE);
		
		
		String CREATE_TABLE_HISTORY = "CREATE TABLE IF NOT EXISTS "
				+ Table_HISTORY + "(_id"
				+ " INTEGER PRIMARY KEY AUTOINCREMENT," + KEY_SID + " TEXT,"
				+ RESP_ID + " TEXT," + timestamp + " INTEGER)";

		Log.e("Query", CREATE_TABLE_HISTORY);
		db.execSQL(CREATE_TABLE_HISTORY);

		// ON CONFLICT IGNORE on the photo name means a repeated name keeps its first directory,
		// sid and resp_id.
		String CREATE_TABLE_C_Lite_PHOTOS = "CREATE TABLE IF NOT EXISTS "
				+ Table_PHOTOS + "(_id"
				+ " INTEGER PRIMARY KEY AUTOINCREMENT," + photo_name + " TEXT,"
				+ photo_dir + " TEXT," + KEY_SID + " TEXT," + RESP_ID + " TEXT,"
				+ " UNIQUE(" + photo_name + ") ON CONFLICT IGNORE" + ")";
		Log.e("Query", CREATE_TABLE_C_Lite_PHOTOS);
		db.execSQL(CREATE_TABLE_C_Lite_PHOTOS);
		
		// UNIQUE(project_id) ON CONFLICT IGNORE keeps the first stored row for each project id.
		String CREATE_PMS_TABLE = "CREATE TABLE IF NOT EXISTS "	+ TABLE_PMS_PROJECTS+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ project_id		+ " TEXT,"
				+ project_name		+ " TEXT,"
				+ project_sid		+ " TEXT," 
				+ project_type		+ " TEXT," 
				+ project_branch_office	+ " TEXT," 
				+ project_centre	+ " TEXT," 
				+ project_status	+ " TEXT," 
				+ project_manager	+ " TEXT," 
				+ project_latitude	+ " TEXT," 
				+ project_longitude	+ " TEXT," 
				+ project_radius 	+ " INTEGER," 
				+ " UNIQUE(" + project_id + ") ON CONFLICT IGNORE" + ")";
		Log.e("Query", CREATE_PMS_TABLE);
		db.execSQL(CREATE_PMS_TABLE);
		
		
		// One row per sid; a later insert for the same sid is ignored, so insert_otp_survey keeps
		// the first OTP link.
		String CREATE_OTP_TABLE = "CREATE TABLE IF NOT EXISTS "	+ TABLE_OTP+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ KEY_SID		+ " TEXT,"
				+ OTP_SID		+ " TEXT,"
				+ MANDATORY		+ " TEXT,"
				+ " UNIQUE(" + KEY_SID + ") ON CONFLICT IGNORE" + ")";
		Log.e("Query", CREATE_OTP_TABLE);
		db.execSQL(CREATE_OTP_TABLE);


	}
	/**
	 * Uses the static names current at call time, so getinstance with the survey id must come
	 * first. Statements use IF NOT EXISTS, which leaves an existing survey's tables and rows
	 * alone.
	 */
	public void createTables() {
		SQLiteDatabase db = this.getWritableDatabase();

		String CREATE_TABLE_LANGUAGES = "CREATE TABLE IF NOT EXISTS "
				+ TABLE_LANGUAGES + " (" + KEY_ID
				+ " INTEGER PRIMARY KEY," + KEY_SID+ " TEXT,"+ S_LANGUAGE + " TEXT, " + "UNIQUE(" + KEY_SID + "," + S_LANGUAGE + ") ON CONFLICT REPLACE)";
		
		db.execSQL(CREATE_TABLE_LANGUAGES);
		
		
		
		// gid is the text primary key, so the table holds one row per group id. InsertGroups with
		// CONFLICT_REPLACE lets a later language version of a group replace the earlier one.
		String CREATE_TABLE_GROUPS = "CREATE TABLE IF NOT EXISTS "
				+ TABLE_GROUPS + "(" + KEY_ID + " INTEGER,"
				+ "gid TEXT PRIMARY KEY," + KEY_SID + " TEXT,"
				+ "group_name TEXT," + "group_order TEXT," + "description TEXT,"
				+ "language TEXT," + "randomization_group TEXT,"
				+ "grelevance TEXT)";
		db.execSQL(CREATE_TABLE_GROUPS);
		Log.e("Table", "TABLE_GLOBAL_ANSWER " + CREATE_TABLE_GROUPS);
		

		// Shared across surveys and keyed by resp_id alone. The respondent readers take positions
		// 1 to 9 in this order (resp_id, sid, s_name, respo_name, start_time, last_update,
		// last_quest, status, language) and read otp by name.
		String CREATE_TABLE_RESPONADENTS = "CREATE TABLE IF NOT EXISTS "
				+ TABLE_Resp + " (" + KEY_ID + " INTEGER," + RESP_ID
				+ " TEXT PRIMARY KEY,"
				+ KEY_SID + " TEXT,"
				+ "s_name TEXT,"
				+ "respo_name TEXT," + "start_time INTEGER,"
				+ "last_update INTEGER,"
				+ " last_quest TEXT," + "status TEXT,"
				+ "language TEXT,"
				+ "otp TEXT)";

		db.execSQL(CREATE_TABLE_RESPONADENTS);
		Log.e("Table", "RESPONADENTS " + CREATE_TABLE_RESPONADENTS);

		// Only the id is unique, so InsertAttributes adds a row on every call even with
		// CONFLICT_REPLACE. prepare_update empties this table before a survey is reloaded.
		String CREATE_TABLE_ATTRIBUTES = "CREATE TABLE IF NOT EXISTS "
				+ TABLE_ATTRIBUTES + " (" + KEY_ID + " INTEGER PRIMARY KEY,"
				+ "qid TEXT," + "attribute TEXT," + "value TEXT,"
				+ "language TEXT)";
		db.execSQL(CREATE_TABLE_ATTRIBUTES);

		// The same answer code for the same question and language replaces the older option row
		// instead of adding one.
		String CREATE_TABLE_ANSWER_options = "CREATE TABLE IF NOT EXISTS "
				+ TABLE_ANSWER_OPTIONS + "(" + KEY_ID + " INTEGER PRIMARY KEY,"
				+ "qid TEXT," + "code TEXT," + "answer TEXT,"
				+ "sortorder TEXT," + "assessment_value TEXT,"
				+ "language TEXT," + "scale_id TEXT,unique(qid,code,language) ON CONFLICT REPLACE)";

		db.execSQL(CREATE_TABLE_ANSWER_options);
		Log.e("Table", "ANSWER_options " + CREATE_TABLE_ANSWER_options);

		// cid is the primary key, so reinserting a condition with the same cid replaces it.
		String CREATE_TABLE_Conditions = "CREATE TABLE IF NOT EXISTS "
				+ TABLE_CONDITIONS + "(" + KEY_ID + " INTEGER," + COND_CID
				+ " INTEGER PRIMARY KEY," + COND_QID + " TEXT,"
				+ COND_CQID + " TEXT," + COND_CFIELDNAME + " TEXT,"
				+ COND_METHOD + " TEXT," + COND_VALUE + " TEXT,"
				+ COND_SCENARIO + " TEXT)";
		db.execSQL(CREATE_TABLE_Conditions);
		Log.e("Table", "Conditions " + CREATE_TABLE_Conditions);

		// UNIQUE(qid, language) lets the same question exist once per language. Readers keyed by
		// qid alone therefore see one row per language.
		String CREATE_TABLE_QUESTIONS = "CREATE TABLE IF NOT EXISTS "
				+ TABLE_QUESTIONS + "(" + KEY_ID + " INTEGER PRIMARY KEY,"
				+ Q_Id + " TEXT," + PARENT_QID + " TEXT," + KEY_SID
				+ " TEXT," + GID + " TEXT," + TYPE + " TEXT," + TITTLE
				+ " TEXT," + QUESTION + " TEXT," + PREG + " TEXT," + HELP
				+ " TEXT," + OTHER + " TEXT," + MANDATORY + " TEXT,"
				+ Question_ORDER + " TEXT," + LANGUAGE + " TEXT,"
				+ SCALE_ID + " TEXT," + SAME_DEFAULT + " TEXT,"
				+ RELAVANCE + " TEXT, " + "UNIQUE(" + Q_Id + "," + LANGUAGE + ") ON CONFLICT REPLACE)";
		db.execSQL(CREATE_TABLE_QUESTIONS);
		Log.e("Table", "CREATE_CONTACTS_TABLE "	+ CREATE_TABLE_QUESTIONS);

		// One row per SGQ string. InsertSGQ, InsertSGQ_List and Insert_Grid_SGQ_Map overwrite a
		// row when they produce the same key again.
		String CREATE_TABLE_SGQ = "CREATE TABLE IF NOT EXISTS " + TABLE_SGQ
				+ "(" + KEY_ID + " INTEGER PRIMARY KEY," + Q_Id + " TEXT,"
				+ GID + " TEXT," 
				+ SGQ + " TEXT,"		
				+ TYPE + " TEXT," + TITTLE + " TEXT,"
				+ SCALE_ID + " INTEGER," + PARENT_QID + " TEXT, "
				+ "UNIQUE(" + SGQ + ") ON CONFLICT REPLACE)";
		db.execSQL(CREATE_TABLE_SGQ);
		Log.e("Table", "CREATE_TABLE " + CREATE_TABLE_SGQ);
		
		// Reuses the variable for the live SGQ table, which has the same layout but holds the keys
		// in the form used by the live answer columns.
		CREATE_TABLE_SGQ = "CREATE TABLE IF NOT EXISTS " + TABLE_SGQ_LIVE
				+ "(" + KEY_ID + " INTEGER PRIMARY KEY," + Q_Id + " TEXT,"
				+ GID + " TEXT,"
				+ SGQ + " TEXT,"	
				+ TYPE + " TEXT," + TITTLE + " TEXT,"
				+ SCALE_ID + " INTEGER," + PARENT_QID + " TEXT, "
				+ "UNIQUE(" + SGQ + ") ON CONFLICT REPLACE)";
		db.execSQL(CREATE_TABLE_SGQ);
		Log.e("Table", "CREATE_TABLE_SGQ " + CREATE_TABLE_SGQ);
		// Same layout as the questions table, because both bean readers use the same column
		// positions.
		String CREATE_TABLE_SUBQUESTIONS = "CREATE TABLE IF NOT EXISTS "
				+ TABLE_SUBQUESTIONS + "(" + KEY_ID + " INTEGER PRIMARY KEY,"
				+ Q_Id + " TEXT," + PARENT_QID + " TEXT," + KEY_SID
				+ " TEXT," + GID + " TEXT," + TYPE + " TEXT," + TITTLE
				+ " TEXT," + QUESTION + " TEXT," + PREG + " TEXT," + HELP
				+ " TEXT," + OTHER + " TEXT," + MANDATORY + " TEXT,"
				+ Question_ORDER + " TEXT," + LANGUAGE + " TEXT,"
				+ SCALE_ID + " TEXT," + SAME_DEFAULT + " TEXT,"
				+ RELAVANCE + " TEXT, " + "UNIQUE(" + Q_Id + "," + LANGUAGE + ") ON CONFLICT REPLACE)";

		db.execSQL(CREATE_TABLE_SUBQUESTIONS);
		Log.e("Table", "CREATE_TABLE_SUBQUESTIONS " + CREATE_TABLE_SUBQUESTIONS);

		// sid is the text primary key and the leading id column is never written by InsertSurvey,
		// so it stays null.
		String CREATE_TABLE_SURVEYS = "CREATE TABLE IF NOT EXISTS "
				+ TABLE_SURVEYS + "(" + KEY_ID + " INTEGER," + KEY_SID
				+ " TEXT PRIMARY KEY," 
				+ ADMIN + " TEXT,"
				+ EXPIRE + " TEXT," 
				+ STARTDATE + " TEXT," 
				+ ADMINEMAIL + " TEXT,"
				+ ANONYMIZED + " TEXT," 
				+ FAXTO + " TEXT," 
				+ FORMAT + " TEXT,"
				+ SAVETIMINGS + " TEXT," 
				+ TEMPLATE + " TEXT," 
				+ S_LANGUAGE + " TEXT," 
				+ ADITIONAL_LANGUAGE + " TEXT," 
				+ DATESTAMP + " TEXT," 
				+ USECOOKIE + " TEXT," 
				+ ALLOWREGISTER + " TEXT," 
				+ ALLOWSAVE + " TEXT," 
				+ AUTONUMBERSTART + " TEXT," 
				+ AUTOREDIRECT + " TEXT," 
				+ ALLOWPREV + " TEXT," 
				+ PRINTANSWERS + " TEXT," 
				+ IPADDR + " TEXT,"
				+ REFURL + " TEXT," 
				+ PUBLICSTATISTICS + " TEXT," 
				+ PUBLICGRAFS + " TEXT,"
				+ LISTPUBLIC + " TEXT," 
				+ HTMLEMAIL + " TEXT," 
				+ SENDCONFIRMATION + " TEXT,"
				+ TOKENANSWERSPERSISTENCE + " TEXT," 
				+ ASSESSMENTS + " TEXT," 
				+ USECAPTCHA + " TEXT,"
				+ USETOKENS + " TEXT," 
				+ BOUNCE_EMAIL + " TEXT," 
				+ ATTRIBUTEDESCRIPTIONS + " TEXT,"
				+ EMAILRESPONSETO + " TEXT," 
				+ EMAILNOTIFICATIONTO + " TEXT," 
				+ TOKENLENGTH + " TEXT,"
				+ SHOWXQUESTIONS + " TEXT,"
				+ SHOWGROUPINFO + " TEXT," 
				+ SHOWNOANSWER + " TEXT,"
				+ SHOWQNUMCODE + " TEXT," 
				+ BOUNCETIME + " TEXT,"
				+ BOUNCEPROCESSING + " TEXT," 
				+ BOUNCEACCOUNTTYPE + " TEXT," 
				+ BOUNCEACCOUNTHOST + " TEXT,"
				+ BOUNCEACCOUNTPASS + " TEXT," 
				+ BOUNCEACCOUNTENCRYPTION + " TEXT," 
				+ BOUNCEACCOUNTUSER + " TEXT,"
				+ SHOWWELCOME + " TEXT," 
				+ SHOWPROGRESS + " TEXT," 
				+ QUESTIONINDEX + " TEXT," 
				+ NAVIGATIONDELAY + " TEXT," 
				+ NOKEYBOARD + " TEXT,"
				+ ALLOWEDITAFTERCOMPLETION + " TEXT," 
				+ GOOGLEANALYTICSSTYLE + " TEXT," 
				+ GOOGLEANALYTICSAPIKEY + " TEXT)";

		db.execSQL(CREATE_TABLE_SURVEYS);
		Log.e("Table", "CREATE_TABLE_SURVEYS " + CREATE_TABLE_SURVEYS);


	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {		
		onCreate(db);
	}

	/**
	 * Builds connect_answers_<SID> and an identical strings table from the current SGQ table.
	 * getSGQ returns [id, key1, TEXT, key2, TEXT, ...]; entry 0 becomes the autoincrement key,
	 * then resp_id, each key and type pair, the built-in columns except id, and any db_columns not
	 * already listed. For example [id, 1X2X3, TEXT] gives id INTEGER PRIMARY KEY AUTOINCREMENT,
	 * resp_id TEXT, '1X2X3' TEXT and the rest.
	 */
	public void CreaterespondentTable(String SID, ArrayList<String> db_columns) {

		ArrayList<String> fields = getSGQ(SID);
		SQLiteDatabase db = this.getWritableDatabase();
		String tableName = TABLE_LIVE_ANSWER + "_" + SID;

		StringBuilder sql = new StringBuilder();
		sql.append("CREATE TABLE IF NOT EXISTS ");
		sql.append(tableName);
		sql.append(" ( ");
		sql.append(fields.get(0));
		sql.append(' ');
		sql.append("INTEGER PRIMARY KEY AUTOINCREMENT");

		sql.append(", " + RESP_ID);
		sql.append(' ');
		sql.append("TEXT");
		int i;
		// Steps two at a time over name and type pairs. With the odd-length list [id, a, TEXT, b,
		// TEXT], i takes 1 and 3, so a and b are added and index 0 is skipped.
		for (i = 1; i < fields.size() - 1; i = i + 2) {
			sql.append(", '" + fields.get(i) + "' " + fields.get(i + 1));
		}
		for (String col : Constants.BUILT_IN_COLUMNS) {

			// id was already emitted as the primary key above, so repeating it would make the
			// CREATE fail.
			if (col.equals(KEY_ID))
				continue;

			sql.append(", '" + col + "' ");
			sql.append("TEXT");
		}

		for (String col : db_columns) {

			// Skips db_columns already produced from the SGQ table, avoiding a duplicate column in
			// the statement.
			if (fields.contains(col))
				continue;

			sql.append(", '" + col + "' ");
			sql.append("TEXT");
		}
		// A second insert for the same respondent replaces the whole row, so InitAnswerTable
		// called again clears that respondent's stored answers.
		sql.append(",unique(" + RESP_ID + ") ON CONFLICT REPLACE)");

		String query = sql.toString();
		Log.e("generated SQL : ", query);

		try {

			db.execSQL(query);
			// The strings table gets the very same schema by swapping the table name in the
			// statement text. If the first execSQL throws, the catch skips this second table too.
			query = query.replace(tableName, TABLE_LIVE_ANSWER_Strings + "_"
					+ SID);
			db.execSQL(query);

		} catch (Exception e) {
			Log.e("Exception : ", e.getMessage());
		}
	}

	/**
	 * Builds connect_answers_live_<SID> with an autoincrement id, the built-in columns except id,
	 * every caller column as TEXT, and resp_id last with ON CONFLICT REPLACE. It then creates the
	 * backup table from it. db_columns is used as given, with no de-duplication here.
	 */
	public void CreateLiveTable(String SID, ArrayList<String> db_columns) {

		SQLiteDatabase db = this.getWritableDatabase();
		String tableName = TABLE_LIVE_ANSWER_FINAL + "_" + SID;

		StringBuilder sql = new StringBuilder();
		sql.append("CREATE TABLE IF NOT EXISTS ");
		sql.append(tableName);
		sql.append(" ( ");
		sql.append(KEY_ID);
		sql.append(' ');
		sql.append("INTEGER PRIMARY KEY AUTOINCREMENT");

		for (String col : Constants.BUILT_IN_COLUMNS) {
			if (col.equals(KEY_ID))
				continue;

			sql.append(", '" + col + "' ");
			sql.append("TEXT");
		}

		for (String col : db_columns) {
			sql.append(", '" + col + "' ");
			sql.append("TEXT");
		}
		sql.append(", " + RESP_ID);
		sql.append(' ');
		sql.append("TEXT");
		sql.append(",unique(" + RESP_ID + ") ON CONFLICT REPLACE)");

		String query = sql.toString();
		Log.e("generated SQL : ", query);

		try {

			db.execSQL(query);
			createBackupTable(db, SID);
		} catch (Exception e) {
			Log.e("Exception : ", e.getMessage());
		}
	}

	/**
	 * Returns the names in _new that are absent from pre, in _new's order, and keeps repeats from
	 * _new. For example pre [id, resp_id] and _new [resp_id, 1X2X5] give [1X2X5]; an empty result
	 * means nothing needs altering.
	 */
	private ArrayList<String> findNewColumns(String[] pre, ArrayList<String> _new) {

		Log.e("pre", "" + pre);
		Log.e("_new", "" + _new);
		ArrayList<String> list = new ArrayList<String>();
		HashSet<String> map = new HashSet<String>();

		for (String i : pre) {
			map.add(i);
		}

		for (String i : _new) {
			if (!map.contains(i))
				list.add(i);
		}

		Log.e("fnal list", "" + list);

		return list;
	}
	
	/**
	 * Compares the answers table's current columns with db_columns and adds each missing one as
	 * TEXT to both the answers and the strings table. Only the answers table's columns are read,
	 * so both tables must already match. Each column has its own try, so one failed ALTER does not
	 * stop the rest.
	 */
	public void Alter_respondentTable(String SID, ArrayList<String> db_columns) {

		SQLiteDatabase db = this.getWritableDatabase();
		String tableName = TABLE_LIVE_ANSWER + "_" + SID;
		// An unfiltered query is used only to read the column names; no row is fetched.
		Cursor dbCursor = db.query(tableName, null, null, null, null, null,
				null);
		String[] columnsOf = dbCursor.getColumnNames();
		ArrayList<String> fields = findNewColumns(columnsOf, db_columns);

		String query;
		if (fields != null && fields.size() > 0) {

			for (int i = 0; i < fields.size(); i++) {

				StringBuilder sql = new StringBuilder();
				sql.append("ALTER TABLE " + tableName + " ADD COLUMN "
						+ "\"" + fields.get(i) + "\"" + " TEXT");
				Log.e("Alter query : ", sql.toString());
				try {
					query = sql.toString();

					db.execSQL(query);
					// Repeats the same ALTER on the strings table by replacing the table name
					// inside the SQL text.
					query = query.replace(tableName, TABLE_LIVE_ANSWER_Strings
							+ "_" + SID);
					db.execSQL(query);

				} catch (Exception e) {
					Log.e("Exception : ", e.getMessage());
				}
			}
		}

	}
	/**
	 * Same column diff as Alter_respondentTable but applied only to the live table. The backup
	 * table made from it is not altered here.
	 */
	public void Alter_LiveTable(String SID, ArrayList<String> db_columns) {

		SQLiteDatabase db = this.getWritableDatabase();
		String tableName = TABLE_LIVE_ANSWER_FINAL + "_" + SID;
		Cursor dbCursor = db.query(tableName, null, null, null, null, null,
				null);
		String[] columnsOf = dbCursor.getColumnNames();
		ArrayList<String> fields = findNewColumns(columnsOf, db_columns);

		String query;
		if (fields != null && fields.size() > 0) {

			for (int i = 0; i < fields.size(); i++) {

				StringBuilder sql = new StringBuilder();
				sql.append("ALTER TABLE " + tableName + " ADD COLUMN "
						+ "\"" + fields.get(i) + "\"" + " TEXT");
				Log.e("Alter query live: ", sql.toString());
				try {
					query = sql.toString();
					db.execSQL(query);

				} catch (Exception e) {
					Log.e("Exception : ", e.getMessage());
				}
			}
		}

	}

	/**
	 * CREATE TABLE AS SELECT copies the live table's column names and current rows, but SQLite
	 * does not copy PRIMARY KEY or UNIQUE constraints into the new table. IF NOT EXISTS leaves an
	 * existing backup unchanged.
	 */
	private void createBackupTable(SQLiteDatabase db, String sID) {

		String tablelive = TABLE_LIVE_ANSWER_FINAL + "_" + sID;
		String tableBackup = TABLE_LIVE_ANSWER_BACKUP + "_" + sID;

		String sql = "create table if not exists " + tableBackup
				+ " as SELECT * FROM " + tablelive;
		try {

			db.execSQL(sql);

		} catch (Exception e) {
			Log.e("Exception BCK TABLE: ", e.getMessage());
		}

	}

	/**
	 * Inserts all options in one transaction. An exception skips setTransactionSuccessful, so
	 * endTransaction rolls back the rows already inserted in this call. Options repeating a (qid,
	 * code, language) triple replace the stored one.
	 */
	public void InsertAnswerOptions(ArrayList<AnswersBean> ansList) {

		SQLiteDatabase db = this.getWritableDatabase();
		db.beginTransaction();
		ContentValues values = null;
		try {


			for (AnswersBean bean : ansList) {

				values = new ContentValues();

				values.put(Ans_qid, bean.getQid());
				values.put(Ans_code, bean.getCode());
				values.put(Ans_answer, bean.getAnswer());
				values.put(Ans_sortorder, bean.getSortorder());
				values.put(Ans_assessment_value, bean.getAssessment_value());
				values.put(Ans_language, bean.getLanguage());
				values.put(Ans_scale_id, bean.getScale_id());
				db.insertWithOnConflict(TABLE_ANSWER_OPTIONS, null, values,
						SQLiteDatabase.CONFLICT_REPLACE);

			}

			// Marks the batch for commit; endTransaction in finally commits only when this line
			// was reached.
			db.setTransactionSuccessful();
		} catch (Exception ex) {
			Log.e("Grid_SGQ_Map excp", " " + ex.getMessage());

		} finally {
			db.endTransaction();
		}

	}

	/**
	 * Registers a remote image for a survey with downloaded set to 0. Storing the same survey and
	 * path again replaces the row and so resets it to pending.
	 */
	public void InsertImage(String _sid, String web_path, String local_path) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = null;

		values = new ContentValues();
		values.put(KEY_SID, _sid);
		values.put(WEB_IMAGE, web_path);
		values.put(LOCAL_IMAGE, local_path);
		values.put(DOWNLOADED, 0);
		db.insertWithOnConflict(TABLE_IMAGES, null, values,
				SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * Inserts the survey's languages in one transaction. Each row pairs _sid with the bean's
	 * language, and the table's conflict rule keeps one row per pair.
	 */
	public void InsertLanguage(String _sid, ArrayList<Language__Bean> languages) {
		
		SQLiteDatabase db = this.getWritableDatabase();
		db.beginTransaction();
		ContentValues values = null;
		try {

			for (Language__Bean lang : languages) {

				values = new ContentValues();
				
				values.put(KEY_SID, _sid);
				values.put(S_LANGUAGE, lang.getLanguage());

				db.insertWithOnConflict(TABLE_LANGUAGES, null, values,
						SQLiteDatabase.CONFLICT_REPLACE);

			}

			db.setTransactionSuccessful();
		} catch (Exception ex) {
			Log.e("Excpt InsrtLang", "" + ex.getMessage());
			
		} finally {
			db.endTransaction();			
		}
	}

	/**
	 * Writes one answer into the respondent's existing row. The column is the quoted SGQ key; for
	 * sid 111, gid 5 and qid 42 that is "111X5X42". It only updates, so InitAnswerTable must have
	 * created the row, otherwise nothing is stored.
	 */
	public void InsertAnswer(Question_Bean q_bean, String answer,
							 String resp_id) {

		String table_name = TABLE_LIVE_ANSWER + "_" + q_bean.getSid();
		table_name = table_name.trim();
		String column = "\"" + q_bean.getSid() + "X" + q_bean.getGid() + "X"
				+ q_bean.getQid() + "\"";
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(column, answer);

		try {
			long result = db.update(table_name, values, RESP_ID + "=?", new String[] { resp_id });
			Log.e("Updating result : ", column + " = " + result);
		} catch (Exception e) {
			Log.e("Exception : ", e.getMessage());
		}

	}

	/**
	 * Same as the bean overload, but the caller supplies the SGQ key, so sub-question and other
	 * keys can be written directly.
	 */
	public void InsertAnswer(String _SID, String _SGQ, String answer,
							 String resp_id) {

		String table_name = TABLE_LIVE_ANSWER + "_" + _SID;
		table_name = table_name.trim();
		String column = "\"" + _SGQ + "\"";
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(column, answer);

		try {
			long result = db.update(table_name, values, RESP_ID + "=?", new String[] { resp_id });
			Log.e("Updating result : ", column + " = " + result);
		} catch (Exception e) {
			Log.e("Exception : ", e.getMessage());
		}

	}

	/**
	 * Writes DataHolder's view map into connect_answers_<sid> and its id map into the strings
	 * table for one respondent, all in one transaction. It returns true and clears the holders
	 * only on commit. On an exception everything is rolled back, false is returned and the holders
	 * are not cleared here.
	 */
	public boolean InsertAnswerMap(String sid, String resp_id) {

		String table_name = TABLE_LIVE_ANSWER + "_" + sid;
		table_name = table_name.trim();
		String table_name1 = TABLE_LIVE_ANSWER_Strings+ "_" + sid;
		table_name1 = table_name1.trim();
		SQLiteDatabase db = this.getWritableDatabase();
		db.beginTransaction();
		ContentValues values = new ContentValues();
		boolean transaction = false;

		try {

			for (Map.Entry<String, String> entry : DataHolder.getInstance()
					.getView_map().entrySet()) {
				// Keys are quoted so SGQ names that start with a digit work as column names in the
				// generated UPDATE.
				String key = "\"" + entry.getKey() + "\"";
				values.put(key, entry.getValue());
				long result = db.update(table_name, values, RESP_ID + "=?", new String[] { resp_id });
				// Clearing after each UPDATE means every statement sets exactly one column rather
				// than re-sending earlier keys.
				values.clear();
				Log.e("Updating result : " + result, key + " = " + entry.getValue());
			}

			// same answers by id go to the strings_ table
			 for (Map.Entry<String, String> entry :	 DataHolder.getInstance()
			 .getId_map().entrySet()) 
			 {
				 String key ="\"" + entry.getKey() + "\"";
				 values.put(key, entry.getValue());
				 db.update(table_name1, values, RESP_ID + "=?", new String[] { resp_id });
				 values.clear();
			 }
			 
			 db.setTransactionSuccessful();
			 transaction = true;
			// Runs after the success flag is set; if it throws, endTransaction still commits but
			// the method returns false.
			DataHolder.getInstance().clear_holders();

		} catch (Exception e) {
			Log.e("Exception : ", e.getMessage());
		} finally {
			db.endTransaction();
		}

		return transaction;

	}
	
	/**
	 * Creates the respondent's empty row in both the answers and the strings table so later UPDATE
	 * calls have a target. Because resp_id is unique with ON CONFLICT REPLACE, calling it for an
	 * existing respondent replaces that row and drops its answers. db.insert reports failures as
	 * -1 and does not throw.
	 */
	public void InitAnswerTable(String SID, String resp_id) {
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(RESP_ID, resp_id);

		try {
			String tableName = TABLE_LIVE_ANSWER + "_" + SID;
			tableName = tableName.trim();
			long result = db.insert(tableName, null, values);
			Log.e("Initialising table : ", tableName + " = " + result);

			tableName = TABLE_LIVE_ANSWER_Strings + "_" + SID;
			result = db.insert(tableName, null, values);
			Log.e("Initialising table : ", tableName + " = " + result);

		} catch (Exception e) {
			Log.e("Exception : ", e.getMessage());
		}
		
		
	}

	/**
	 * Stores all questions in one transaction; a failure rolls back the batch. A (qid, language)
	 * pair already present is replaced.
	 */
	public void InsertQuestionslist(ArrayList<Question_Bean> question_list) {

		SQLiteDatabase db = this.getWritableDatabase();
		db.beginTransaction();
		ContentValues values = null;
		try {


			for (Question_Bean q_bean : question_list) {
				values = new ContentValues();
				values.put(Q_Id, q_bean.getQid());
				values.put(PARENT_QID, q_bean.getParent_qid());
				values.put(KEY_SID, q_bean.getSid());
				values.put(GID, q_bean.getGid());
				values.put(TYPE, q_bean.getType());
				values.put(TITTLE, q_bean.getTitle());
				values.put(QUESTION, q_bean.getQuestion());
				values.put(PREG, q_bean.getPreg());
				values.put(HELP, q_bean.getHelp());
				values.put(OTHER, q_bean.getOther());
				values.put(MANDATORY, q_bean.getMandatory());
				values.put(Question_ORDER, q_bean.getQuestion_order());
				values.put(LANGUAGE, q_bean.getLanguage());
				values.put(SCALE_ID, q_bean.getScale_id());
				values.put(SAME_DEFAULT, q_bean.getSame_default());
				values.put(RELAVANCE, q_bean.getRelevance());

				db.insertWithOnConflict(TABLE_QUESTIONS, null, values,
						SQLiteDatabase.CONFLICT_REPLACE);

			}

			db.setTransactionSuccessful();
		} catch (Exception ex) {
			Log.e("InsertQuestions excp", " " + ex.getMessage());

		} finally {
			db.endTransaction();
		}

	}

	/**
	 * Same flow as InsertQuestionslist but into the subquestions table, with the same replace rule
	 * on (qid, language).
	 */
	public void InsertSubQuestions(ArrayList<SubQuestionsBean> subList) {

		SQLiteDatabase db = this.getWritableDatabase();
		db.beginTransaction();
		ContentValues values = null;
		try {

			for (SubQuestionsBean subbean : subList) {

				values = new ContentValues();
				values.put(Q_Id, subbean.getQid());
				values.put(PARENT_QID, subbean.getParent_qid());
				values.put(KEY_SID, subbean.getSid());
				values.put(GID, subbean.getGid());
				values.put(TYPE, subbean.getType());
				values.put(TITTLE, subbean.getTitle());
				values.put(QUESTION, subbean.getQuestion());
				values.put(PREG, subbean.getPreg());
				values.put(HELP, subbean.getHelp());
				values.put(OTHER, subbean.getOther());
				values.put(MANDATORY, subbean.getMandatory());
				values.put(Question_ORDER, subbean.getQuestion_order());
				values.put(LANGUAGE, subbean.getLanguage());
				values.put(SCALE_ID, subbean.getScale_id());
				values.put(SAME_DEFAULT, subbean.getSame_default());
				values.put(RELAVANCE, subbean.getRelevance());
				db.insertWithOnConflict(TABLE_SUBQUESTIONS, null, values,
						SQLiteDatabase.CONFLICT_REPLACE);

			}

			db.setTransactionSuccessful();
		} catch (Exception ex) {
			Log.e("Grid_SGQ_Map excp", " " + ex.getMessage());

		} finally {
			db.endTransaction();
		}

	}

	/**
	 * Writes every survey setting in one row; CONFLICT_REPLACE on the sid key replaces a survey
	 * stored earlier.
	 */
	public void InsertSurvey(SurveyBean survbean) {
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(SUR_ID, survbean.getSid());
		values.put(ADMIN, survbean.getAdmin());
		values.put(EXPIRE, survbean.getExpires());
		values.put(STARTDATE, survbean.getStartdate());
		values.put(ADMINEMAIL, survbean.getAdminemail());
		values.put(ANONYMIZED, survbean.getAnonymized());
		values.put(FAXTO, survbean.getFaxto());
		values.put(FORMAT, survbean.getFormat());
		values.put(SAVETIMINGS, survbean.getSavetimings());
		values.put(TEMPLATE, survbean.getTemplate());
		values.put(S_LANGUAGE, survbean.getLanguage());
		values.put(ADITIONAL_LANGUAGE, survbean.getAdditional_languages());
		values.put(DATESTAMP, survbean.getDatestamp());
		values.put(USECOOKIE, survbean.getUsecookie());
		values.put(ALLOWREGISTER, survbean.getAllowregister());
		values.put(ALLOWSAVE, survbean.getAllowsave());
		values.put(AUTONUMBERSTART, survbean.getAutonumber_start());
		values.put(AUTOREDIRECT, survbean.getAutoredirect());
		values.put(ALLOWPREV, survbean.getAllowprev());
		values.put(PRINTANSWERS, survbean.getPrintanswers());
		values.put(IPADDR, survbean.getIpaddr());
		values.put(REFURL, survbean.getRefurl());
		values.put(PUBLICSTATISTICS, survbean.getPublicstatistics());
		values.put(PUBLICGRAFS, survbean.getPublicgraphs());
		values.put(LISTPUBLIC, survbean.getListpublic());
		values.put(HTMLEMAIL, survbean.getHtmlemail());
		values.put(SENDCONFIRMATION, survbean.getSendconfirmation());
		values.put(TOKENANSWERSPERSISTENCE,
				survbean.getTokenanswerspersistence());
		values.put(ASSESSMENTS, survbean.getAssessments());
		values.put(USECAPTCHA, survbean.getUsecaptcha());
		values.put(USETOKENS, survbean.getUsetokens());
		values.put(BOUNCE_EMAIL, survbean.getBounce_email());
		values.put(ATTRIBUTEDESCRIPTIONS, survbean.getAttributedescriptions());
		values.put(EMAILRESPONSETO, survbean.getEmailresponseto());
		values.put(EMAILNOTIFICATIONTO, survbean.getEmailnotificationto());
		values.put(TOKENLENGTH, survbean.getTokenlength());
		values.put(SHOWXQUESTIONS, survbean.getShowxquestions());
		values.put(SHOWGROUPINFO, survbean.getShowgroupinfo());
		values.put(SHOWNOANSWER, survbean.getShownoanswer());
		values.put(SHOWQNUMCODE, survbean.getShowqnumcode());
		values.put(BOUNCETIME, survbean.getBouncetime());
		values.put(BOUNCEPROCESSING, survbean.getBounceprocessing());
		values.put(BOUNCEACCOUNTTYPE, survbean.getBounceaccounttype());
		values.put(BOUNCEACCOUNTHOST, survbean.getBounceaccounthost());
		values.put(BOUNCEACCOUNTPASS, survbean.getBounceaccountpass());
		values.put(BOUNCEACCOUNTENCRYPTION,
				survbean.getBounceaccountencryption());
		values.put(BOUNCEACCOUNTUSER, survbean.getBounceaccountuser());
		values.put(SHOWWELCOME, survbean.getShowwelcome());
		values.put(SHOWPROGRESS, survbean.getShowprogress());
		values.put(QUESTIONINDEX, survbean.getQuestionindex());
		values.put(NAVIGATIONDELAY, survbean.getNavigationdelay());
		values.put(NOKEYBOARD, survbean.getNokeyboard());
		values.put(ALLOWEDITAFTERCOMPLETION,
				survbean.getAlloweditaftercompletion());
		values.put(GOOGLEANALYTICSSTYLE, survbean.getGoogleanalyticsstyle());
		values.put(GOOGLEANALYTICSAPIKEY, survbean.getGoogleanalyticsapikey());
	
		db.insertWithOnConflict(TABLE_SURVEYS, null, values,
				SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * Stores groups in one transaction. Because gid is the primary key, a second language version
	 * of a group replaces the first.
	 */
	public void InsertGroups(ArrayList<GroupBean> list) {

		SQLiteDatabase db = this.getWritableDatabase();
		db.beginTransaction();
		ContentValues values = null;
		try {

			for (GroupBean g_bean : list) {

				values = new ContentValues();
				values.put(G_id, g_bean.getGid());
				values.put(G_sid, g_bean.getSid());
				values.put(G_group_name, g_bean.getGroup_name());
				values.put(G_group_order, g_bean.getGroup_order());
				values.put(G_description, g_bean.getDescription());
				values.put(G_language, g_bean.getLanguage());
				values.put(G_randomization_group, g_bean.getRandomization_group());
				values.put(G_grelevance, g_bean.getGrelevance());

				db.insertWithOnConflict(TABLE_GROUPS, null, values,
						SQLiteDatabase.CONFLICT_REPLACE);
			}

			db.setTransactionSuccessful();
		} catch (Exception ex) {
			Log.e("Grid_SGQ_Map excp", " " + ex.getMessage());

		} finally {
			db.endTransaction();
		}

	}

	/**
	 * Adds one attribute row. Nothing but the id is unique, so the same attribute stored twice
	 * gives two rows.
	 */
	public void InsertAttributes(Quest_attributes q_attrib) {

		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		
		
		values.put(ATTR_QID, q_attrib.getQid());
		values.put(ATTR_ATTRIBUTE, q_attrib.getAttribute());
		values.put(ATTR_VALUES, q_attrib.getValue());
		values.put(ATTR_LANGUAGE, q_attrib.getLanguage());
		db.insertWithOnConflict(TABLE_ATTRIBUTES, null, values,
				SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * Adds the question's main SGQ key, such as 111X5X42, to the SGQ table. getOther() is
	 * dereferenced, so it must not be null. When it equals Y in any case, a second key
	 * 111X5X42other is added for the free-text other field.
	 */
	public void InsertSGQ(Question_Bean q_bean) {

		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(Q_Id, q_bean.getQid());
		values.put(GID, q_bean.getGid());
		values.put(SGQ, q_bean.getSid() + "X" + q_bean.getGid() + "X"
				+ q_bean.getQid());
		values.put(TITTLE, q_bean.getTitle());
		values.put(PARENT_QID, q_bean.getParent_qid());
		values.put(TYPE, q_bean.getType());
		values.put(SCALE_ID, q_bean.getScale_id());

		db.insertWithOnConflict(TABLE_SGQ, null, values,
				SQLiteDatabase.CONFLICT_REPLACE);

		// extra SGQ with "other" suffix for the question's other field
		if (q_bean.getOther().equalsIgnoreCase("Y")) {
			// A fresh ContentValues is built so the other key carries the same fields but its own
			// SGQ value.
			values = new ContentValues();
			values.put(Q_Id, q_bean.getQid());
			values.put(GID, q_bean.getGid());
			values.put(SGQ, q_bean.getSid() + "X" + q_bean.getGid() + "X"
					+ q_bean.getQid() + "other");
			values.put(TITTLE, q_bean.getTitle());
			values.put(PARENT_QID, q_bean.getParent_qid());

			values.put(TYPE, q_bean.getType());
			values.put(SCALE_ID, q_bean.getScale_id());

			db.insertWithOnConflict(TABLE_SGQ, null, values,
					SQLiteDatabase.CONFLICT_REPLACE);
		}
	}

	/**
	 * The map keys are complete SGQ strings chosen by the caller. Each bean is written under its
	 * key to both the live and the main SGQ table in one transaction.
	 */
	public void Insert_Grid_SGQ_Map(HashMap<String, SubQuestionsBean> map) {

		SQLiteDatabase db = this.getWritableDatabase();
		db.beginTransaction();
		ContentValues values = null;
		try {

			for (Map.Entry<String, SubQuestionsBean> entry : map.entrySet()) {
				String SgQ = entry.getKey();
				SubQuestionsBean subbean = entry.getValue();

				values = new ContentValues();
				values.put(Q_Id, subbean.getQid());
				values.put(GID, subbean.getGid());
				values.put(TYPE, subbean.getType());
				values.put(TITTLE, subbean.getTitle());
				values.put(PARENT_QID, subbean.getParent_qid());
				values.put(SGQ, SgQ);
				values.put(SCALE_ID, subbean.getScale_id());
				Log.e("InsertSGQLive Grid", SgQ);
				db.insertWithOnConflict(TABLE_SGQ_LIVE, null, values,
						SQLiteDatabase.CONFLICT_REPLACE);
				db.insertWithOnConflict(TABLE_SGQ, null, values,
						SQLiteDatabase.CONFLICT_REPLACE);

			}

			db.setTransactionSuccessful();
		} catch (Exception ex) {
			Log.e("Grid_SGQ_Map excp", " " + ex.getMessage());

		} finally {
			db.endTransaction();
		}

	}

	/**
	 * Adds the main SGQ key, and the other key when other is Y, to the live SGQ table. Types M, Q,
	 * F and K are skipped here, so their live keys must come from InsertSGQ_List or
	 * Insert_Grid_SGQ_Map. getType() and getOther() must not be null.
	 */
	public void InsertSGQ_Live(Question_Bean q_bean) {

		// This is to insert all respective single response sgqs.

		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = null;
		if (!(q_bean.getType().equalsIgnoreCase("M")
				|| q_bean.getType().equalsIgnoreCase("Q")
				|| q_bean.getType().equalsIgnoreCase("F") || q_bean.getType()
				.equalsIgnoreCase("K"))) {

			values = new ContentValues();
			values.put(Q_Id, q_bean.getQid());
			values.put(GID, q_bean.getGid());
			values.put(SGQ, q_bean.getSid() + "X" + q_bean.getGid() + "X"
					+ q_bean.getQid());
			values.put(TITTLE, q_bean.getTitle());

			values.put(TYPE, q_bean.getType());
			values.put(SCALE_ID, q_bean.getScale_id());
			values.put(PARENT_QID, q_bean.getParent_qid());
			db.insertWithOnConflict(TABLE_SGQ_LIVE, null, values,
					SQLiteDatabase.CONFLICT_REPLACE);

			// extra SGQ with "other" suffix for the question's other field
			if (q_bean.getOther().equalsIgnoreCase("Y")) {
				values = new ContentValues();
				values.put(Q_Id, q_bean.getQid());
				values.put(GID, q_bean.getGid());
				values.put(SGQ, q_bean.getSid() + "X" + q_bean.getGid() + "X"
						+ q_bean.getQid() + "other");
				values.put(TITTLE, q_bean.getTitle());

				values.put(PARENT_QID, q_bean.getParent_qid());

				values.put(TYPE, q_bean.getType());
				values.put(SCALE_ID, q_bean.getScale_id());

				db.insertWithOnConflict(TABLE_SGQ_LIVE, null, values,
						SQLiteDatabase.CONFLICT_REPLACE);
			}

		}
	}

	/**
	 * Adds each sub-question to both SGQ tables in one transaction, under two key forms. The live
	 * table gets sid X gid X parent_qid followed by the title, and the main table puts an
	 * underscore before the title. For sid 111, gid 5, parent 42 and title SQ001 that is
	 * 111X5X42SQ001 live and 111X5X42_SQ001 main.
	 */
	public void InsertSGQ_List(ArrayList<SubQuestionsBean> subbean_list) {

		SQLiteDatabase db = this.getWritableDatabase();
		db.beginTransaction();
		ContentValues values = null;
		try {

			for (SubQuestionsBean subbean : subbean_list) {

				values = new ContentValues();
				values.put(Q_Id, subbean.getQid());
				values.put(GID, subbean.getGid());
				values.put(TYPE, subbean.getType());
				values.put(TITTLE, subbean.getTitle());
				values.put(PARENT_QID, subbean.getParent_qid());
				values.put(
						SGQ,
						subbean.getSid() + "X" + subbean.getGid() + "X"
								+ subbean.getParent_qid() + subbean.getTitle());
				values.put(SCALE_ID, subbean.getScale_id());

				db.insertWithOnConflict(TABLE_SGQ_LIVE, null, values,
						SQLiteDatabase.CONFLICT_REPLACE);

				// Reuses the same ContentValues and changes only the SGQ key, so both rows share
				// every other field.
				values.put(
						SGQ,
						subbean.getSid() + "X" + subbean.getGid() + "X"
								+ subbean.getParent_qid() + "_"
								+ subbean.getTitle());
				db.insertWithOnConflict(TABLE_SGQ, null, values,
						SQLiteDatabase.CONFLICT_REPLACE);

			}

			db.setTransactionSuccessful();
		} catch (Exception ex) {
			Log.e("Grid_SGQ_Map excp", " " + ex.getMessage());

		} finally {
			db.endTransaction();
		}

	}
	
	/**
	 * Stores one condition; an existing cid is replaced.
	 */
	public void InsertConditions(ConditionsBean c_bean) {

		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(COND_CID, c_bean.getCid());
		values.put(COND_QID, c_bean.getQid());
		values.put(COND_CQID, c_bean.getCqid());
		values.put(COND_CFIELDNAME, c_bean.getCfieldname());
		values.put(COND_METHOD, c_bean.getMethod());
		values.put(COND_VALUE, c_bean.getValue());
		values.put(COND_SCENARIO, c_bean.getScenario());
		db.insertWithOnConflict(TABLE_CONDITIONS, null, values,
				SQLiteDatabase.CONFLICT_REPLACE);

	}

	/**
	 * Adds the respondent's metadata row. resp_id is the primary key, so a duplicate is rejected;
	 * db.insert reports that as -1, which is not passed back to the caller.
	 */
	public void InsertRespondent(Respondents_bean r_bean) {

		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();

		values.put(RESP_ID, r_bean.getResp_id());
		values.put(KEY_SID, r_bean.getS_id());
		values.put(SURVEY_NAME, r_bean.getS_name());
		values.put(RESPO_NAME, r_bean.getResp_name());
		values.put(START_TIME, r_bean.getStart_time());
		values.put(LAST_UPDATE, r_bean.getLast_update());
		values.put(LAST_QUEST, r_bean.getLast_quest());
		values.put(STATUS, r_bean.getStatus());
		values.put(LANGUAGE, r_bean.getLanguage());
		values.put(OTP, r_bean.getOtp());

		try {
			db.insert(TABLE_Resp, null, values);
		} catch (Exception ex) {
			
		}

	}

	/**
	 * Returns false for a null project and true only when insert returns a positive row id. A
	 * failure during insert is logged and also gives false.
	 */
	public boolean InsertProject(Project_bean project)	{
		
		if(project == null)
			return false;
		
		SQLiteDatabase db = this.getWritableDatabase();
		boolean proj = false;
		try {
			
			ContentValues values = new ContentValues();		
			values.put(project_id, project.getProject_id());
			values.put(project_name, project.getProject_name());
			values.put(project_sid, project.getProject_sid());
			values.put(project_type, project.getProject_type());
			values.put(project_branch_office, project.getProject_branch_office());
			values.put(project_centre, project.getProject_centre());
			values.put(project_status, project.getProject_status());
			values.put(project_manager, project.getProject_manager());
			values.put(project_latitude, project.getProject_latitude());
			values.put(project_longitude, project.getProject_longitude());
			values.put(project_radius, project.getProject_radius());
			
			if(db.insert(TABLE_PMS_PROJECTS, null, values)>0)
				proj=true; 
		
		} catch (Exception ex) {
			proj=false; 
			Log.e("InsertProject excpt", " "+ex.getMessage());
		}	
		return proj;
	}
	
	/**
	 * Returns the languages stored for one survey, or an empty list if none or if the query fails.
	 */
	public ArrayList<String> getLanguages(String _SID) {
		ArrayList<String> langs = new ArrayList<String>();
		
		String query = "SELECT language FROM " + TABLE_LANGUAGES + " where "
				+ KEY_SID + "=?";

		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = null;
		try {

			cursor = db.rawQuery(query, new String[] { _SID });
			if (cursor.moveToFirst()) {
				do {

					String lang = cursor.getString(0);
					langs.add(lang);

				} while (cursor.moveToNext());
			}

		} catch (Exception e) {
			Log.e("Excpt GetLangs : ", e.getMessage());
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return langs;
	}
	
	/**
	 * Loads all groups keyed by group_order, so two groups with the same order keep only the later
	 * one. The map is copied through a TreeMap and back so it iterates in ascending order; orders
	 * 3, 1, 2 come out 1, 2, 3. If a number fails to parse, the catch returns the rows read so
	 * far, not yet sorted.
	 */
	public HashMap<Integer, GroupBean> GetAllGroups() {
		HashMap<Integer, GroupBean> GroupMap = new LinkedHashMap<Integer, GroupBean>();

		// Select All Query
		String selectQuery = "SELECT  * FROM " + TABLE_GROUPS;

		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = null;
		try {

			cursor = db.rawQuery(selectQuery, null);
			// looping through all rows and adding to list

			if (cursor.moveToFirst()) {
				do {
					GroupBean bean = new GroupBean();
					// Positional reads follow the CREATE order: 1 gid, 2 sid, 3 name, 4 order, 5
					// description, 6 language, 7 randomization group, 8 relevance.
					bean.setGid(Integer.parseInt(cursor.getString(1)));
					bean.setSid(Integer.parseInt(cursor.getString(2)));
					bean.setGroup_name(cursor.getString(3));
					int key = Integer.parseInt(cursor.getString(4));
					bean.setGroup_order(key);
					bean.setDescription(cursor.getString(5));
					bean.setLanguage(cursor.getString(6));
					bean.setRandomization_group(cursor.getString(7));
					bean.setGrelevance(cursor.getString(8));
					GroupMap.put(key, bean);
				} while (cursor.moveToNext());
			}

			// order groups by group_order
			Map<Integer, GroupBean> treeMap = new TreeMap<Integer, GroupBean>(
					GroupMap);
			// The LinkedHashMap keeps insertion order, so refilling it from the sorted TreeMap
			// keeps the ascending group order for callers.
			GroupMap.clear();
			GroupMap.putAll(treeMap);
		} catch (Exception e) {
			Log.e("Exception : ", e.getMessage());
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return GroupMap;
	}
	
	
	
	
	/**
	 * Returns all rows of the current questions table keyed by qid in cursor order. A question
	 * stored in several languages keeps only the last row read, and a parse failure returns what
	 * was read before it.
	 */
	public Map<Integer, Question_Bean> GetAllQuestions() {
		Map<Integer, Question_Bean> questMap = new LinkedHashMap<Integer, Question_Bean>();

		// Select All Query
		String selectQuery = "SELECT  * FROM " + TABLE_QUESTIONS;

		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = null;
		try {

			cursor = db.rawQuery(selectQuery, null);
			// looping through all rows and adding to list

			if (cursor.moveToFirst()) {
				do {
					Question_Bean bean = new Question_Bean();
					int key = Integer.parseInt(cursor.getString(1));
					bean.setQid(key);
					bean.setParent_qid(Integer.parseInt(cursor.getString(2)));
					bean.setSid(Integer.parseInt(cursor.getString(3)));
					bean.setGid(Integer.parseInt(cursor.getString(4)));
					bean.setType(cursor.getString(5));
					bean.setTitle(cursor.getString(6));
					bean.setQuestion(cursor.getString(7));
					bean.setPreg(cursor.getString(8));
					bean.setHelp(cursor.getString(9));
					bean.setOther(cursor.getString(10));
					bean.setMandatory(cursor.getString(11));
					bean.setQuestion_order(cursor.getString(12));
					bean.setLanguage(cursor.getString(13));
					bean.setScale_id(cursor.getString(14));
					bean.setSame_default(cursor.getString(15));
					bean.setRelevance(cursor.getString(16));
					questMap.put(key, bean);

				} while (cursor.moveToNext());
			}

		} catch (Exception e) {
			Log.e("Exception : ", e.getMessage());
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return questMap;
	}
	
	/**
	 * Returns the layout CreaterespondentTable expects: [id, key1, TEXT, key2, TEXT, ...], each
	 * distinct SGQ key followed by its column type. It reads the sgq table named by the current
	 * static suffix.
	 */
	private ArrayList<String> getSGQ(String _SID) {

		// Select All Query
		ArrayList<String> sgq = new ArrayList<String>();
		sgq.add(KEY_ID);
		String selectQuery = "SELECT  "+SGQ+" FROM " + TABLE_SGQ;

		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = null;
		try {

			cursor = db.rawQuery(selectQuery, null);
			// looping through all rows and adding to list

			if (cursor.moveToFirst()) {
				do {

					String clmn = cursor.getString(0);
					// Keeps the list free of repeats so the generated CREATE TABLE has no
					// duplicate column.
					if (!sgq.contains(clmn)) {
						sgq.add(clmn);
						sgq.add("TEXT");
					}

				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			Log.e("Exception : ", e.getMessage());
		} finally {
			if (cursor != null)
				cursor.close();

		}

		return sgq;
	}
	/**
	 * Builds the same [id, key, TEXT, ...] layout as getSGQ, but reads the key, type, gid and
	 * parent qid of each row by column name.
	 */
	private ArrayList<String> getOtherSGQ(String _SID,
			ArrayList<String> db_columns) {

		// Select All Query
		ArrayList<String> sgq = new ArrayList<String>();
		sgq.add(KEY_ID);

		String selectQuery = "SELECT  * FROM " + TABLE_SGQ;

		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = null;
		try {

			cursor = db.rawQuery(selectQuery, null);
			// looping through all rows and adding to list

			if (cursor.moveToFirst()) {
				do {

					String clmn = cursor.getString(cursor
							.getColumnIndex(SGQ));
					String type = cursor
							.getString(cursor.getColumnIndex(TYPE));
					String gid = cursor.getString(cursor.getColumnIndex(GID));
					String p_qid = cursor.getString(cursor
							.getColumnIndex(PARENT_QID));
					String pre_sgq = "";

					if (!sgq.contains(clmn)) {

						pre_sgq = _SID + "X" + gid + "X" + p_qid;

						for (String sgq1 : db_columns) {
							if (sgq1.startsWith(pre_sgq)) {

							}
						}
						sgq.add(clmn);
						sgq.add("TEXT");
					}

				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			Log.e("Exception : ", e.getMessage());
		} finally {
			if (cursor != null)
				cursor.close();

		}

		return sgq;
	}
	/**
	 * Returns every SGQ key whose parent_qid equals _QID, each already wrapped in double quotes.
	 * getAnswerByQid joins them into a select list. A null db falls back to the helper's writable
	 * database.
	 */
	public ArrayList<String> getSGQsLiveByQid(SQLiteDatabase db, String _SID,
			String _QID) {

		ArrayList<String> sgq = new ArrayList<String>();
		if (db == null)
			db = this.getWritableDatabase();
		Cursor cursor = null;

		// reads from the survey's sgq table, not sgq_live
		String sgq_table = "sgq_" + _SID;

		String selectQuery = "SELECT "+SGQ+" FROM " + sgq_table + " where "
				+ PARENT_QID + "=?" ;

		try {

			cursor = db.rawQuery(selectQuery, new String[] { _QID });

			if (cursor.moveToFirst()) {
				do {
					// Quotes are added here so callers can join the keys into SQL without further
					// quoting.
					sgq.add("\"" + cursor.getString(0) + "\"");
				} while (cursor.moveToNext());
			}

		} catch (Exception e) {
			Log.e("Exception : ", e.getMessage());
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return sgq;
	}
	/**
	 * Returns the SGQ of the last row whose qid matches, or an empty string if none matches or the
	 * query fails.
	 */
	public String getSGQById(String qid) {
		String sgq = "";
		String selectQuery = "SELECT * FROM " + TABLE_SGQ + " where "
				+ Q_Id + "=?";

		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = null;
		try {

			cursor = db.rawQuery(selectQuery, new String[] { qid });
			// looping through all rows and adding to list
			if (cursor.moveToFirst()) {
				do {
					sgq = cursor.getString(cursor.getColumnIndex(SGQ));

				} while (cursor.moveToNext());
			}

		} catch (Exception e) {
			Log.e("Exception getSGQById: ", e.getMessage());
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return sgq;
	}
	/**
	 * Builds the key as sid X gid X qid from the questions table, using the last row with that
	 * title; when a question exists in several languages they share these ids. It returns an empty
	 * string when no title matches.
	 */
	public String getSGQByTittle(String tittle) {
		String sgq = "";
		String selectQuery = "SELECT sid,gid,qid FROM " + TABLE_QUESTIONS
				+ " where " + TITTLE + "=?";

		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = null;
		try {

			cursor = db.rawQuery(selectQuery, new String[] { tittle });
			// looping through all rows and adding to list
			if (cursor.moveToFirst()) {
				do {
					sgq = cursor.getString(0) + "X" + cursor.getString(1) + "X"
							+ cursor.getString(2);
				} while (cursor.moveToNext());
			}

		} catch (Exception e) {
			Log.e("Exception : ", e.getMessage());
		} finally {
			if (cursor != null)
				cursor.close();

		}

		return sgq;
	}
	
	/**
	 * Returns every attribute row for a question id, read by position. An empty list means no
	 * attributes.
	 */
	public ArrayList<Quest_attributes> GetAllAttributes(String key) {

		// Select All Query
		String selectQuery = "SELECT  * FROM " + TABLE_ATTRIBUTES
				+ " where " + ATTR_QID + "=?";
		ArrayList<Quest_attributes> list = new ArrayList<Quest_attributes>();

		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, new String[] { key });

		// looping through all rows and adding to list

		if (cursor.moveToFirst()) {
			do {
				Quest_attributes bean = new Quest_attributes();

				bean.setQid(cursor.getString(1));
				bean.setAttribute(cursor.getString(2));
				bean.setValue(cursor.getString(3));
				bean.setLanguage(cursor.getString(4));
				list.add(bean);

			} while (cursor.moveToNext());
		}

		cursor.close();
		return list;
	}
	/**
	 * status 1 limits the rows to completed respondents with status COM; any other value returns
	 * every respondent of every survey.
	 */
	public ArrayList<Respondents_bean> GetAllRespondents(int status) {

		ArrayList<Respondents_bean> list = new ArrayList<Respondents_bean>();
		String selectQuery = "SELECT * FROM " + TABLE_Resp;
		if (status == 1) {
			selectQuery = "SELECT * FROM " + TABLE_Resp + " where " + STATUS
					+ " = 'COM'";
		}

		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = null;
		try {

			cursor = db.rawQuery(selectQuery, null);
			// looping through all rows and adding to list
			if (cursor.moveToFirst()) {
				do {
					Respondents_bean bean = new Respondents_bean();

					// Positions 1 to 9 follow the respondents CREATE order; otp is looked up by
					// name since it is the last column.
					bean.setResp_id(cursor.getString(1));
					bean.setS_id(cursor.getString(2));
					bean.setS_name(cursor.getString(3));
					bean.setResp_name(cursor.getString(4));
					bean.setStart_time(cursor.getLong(5));
					bean.setLast_update(cursor.getLong(6));
					bean.setLast_quest(cursor.getString(7));
					bean.setStatus(cursor.getString(8));
					bean.setLanguage(cursor.getString(9));
					bean.setOtp(cursor.getString(cursor.getColumnIndex(OTP)));

					list.add(bean);

				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			Log.e("GetAllRespondents EXCP", "" + e.getMessage());
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return list;
	}
	/**
	 * Returns one survey's respondents. Passing exactly "COM" adds the completed filter, any other
	 * value returns them all, and status must not be null.
	 */
	public ArrayList<Respondents_bean> GetAllRespondents(String _sid, String status) {

		ArrayList<Respondents_bean> list = new ArrayList<Respondents_bean>();
		String selectQuery = "SELECT * FROM " + TABLE_Resp + " where "
				+ KEY_SID + " = ?";
		if (status.equals("COM")) {
			selectQuery = "SELECT * FROM " + TABLE_Resp + " where " + KEY_SID
					+ " = ?" + " and " + STATUS + " = 'COM'";
		}

		Log.e("selectQuery", selectQuery);

		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = null;
		try {

			cursor = db.rawQuery(selectQuery, new String[] { _sid });
			// looping through all rows and adding to list
			if (cursor.moveToFirst()) {
				do {
					Respondents_bean bean = new Respondents_bean();

					bean.setResp_id(cursor.getString(1));
					bean.setS_id(cursor.getString(2));
					bean.setS_name(cursor.getString(3));
					bean.setResp_name(cursor.getString(4));
					bean.setStart_time(cursor.getLong(5));
					bean.setLast_update(cursor.getLong(6));
					bean.setLast_quest(cursor.getString(7));
					bean.setStatus(cursor.getString(8));
					bean.setLanguage(cursor.getString(9));
					bean.setOtp(cursor.getString(cursor
							.getColumnIndex(OTP)));
					

					list.add(bean);

				} while (cursor.moveToNext());

			}
		} catch (Exception e) {
			Log.e("GetAllRespondents EXCP", "" + e.getMessage());
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return list;
	}
	/**
	 * Returns the respondent matching both ids, or null if none is found or the read fails.
	 */
	public Respondents_bean GetRespondent(String _sid, String resp_id) {

		Respondents_bean bean = null;
		String selectQuery = "SELECT * FROM " + TABLE_Resp + " where "
				+ KEY_SID + " = ?" + " and " + RESP_ID
				+ " = ?";

		Log.e("selectQuery", selectQuery);

		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = null;
		try {

			cursor = db.rawQuery(selectQuery, new String[] { _sid, resp_id });
			// looping through all rows and adding to list
			if (cursor.moveToFirst()) {
				do {
					bean = new Respondents_bean();

					bean.setResp_id(cursor.getString(1));
					bean.setS_id(cursor.getString(2));
					bean.setS_name(cursor.getString(3));
					bean.setResp_name(cursor.getString(4));
					bean.setStart_time(cursor.getLong(5));
					bean.setLast_update(cursor.getLong(6));
					bean.setLast_quest(cursor.getString(7));
					bean.setStatus(cursor.getString(8));
					bean.setLanguage(cursor.getString(9));
					bean.setOtp(cursor.getString(cursor.getColumnIndex(OTP)));

				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			Log.e("GetAllRespondents EXCP", "" + e.getMessage());
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return bean;
	}

	/**
	 * Fills only sid, language, start date, expiry and allowprev of each bean; other settings stay
	 * at the bean's defaults.
	 */
	public ArrayList<SurveyBean> GetAllSurveys() {
		ArrayList<SurveyBean> list = new ArrayList<SurveyBean>();
		String selectQuery = "SELECT * FROM " + TABLE_SURVEYS;

		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);

		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				SurveyBean bean = new SurveyBean();
				bean.setSid(cursor.getInt(cursor.getColumnIndex(SUR_ID)));
				bean.setLanguage(cursor.getString(cursor
						.getColumnIndex(S_LANGUAGE)));
				bean.setStartdate(cursor.getString(cursor
						.getColumnIndex(STARTDATE)));
				bean.setExpires(cursor.getString(cursor.getColumnIndex(EXPIRE)));
				bean.setAllowprev(cursor.getString(cursor
						.getColumnIndex(ALLOWPREV)));

				list.add(bean);

			} while (cursor.moveToNext());
		}
		cursor.close();

		return list;
	}
	
	/**
	 * Collects the sid of every stored survey. A failed query gives an empty or partial list
	 * instead of an exception.
	 */
	public ArrayList<String> get_stored_surveys() {

		ArrayList<String> list = new ArrayList<String>();
		String query = "select * from " + TABLE_SURVEYS;

		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor;
		try {
			cursor = db.rawQuery(query, null);

			if (cursor.moveToFirst()) {
				do {
					String sid = cursor.getString(cursor
							.getColumnIndex(KEY_SID));
					list.add(sid);
				} while (cursor.moveToNext());
			}
		}catch (Exception ex) {
			Log.e("get_stored_ EXCP", "" + ex.getMessage());
		}			
		return list;
	}

	/**
	 * Returns one group's questions in one language, sorted by question_order parsed as an
	 * integer. Orders "10" and "2" come out 2 then 10, where text order would put 10 first. A
	 * non-numeric order or id makes the parse throw out of this method.
	 */
	public ArrayList<Question_Bean> GetQuestionsOfGroup(int group_id,
														String lang) {

		ArrayList<Question_Bean> questlist = new ArrayList<Question_Bean>();
		// Select All Query
		String selectQuery = "SELECT  * FROM " + TABLE_QUESTIONS + " where "
				+ GID + "=?" + " and " + LANGUAGE + "=?";

		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(selectQuery,
				new String[] { String.valueOf(group_id), lang });

		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				Question_Bean bean = new Question_Bean();
				int key = Integer.parseInt(cursor.getString(1));
				bean.setQid(key);
				bean.setParent_qid(Integer.parseInt(cursor.getString(2)));
				bean.setSid(Integer.parseInt(cursor.getString(3)));
				bean.setGid(Integer.parseInt(cursor.getString(4)));
				bean.setType(cursor.getString(5));
				bean.setTitle(cursor.getString(6));
				bean.setQuestion(cursor.getString(7));
				bean.setPreg(cursor.getString(8));
				bean.setHelp(cursor.getString(9));
				bean.setOther(cursor.getString(10));
				bean.setMandatory(cursor.getString(11));
				bean.setQuestion_order(cursor.getString(12));
				bean.setLanguage(cursor.getString(13));
				bean.setScale_id(cursor.getString(14));
				bean.setSame_default(cursor.getString(15));
				bean.setRelevance(cursor.getString(16));
				questlist.add(bean);

			} while (cursor.moveToNext());
		}
		cursor.close();
		// sort on question order
		Collections.sort(questlist, new Comparator<Object>() {
			public int compare(Object o1, Object o2) {
				Question_Bean p1 = (Question_Bean) o1;
				Question_Bean p2 = (Question_Bean) o2;
				return (Integer.parseInt(p1.getQuestion_order()) - Integer
						.parseInt(p2.getQuestion_order()));
			}
		});
		return questlist;
	}

	/**
	 * Returns a question's sub-questions in one language, sorted by numeric question_order in the
	 * same way as GetQuestionsOfGroup.
	 */
	public ArrayList<SubQuestionsBean> GetSubQuestions(int quest_id, String lang) {

		ArrayList<SubQuestionsBean> questlist = new ArrayList<SubQuestionsBean>();
		String selectQuery = "SELECT  * FROM " + TABLE_SUBQUESTIONS
				+ " where " + PARENT_QID + "=?" + " " + "and "
				+ LANGUAGE + "=?";

		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(selectQuery,
				new String[] { String.valueOf(quest_id), lang });

		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				SubQuestionsBean bean = new SubQuestionsBean();
				int key = Integer.parseInt(cursor.getString(1));
				bean.setQid(key);
				bean.setParent_qid(Integer.parseInt(cursor.getString(2)));
				bean.setSid(Integer.parseInt(cursor.getString(3)));
				bean.setGid(Integer.parseInt(cursor.getString(4)));
				bean.setType(cursor.getString(5));
				bean.setTitle(cursor.getString(6));
				bean.setQuestion(cursor.getString(7));
				bean.setPreg(cursor.getString(8));
				bean.setHelp(cursor.getString(9));
				bean.setOther(cursor.getString(10));
				bean.setMandatory(cursor.getString(11));
				bean.setQuestion_order(cursor.getString(12));
				bean.setLanguage(cursor.getString(13));
				bean.setScale_id(cursor.getString(14));
				bean.setSame_default(cursor.getString(15));
				bean.setRelevance(cursor.getString(16));
				questlist.add(bean);

			} while (cursor.moveToNext());
		}
		cursor.close();

		Collections.sort(questlist, new Comparator<Object>() {
			public int compare(Object o1, Object o2) {
				SubQuestionsBean p1 = (SubQuestionsBean) o1;
				SubQuestionsBean p2 = (SubQuestionsBean) o2;
				return (Integer.parseInt(p1.getQuestion_order()) - ((Integer
						.parseInt(p2.getQuestion_order()))));// ascending
			}
		});

		return questlist;
	}
	/**
	 * Returns the last question row with this title, or null when no row matches. Exceptions from
	 * the query or parsing are not caught here.
	 */
	public Question_Bean GetQuestionByTittle(String tittle) {

		Question_Bean bean = null;
		String selectQuery = "SELECT  * FROM " + TABLE_QUESTIONS + " where "
				+ TITTLE + "=?";

		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, new String[] { tittle });

		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				bean = new Question_Bean();
				int key = Integer.parseInt(cursor.getString(1));
				bean.setQid(key);
				bean.setParent_qid(Integer.parseInt(cursor.getString(2)));
				bean.setSid(Integer.parseInt(cursor.getString(3)));
				bean.setGid(Integer.parseInt(cursor.getString(4)));
				bean.setType(cursor.getString(5));
				bean.setTitle(cursor.getString(6));
				bean.setQuestion(cursor.getString(7));
				bean.setPreg(cursor.getString(8));
				bean.setHelp(cursor.getString(9));
				bean.setOther(cursor.getString(10));
				bean.setMandatory(cursor.getString(11));
				bean.setQuestion_order(cursor.getString(12));
				bean.setLanguage(cursor.getString(13));
				bean.setScale_id(cursor.getString(14));
				bean.setSame_default(cursor.getString(15));
				bean.setRelevance(cursor.getString(16));

			} while (cursor.moveToNext());
		}
		cursor.close();

		Log.e("bean ", " " + tittle);

		return bean;
	}
	/**
	 * Maps a questions row into a GlobalAnswer_Bean, which getAnswerByQid then fills with the
	 * answer. It returns null when the qid is absent. If parsing fails midway, the bean built for
	 * that row is returned with only the fields set before the failure.
	 */
	public GlobalAnswer_Bean GetQuestionById(String id) {

		GlobalAnswer_Bean bean = null;
		String selectQuery = "SELECT  * FROM " + TABLE_QUESTIONS + " where "
				+ Q_Id + "=?";

		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = null;
		try {

			cursor = db.rawQuery(selectQuery, new String[] { id });
			// looping through all rows and adding to list
			if (cursor.moveToFirst()) {
				do {
					bean = new GlobalAnswer_Bean();
					int key = Integer.parseInt(cursor.getString(1));
					bean.setQid(key);
					bean.setParent_qid(Integer.parseInt(cursor.getString(2)));
					bean.setSid(Integer.parseInt(cursor.getString(3)));
					bean.setGid(Integer.parseInt(cursor.getString(4)));
					bean.setType(cursor.getString(5));
					bean.setTitle(cursor.getString(6));
					bean.setQuestion(cursor.getString(7));
					bean.setPreg(cursor.getString(8));
					bean.setHelp(cursor.getString(9));
					bean.setOther(cursor.getString(10));
					bean.setMandatory(cursor.getString(11));
					bean.setQuestion_order(cursor.getString(12));
					bean.setLanguage(cursor.getString(13));
					bean.setScale_id(cursor.getString(14));
					bean.setSame_default(cursor.getString(15));
					bean.setRelevance(cursor.getString(16));

				} while (cursor.moveToNext());
			}

		} catch (Exception e) {
			Log.e("Exception ById: ", e.getMessage());
		} finally {
			if (cursor != null)
				cursor.close();

		}
		return bean;
	}
	/**
	 * Returns a question's options in one language sorted ascending by integer sortorder. A
	 * non-numeric sortorder makes the parse throw out of this method.
	 */
	public ArrayList<AnswersBean> GetAnswerOptions(int quest_id, String lang) {

		ArrayList<AnswersBean> anslist = new ArrayList<AnswersBean>();
		String selectQuery = "SELECT  * FROM " + TABLE_ANSWER_OPTIONS
				+ " where " + Ans_qid + "=?" + " " + "and "
				+ LANGUAGE + "=?";

		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(selectQuery,
				new String[] { String.valueOf(quest_id), lang });

		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				AnswersBean bean = new AnswersBean();
				int key = Integer.parseInt(cursor.getString(1));
				bean.setQid(key);
				bean.setCode(cursor.getString(2));
				bean.setAnswer(cursor.getString(3));
				bean.setSortorder(Integer.parseInt(cursor.getString(4)));
				bean.setAssessment_value(cursor.getString(5));
				bean.setLanguage(cursor.getString(6));
				bean.setScale_id(cursor.getString(7));

				anslist.add(bean);

			} while (cursor.moveToNext());
		}
		cursor.close();
		// sort on sort order
		Collections.sort(anslist, new Comparator<Object>() {
			public int compare(Object o1, Object o2) {
				AnswersBean p1 = (AnswersBean) o1;
				AnswersBean p2 = (AnswersBean) o2;
				return p1.getSortorder() - p2.getSortorder();// ascending
			}
		});

		return anslist;
	}
	/**
	 * The question id is placed into the SQL as a number, so it matches the text qid column
	 * through SQLite's type conversion.
	 */
	public Quest_attributes GetAttributes(int quest_id) {

		// Select All Query
		String selectQuery = "SELECT  * FROM " + TABLE_ATTRIBUTES
				+ " where " + ATTR_QID + "=" + quest_id;
		Quest_attributes bean = null;

		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);

		// looping through all rows, the last one is kept

		if (cursor.moveToFirst()) {
			do {
				bean = new Quest_attributes();

				bean.setQid(cursor.getString(1));
				bean.setAttribute(cursor.getString(2));
				bean.setValue(cursor.getString(3));
				bean.setLanguage(cursor.getString(4));

			} while (cursor.moveToNext());
		}
		cursor.close();
		return bean;
	}
	
	/**
	 * Returns a question's conditions sorted ascending by cid. The id is compared as a quoted text
	 * literal against the text qid column.
	 */
	public ArrayList<ConditionsBean> GetConditions(int quest_id) {

		ArrayList<ConditionsBean> anslist = new ArrayList<ConditionsBean>();
		String selectQuery = "SELECT  * FROM " + TABLE_CONDITIONS + " where "
				+ COND_QID + "='" + quest_id + "'";

		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);

		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				ConditionsBean bean = new ConditionsBean();
				int key = Integer.parseInt(cursor.getString(1));
				bean.setCid(key);
				bean.setQid(Integer.parseInt(cursor.getString(2)));
				bean.setCqid(Integer.parseInt(cursor.getString(3)));
				bean.setCfieldname(cursor.getString(4));
				bean.setMethod(cursor.getString(5));
				bean.setValue(cursor.getString(6));
				bean.setScenario(cursor.getString(7));
				anslist.add(bean);

			} while (cursor.moveToNext());
		}
		cursor.close();
		Collections.sort(anslist, new Comparator<Object>() {
			public int compare(Object o1, Object o2) {
				ConditionsBean p1 = (ConditionsBean) o1;
				ConditionsBean p2 = (ConditionsBean) o2;
				return p1.getCid() - p2.getCid();// ascending
			}
		});
		return anslist;
	}
	/**
	 * Returns the local path stored for a survey's remote image, or an empty string when none is
	 * stored.
	 */
	public String getImage(String sid, String web_path) {

		String local_path = "";
		String selectQuery = "SELECT "+LOCAL_IMAGE+" FROM " + TABLE_IMAGES
				+ " where " + KEY_SID + "=?" + " and "
				+ WEB_IMAGE + "=?";

		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = null;
		try {

			cursor = db.rawQuery(selectQuery, new String[] { sid, web_path });
			// looping through all rows and adding to list
			if (cursor.moveToFirst()) {
				do {
					local_path = cursor.getString(0);
				} while (cursor.moveToNext());
			}

		} catch (Exception e) {
			Log.e("Exception getImage: ", e.getMessage());
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return local_path;

	}
	/**
	 * Lists the survey's remote image paths still marked 0, meaning not downloaded yet.
	 */
	public ArrayList<String> getImages(String sid) {
		ArrayList<String> list = new ArrayList<String>();

		String selectQuery = "SELECT "+WEB_IMAGE+" FROM " + TABLE_IMAGES
				+ " where " + KEY_SID + " =? and "+DOWNLOADED+" = 0 ";

		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = null;
		try {

			cursor = db.rawQuery(selectQuery, new String[] { sid });
			// looping through all rows and adding to list
			if (cursor.moveToFirst()) {
				do {
					String web_path =cursor.getString(0);
					list.add(web_path);
				} while (cursor.moveToNext());
			}

		} catch (Exception e) {
			Log.e("Exception getImage: ", e.getMessage());
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return list;
	}
	

	/**
	 * Lists every pending image across all surveys as objects with "path" and "sid" keys, so a
	 * single pass can download for all surveys.
	 */
	public ArrayList<JSONObject> getImages() {
		ArrayList<JSONObject> list = new ArrayList<JSONObject>();

		String selectQuery = "SELECT "+WEB_IMAGE +","+KEY_SID+" FROM " + TABLE_IMAGES
				+ " where "+DOWNLOADED+" = 0 ";

		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = null;
		try {

			cursor = db.rawQuery(selectQuery, null);
			// looping through all rows and adding to list
			if (cursor.moveToFirst()) {
				do {
					JSONObject obj = new JSONObject();
					
					obj.put("path", cursor.getString(0));
					obj.put("sid", cursor.getString(1));
					
					list.add(obj);
				} while (cursor.moveToNext());
			}

		} catch (Exception e) {
			Log.e("Exception getImage: ", e.getMessage());
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return list;
	}

	/**
	 * Returns the last project whose project_sid matches, or null when none does or the read
	 * fails.
	 */
	public Project_bean getProject(String sid){

		Project_bean project = null;

		SQLiteDatabase db = this.getWritableDatabase();
		String query = "select * from "+TABLE_PMS_PROJECTS+" where "+ project_sid+"=?";
		Log.e("getProject query"," "+ query);

		try{
			Cursor cursor = db.rawQuery(query, new String[] { sid });

			if(cursor.moveToFirst()){
				do{
					project = new Project_bean();
					project.setProject_id(cursor.getString(cursor.getColumnIndex(project_id)));
					project.setProject_name(cursor.getString(cursor.getColumnIndex(project_name)));
					project.setProject_sid(cursor.getString(cursor.getColumnIndex(project_sid)));
					project.setProject_type(cursor.getString(cursor.getColumnIndex(project_type)));
					project.setProject_branch_office(cursor.getString(cursor.getColumnIndex(project_branch_office)));
					project.setProject_centre(cursor.getString(cursor.getColumnIndex(project_centre)));
					project.setProject_status(cursor.getString(cursor.getColumnIndex(project_status)));
					project.setProject_manager(cursor.getString(cursor.getColumnIndex(project_manager)));
					project.setProject_latitude(cursor.getDouble(cursor.getColumnIndex(project_latitude)));
					project.setProject_longitude(cursor.getDouble(cursor.getColumnIndex(project_longitude)));
					project.setProject_radius(cursor.getInt(cursor.getColumnIndex(project_radius)));

				}while(cursor.moveToNext());

			}
		}catch(Exception e){
			Log.e("getProject excpt", " "+e.getMessage());
		}
		return project;
	}

	/**
	 * Returns every stored project; a failure gives the list built so far.
	 */
	public ArrayList<Project_bean> getAllProject()	{

		ArrayList<Project_bean> list = new ArrayList<Project_bean>();

		SQLiteDatabase db = this.getWritableDatabase();
		String query = "select * from "+TABLE_PMS_PROJECTS;

		try{

			Cursor cursor = db.rawQuery(query, null);

			if(cursor.moveToFirst()){
				do{
					Project_bean project = new Project_bean();
					project.setProject_id(cursor.getString(cursor.getColumnIndex(project_id)));
					project.setProject_name(cursor.getString(cursor.getColumnIndex(project_name)));
					project.setProject_sid(cursor.getString(cursor.getColumnIndex(project_sid)));
					project.setProject_type(cursor.getString(cursor.getColumnIndex(project_type)));
					project.setProject_branch_office(cursor.getString(cursor.getColumnIndex(project_branch_office)));
					project.setProject_centre(cursor.getString(cursor.getColumnIndex(project_centre)));
					project.setProject_status(cursor.getString(cursor.getColumnIndex(project_status)));
					project.setProject_manager(cursor.getString(cursor.getColumnIndex(project_manager)));
					project.setProject_latitude(cursor.getDouble(cursor.getColumnIndex(project_latitude)));
					project.setProject_longitude(cursor.getDouble(cursor.getColumnIndex(project_longitude)));
					project.setProject_radius(cursor.getInt(cursor.getColumnIndex(project_radius)));
					list.add(project);
				}while(cursor.moveToNext());
			}
		}catch(Exception e){
			Log.e("getProject excpt", " "+e.getMessage());
		}
		return list;
	}
	
	
	/**
	 * Loads the question by id and reads this respondent's answer for it from
	 * connect_answers_<sid>. qid must exist in the current questions table, otherwise the bean is
	 * null and the next line throws. Type M joins sub-answers into a comma list; any other type
	 * returns the single column value. A null answer becomes an empty string.
	 */
	public GlobalAnswer_Bean getAnswerByQid(String qid,String Resp_id) {

		GlobalAnswer_Bean ans_bean;
		String answer = "";
		Cursor cursor = null;

		ans_bean = GetQuestionById(qid);
		String table_name = TABLE_LIVE_ANSWER + "_" + ans_bean.getSid();
		SQLiteDatabase db = this.getReadableDatabase();
		String column = "\"" + ans_bean.getSid() + "X" + ans_bean.getGid() + "X"
				+ ans_bean.getQid() + "\"";

		// handeling multiple select ques
		if (ans_bean.getType().equals("M")) {

			// For multiple choice every sub-question column is selected. Any non-empty other
			// value, not only Y, also adds the quoted sid X gid X qid other column.
			ArrayList<String> temp_list = new ArrayList<String>();
			ArrayList<String> subSgqs = getSGQsLiveByQid(db, "" + ans_bean.getSid(),
					"" + ans_bean.getQid());

			if (ans_bean.getOther() != null && !ans_bean.getOther().equals(""))
				subSgqs.add("\"" + ans_bean.getSid() + "X" + ans_bean.getGid() + "X"
						+ ans_bean.getQid() + "other" + "\"");

			String sub_columns = TextUtils.join(",", subSgqs);
			String qry = "select " + sub_columns + " from " + table_name
					+ " where " + RESP_ID + "=?";
			Log.e("sub_columns qry", "  " + qry);
			try {

				cursor = db.rawQuery(qry, new String[] { Resp_id });

				if (cursor != null && cursor.moveToNext()) {
					for (int i = 0; i < subSgqs.size(); i++) {
						String value = cursor.getString(i);
						if (value != null && !value.trim().equals("")) {

							// A Y on an underscore column yields the code after the first
							// underscore, so "111X5X42_SQ001" holding Y gives SQ001.
							if (value.equalsIgnoreCase("Y")) {
								String clmn = subSgqs.get(i);

								if (clmn.contains("_")) {
									clmn = clmn.replaceAll("\"", "");
									String code = clmn.split("_")[1];
									temp_list.add(code);
								}

							} else {
								// Non-Y values are kept as text, and the other column is prefixed,
								// so other text abc becomes other_abc.
								String clmn = subSgqs.get(i);
								if (clmn.contains("other"))
									temp_list.add("other_" + value);
								else
									temp_list.add(value);

							}

						}
					}
				}
			} catch (Exception e) {
				Log.e("Exception ByQid: ", e.getMessage());
			} finally {
				if (cursor != null)
					cursor.close();
			}
			// Joins the collected codes with commas, for example SQ001,SQ003,other_abc; no match
			// gives an empty string.
			answer = TextUtils.join(",", temp_list);

		} else {

			String qry = "select " + column + " from " + table_name + " where "
					+ RESP_ID + "=?";

			try {

				cursor = db.rawQuery(qry, new String[] { Resp_id });

				if (cursor != null && cursor.moveToNext()) {

					answer = cursor.getString(0);
				}

			} catch (Exception e) {
				Log.e("Exception ByQid: ", e.getMessage());
			} finally {
				if (cursor != null)
					cursor.close();
			}
		}
		if (answer == null) {

			answer = "";
		}

		ans_bean.setAnswer(answer);
		return ans_bean;

	}
	/**
	 * Reads the single sid X gid X qid column for a respondent; no row, a missing column or a null
	 * value all give an empty string.
	 */
	public String getAnswerByQid(Question_Bean q_bean, String Resp_id) {

		SQLiteDatabase db = this.getReadableDatabase();

		String table_name = TABLE_LIVE_ANSWER + "_" + q_bean.getSid();
		String column = "\"" + q_bean.getSid() + "X" + q_bean.getGid() + "X"
				+ q_bean.getQid() + "\"";

		String answer = "";
		Cursor cursor = null;
		try {

			cursor = db.rawQuery("select " + column + " from " + table_name
					+ " where " + RESP_ID + "=?", new String[] { Resp_id });

			if (cursor != null && cursor.moveToNext()) {

				answer = cursor.getString(0);
			}

		} catch (Exception ex) {
			Log.e("Exception ByQid: ", "select " + column + " from "
					+ table_name + " where resp_id='" + Resp_id + "'  "
					+ "  " + ex.getMessage());
		} finally {
			if (cursor != null)
				cursor.close();
		}

		if (answer == null) {
			answer = "";
		}

		return answer;

	}
	/**
	 * Like the bean overload but with the SGQ key given directly, so sub-question and other
	 * columns can be read.
	 */
	public String getAnswerBySGQ(String sgq, String sid, String Resp_id) {

		SQLiteDatabase db = this.getReadableDatabase();
		String table_name = TABLE_LIVE_ANSWER + "_" + sid;
		String column = "\"" + sgq + "\"";

		String answer = "";
		Cursor cursor = null;
		try {

			cursor = db.rawQuery("select " + column + " from " + table_name
					+ " where " + RESP_ID + "=?", new String[] { Resp_id });

			if (cursor != null && cursor.moveToNext()) {

				answer = cursor.getString(0);
			}

		} catch (Exception ex) {
			Log.e("Exception ByQid: ", "select " + column + " from "
					+ table_name + " where resp_id='" + Resp_id + "'  "
					+ "  " + ex.getMessage());
		} finally {
			if (cursor != null)
				cursor.close();
		}

		if (answer == null) {
			answer = "";
		}
		return answer;

	}
	/**
	 * Turns a title into a column key and reads the respondent's answer. "Q1_SQ001" becomes the
	 * key of Q1 plus _SQ001, and only the part after the first underscore is kept. With no
	 * matching row the result is a single space. This method does not catch query errors.
	 */
	public String getAnswerByTittle(String tittle, Question_Bean q_bean,
			String Resp_id) {

		String SGQ = "";
		// handle subquestion titles
		if (tittle.contains("_")) {
			String s[] = tittle.split("_");
			String sub = s[1];
			String s1 = s[0];
			SGQ = getSGQByTittle(s1) + "_" + sub;

		} else
			SGQ = getSGQByTittle(tittle);

		String table_name = TABLE_LIVE_ANSWER + "_" + q_bean.getSid();
		SQLiteDatabase db = this.getReadableDatabase();

		String answer = " ";

		Cursor cursor = db.rawQuery("select \"" + SGQ + "\""
				+ " from " + table_name + " where resp_id=?",
				new String[] { Resp_id });

		if (cursor != null && cursor.moveToNext()) {

			answer = cursor.getString(0);
		}
		cursor.close();

		if (answer == null) {
			answer = "";
		}
		return answer;

	}
	
	/**
	 * Reads from the strings table using the title's key, without the underscore split done by
	 * getAnswerByTittle; with no row the result is a single space.
	 */
	public String getAnswerTextByTittle(String tittle,
			Question_Bean q_bean, String Resp_id) {

		String SGQ = getSGQByTittle(tittle);

		String table_name = TABLE_LIVE_ANSWER_Strings + "_" + q_bean.getSid();
		SQLiteDatabase db = this.getReadableDatabase();

		String answer = " ";

		Cursor cursor = db.rawQuery("select \"" + SGQ + "\""
				+ " from " + table_name + " where resp_id=?",
				new String[] { Resp_id });

		if (cursor != null && cursor.moveToNext()) {

			answer = cursor.getString(0);
		}
		cursor.close();

		if (answer == null) {
			answer = "";
		}
		return answer;

	}
	
	/**
	 * Sets the downloaded flag for one survey and remote path, and returns the number of rows
	 * changed, 0 when none matched.
	 */
	public int Update_Image(String sid,String web_path,int status) {
		int rows_effected = 0;
		
		SQLiteDatabase db = this.getReadableDatabase();

		ContentValues values = new ContentValues();
		values.put(WEB_IMAGE, web_path);
		values.put(DOWNLOADED, status);
		
		try {

			rows_effected = db.update(TABLE_IMAGES, values, KEY_SID + "=?" + " and " + WEB_IMAGE + "=?", new String[] { sid, web_path });
		} catch (Exception e) {
			Log.e("Exception : ", e.getMessage());
		}

		return rows_effected;
	}
	/**
	 * Returns null for a null sgq_map. Otherwise it returns a map from each key to its value in
	 * the respondent's answers row, read by column name, and the map stays empty when no row
	 * exists.
	 */
	public HashMap<String, String> getAnswerBySGQMap(
			HashMap<String, String>sgq_map, String sid, String Resp_id) {

		HashMap<String, String>_map = null;

		SQLiteDatabase db = this.getReadableDatabase();
		String table_name = TABLE_LIVE_ANSWER + "_" + sid;

		if (sgq_map != null) {
			_map = new HashMap<String, String>();

			Cursor cursor = null;

			try {
				String qry = "select * from " + table_name + " where "
						+ RESP_ID + "=?";
				cursor = db.rawQuery(qry, new String[] { Resp_id });

				if (cursor != null && cursor.moveToNext()) {
					for (Map.Entry<String, String> set : sgq_map.entrySet()) {

						String sgq = set.getKey();
						String value = cursor.getString(cursor
								.getColumnIndex(sgq));
						_map.put(sgq, value);

					}
				}

			} catch (Exception ex) {
				Log.e("Exception geBSGQMap: ", "    " + ex.getMessage());
			} finally {
				if (cursor != null)
					cursor.close();
			}
		}

		return _map;

	}
	/**
	 * Sets the status and last update time of one respondent in one survey and returns the rows
	 * changed.
	 */
	public int Update_Respondents(String survey_id, String resp_id,
			long end_time, String status) {
		int rows_effected = 0;
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(STATUS, status);
		values.put(LAST_UPDATE, end_time);
		try {

			rows_effected = db.update(TABLE_Resp, values, RESP_ID + "=? and " + KEY_SID + "=?", new String[] { resp_id, survey_id });

		} catch (Exception e) {
			Log.e("Exception : ", e.getMessage());
		}

		return rows_effected;

	}

	/**
	 * Removes the respondent from the answers, respondents, live and strings tables in one
	 * transaction, so one failure rolls back all four. It returns 1 even when no row matched, and
	 * 0 only when an exception occurs.
	 */
	public int Delete_Respondent(String survey_id, String resp_id) {
		int rows_effected = 1;

		String table_name = TABLE_LIVE_ANSWER + "_" + survey_id;
		SQLiteDatabase db = this.getWritableDatabase();

		try {
			db.beginTransaction();
			db.delete(table_name, RESP_ID + "=?", new String[] { resp_id });
			db.delete(TABLE_Resp, RESP_ID + "=? and " + KEY_SID + "=?", new String[] { resp_id, survey_id });
			table_name = TABLE_LIVE_ANSWER_FINAL + "_" + survey_id;
			db.delete(table_name, RESP_ID + "=?", new String[] { resp_id });
			table_name = TABLE_LIVE_ANSWER_Strings + "_" + survey_id;
			db.delete(table_name, RESP_ID + "=?", new String[] { resp_id });
			db.setTransactionSuccessful();

		} catch (Exception e) {
			Log.e("Exception : ", e.getMessage());
			rows_effected = 0;
		} finally {
			db.endTransaction();
		}

		return rows_effected;
	}

	/**
	 * Deletes every row, since the where clause "1" is always true; the table itself stays.
	 */
	public void deleteDatabseTable(String table_name) {

		SQLiteDatabase db = this.getWritableDatabase();
		try {
			db.delete(table_name, "1", new String[] {});
			Log.d("Database stuff", "Database table succesfully deleted");

		} catch (Exception e) {
			Log.e("Exception : ", e.getMessage());
		}

	}

	/**
	 * True when the surveys table already has a row for this sid.
	 */
	public boolean IsSurveyAlreadyExists(String fieldValue) {

		SQLiteDatabase db = this.getWritableDatabase();
		boolean exists = false;
		String Query = "Select * from " + TABLE_SURVEYS + " where "
				+ KEY_SID + " = ?";
		Cursor cursor = db.rawQuery(Query, new String[] { fieldValue });
		if (cursor.getCount() <= 0) {

			cursor.close();
			exists = false;
		} else {
			cursor.close();
			exists = true;

		}
		return exists;
	}
	/**
	 * Returns the installed version minus one, so a stored 5 gives 4. -1 means no installed row,
	 * and a stored 0 also gives -1.
	 */
	public int getExistsSurveyVersion(String fieldValue) {

		SQLiteDatabase db = this.getWritableDatabase();
		int ver = -1;
		String Query = "Select "+s_version+" from " + TABLE_SURVEY_UPDATES + " where "
				+ KEY_SID + " = ?"+" and "+is_installed +" = 1";
		Cursor cursor = db.rawQuery(Query, new String[] { fieldValue });
		
		try {
			if (cursor.moveToFirst()) {
				do {
					ver = cursor.getInt(0)-1;
				} while (cursor.moveToNext());
			}
		}catch (Exception ex){
			Log.e("Exception Version: ", ex.getMessage());
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return ver;
	}
	/**
	 * Copies every column of the respondent's answers row into a map, then sets resp_id and adds
	 * submitdate, lastpage, startdate, datestamp and startlanguage, which defaults to en. Times
	 * come from getDateCurrentTimeZone. An exception is logged and the map gathered so far is
	 * returned.
	 */
	public HashMap<String, String> GetRawData(Respondents_bean r_bean) {

		HashMap<String, String> values = new HashMap<String, String>();

		try {
			String sid = r_bean.getS_id();
			String _resp_id = r_bean.getResp_id();
		
			String answersTable = TABLE_LIVE_ANSWER + "_" + sid;

			SQLiteDatabase db = this.getWritableDatabase();
			String selectQuery = "SELECT * FROM " + answersTable + " where "
					+ RESP_ID + " = ?";

			Cursor answer_cur = db.rawQuery(selectQuery, new String[] { _resp_id });
			String columnsOfTable[] = answer_cur.getColumnNames();
			
			int len = columnsOfTable.length;

			// looping through all rows and adding to list
			if (answer_cur.moveToFirst()) {
				do {
					for (int i = 0; i < len; i++) {

						String clmn = columnsOfTable[i];
						String val = answer_cur.getString(i);				
						values.put(clmn, val);
					}


				} while (answer_cur.moveToNext());
			}
			answer_cur.close();
			
			String lang = r_bean.getLanguage();
			values.put(RESP_ID, r_bean.getResp_id());
			values.put("submitdate",
					getDateCurrentTimeZone(r_bean.getLast_update()));
			values.put("lastpage", r_bean.getLast_quest());
			values.put(STARTDATE,
					getDateCurrentTimeZone(r_bean.getStart_time()));
			values.put(DATESTAMP,
					getDateCurrentTimeZone(r_bean.getLast_update()));
			if (lang == null)
				lang = "en";
			values.put("startlanguage", lang);

		} catch (Exception e) {
			Log.e("GetRawData Excp", "" + e.getMessage());
		}
		return values;
	}
	
	/**
	 * Copies a respondent's non-blank answers into the live table under the live column names,
	 * adds the metadata, and returns the same values as a map. Because the insert uses
	 * CONFLICT_IGNORE, which overrides the table's ON CONFLICT REPLACE, a respondent already in
	 * the live table keeps the earlier row.
	 */
	public HashMap<String, String> GetLiveData(Respondents_bean r_bean) {

		HashMap<String, String> values = new HashMap<String, String>();

		try {
			String sid = r_bean.getS_id();
			String _resp_id = r_bean.getResp_id();
			String lang = r_bean.getLanguage();
			
			String finalTable = TABLE_LIVE_ANSWER_FINAL + "_" + sid;
			String answersTable = TABLE_LIVE_ANSWER + "_" + sid;

			SQLiteDatabase db = this.getWritableDatabase();	
					
			// The live table is only queried to learn its columns, which decide which answers are
			// copied.
			Cursor dbCursor = db.query(finalTable, null, null, null, null, null, null);
			
			String[] columnsOf = dbCursor.getColumnNames();
			dbCursor.close();

			String selectQuery = "SELECT * FROM " + answersTable + " where "+ RESP_ID + " = ?";
			Cursor answer_cur = db.rawQuery(selectQuery, new String[] { _resp_id });
			ArrayList<String> columns_list = new ArrayList<String>(Arrays.asList(columnsOf));
			String columnsOfTable[] = answer_cur.getColumnNames();
			int len = columnsOfTable.length;

			// looping through all rows and adding to list
			if (answer_cur.moveToFirst()) {
				do {
					for (int i = 0; i < len; i++) {

						String clmn = columnsOfTable[i];
						String val = answer_cur.getString(i);
						if (val != null && !val.trim().equals("")) {
							// Names missing from the live table are rewritten. Every underscore is
							// removed first, then each $ becomes an underscore, so 111X5X42_SQ001
							// becomes 111X5X42SQ001 and 111X5X42$A1 becomes 111X5X42_A1. A value
							// is kept only if the rewritten name exists.
							if (columns_list.contains(clmn)) {
								values.put(clmn, val);
							} else {
								if (clmn.contains("_")) //To handle _ conversion in liveAnswer table sid x gid x qid pattern
									clmn = clmn.replace("_", "");
								if (clmn.contains("$"))	//To handle _ conversion in liveAnswer table while inserting multiselet answer pattern sid x gid x qid $ code
									clmn = clmn.replace("$", "_");

								if (columns_list.contains(clmn))
									values.put(clmn, val);
							}
						}
					}

				} while (answer_cur.moveToNext());
			}
			answer_cur.close();
			
			
			ContentValues CV = new ContentValues();
				for (Map.Entry<String, String> entry : values.entrySet()) {
					String key = entry.getKey();
				
					String value = entry.getValue();	
					// Backticks quote the name, so column names that start with a digit work in
					// the generated INSERT.
					key = "`"+key+"`";
					CV.put(key, value);
				}
			
				lang =  r_bean.getLanguage();
		
					CV.put(RESP_ID, r_bean.getResp_id());
					CV.put("submitdate",getDateCurrentTimeZone(r_bean.getLast_update()));
					CV.put("lastpage", r_bean.getLast_quest());
					CV.put(STARTDATE,getDateCurrentTimeZone(r_bean.getStart_time()));
					CV.put(DATESTAMP,getDateCurrentTimeZone(r_bean.getLast_update()));
					if(lang==null)
						lang="en";
					CV.put("startlanguage", lang);
				values.put(RESP_ID, r_bean.getResp_id());
				values.put("submitdate",getDateCurrentTimeZone(r_bean.getLast_update()));
				values.put("lastpage", r_bean.getLast_quest());
				values.put(STARTDATE,getDateCurrentTimeZone(r_bean.getStart_time()));
				values.put(DATESTAMP,getDateCurrentTimeZone(r_bean.getLast_update()));
				if(lang==null)
					lang="en";
				values.put("startlanguage", lang);
				
				if (CV.size() > 0) {
					// CV always holds resp_id at least, so this insert runs on every call that
					// gets this far.
					db.insertWithOnConflict(finalTable, null, CV,
							SQLiteDatabase.CONFLICT_IGNORE);

				}
			
	} catch (Exception e) {
		Log.e("Excp", "" + e.getMessage());
	}
		
	
		return values;
	}
	
	/**
	 * Writes only resp_id and the formatted metadata to the given table, replacing any row that
	 * conflicts with it.
	 */
	private void INIT_Live_Table(SQLiteDatabase db,Respondents_bean r_bean, String table) {

		
		ContentValues values = new ContentValues();	
		String lang = r_bean.getLanguage();
		values.put(RESP_ID, r_bean.getResp_id());
		values.put("submitdate",
				getDateCurrentTimeZone(r_bean.getLast_update()));
		values.put("lastpage", r_bean.getLast_quest());
		values.put(STARTDATE,
				getDateCurrentTimeZone(r_bean.getStart_time()));
		values.put(DATESTAMP,
				getDateCurrentTimeZone(r_bean.getLast_update()));
		if (lang == null)
			lang = "en";
		values.put("startlanguage", lang);
		db.insertWithOnConflict(table, null,
				values, SQLiteDatabase.CONFLICT_REPLACE);
	}


	
	
	/**
	 * Copies the respondent's current live row into the backup table. SELECT * relies on both
	 * tables having the same columns in the same order. It returns false when the statement
	 * throws.
	 */
	public boolean updateBackUp(Respondents_bean r_bean) {

		
		String sid = r_bean.getS_id();
		String resp = r_bean.getResp_id();
		String tablelive = TABLE_LIVE_ANSWER_FINAL + "_" + sid;
		String tableBackup = TABLE_LIVE_ANSWER_BACKUP + "_" + sid;
		boolean inserted = true;
				
				
		String sql = "REPLACE INTO " + tableBackup	+ " select * from " +	 tablelive
				+ " where " + RESP_ID + " = ?";
		
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			
			db.execSQL(sql, new Object[] { resp });

		} catch (Exception ex) {
			inserted = false;
			Log.e("Backuptable error", "" + ex.getMessage());
		}
		return inserted;
	}
	
	
	/**
	 * Returns only the non-blank columns of the respondent's live row, keyed by the live table's
	 * column names.
	 */
	public HashMap<String, String> getValues(Respondents_bean r_bean) {

		String sid = r_bean.getS_id();
		String _resp_id = r_bean.getResp_id();
		String finalTable = TABLE_LIVE_ANSWER_FINAL + "_" + sid;
		HashMap<String, String> values = new HashMap<String, String>();

		String selectQuery = "SELECT * FROM " + finalTable + " where "
				+ RESP_ID + " = ?";

		Cursor cursor = this.getWritableDatabase().rawQuery(selectQuery,
				new String[] { _resp_id });

		String columnsOf[] = cursor.getColumnNames();
		int len = columnsOf.length;

		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {

			do {
				for (int i = 0; i < len; i++) {

					String clmn = columnsOf[i];
					String val = cursor.getString(i);
					if (val != null && !val.trim().equals("")) {

						values.put(clmn, val);
					}
				}

			} while (cursor.moveToNext());

		}

		cursor.close();
		return values;
	}
	
	/**
	 * Returns one map per live-table row with blank values left out. Names go through the same
	 * rewrite as GetLiveData, so every underscore is dropped first: resp_id comes out as respid
	 * and 111X5X42$A1 as 111X5X42_A1.
	 */
	public ArrayList<HashMap<String, String>> getAllRespondentsData(String sid) {
		
		String finalTable = TABLE_LIVE_ANSWER_FINAL + "_" + sid;
		ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String,String>>();

		String selectQuery = "SELECT * FROM " + finalTable ;

		Cursor cursor = this.getWritableDatabase().rawQuery(selectQuery,
				null);

		String columnsOf[] = cursor.getColumnNames();
		int len = columnsOf.length;

		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				HashMap<String, String> values = new HashMap<String, String>();
				for (int i = 0; i < len; i++) {
					
					String clmn = columnsOf[i];
					if(clmn.contains("_")) //To handle _ conversion in liveAnswer table sid x gid x qid pattern
						clmn = clmn.replace("_", "");
					if(clmn.contains("$"))	//To handle _ conversion in liveAnswer table while inserting multiselet answer pattern sid x gid x qid $ code
						clmn = clmn.replace("$", "_");
					
					String val = cursor.getString(i);
					if (val != null && !val.trim().equals("")) {
						values.put(clmn, val);
					}
				}
				list.add(values);

			} while (cursor.moveToNext());

		}
		
		

		cursor.close();
		Log.e("Maps list size : ", list.size()+" >> ");
		return list;
	}
	
	/**
	 * Reads connect_answers_<sid>, not the live table, and renames each column found in the live
	 * SGQ table to its question title. Other columns keep their names and a null becomes a single
	 * space. Two keys with the same title share one map entry, the later column winning.
	 */
	public ArrayList<HashMap<String, String>> getValuesForCSV(String sid) {

		ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		SQLiteDatabase db = this.getWritableDatabase();
		String finalTable = TABLE_LIVE_ANSWER + "_" + sid;

		HashMap<String, String> titles = getSGQLiveTitles(db, sid);

		String selectQuery = "SELECT * FROM " + finalTable;

		Cursor cursor = db.rawQuery(selectQuery, null);

		String columnsOf[] = cursor.getColumnNames();
		int len = columnsOf.length;

		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {

			do {
				HashMap<String, String> values = new HashMap<String, String>();
				for (int i = 0; i < len; i++) {

					String clmn = columnsOf[i];
					// map the sgq column to its question title; other columns keep their own name
					if (titles.containsKey(clmn))
						clmn = titles.get(clmn);

					values.put(clmn, cursor.getString(i) == null ? " " : cursor
							.getString(i));

				}
				list.add(values);

			} while (cursor.moveToNext());

		}
		cursor.close();

		Log.e("MAP list : ", "" + list);
		return list;
	}

	/**
	 * Maps each live SGQ key to its title, using the live SGQ table of the current static suffix;
	 * a read failure returns what was collected.
	 */
	private HashMap<String, String> getSGQLiveTitles(SQLiteDatabase db,
			String _SID) {

		HashMap<String, String> map = new HashMap<String, String>();

		Cursor cursor = null;
		try {
			cursor = db.query(TABLE_SGQ_LIVE, new String[] { SGQ, TITTLE },
					null, null, null, null, Q_Id + " ASC, " + GID
							+ " ASC");

			if (cursor.moveToFirst()) {
				do {

					String clmn = cursor.getString(cursor
							.getColumnIndex(SGQ));
					String value = cursor.getString(cursor
							.getColumnIndex(TITTLE));

					map.put(clmn, value);
				} while (cursor.moveToNext());
			}

		} catch (Exception e) {
			Log.e("Excp getSGQLive : ", e.getMessage());
		} finally {
			if (cursor != null)
				cursor.close();

		}

		return map;
	}
	
	
	
	
	/**
	 * Empties the conditions and attributes tables of _sid in one transaction before a survey
	 * update, since attributes do not replace older rows. Tables stay in place. Errors are not
	 * caught, so they reach the caller after the rollback, and the static names are only rebuilt
	 * by the next getinstance.
	 */
	public void prepare_update(String _sid) {

		table_postfix = _sid;
		String TABLE_CONDITIONS = "conditions_" + table_postfix;
		String TABLE_ATTRIBUTES = "question_attributes_" + table_postfix;

		String[] tables = new String[] { TABLE_CONDITIONS, TABLE_ATTRIBUTES };

		SQLiteDatabase db = this.getWritableDatabase();
		db.beginTransaction();
		try {
			// A null where clause deletes all rows.
			for (String table : tables)
				db.delete(table, null, null);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}

	}
	/**
	 * Drops the twelve per-survey tables, removes the survey's rows from the shared tables, and
	 * deletes the survey's image folder, all inside one transaction. Users, notifications,
	 * history, projects and OTP links are kept. The static table names are left as they were.
	 */
	public void deleteSurvey(String _sid, String image_dir) {

		table_postfix = _sid;
		String TABLE_QUESTIONS = "questions_" + table_postfix;
		String TABLE_SGQ = "sgq_" + table_postfix;
		String TABLE_SUBQUESTIONS = "subquestions_" + table_postfix;
		String TABLE_ANSWER_OPTIONS = "answer_options_" + table_postfix;
		String TABLE_GROUPS = "groups_" + table_postfix;
		String TABLE_CONDITIONS = "conditions_" + table_postfix;
		String TABLE_ATTRIBUTES = "question_attributes_" + table_postfix;
		String TABLE_SGQ_LIVE = "sgq_live_" + table_postfix;

		String TABLE_LIVE_ANSWER = "connect_answers_" + table_postfix;
		String TABLE_LIVE_ANSWER_string = "connect_answers_strings_"
				+ table_postfix;
		String TABLE_LIVE_ANSWER_FINAL = "connect_answers_live_"
				+ table_postfix;
		String TABLE_LIVE_ANSWER_BACKUP = "connect_answers_live_backup_"
				+ table_postfix;

		String[] tables = new String[] { TABLE_QUESTIONS, TABLE_SGQ,
				TABLE_SUBQUESTIONS, TABLE_ANSWER_OPTIONS,
				TABLE_GROUPS, TABLE_CONDITIONS, TABLE_ATTRIBUTES,
				TABLE_SGQ_LIVE, TABLE_LIVE_ANSWER, TABLE_LIVE_ANSWER_string,
				TABLE_LIVE_ANSWER_FINAL, TABLE_LIVE_ANSWER_BACKUP };

		SQLiteDatabase db = this.getWritableDatabase();
		
		db.beginTransaction();
		try {
			for (String table : tables) {
				// SQLite DROP TABLE is transactional, so a later failure in this block restores
				// the dropped tables.
				String query = "DROP TABLE IF EXISTS '" + table + "'";
				db.execSQL(query);
			}
			db.delete(TABLE_Resp, KEY_SID + "=?", new String[] { _sid });
			db.delete(Table_PHOTOS, KEY_SID + "=?", new String[] { _sid });
			db.delete(TABLE_SURVEY_UPDATES, KEY_SID + "=?", new String[] { _sid });
			// Uses the static TABLE_SURVEYS and TABLE_LANGUAGES, which have no suffix, so only
			// rows with this sid go.
			db.execSQL("delete from " + TABLE_SURVEYS + " where " + KEY_SID + " = ?", new Object[] { _sid });
			db.execSQL("delete from " + TABLE_IMAGES + " where " + KEY_SID + " = ?", new Object[] { _sid });
			db.execSQL("delete from " + TABLE_LANGUAGES + " where " + KEY_SID + " = ?", new Object[] { _sid });
			
			// File deletion runs before the commit and is not undone by a rollback; if it throws,
			// the database changes are rolled back but files already deleted stay deleted.
			C_Lite_utillity.deleteRecursive(new File(image_dir + "/" + _sid));
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
	
	/**
	 * Returns the stored user id when the user exists, otherwise an empty string.
	 */
	public String Is_Registered(String user_id) {

		SQLiteDatabase db = this.getWritableDatabase();
		String registered = "";
		String query = "select " + USER_ID + " from " + TABLE_USER
				+ " where " + USER_ID + " = ?";

		Cursor cursor = null;
		try {
			cursor = db.rawQuery(query, new String[] { user_id });
			if (cursor.moveToFirst()) {
				do {
					registered = cursor.getString(0);

				} while (cursor.moveToNext());
			}
		} catch (Exception ex) {
			Log.e("ExcepRegistered: ", ex.getMessage());
		} finally {
			if (cursor != null)
				cursor.close();
		}

		if (registered == null)
			registered = "";
		return registered;
	}
	/**
	 * Returns true whenever no exception occurs, including when the (user_id, parent id) pair
	 * already exists and CONFLICT_IGNORE skips the insert.
	 */
	public boolean register_user(User_Bean user) {
		boolean result = false;
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			ContentValues values = new ContentValues();
			values.put(USER_ID, user.getUSER_ID());
			values.put(USER_PARENT_ID, user.getUSER_PARENT_ID());

			values.put(USER_NAME, user.getUSER_NAME());
			values.put(USER_FULL_NAME, user.getUSER_FULL_NAME());
			values.put(USER_PASS, user.getUSER_PASS());
			values.put(USER_EMAIL, user.getUSER_EMAIL());
			values.put(USER_TIMESTAMP, user.getUSER_TIMESTAMP());
			values.put(USER_IMEI, user.getUSER_IMEI());

			db.insertWithOnConflict(TABLE_USER, null, values,
					SQLiteDatabase.CONFLICT_IGNORE);
			result = true;

		} catch (Exception ex) {
			result = false;
			Log.e("Registration Failed", "" + ex.getMessage());
		}
		return result;
	}
	
	/**
	 * Stores or replaces the survey's update record by sid. It returns true whenever no exception
	 * occurs.
	 */
	public boolean store_survey_Update(Surveys survey) {
		boolean result = false;
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			ContentValues values = new ContentValues();
			values.put(KEY_SID, survey.getS_id());
			values.put(s_url, survey.getS_url());
			values.put(s_version, survey.getS_version()+"");
			values.put(updated_date, survey.getUpdated_date());
			values.put(survey_title, survey.getSurvey_title());
			values.put(remark, survey.getRemark());
			values.put(survey_logo, survey.getSurvey_logo());
			values.put(is_installed, survey.getIs_installed());

			db.insertWithOnConflict(TABLE_SURVEY_UPDATES, null, values,
					SQLiteDatabase.CONFLICT_REPLACE);
			result = true;

		} catch (Exception ex) {
			result = false;
			Log.e("Registration Failed", "" + ex.getMessage());
		}
		return result;
	}
	/**
	 * Changes only the installed flag and returns true even when no row had this sid.
	 */
	public boolean update_survey_Update(Surveys survey) {
		boolean result = false;
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			ContentValues values = new ContentValues();
			values.put(is_installed, survey.getIs_installed());

			long res =db.update(TABLE_SURVEY_UPDATES, values, KEY_SID + " = ?", new String[] { survey.getS_id() });
			Log.e("update_survey_Update", ""+res);
			result = true;
		} catch (Exception ex) {
			result = false;
			Log.e("Registration Failed", "" + ex.getMessage());
		}
		return result;
	}

	/**
	 * Sets the expiry text of one survey; the result is true even if no row matched.
	 */
	public boolean update_survey_expire_date(String sid, String date) {
		boolean result = false;
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			ContentValues values = new ContentValues();
			values.put(EXPIRE, date);

			long res = db.update(TABLE_SURVEYS, values, KEY_SID + " = ?", new String[] { sid });
			Log.e("update_survey_date", sid + " >> " + date + " : " + res);
			result = true;
		} catch (Exception ex) {
			result = false;
			Log.e("Registration Failed", "" + ex.getMessage());
		}
		return result;
	}
	
	/**
	 * Removes the survey's update record and returns true unless an exception occurs.
	 */
	public boolean delete_survey_Update(Surveys survey) {
		boolean result = false;
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			long res =db.delete(TABLE_SURVEY_UPDATES, KEY_SID + " = ?", new String[] { survey.getS_id() });
			Log.e("deleted_Updates", ""+res);
			result = true;
		} catch (Exception ex) {
			result = false;
			Log.e("Registration Failed", "" + ex.getMessage());
		}
		return result;
	}
	
	/**
	 * Returns every survey update record as a Surveys bean; a failure returns the list read so
	 * far.
	 */
	public ArrayList<Surveys> get_stored_survey_Updates() {
		
		ArrayList<Surveys> list = new ArrayList<Surveys>();
		String query = "select * from " + TABLE_SURVEY_UPDATES;

		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor;
		try {
			cursor = db.rawQuery(query, null);

			if (cursor.moveToFirst()) {
				do {
					Surveys survey = new Surveys();
					survey.setS_id(cursor.getString(cursor.getColumnIndex(KEY_SID)));
					survey.setS_url(cursor.getString(cursor.getColumnIndex(s_url)));
					survey.setS_version(cursor.getInt(cursor.getColumnIndex(s_version)));
					survey.setUpdated_date(cursor.getString(cursor.getColumnIndex(updated_date)));
					survey.setSurvey_title(cursor.getString(cursor.getColumnIndex(survey_title)));
					survey.setRemark(cursor.getString(cursor.getColumnIndex(remark)));
					survey.setSurvey_logo(cursor.getString(cursor.getColumnIndex(survey_logo)));
					survey.setIs_installed(cursor.getInt(cursor.getColumnIndex(is_installed)));
					
					
					list.add(survey);
				} while (cursor.moveToNext());
			}
		}catch (Exception ex) {
			Log.e("get_stored_ EXCP", "" + ex.getMessage());
		}			
		return list;
	}
	
	/**
	 * Returns the update record for one sid, or null when absent or when the read fails.
	 */
	public Surveys get_stored_survey_Updates(String _sid) {
		
		Surveys survey = null;
		String query = "select * from " + TABLE_SURVEY_UPDATES+" where "+KEY_SID +" = ?";

		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor;
		try {
			cursor = db.rawQuery(query, new String[] { _sid });

			if (cursor.moveToFirst()) {
				do {
					survey = new Surveys();
					survey.setS_id(cursor.getString(cursor.getColumnIndex(KEY_SID)));
					survey.setS_url(cursor.getString(cursor.getColumnIndex(s_url)));
					survey.setS_version(cursor.getInt(cursor.getColumnIndex(s_version)));
					survey.setUpdated_date(cursor.getString(cursor.getColumnIndex(updated_date)));
					survey.setSurvey_title(cursor.getString(cursor.getColumnIndex(survey_title)));
					survey.setRemark(cursor.getString(cursor.getColumnIndex(remark)));
					survey.setSurvey_logo(cursor.getString(cursor.getColumnIndex(survey_logo)));
					survey.setIs_installed(cursor.getInt(cursor.getColumnIndex(is_installed)));
					
				} while (cursor.moveToNext());
			}
		}catch (Exception ex) {
			Log.e("get_stored_ EXCP", "" + ex.getMessage());
		}			
		return survey;
	}

	/**
	 * Maps each sid to its stored version, read back as text.
	 */
	public HashMap<String,String> get_stored_survey_Versions() {
		
		HashMap<String,String> map = new HashMap<String, String>();
		String query = "select * from " + TABLE_SURVEY_UPDATES;

		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor;
		try {
			cursor = db.rawQuery(query, null);

			if (cursor.moveToFirst()) {
				do {
					
					String sid = cursor.getString(cursor.getColumnIndex(KEY_SID));
					String version = cursor.getString(cursor.getColumnIndex(s_version));
		
					map.put(sid, version);
					
				} while (cursor.moveToNext());
			}
		}catch (Exception ex) {
			Log.e("get_stored_ EXCP", "" + ex.getMessage());
		}			
		return map;
	}
	
	/**
	 * Adds a notification row; with only _id unique, each call adds a new row.
	 */
	public void InsertNotyfication(Noty_bean noty) {
		SQLiteDatabase db = this.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		
		values.put(noty_title, noty.getTitle());
		values.put(noty_mesage, noty.getMessage());
		values.put(noty_timestamp, noty.getTimestamp());
		values.put(noty_state, noty.getState());
		values.put(noty_id, noty.getNoty_id());

		try {
			db.insertWithOnConflict(TableNotifications, null, values,SQLiteDatabase.CONFLICT_IGNORE);			
		} catch (Exception ex) {
			Log.e("InsertNotyfication",""+ex.getMessage());
		}
	}
	/**
	 * Reads every notification and orders the list with Noty_bean.DESCENDING_COMPARATOR before
	 * returning it.
	 */
	public ArrayList<Noty_bean> GetAllNotifications() {
		ArrayList<Noty_bean> list = new ArrayList<Noty_bean>();
		SQLiteDatabase db = this.getWritableDatabase();
		String query = "select * from " + TableNotifications;

		Cursor cursor = null;

		try {
			cursor = db.rawQuery(query, null);
			if (cursor.moveToFirst()) {
				do {
					Noty_bean noty = new Noty_bean();
					noty.setTitle(cursor.getString(cursor.getColumnIndex(noty_title)));
					noty.setMessage(cursor.getString(cursor.getColumnIndex(noty_mesage)));
					noty.setTimestamp(cursor.getLong(cursor.getColumnIndex(noty_timestamp)));
					noty.setState(cursor.getInt(cursor.getColumnIndex(noty_state)));
					noty.setNoty_id(cursor.getString(cursor.getColumnIndex(noty_id)));				
					list.add(noty);
					
				} while (cursor.moveToNext());
			}
		} catch (Exception ex) {
			Log.e("Excpt Is_Registered: ", ex.getMessage());
		} finally {
			if (cursor != null)
				cursor.close();
		}
		Collections.sort(list, Noty_bean.DESCENDING_COMPARATOR);
		return list;
	}
	/**
	 * Sets the state of every notification with this exact timestamp and returns true unless an
	 * exception occurs.
	 */
	public boolean updateNotification(long timestmp,int nt_state) {
		
		
		ContentValues cv = new ContentValues();
		cv.put(noty_state, nt_state);
		boolean rslt = false;
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			db.update(TableNotifications, cv, noty_timestamp + " = "+ timestmp, null);
			
			rslt = true;
		} catch(Exception ex)	{
			Log.e("updateNotifi error", "" + ex.getMessage());

		}

		return rslt;
	}
	
	public boolean DeleteNotification(Noty_bean noty) {
		
		boolean rslt = false;
		SQLiteDatabase db = this.getWritableDatabase();
		try {
		
			// The quoted timestamp matches the INTEGER column because SQLite applies the column's
			// numeric affinity to the text literal; every row with that timestamp is deleted.
			db.delete(TableNotifications, noty_timestamp + " = '"
					+ noty.getTimestamp() + "'", null);
			rslt = true;
		} catch(Exception ex)	{
			Log.e("updateNotifin error", "" + ex.getMessage());
		}

		return rslt;
	}
	
	/**
	 * Appends one history row and returns true unless an exception occurs.
	 */
	public boolean updateHistory(String _sid,String _resp,long  _timestmp) {
		
		
		ContentValues cv = new ContentValues();
		cv.put(timestamp, _timestmp);
		cv.put(KEY_SID, _sid);
		cv.put(RESP_ID, _resp);
		
		boolean rslt = false;
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			db.insert(Table_HISTORY, null, cv);
			
			rslt = true;
		} catch(Exception ex)	{
			Log.e("updateNotifi error", "" + ex.getMessage());

		}

		return rslt;
	}
	
	/**
	 * Each bean's date holds the raw millisecond value as text and its info holds the respondent
	 * id.
	 */
	public ArrayList<HistoryBean> getHistory(String sid) {
		
		ArrayList<HistoryBean> list = new ArrayList<HistoryBean>();
				
		String sql =	"select * from "+Table_HISTORY+" where "+KEY_SID + " = ?";
					
		 SQLiteDatabase db = this.getWritableDatabase();
		 try{		 
			 Cursor cursor = db.rawQuery(sql, new String[] { sid });
			 
			 if(cursor !=null && cursor.moveToFirst()){
				 do{
					
					 HistoryBean hitory = new HistoryBean();
					 hitory.setDate(cursor.getString(cursor.getColumnIndex(timestamp)));
					 hitory.setInfo(cursor.getString(cursor.getColumnIndex(RESP_ID)));
					 
					 list.add(hitory);
					 
				 } while(cursor.moveToNext());
					 
			 }
		 }catch(Exception e){
			 Log.e("getHistory Excp", "" +e.getMessage());
		 }
		return list;	
	}
	
	/**
	 * Records each photo name with its survey, respondent and directory in one transaction. The ""
	 * + prefix turns a null argument into the text null. Names already stored are ignored, and
	 * true means the loop completed and committed.
	 */
	public boolean InsertPhotogf(ArrayList<String> photo_list,
			String RSP_ID, String _sID,String dir) {

		SQLiteDatabase db = this.getWritableDatabase();
		db.beginTransaction();
		ContentValues values = new ContentValues();
		boolean transaction = false;
		try {

			for (String _photo_name : photo_list) {

				values.put(KEY_SID, ""+_sID);
				values.put(RESP_ID, ""+RSP_ID);
				values.put(photo_dir, ""+dir);
				values.put(photo_name, ""+_photo_name);				
				long result = db.insertWithOnConflict(Table_PHOTOS, null, values,
						SQLiteDatabase.CONFLICT_IGNORE);
				Log.e("Inserting result : ", "" + result);
				values.clear();
				
			}
			db.setTransactionSuccessful();
			transaction = true;

		} catch (Exception e) {
			Log.e("Exception InsertPhoto: ", e.getMessage());
		} finally {
			db.endTransaction();			
		}
		

		return transaction;
	}
	/**
	 * Returns the names of all photos recorded for one directory, whatever their survey.
	 */
	public ArrayList<String> Get_Photos(String dir) {

			SQLiteDatabase db = this.getWritableDatabase();
			ArrayList<String> arrayList = new ArrayList<String>();

			String query = "select " + photo_name + " from " + Table_PHOTOS
					+ " where " + photo_dir + " = ?";

			Cursor cursor = null;

			try {
				cursor = db.rawQuery(query, new String[] { dir });
				if (cursor.moveToFirst()) {
					do {
						arrayList.add(cursor.getString(0).toString());
						
					} while (cursor.moveToNext());
				}
				Log.e("uploaded photos", ""+arrayList.toString());

			} catch (Exception e) {
				Log.e("Exception Get_Form: ", e.getMessage());
			} finally {
				if (cursor != null)
					cursor.close();
			}
			return arrayList;
	}

	/**
	 * Returns true only when a new row was inserted. Null ids skip the database, and an existing
	 * sid makes CONFLICT_IGNORE return -1, which also gives false.
	 */
	public boolean insert_otp_survey(String _sid,String _otp_sid, String mendatory){
		boolean exist = false;		
		long inserted= 0;
	
		if(_otp_sid != null && _sid != null){
			
			SQLiteDatabase db = this.getWritableDatabase();
			try{
				
				ContentValues value =  new ContentValues();
				value.put(OTP_SID, _otp_sid);
				value.put(KEY_SID, _sid);
				value.put(MANDATORY, mendatory);
				inserted = db.insertWithOnConflict(TABLE_OTP, null, value, SQLiteDatabase.CONFLICT_IGNORE);
				Log.e("get_otp_inserted",""+ inserted);
							
			}catch (Exception ex){
				Log.e("get_otp_srvy_EXCP", "" + ex.getMessage());
			}
			if(inserted > 0)
					exist =true;
		}
			
		return exist;
	}
	
	/**
	 * Returns a two-slot array holding the OTP survey id and the mandatory flag; both slots stay
	 * null when the survey has no link.
	 */
	public String[] get_otp_survey(String _sid){
		String[] otp_survey_id = new String[2];		
		String query = "select * from " + TABLE_OTP +" where "+ KEY_SID + " = ?";
		SQLiteDatabase db = this.getWritableDatabase();
		try{
			Cursor cursor = db.rawQuery(query, new String[] { _sid });
			
			if(cursor.moveToFirst()){
				do{		
					otp_survey_id[0] = cursor.getString(cursor.getColumnIndex(OTP_SID));
					otp_survey_id[1] = cursor.getString(cursor.getColumnIndex(MANDATORY));
					
				}while(cursor.moveToNext());
			}
		}catch (Exception ex){
			Log.e("get_otp_srvy_EXCP", "" + ex.getMessage());
		} 
		return otp_survey_id;
	}
	
	/**
	 * Removes the survey's OTP link; a missing row just deletes nothing.
	 */
	public void delete_otp_survey(String _sid){
				
		SQLiteDatabase db = this.getWritableDatabase();
		long res;
		try{
			res = db.delete(TABLE_OTP, KEY_SID +" =?",
	                new String[] { _sid });
			
			Log.e("Del;eting OTP survey",""+ res);
			
		}catch (Exception ex){
			Log.e("get_otp_srvy_EXCP", "" + ex.getMessage());
		}
	}
	
	/**
	 * Lists every table name in sqlite_master once, including SQLite's own tables such as
	 * sqlite_sequence, which exists because some tables use AUTOINCREMENT.
	 */
	public ArrayList<String> getDatabase() {
		ArrayList<String> list = new ArrayList<String>();
		SQLiteDatabase db = this.getWritableDatabase();
		String query = "SELECT name FROM sqlite_master where type = 'table' group by(name);";
		try {
			Cursor cursor = db.rawQuery(query, null);
			if (cursor != null && cursor.moveToFirst()){
				do{	
					list.add(cursor.getString(0));
				} while(cursor.moveToNext());
			}
		} catch (Exception e) {
			Log.e("getDatabaseTables", ""+e.getMessage());
		}
		
		return list;
	
	}
	
/**
 * Returns the sid of every row in the surveys table, or an empty list on failure.
 */
public ArrayList<String> getSurveys() {
	ArrayList<String> list = new ArrayList<String>();
	SQLiteDatabase db = this.getWritableDatabase();
	String query = "SELECT "+KEY_SID +" FROM "+TABLE_SURVEYS+";";
	try {
		Cursor cursor = db.rawQuery(query, null);
		if (cursor != null && cursor.moveToFirst()){
			do{	
				list.add(cursor.getString(0));
			} while(cursor.moveToNext());
		}
	} catch (Exception e) {
		Log.e("Excpt GetSurvys", ""+e.getMessage());
	}
	
	return list;

}

/**
 * Returns an open cursor over every row of the named table, or null if the query throws; the
 * caller must close it.
 */
public Cursor getTableData(String table) {
	Cursor cursor = null;
	SQLiteDatabase db = this.getWritableDatabase();
	String query = "SELECT * FROM "+table;
	try {
		cursor = db.rawQuery(query, null);
	} catch (Exception ex) {
		Log.e("DBHandlere Error", ""+ex.getMessage());
	} 
	return cursor;
	
}
	
}
