import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The tile set: a sheet of equal tiles in one row. Its tiles are also the frames of the synthesis
 * animation, which centerAt restarts and step advances.
 */
public final class Sprite {

  private final Image sheet;
  private final int tileWidth;
  private final int tileHeight;
  final int frames;
  int frame;
  int x;
  int y;
  /** True loops the animation; false stops it on its last frame and sets done. */
  boolean active;
  boolean done;

  Sprite(Image sheet, int tileWidth, int tileHeight, int frames) {
    this.sheet = sheet;
    this.tileWidth = tileWidth;
    this.tileHeight = tileHeight;
    this.frames = frames;
  }

  /**
   * The art is missing: this placeholder sheet is one plain grey, 15 tiles of 8 x 8.
   */
  static Sprite placeholder() {
    int[] rgb = new int[15 * 8 * 8];
    for (int i = 0; i < rgb.length; i++) {
      rgb[i] = 0x808080;
    }
    return new Sprite(Image.createRGBImage(rgb, 15 * 8, 8, false), 8, 8, 15);
  }

  int tileWidth(int tile) {
    return tileWidth;
  }

  int tileHeight(int tile) {
    return tileHeight;
  }

  void drawTile(Graphics graphics, int tile, int x, int y, int transform) {
    graphics.drawRegion(sheet, tile * tileWidth, 0, tileWidth, tileHeight, transform, x, y,
        Graphics.TOP | Graphics.LEFT);
  }

  void centerAt(int x, int y) {
    this.x = x;
    this.y = y;
    frame = 0;
    done = false;
  }

  void step() {
    if (frame < frames - 1) {
      frame++;
    } else if (active) {
      frame = 0;
    }
    done = !active && frame == frames - 1;
  }
}
