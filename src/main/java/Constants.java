/**
 * Layout values that Widget reads and the game's data tables.
 */
public interface Constants {

  /** Equipment kinds of the five slots: weapon, armour, helm, ring, charm. */
  int[] SLOT_TYPES = {0, 1, 2, 3, 4};
  /** Slot points inside the 360 x 89 portrait strip. */
  int[] SLOT_X = {100, 140, 180, 220, 260};
  int[] SLOT_Y = {62, 62, 62, 62, 62};
  /** Points of the battle command ring: Attack, Skill, Item, Flee, and Card once it joins. */
  int[] MENU_X = {320, 200, 440, 240, 400};
  int[] MENU_Y = {140, 190, 190, 280, 280};
  /** The title bar above the 140, 40, 360, 240 panel. */
  int LABEL_Y = 10;
  int LABEL_HEIGHT = 28;
  int HEADER_HEIGHT = 70;
  int PANEL_HEIGHT = 180;
  int INFO_Y = 120;
  int INFO_HEIGHT = 80;
  int ICONS_Y = 270;
  int ICONS_HEIGHT = 40;
  int LINE_HEIGHT = 16;

  /** Key bits: the masks Widget tests against Game.keyFlags. */
  int KEY_UP = 0x100;
  int KEY_LEFT = 0x400;
  int KEY_RIGHT = 0x1000;
  int KEY_DOWN = 0x4000;
  int KEY_FIRE = 0x40000;
  int KEY_BACK = 0x80000;

  /** Items: kind (0-4 equipment, 5 potion, 6 material), value (power, heal) and price. */
  int KIND_POTION = 5;
  int KIND_MATERIAL = 6;
  int[] ITEM_KIND = {0, 0, 1, 2, 3, 4, 5, 6, 6, 5};
  int[] ITEM_VALUE = {5, 8, 3, 2, 2, 1, 20, 0, 0, 50};
  int[] ITEM_PRICE = {40, 70, 30, 25, 50, 20, 10, 4, 6, 30};
  /** Skills: power, and whether it heals. */
  int[] SKILL_POWER = {12, 15, 18};
  boolean[] SKILL_HEALS = {false, true, false};
  /** Stages: enemy hp, enemy attack, gold reward; stages from PAID_STAGE on need the full version. */
  int[][] STAGES = {{30, 4, 20}, {45, 6, 30}, {60, 8, 40}, {80, 10, 60}, {100, 12, 80}, {130, 14, 100}};
  int PAID_STAGE = 3;
  /** Recipes: product, then material and count pairs. */
  int[][] RECIPES = {{9, 6, 1, 7, 2}, {1, 8, 3}};
  /** Upgrades: cost in gold, and the max hp it adds to the leader. */
  int[][] UPGRADES = {{30, 10}, {60, 25}};
  /** The starting party: name text, level, max hp, bag items, then equipment for each slot. */
  int[][][] PARTY = {
      {{220, 1, 40}, {6, 6, 7}, {0, 2, -1, -1, -1}},
      {{221, 1, 30}, {}, {-1, -1, 3, -1, -1}},
      {{222, 1, 32}, {6}, {-1, -1, -1, -1, 5}},
      {{223, 2, 48}, {}, {-1, 2, -1, -1, -1}}
  };
  /** The starting contents of Game.itemDefs, by list. */
  int[][] ITEM_DEFS = {{0, 1, 2}, {}, {}, {7, 8}, {}, {0, 1}, {0, 2, 6}, {}, {0, 1, 2, 3}, {0, 1}, {0, 1}};
  /** The battle command that joins the ring once the first stage is cleared. */
  int COMMAND_CARD = 7;
  int START_GOLD = 100;
  int QUEUE_SIZE = 3;
  int COLLECT_ROWS = 3;
  /** Screens that the main menu's six entries open. */
  int[] MENU_SCREENS = {46, 1, 11, 8, 3, 13};

  /** Text bases: a text's id is its base plus the entry's index. */
  int TEXT_TITLE = 1;
  int TEXT_MENU = 3;
  int TEXT_QUESTION = 9;
  int TEXT_YES = 13;
  int TEXT_SETTINGS = 15;
  int TEXT_MESSAGE = 60;
  int TEXT_TABS = 40;
  int TEXT_SCREEN = 100;
  int TEXT_ENEMY = 200;
  int TEXT_STORY = 210;
  int TEXT_SKILL = 230;
  int TEXT_SKILL_INFO = 240;
  int TEXT_CARD = 250;
  int TEXT_KIND = 260;
  int TEXT_COMMAND = 270;
  int TEXT_PAYMENT = 280;
  int TEXT_SLOT_ACTION = 300;
  int TEXT_CARD_INFO = 31;
  int TEXT_EQUIP_INFO = 388;
  int TEXT_ITEM_INFO = 915;
  int TEXT_ITEM = 1237;
  int TEXT_UPGRADE_INFO = 1389;
  int TEXT_UPGRADE = 1413;
  int TEXT_RECIPE = 1436;
  int TEXT_RECIPE_INFO = 1450;
  int TEXT_USE = 2024;
  /** Description base by info box category (0 skill, 1 item, 2 equipment, 5 card, 6 good, 10 recipe). */
  int[] INFO_BASE = {240, 915, 388, 0, 0, 31, 915, 0, 0, 1389, 1450};

  /**
   * The scripted route: pairs of step type and value (see Game.advanceRoute). It walks the main
   * menu, opens the settings and backs out again.
   */
  int[] ROUTE = {0, 20, 1, 1, 0, 20, 1, 2, 0, 20, 1, 5, 0, 20, 7, 0, 0, 30, 1, 1, 0, 30, 3, 0, 0, 30};
}
