// Stand-in for the MPAndroidChart library (com.github.mikephil.charting): a plain View that keeps
// its PieData and draws the slices with Canvas.drawArc, the hole and the centre text. Settings for
// parts it does not draw (value text, transparent circle, touch, rotation by touch) are accepted
// and not used.
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

public class PieChart extends View {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Description description = new Description();
	private final Legend legend = new Legend();
	private final float[] offsets = new float[4];
	private PieData data;
	private OnChartValueSelectedListener listener;
	private CharSequence centerText;
	private boolean drawCenterText = true;
	private boolean drawHole = true;
	private int holeColor = Color.WHITE;
	private float holeRadius = 50f;
	private float rotationAngle = 270f;
	private float phase = 1f;

	public PieChart(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setData(PieData data) {
		this.data = data;
	}

	public PieData getData() {
		return data;
	}

	public CharSequence getCenterText() {
		return centerText;
	}

	public void setCenterText(CharSequence text) {
		centerText = text;
	}

	public void setDrawCenterText(boolean draw) {
		drawCenterText = draw;
	}

	public void setDrawHoleEnabled(boolean enabled) {
		drawHole = enabled;
	}

	public void setHoleColor(int color) {
		holeColor = color;
	}

	/** Hole radius in percent of the pie radius. */
	public void setHoleRadius(float percent) {
		holeRadius = percent;
	}

	public void setRotationAngle(float degrees) {
		rotationAngle = degrees;
	}

	/** Extra space in dp around the pie. */
	public void setExtraOffsets(float left, float top, float right, float bottom) {
		float d = getResources().getDisplayMetrics().density;
		offsets[0] = left * d;
		offsets[1] = top * d;
		offsets[2] = right * d;
		offsets[3] = bottom * d;
	}

	public void setOnChartValueSelectedListener(OnChartValueSelectedListener l) {
		listener = l;
	}

	public Description getDescription() {
		return description;
	}

	public Legend getLegend() {
		return legend;
	}

	/** Grows the slices from nothing to their full size over the given time. */
	public void animateY(int durationMillis, Easing.EasingOption easing) {
		// The easing argument is ignored and a fixed accelerate-decelerate curve is always used,
		// while MPAndroidChart animates with the easing it is given.
		ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
		animator.setDuration(durationMillis);
		animator.setInterpolator(new AccelerateDecelerateInterpolator());
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator a) {
				phase = (Float) a.getAnimatedValue();
				invalidate();
			}
		});
		animator.start();
	}

	/**
	 * Empty here, so nothing is marked; in MPAndroidChart this highlights the given values and
	 * redraws the chart.
	 */
	public void highlightValues(Highlight[] highlights) {
	}

	public void setUsePercentValues(boolean use) {
	}

	public void setDragDecelerationFrictionCoef(float coef) {
	}

	public void setTransparentCircleColor(int color) {
	}

	public void setTransparentCircleAlpha(int alpha) {
	}

	public void setTransparentCircleRadius(float percent) {
	}

	public void setRotationEnabled(boolean enabled) {
	}

	public void setHighlightPerTapEnabled(boolean enabled) {
	}

	/**
	 * Entry labels are never drawn in this stub, so both label settings are dropped;
	 * MPAndroidChart writes them on the slices.
	 */
	public void setEntryLabelColor(int color) {
	}

	public void setEntryLabelTextSize(float size) {
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float left = getPaddingLeft() + offsets[0], top = getPaddingTop() + offsets[1];
		float w = getWidth() - getPaddingRight() - offsets[2] - left;
		float h = getHeight() - getPaddingBottom() - offsets[3] - top;
		float r = Math.min(w, h) / 2f;
		if (r <= 0) return;
		float cx = left + w / 2f, cy = top + h / 2f;
		// With no data this stub still draws only the hole and centre text, where MPAndroidChart
		// draws its no-data message instead.
		if (data != null) {
			float total = 0;
			for (int i = 0; i < data.getEntries().size(); i++) total += data.getEntries().get(i).getY();
			RectF oval = new RectF(cx - r, cy - r, cx + r, cy + r);
			float angle = rotationAngle, space = data.getSliceSpace();
			for (int i = 0; total > 0 && i < data.getEntries().size(); i++) {
				float sweep = data.getEntries().get(i).getY() / total * 360f * phase;
				int colors = data.getColors().size();
				paint.setColor(colors == 0 ? Color.GRAY : data.getColors().get(i % colors));
				// The slice space is taken as degrees of arc here; MPAndroidChart takes it in dp.
				canvas.drawArc(oval, angle + space / 2f, Math.max(sweep - space, 0f), true, paint);
				angle += sweep;
			}
		}
		if (drawHole) {
			paint.setColor(holeColor);
			canvas.drawCircle(cx, cy, r * holeRadius / 100f, paint);
		}
		if (drawCenterText && centerText != null) {
			paint.setColor(Color.BLACK);
			paint.setTextAlign(Paint.Align.CENTER);
			paint.setTextSize(12f * getResources().getDisplayMetrics().scaledDensity);
			canvas.drawText(centerText.toString(), cx, cy - (paint.ascent() + paint.descent()) / 2f, paint);
		}
	}
}
