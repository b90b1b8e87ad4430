// Stand-in for MPAndroidChart's BarChart (the library is not served by Maven Central): a plain view that
// draws each series' bars side by side under their x labels, with the values above the bars.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.utils.LargeValueFormatter;

/**
 * Unlike MPAndroidChart's bar chart, this view draws no legend, axis labels or animation and takes
 * no touch, so it cannot be zoomed or dragged; the description is drawn top left, not bottom
 * right.
 */
public class BarChart extends View {

    private BarData data;
    private LargeValueFormatter valueFormatter = new LargeValueFormatter();
    private String description = "";
    private boolean drawBarShadow;
    private boolean drawGridBackground = true;
    private boolean drawHorizontalGrid;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float valueTextSize = 10f;

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(BarData data) {
        this.data = data;
    }

    public BarData getData() {
        return data;
    }

    public void setValueFormatter(LargeValueFormatter formatter) {
        this.valueFormatter = formatter;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDrawBarShadow(boolean draw) {
        this.drawBarShadow = draw;
    }

    public void setDrawGridBackground(boolean draw) {
        this.drawGridBackground = draw;
    }

    public void setDrawHorizontalGrid(boolean draw) {
        this.drawHorizontalGrid = draw;
    }

    public void setValueTextSize(int size) {
        this.valueTextSize = size;
    }

    /** There is no zoom in this stand-in: fitting the screen only redraws. */
    public void fitScreen() {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null || data.getXVals().isEmpty()) {
            return;
        }
        float textSize = valueTextSize * getResources().getDisplayMetrics().scaledDensity;
        float top = textSize * 2, bottom = getHeight() - textSize * 2;
        float slot = (float) getWidth() / data.getXVals().size();
        float max = data.getYMax() <= 0 ? 1f : data.getYMax();
        paint.setTextSize(textSize);
        if (drawGridBackground) {
            paint.setColor(0xFFF0F0F0);
            canvas.drawRect(0, top, getWidth(), bottom, paint);
        }
        if (drawHorizontalGrid) {
            paint.setColor(0xFFCCCCCC);
            for (int i = 0; i <= 4; i++) {
                float y = bottom - (bottom - top) * i / 4;
                canvas.drawLine(0, y, getWidth(), y, paint);
            }
        }
        int sets = data.getDataSets().size();
        for (int s = 0; s < sets; s++) {
            BarDataSet set = data.getDataSets().get(s);
            float space = slot * set.getBarSpacePercent() / 100f;
            float width = (slot - space) / sets;
            for (int i = 0; i < set.getEntries().size(); i++) {
                BarEntry entry = set.getEntries().get(i);
                float left = entry.getXIndex() * slot + space / 2 + s * width;
                if (drawBarShadow) {
                    paint.setColor(set.getBarShadowColor());
                    canvas.drawRect(left, top, left + width, bottom, paint);
                }
                // A negative value gives an empty bar at the baseline, where the library draws it
                // below zero; the scale here always runs from 0 to the largest value.
                float y = bottom - (bottom - top) * Math.max(entry.getVal(), 0f) / max;
                paint.setColor(set.getColor(i));
                canvas.drawRect(left, y, left + width, bottom, paint);
                paint.setColor(0xFF000000);
                canvas.drawText(valueFormatter.getFormattedValue(entry.getVal()), left, y - textSize / 2, paint);
            }
        }
        paint.setColor(0xFF000000);
        for (int i = 0; i < data.getXVals().size(); i++) {
            canvas.drawText(data.getXVals().get(i).trim(), i * slot + slot / 4, bottom + textSize * 1.5f, paint);
        }
        canvas.drawText(description, 0, textSize, paint);
    }
}
