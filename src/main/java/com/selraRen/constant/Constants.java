package com.selraRen.constant;

import android.os.Environment;

import java.util.Arrays;
import java.util.List;

/**
 * App-wide constants: external storage folders, preference keys and defaults.
 */
public class Constants {

	/** Built-in columns of a response table; they are not taken from the server column list. */
	public static final List<String> BUILT_IN_COLUMNS = Arrays.asList("id", "token", "submitdate",
			"lastpage", "startlanguage", "startdate", "datestamp", "ipaddr", "refurl");

	/** App folder on external storage; wiped on the first run. */
	public static final String SD_CARD_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + "/C_Lite";
	public static final String SD_CARD_surveysDir = SD_CARD_DIR + "/Surveys";
	public static final String SD_CARD_Photo_Dir = SD_CARD_DIR + "/Photos";
	public static final String SD_CARD_AUDIO_Dir = SD_CARD_DIR + "/Audio";
	/** Upload backups, used as a prefix: SD_CARD_BKPs + sid + "/". */
	public static final String SD_CARD_BKPs = SD_CARD_DIR + "/Backups/";
	/** Database copies go straight into the app folder, which exists after the splash. */
	public static final String SD_CARD_backUpDir = SD_CARD_DIR;
	/** Keeps the photos out of the gallery. */
	public static final String NO_MEDIA_FILE = SD_CARD_Photo_Dir + "/.nomedia";

	/** Preference key of the resume position; set to the current respondent id. */
	public static String SURVEY_STATUS = "SURVEY_STATUS";

	/** Survey id of the attendance survey. */
	public static final String ATTENDENCE = "111111";
	/** Preference key: true when the attendance survey is assigned. */
	public static final String ATTENDENCE_IS_MUST = "ATTENDENCE_IS_MUST";
	/** Preference key suffix for the survey title: sid + Title. */
	public static final String Title = "_title";
	/** Title of the question holding the respondent id. */
	public static final String CRespID = "CRespID";

	public static final boolean DEFAULT_UPDATE_OPTION = true;
	public static final boolean DEFAULT_UPLOAD_OPTION = true;
	public static final boolean DEFAULT_2G_OPTION = false;

	public static final int default_GPS_INTERVAL_IN_MIN = 15;
	/** true: TrackerService (Google API), false: TrackerService_Local_GPS. */
	public static final boolean SERVICE_MODE_GoogleApi = true;
	/** Preference key: time (ms) of the last tracked fix. */
	public static final String LAST_TRACKED_GPS = "LAST_TRACKED_GPS";
}
