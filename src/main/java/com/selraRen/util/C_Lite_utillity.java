package com.selraRen.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import com.selraRen.constant.Constants;
import com.selraRen.database.DatabaseHandler;
import com.selraRen.log.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers: question text clean-up, dates, device info, files.
 */
public class C_Lite_utillity {

	private static final String TAG = "C_Lite_utillity";

	/**
	 * Cleans LimeSurvey question HTML for display: drops scripts, styles and comments, turns
	 * paragraphs into line breaks and trims them. Other markup (img, b, i, font...) is kept.
	 * null gives "".
	 */
	public static String ParseQuestionString(String html) {
		if (html == null)
			return "";
		String str = html.replaceAll("(?is)<script.*?</script>", "")
				.replaceAll("(?is)<style.*?</style>", "")
				.replaceAll("(?s)<!--.*?-->", "")
				.replaceAll("(?i)<p(\\s[^>]*)?>", "")
				.replaceAll("(?i)</p>", "<br>")
				.replaceAll("(?i)&nbsp;", " ")
				.replaceAll("[\r\n\t]+", " ")
				.trim();
		// no leading or trailing line breaks
		str = str.replaceAll("(?i)^(\\s*<br\\s*/?>)+", "").replaceAll("(?i)(<br\\s*/?>\\s*)+$", "");
		return str.trim();
	}

	public static String Systen_Info() {
		return "Model : " + Build.MODEL
				+ "\nManufacturer : " + Build.MANUFACTURER
				+ "\nBrand : " + Build.BRAND
				+ "\nDevice : " + Build.DEVICE
				+ "\nProduct : " + Build.PRODUCT
				+ "\nAndroid : " + Build.VERSION.RELEASE
				+ "\nSDK : " + Build.VERSION.SDK_INT;
	}

	public static boolean IsToday(long timestamp) {
		Calendar now = Calendar.getInstance();
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(timestamp);
		return now.get(Calendar.YEAR) == cal.get(Calendar.YEAR)
				&& now.get(Calendar.DAY_OF_YEAR) == cal.get(Calendar.DAY_OF_YEAR);
	}

	/** "yyyy-MM-dd HH:mm:ss" (or "yyyy-MM-dd") to epoch ms; an unreadable date never expires. */
	public static long getTimeStamp(String date) {
		String[] formats = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"};
		for (String format : formats) {
			try {
				return new SimpleDateFormat(format, Locale.US).parse(date.trim()).getTime();
			} catch (Exception ex) {
			}
		}
		Log.e(TAG, "getTimeStamp unreadable date " + date);
		return Long.MAX_VALUE;
	}

	public static String getDate(long timestamp) {
		return new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(new Date(timestamp));
	}

	public static String getDateTime(long timestamp) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(timestamp));
	}

	public static String getDateCurrentTimeZone(long timestamp) {
		return DatabaseHandler.getDateCurrentTimeZone(timestamp);
	}

	public static void deleteRecursive(File fileOrDirectory) {
		if (fileOrDirectory.isDirectory()) {
			File[] children = fileOrDirectory.listFiles();
			if (children != null)
				for (File child : children)
					deleteRecursive(child);
		}
		fileOrDirectory.delete();
	}

	/**
	 * Re-encodes a JPEG: decoded at 1/sample of its size and saved with quality 100 - percent.
	 */
	public static void compressImage(String srcPath, String dstPath, int percent, int sample) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = sample;
			Bitmap bitmap = BitmapFactory.decodeFile(srcPath, options);
			if (bitmap == null) {
				Log.e(TAG, "compressImage can't decode " + srcPath);
				return;
			}
			FileOutputStream out = new FileOutputStream(dstPath);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100 - percent, out);
			out.close();
			bitmap.recycle();
		} catch (Exception ex) {
			Log.e(TAG, "compressImage " + ex.getMessage());
		}
	}

	/**
	 * Puts the typed answers into an expression: each key (e.g. Q1_SQ001, also as
	 * Q1_SQ001.NAOK or {Q1_SQ001}) is replaced by its answer.
	 */
	public static String replace_keywords(String expression, HashMap<String, String> answers) {
		if (answers == null)
			return expression;
		for (Map.Entry<String, String> entry : answers.entrySet()) {
			expression = replace(expression, Pattern.quote(entry.getKey()), entry.getValue());
		}
		return expression;
	}

	/** Puts the single typed answer in place of "this" (also this.NAOK / {this}). */
	public static String replace_keywords(String expression, String answer) {
		return replace(expression, "this", answer);
	}

	private static String replace(String expression, String key, String value) {
		Matcher m = Pattern.compile("\\{?\\b" + key + "(\\.NAOK|\\.value)?\\b\\}?").matcher(expression);
		return m.replaceAll(Matcher.quoteReplacement(value == null ? "" : value));
	}

	public static ArrayList<File> getPhotosFromSdcard() {
		return filesOf(new File(Constants.SD_CARD_Photo_Dir));
	}

	public static ArrayList<File> getAudioFromSdcard() {
		return filesOf(new File(Constants.SD_CARD_AUDIO_Dir));
	}

	/** Files in the respondent folders (one level down) of dir. */
	private static ArrayList<File> filesOf(File dir) {
		ArrayList<File> list = new ArrayList<>();
		File[] folders = dir.listFiles();
		if (folders != null)
			for (File folder : folders) {
				File[] files = folder.listFiles();
				if (files != null)
					for (File file : files)
						if (file.isFile())
							list.add(file);
			}
		Log.e(TAG, "files in " + dir + " : " + list.size());
		return list;
	}

	public static int get_differenceinMin(long from, long to) {
		return (int) ((to - from) / 60000);
	}

	public static float percentage(int part, int total) {
		if (total == 0)
			return 0;
		return part * 100f / total;
	}
}
