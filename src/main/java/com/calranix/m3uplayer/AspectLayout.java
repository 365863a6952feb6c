/*
 * Sizes a video surface inside a view of the given width and height for one of five modes, whose
 * display names in LABELS follow the same index order as the constants.
 */
package com.calranix.m3uplayer;

final class AspectLayout {
    static final int FIT = 0;
    static final int STRETCH = 1;
    static final int WIDE = 2;
    static final int STANDARD = 3;
    static final int ZOOM = 4;
    static final String[] LABELS = {
            "Original / Fit", "Full Screen / Stretch", "16:9", "4:3", "Zoom / Crop"
    };

    /**
     * Example, view 1920x1080 (ratio 1.78): mode 3 targets 1.33, below the view ratio, so height
     * stays and width becomes round(1080*1.33)=1440; mode 4 with 4:3 video flips the test and
     * gives 1920x1440, overflowing the view.
     */
    static int[] size(int width, int height, int videoWidth,
                      int videoHeight, int mode) {
        if (width <= 0 || height <= 0) {
            return new int[]{Math.max(0, width), Math.max(0, height)};
        }
        int normalized = normalize(mode);
        if (normalized == STRETCH) {
            return new int[]{width, height};
        }
        double target = normalized == WIDE ? 16d
                / 9 : normalized == STANDARD ? 4d / 3
                : videoWidth > 0 && videoHeight > 0 ? videoWidth
                / (double) videoHeight : width / (double) height;
        boolean zoom = normalized == ZOOM;
        double current = width / (double) height;
        if (zoom ? target < current : target >= current) {
            return new int[]{width, Math.max(1,
                    (int) Math.round(width / target))};
        }
        return new int[]{Math.max(1,
                (int) Math.round(height * target)), height};
    }

    static int normalize(int mode) {
        return mode >= FIT && mode <= ZOOM ? mode : STRETCH;
    }

}
