// Stand-in for the MPAndroidChart library (com.github.mikephil.charting): the chart description text. It is not drawn, so it is only switched.
package com.github.mikephil.charting.components;

public class Description {

	public void setEnabled(boolean enabled) {
	}
}
