// Stand-in for the MPAndroidChart library (com.github.mikephil.charting): the slices of a pie with their colours and the gap between them. Value lines and
// selection are not drawn, so those settings are accepted and not used.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

public class PieDataSet {

	public enum ValuePosition { OUTSIDE_SLICE }

	final List<PieEntry> entries;
	final String label;
	List<Integer> colors = new ArrayList<>();
	float sliceSpace;

	public PieDataSet(List<PieEntry> entries, String label) {
		this.entries = entries;
		this.label = label;
	}

	public void setSliceSpace(float degrees) {
		sliceSpace = degrees;
	}

	public void setColors(List<Integer> colors) {
		this.colors = colors;
	}

	public void setSelectionShift(float shift) {
	}

	public void setValueLinePart1OffsetPercentage(float percent) {
	}

	public void setValueLinePart1Length(float length) {
	}

	public void setValueLinePart2Length(float length) {
	}

	public void setYValuePosition(ValuePosition position) {
	}
}
