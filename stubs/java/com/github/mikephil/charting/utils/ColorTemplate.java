// Stand-in for the MPAndroidChart library (com.github.mikephil.charting): ready-made colour lists (own picks).
package com.github.mikephil.charting.utils;

import android.graphics.Color;

public class ColorTemplate {

	public static final int[] VORDIPLOM_COLORS = { Color.rgb(120, 200, 120), Color.rgb(230, 110, 100),
			Color.rgb(250, 210, 110), Color.rgb(130, 180, 230), Color.rgb(200, 150, 220) };
	public static final int[] JOYFUL_COLORS = { Color.rgb(240, 90, 120), Color.rgb(250, 160, 60),
			Color.rgb(250, 230, 80), Color.rgb(90, 200, 140), Color.rgb(60, 160, 230) };
	public static final int[] COLORFUL_COLORS = { Color.rgb(200, 40, 60), Color.rgb(250, 130, 0),
			Color.rgb(240, 200, 0), Color.rgb(40, 160, 70), Color.rgb(30, 110, 200) };
	public static final int[] LIBERTY_COLORS = { Color.rgb(200, 230, 230), Color.rgb(150, 200, 210),
			Color.rgb(110, 170, 190), Color.rgb(70, 130, 160), Color.rgb(40, 90, 120) };
	public static final int[] PASTEL_COLORS = { Color.rgb(180, 150, 200), Color.rgb(150, 200, 190),
			Color.rgb(240, 190, 170), Color.rgb(200, 220, 160), Color.rgb(170, 190, 230) };

	/**
	 * Slightly off the library's holo blue, which is Color.rgb(51, 181, 229).
	 */
	public static int getHoloBlue() {
		return Color.rgb(50, 180, 230);
	}
}
