/*
 * Builds the view for one survey photo question and keeps its answer in sync with the photo files
 * on storage. getView inflates a layout with a camera icon, the question text and a horizontal
 * list of thumbnails. It also adds a hidden zero-size EditText that carries the answer. Photos
 * live in a per-respondent folder under Constants.SD_CARD_Photo_Dir and are matched by a
 * sid_RESPID_SGQ name prefix. ImageLoader rescans that folder into the images list. UpdateAnswer
 * then joins the file names into the EditText and DataHolder, and it is called again after a
 * deletion or a gallery import.
 */
package com.selraRen.view;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selraRen.R;
import com.selraRen.beans.Question_Bean;
import com.selraRen.camera.CameraActivity;
import com.selraRen.constant.Constants;
import com.selraRen.constant.DataHolder;
import com.selraRen.constant.TAG_Bean;
import com.selraRen.database.DatabaseHandler;
import com.selraRen.fragments.GlobalQuestFragment;
import com.selraRen.gps.GeoDegree;
import com.selraRen.log.Log;
import com.selraRen.ui.LaunchSurveyActivity;
import com.selraRen.util.C_Lite_utillity;
import com.selraRen.util.FilePathFromDevice;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Date;
import java.util.ArrayList;

/**
 * Although this extends View, it is used as a factory: callers add the layout returned by getView,
 * and this object holds the state that the layout's listeners rely on.
 */
public class Photo extends View {

	private volatile ImageView ic_camera;
	private final static int ACTION_REQUEST_CAMERA = 1;
	public static final int ACTION_REQUEST_GALLERY = 1881;

	private Location location;

	private String path;

	private TextView no_photo;

	private static final int FADE_DURATION = 500;

	private Context context;

	String survey_id = "_";
	/**
	 * Static, so every Photo instance shares it; the last constructor that takes a Question_Bean
	 * decides the respondent folder and name prefix for all instances.
	 */
	private static String RESP_ID = "__";

	EditText edit;

	String SGQ;
	Question_Bean quest_bean;
	private File[] listFile;
	private ArrayList<String> images = new ArrayList<String>();
	private RecyclerView mRecyclerView;
	private RecyclerView.Adapter imageAdapter;
	private RecyclerView.LayoutManager mLayoutManager;

	private String initialURI = null;
	SharedPreferences shared;
	/**
	 * Base of the respondent folder that seleceted creates when a gallery image is imported;
	 * photo_dir is appended to it.
	 */
	String photo_path = Constants.SD_CARD_Photo_Dir + "/";
	String init_path;
	private String photo_dir;
	DatabaseHandler db;

	public void Resume() {
		try {
			new ImageLoader().execute();
		} catch (Exception ex) {
			Log.e("Excp onAttachedToWindow", "" + ex.getMessage());
		}

	}

	public Photo(Context context) {
		super(context);
		this.context = context;
	}

	public Photo(Context context, Question_Bean bean) {
		super(context);
		this.context = context;
		quest_bean = bean;
		survey_id = quest_bean.getSid() + "";
		shared = context.getSharedPreferences("com.selraren",
				Context.MODE_PRIVATE);
		// Falls back to "_" when no respondent id has been stored, so photos then go to a folder
		// named "_".
		RESP_ID = shared.getString("RESPID", "_");
		photo_dir = RESP_ID;
	}

