// Stand-in for MPAndroidChart's BarDataSet (the library is not served by Maven Central): a labelled series of bars with its colours and spacing.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

public class BarDataSet {

    private final List<BarEntry> entries;
    private final String label;
    private int[] colors = {0xFF3366CC};
    private int barShadowColor = 0xFFDDDDDD;
    private float barSpacePercent = 15f;

    public BarDataSet(ArrayList<BarEntry> entries, String label) {
        this.entries = entries;
        this.label = label;
    }

    public void setColors(int[] colors) {
        this.colors = colors;
    }

    public void setBarShadowColor(int color) {
        this.barShadowColor = color;
    }

    public void setBarSpacePercent(float percent) {
        this.barSpacePercent = percent;
    }

    public List<BarEntry> getEntries() {
        return entries;
    }

    public String getLabel() {
        return label;
    }

    /** The colour of the i-th bar: the colours repeat when there are fewer colours than bars. */
    public int getColor(int index) {
        return colors[index % colors.length];
    }

    public int getBarShadowColor() {
        return barShadowColor;
    }

    public float getBarSpacePercent() {
        return barSpacePercent;
    }
}
