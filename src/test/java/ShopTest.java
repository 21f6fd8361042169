/*
 * Checks the shop from main menu entry 2 and training from entry 4. Buying, selling and training
 * all move values[0], the gold, and each shows a toast (57) when gold is short.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

public class ShopTest implements Constants {

  @Before
  public void setUp() {
    Play.menu(2);
  }

  @Test
  public void aGoodIsBoughtIntoTheBagOrAToastSaysGoldIsShort() {
    // A tap at (250, 105) buys the first good for 40 into the leader's bag. With only 5 gold, the
    // same tap shows the toast and takes nothing.
    Play.tap(250, 105);
    Play.ticks(1);
    assertEquals(START_GOLD - 40, Game.values[0]);
    assertEquals(1, Game.countItems(Game.leader().items, 0));
    Game.values[0] = 5;
    Play.tap(250, 105);
    Play.ticks(1);
    assertEquals(57, Play.type());
    assertEquals(5, Game.values[0]);
  }

  @Test
  public void theSellTabOpensTheSaleWithoutBuying() {
    Game.leader().items.add(2);
    // The first tap on the sell tab at (260, 72) selects it and the second confirms, opening the
    // sale (9).
    Play.tap(260, 72);
    Play.tap(260, 72);
    assertEquals(9, Play.type());
    Play.key(KEY_DOWN);
    Play.key(KEY_FIRE);
    Play.ticks(1);
    assertEquals(2, Game.top().children[0].ids[1]);
    Play.key(KEY_BACK);
    // Back from the sale leaves gold at START_GOLD and the bag at 4 items: the 3 it started with
    // plus item 2.
    Play.ticks(2);
    assertEquals(START_GOLD, Game.values[0]);
    assertEquals(4, Game.leader().items.next.count());
  }

  @Test
  public void aSoldItemLeavesTheBagForHalfItsPrice() {
    Game.leader().items.add(1);
    // Seventeen more items make the grid long enough to scroll. Selling item 1 later brings in 35,
    // half its price.
    for (int i = 0; i < 17; i++) {
      Game.leader().items.add(0);
    }
    Play.tap(260, 72);
    Play.tap(260, 72);
    Play.key(KEY_FIRE);
    Play.key(KEY_RIGHT);
    Play.ticks(20);
    assertEquals(0, Game.top().children[1].overlay.ids[0]);
    Play.key(KEY_LEFT);
    Play.key(KEY_FIRE);
    Play.ticks(1);
    Play.key(KEY_FIRE);
    assertEquals(START_GOLD + 35, Game.values[0]);
    assertEquals(0, Game.countItems(Game.leader().items, 1));
    Play.key(KEY_FIRE);
    Widget grid = Game.top().children[1];
    // Sixteen presses of KEY_RIGHT scroll the grid by one row. Two more sales then leave 16
    // entries.
    Play.keys(KEY_RIGHT, 16);
    assertEquals(1, grid.scrollOffset);
    Play.key(KEY_FIRE);
    Play.ticks(1);
    Play.key(KEY_FIRE);
    Play.ticks(1);
    assertEquals(16, grid.itemCount);
  }

  @Test
  public void trainingRaisesTheLeaderForGoldOrAToastSaysGoldIsShort() {
    Play.menu(4);
    Play.key(KEY_FIRE);
    Play.ticks(1);
    Play.key(KEY_FIRE);
    // Training costs 30 and raises maxHp to 50. With 10 gold it shows the toast and maxHp stays
    // the same.
    assertEquals(START_GOLD - 30, Game.values[0]);
    assertEquals(50, Game.leader().maxHp);
    Widget result = Game.top().children[3];
    assertEquals(true, result.visible);
    Play.key(KEY_FIRE);
    Game.values[0] = 10;
    Play.key(KEY_FIRE);
    Play.ticks(1);
    Play.key(KEY_FIRE);
    assertEquals(57, Play.type());
    assertEquals(50, Game.leader().maxHp);
  }
}
