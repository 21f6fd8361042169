/*
 * Checks the party screens reached from main menu entry 1: choosing the leader, using and
 * equipping items from the bag, the equipment screen and the followers view. setUp opens the first
 * unit's menu on a fresh game and keeps the leader Unit. The tests set and read its hp, items and
 * equipment directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class PartyTest implements Constants {

  private Unit leader;

  /** The unit menu (48) of the first unit. */
  @Before
  public void setUp() {
    Play.menu(1);
    Play.key(KEY_FIRE);
    leader = Game.leader();
  }

  @Test
  public void aConfirmedTabMakesThatUnitTheLeader() {
    // Reopens the party screen. The first tap at (220, 60) selects the tab and the second confirms
    // it, swapping partyOrder so that unit 1 leads.
    Play.menu(1);
    Play.tap(220, 60);
    Play.tap(220, 60);
    assertEquals(1, Game.partyOrder[0]);
    assertEquals(0, Game.partyOrder[1]);
    assertEquals(48, Play.type());
  }

  @Test
  public void aPotionHealsTheLeaderOnceUnlessHpIsFull() {
    Play.key(KEY_FIRE);
    // At hp 10, one confirm heals to 30 and a further tick changes nothing, with one item 6 left.
    // At maxHp, the confirm uses nothing: the count stays 1 and the list shows 2 entries.
    leader.hp = 10;
    Play.key(KEY_FIRE);
    Play.ticks(1);
    assertEquals(30, leader.hp);
    assertEquals(1, Game.countItems(leader.items, 6));
    Play.ticks(1);
    assertEquals(30, leader.hp);
    Play.key(KEY_BACK);
    assertEquals(10, Play.type());
    leader.hp = leader.maxHp;
    Play.key(KEY_FIRE);
    Play.ticks(1);
    assertEquals(2, Game.top().itemCount);
    assertEquals(1, Game.countItems(leader.items, 6));
  }

  @Test
  public void anEmptyBagConfirmsNothing() {
    // Cutting the head's next link empties the bag. Confirming then stays on type 10 with no
    // entries.
    leader.items.next = null;
    Play.key(KEY_FIRE);
    Play.key(KEY_FIRE);
    assertEquals(10, Play.type());
    assertEquals(0, Game.top().itemCount);
  }

  @Test
  public void equipmentFromTheBagReplacesTheWornPiece() {
    leader.items.add(1);
    Play.key(KEY_FIRE);
    // Item 1 is the fourth entry, after the bag's three starting items. Confirming it opens child
    // 1; accepting wears it in slot 0 and returns the piece that was worn, item 0, to the bag.
    Play.keys(KEY_DOWN, 3);
    Play.key(KEY_FIRE);
    assertTrue(Game.top().children[1].visible);
    Play.key(KEY_FIRE);
    assertEquals(1, leader.equipment[0]);
    assertEquals(1, Game.countItems(leader.items, 0));
    assertEquals(0, Game.countItems(leader.items, 1));
  }

  @Test
  public void theEquipmentScreenChangesAndRemovesPieces() {
    leader.items.add(1);
    Play.key(KEY_DOWN);
    Play.key(KEY_FIRE);
    assertEquals(6, Play.type());
    Widget screen = Game.top();
    Play.key(KEY_FIRE);
    Play.key(KEY_FIRE);
    assertTrue(screen.children[2].visible);
    Play.key(KEY_FIRE);
    Play.ticks(1);
    assertEquals(1, leader.equipment[0]);
    assertEquals(1, Game.countItems(leader.items, 0));
    // On the second slot, removing sets equipment[1] to -1 and puts item 2 back in the bag.
    Play.key(KEY_DOWN);
    Play.key(KEY_FIRE);
    Play.key(KEY_DOWN);
    Play.key(KEY_FIRE);
    assertEquals(-1, leader.equipment[1]);
    assertEquals(1, Game.countItems(leader.items, 2));
  }

  @Test
  public void followersShowTheOtherUnitsUntilBack() {
    Play.keys(KEY_DOWN, 2);
    Play.key(KEY_FIRE);
    Widget followers = Game.top().children[0];
    assertTrue(followers.visible);
    // Back hides the followers and leaves no active child (-1).
    Play.key(KEY_BACK);
    assertFalse(followers.visible);
    assertEquals(-1, Game.top().activeChildIndex);
  }
}
