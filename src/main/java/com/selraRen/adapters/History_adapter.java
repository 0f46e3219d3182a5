/*
 * Binds a list of HistoryBean rows to history_row views. Each row shows its date and info text,
 * and shows its count only when the count is above zero. refreshlist swaps the whole list at once,
 * and a null list shows no rows.
 */
package com.selraRen.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selraRen.R;
import com.selraRen.beans.HistoryBean;

import java.util.ArrayList;

/**
 * Lists history rows: the date, the number of entries of that date (when counted) and their
 * information text.
 */
public class History_adapter extends RecyclerView.Adapter<History_adapter.DataObjectHolder> {

	/**
	 * Held by reference, so changes the caller makes to the list appear only after refreshlist or
	 * another notify call.
	 */
	private ArrayList<HistoryBean> mDataset;
	private Context context;

	public class DataObjectHolder extends RecyclerView.ViewHolder {

		TextView date, count, info;

		public DataObjectHolder(View itemView) {
			super(itemView);
			date = (TextView) itemView.findViewById(R.id.history_date);
			count = (TextView) itemView.findViewById(R.id.history_count);
			info = (TextView) itemView.findViewById(R.id.history_info);
		}
	}

	public History_adapter(ArrayList<HistoryBean> myDataset, Context ctx) {
		mDataset = myDataset;
		context = ctx;
	}

	/**
	 * Replaces the whole data set.
	 */
	public void refreshlist(ArrayList<HistoryBean> Dataset) {
		mDataset = Dataset;
		notifyDataSetChanged();
	}

	@Override
	public DataObjectHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(context).inflate(R.layout.history_row, parent, false);
		return new DataObjectHolder(view);
	}

	@Override
	public void onBindViewHolder(DataObjectHolder holder, int position) {
		HistoryBean bean = mDataset.get(position);
		holder.date.setText(bean.getDate());
		// Only the per-day rows of a survey's history carry a count.
		holder.count.setVisibility(bean.getCount() > 0 ? View.VISIBLE : View.GONE);
		// Set even when hidden, so a recycled holder never keeps the count of another row.
		holder.count.setText("" + bean.getCount());
		holder.info.setText(bean.getInfo());
	}

	@Override
	public int getItemCount() {
		// A null data set counts as empty, so onBindViewHolder is never called with it.
		return mDataset == null ? 0 : mDataset.size();
	}
}
