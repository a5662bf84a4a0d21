// Stand-in for the ribetec printer SDK: a PixelImage held in a java.awt BufferedImage.
package com.ribetec.sdk.image;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import javax.imageio.ImageIO;

public class PixelImageSwing extends PixelImage {

    /** An ARGB copy of the source; filters change it in place. */
    public BufferedImage image;

    /** Decodes any format ImageIO reads (PNG, JPEG, GIF, BMP, ...). */
    public PixelImageSwing(InputStream in) throws IOException {
        BufferedImage img = ImageIO.read(in);
        if (img == null) throw new IOException("Unsupported image format");
        this.image = copy(img, img.getWidth(), img.getHeight());
    }

    public PixelImageSwing(BufferedImage image) {
        this.image = copy(image, image.getWidth(), image.getHeight());
    }

    private static BufferedImage copy(BufferedImage src, int width, int height) {
        BufferedImage dst = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = dst.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(src, 0, 0, width, height, null);
        g.dispose();
        return dst;
    }

    @Override
    public int getWidth() {
        return image.getWidth();
    }

    @Override
    public int getHeight() {
        return image.getHeight();
    }

    @Override
    public int getPixel(int x, int y) {
        return image.getRGB(x, y);
    }

    @Override
    public void setPixel(int x, int y, int argb) {
        image.setRGB(x, y, argb);
    }

    @Override
    public PixelImage createScaled(int maxWidth, int maxHeight) {
        double scale = Math.min((double) maxWidth / getWidth(), (double) maxHeight / getHeight());
        int w = Math.max(1, (int) Math.round(getWidth() * scale));
        int h = Math.max(1, (int) Math.round(getHeight() * scale));
        return new PixelImageSwing(copy(image, w, h));
    }
}
