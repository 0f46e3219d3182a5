package com.selraRen.custom_views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

import java.util.HashMap;

/**
 * A vertical LinearLayout whose drag views can be reordered by dragging their handle up or down.
 * The dragged view follows the finger and swaps places with a neighbour once its centre passes the
 * neighbour's centre; each swap is reported to the OnViewSwapListener.
 */
public class DragLinearLayout extends LinearLayout {

	public interface OnViewSwapListener {
		void onSwap(View firstView, int firstPosition, View secondView, int secondPosition);
	}

	private OnViewSwapListener swapListener;
	private final HashMap<View, View> handles = new HashMap<>();
	private final int touchSlop;
	/** The view whose handle was touched, and while dragging, the view being dragged. */
	private View dragged;
	private boolean dragging;
	private float downY;
	private int startTop, offset;

	public DragLinearLayout(Context context) {
		this(context, null);
	}

	public DragLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setOnViewSwapListener(OnViewSwapListener listener) {
		swapListener = listener;
	}

	/** Adds child at the end; touching dragHandle starts dragging child. */
	public void addDragView(final View child, View dragHandle) {
		addView(child);
		dragHandle.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
					dragged = child;
				// false lets the handle's own clicks and long clicks still work
				return false;
			}
		});
		handles.put(child, dragHandle);
	}

	public void removeDragView(View child) {
		View handle = handles.remove(child);
		if (handle != null)
			handle.setOnTouchListener(null);
		if (child == dragged)
			stopDrag();
		removeView(child);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// The handle's listener runs after this and picks the view to drag.
			dragged = null;
			downY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			startIfMoved(event);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			stopDrag();
			break;
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (dragged == null)
			return super.onTouchEvent(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			startIfMoved(event);
			offset = (int) (event.getY() - downY);
			// After a swap the positions are stale until the next layout pass.
			if (dragging && !isLayoutRequested()) {
				dragged.setTranslationY(startTop + offset - dragged.getTop());
				swapIfPassed();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			stopDrag();
			break;
		}
		return true;
	}

	private void startIfMoved(MotionEvent event) {
		if (dragged != null && !dragging && Math.abs(event.getY() - downY) > touchSlop) {
			dragging = true;
			startTop = dragged.getTop();
			getParent().requestDisallowInterceptTouchEvent(true);
		}
	}

	private void swapIfPassed() {
		int index = indexOfChild(dragged);
		float centre = startTop + offset + dragged.getHeight() / 2f;
		View above = index > 0 ? getChildAt(index - 1) : null;
		View below = index < getChildCount() - 1 ? getChildAt(index + 1) : null;
		View other = null;
		int otherIndex = 0;
		if (above != null && centre < above.getTop() + above.getHeight() / 2f) {
			other = above;
			otherIndex = index - 1;
		} else if (below != null && centre > below.getTop() + below.getHeight() / 2f) {
			other = below;
			otherIndex = index + 1;
		}
		if (other == null)
			return;
		// The dragged view keeps the touch stream, so it is moved without being detached.
		removeViewInLayout(other);
		addViewInLayout(other, index, other.getLayoutParams(), true);
		requestLayout();
		if (swapListener != null)
			swapListener.onSwap(dragged, index, other, otherIndex);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (dragging)
			dragged.setTranslationY(startTop + offset - dragged.getTop());
	}

	private void stopDrag() {
		if (dragged != null)
			dragged.setTranslationY(0);
		dragged = null;
		dragging = false;
		offset = 0;
	}
}
