package com.app.engine.gfx;

import java.awt.image.BufferedImage;

/**
 * Stand-in for the missing engine's image class: an image made from ARGB pixels, held as a
 * java.awt BufferedImage so that Renderer can draw it for real.
 */
public final class Bitmap {

  final BufferedImage image;

  private Bitmap(BufferedImage image) {
    this.image = image;
  }

  /**
   * An image of width x height from argb, row by row. With alpha false the pixels are opaque.
   */
  public static Bitmap createRGB(int[] argb, int width, int height, boolean alpha) {
    BufferedImage image = new BufferedImage(width, height,
        alpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
    image.setRGB(0, 0, width, height, argb, 0, width);
    return new Bitmap(image);
  }
}
