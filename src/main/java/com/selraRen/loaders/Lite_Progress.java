package com.selraRen.loaders;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The app's progress dialog: a spinner with a title and a message.
 */
public class Lite_Progress extends ProgressDialog {

	public Lite_Progress(Context context) {
		super(context);
		setProgressStyle(ProgressDialog.STYLE_SPINNER);
		setIndeterminate(true);
	}
}
