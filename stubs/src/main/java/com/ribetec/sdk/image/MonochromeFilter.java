// Stand-in for the ribetec printer SDK: the per-pixel black-and-white filter with a fixed threshold.
package com.ribetec.sdk.image;

public class MonochromeFilter extends GrayScale {

    private final int threshold;

    public MonochromeFilter(int threshold) {
        this.threshold = threshold;
    }

    /** Black where the luminance is below the threshold, else white. */
    @Override
    public int filter(int argb) {
        return luminance(argb) < threshold ? 0xFF000000 : 0xFFFFFFFF;
    }
}
