/*
 * Builds a question view that records the respondent's spoken answer and plays it back. The
 * constructor reads the respondent id from shared preferences and obtains a recorder for that
 * respondent and survey. getView works out the answer file path and builds a hidden zero-size
 * EditText that carries the answer name and mandatory flag, along with mic and play buttons. The
 * mic button toggles recording through CustomAudioRecorder's static isManualRecordingOn flag.
 * Starting a recording stores the file's bare name in DataHolder under the SGQ key. The play
 * button toggles a MediaPlayer on the recorded file.
 */
package com.selraRen.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selraRen.R;
import com.selraRen.audio_rec.CustomAudioRecorder;
import com.selraRen.beans.Question_Bean;
import com.selraRen.constant.Constants;
import com.selraRen.constant.DataHolder;
import com.selraRen.constant.TAG_Bean;
import com.selraRen.log.Log;
import com.selraRen.util.C_Lite_utillity;

import java.io.File;
import java.util.ArrayList;

public class Audio_recording extends View {

	private Context context;
	String survey_id = "_";
	Question_Bean quest_bean;
	CustomAudioRecorder recorder;
	private EditText edit;
	private volatile ImageView ic_mic, ic_play;
	/**
	 * Static, so all instances share one blinking animation, recreated by each getView call.
	 */
	private static Animation animation;
	SharedPreferences shared;
	String Resp_id;

	public Audio_recording(Context context) {
		super(context);
		this.context = context;
	}

	public Audio_recording(Context context, Question_Bean bean) {
		super(context);
		this.context = context;
		quest_bean = bean;
		survey_id = "" + quest_bean.getSid();
		shared = context.getSharedPreferences("com.selraren",
				Context.MODE_PRIVATE);
		// Falls back to "_" when no respondent id is saved, and that value then also names the
		// folder and file.
		Resp_id = shared.getString("RESPID", "_");
		recorder = CustomAudioRecorder.getInstance(Resp_id, survey_id);

		audios = new ArrayList<String>();

	}

	private volatile String file_name = null;
	MediaPlayer mp = null;
	private ArrayList<String> audios;

	public View getView(ViewGroup parent) {

		View view = LayoutInflater.from(context).inflate(
				R.layout.audio_record_view, parent, false);

		// Blink for the mic icon: alpha fades from 1 to 0 over 800 ms, then reverses, repeating
		// until cleared.
		animation = new AlphaAnimation(1F, 0F);
		animation.setDuration(800);
		animation.setInterpolator(new LinearInterpolator());
		animation.setRepeatCount(Animation.INFINITE);
		animation.setRepeatMode(Animation.REVERSE);

		final String sgq = quest_bean.getSid() + "X" + quest_bean.getGid()
				+ "X" + quest_bean.getQid();

		File dir = new File(Constants.SD_CARD_AUDIO_Dir + "/" + Resp_id);
		{
			if (!dir.exists()) {
				dir.mkdirs();
			}
		}
		// Example: respondent 7, survey 12 and key 12X3X45 give the audio dir plus
		// /7/12_7_12X3X45.mp3.
		file_name = dir + "/" + survey_id + "_" + Resp_id + "_" + sgq + ".mp3";

		edit = new EditText(context);
		// Zero width and height keep the field invisible; it carries the answer text and its
		// TAG_Bean.
		edit.setHeight(0);
		edit.setWidth(0);
		TAG_Bean tag = new TAG_Bean();
		tag.setTag_name(sgq);
		tag.setCount(0);
		// The mandatory flag is 1 for "Y" in any letter case, else 0.
		tag.setMendatory(quest_bean.getMandatory().equalsIgnoreCase("Y") ? 1
				: 0);
		edit.setTag(tag);

		// A recording left from an earlier visit is restored as the answer without a new tap.
		if (new File(file_name).exists()) {

			String ans = survey_id + "_" + Resp_id + "_" + sgq + ".mp3";
			edit.setText(ans);
			DataHolder.getInstance().putRes(sgq,
					ans);
			DataHolder.getInstance().putSGQ(sgq,
					ans);
		}

		ic_mic = (ImageView) view.findViewById(R.id.ic_mic);

		ic_mic.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				try {

					// Disabled while handling so a quick second tap cannot start or stop twice;
					// the finally block re-enables it on every path.
					ic_mic.setEnabled(false);

					if (CustomAudioRecorder.isManualRecordingOn) {

						recorder.stopManualRecording();
						Toast.makeText(
								context,
								"Recording stopped",
								Toast.LENGTH_SHORT).show();
						ic_mic.clearAnimation();
						ic_mic.setColorFilter(null);

					} else {

						Log.e("audio file", " " + file_name);

						// The recorder returns the path it uses, which replaces file_name so
						// playback reads that path.
						file_name = recorder
								.startRecordManual(0, file_name);

						audios.add(file_name);

						Toast.makeText(
								context,
								"Recording started",
								Toast.LENGTH_SHORT).show();
						ic_mic.startAnimation(animation);

						// The stored answer is the bare file name, not the full path, matching the
						// restored case above.
						edit.setText(survey_id + "_" + Resp_id + "_" + sgq
								+ ".mp3");

						String ans = edit.getText().toString();
						DataHolder.getInstance().putRes(sgq, ans);

						DataHolder.getInstance().putSGQ(sgq,
								ans);
					}

					ic_mic.setEnabled(true);

				} catch (Exception e) {
					Log.e("Audio record excp>> ", e.toString());
					// On failure the blinking and tint are cleared so the icon does not keep
					// looking like it is recording.
					ic_mic.clearAnimation();
					ic_mic.setColorFilter(null);

				} finally {
					ic_mic.setEnabled(true);
				}

			}
		});

		ic_play = (ImageView) view.findViewById(R.id.ic_play);

		ic_play.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				try {

					// A tap during playback stops it. Otherwise the last player is released and a
					// new one is created.
					if (mp != null && mp.isPlaying()) {

						mp.stop();
						ic_play.setImageResource(R.drawable.play_button);

					} else {
						// Nothing plays until a recording file exists at file_name.
						if (new File(file_name).exists()) {

							if (mp != null)
								mp.release();
							mp = new MediaPlayer();
							mp.setDataSource(file_name);
							mp.prepare();
							mp.start();
							ic_play.setImageResource(R.drawable.stop);

							mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

								@Override
								public void onCompletion(MediaPlayer mp) {
									ic_play.setImageResource(R.drawable.play_button);
								}
							});
							mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {

								@Override
								public boolean onError(MediaPlayer mp, int what,
										int extra) {
									ic_play.setImageResource(R.drawable.play_button);
									// Returning false makes MediaPlayer also call the completion
									// listener, which resets the same icon.
									return false;
								}
							});

						}
					}
				} catch (Exception e) {
					Log.e("Audio play Excp>> ", e.toString());
				}

			}
		});

		LinearLayout Qlayout = new LinearLayout(context);
		Qlayout.setOrientation(LinearLayout.VERTICAL);
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		Qlayout.setLayoutParams(lp);

		TextView text = (TextView) view.findViewById(R.id.question_text);
		String Str = C_Lite_utillity.ParseQuestionString(
				quest_bean.getQuestion());
		text.setText(Str);
		text.setTag("AudioRecorder");

		Qlayout.addView(edit, new ViewGroup.LayoutParams(0, 0));
		Qlayout.addView(view);

		return Qlayout;
	}

}
