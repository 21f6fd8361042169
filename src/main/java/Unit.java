/**
 * A party member. name is a text id; equipment holds one item id per Constants.SLOT_TYPES entry,
 * -1 where the slot is empty.
 */
public final class Unit {

  int name;
  int level;
  int hp;
  int maxHp;
  int exp;
  ListNode items = new ListNode(-1);
  int[] equipment;
}
