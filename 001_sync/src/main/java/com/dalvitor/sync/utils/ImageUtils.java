package com.dalvitor.sync.utils;

import com.ribetec.sdk.image.FloydSteinbergDithering;
import com.ribetec.sdk.image.GrayScale;
import com.ribetec.sdk.image.MonochromeFilter;
import com.ribetec.sdk.image.PixelImageSwing;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;

public class ImageUtils {
  /**
   * Loaded once at class init; null when the resource is missing.
   */
  public static final Image iconImage16 = loadImageFromClasspath("com/dalvitor/sync/assets/img/tray_icon_16.png");
  public static Image loadImageFromClasspath(String resource) {
    URL url = ImageUtils.class.getClassLoader().getResource(resource);
    if (url == null) {
      return null;
    }
    // Toolkit images load asynchronously, so the returned image may not be loaded yet.
    return Toolkit.getDefaultToolkit().getImage(url);
  }
  public static BufferedImage readBufferedImageFromClasspath(String resource) {
    // A missing resource gives a null stream, which readBufferedImage turns into null.
    // try-with-resources skips close on null.
    try (var is = ImageUtils.class.getClassLoader().getResourceAsStream(resource)) {
      return readBufferedImage(is);
    } catch (IOException e) {
      e.printStackTrace(System.err);
      return null;
    }
  }
  public static BufferedImage readBufferedImage(InputStream input) {
    if (input == null)
      return null;
    try {
      // ImageIO.read returns null when no reader fits, so null means either no input or an
      // undecodable one.
      return ImageIO.read(input);
    } catch (IOException e) {
      e.printStackTrace(System.err);
      return null;
    }
  }
  public static BufferedImage readBufferedImageFromUrl(URL url) {
    if (url == null)
      return null;
    try {
      return ImageIO.read(url);
    } catch (IOException e) {
      e.printStackTrace(System.err);
      return null;
    }
  }
  public static BufferedImage readBufferedImageFromFileOrThrow(File file) throws IOException {
    if (file == null)
      throw new IOException("Image file is null.");
    if (!file.exists())
      throw new IOException("Image file does not exist: " + file.getAbsolutePath());
    if (!file.isFile())
      throw new IOException("Path is not a file: " + file.getAbsolutePath());
    if (!file.canRead())
      throw new IOException("Cannot read image file: " + file.getAbsolutePath());
    // The decode-failure exception is also caught below. Callers see "Failed to read" with that
    // message as the cause.
    try {
      BufferedImage img = javax.imageio.ImageIO.read(file);
      if (img == null)
        throw new IOException("Unable to decode image (unsupported format or corrupted file): " + file.getAbsolutePath());
      return img;
    } catch (IOException e) {
      throw new IOException("Failed to read image file: " + file.getAbsolutePath(), e);
    }
  }
  /**
   * Converts a java.awt.Image to a java.awt.image.BufferedImage.
   *
   * @param img The input Image to convert.
   * @return A BufferedImage instance.
   * @throws IllegalArgumentException if the image properties are invalid.
   */
  public static BufferedImage convertToBufferedImage(Image img) {
    // Create an ImageIcon to ensure the image is fully loaded
    ImageIcon icon = new ImageIcon(img);
    // ImageIcon waits for loading, so width and height are known instead of -1.
    Image image = icon.getImage();
    // Get the width and height of the original image
    int width = image.getWidth(null);
    int height = image.getHeight(null);
    // Create a new BufferedImage with the correct width and height
    if (width > 0 && height > 0) {
      // ARGB keeps transparency.
      BufferedImage bimage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
      // Create a graphics context and paint the BufferedImage
      Graphics2D bGr = bimage.createGraphics();
      bGr.drawImage(image, 0, 0, null); // Draw the image into the BufferedImage
      bGr.dispose(); // Dispose of the graphics context
      return bimage; // Return the BufferedImage
    } else
      throw new IllegalArgumentException("Invalid width or height of image"); // Throw if dimensions are invalid
  }

  /**
   * Converts a {@link javax.swing.Icon} to a {@link java.awt.image.BufferedImage}.
   * <p>
   * Only works with {@link javax.swing.ImageIcon}; other types are not supported yet.
   * </p>
   *
   * @param icon the Swing icon to convert
   * @return a BufferedImage representing the icon
   * @throws IllegalArgumentException if the provided icon is not an ImageIcon
   */
  public static BufferedImage convertIconToBufferedImage(Icon icon) {
    if(icon instanceof ImageIcon) {
      ImageIcon imageIcon = (ImageIcon) icon;
      Image image = imageIcon.getImage();
      return convertToBufferedImage(image);
    } else
      throw new IllegalArgumentException("El icono proporcionado no es un ImageIcon.");
  }

  /**
   * Aspect ratio is not kept. Non-positive sizes make the BufferedImage constructor throw
   * IllegalArgumentException.
   */
  public static BufferedImage resizeImage(BufferedImage original, int newWidth, int newHeight) {
    // Create a scaled instance of the image
    Image scaled = original.getScaledInstance(newWidth, newHeight, Image.SCALE_SMOOTH);
    // Create a new BufferedImage to hold the resized image
    BufferedImage resized = new BufferedImage(newWidth, newHeight, BufferedImage.TYPE_INT_ARGB);

    // Draw the scaled image onto the new BufferedImage
    Graphics2D g2d = resized.createGraphics();
    g2d.drawImage(scaled, 0, 0, null);
    g2d.dispose(); // Dispose of the graphics context to free resources
    return resized; // Return the resized BufferedImage
  }

  public static BufferedImage applyFloydSteinbergDithering(BufferedImage bufferedImage) {
    PixelImageSwing imageSwing = new PixelImageSwing(bufferedImage);
    imageSwing.transform(new FloydSteinbergDithering(GrayScale.DEFAULT));
    return imageSwing.image;
  }

  public static BufferedImage applyFilterBlackAndWhite(BufferedImage bufferedImage) {
    PixelImageSwing imageSwing = new PixelImageSwing(bufferedImage);
    imageSwing.apply(GrayScale.DEFAULT);
    return imageSwing.image;
  }

  /**
   * Create a B&W image using Otsu
   * @param bufferedImage BufferedImage to transform.
   * @return Monochrome BufferedImage
   */
  public static BufferedImage applyOtsuMonochrome(BufferedImage bufferedImage) {
    PixelImageSwing imageSwing = new PixelImageSwing(bufferedImage);
    // The threshold comes from this image, so it adapts to each image's brightness.
    int threshold = PixelImageSwing.calculateOtsuThreshold(imageSwing);
    imageSwing.apply(new MonochromeFilter(threshold));
    return imageSwing.image;
  }
}
