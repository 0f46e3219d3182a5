/*
 * Collects texts and callbacks through chained setters and builds the layout only in show, so each
 * show creates a new BottomSheetDialog from the current values. The sheet is a vertical column
 * holding the title, the message and a right-aligned row with the negative button before the
 * positive one. Texts that were never set leave blank views or buttons, and a null callback just
 * closes the sheet.
 */
package com.selraRen.custom_views;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetDialog;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A bottom sheet with a title, a message and a negative and a positive button. Either button runs
 * its callback and closes the sheet.
 */
public class BottomDialog {

	private final Context context;
	private CharSequence title, content, positiveText, negativeText;
	private ButtonCallback positive, negative;

	public interface ButtonCallback {
		void onClick(@NonNull BottomDialog dialog);
	}

	public BottomDialog(Context context) {
		this.context = context;
	}

	public BottomDialog setTitle(CharSequence title) {
		this.title = title;
		return this;
	}

	public BottomDialog setContent(CharSequence content) {
		this.content = content;
		return this;
	}

	public BottomDialog setPositiveText(CharSequence text) {
		positiveText = text;
		return this;
	}

	public BottomDialog setNegativeText(CharSequence text) {
		negativeText = text;
		return this;
	}

	public BottomDialog onPositive(ButtonCallback callback) {
		positive = callback;
		return this;
	}

	public BottomDialog onNegative(ButtonCallback callback) {
		negative = callback;
		return this;
	}

	public void show() {
		final BottomSheetDialog sheet = new BottomSheetDialog(context);
		// 16 dp converted to pixels and truncated, e.g. a density of 2.0 gives 32 px of padding on
		// every side.
		int pad = (int) (16 * context.getResources().getDisplayMetrics().density);

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(pad, pad, pad, pad);

		TextView titleView = new TextView(context);
		titleView.setText(title);
		titleView.setTextSize(20);
		layout.addView(titleView);

		TextView contentView = new TextView(context);
		contentView.setText(content);
		contentView.setPadding(0, pad, 0, pad);
		layout.addView(contentView);

		LinearLayout buttons = new LinearLayout(context);
		buttons.setGravity(Gravity.END);
		// Both buttons are always added, even when their text was never set.
		buttons.addView(button(sheet, negativeText, negative));
		buttons.addView(button(sheet, positiveText, positive));
		layout.addView(buttons);

		sheet.setContentView(layout);
		sheet.show();
	}

	private Button button(final BottomSheetDialog sheet, CharSequence text, final ButtonCallback callback) {
		Button button = new Button(context);
		button.setText(text);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismissed before the callback runs, and also when no callback is set.
				sheet.dismiss();
				if (callback != null)
					callback.onClick(BottomDialog.this);
			}
		});
		return button;
	}
}
