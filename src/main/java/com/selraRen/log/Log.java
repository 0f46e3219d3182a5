package com.selraRen.log;

/**
 * App logger: same calls as android.util.Log, but a null message is logged as "null"
 * instead of throwing (many callers pass e.getMessage()).
 */
public final class Log {

	private Log() {
	}

	public static int e(String tag, String msg) {
		return android.util.Log.e(tag, String.valueOf(msg));
	}

	public static int i(String tag, String msg) {
		return android.util.Log.i(tag, String.valueOf(msg));
	}

	public static int d(String tag, String msg) {
		return android.util.Log.d(tag, String.valueOf(msg));
	}
}
