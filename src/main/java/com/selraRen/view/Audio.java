/*
 * Builds a question view that plays a bundled audio clip with a live waveform strip and collects a
 * five-step rating from a seek bar. getView inflates the rating layout and stacks the parsed
 * question text, a 50-pixel-tall VisualizerView and that layout in a vertical LinearLayout. It
 * then starts playback through initAudio. The player and visualizer are static, so a new getView
 * on any instance stops the clip of the previous one. When the user lets go of the bar, the
 * position is snapped to 0, 25, 50, 75 or 100 and stored in DataHolder under the question's SGQ
 * key.
 */
package com.selraRen.view;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.selraRen.R;
import com.selraRen.beans.Question_Bean;
import com.selraRen.constant.DataHolder;
import com.selraRen.constant.TAG_Bean;
import com.selraRen.log.Log;
import com.selraRen.util.C_Lite_utillity;

public class Audio extends View {

	private Context context;
	Question_Bean quest_bean;
	private SeekBar rate_bar;
	private volatile ImageView imoticon;

	public Audio(Context context) {
		super(context);
		this.context = context;
	}

	public Audio(Context context, Question_Bean bean) {
		super(context);
		this.context = context;
		quest_bean = bean;
	}

	/**
	 * These are static, so every instance shares one player and one visualizer, and each getView
	 * call releases and replaces them.
	 */
	public static Visualizer mVisualizer;
	public static MediaPlayer mMediaPlayer;
	VisualizerView visuals;

	public View getView(ViewGroup parent) {

		View view = LayoutInflater.from(context).inflate(R.layout.audio_view,
				parent, false);
		// Key built as sid X gid X qid, e.g. sid 12, gid 3, qid 45 give 12X3X45; it tags the bar
		// and keys the stored answers.
		final String sgq = quest_bean.getSid() + "X" + quest_bean.getGid()
				+ "X" + quest_bean.getQid();

		imoticon = (ImageView) view.findViewById(R.id.imoticon);
		rate_bar = (SeekBar) view.findViewById(R.id.rating_Bar);

		// The bar starts at 55, inside the 45 to 64 band, which matches the middle face c set
		// below.
		rate_bar.setProgress(55);
		rate_bar.setScaleY(2f);
		TAG_Bean tag = new TAG_Bean();
		tag.setTag_name(sgq);
		rate_bar.setTag(tag);

		imoticon.setImageResource(R.drawable.c);
		rate_bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			int progressChanged = 0;

			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				progressChanged = progress;
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
				progressChanged = seekBar.getProgress();
			}

			public void onStopTrackingTouch(SeekBar seekBar) {

				// Snap the released position to one of five rating steps
				int progress = progressChanged;
				// Example: a release at 58 falls in the 45 to 64 band, shows face c, moves the bar
				// to 50 and stores 50.
				if (progress < 20) {
					imoticon.setImageResource(R.drawable.a);
					progress = 0;
					seekBar.setProgress(progress);
				} else if (progress >= 20 && progress < 45) {
					imoticon.setImageResource(R.drawable.b);
					progress = 25;
					seekBar.setProgress(progress);

				} else if (progress >= 45 && progress < 65) {
					imoticon.setImageResource(R.drawable.c);
					progress = 50;
					seekBar.setProgress(progress);

				} else if (progress >= 65 && progress < 90) {
					imoticon.setImageResource(R.drawable.d);
					progress = 75;
					seekBar.setProgress(progress);

				} else if (progress >= 90 && progress <= 100) {
					imoticon.setImageResource(R.drawable.e);
					progress = 100;
					seekBar.setProgress(progress);
				}

				TAG_Bean tag = (TAG_Bean) rate_bar.getTag();
				// The tag keeps the raw released position (58 in the example), while DataHolder
				// below receives the snapped value.
				tag.setAnswer("" + progressChanged);
				rate_bar.setTag(tag);
				Log.e("seek bar progress:", "" + progressChanged);
				DataHolder.getInstance().putRes(sgq,
						"" + progress);
				DataHolder.getInstance().putSGQ(
						sgq, "" + progress);
			}
		});

		LinearLayout Qlayout = new LinearLayout(context);
		Qlayout.setOrientation(LinearLayout.VERTICAL);
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		Qlayout.setLayoutParams(lp);

		TextView text = new TextView(context);
		String Str = C_Lite_utillity.ParseQuestionString(
				quest_bean.getQuestion());
		text.setText(Str);
		text.setTag("PlainText");
		text.setId(1000);

		visuals = new VisualizerView(context);

		ViewGroup.LayoutParams Visual_lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 50);

		initAudio();

		Qlayout.addView(text, lp);
		Qlayout.addView(visuals, Visual_lp);
		Qlayout.addView(view);

		return Qlayout;
	}

	private void initAudio() {
		// The previous shared visualizer and player are released before new ones replace them; the
		// visualizer is tested through the player because initAudio always sets both together.
		if (mMediaPlayer != null) {
			mVisualizer.release();
			mMediaPlayer.release();
		}
		mMediaPlayer = MediaPlayer.create(context, R.raw.airtel);

		// The visualizer is built from the player's audio session id, so the player must exist
		// first.
		setupVisualizerFxAndUI();
		{
			mVisualizer.setEnabled(true);
		}

		mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				// Capture stops when the clip ends, so the waveform strip stops updating.
				mVisualizer.setEnabled(false);
			}
		});
		mMediaPlayer.start();
	}

	private void setupVisualizerFxAndUI() {

		// Create the Visualizer object and attach it to our media player.
		mVisualizer = new Visualizer(mMediaPlayer.getAudioSessionId());
		// Index 1 of the capture size range is the largest size, giving the most waveform samples
		// per capture.
		mVisualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
		// Waveform data is delivered at half the maximum capture rate and FFT data is not
		// requested, so onFftDataCapture stays empty.
		mVisualizer.setDataCaptureListener(
				new Visualizer.OnDataCaptureListener() {
					public void onWaveFormDataCapture(Visualizer visualizer,
							byte[] bytes, int samplingRate) {
						visuals.updateVisualizer(bytes);
					}

					public void onFftDataCapture(Visualizer visualizer,
							byte[] bytes, int samplingRate) {
					}
				}, Visualizer.getMaxCaptureRate() / 2, true, false);
	}

}