	public View getView(ViewGroup parent) {

		View view = LayoutInflater.from(context).inflate(
				R.layout.photos_view, parent, false);

		// The SGQ key joins survey, group and question ids with "X". For example, sid 12, gid 3
		// and qid 45 give "12X3X45", which is both the answer key and part of every file name.
		String sgq = quest_bean.getSid() + "X" + quest_bean.getGid() + "X"
				+ quest_bean.getQid();
		// This fixed "_1.jpg" name is only used for the existence check below; any tap on the
		// camera icon replaces it with a timestamped name.
		path = Constants.SD_CARD_Photo_Dir + "/" + photo_dir + "/" + RESP_ID
				+ "_" + sgq + "_1.jpg";
		SGQ = sgq;
		init_path = quest_bean.getSid() + "_" + RESP_ID + "_" + SGQ;

		ic_camera = (ImageView) view.findViewById(R.id.ic_camera);
		ic_camera.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Each tap creates a fresh timestamped target, so a new capture or import never
				// overwrites an earlier photo of the same question.
				path = getFileNameV2();

				show_picker();
			}
		});
		// This zero-size field is never seen. Its TAG_Bean carries the SGQ key and a mandatory
		// flag (1 when the bean's mandatory value is "Y", ignoring case, else 0), and its text
		// holds the comma-joined answer.
		edit = new EditText(context);
		edit.setHeight(0);
		edit.setWidth(0);
		TAG_Bean tag = new TAG_Bean();
		tag.setTag_name(sgq);
		tag.setCount(0);
		tag.setMendatory((quest_bean.getMandatory())
				.equalsIgnoreCase("Y") ? 1 : 0);

		edit.setTag(tag);

		LinearLayout Qlayout = new LinearLayout(context);
		Qlayout.setOrientation(LinearLayout.VERTICAL);
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		Qlayout.setLayoutParams(lp);

		TextView text = (TextView) view.findViewById(R.id.question_text);
		String questionText = C_Lite_utillity.ParseQuestionString(quest_bean.getQuestion());
		text.setText(questionText);
		text.setTag("CAMERA");

		Qlayout.addView(view);
		Qlayout.addView(edit, new LinearLayout.LayoutParams(0, 0));
		mRecyclerView = (RecyclerView) view.findViewById(R.id.photos_recycler_view);
		no_photo = (TextView) view.findViewById(R.id.no_photo);
		photo_dir = RESP_ID;


		db = DatabaseHandler.getInitinstance(context);

		// Must run after mRecyclerView, no_photo and edit are assigned, because the loader's
		// onPostExecute and UpdateAnswer use all three.
		Resume();

		if (new File(path).exists()) {
			UpdateAnswer();
		}

		return Qlayout;
	}


	/**
	 * Rebuilds images from scratch on each call. Only top-level entries whose names start with
	 * init_path are kept. A matching subfolder adds all of its children without a prefix check,
	 * and if the folder does not exist the list stays empty.
	 */
	private void getFromSdcard() {
		images = new ArrayList<String>();
		File file = new File(Constants.SD_CARD_Photo_Dir + "/" + photo_dir
				+ "/");
		if (file.isDirectory()) {
			listFile = file.listFiles();

			for (int i = 0; i < listFile.length; i++) {
				String temp_file = listFile[i].getAbsoluteFile().getName();

				if (temp_file.startsWith(init_path)) {
					if (listFile[i].isDirectory()) {
						File[] subFiles = listFile[i].listFiles();

						for (int j = 0; j < subFiles.length; j++)
							images.add(subFiles[j].getAbsolutePath());

					} else {
						images.add(listFile[i].getAbsolutePath());
					}
				}
			}
		}
		Log.e("List", " " + images);
	}

	private class ImageAdptr extends
			RecyclerView.Adapter<ImageAdptr.DataObjectHolder> {

		/**
		 * Screen density is used to size thumbnails: 100 dp at density 2.0 gives (int)(200 + 0.5)
		 * = 200 pixels.
		 */
		float density = getResources().getDisplayMetrics().density;

		public ImageAdptr() {
		}

		@Override
		public DataObjectHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.galleryitem, parent, false);
			return new DataObjectHolder(view);
		}

		@Override
		public void onBindViewHolder(DataObjectHolder holder, int position) {
			// The position is stored as the view id so that the click listener in DataObjectHolder
			// can find the matching entry in images.
			holder.imageview.setId(position);


			int padding_100dp = (int) ((100 * density) + 0.5f);
			Picasso.with(context).load(new File(images.get(position))).resize(padding_100dp, padding_100dp).centerCrop().into(holder.imageview);
		}

		@Override
		public int getItemCount() {
			return images == null ? 0 : images.size();
		}

		public class DataObjectHolder extends RecyclerView.ViewHolder {
			ImageView imageview;
			TextView info;
			int id;

			public DataObjectHolder(View itemView) {
				super(itemView);
				imageview = (ImageView) itemView.findViewById(R.id.thumbImage);
				info = (TextView) itemView.findViewById(R.id.info_image);

				imageview.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// the view id holds the adapter position
						int id = v.getId();
						// The title is the file name plus its parent folder. For example,
						// ".../R7/12_R7_12X3X45_1.jpg" shows as "12_R7_12X3X45_1.jpg(R7)".
						String[] arr = images.get(id).split("/");
						String category = arr[arr.length - 2];
						String name = arr[arr.length - 1] + "(" + category + ")";
						showImage(name, images.get(id));
					}
				});
			}
		}
	}

	public void showImage(String title, final String file) {
		final Dialog dialog = new Dialog(context, R.style.DialogAnimation);
		dialog.getWindow().setGravity(Gravity.CENTER);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.image_viewer);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setTitle(title);
		ImageView submit = (ImageView) dialog.findViewById(R.id.button_ok);
		TextView name = (TextView) dialog.findViewById(R.id.file_name);
		TextView size = (TextView) dialog.findViewById(R.id.file_size);
		TextView date = (TextView) dialog.findViewById(R.id.file_date);
		LinearLayout container = (LinearLayout) dialog.findViewById(R.id.container);

		ImageView imageViewer = (ImageView) dialog.findViewById(R.id.imageViewer);
		ImageView delete = (ImageView) dialog.findViewById(R.id.delete);

		setScaleAnimation(container);

		File imageFile = new File(file);
		Date lastModDate = new Date(imageFile.lastModified());
		// Integer division rounds down, so a 2047-byte file shows as 1 KB and anything under 1024
		// bytes shows as 0 KB.
		long length = imageFile.length() / 1024;

		name.setText("File Name : " + title);
		size.setText("Size : " + length + " KB");
		date.setText("Date : " + lastModDate);

		// EXIF location is only written to the log; any read failure is caught, so the dialog
		// still opens.
		try {
			final GeoDegree degree = new GeoDegree(new ExifInterface(file));
			Log.e("GeoDegree ", " :::: " + degree.getLatitude() + " , " + degree.getLongitude());

			float[] latLong = new float[2];
			if (new ExifInterface(file).getLatLong(latLong)) {
				Log.e("Latitude:  ***** ", "Latitude:  " + latLong[0]);
				Log.e("Longitude: ***** ", "Longitude: " + latLong[1]);
			}
		} catch (Exception ex) {
			Log.e("GeoDegree excpt", " " + ex.getMessage());
		}

		Picasso.with(context).load(imageFile).into(imageViewer);

		dialog.show();

		submit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});

		delete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Deleting removes the file, its list entry and its part of the answer together,
				// so the stored answer stops naming the file.
				new File(file).delete();
				images.remove(file);
				imageAdapter.notifyDataSetChanged();
				if (imageAdapter.getItemCount() <= 0)
					no_photo.setVisibility(View.VISIBLE);
				UpdateAnswer();
				dialog.cancel();
			}
		});
	}

	private void setScaleAnimation(View view) {
		// Grows the view from zero to full size around its centre over FADE_DURATION milliseconds.
		ScaleAnimation anim = new ScaleAnimation(0.0f, 1.0f, 0.0f,
				1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		anim.setDuration(FADE_DURATION);
		view.startAnimation(anim);
	}

	/**
	 * Rebuilds the prefix and adds the current time in milliseconds. With RESP_ID "R7" and SGQ
	 * "12X3X45" this gives ".../R7/12_R7_12X3X45_<millis>.jpg", which getFromSdcard will match.
	 */
	private String getFileNameV2() {
		init_path = quest_bean.getSid() + "_" + RESP_ID + "_" + SGQ;
		path = Constants.SD_CARD_Photo_Dir + "/" + photo_dir + "/" + init_path
				+ "_" + System.currentTimeMillis() + ".jpg";
		return path;
	}

	private void show_picker() {

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("Choose Image to compare");

		builder.setItems(new CharSequence[] { "Gallery", "Camera" },
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case 0: {
								Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
								intent.setType("image/*");
								Intent chooser = Intent.createChooser(intent, "Choose a Picture");
								// The gallery result comes back to the GlobalQuestFragment in
								// R.id.Fragframe, not to this object. That fragment is expected to
								// pass it on to seleceted, which writes to the path chosen on the
								// last tap.
								GlobalQuestFragment fragment=(GlobalQuestFragment) ((LaunchSurveyActivity) context).getSupportFragmentManager().findFragmentById(R.id.Fragframe);
								fragment.startActivityForResult(chooser, ACTION_REQUEST_GALLERY);

								break;
							}
							case 1: {
								// The camera screen gets the target path and ids and saves the
								// photo itself; nothing here reloads the list when it returns.
								Intent i = new Intent(context, CameraActivity.class);
								i.putExtra("RESPID", RESP_ID);
								i.putExtra("SURVEY_ID", survey_id);
								i.putExtra("path", path);
								context.startActivity(i);
								break;
							}
						}
					}
				});
		builder.show();
	}

	// handle the galary intent
	public String seleceted(int requestCode, int resultCode, Intent data) {
		Log.e("galary_listener", "seleceted called");
		// Only a successful gallery pick with non-null data is handled; every other request or
		// result is ignored, and the method always returns null.
		switch (requestCode) {
			case ACTION_REQUEST_GALLERY:
				if (resultCode == Activity.RESULT_OK) {
					if (data != null) {
						Uri mImageCaptureUri = data.getData();
						File dir = new File(photo_path + photo_dir);
						if (!dir.exists()) {
							dir.mkdirs();
						}
						String selected = FilePathFromDevice.getPath(context, mImageCaptureUri);
						File file = new File(selected);
						file.getName();
						try {
							// The picked image is copied into the timestamped path, so the
							// original in the gallery is left as it is.
							File new_file = new File(path);
							if (!new_file.exists()) {
								new_file.createNewFile();
							}
							Log.e("copying", " " + file + " , " + path);
							copy(file, new_file);
							int compress_percent = 0;
							C_Lite_utillity.compressImage(path, path, compress_percent, 2);
							UpdateAnswer();

						} catch (Exception ex) {
							Log.e("copy Excpt", " " + ex.getMessage());
						}

					}
				}
				break;

		}

		return null;
	}

	public void copy(File src, File dst) throws IOException {
		InputStream in = new FileInputStream(src);
		OutputStream out = new FileOutputStream(dst);

		// Transfer bytes from in to out
		byte[] buf = new byte[1024];
		int len;
		// Reads in 1 KB chunks until read returns -1 at end of stream.
		while ((len = in.read(buf)) > 0) {
			out.write(buf, 0, len);
		}
		in.close();
		out.flush();
		out.close();
	}

	/**
	 * All the work runs on the UI thread: the folder scan happens in onPreExecute while the
	 * progress dialog is showing, and doInBackground does nothing.
	 */
	public class ImageLoader extends AsyncTask<Void, Void, Void> {
		ProgressDialog pd = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd = new ProgressDialog(context);
			pd.setTitle("Loading Photos");
			pd.setMessage("please wait...");
			pd.setCancelable(false);
			pd.show();

			getFromSdcard();
		}

		@Override
		protected Void doInBackground(Void... params) {
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			// A new adapter is created on every reload, and it reads the images list that
			// onPreExecute has just rebuilt.
			imageAdapter = new ImageAdptr();
			mRecyclerView.setHasFixedSize(true);
			mLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
			mRecyclerView.setLayoutManager(mLayoutManager);
			mRecyclerView.setAdapter(imageAdapter);


			if (pd != null)
				pd.dismiss();

			if (imageAdapter.getItemCount() <= 0) {
				no_photo.setVisibility(View.VISIBLE);
			} else {
				no_photo.setVisibility(View.GONE);
			}

			UpdateAnswer();
		}
	}

	private String getFileNameByPath(String file) {
		return new File(file).getName();
	}

	/**
	 * The answer is built from the images list in memory, not from a fresh scan. For example,
	 * files ".../a.jpg" and ".../b.jpg" give "a.jpg,b.jpg", and an empty list gives "".
	 */
	private void UpdateAnswer() {
		ArrayList<String> temp = new ArrayList<String>();
		for (String name : images) {
			String FileName = getFileNameByPath(name);
			temp.add(FileName);
		}
		String answer = TextUtils.join(",", temp);
		edit.setText(answer);
		// The same answer is stored under SGQ in both DataHolder maps.
		DataHolder.getInstance().putRes(SGQ, answer);
		DataHolder.getInstance().putSGQ(SGQ, answer);
	}

}
