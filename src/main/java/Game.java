import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import javax.microedition.lcdui.Graphics;

/**
 * The game: all static state, the screen stack, and the draw and update handler of each screen
 * type that Widget calls.
 */
public final class Game implements Constants {

  static int[] selections = new int[40];
  /** 0 skills, 3 materials, 5 cards, 6 shop goods, 8 battle commands, 9 upgrades, 10 recipes. */
  static ListNode[] itemDefs = new ListNode[11];
  /** Crafted products waiting to be collected. */
  static ListNode actionQueue;
  static Unit[] partyUnits;
  /** Unit indexes, the leader first; partyCount of them are used. */
  static int[] partyOrder = new int[8];
  static int partyCount;
  /** 0 gold, 1 stages cleared, 2 full version paid, 7 rows of the collect list, 12 queue size. */
  static int[] values = new int[13];
  /** The entry confirmed this tick by a key or a tap, or -1. */
  static int confirmedEntry = -1;
  static int touchX = -1;
  static int touchY = -1;
  static int keyFlags;
  static boolean soundMuted;
  static int payStage;
  static int[] bannerSizes = {-1, -1};
  private static final Widget[] screens = new Widget[16];
  static int screenCount;
  static int routeStep;
  /** The potion that screen 49 uses. */
  static int pickedItem = -1;
  /** The battle: stage, enemy hp, round, and the pending action with its unit and target. */
  static int stage;
  static int enemyHp;
  static int round;
  static int actionKind;
  static int actionArg;
  static int actionUnit;
  static int actionTarget;
  static final int ACTION_ATTACK = 0;
  static final int ACTION_SKILL = 1;
  static final int ACTION_ITEM = 2;
  static final int ACTION_CARD = 7;
  /** A round line whose unit is at least HEALED tells that unit - HEALED recovered hp. */
  static final int HEALED = 8;
  private static final int[] CHAR_WIDTH = {8, 6};
  private static final int WHITE = 0xffffff;
  private static final int MARK = 0x2a5db0;
  private static final Properties TEXTS = new Properties();

