// Stand-in for the MPAndroidChart library (com.github.mikephil.charting): a selected value; nothing is selected in this stand-in.
package com.github.mikephil.charting.highlight;

public class Highlight {
}
