// Stand-in for the MPAndroidChart library (com.github.mikephil.charting): the data set a pie chart draws. Slice values are not written as
// text, so the value text settings are accepted and not used.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.formatter.PercentFormatter;

import java.util.List;

public class PieData {

	private final PieDataSet dataSet;

	public PieData(PieDataSet dataSet) {
		this.dataSet = dataSet;
	}

	public List<PieEntry> getEntries() {
		return dataSet.entries;
	}

	public List<Integer> getColors() {
		return dataSet.colors;
	}

	public float getSliceSpace() {
		return dataSet.sliceSpace;
	}

	public void setValueFormatter(PercentFormatter formatter) {
	}

	public void setValueTextSize(float size) {
	}

	public void setValueTextColor(int color) {
	}
}
