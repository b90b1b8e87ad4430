// Stand-in for MPAndroidChart's BarEntry (the library is not served by Maven Central): one bar's value at an x index.
package com.github.mikephil.charting.data;

public class BarEntry {

    private final float value;
    private final int xIndex;

    public BarEntry(float value, int xIndex) {
        this.value = value;
        this.xIndex = xIndex;
    }

    public float getVal() {
        return value;
    }

    public int getXIndex() {
        return xIndex;
    }
}
