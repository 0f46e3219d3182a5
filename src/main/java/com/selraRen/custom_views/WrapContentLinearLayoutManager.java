package com.selraRen.custom_views;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.selraRen.log.Log;

/**
 * LinearLayoutManager for lists whose data set is cleared in the background before the adapter is
 * told: the "Inconsistency detected" IndexOutOfBoundsException of such a layout pass is logged
 * instead of crashing, and the next notifyDataSetChanged lays the list out again.
 */
public class WrapContentLinearLayoutManager extends LinearLayoutManager {

	public WrapContentLinearLayoutManager(Context context) {
		super(context);
	}

	@Override
	public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
		try {
			super.onLayoutChildren(recycler, state);
		} catch (IndexOutOfBoundsException e) {
			Log.e("WrapContentLinearLayoutManager", "" + e.getMessage());
		}
	}
}
