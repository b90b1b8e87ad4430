// Stand-in for MPAndroidChart's LargeValueFormatter (the library is not served by Maven Central): writes 1500 as 1.5k, 2300000 as 2.3m.
package com.github.mikephil.charting.utils;

import java.text.DecimalFormat;

public class LargeValueFormatter {

    private static final String[] SUFFIXES = {"", "k", "m", "b", "t"};

    public String getFormattedValue(float value) {
        double shown = value;
        int suffix = 0;
        while (Math.abs(shown) >= 1000 && suffix < SUFFIXES.length - 1) {
            shown /= 1000;
            suffix++;
        }
        return new DecimalFormat("###.#").format(shown) + SUFFIXES[suffix];
    }
}
