/*
 * Plays battles reached from the campaign through the Play driver and checks their results in
 * Game's static state. setUp opens the first campaign entry on a fresh game, confirms twice and
 * waits 62 ticks, so every test starts at the battle's command ring. Tests then drive the battle
 * by keys, taps and ticks. They compare screen types, enemy and unit hp, gold and progress values,
 * bag counts and widget fields. The last test checks that the payment step unlocks a later stage
 * only after Billing.paid is set.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class BattleTest implements Constants {

  /** The command ring of the first stage's battle, reached from the campaign. */
  @Before
  public void setUp() {
    // Play.menu(0) calls Play.fresh first, which resets the shared static state an earlier test
    // may have left.
    Play.menu(0);
    Play.key(KEY_FIRE);
    Play.key(KEY_FIRE);
    assertEquals(39, Play.type());
    // 62 ticks carry the screen reached after confirming (type 39) to the command ring (type 34).
    Play.ticks(62);
    assertEquals(34, Play.type());
  }

  /**
   * Sums Game.attack over the whole party. This is the damage one attack command is expected to
   * take from an enemy that starts at 30 hp.
   */
  private static int partyAttack() {
    int sum = 0;
    for (int i = 0; i < Game.partyUnits.length; i++) {
      sum += Game.attack(Game.partyUnits[i]);
    }
    return sum;
  }

  @Test
  public void aWonBattleGivesGoldExpAndClearsTheStage() {
    int attack = partyAttack();
    Play.key(KEY_FIRE);
    assertEquals(40, Play.type());
    assertEquals(30 - attack, Game.enemyHp);
    assertEquals(39, Game.leader().hp);
    Play.key(KEY_BACK);
    Play.ticks(1);
    Play.key(KEY_FIRE);
    Play.key(KEY_BACK);
    Play.ticks(1);
    assertEquals(41, Play.type());
    // Winning adds 20 to values[0], which starts at START_GOLD, and sets values[1] to 1. The
    // leader reaches level 2 with exp back at 0.
    assertEquals(START_GOLD + 20, Game.values[0]);
    assertEquals(1, Game.values[1]);
    assertEquals(2, Game.leader().level);
    assertEquals(0, Game.leader().exp);
    Play.ticks(20);
    Play.key(KEY_FIRE);
    assertEquals(46, Play.type());
    assertTrue(Game.itemDefs[8].next.find(COMMAND_CARD) != null);
  }

  @Test
  public void aLostBattleEndsOnTheTitle() {
    // Units 1 onward are set to 0 hp and the leader to 1, so the enemy's strike after the attack
    // leaves no one standing.
    for (int i = 1; i < Game.partyUnits.length; i++) {
      Game.partyUnits[i].hp = 0;
    }
    Game.leader().hp = 1;
    Play.key(KEY_FIRE);
    Play.key(KEY_BACK);
    Play.ticks(1);
    assertEquals(42, Play.type());
    // Tapping the lost screen returns to the title, type 65.
    Play.tap(300, 200);
    assertEquals(65, Play.type());
  }

  @Test
  public void fleeingEndsTheBattle() {
    // Back on the ring opens a flee prompt (47). Confirming it leads to 46, the same screen a won
    // battle ends on.
    Play.key(KEY_BACK);
    assertEquals(47, Play.type());
    Play.key(KEY_FIRE);
    assertEquals(46, Play.type());
  }

  @Test
  public void aSkillDealsItsPowerOrHealsItsTarget() {
    Play.key(KEY_RIGHT);
    Play.key(KEY_FIRE);
    assertEquals(7, Play.type());
    Play.key(KEY_FIRE);
    Play.key(KEY_FIRE);
    Play.ticks(1);
    assertEquals(40, Play.type());
    assertEquals(30 - SKILL_POWER[0], Game.enemyHp);
    Play.key(KEY_BACK);
    Play.ticks(1);
    // The second skill, chosen with KEY_RIGHT, heals. Unit 2 is set to 2 hp, so the check is
    // exactly 2 + SKILL_POWER[1], while enemyHp stays where the first skill left it.
    Game.partyUnits[2].hp = 2;
    Play.key(KEY_RIGHT);
    Play.key(KEY_FIRE);
    Play.key(KEY_FIRE);
    Play.key(KEY_RIGHT);
    assertEquals(1, Game.top().children[0].ids[1]);
    Play.key(KEY_FIRE);
    Play.ticks(1);
    assertTrue(Game.top().children[2].visible);
    Play.keys(KEY_DOWN, 2);
    Play.key(KEY_FIRE);
    assertEquals(40, Play.type());
    assertEquals(2 + SKILL_POWER[1], Game.partyUnits[2].hp);
    assertEquals(30 - SKILL_POWER[0], Game.enemyHp);
  }

  @Test
  public void anItemHealsTheLeaderAndACardStopsTheStrike() {
    Game.leader().hp = 5;
    Game.leader().items.add(0);
    Game.leader().items.add(0);
    Play.keys(KEY_RIGHT, 2);
    Play.key(KEY_FIRE);
    assertEquals(37, Play.type());
    // A pooled widget keeps the columns of a grid it was; the bag's list still scrolls by rows.
    Widget bag = Game.top().children[0];
    bag.columns = 4;
    Play.keys(KEY_DOWN, 4);
    Play.ticks(1);
    assertEquals(1, bag.scrollOffset);
    Play.keys(KEY_UP, 4);
    Play.ticks(1);
    assertEquals(37, Play.type());
    Play.key(KEY_FIRE);
    Play.ticks(1);
    assertEquals(40, Play.type());
    // The leader goes 5 + 20 - 1 = 24: the item's heal, then the enemy's strike of 1.
    assertEquals(5 + 20 - 1, Game.leader().hp);
    assertEquals(1, Game.countItems(Game.leader().items, 6));
    // With COMMAND_CARD in itemDefs[8], the card command at MENU_X[4], MENU_Y[4] opens type 38.
    // Using it leaves the leader at 24 and the enemy at 30, so the strike is stopped and no damage
    // is dealt.
    Game.itemDefs[8].add(COMMAND_CARD);
    Play.key(KEY_BACK);
    Play.ticks(1);
    Play.tap(MENU_X[4], MENU_Y[4]);
    assertEquals(38, Play.type());
    Play.key(KEY_FIRE);
    Play.ticks(1);
    assertEquals(40, Play.type());
    assertEquals(24, Game.leader().hp);
    assertEquals(30, Game.enemyHp);
  }

  @Test
  public void laterStagesStayLockedUntilBillingAnswersPaid() {
    Play.key(KEY_BACK);
    Play.key(KEY_FIRE);
    // values[1] was set to 1 by a won stage; here it is raised to 3 before moving three entries
    // right.
    Game.values[1] = 3;
    Widget campaign = Game.top();
    Play.keys(KEY_RIGHT, 3);
    Play.key(KEY_FIRE);
    Widget payment = campaign.children[4];
    assertTrue(payment.visible);
    Play.key(KEY_FIRE);
    // The payment box records stage 2 in payStage. While Billing.paid is false, each confirmation
    // leaves values[2] at 0. Once it is true, the same steps set values[2] to 1 and show campaign
    // child 3.
    assertEquals(2, Game.payStage);
    assertEquals(0, Game.values[2]);
    Play.key(KEY_FIRE);
    Play.key(KEY_FIRE);
    assertEquals(0, Game.values[2]);
    Billing.paid = true;
    Play.key(KEY_FIRE);
    Play.key(KEY_FIRE);
    assertEquals(1, Game.values[2]);
    Play.key(KEY_FIRE);
    assertTrue(campaign.children[3].visible);
  }
}
