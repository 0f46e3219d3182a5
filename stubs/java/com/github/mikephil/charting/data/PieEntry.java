// Stand-in for the MPAndroidChart library (com.github.mikephil.charting): one pie slice value. Labels are not drawn, so the label is not kept.
package com.github.mikephil.charting.data;

public class PieEntry extends Entry {

	public PieEntry(float value, String label) {
		super(value);
	}
}
