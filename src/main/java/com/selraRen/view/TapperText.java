/*
 * Builds a tap-to-select question: a header and a plain-text TextView in which each word is a
 * ClickableSpan. getView lays out the views and calls init, which splits the text into words. Each
 * tap colors that word red, appends it to a comma-joined list kept in TAPPED, and stores the list
 * under a sid X gid X qid key in DataHolder and as the answer on the text view's TAG_Bean tag.
 * getView reads quest_bean, so it depends on the constructor that sets it.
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
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.BufferType;

import com.selraRen.beans.Question_Bean;
import com.selraRen.constant.DataHolder;
import com.selraRen.constant.TAG_Bean;
import com.selraRen.log.Log;
import com.selraRen.util.C_Lite_utillity;

import java.text.BreakIterator;
import java.util.Locale;

public class TapperText extends View {

	private Question_Bean quest_bean;
	private Context context;
	/**
	 * Tapped words, each followed by a comma; empty until the first tap.
	 */
	private String TAPPED = "";
	private TextView definitionView;

	public TapperText(Context context) {
		super(context);
		this.context = context;
	}

	public TapperText(Context context, Question_Bean bean) {
		super(context);
		this.context = context;
		this.quest_bean = bean;
	}

	public View getView() {
		LinearLayout Qlayout = new LinearLayout(context);
		Qlayout.setOrientation(LinearLayout.VERTICAL);
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		Qlayout.setLayoutParams(lp);

		definitionView = new TextView(context);

		String Str = C_Lite_utillity
				.ParseQuestionString(quest_bean.getQuestion());
		// Html.fromHtml(...).toString() drops the markup, so the offsets computed in init index
		// the same plain string that is shown on screen.
		Str = Html.fromHtml(Str).toString();
		definitionView.setText(Str);
		definitionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

		TAG_Bean tag = new TAG_Bean();
		tag.setTag_name("{TEXT_SELECT}");
		definitionView.setTag(tag);

		definitionView.setId(987654);

		TextView header = new TextView(context);
		header.setText("Please, Click on text/word to highlight.\n\n");
		header.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
		// init reads definitionView's text, so it must run after the setText above.
		init();
		Qlayout.addView(header, lp);
		Qlayout.addView(definitionView, lp);
		return Qlayout;
	}

	private void init() {
		String definition = definitionView.getText().toString();
		// LinkMovementMethod routes touches to the ClickableSpans; without it taps would never
		// reach onClick.
		definitionView.setMovementMethod(LinkMovementMethod.getInstance());
		// Setting the text again as SPANNABLE makes getText return a Spannable, which the cast
		// below needs.
		definitionView.setText(definition, BufferType.SPANNABLE);
		definitionView.setHighlightColor(Color.TRANSPARENT);
		Spannable spans = (Spannable) definitionView.getText();
		BreakIterator iterator = BreakIterator.getWordInstance(Locale.US);
		iterator.setText(definition);
		// Word boundaries also enclose runs of spaces and punctuation, so only segments starting
		// with a letter or digit get a span. For "Hi, you" the boundaries are 0,2,3,4,7: "Hi"
		// [0,2) and "you" [4,7) become clickable, while "," and " " do not. Empty text yields no
		// segments.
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
				// On the first tap TAPPED holds no comma, so it is replaced by the word plus a
				// comma; later taps append. Tapping the same word again appends it again.
				if (TAPPED.contains(",")) {
					TAPPED = TAPPED + mWord + ",";
				} else {
					TAPPED = mWord + ",";

				}
				Spannable WordtoSpan = new SpannableString(
						definitionView.getText());
				WordtoSpan.setSpan(new ForegroundColorSpan(Color.RED), start,
						end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				definitionView.setText(WordtoSpan, BufferType.SPANNABLE);

				// Drops the trailing comma: "cat,dog," becomes "cat,dog".
				String tPd = TAPPED.substring(0, TAPPED.length() - 1);
				// Joins sid, gid and qid with X; for example 12, 3 and 45 give "12X3X45".
				String sgq = quest_bean.getSid() + "X" + quest_bean.getGid()
						+ "X" + quest_bean.getQid();
				DataHolder.getInstance().putRes(sgq, tPd);
				DataHolder.getInstance().putSGQ(sgq, tPd);
				TAG_Bean tag = (TAG_Bean) definitionView.getTag();
				tag.setAnswer(tPd);
				definitionView.setTag(tag);
			}

			@Override
			public void updateDrawState(TextPaint ds) { // override updateDrawState
				super.updateDrawState(ds);
				ds.setUnderlineText(false); // set to false to remove underline
				ds.setColor(Color.BLACK);
			}
		};
	}
}
