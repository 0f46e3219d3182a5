// Stand-in for the MPAndroidChart library (com.github.mikephil.charting): marks values to be shown as percentages (values are not drawn here).
package com.github.mikephil.charting.formatter;

public class PercentFormatter {
}
