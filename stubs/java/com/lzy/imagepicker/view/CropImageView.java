package com.lzy.imagepicker.view;

/**
 * Stand-in for the lzy ImagePicker library: only the crop styles. The stand-in's picker has no
 * interactive crop view; it crops a centred square (see ImageGridActivity).
 */
public final class CropImageView {

    /** Shape of the crop. CIRCLE with ImagePicker.setSaveRectangle(false) saves a round PNG. */
    public enum Style {
        RECTANGLE, CIRCLE
    }

    private CropImageView() {
    }
}
