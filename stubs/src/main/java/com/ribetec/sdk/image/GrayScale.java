// Stand-in for the ribetec printer SDK: the per-pixel grayscale filter (and the luminance every image step uses).
package com.ribetec.sdk.image;

public class GrayScale {

    public static final GrayScale DEFAULT = new GrayScale();

    /** Luminance 0-255 (ITU-R BT.601 weights) of an ARGB pixel laid over white paper. */
    public int luminance(int argb) {
        int a = argb >>> 24, r = (argb >> 16) & 0xFF, g = (argb >> 8) & 0xFF, b = argb & 0xFF;
        int lum = (299 * r + 587 * g + 114 * b) / 1000;
        return (lum * a + 255 * (255 - a)) / 255;
    }

    /** The pixel as an opaque gray. */
    public int filter(int argb) {
        int l = luminance(argb);
        return 0xFF000000 | l << 16 | l << 8 | l;
    }
}
