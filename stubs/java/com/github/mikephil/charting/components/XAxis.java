/*
 * Stand-in for MPAndroidChart 2.1 (not served): the x axis, whose labels are the data's x values.
 */
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {

    public enum XAxisPosition {
        TOP, BOTTOM
    }

    private XAxisPosition position = XAxisPosition.TOP;
    /** Labels left out between two drawn ones; -1: as many as keep them from overlapping. */
    private int labelsToSkip = -1;

    public XAxisPosition getPosition() {
        return position;
    }

    public void setPosition(XAxisPosition position) {
        this.position = position;
    }

    public int getLabelsToSkip() {
        return labelsToSkip;
    }

    /** A negative count goes back to skipping as needed. */
    public void setLabelsToSkip(int count) {
        labelsToSkip = count < 0 ? -1 : count;
    }
}
