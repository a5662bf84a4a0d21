// Stand-in for the ribetec printer SDK: an image as ARGB pixels, with the filters and the 1-bit raster printers need.
package com.ribetec.sdk.image;

public abstract class PixelImage {

    public abstract int getWidth();

    public abstract int getHeight();

    public abstract int getPixel(int x, int y);

    public abstract void setPixel(int x, int y, int argb);

    /** A new image scaled to fit within maxWidth x maxHeight, keeping the aspect ratio. */
    public abstract PixelImage createScaled(int maxWidth, int maxHeight);

    /** Transforms this image in place. */
    public void transform(FloydSteinbergDithering dithering) {
        dithering.transform(this);
    }

    /** Runs the filter on every pixel in place. */
    public void apply(GrayScale filter) {
        for (int y = 0; y < getHeight(); y++)
            for (int x = 0; x < getWidth(); x++)
                setPixel(x, y, filter.filter(getPixel(x, y)));
    }

    /**
     * Otsu's threshold on the luminance histogram: pixels with a luminance below the result are
     * the dark class. Where several thresholds split equally well, the middle one is taken.
     */
    public static int calculateOtsuThreshold(PixelImage image) {
        long[] hist = new long[256];
        for (int y = 0; y < image.getHeight(); y++)
            for (int x = 0; x < image.getWidth(); x++)
                hist[GrayScale.DEFAULT.luminance(image.getPixel(x, y))]++;
        long total = 0;
        double sum = 0;
        for (int i = 0; i < 256; i++) {
            total += hist[i];
            sum += (double) i * hist[i];
        }
        double best = -1, sumDark = 0;
        long dark = 0;
        int first = 0, last = 0;
        for (int t = 0; t < 255; t++) { // dark class = luminance 0..t
            dark += hist[t];
            sumDark += (double) t * hist[t];
            long light = total - dark;
            double between = dark == 0 || light == 0 ? 0
                    : (double) dark * light * Math.pow(sumDark / dark - (sum - sumDark) / light, 2);
            if (between > best + 1e-9) {
                best = between;
                first = last = t;
            } else if (Math.abs(between - best) <= 1e-9 && last == t - 1) {
                last = t;
            }
        }
        return (first + last) / 2 + 1;
    }

    /** Bytes per row of {@link #toMonochrome(int)}. */
    public int getBytesPerRow() {
        return (getWidth() + 7) / 8;
    }

    /**
     * The image as 1 bit per pixel, row by row, the leftmost pixel in the highest bit, each row
     * padded to whole bytes with 0. A bit is 1 (print a dot) where the luminance is below threshold.
     */
    public byte[] toMonochrome(int threshold) {
        int bpr = getBytesPerRow();
        byte[] data = new byte[bpr * getHeight()];
        for (int y = 0; y < getHeight(); y++)
            for (int x = 0; x < getWidth(); x++)
                if (GrayScale.DEFAULT.luminance(getPixel(x, y)) < threshold)
                    data[y * bpr + x / 8] |= (byte) (0x80 >> (x % 8));
        return data;
    }
}
