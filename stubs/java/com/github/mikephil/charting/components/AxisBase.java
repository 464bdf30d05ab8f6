/*
 * Stand-in for MPAndroidChart 2.1 (not served): an axis: its line, labels and grid settings.
 */
package com.github.mikephil.charting.components;

import android.graphics.Color;

public abstract class AxisBase extends ComponentBase {
    /**
     * The grid settings are only kept here, because the chart draws no grid lines, whereas the
     * library draws them by default.
     */
    private boolean drawGridLines = true;
    private int gridColor = Color.GRAY;
    private boolean drawAxisLine = true;
    private int axisLineColor = Color.GRAY;
    /** dp */
    private float axisLineWidth = 1f;
    private boolean drawLabels = true;

    public boolean isDrawGridLinesEnabled() {
        return drawGridLines;
    }

    public void setDrawGridLines(boolean enabled) {
        drawGridLines = enabled;
    }

    public int getGridColor() {
        return gridColor;
    }

    public void setGridColor(int color) {
        gridColor = color;
    }

    public boolean isDrawAxisLineEnabled() {
        return drawAxisLine;
    }

    public void setDrawAxisLine(boolean enabled) {
        drawAxisLine = enabled;
    }

    public int getAxisLineColor() {
        return axisLineColor;
    }

    public void setAxisLineColor(int color) {
        axisLineColor = color;
    }

    public float getAxisLineWidth() {
        return axisLineWidth;
    }

    public void setAxisLineWidth(float width) {
        axisLineWidth = width;
    }

    public boolean isDrawLabelsEnabled() {
        return drawLabels;
    }

    public void setDrawLabels(boolean enabled) {
        drawLabels = enabled;
    }
}
