package com.app.engine.gfx;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;

/**
 * Stand-in for the missing engine's renderer: the members the game calls, drawing for real into
 * a java.awt Graphics with one monospaced font.
 */
public final class Renderer {

  private static final Font FONT = new Font(Font.MONOSPACED, Font.PLAIN, 10);
  private final Graphics graphics;

  public Renderer(Graphics graphics) {
    this.graphics = graphics;
    graphics.setFont(FONT);
  }

  public void setClip(int x, int y, int width, int height) {
    graphics.setClip(x, y, width, height);
  }

  public void setColor(int rgb) {
    graphics.setColor(new Color(rgb));
  }

  public void fillRect(int x, int y, int width, int height) {
    graphics.fillRect(x, y, width, height);
  }

  public void drawRect(int x, int y, int width, int height) {
    graphics.drawRect(x, y, width, height);
  }

  /**
   * Anchor 0 is the top left corner, the only anchor the game uses.
   */
  public void drawImage(Bitmap bitmap, int x, int y, int anchor) {
    graphics.drawImage(bitmap.image, x, y, null);
  }

  /**
   * Draws the w x h region at sx, sy of bitmap at x, y. transform 1 mirrors it vertically, 2
   * horizontally and 3 both.
   */
  public void drawRegion(Bitmap bitmap, int sx, int sy, int w, int h, int transform, int x, int y) {
    int x1 = (transform & 2) != 0 ? x + w : x;
    int y1 = (transform & 1) != 0 ? y + h : y;
    graphics.drawImage(bitmap.image, x1, y1, x1 == x ? x + w : x, y1 == y ? y + h : y,
        sx, sy, sx + w, sy + h, null);
  }

  /**
   * Text anchored at its top left corner.
   */
  public void drawString(String text, int x, int y) {
    graphics.drawString(text, x, y + graphics.getFontMetrics().getAscent());
  }
}
