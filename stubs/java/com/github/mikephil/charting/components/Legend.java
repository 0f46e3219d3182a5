// Stand-in for the MPAndroidChart library (com.github.mikephil.charting): the chart legend. It is not drawn, so its settings are accepted and not used.
package com.github.mikephil.charting.components;

public class Legend {

	public enum LegendVerticalAlignment { TOP }

	public enum LegendHorizontalAlignment { RIGHT }

	public enum LegendOrientation { VERTICAL }

	public void setVerticalAlignment(LegendVerticalAlignment alignment) {
	}

	public void setHorizontalAlignment(LegendHorizontalAlignment alignment) {
	}

	public void setOrientation(LegendOrientation orientation) {
	}

	public void setDrawInside(boolean inside) {
	}

	public void setEnabled(boolean enabled) {
	}
}
