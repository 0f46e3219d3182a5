package com.selraRen.loaders;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.ProgressBar;

/**
 * Loading spinner shown while a survey page is built; one per Context.
 */
public class Switch_Progress extends Dialog {

	private static Switch_Progress instance;
	private final Context owner;

	private Switch_Progress(Context context) {
		super(context);
		owner = context;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(new ProgressBar(context));
		if (getWindow() != null)
			getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setCancelable(false);
	}

	public static Switch_Progress getInstance(Context context) {
		if (instance == null || instance.owner != context)
			instance = new Switch_Progress(context);
		return instance;
	}
}
