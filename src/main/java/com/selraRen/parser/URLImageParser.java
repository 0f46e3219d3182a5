package com.selraRen.parser;

import java.io.File;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.widget.TextView;

import com.selraRen.log.Log;

/**
 * Image source for Html.fromHtml in the question views: an <img src="..."> is shown from the
 * copy that the survey download saved as filesDir/_images/<sid>/<last part of the URL>.
 * A missing file answers null, so Html shows its own placeholder.
 */
public class URLImageParser implements Html.ImageGetter {

	private final TextView target;
	private final Context context;
	private final String sid;

	public URLImageParser(TextView target, Context context, String sid) {
		this.target = target;
		this.context = context;
		this.sid = sid;
	}

	@Override
	public Drawable getDrawable(String source) {
		String[] arr = source.split("/");
		File file = new File(context.getFilesDir().getAbsolutePath() + "/_images/" + sid + "/"
				+ arr[arr.length - 1]);
		Bitmap bitmap = file.exists() ? BitmapFactory.decodeFile(file.getAbsolutePath()) : null;
		if (bitmap == null) {
			Log.e("URLImageParser", "no local image " + file.getAbsolutePath());
			return null;
		}
		BitmapDrawable drawable = new BitmapDrawable(target.getResources(), bitmap);
		int width = drawable.getIntrinsicWidth();
		int height = drawable.getIntrinsicHeight();
		// an image wider than the laid-out text view is scaled down to its width
		int max = target.getWidth() - target.getPaddingLeft() - target.getPaddingRight();
		if (max > 0 && width > max) {
			height = height * max / width;
			width = max;
		}
		drawable.setBounds(0, 0, width, height);
		return drawable;
	}
}
