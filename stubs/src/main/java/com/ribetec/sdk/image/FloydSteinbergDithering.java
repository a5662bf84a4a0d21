// Stand-in for the ribetec printer SDK: Floyd-Steinberg error diffusion to black and white.
package com.ribetec.sdk.image;

public class FloydSteinbergDithering {

    private final GrayScale grayScale;

    public FloydSteinbergDithering() {
        this(GrayScale.DEFAULT);
    }

    public FloydSteinbergDithering(GrayScale grayScale) {
        this.grayScale = grayScale;
    }

    /** Turns the image, in place, into black and white pixels whose density follows the gray levels. */
    public void transform(PixelImage image) {
        int w = image.getWidth(), h = image.getHeight();
        float[] lum = new float[w * h];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                lum[y * w + x] = grayScale.luminance(image.getPixel(x, y));
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                float old = lum[y * w + x];
                float now = old < 128 ? 0 : 255;
                float err = old - now;
                image.setPixel(x, y, now == 0 ? 0xFF000000 : 0xFFFFFFFF);
                if (x + 1 < w) lum[y * w + x + 1] += err * 7 / 16;
                if (y + 1 < h) {
                    if (x > 0) lum[(y + 1) * w + x - 1] += err * 3 / 16;
                    lum[(y + 1) * w + x] += err * 5 / 16;
                    if (x + 1 < w) lum[(y + 1) * w + x + 1] += err * 1 / 16;
                }
            }
        }
    }
}
