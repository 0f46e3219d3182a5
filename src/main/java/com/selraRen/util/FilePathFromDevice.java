package com.selraRen.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import com.selraRen.log.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Turns a picked file's Uri (file://, MediaStore or documents content://) into a file path.
 * When no path can be found the content is copied into the cache folder and that copy's path
 * is returned, so the result is never null.
 */
public class FilePathFromDevice {

	public static String getPath(Context context, Uri uri) {
		String path = null;
		try {
			if ("file".equalsIgnoreCase(uri.getScheme())) {
				path = uri.getPath();
			} else if (Build.VERSION.SDK_INT >= 19 && DocumentsContract.isDocumentUri(context, uri)) {
				String docId = DocumentsContract.getDocumentId(uri);
				// A document id has the form "type:rest". split[0] picks the branch and split[1]
				// is the relative path or the row id, so "image:42" queries the Images table with
				// _id=42. An id without ":" makes split[1] throw, which the catch turns into the
				// cache copy.
				String[] split = docId.split(":");
				if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
					// Only the primary volume gets a path here. Other volumes leave path null and
					// end in the copy.
					if ("primary".equalsIgnoreCase(split[0]))
						path = Environment.getExternalStorageDirectory() + "/" + split[1];
				} else if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
					Uri contentUri = null;
					if ("image".equals(split[0]))
						contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
					else if ("video".equals(split[0]))
						contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
					else if ("audio".equals(split[0]))
						contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
					if (contentUri != null)
						path = getDataColumn(context, contentUri, "_id=?", new String[]{split[1]});
				}
			} else if ("content".equalsIgnoreCase(uri.getScheme())) {
				path = getDataColumn(context, uri, null, null);
			}
		} catch (Exception ex) {
			// The exception is swallowed so that the fallback below still runs.
			Log.e("FilePathFromDevice", "" + ex.getMessage());
		}
		// canRead also covers a _data value that names a file this app cannot open.
		if (path == null || !new File(path).canRead())
			path = copyToCache(context, uri);
		return path;
	}

	private static String getDataColumn(Context context, Uri uri, String selection, String[] args) {
		Cursor cursor = null;
		try {
			// The projection is only the DATA column. The first row's value is returned, or null
			// when there are no rows or the query fails.
			cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA},
					selection, args, null);
			if (cursor != null && cursor.moveToFirst())
				return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
		} catch (Exception ex) {
			Log.e("FilePathFromDevice", "" + ex.getMessage());
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return null;
	}

	private static String copyToCache(Context context, Uri uri) {
		File file = new File(context.getCacheDir(), "picked_" + System.currentTimeMillis());
		try {
			InputStream in = context.getContentResolver().openInputStream(uri);
			OutputStream out = new FileOutputStream(file);
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) != -1)
				out.write(buffer, 0, read);
			out.close();
			in.close();
		} catch (Exception ex) {
			// Even when the copy fails, the path of the possibly empty or absent file is still
			// returned.
			Log.e("FilePathFromDevice", "copy " + ex.getMessage());
		}
		return file.getAbsolutePath();
	}
}
