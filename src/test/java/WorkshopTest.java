/*
 * Checks the workshop from main menu entry 3: crafting a recipe into Game.actionQueue, collecting
 * or discarding queued products, and buying and selling materials by the amount. bag holds the
 * leader's item list, which the tests fill directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class WorkshopTest implements Constants {

  private ListNode bag;

  @Before
  public void setUp() {
    Play.menu(3);
    bag = Game.leader().items;
  }

  @Test
  public void aRecipeIsCraftedQueuedAndCollected() {
    // After 40 ticks the recipe list has not scrolled. Adding item 7 supplies the material;
    // crafting uses it up and queues product 9.
    Play.ticks(40);
    assertEquals(0, Game.top().children[1].scrollOffset);
    bag.add(7);
    Play.key(KEY_FIRE);
    Play.ticks(1);
    Widget materials = Game.top().children[2];
    assertTrue(materials.visible);
    Play.key(KEY_FIRE);
    assertEquals(9, Game.actionQueue.next.id);
    assertEquals(0, Game.countItems(bag, 7));
    assertEquals(1, Game.countItems(bag, 6));
    Play.ticks(20);
    assertTrue(materials.children[0].visible);
    Play.key(KEY_FIRE);
    Play.key(KEY_FIRE);
    assertEquals(26, Play.type());
    // In the queue screen (26), a tap at (320, 165) keeps the product. A tap at (320, 65) collects
    // it into the bag and empties the queue.
    Play.tap(320, 165);
    assertEquals(9, Game.actionQueue.next.id);
    Play.tap(320, 65);
    assertEquals(null, Game.actionQueue.next);
    assertEquals(1, Game.countItems(bag, 9));
  }

  @Test
  public void shortMaterialsOrAFullQueueGiveAToast() {
    Play.key(KEY_FIRE);
    Play.ticks(1);
    Play.key(KEY_FIRE);
    assertEquals(57, Play.type());
    assertEquals(null, Game.actionQueue.next);
    Play.ticks(22);
    bag.add(7);
    // With QUEUE_SIZE entries added, the queue is full, so crafting shows the toast even though
    // the material is present.
    for (int i = 0; i < QUEUE_SIZE; i++) {
      Game.actionQueue.add(1);
    }
    Play.key(KEY_FIRE);
    assertEquals(57, Play.type());
    assertEquals(1, Game.countItems(bag, 6) - 1);
  }

  @Test
  public void aQueuedProductIsDiscarded() {
    // A queued 9 shows in screen 4, where confirming discards it.
    Game.actionQueue.add(9);
    Play.key(KEY_RIGHT);
    Play.key(KEY_FIRE);
    assertEquals(4, Play.type());
    Play.key(KEY_FIRE);
    assertEquals(null, Game.actionQueue.next);
    Play.key(KEY_BACK);
    Play.ticks(1);
    assertEquals(false, Game.top().children[2].visible);
  }

  @Test
  public void materialsAreBoughtAndSoldByTheAmount() {
    Play.key(KEY_RIGHT);
    Play.key(KEY_FIRE);
    Play.key(KEY_FIRE);
    Widget shop = Game.top().children[0];
    assertTrue(shop.visible);
    Play.key(KEY_FIRE);
    Widget box = shop.children[1];
    // The first material's info names a herb. Its amount list has START_GOLD / 4 + 1 entries, one
    // for each amount from 0 up to what the gold buys at 4 each. Three presses of KEY_UP buy 3 for
    // 12.
    assertTrue(Game.getText(INFO_BASE[box.ids[0]] + box.ids[1]).contains("herb"));
    Play.key(KEY_FIRE);
    Play.ticks(1);
    Widget amount = shop.children[2];
    assertEquals(START_GOLD / 4 + 1, amount.itemCount);
    Play.keys(KEY_UP, 3);
    Play.key(KEY_FIRE);
    assertEquals(START_GOLD - 12, Game.values[0]);
    assertEquals(4, Game.countItems(bag, 7));
    Play.key(KEY_RIGHT);
    Play.key(KEY_FIRE);
    Play.key(KEY_FIRE);
    Play.ticks(1);
    // Selling offers amounts 0 to 4 for the 4 held. One sold brings back 2, half the price.
    assertEquals(5, amount.itemCount);
    Play.key(KEY_UP);
    Play.key(KEY_FIRE);
    assertEquals(START_GOLD - 10, Game.values[0]);
    assertEquals(3, Game.countItems(bag, 7));
    Play.key(KEY_BACK);
    assertEquals(-1, Game.top().activeChildIndex);
  }
}
