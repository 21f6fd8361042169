/*
 * Checks the title screen, the main menu, the settings, toasts and the scripted route, each from
 * Play.fresh so that static state from other tests does not carry over. Tests read screen types
 * and widget state, and one paints into a 640 x 360 image to sample pixels.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import org.junit.Before;
import org.junit.Test;

public class CoreTest implements Constants {

  @Before
  public void setUp() {
    Play.fresh();
  }

  @Test
  public void aTapOnTheTitleShowsTheMainMenuWithItsEntries() {
    assertEquals(65, Play.type());
    Play.tap(300, 200);
    assertEquals(2, Play.type());
    Image image = Play.paint();
    // Pixel (450, 70) must be 0x2a5db0. Each of six rows, 30 pixels apart, must have more than 10
    // white pixels in a 70 x 14 box, which shows that each entry's label was drawn.
    assertEquals(0x2a5db0, Play.rgb(image, 450, 70));
    for (int row = 0; row < 6; row++) {
      int white = 0;
      for (int x = 170; x < 240; x++) {
        for (int y = 66 + row * 30; y < 80 + row * 30; y++) {
          white += Play.rgb(image, x, y) == 0xffffff ? 1 : 0;
        }
      }
      assertTrue("row " + row, white > 10);
    }
  }

  @Test
  public void eachMenuEntryOpensItsScreen() {
    // The screen type opened by each of the six main menu entries, in order. Back from each
    // returns to the main menu (2).
    int[] expected = {46, 1, 11, 8, 3, 13};
    for (int entry = 0; entry < 6; entry++) {
      Play.menu(entry);
      assertEquals(expected[entry], Play.type());
      Play.key(KEY_BACK);
      assertEquals(2, Play.type());
    }
  }

  @Test
  public void backInTheMainMenuAsksBeforeQuittingToTheTitle() {
    Play.key(KEY_FIRE);
    Play.key(KEY_BACK);
    Widget box = Game.top().children[1];
    assertTrue(box.visible);
    // In the quit box, a tap at (360, 180) cancels and a tap at (260, 180) confirms, returning to
    // the title.
    Play.tap(360, 180);
    assertFalse(box.visible);
    assertEquals(2, Play.type());
    Play.key(KEY_BACK);
    Play.tap(260, 180);
    assertEquals(65, Play.type());
  }

  @Test
  public void settingsToggleTheSoundAndStartANewGame() {
    Play.menu(5);
    Play.key(KEY_FIRE);
    assertTrue(Game.soundMuted);
    Play.key(KEY_FIRE);
    assertFalse(Game.soundMuted);
    // Gold is set to 3 before a new game starts, so the reset is shown by values[0] going back to
    // START_GOLD.
    Game.values[0] = 3;
    Play.key(KEY_DOWN);
    Play.key(KEY_FIRE);
    Play.key(KEY_FIRE);
    assertEquals(START_GOLD, Game.values[0]);
    assertEquals(13, Play.type());
  }

  @Test
  public void aToastClosesItselfAfterItsTimeout() {
    Play.key(KEY_FIRE);
    Game.toast(TEXT_MESSAGE);
    // After 21 ticks the toast (57) is still up and bannerSizes[0] is -1; the 22nd tick closes it.
    Play.ticks(21);
    assertEquals(57, Play.type());
    assertEquals(-1, Game.bannerSizes[0]);
    Play.ticks(1);
    assertEquals(2, Play.type());
  }

  @Test
  public void theRouteDrivesTheMenuUntilATapEndsIt() {
    // After 200 ticks with no input, the route takes over: inputMode becomes 1 and it drives the
    // main menu until settings (13) opens within 200 more ticks. A tap ends it, restoring
    // inputMode 0 and the title.
    Play.ticks(200);
    assertEquals(1, Widget.inputMode);
    assertEquals(2, Play.type());
    int ticks = 0;
    while (Play.type() != 13 && ticks++ < 200) {
      Play.ticks(1);
    }
    assertEquals(13, Play.type());
    Play.tap(10, 10);
    assertEquals(0, Widget.inputMode);
    assertEquals(65, Play.type());
  }

  @Test
  public void theRouteReturnsToTheTitleWhenItsStepsRunOut() {
    // With no tap at all, after 390 ticks the route has ended by itself and the title is showing.
    Play.ticks(200 + 190);
    assertEquals(0, Widget.inputMode);
    assertEquals(65, Play.type());
  }
}
