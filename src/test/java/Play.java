import com.app.engine.gfx.Renderer;
import java.awt.image.BufferedImage;

/** Drives the game as Main does: a tap or keys for one tick, then Game.update. */
final class Play implements Constants {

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
    Game.drawFlags = bits;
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

  static BufferedImage paint() {
    BufferedImage image = new BufferedImage(640, 360, BufferedImage.TYPE_INT_RGB);
    Game.paint(new Renderer(image.getGraphics()));
    return image;
  }

  static int rgb(BufferedImage image, int x, int y) {
    return image.getRGB(x, y) & 0xffffff;
  }
}
