/*
 * Stores the latest array from updateVisualizer and invalidates the view. onDraw turns each pair
 * of neighbouring samples into one line segment spread across the width, reusing the points array
 * while it is large enough.
 */
package com.selraRen.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * Draws the last audio waveform it was given (8-bit unsigned samples, 128 = silence) as a line
 * across its width.
 */
public class VisualizerView extends View {

	private byte[] bytes;
	private float[] points;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public VisualizerView(Context context) {
		super(context);
		paint.setStrokeWidth(1f);
		paint.setColor(Color.rgb(0, 128, 255));
	}

	public void updateVisualizer(byte[] bytes) {
		this.bytes = bytes;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (bytes == null || bytes.length < 2)
			return;
		// Each segment needs four floats (x0, y0, x1, y1), so n samples need (n-1)*4.
		if (points == null || points.length < (bytes.length - 1) * 4)
			points = new float[(bytes.length - 1) * 4];

		float w = getWidth(), h = getHeight();
		for (int i = 0; i < bytes.length - 1; i++) {
			points[i * 4] = w * i / (bytes.length - 1);
			// Adding 128 and casting back to byte centres the sample on zero. A sample of 128
			// lands at mid-height, 0 becomes -128 at the top, and 255 becomes 127 near the bottom.
			points[i * 4 + 1] = h / 2 + ((byte) (bytes[i] + 128)) * (h / 2) / 128;
			points[i * 4 + 2] = w * (i + 1) / (bytes.length - 1);
			points[i * 4 + 3] = h / 2 + ((byte) (bytes[i + 1] + 128)) * (h / 2) / 128;
		}
		canvas.drawLines(points, 0, (bytes.length - 1) * 4, paint);
	}
}
