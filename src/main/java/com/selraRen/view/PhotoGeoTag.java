package com.selraRen.view;

import android.content.Context;

import com.selraRen.beans.Question_Bean;

/**
 * The {GEO_PHOTOS} question. Pictures are taken, listed and answered as in Photo, which reads a
 * picture's EXIF location back when showing it.
 */
public class PhotoGeoTag extends Photo {

	public PhotoGeoTag(Context context, Question_Bean bean) {
		super(context, bean);
	}
}