  static {
    try (InputStream in = Game.class.getResourceAsStream("/texts.properties")) {
      TEXTS.load(in);
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  private Game() {
  }

  static void start() {
    Widget.initPool();
    Widget.setTileSet(Sprite.placeholder());
    newGame();
    toTitle();
  }

  static void newGame() {
    for (int i = 0; i < itemDefs.length; i++) {
      itemDefs[i] = list(ITEM_DEFS[i]);
    }
    actionQueue = new ListNode(-1);
    partyUnits = new Unit[PARTY.length];
    for (int i = 0; i < PARTY.length; i++) {
      Unit unit = new Unit();
      unit.name = PARTY[i][0][0];
      unit.level = PARTY[i][0][1];
      unit.maxHp = PARTY[i][0][2];
      unit.hp = unit.maxHp;
      unit.items = list(PARTY[i][1]);
      unit.equipment = PARTY[i][2].clone();
      partyUnits[i] = unit;
      partyOrder[i] = i;
    }
    partyCount = PARTY.length;
    values = new int[13];
    values[0] = START_GOLD;
    values[7] = COLLECT_ROWS;
    values[12] = QUEUE_SIZE;
    selections = new int[40];
  }

  private static ListNode list(int[] ids) {
    ListNode head = new ListNode(-1);
    for (int i = 0; i < ids.length; i++) {
      head.add(ids[i]);
    }
    return head;
  }

  // ---- the screen stack ----

  /**
   * Pushes a screen; no widget sees this tick's input after it. Most take the 140, 40, 360, 240
   * panel; the title, campaign, battle controller and command ring take no bounds, the backdrops
   * and the scene the whole screen.
   */
  static Widget open(int type) {
    Widget widget = Widget.acquire();
    widget.visible = true;
    if (type == 34 || type == 35 || type == 46 || type == 65) {
      widget.setScreenType(type);
    } else if (type == 50 || type == 51 || type == 59) {
      widget.initWidget(type, 0, 0, 640, 360, true);
    } else {
      widget.initWidget(type, 140, 40, 360, 240, true);
    }
    showLabels(widget);
    screens[screenCount++] = widget;
    touchX = -1;
    touchY = -1;
    resetFlags();
    Widget.setPointer(touchX, touchY);
    return widget;
  }

  /** Title bars (56) are set up hidden: they show whenever their panel shows. */
  private static void showLabels(Widget widget) {
    for (int i = 0; i < widget.childCount; i++) {
      widget.children[i].visible |= widget.children[i].type == 56;
      showLabels(widget.children[i]);
    }
  }

  static void close() {
    screenCount--;
    screens[screenCount].release();
    screens[screenCount] = null;
  }

  static Widget top() {
    return screens[screenCount - 1];
  }

  /** Closes screens until one of that type is on top. */
  static void closeTo(int type) {
    while (top().type != type) {
      close();
    }
  }

  static void toTitle() {
    while (screenCount > 0) {
      close();
    }
    open(50);
    open(65);
  }

  static void update() {
    confirmedEntry = -1;
    if (Widget.inputMode != 0 && (touchX >= 0 || keyFlags != 0 || routeStep >= ROUTE.length
        && Widget.waitTicks == 0)) {
      Widget.inputMode = 0;
      Widget.waitTicks = 0;
      toTitle();
    } else {
      Widget.setPointer(touchX, touchY);
      Widget widget = top();
      widget.update();
      if (widget.actionCode == -1 && screenCount > 0 && top() == widget) {
        close();
      }
    }
    touchX = -1;
    touchY = -1;
    keyFlags = 0;
  }

  static void paint(Graphics graphics) {
    graphics.setClip(0, 0, 640, 360);
    graphics.setColor(0);
    graphics.fillRect(0, 0, 640, 360);
    for (int i = 0; i < screenCount; i++) {
      graphics.setClip(0, 0, 640, 360);
      screens[i].paint(graphics);
    }
    graphics.setClip(0, 0, 640, 360);
    drawButtons(graphics, top());
  }

  /** Draws the close buttons (hit zones of kind 4) of widget and of its shown children. */
  private static void drawButtons(Graphics graphics, Widget widget) {
    for (int i = 0; i < widget.hitCount; i++) {
      Widget zone = widget.hitChildren[i];
      if (zone.actionCode == 4) {
        graphics.setColor(0x203040);
        graphics.fillRect(zone.bounds[0], zone.bounds[1], zone.bounds[2], zone.bounds[3]);
        graphics.setColor(WHITE);
        graphics.drawRect(zone.bounds[0], zone.bounds[1], zone.bounds[2] - 1, zone.bounds[3] - 1);
        text(graphics, getText(TEXT_MESSAGE + 8), zone.bounds[0] + 8, zone.bounds[1] + 8);
      }
    }
    for (int i = 0; i < widget.childCount; i++) {
      if (widget.children[i].visible) {
        drawButtons(graphics, widget.children[i]);
      }
    }
  }

  // ---- texts, values and input ----

  static String getText(int id) {
    return TEXTS.getProperty(Integer.toString(id), "");
  }

  static int getValue(int index, int fallback) {
    return index < values.length ? values[index] : fallback;
  }

  /** The lines that text wraps into at width pixels in font 0 or 1. */
  static int measureText(String text, int width, int font) {
    return wrap(null, text, 0, 0, width, font, 0, 0);
  }

  /**
   * Wraps text at width pixels, breaking at spaces, and draws lines from..from + rows - 1 at x, y
   * when graphics is not null. Returns the number of lines.
   */
  static int wrap(Graphics graphics, String text, int x, int y, int width, int font, int from,
      int rows) {
    int perLine = Math.max(1, width / CHAR_WIDTH[font]);
    int lines = 0;
    int start = 0;
    while (start < text.length()) {
      int end = Math.min(text.length(), start + perLine);
      int space = text.lastIndexOf(' ', end);
      if (end < text.length() && space > start) {
        end = space;
      }
      if (graphics != null && lines >= from && lines < from + rows) {
        text(graphics, text.substring(start, end), x, y + (lines - from) * LINE_HEIGHT);
      }
      lines++;
      start = end;
      while (start < text.length() && text.charAt(start) == ' ') {
        start++;
      }
    }
    return lines;
  }

  /**
   * Key navigation of a slot: nextKeys adds one, prevKeys takes one, wrapping or clamped to
   * 0..count - 1; confirmKeys confirm the selection.
   */
  static void stepCounter(int slot, int count, int nextKeys, int prevKeys, int confirmKeys,
      boolean wrap) {
    int selection = selections[slot];
    if ((keyFlags & nextKeys) != 0) {
      selection++;
    } else if ((keyFlags & prevKeys) != 0) {
      selection--;
    }
    if (wrap) {
      selection = selection < 0 ? count - 1 : selection >= count ? 0 : selection;
    } else {
      selection = Math.max(0, Math.min(selection, count - 1));
    }
    selections[slot] = selection;
    if ((keyFlags & confirmKeys) != 0) {
      confirmedEntry = selection;
    }
  }

  static boolean hasExactFlag(int bits) {
    return keyFlags == bits;
  }

  static void resetFlags() {
    keyFlags = 0;
  }

  /** 1 when the pointer is outside the zone, else 0 above anchorY and 2 at or below it. */
  static int findDirectionFromAnchorY(int anchorY, int x, int y, int width, int height) {
    if (!inZone(x, y, width, height)) {
      return 1;
    }
    return Widget.mouseY < anchorY ? 0 : 2;
  }

  /** 1 when the pointer is outside the zone, else 0 left of anchorX and 2 at or right of it. */
  static int findDirectionFromAnchorX(int anchorX, int x, int y, int width, int height) {
    if (!inZone(x, y, width, height)) {
      return 1;
    }
    return Widget.mouseX < anchorX ? 0 : 2;
  }

  private static boolean inZone(int x, int y, int width, int height) {
    return Widget.mouseX >= x && Widget.mouseX < x + width
        && Widget.mouseY >= y && Widget.mouseY < y + height;
  }

  /** Hides the banner and clears the keys. */
  static void reset() {
    bannerSizes[0] = -1;
    resetFlags();
  }

  static void releaseSession() {
    close();
  }

  /** Shows a text for a moment in a box sized to it. */
  static void toast(int textId) {
    String text = getText(textId);
    bannerSizes[0] = text.length() * CHAR_WIDTH[1];
    bannerSizes[1] = LINE_HEIGHT;
    Widget widget = Widget.acquire();
    int width = bannerSizes[0] + 40;
    int height = bannerSizes[1] + 32;
    widget.initWidget(57, 320 - width / 2, 180 - height / 2, width, height, true);
    widget.extra = textId;
    screens[screenCount++] = widget;
  }

  /**
   * Takes the next step of ROUTE for the top screen: types 0-6 go to Widget.applyAction, 7
   * confirms the selection. Other widgets keep their selection.
   */
  static int advanceRoute(Widget widget) {
    if (widget == top() && routeStep < ROUTE.length) {
      int type = ROUTE[routeStep];
      int value = ROUTE[routeStep + 1];
      routeStep += 2;
      if (type == 7) {
        confirmedEntry = selections[widget.slotIndex];
      } else {
        Widget.actionType = type;
        Widget.actionValue = value;
        widget.applyAction();
        Widget.actionPending = true;
      }
    }
    return selections[widget.slotIndex];
  }

  /**
   * True when widget confirmed this tick: by its selection, the confirm key, or a tap inside it
   * that no zone took.
   */
  static boolean confirmed(Widget widget) {
    return take(widget) >= 0 || (keyFlags & KEY_FIRE) != 0
        || widget.bounds != null
        && inZone(widget.bounds[0], widget.bounds[1], widget.bounds[2], widget.bounds[3]);
  }

  /** True when widget was closed this tick by its back zone or the back key. */
  static boolean backed(Widget widget) {
    return widget.actionCode == -1 || hasExactFlag(KEY_BACK);
  }

  /** The selection widget confirmed, or -1. It is taken: no sub or later tick sees it again. */
  static int take(Widget widget) {
    int selection = widget.selectedIndex;
    widget.selectedIndex = -1;
    confirmedEntry = -1;
    return selection;
  }

  // ---- lists ----

  static void collectItemsFrom(int start, Widget widget, ListNode head) {
    widget.current = nth(head.next, start);
    widget.top = widget.current;
    widget.itemCount = widget.current == null ? 0 : widget.current.count();
  }

  /** A new list of the bag items of that kind, of partyUnits[unit] or of the leader for -1. */
  static void collectItems(int kind, Widget widget, int unit) {
    ListNode head = new ListNode(-1);
    for (ListNode node = unit(unit).items.next; node != null; node = node.next) {
      if (ITEM_KIND[node.id] == kind) {
        head.add(node.id);
      }
    }
    collectItemsFrom(0, widget, head);
  }

  static ListNode getHeadSlot() {
    Unit leader = leader();
    return leader.items.next == null ? leader.items : leader.items.next;
  }

  /** Every unit's index in partyOrder, the leader kept first. */
  static void collectSlots() {
    int leader = partyOrder[0];
    partyCount = 0;
    partyOrder[partyCount++] = leader;
    for (int i = 0; i < partyUnits.length; i++) {
      if (i != leader) {
        partyOrder[partyCount++] = i;
      }
    }
  }

  static void copyPanelSelection(Widget from, Widget to) {
    to.ids[0] = from.current.id;
    to.setLineCount(measureText(getText(TEXT_UPGRADE_INFO + from.current.id), 284, 1));
  }

  /** The entry index places after node, or null past the end or for a negative index. */
  static ListNode nth(ListNode node, int index) {
    if (index < 0) {
      return null;
    }
    for (int i = 0; i < index && node != null; i++) {
      node = node.next;
    }
    return node;
  }

  /**
   * The entry of widget's selection in the list that starts at first. Key steps move only the
   * selection, so current, top and itemCount are set again here, and the view scrolls to keep the
   * selected row shown. A list's row holds one entry: a pooled widget keeps the columns of the grid
   * it was before, so only a grid's columns count.
   */
  static ListNode selectedNode(Widget widget, ListNode first) {
    int step = widget.type == 58 ? widget.columns : 1;
    widget.itemCount = first == null ? 0 : first.count();
    int selection = Math.max(0, Math.min(selections[widget.slotIndex], widget.itemCount - 1));
    selections[widget.slotIndex] = selection;
    int row = selection / step;
    if (row < widget.scrollOffset) {
      widget.scrollOffset = row;
    } else if (widget.visibleRows > 0 && row >= widget.scrollOffset + widget.visibleRows) {
      widget.scrollOffset = row - widget.visibleRows + 1;
    }
    widget.top = nth(first, widget.scrollOffset * step);
    widget.current = nth(first, selection);
    return widget.current;
  }

  /** The first entry of a grid's list, walked back from its top row. */
  static ListNode firstOf(Widget grid) {
    ListNode node = grid.top;
    for (int i = grid.scrollOffset * Math.max(1, grid.columns); i > 0 && node != null; i--) {
      node = node.prev;
    }
    return node;
  }

  /**
   * Keeps a grid's info box and bars on its selected entry and returns the entry it confirmed, or
   * null. A grid hands focus back after each move: with refocus it takes focus again.
   */
  static ListNode pickFromGrid(Widget grid, ListNode first, boolean refocus) {
    ListNode item = selectedNode(grid, first);
    keepOnSelection(grid, item);
    if (take(grid) >= 0 && item != null) {
      return item;
    }
    if (refocus && (grid.actionCode == 4 || grid.actionCode == 5)) {
      grid.show(-1);
    }
    return null;
  }

  /** Keeps a grid's info box and bars on item, its selected entry. */
  static void keepOnSelection(Widget grid, ListNode item) {
    if (grid.subCount > 0) {
      follow(grid.subs[0], id(item));
    }
    if (grid.overlay != null) {
      int cell = selections[grid.slotIndex] - grid.scrollOffset * grid.columns;
      grid.overlay.bounds[0] = grid.bounds[0] + (cell % grid.columns + 1) * grid.bounds[2] - 10;
      grid.overlay.bounds[1] = item == null ? -500 : grid.bounds[1] - 15;
      grid.overlay.ids[0] = id(item);
    }
  }

  static int id(ListNode node) {
    return node == null ? -1 : node.id;
  }

  /** Keeps an info box on entry id (-1 none), restarting its scroll when the entry changes. */
  static void follow(Widget info, int id) {
    int shown = id < 0 ? 0 : 1;
    if (info.ids[1] != id || info.ids[2] != shown) {
      info.ids[1] = id;
      info.ids[2] = shown;
      info.scrollOffset = 0;
      info.setLineCount(measureText(getText(INFO_BASE[info.ids[0]] + id), info.bounds[2] - 20, 1));
    }
  }

  static Unit leader() {
    return partyUnits[partyOrder[0]];
  }

  private static Unit unit(int index) {
    return index < 0 ? leader() : partyUnits[index];
  }

  /** Removes one item of that id from the list; false when it holds none. */
  static boolean removeItem(ListNode head, int id) {
    ListNode node = head.next == null ? null : head.next.find(id);
    if (node != null) {
      node.remove();
    }
    return node != null;
  }

  static int countItems(ListNode head, int id) {
    int count = 0;
    for (ListNode node = head.next; node != null; node = node.next) {
      count += node.id == id ? 1 : 0;
    }
    return count;
  }

  // ---- drawing helpers ----

  /** White text with a dark shadow, readable on light and dark panels. */
  static void text(Graphics graphics, String text, int x, int y) {
    graphics.setColor(0x101820);
    graphics.drawString(text, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
    graphics.setColor(WHITE);
    graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
  }

  /** A text row, marked when selected. */
  static void row(Graphics graphics, String text, int x, int y, int width, boolean selected) {
    if (selected) {
      graphics.setColor(MARK);
      graphics.fillRect(x - 4, y - 3, width, LINE_HEIGHT + 4);
    }
    text(graphics, text, x, y);
  }

  static void gold(Graphics graphics, Widget widget) {
    text(graphics, getText(TEXT_MESSAGE + 9) + " " + values[0],
        widget.bounds[0] + widget.bounds[2] - 110, widget.bounds[1] + 14);
  }

  static int selection(Widget widget) {
    return selections[widget.slotIndex];
  }

  // ---- title and menus ----

  static void drawFullScreen(Graphics graphics) {
    graphics.setClip(0, 0, 640, 360);
    graphics.setColor(0x142850);
    graphics.fillRect(0, 0, 640, 360);
    text(graphics, getText(TEXT_TITLE), 296, 150);
    text(graphics, getText(TEXT_TITLE + 1), 260, 200);
  }

  /** The title: a tap or the confirm key starts a new game; 200 idle ticks start the route. */
  static void onTapReset(Widget widget) {
    boolean idle = ++widget.idleTicks >= 200;
    if (touchX >= 0 || (keyFlags & KEY_FIRE) != 0 || idle) {
      newGame();
      if (idle) {
        Widget.inputMode = 1;
        routeStep = 0;
      }
      close();
      open(2);
    }
  }

  static void drawItemList(Graphics graphics, Widget widget) {
    for (int i = 0; i < widget.itemCount; i++) {
      row(graphics, getText(TEXT_MENU + i), widget.bounds[0] + 30, widget.bounds[1] + 26 + i * 30,
          widget.bounds[2] - 52, selection(widget) == i);
    }
  }

  static void updateMainMenu(Widget widget) {
    if (widget.actionCode == -1) {
      widget.actionCode = 0;
      widget.children[1].show(-1);
    } else if (widget.selectedIndex >= 0) {
      int screen = MENU_SCREENS[take(widget)];
      if (screen == 46) {
        open(60);
      }
      open(screen);
    }
  }

  static void drawYesNoBox(Graphics graphics, Widget widget) {
    int question = widget.parent.type == 2 ? 0 : widget.parent.type == 46 ? 2 : 1;
    text(graphics, getText(TEXT_QUESTION + question), widget.bounds[0] + 12, widget.bounds[1] + 10);
    for (int i = 0; i < 2; i++) {
      row(graphics, getText(TEXT_YES + i), widget.bounds[0] + 30 + i * 81, widget.bounds[1] + 34,
          50, selection(widget) == i);
    }
  }

  /** The yes/no box: Yes quits to the title, starts a new game or starts the battle. */
  static void updateYesNoBox(Widget widget) {
    int answer = take(widget);
    if (answer == 0 && widget.parent.type == 2) {
      toTitle();
    } else if (answer == 0 && widget.parent.type == 46) {
      widget.dismiss();
      startBattle(selection(widget.parent));
    } else if (answer == 0) {
      newGame();
      widget.dismiss();
    } else if (answer == 1 || widget.actionCode == -1) {
      widget.dismiss();
    }
  }

  static void drawUnitPanel(Graphics graphics, Widget widget) {
  }

  static void drawPanelStats(Graphics graphics, Widget widget) {
    String value = widget.parentIndex == 0 ? getText(TEXT_SETTINGS + (soundMuted ? 2 : 1)) : "";
    row(graphics, getText(TEXT_SETTINGS + widget.parentIndex * 3) + "  " + value,
        widget.bounds[0] + 20, widget.bounds[1] + 34, widget.bounds[2] - 32,
        selection(widget.parent) == widget.parentIndex);
  }

  static void updateSettings(Widget widget) {
    int row = take(widget);
    if (row == 0) {
      soundMuted = !soundMuted;
    } else if (row == 1) {
      widget.children[2].show(-1);
    }
  }

  static void drawLabel(Graphics graphics, Widget widget) {
    text(graphics, getText(TEXT_SCREEN + (widget.parent == null ? 0 : widget.parent.type)),
        widget.bounds[0] + 12, widget.bounds[1] + 8);
  }

  static void dismissOnClose(Widget widget) {
    if (widget.actionCode == -1) {
      widget.dismiss();
    }
  }

  static void drawFrame(Graphics graphics, Widget widget) {
    text(graphics, getText(widget.extra), widget.bounds[0] + 20, widget.bounds[1] + 16);
  }

  /** Info boxes: the description of ids[1] in category ids[0] when ids[2] is 1. */
  static void drawMessage(Graphics graphics, Widget widget) {
    if (widget.ids[2] == 1) {
      wrap(graphics, getText(INFO_BASE[widget.ids[0]] + widget.ids[1]), widget.bounds[0] + 10,
          widget.bounds[1] + 8, widget.bounds[2] - 20, 1, widget.scrollOffset,
          (widget.bounds[3] - 14) / LINE_HEIGHT);
    }
  }

  static void drawBattleInfo(Graphics graphics, Widget widget) {
    drawMessage(graphics, widget);
  }

  /**
   * Keeps a grid's view, sub box and bars on the grid's selected entry, also while the grid has the
   * focus, and scrolls a text longer than its box one line every 20 ticks.
   */
  static void updateMessage(Widget widget) {
    for (int i = 0; widget.parent != null && i < widget.parent.childCount; i++) {
      Widget grid = widget.parent.children[i];
      if (grid.type == 58 && grid.subCount > 0 && grid.subs[0] == widget) {
        keepOnSelection(grid, selectedNode(grid, firstOf(grid)));
      }
    }
    int rows = (widget.bounds[3] - 14) / LINE_HEIGHT;
    if (widget.spacing > rows && ++widget.idleTicks % 20 == 0) {
      widget.scrollOffset = (widget.scrollOffset + 1) % (widget.spacing - rows + 1);
    }
  }

  static void updateBattleInfo(Widget widget) {
    updateMessage(widget);
  }

  // ---- party ----

  static String itemName(int id) {
    return id < 0 ? "-" : getText(TEXT_ITEM + id);
  }

  /** Attack of a unit: twice its level plus its weapon's power. */
  static int attack(Unit unit) {
    return unit.level * 2 + (unit.equipment[0] < 0 ? 0 : ITEM_VALUE[unit.equipment[0]]);
  }

  /** Defence of a unit: the power of everything it wears but the weapon. */
  static int defence(Unit unit) {
    int defence = 0;
    for (int slot = 1; slot < unit.equipment.length; slot++) {
      defence += unit.equipment[slot] < 0 ? 0 : ITEM_VALUE[unit.equipment[slot]];
    }
    return defence;
  }

  /** A unit's name, level and hp on one line. */
  static String unitLine(Unit unit) {
    return getText(unit.name) + "  " + getText(TEXT_MESSAGE + 5) + unit.level + "  "
        + getText(TEXT_MESSAGE + 6) + unit.hp + "/" + unit.maxHp;
  }

  static void drawUnitInfo(Graphics graphics, Widget widget) {
    int x = widget.bounds[0];
    int y = widget.bounds[1];
    for (int i = 0; i < partyCount; i++) {
      row(graphics, getText(partyUnits[partyOrder[i]].name).substring(0, 4), x + 12 + i * 50,
          y + 12, 44, selection(widget) == i);
    }
    if (selection(widget) < partyCount) {
      Unit unit = partyUnits[partyOrder[selection(widget)]];
      text(graphics, unitLine(unit), x + 16, y + 50);
      text(graphics, getText(TEXT_MESSAGE + 7) + unit.exp + "/" + unit.level * 10, x + 16, y + 70);
      for (int slot = 0; slot < SLOT_TYPES.length; slot++) {
        text(graphics, getText(TEXT_KIND + slot) + ": " + itemName(unit.equipment[slot]), x + 16,
            y + 100 + slot * LINE_HEIGHT);
      }
    }
  }

  /** The roster: the confirmed unit becomes the leader and its menu opens. */
  static void updateDialog(Widget widget) {
    int tab = take(widget);
    if (tab >= 0 && tab < partyCount) {
      int leader = partyOrder[tab];
      partyOrder[tab] = partyOrder[0];
      partyOrder[0] = leader;
      selections[widget.slotIndex] = 0;
      open(48);
    }
  }

  static void drawUnitMenu(Graphics graphics, Widget widget) {
    text(graphics, getText(leader().name), widget.bounds[0] + 20, widget.bounds[1] + 16);
    for (int i = 0; i < widget.itemCount; i++) {
      row(graphics, getText(widget.extra + i), widget.bounds[0] + 30,
          widget.bounds[1] + 48 + i * (LINE_HEIGHT << 1), 200, selection(widget) == i);
    }
  }

  static void updateUnitMenu(Widget widget) {
    int entry = take(widget);
    if (entry == 0) {
      open(10);
    } else if (entry == 1) {
      open(6);
    } else if (entry == 2) {
      widget.children[0].show(-1);
    }
  }

  static void drawInventory(Graphics graphics, Widget widget) {
    for (int i = 1; i < partyCount; i++) {
      text(graphics, unitLine(partyUnits[partyOrder[i]]), widget.bounds[0] + 20,
          widget.bounds[1] + 20 + i * 30);
    }
  }

  static void updateFollowerUnits(Widget widget) {
    if (backed(widget)) {
      widget.dismiss();
    }
  }

  /** List rows from widget.top: names from base + id, with prices when prices is set. */
  static void drawRows(Graphics graphics, Widget widget, int base, int x, int y, int step,
      boolean prices) {
    ListNode node = widget.top;
    for (int i = 0; i < widget.visibleRows && node != null; i++, node = node.next) {
      String price = prices ? "  " + ITEM_PRICE[node.id] : "";
      row(graphics, getText(base + node.id) + price, x, y + i * step, 150,
          selection(widget) == widget.scrollOffset + i);
    }
  }

  static void paintPlayerPanel(Graphics graphics, Widget widget) {
    text(graphics, getText(leader().name), widget.bounds[0] + 16, widget.bounds[1] + 44);
    drawRows(graphics, widget, TEXT_ITEM, widget.bounds[0] + 74, widget.bounds[1] + 76, 30, false);
  }

  static void paintSlots(Graphics graphics, Widget widget) {
    int[] equipment = leader().equipment;
    for (int slot = 0; slot < equipment.length; slot++) {
      text(graphics, itemName(equipment[slot]), 400, 100 + slot * LINE_HEIGHT);
    }
  }

  /** The bag: a confirmed potion opens 49, confirmed equipment shows 25. */
  static void handleEquipMenu(Widget widget) {
    ListNode item = selectedNode(widget, leader().items.next);
    follow(widget.children[2], id(item));
    if (take(widget) >= 0 && item != null) {
      if (ITEM_KIND[item.id] == KIND_POTION) {
        pickedItem = item.id;
        open(49);
      } else if (ITEM_KIND[item.id] < KIND_POTION) {
        widget.children[1].show(-1);
      }
    }
  }

  static void paintInfoPanel(Graphics graphics, Widget widget) {
    int item = widget.parent.current.id;
    int old = leader().equipment[ITEM_KIND[item]];
    text(graphics, itemName(item) + "  " + getText(TEXT_MESSAGE + 4) + ITEM_VALUE[item],
        widget.bounds[0] + 30, widget.bounds[1] + 60);
    text(graphics, getText(TEXT_TABS + 4) + itemName(old), widget.bounds[0] + 30,
        widget.bounds[1] + 90);
  }

  /** Equips the bag item shown; the old piece goes back to the bag. */
  static void handleUpgrade(Widget widget) {
    if (backed(widget)) {
      widget.dismiss();
    } else if (confirmed(widget)) {
      equip(leader(), widget.parent.current.id);
      selectedNode(widget.parent, leader().items.next);
      widget.dismiss();
    }
  }

  /** Moves an item from the unit's bag into its slot, and the old piece into the bag. */
  static void equip(Unit unit, int item) {
    int slot = ITEM_KIND[item];
    removeItem(unit.items, item);
    if (unit.equipment[slot] >= 0) {
      unit.items.add(unit.equipment[slot]);
    }
    unit.equipment[slot] = item;
  }

  static void drawStatus(Graphics graphics, Widget widget) {
    if (widget.itemCount > 0) {
      text(graphics, getText(widget.extra + widget.itemCount - 1), widget.bounds[0] + 30,
          widget.bounds[1] + 60);
    }
    text(graphics, unitLine(leader()), widget.bounds[0] + 30, widget.bounds[1] + 90);
  }

  /**
   * Uses pickedItem once on the leader. itemCount keeps the result: 1 healed, 2 hp already full,
   * 3 no such potion in the bag.
   */
  static void activateItem(Widget widget) {
    if (widget.itemCount == 0) {
      Unit unit = leader();
      if (countItems(unit.items, pickedItem) == 0) {
        widget.itemCount = 3;
      } else if (unit.hp >= unit.maxHp) {
        widget.itemCount = 2;
      } else {
        unit.hp = Math.min(unit.maxHp, unit.hp + ITEM_VALUE[pickedItem]);
        removeItem(unit.items, pickedItem);
        widget.itemCount = 1;
      }
    }
  }

  /** The unit screen 6 shows: the one chosen with the portrait's arrows. */
  static Unit shownUnit(Widget equipment) {
    return partyUnits[partyOrder[selection(equipment.children[0])]];
  }

  static void drawPortraitPanel(Graphics graphics, Widget widget) {
    int x = widget.bounds[0];
    int y = widget.bounds[1];
    text(graphics, unitLine(partyUnits[partyOrder[selection(widget)]]), x + 70, y + 12);
    text(graphics, "<", x + 34, y + 44);
    text(graphics, ">", x + 320, y + 44);
  }

  static void drawBattleMenu(Graphics graphics, Widget widget) {
    Unit unit = shownUnit(widget);
    for (int slot = 0; slot < SLOT_TYPES.length; slot++) {
      int x = widget.bounds[0] + SLOT_X[slot] - 20;
      int y = widget.bounds[1] + SLOT_Y[slot] - 15;
      graphics.setColor(selection(widget) == slot ? MARK : 0x203040);
      graphics.fillRect(x, y, 40, 30);
      text(graphics, itemName(unit.equipment[slot]).substring(0, 1), x + 16, y + 8);
    }
    text(graphics, getText(TEXT_KIND + selection(widget)) + ": "
        + itemName(unit.equipment[selection(widget)]), widget.bounds[0] + 20, widget.bounds[1] + 150);
  }

  static void updateMenuSelection(Widget widget) {
    follow(widget.children[4], shownUnit(widget).equipment[selection(widget)]);
    if (take(widget) >= 0) {
      widget.children[1].show(-1);
    }
  }

  static void paintItemList(Graphics graphics, Widget widget) {
    graphics.setColor(0x203040);
    graphics.fillRect(widget.bounds[0] - 4, widget.bounds[1], widget.bounds[2], widget.bounds[3]);
    for (int i = 0; i < 3; i++) {
      row(graphics, getText(TEXT_SLOT_ACTION + i), widget.bounds[0] + 4, widget.bounds[1] + 12 + i * 30,
          widget.bounds[2] - 8, selection(widget) == i);
    }
  }

  /** Slot actions: Change fills the picker's grid, Remove unequips, Details shows 18. */
  static void refreshView(Widget widget) {
    Widget screen = widget.parent;
    int unit = partyOrder[selection(screen.children[0])];
    int slot = selection(screen);
    int action = take(widget);
    if (action == 0) {
      Widget grid = screen.children[2].children[1];
      collectItems(SLOT_TYPES[slot], grid, unit);
      selections[grid.slotIndex] = 0;
      grid.scrollOffset = 0;
      widget.dismiss();
      screen.children[2].show(-1);
    } else if (action == 1) {
      Unit owner = partyUnits[unit];
      if (owner.equipment[slot] >= 0) {
        owner.items.add(owner.equipment[slot]);
        owner.equipment[slot] = -1;
      }
      widget.dismiss();
    } else if (action == 2) {
      widget.dismiss();
      showDetails(screen.children[3], partyUnits[unit].equipment[slot]);
    } else if (backed(widget)) {
      widget.dismiss();
    }
  }

  static void showDetails(Widget details, int item) {
    details.ids[0] = item;
    details.show(-1);
  }

  /** The picker (17) and the sale (9): the slot kind, or the five kind rows and the gold. */
  static void drawMessageBox(Graphics graphics, Widget widget) {
    if (widget.type == 17) {
      text(graphics, getText(TEXT_KIND + selection(widget.parent)), widget.bounds[0] + 16,
          widget.bounds[1] + 24);
      return;
    }
    for (int i = 0; i < widget.itemCount; i++) {
      row(graphics, getText(TEXT_KIND + i), widget.bounds[0] + 14, widget.bounds[1] + 26 + i * 25,
          66, selection(widget) == i);
    }
    gold(graphics, widget);
  }

  /** Grid cells: short names of skills (in 7), cards (in 38) or items; the selection framed. */
  static void drawBoard(Graphics graphics, Widget widget) {
    int base = widget.parent.type == 7 ? TEXT_SKILL : widget.parent.type == 38 ? TEXT_CARD : TEXT_ITEM;
    int cellWidth = widget.bounds[2];
    int cellHeight = widget.bounds[3];
    graphics.setClip(0, 0, 640, 360);
    ListNode node = widget.top;
    for (int i = 0; i < widget.columns * widget.visibleRows && node != null; i++, node = node.next) {
      int x = widget.bounds[0] - (cellWidth >> 1) + i % widget.columns * cellWidth;
      int y = widget.bounds[1] - (cellHeight >> 1) + i / widget.columns * cellHeight;
      String name = getText(base + node.id);
      text(graphics, name.substring(0, Math.min(5, name.length())), x + 3, y + 8);
      if (widget.scrollOffset * widget.columns + i == selection(widget)) {
        graphics.setColor(0xffd040);
        graphics.drawRect(x + 1, y + 1, cellWidth - 2, cellHeight - 2);
      }
    }
  }

  /** The selected item's power and price as bars. */
  static void paintBars(Graphics graphics, Widget widget) {
    int item = widget.ids[0];
    if (item >= 0) {
      text(graphics, getText(TEXT_MESSAGE + 4), widget.bounds[0] + 12, widget.bounds[1] + 14);
      text(graphics, getText(TEXT_MESSAGE + 3), widget.bounds[0] + 12, widget.bounds[1] + 60);
      graphics.setColor(0x60e060);
      graphics.fillRect(widget.bounds[0] + 12, widget.bounds[1] + 34, Math.min(70, ITEM_VALUE[item] * 7), 8);
      graphics.setColor(0xe0c040);
      graphics.fillRect(widget.bounds[0] + 12, widget.bounds[1] + 80, Math.min(70, ITEM_PRICE[item]), 8);
    }
  }

  /** The equipment picker: a confirmed cell is equipped by the unit screen 6 shows. */
  static void updateConfirm(Widget widget) {
    Widget grid = widget.children[1];
    ListNode item = pickFromGrid(grid, firstOf(grid), false);
    follow(widget.children[0], id(grid.current));
    if (item != null) {
      equip(shownUnit(widget.parent), item.id);
      widget.dismiss();
    } else if (grid.actionCode == -1) {
      grid.actionCode = 0;
      widget.dismiss();
    }
  }

  static void paintDetailPanel(Graphics graphics, Widget widget) {
    int item = widget.ids[0];
    if (item >= 0) {
      text(graphics, itemName(item) + "  " + getText(TEXT_MESSAGE + 3) + " " + ITEM_PRICE[item],
          widget.bounds[0] + 20, widget.bounds[1] + 40);
      wrap(graphics, getText(TEXT_ITEM_INFO + item), widget.bounds[0] + 20, widget.bounds[1] + 70,
          widget.bounds[2] - 40, 1, 0, 6);
    }
  }

  /** Details: in the sale a confirm sells the item for half its price; in 6 it only closes. */
  static void handlePurchase(Widget widget) {
    if (backed(widget)) {
      widget.dismiss();
    } else if (confirmed(widget)) {
      if (widget.parent.type == 9 && removeItem(leader().items, widget.ids[0])) {
        values[0] += ITEM_PRICE[widget.ids[0]] / 2;
        Widget grid = widget.parent.children[1];
        collectItems(ITEM_KIND[widget.ids[0]], grid, -1);
        grid.scrollOffset = 0;
      }
      widget.dismiss();
    }
  }

  static void drawPartyList(Graphics graphics, Widget widget) {
  }

  static void drawPartyRow(Graphics graphics, Widget widget) {
    row(graphics, unitLine(partyUnits[widget.ids[0]]), widget.bounds[0] + 16, widget.bounds[1] + 16,
        widget.bounds[2] - 24, selection(widget.parent) == widget.parentIndex);
  }

  /** The party list: the confirmed unit is the target of the healing skill. */
  static void updateSelection(Widget widget) {
    int row = take(widget);
    if (row >= 0) {
      actionTarget = partyOrder[row];
      widget.dismiss();
      close();
      open(40);
    } else if (backed(widget)) {
      widget.dismiss();
    }
  }

  // ---- shop and training ----

  /** Two tabs from text base, step pixels apart. */
  static void drawTabs(Graphics graphics, Widget widget, int base, int x, int y, int step) {
    for (int i = 0; i < 2; i++) {
      row(graphics, getText(base + i), widget.bounds[0] + x + i * step, widget.bounds[1] + y,
          step - 10, selection(widget) == i);
    }
  }

  /**
   * A screen of two tabs with a list (child 0) and its info box (child 1): the box follows the
   * list, the second tab opens tabScreen, and the entry confirmed in the list is returned, or null.
   */
  static ListNode pickFromTabbedList(Widget widget, ListNode first, int tabScreen) {
    Widget list = widget.children[0];
    ListNode entry = selectedNode(list, first);
    follow(widget.children[1], id(entry));
    if (take(widget) == 1) {
      open(tabScreen);
      return null;
    }
    return take(list) >= 0 ? entry : null;
  }

  static void drawShop(Graphics graphics, Widget widget) {
    drawTabs(graphics, widget, TEXT_TABS, 24, 24, 70);
    gold(graphics, widget);
    drawRows(graphics, widget.children[0], TEXT_ITEM, 205, 100, 30, true);
  }

  /** The shop: a confirmed good is bought into the leader's bag; the Sell tab opens 9. */
  static void handleItemSlot(Widget widget) {
    ListNode good = pickFromTabbedList(widget, itemDefs[6].next, 9);
    if (good != null) {
      if (values[0] < ITEM_PRICE[good.id]) {
        toast(TEXT_MESSAGE);
      } else {
        values[0] -= ITEM_PRICE[good.id];
        leader().items.add(good.id);
      }
    }
  }

  /** The sale: a kind row fills the grid with the leader's items of that kind; a cell shows 18. */
  static void updateTrade(Widget widget) {
    Widget grid = widget.children[1];
    ListNode item = pickFromGrid(grid, firstOf(grid), true);
    int kind = take(widget);
    if (item != null) {
      showDetails(widget.children[2], item.id);
    } else if (kind >= 0) {
      collectItems(SLOT_TYPES[kind], grid, -1);
      selections[grid.slotIndex] = 0;
      grid.scrollOffset = 0;
      grid.show(-1);
    }
  }

  static void drawSelectionPanel(Graphics graphics, Widget widget) {
    gold(graphics, widget);
    text(graphics, unitLine(leader()), widget.bounds[0] + 120, widget.bounds[1] + 50);
  }

  /** Training: a confirmed upgrade shows its cost line (31). */
  static void handleUpgradeButton(Widget widget) {
    Widget upgrades = widget.children[0];
    ListNode upgrade = selectedNode(upgrades, itemDefs[9].next);
    if (take(upgrades) >= 0 && upgrade != null) {
      widget.children[4].ids[0] = upgrade.id;
      widget.children[4].show(-1);
    }
  }

  static void drawSmallPanel(Graphics graphics, Widget widget) {
    drawRows(graphics, widget, TEXT_UPGRADE, widget.bounds[0] + 12, widget.bounds[1] + 12,
        LINE_HEIGHT + 4, false);
  }

  static void drawInfoPanel(Graphics graphics, Widget widget) {
    wrap(graphics, getText(TEXT_UPGRADE_INFO + widget.ids[0]), widget.bounds[0] + 10,
        widget.bounds[1] + 10, 284, 1, widget.scrollOffset, (widget.bounds[3] - 14) / LINE_HEIGHT);
  }

  /** Keeps the description on the upgrades list's selection. */
  static void updateInfoFrame(Widget widget) {
    Widget upgrades = widget.parent.children[0];
    if (upgrades.current != null && upgrades.current.id != widget.ids[0]) {
      copyPanelSelection(upgrades, widget);
      widget.scrollOffset = 0;
    }
    updateMessage(widget);
  }

  static void drawList(Graphics graphics, Widget widget) {
    int[] upgrade = UPGRADES[widget.ids[0]];
    text(graphics, getText(TEXT_MESSAGE + 3) + " " + upgrade[0], widget.bounds[0] + 16,
        widget.bounds[1] + 16);
    text(graphics, getText(TEXT_MESSAGE + 6) + "+" + upgrade[1], widget.bounds[0] + 16,
        widget.bounds[1] + 36);
  }

  /** Pays the upgrade and raises the leader's max hp, then shows the result (30). */
  static void updateHold(Widget widget) {
    if (backed(widget)) {
      widget.dismiss();
    } else if (confirmed(widget)) {
      int[] upgrade = UPGRADES[widget.ids[0]];
      widget.dismiss();
      if (values[0] < upgrade[0]) {
        toast(TEXT_MESSAGE);
      } else {
        Unit unit = leader();
        Widget result = widget.parent.children[3];
        result.ids[0] = unit.maxHp;
        values[0] -= upgrade[0];
        unit.maxHp += upgrade[1];
        unit.hp += upgrade[1];
        result.ids[1] = unit.maxHp;
        result.show(-1);
      }
    }
  }

  static void drawEntries(Graphics graphics, Widget widget) {
    text(graphics, getText(TEXT_MESSAGE + 6) + widget.ids[0] + " -> " + widget.ids[1],
        widget.bounds[0] + 120, widget.bounds[1] + 110);
  }

  static void clearCommand(Widget widget) {
    if (touchX >= 0 || keyFlags != 0) {
      widget.dismiss();
    }
  }

  // ---- workshop ----

  static void drawResultPanel(Graphics graphics, Widget widget) {
    drawTabs(graphics, widget, TEXT_TABS + 2, 30, 38, 70);
  }

  static void drawRecipeDetail(Graphics graphics, Widget widget) {
    drawRows(graphics, widget, TEXT_RECIPE, widget.bounds[0] + 74, widget.bounds[1] + 12, 30, false);
    if (widget.itemCount > widget.visibleRows) {
      text(graphics, "^", widget.bounds[0] + 244, widget.bounds[1] + 28);
      text(graphics, "v", widget.bounds[0] + 244, widget.bounds[1] + 62);
    }
  }

  /** The workshop: a confirmed recipe shows its materials (22); the Queue tab opens 4. */
  static void handleConfirmDialog(Widget widget) {
    ListNode recipe = pickFromTabbedList(widget, itemDefs[10].next, 4);
    if (recipe != null) {
      widget.children[2].ids[0] = recipe.id;
      widget.children[2].show(-1);
    }
  }

  static void drawRecipeList(Graphics graphics, Widget widget) {
    int[] recipe = RECIPES[widget.ids[0]];
    text(graphics, itemName(recipe[0]), widget.bounds[0] + 30, widget.bounds[1] + 30);
    for (int i = 1; i < recipe.length; i += 2) {
      text(graphics, itemName(recipe[i]) + "  " + countItems(leader().items, recipe[i]) + " / "
          + recipe[i + 1], widget.bounds[0] + 40, widget.bounds[1] + 40 + i * 12);
    }
  }

  /**
   * Materials: confirm takes them and queues the product while 61 plays; then 23 shows it. A toast
   * tells when materials are short or the queue is full.
   */
  static void updateRecipeList(Widget widget) {
    Widget synthesis = widget.children[1];
    int[] recipe = RECIPES[widget.ids[0]];
    Unit unit = leader();
    if (synthesis.actionCode == -1) {
      synthesis.actionCode = 0;
      widget.children[0].ids[0] = recipe[0];
      widget.children[0].show(-1);
    } else if (backed(widget)) {
      widget.dismiss();
    } else if (confirmed(widget)) {
      boolean enough = true;
      for (int i = 1; i < recipe.length; i += 2) {
        enough &= countItems(unit.items, recipe[i]) >= recipe[i + 1];
      }
      if (!enough) {
        toast(TEXT_MESSAGE + 1);
      } else if (actionQueue.count() - 1 >= getValue(12, -1)) {
        toast(TEXT_MESSAGE + 2);
      } else {
        for (int i = 1; i < recipe.length; i += 2) {
          for (int n = 0; n < recipe[i + 1]; n++) {
            removeItem(unit.items, recipe[i]);
          }
        }
        actionQueue.add(recipe[0]);
        Widget.tileSet.centerAt(synthesis.bounds[0] + (synthesis.bounds[2] >> 1),
            synthesis.bounds[1] + (synthesis.bounds[3] >> 1));
        synthesis.show(-1);
      }
    }
  }

  static void drawSynthesisProgress(Graphics graphics, Widget widget) {
    Sprite sprite = Widget.tileSet;
    sprite.drawTile(graphics, sprite.frame, sprite.x - 4, sprite.y - 16, 0);
    graphics.setColor(0x60e060);
    graphics.fillRect(widget.bounds[0] + 12, widget.bounds[1] + 50,
        (widget.bounds[2] - 24) * sprite.frame / (sprite.frames - 1), 8);
  }

  static void drawUpgradeInfo(Graphics graphics, Widget widget) {
    text(graphics, itemName(widget.ids[0]) + getText(TEXT_MESSAGE + 10), widget.bounds[0] + 30,
        widget.bounds[1] + 40);
  }

  static void handleResultDialog(Widget widget) {
    if (backed(widget)) {
      widget.dismiss();
    } else if (confirmed(widget)) {
      widget.children[0].show(-1);
    }
  }

  static void drawConfirmPrompt(Graphics graphics, Widget widget) {
    text(graphics, getText(TEXT_MESSAGE + 11), widget.bounds[0] + 30, widget.bounds[1] + 40);
  }

  /** "Collect now?": confirm closes the workshop's panels and opens the collect list (26). */
  static void handleRecipeSelect(Widget widget) {
    if (backed(widget)) {
      widget.dismiss();
    } else if (confirmed(widget)) {
      widget.dismiss();
      widget.parent.dismiss();
      widget.parent.parent.dismiss();
      open(26);
    }
  }

  /** Queue rows: product names, or "(empty)" past the last one. */
  static void drawQueue(Graphics graphics, Widget widget, int x, int y, int step) {
    ListNode node = actionQueue.next;
    for (int i = 0; i < widget.itemCount; i++) {
      row(graphics, node == null ? getText(TEXT_MESSAGE + 12) : itemName(node.id), x, y + i * step,
          200, selection(widget) == i);
      node = node == null ? null : node.next;
    }
  }

  static void drawCollectList(Graphics graphics, Widget widget) {
    drawQueue(graphics, widget, widget.bounds[0] + 30, widget.bounds[1] + 22, 50);
  }

  /** Collect: the confirmed product moves to the leader's bag. */
  static void handleItemPick(Widget widget) {
    ListNode product = nth(actionQueue.next, take(widget));
    if (product != null) {
      product.remove();
      leader().items.add(product.id);
    }
  }

  static void drawButtonFrame(Graphics graphics, Widget widget) {
    drawQueue(graphics, widget, widget.bounds[0] + 56, widget.bounds[1] + 32, 28);
  }

  /** The queue: a confirmed product is discarded; an empty row shows the materials shop. */
  static void updateList(Widget widget) {
    int row = take(widget);
    if (row >= 0) {
      ListNode product = nth(actionQueue.next, row);
      if (product != null) {
        product.remove();
      } else {
        widget.children[0].show(-1);
      }
    }
  }

  static void drawQuantityPanel(Graphics graphics, Widget widget) {
    drawTabs(graphics, widget, TEXT_TABS, 32, 18, 60);
    gold(graphics, widget);
  }

  /** The materials shop: a tab gives the grid focus; a material shows the amount box (33). */
  static void handleCraftButtons(Widget widget) {
    if (backed(widget)) {
      widget.dismiss();
      return;
    }
    Widget grid = widget.children[0];
    ListNode material = pickFromGrid(grid, itemDefs[3].next, true);
    if (material != null) {
      Widget amount = widget.children[2];
      int most = selection(widget) == 0 ? values[0] / ITEM_PRICE[material.id]
          : countItems(leader().items, material.id);
      amount.itemCount = most + 1;
      selections[amount.slotIndex] = 0;
      amount.show(-1);
    } else if (take(widget) >= 0) {
      grid.show(-1);
    }
  }

  static void drawConfirmDialog(Graphics graphics, Widget widget) {
    int material = widget.parent.children[0].current.id;
    int amount = selection(widget);
    int price = selection(widget.parent) == 0 ? ITEM_PRICE[material] : ITEM_PRICE[material] / 2;
    text(graphics, itemName(material) + " x" + amount, widget.bounds[0] + 12, widget.bounds[1] + 16);
    text(graphics, getText(TEXT_MESSAGE + 3) + " " + amount * price, widget.bounds[0] + 12,
        widget.bounds[1] + 40);
    text(graphics, "+", widget.bounds[0] + 150, widget.bounds[1] + 12);
    text(graphics, "-", widget.bounds[0] + 150, widget.bounds[1] + 46);
    text(graphics, getText(TEXT_TABS + selection(widget.parent)), widget.bounds[0] + 30,
        widget.bounds[1] + 86);
  }

  /** The amount box: confirm buys or sells that many of the material (sold at half price). */
  static void updateCostPreview(Widget widget) {
    int material = widget.parent.children[0].current.id;
    int amount = take(widget);
    if (amount >= 0) {
      ListNode bag = leader().items;
      if (selection(widget.parent) == 0) {
        values[0] -= amount * ITEM_PRICE[material];
        for (int i = 0; i < amount; i++) {
          bag.add(material);
        }
      } else {
        for (int i = 0; i < amount && removeItem(bag, material); i++) {
          values[0] += ITEM_PRICE[material] / 2;
        }
      }
      widget.dismiss();
    } else if (widget.actionCode == -1) {
      widget.dismiss();
    }
  }

  // ---- campaign and payment ----

  static void drawStage(Graphics graphics, int stage, int x, int y) {
    text(graphics, getText(TEXT_TABS + 5) + (stage + 1) + "  " + getText(TEXT_ENEMY + stage), x, y);
  }

  static void drawHud(Graphics graphics, Widget widget) {
    int shown = selection(widget);
    graphics.setClip(0, 0, 640, 360);
    drawStage(graphics, shown, 200, 80);
    text(graphics, getText(TEXT_MESSAGE + 6) + STAGES[shown][0] + "  " + getText(TEXT_MESSAGE + 9)
        + " " + STAGES[shown][2], 200, 110);
    int state = shown < values[1] ? 13 : shown > values[1] ? 14 : 15;
    if (shown >= PAID_STAGE && values[2] == 0) {
      state = 16;
    }
    text(graphics, getText(TEXT_MESSAGE + state), 200, 140);
    text(graphics, "<", 206, 278);
    text(graphics, getText(TEXT_TABS + 6), 300, 282);
    text(graphics, ">", 432, 278);
  }

  /**
   * The campaign: a confirmed stage past the first uncleared one gives a toast, a stage that needs
   * the full version shows the payment, any other asks to start the battle.
   */
  static void updateCampaign(Widget widget) {
    if (widget.actionCode == -1) {
      close();
      close();
      return;
    }
    int chosen = take(widget);
    if (chosen > values[1]) {
      toast(TEXT_MESSAGE + 17);
    } else if (chosen >= PAID_STAGE && values[2] == 0) {
      payStage = 0;
      widget.children[4].show(-1);
    } else if (chosen >= 0) {
      widget.children[3].show(-1);
    }
  }

  static void drawPaymentStatus(Graphics graphics, Widget widget) {
    text(graphics, getText(TEXT_PAYMENT + payStage), 200, 160);
  }

  /** Payment: a tap or confirm asks Billing; back, or a tap once it has answered, closes it. */
  static void updatePayment(Widget widget) {
    if (hasExactFlag(KEY_BACK)) {
      widget.dismiss();
    } else if (confirmed(widget) && payStage == 0) {
      if (Billing.purchase()) {
        values[2] = 1;
        payStage = 1;
      } else {
        payStage = 2;
      }
    } else if (payStage > 0 && (touchX >= 0 || (keyFlags & KEY_FIRE) != 0)) {
      widget.dismiss();
    }
  }

  // ---- battle ----

  static void startBattle(int chosen) {
    stage = chosen;
    enemyHp = STAGES[chosen][0];
    round = 0;
    actionKind = ACTION_ATTACK;
    open(51);
    open(59);
    open(35);
    open(39).show(60);
  }

  static boolean partyDown() {
    for (int i = 0; i < partyUnits.length; i++) {
      if (partyUnits[i].hp > 0) {
        return false;
      }
    }
    return true;
  }

  static void drawCommandButtons(Graphics graphics, Widget widget) {
    drawStage(graphics, stage, 200, 30);
    graphics.setColor(0xd04040);
    graphics.fillRect(200, 50, 240 * Math.max(0, enemyHp) / STAGES[stage][0], 8);
    for (int i = 0; i < partyUnits.length; i++) {
      text(graphics, unitLine(partyUnits[i]), 12 + (i & 1) * 430, 320 + (i >> 1) * LINE_HEIGHT);
    }
  }

  static void drawScrollText(Graphics graphics, Widget widget) {
    wrap(graphics, getText(TEXT_STORY + stage), widget.bounds[0] + 20, widget.bounds[1] + 30,
        widget.bounds[2] - 40, 1, 0, 10);
  }

  /** The battle's controller: ends a won or lost battle, else offers the command ring. */
  static void updateMenu(Widget widget) {
    if (enemyHp <= 0) {
      values[0] += STAGES[stage][2];
      values[1] = Math.max(values[1], stage + 1);
      if (itemDefs[8].next.find(COMMAND_CARD) == null) {
        itemDefs[8].add(COMMAND_CARD);
      }
      closeTo(46);
      open(41);
    } else if (partyDown()) {
      closeTo(46);
      open(42);
    } else {
      open(34);
    }
  }

  static void drawCommandRing(Graphics graphics, Widget widget) {
    ListNode command = itemDefs[8].next;
    for (int i = 0; command != null; i++, command = command.next) {
      graphics.setColor(selection(widget) == i ? MARK : 0x203040);
      graphics.fillRect(MENU_X[i] - 40, MENU_Y[i] - 14, 80, 28);
      text(graphics, getText(TEXT_COMMAND + command.id), MENU_X[i] - 28, MENU_Y[i] - 6);
    }
  }

  /** The command ring closes itself, then opens the chosen command's screen. */
  static void handleMenuInput(Widget widget) {
    widget.itemCount = itemDefs[8].next.count();
    ListNode command = nth(itemDefs[8].next, take(widget));
    if (command == null && widget.actionCode != -1) {
      return;
    }
    int id = command == null ? 3 : command.id;
    close();
    actionKind = ACTION_ATTACK;
    open(id == ACTION_ATTACK ? 40 : id == ACTION_SKILL ? 7 : id == ACTION_ITEM ? 37
        : id == ACTION_CARD ? 38 : 47);
  }

  static void drawSkillMenu(Graphics graphics, Widget widget) {
    for (int i = 0; i < widget.itemCount; i++) {
      String name = getText(partyUnits[partyOrder[i]].name);
      row(graphics, name.substring(0, Math.min(8, name.length())), widget.bounds[0] + 26,
          widget.bounds[1] + 34 + i * 33, 62, selection(widget) == i);
    }
  }

  /**
   * Skills: a row picks the caster and gives the grid focus; a healing skill asks for its target
   * (5), any other is the pending action of the round.
   */
  static void updateBattle(Widget widget) {
    ListNode skill = pickFromGrid(widget.children[1], itemDefs[0].next, true);
    if (skill != null) {
      actionKind = ACTION_SKILL;
      actionArg = skill.id;
      actionUnit = partyOrder[selection(widget)];
      if (SKILL_HEALS[skill.id]) {
        widget.children[2].show(-1);
      } else {
        close();
        open(40);
      }
    } else if (take(widget) >= 0) {
      widget.children[1].show(-1);
    }
  }

  static void drawBattleView(Graphics graphics, Widget widget) {
    drawRows(graphics, widget.children[0], TEXT_ITEM, widget.bounds[0] + 62, widget.bounds[1] + 48,
        30, false);
  }

  /** Battle items: the confirmed item is the pending action of the round. */
  static void handleCombatMenu(Widget widget) {
    Widget bag = widget.children[0];
    ListNode item = selectedNode(bag, leader().items.next);
    follow(widget.children[2], id(item));
    if (take(bag) >= 0 && item != null) {
      actionKind = ACTION_ITEM;
      actionArg = item.id;
      close();
      open(40);
    }
  }

  static void drawCardFrame(Graphics graphics, Widget widget) {
    text(graphics, getText(TEXT_COMMAND + ACTION_CARD), widget.bounds[0] + 20, widget.bounds[1] + 20);
  }

  /** Cards: the confirmed card is the pending action; the enemy then skips its strike. */
  static void updateCardFrame(Widget widget) {
    Widget grid = widget.children[0];
    ListNode card = pickFromGrid(grid, itemDefs[5].next, false);
    follow(widget.children[1], id(grid.current));
    if (card != null) {
      actionKind = ACTION_CARD;
      actionArg = card.id;
      close();
      open(40);
    } else if (grid.actionCode == -1) {
      close();
    }
  }

  /**
   * Resolves the pending action and the enemy's strike into widget.ids: the round and the enemy's
   * hp, then a line (unit, amount, unit hp) for each event. amount > 0 is damage the unit dealt,
   * amount < 0 damage it took, and a unit of HEALED + u tells that u recovered amount hp. Attack:
   * every living unit deals its attack. A skill deals its power, or heals its target. An item
   * heals the leader when it is a potion. A card deals nothing and the enemy skips its strike.
   * The enemy strikes the first living unit, the leader first, for its attack less the unit's
   * defence, at least 1.
   */
  static void runRound(Widget widget) {
    round++;
    widget.addId(round);
    widget.addId(0);
    if (actionKind == ACTION_SKILL && SKILL_HEALS[actionArg]) {
      heal(widget, actionTarget, SKILL_POWER[actionArg]);
    } else if (actionKind == ACTION_SKILL) {
      hit(widget, actionUnit, SKILL_POWER[actionArg]);
    } else if (actionKind == ACTION_ITEM) {
      if (ITEM_KIND[actionArg] == KIND_POTION && removeItem(leader().items, actionArg)) {
        heal(widget, partyOrder[0], ITEM_VALUE[actionArg]);
      }
    } else if (actionKind == ACTION_ATTACK) {
      for (int i = 0; i < partyUnits.length; i++) {
        if (partyUnits[i].hp > 0) {
          hit(widget, i, attack(partyUnits[i]));
        }
      }
    }
    for (int i = 0; i < partyCount && enemyHp > 0 && actionKind != ACTION_CARD; i++) {
      Unit unit = partyUnits[partyOrder[i]];
      if (unit.hp > 0) {
        int damage = Math.max(1, STAGES[stage][1] - defence(unit));
        unit.hp = Math.max(0, unit.hp - damage);
        addLine(widget, partyOrder[i], -damage, unit.hp);
        break;
      }
    }
    widget.ids[1] = Math.max(0, enemyHp);
    actionKind = ACTION_ATTACK;
  }

  private static void hit(Widget widget, int unit, int damage) {
    enemyHp -= damage;
    addLine(widget, unit, damage, partyUnits[unit].hp);
  }

  private static void heal(Widget widget, int unit, int amount) {
    Unit target = partyUnits[unit];
    target.hp = Math.min(target.maxHp, target.hp + amount);
    addLine(widget, HEALED + unit, amount, target.hp);
  }

  private static void addLine(Widget widget, int unit, int amount, int hp) {
    widget.addId(unit);
    widget.addId(amount);
    widget.addId(hp);
  }

  static void drawCraftPanel(Graphics graphics, Widget widget) {
    text(graphics, getText(TEXT_TABS + 7) + widget.ids[0] + "  " + getText(TEXT_ENEMY + stage) + " "
        + getText(TEXT_MESSAGE + 6) + widget.ids[1], widget.bounds[0] + 20, widget.bounds[1] + 16);
    for (int i = 0; i < widget.extra; i++) {
      int unit = widget.ids[2 + i * 3];
      int amount = widget.ids[3 + i * 3];
      int kind = unit >= HEALED ? 2 : amount < 0 ? 1 : 0;
      text(graphics, getText(partyUnits[unit % HEALED].name) + getText(TEXT_TABS + 8 + kind)
          + Math.abs(amount) + "  (" + widget.ids[4 + i * 3] + ")", widget.bounds[0] + 20,
          widget.bounds[1] + 44 + i * LINE_HEIGHT);
    }
  }

  /** Reveals one more line of the round every 5 ticks. */
  static void stepSlider(Widget widget) {
    if (++widget.idleTicks % 5 == 0 && widget.extra < widget.itemCount) {
      widget.extra++;
    }
  }

  static void drawPanel(Graphics graphics, Widget widget) {
    row(graphics, getText(TEXT_COMMAND + 3), widget.bounds[0] + 150, widget.bounds[1] + 56, 80,
        true);
  }

  static void updateMenuInput(Widget widget) {
    if (take(widget) >= 0) {
      closeTo(46);
    }
  }

  /** Results: each unit gets the stage's exp, levelling up at level * 10; ids (unit, exp, level). */
  static void applyCombatResults(Widget widget) {
    for (int i = 0; i < partyUnits.length; i++) {
      Unit unit = partyUnits[i];
      unit.exp += STAGES[stage][2] / 2;
      while (unit.exp >= unit.level * 10) {
        unit.exp -= unit.level * 10;
        unit.level++;
      }
      addLine(widget, i, unit.exp, unit.level);
    }
  }

  static void drawUnitSlots(Graphics graphics, Widget widget) {
    text(graphics, getText(TEXT_MESSAGE + 18), widget.bounds[0] + 16, widget.bounds[1] + 14);
    for (int i = 0; i < widget.itemCount; i++) {
      text(graphics, getText(partyUnits[widget.ids[i * 3]].name), widget.bounds[0] + 16,
          widget.bounds[1] + 40 + i * 30);
      text(graphics, getText(TEXT_MESSAGE + 5) + widget.ids[i * 3 + 2] + " " + getText(TEXT_MESSAGE + 7)
          + widget.ids[i * 3 + 1], widget.bounds[0] + 30, widget.bounds[1] + 40 + i * 30 + 14);
    }
  }

  /** Results: first the gold counts up (43), then a confirm closes them. */
  static void updateUnitSlots(Widget widget) {
    if (widget.extra == 0) {
      widget.extra = 1;
      widget.children[0].show(-1);
    } else if (confirmed(widget)) {
      close();
    }
  }

  static void drawCreditsIcons(Graphics graphics, Widget widget) {
    text(graphics, getText(TEXT_MESSAGE + 9) + " +" + widget.extra, widget.bounds[0] + 150,
        widget.bounds[1] + 12);
  }

  /** Counts the gold shown up to the stage's reward, then dismisses. */
  static void advanceCounter(Widget widget) {
    if (widget.extra < STAGES[stage][2]) {
      widget.extra = Math.min(STAGES[stage][2], widget.extra + 2);
    } else {
      widget.dismiss();
    }
  }

  static void drawSlotFrame(Graphics graphics, Widget widget) {
    text(graphics, getText(TEXT_MESSAGE + 19), widget.bounds[0] + 140, widget.bounds[1] + 60);
  }

  static void onActivate(Widget widget) {
    if (touchX >= 0 || keyFlags != 0) {
      toTitle();
    }
  }
}
