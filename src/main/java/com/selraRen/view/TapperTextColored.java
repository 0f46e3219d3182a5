/*
 * Builds a tap-to-classify question from an inflated layout: three buttons pick a category
 * (positive, average, negative), and tapped words in the question text are colored and filed under
 * the current category. A button's onClick sets color and selected. Each word's ClickableSpan,
 * created by init, reads those fields at tap time, appends the word to that category's comma list,
 * and writes all three lists as one string under the sid X gid X qid key to DataHolder. getView
 * must run before any tap because it fills sgq, definitionView and the button listeners.
 */
package com.selraRen.view;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.TextView.BufferType;

import com.selraRen.R;
import com.selraRen.beans.Question_Bean;
import com.selraRen.constant.DataHolder;
import com.selraRen.constant.TAG_Bean;
import com.selraRen.log.Log;
import com.selraRen.util.C_Lite_utillity;

import java.text.BreakIterator;
import java.util.Locale;

public class TapperTextColored extends View implements OnClickListener {

	private Context context;
	private TextView definitionView;
	private String sgq;

	private Question_Bean quest_bean;

	/**
	 * Per-category tapped words, each followed by a comma. The tPd_* fields below hold the same
	 * lists without the trailing comma, so all three can be written on every tap.
	 */
	private String TAPPED_positive = "";
	private String TAPPED_average = "";
	private String TAPPED_negative = "";
	private volatile Button _posi;
	private volatile Button _average;
	private volatile Button _negat;

	String tPd_neg = "";
	String tPd_ave = "";
	String tPd_pos = "";

	/**
	 * Current category: 1 is positive, 0 is average and -1 is negative. Together with color, it
	 * starts as average and black until a button is pressed.
	 */
	int selected = 0;
	private int color = Color.BLACK;

	public TapperTextColored(Context context) {
		super(context);
		this.context = context;
	}

	public TapperTextColored(Context context, Question_Bean bean) {
		super(context);
		this.context = context;
		this.quest_bean = bean;
	}

	public View getView(ViewGroup parent) {
		// With attachToRoot false, the layout takes its params from parent without being added to
		// it; the caller adds the returned view.
		View v = LayoutInflater.from(context).inflate(
				R.layout.tapper_color_view, parent, false);

		// For example, sid 12, gid 3 and qid 45 give "12X3X45".
		sgq = quest_bean.getSid() + "X" + quest_bean.getGid() + "X"
				+ quest_bean.getQid();

		_posi = (Button) v.findViewById(R.id.btn_posi);
		_average = (Button) v.findViewById(R.id.btn_average);
		_negat = (Button) v.findViewById(R.id.btn_neg);
		definitionView = (TextView) v.findViewById(R.id.text);

		TAG_Bean tag=new TAG_Bean();
		tag.setTag_name("{TEXT_SELECT_COLOR}");
		// The tag starts with the answer "positive"; the tap handler below never changes it.
		tag.setAnswer("positive");
		
		definitionView.setTag(tag);
		definitionView.setId(896754);
		_posi.setOnClickListener(this);
		_average.setOnClickListener(this);
		_negat.setOnClickListener(this);

		String Str = C_Lite_utillity
				.ParseQuestionString(quest_bean.getQuestion());
		// Plain text, so the span offsets in init match the displayed string.
		Str = Html.fromHtml(Str).toString();
		definitionView.setText(Str);
		init();
		return v;
	}

	private void init() {
		String definition = definitionView.getText().toString();
		// LinkMovementMethod delivers taps to the ClickableSpans, SPANNABLE text allows the cast
		// to Spannable, and the transparent highlight hides the tap background.
		definitionView.setMovementMethod(LinkMovementMethod.getInstance());
		definitionView.setText(definition, BufferType.SPANNABLE);
		definitionView.setHighlightColor(Color.TRANSPARENT);
		Spannable spans = (Spannable) definitionView.getText();
		BreakIterator iterator = BreakIterator.getWordInstance(Locale.US);
		iterator.setText(definition);
		// Only word segments starting with a letter or digit get a span; the spaces and
		// punctuation between words are skipped.
		int start = iterator.first();
		for (int end = iterator.next(); end != BreakIterator.DONE; start = end, end = iterator
				.next()) {
			String possibleWord = definition.substring(start, end);
			if (Character.isLetterOrDigit(possibleWord.charAt(0))) {
				ClickableSpan clickSpan = getClickableSpan(possibleWord, start,
						end);
				spans.setSpan(clickSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
	}

	private ClickableSpan getClickableSpan(final String word, final int start,
			final int end) {
		return new ClickableSpan() {
			final String mWord;
			{
				mWord = word;
			}

			@Override
			public void onClick(View widget) {
				Log.e("tapped on:", mWord);
				Spannable WordtoSpan = new SpannableString(
						definitionView.getText());
				// color is read when the word is tapped, so the word takes the color of the button
				// pressed last.
				WordtoSpan.setSpan(new ForegroundColorSpan(color), start, end,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				definitionView.setText(WordtoSpan, BufferType.SPANNABLE);

				// Each case follows the same rule: the first word replaces the empty list, later
				// words are appended, and the trimmed copy drops the trailing comma.
				switch (selected) {
				case 1:
					if (TAPPED_positive.contains(",")) {
						TAPPED_positive = TAPPED_positive + mWord + ",";
					} else {
						TAPPED_positive = mWord + ",";

					}
					tPd_pos = TAPPED_positive.substring(0,
							TAPPED_positive.length() - 1);
					break;
				case 0:
					if (TAPPED_average.contains(",")) {
						TAPPED_average = TAPPED_average + mWord + ",";
					} else {
						TAPPED_average = mWord + ",";

					}
					tPd_ave = TAPPED_average.substring(0,
							TAPPED_average.length() - 1);
					break;
				case -1:
					if (TAPPED_negative.contains(",")) {
						TAPPED_negative = TAPPED_negative + mWord + ",";
					} else {
						TAPPED_negative = mWord + ",";

					}
					tPd_neg = TAPPED_negative.substring(0,
							TAPPED_negative.length() - 1);
					break;
				}
				// The written value always lists all three categories in a fixed order. For
				// example, after tapping "cat" under negative and "sun" under average, the value
				// is {Negative:(cat),Positive:(),Average:(sun)}.
				DataHolder.getInstance().putRes(
						sgq,
						"{Negative:(" + tPd_neg + "),Positive:(" + tPd_pos
								+ "),Average:(" + tPd_ave + ")}");
				DataHolder.getInstance().putSGQ(
						sgq,
						"{Negative:(" + tPd_neg + "),Positive:(" + tPd_pos
								+ "),Average:(" + tPd_ave + ")}");

				if (tPd_neg.equals("") && tPd_pos.equals("")
						&& tPd_pos.equals("")) {
				}
			}

			@Override
			public void updateDrawState(TextPaint ds) { // override updateDrawState
				// Keeps clickable words black and without an underline.
				super.updateDrawState(ds);
				ds.setUnderlineText(false); // set to false to remove underline
				ds.setColor(Color.BLACK);
			}
		};
	}

	@Override
	public void onClick(View v) {
		// Any other id leaves color and selected unchanged.
		switch (v.getId()) {
		case R.id.btn_posi:
			color = Color.GREEN;
			selected = 1;
			break;
		case R.id.btn_average:
			color = Color.YELLOW;
			selected = 0;
			break;
		case R.id.btn_neg:
			color = Color.RED;
			selected = -1;
			break;
		default:
			break;
		}

	}

}
