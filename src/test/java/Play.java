import javax.microedition.lcdui.Image;

/** Drives the game as Main does: a tap or keys for one tick, then Game.update. */
final class Play implements Constants {

  static {
    Main.startDevice();
  }

  private Play() {
  }

  /** A new game on the title screen, with nothing left from an earlier test. */
  static void fresh() {
    Widget.inputMode = 0;
    Widget.waitTicks = 0;
    Game.bannerSizes[0] = -1;
    Game.soundMuted = false;
    Billing.paid = false;
    Game.start();
  }

  static void tap(int x, int y) {
    Game.touchX = x;
    Game.touchY = y;
    Game.update();
  }

  static void key(int bits) {
    Game.keyFlags = bits;
    Game.update();
  }

  static void keys(int bits, int times) {
    for (int i = 0; i < times; i++) {
      key(bits);
    }
  }

  static void ticks(int count) {
    for (int i = 0; i < count; i++) {
      Game.update();
    }
  }

  /** From a new game's main menu, opens its entry by keys. */
  static void menu(int entry) {
    fresh();
    key(KEY_FIRE);
    keys(KEY_DOWN, entry);
    key(KEY_FIRE);
  }

  static int type() {
    return Game.top().type;
  }

  static Image paint() {
    Image image = Image.createImage(640, 360);
    Game.paint(image.getGraphics());
    return image;
  }

  static int rgb(Image image, int x, int y) {
    int[] rgb = new int[1];
    image.getRGB(rgb, 0, 1, x, y, 1, 1);
    return rgb[0] & 0xffffff;
  }
}
