/*
 * Stand-in for MPAndroidChart 2.1 (not served): the legend: a form in each data set's colour
 * beside its label.
 */
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {

    public enum LegendForm {
        SQUARE, CIRCLE, LINE
    }

    private LegendForm form = LegendForm.SQUARE;
    /** dp */
    private float formSize = 8f;
    private boolean wordWrap = false;

    public Legend() {
        setTextSize(9f);
    }

    public LegendForm getForm() {
        return form;
    }

    public void setForm(LegendForm form) {
        this.form = form;
    }

    public float getFormSize() {
        return formSize;
    }

    public void setFormSize(float size) {
        formSize = size;
    }

    public boolean isWordWrapEnabled() {
        return wordWrap;
    }

    public void setWordWrapEnabled(boolean enabled) {
        wordWrap = enabled;
    }
}
