// Stand-in for the MPAndroidChart library (com.github.mikephil.charting): the easing curve of a chart animation.
package com.github.mikephil.charting.animation;

public class Easing {

	public enum EasingOption { EaseInOutQuad }
}
