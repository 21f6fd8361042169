/*
 * Checks rules that all widgets share: the widget pool, keys that wrap or clamp, taps on grids and
 * strips, and frame painting. Each widget's selection is read from Game.selections at its
 * slotIndex.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Before;
import org.junit.Test;

public class WidgetRulesTest implements Constants {

  @Before
  public void setUp() {
    Play.fresh();
  }

  @Test
  public void thePoolHandsOutWidgetsAndTakesThemBack() {
    // poolTop counts free widgets: each acquire lowers it by one and each release raises it. The
    // last widget released is the next one acquired.
    int free = Widget.poolTop;
    Widget first = Widget.acquire();
    Widget second = Widget.acquire();
    assertNotSame(first, second);
    assertEquals(free - 2, Widget.poolTop);
    second.release();
    first.release();
    assertEquals(free, Widget.poolTop);
    assertSame(first, Widget.acquire());
    first.release();
  }

  @Test
  public void keysWrapInWrappingListsAndClampInOthers() {
    Play.key(KEY_FIRE);
    Widget menu = Game.top();
    // The main menu wraps, so up from 0 goes to 5 and down goes back to 0. The shop's goods list
    // clamps at 0 and at 2.
    Play.key(KEY_UP);
    assertEquals(5, Game.selections[menu.slotIndex]);
    Play.key(KEY_DOWN);
    assertEquals(0, Game.selections[menu.slotIndex]);
    Play.keys(KEY_DOWN, 2);
    Play.key(KEY_FIRE);
    Widget goods = Game.top().children[0];
    Play.key(KEY_UP);
    assertEquals(0, Game.selections[goods.slotIndex]);
    Play.keys(KEY_DOWN, 5);
    assertEquals(2, Game.selections[goods.slotIndex]);
  }

  @Test
  public void gridTapsMoveThenConfirmAndItsStripScrollsRows() {
    Play.menu(2);
    for (int i = 0; i < 6; i++) {
      Game.leader().items.add(0);
    }
    Play.tap(260, 72);
    Play.tap(260, 72);
    Play.key(KEY_FIRE);
    Widget grid = Game.top().children[1];
    // A tap on an unselected cell moves the selection there; a tap on the selected cell confirms
    // and opens child 2. Taps on the strip at (430, 170) and (430, 70) move by one row of four:
    // from 1 to 5 and back.
    Play.tap(295, 80);
    assertEquals(1, Game.selections[grid.slotIndex]);
    Play.ticks(1);
    Play.tap(430, 170);
    assertEquals(5, Game.selections[grid.slotIndex]);
    Play.ticks(1);
    Play.tap(430, 70);
    assertEquals(1, Game.selections[grid.slotIndex]);
    Play.ticks(1);
    Play.tap(295, 80);
    Play.ticks(1);
    assertTrue(Game.top().children[2].visible);
  }

  @Test
  public void theRecipeListStepsWithTouchesOnItsStrip() {
    Play.menu(3);
    Widget recipes = Game.top().children[0];
    // Each tap on the lower part of the strip steps the recipe list down once, stopping at 1. A
    // tap on the upper part steps it back up.
    Play.tap(390, 170);
    assertEquals(1, Game.selections[recipes.slotIndex]);
    Play.tap(390, 170);
    assertEquals(1, Game.selections[recipes.slotIndex]);
    Play.tap(390, 125);
    assertEquals(0, Game.selections[recipes.slotIndex]);
  }

  @Test
  public void framesFillTheirInsideDrawTilesAndBlendStyleOne() {
    Play.key(KEY_FIRE);
    Image image = Play.paint();
    // On the main menu, the placeholder tiles give grey 0x808080, and a frame's inside shows
    // 0x44d0e8.
    assertEquals(0x808080, Play.rgb(image, 142, 42));
    assertEquals(0x44d0e8, Play.rgb(image, 400, 260));
    Widget bars = Widget.acquire();
    // A widget set up with initWidget(19, ...) and ids[0] of -1 paints over plain red. Its inside
    // is blended, so red falls to about 122 and green becomes 60% of 0x66, while the corner at (2,
    // 2) shows the grey tile.
    bars.initWidget(19, 0, 0, 95, 126, true);
    bars.ids[0] = -1;
    Image red = Image.createImage(100, 130);
    Graphics graphics = red.getGraphics();
    graphics.setColor(0xff0000);
    graphics.fillRect(0, 0, 100, 130);
    bars.paint(graphics);
    bars.release();
    int blended = Play.rgb(red, 50, 60);
    assertEquals(122, blended >> 16, 2);
    assertEquals(0x66 * 6 / 10, blended >> 8 & 0xff, 2);
    assertEquals(0x808080, Play.rgb(red, 2, 2));
  }
}
