/*
 * Builds, updates and paints a tree of UI widgets drawn from a fixed pool of 128 instances:
 * initPool fills the pool, acquire pops one, and release returns it together with its children,
 * overlay and hit zones. setScreenType clears per-use state and runs a type-specific setup that
 * sets the frame style, key masks, child widgets and hit zones. Each tick, update either forwards
 * to the active child or runs updateLogic, the type's Game handler and the subs. paint draws the
 * tiled frame, the type's content, the overlay and the visible children. Pointer position, input
 * mode and scripted action flags are static and shared by all widgets.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Pooled UI node. type picks the setup, paint and update branch. Children, overlay and hit zones
 * are owned and go back to the pool on release; subs only point at widgets owned elsewhere. This
 * widget's selection lives in Game.selections[slotIndex], not in a field.
 */
public final class Widget implements Constants {

  /**
   * Shared sprite sheet for frame tiles. setStyle (for style 1) and drawFrame read tile sizes from
   * it, so setTileSet must run first for any widget with a non-negative tile index.
   * setupSynthesisProgress and handleRestart also drive its animation state.
   */
  static Sprite tileSet;
  /**
   * Free-list stack: entries 0 to poolTop are available. acquire hands out pool[poolTop] and
   * decrements; release increments and stores the widget back, so poolTop is -1 once all 128 are
   * out.
   */
  private static Widget[] pool = null;
  static int poolTop = 0;
  /**
   * Selects how updateLogic reads input for every widget: 0 uses the key masks and the pointer, 1
   * and 2 follow Game.advanceRoute, and any other value ignores input. applyAction type 5 sets it.
   */
  static byte inputMode = 0;
  /**
   * Cleared together with resetRequested and exitRequested at the end of the next update that runs
   * its own logic, so those requests last only until then.
   */
  static boolean actionPending = false;
  /**
   * Scripted action read by applyAction. actionValue is its operand: a tick count, a target
   * selection, an input mode or a toggle target.
   */
  static int actionType = -1;
  static int actionValue = -1;
  /**
   * Pointer position in screen pixels, or -1 when no press is pending. handleClick and
   * refreshHover put it back to -1 so one press triggers at most one action.
   */
  static int mouseX = -1;
  static int mouseY = -1;
  /**
   * When set, moveSelection jumps from one end of the list to the other instead of clamping.
   */
  boolean wrapAround;
  /**
   * Index into Game.selections where this widget's cursor lives. Several widgets can share an
   * index: every grid of type 58 goes to slot 23 through setupBoard.
   */
  int slotIndex;
  /**
   * Number of grid columns, used by handleGridInput for cell layout and for one-row steps.
   */
  int columns;
  /**
   * Rows shown at once. Scrolling stops when scrollOffset reaches itemCount minus visibleRows.
   */
  int visibleRows;
  /**
   * Number of entries in the list or menu. In a hit zone it is instead the row offset that
   * handleClick adds to the owner's scrollOffset.
   */
  int itemCount;
  int spacing;
  int extra;
  /**
   * Next, previous and confirm key masks. A widget fresh from the pool has this null, so a widget
   * whose setup never assigns it takes no key input.
   */
  int[] keyMasks;
  /**
   * Node for the selected entry, moved in step with Game.selections by moveSelection,
   * handleGridInput and applyAction.
   */
  ListNode current = null;
  /**
   * Node for the first visible row. It moves one node per scroll step, or one row of columns in a
   * grid.
   */
  ListNode top = null;
  int childCount = 0;
  /**
   * Owned children, painted after this widget. Only the child at activeChildIndex is updated.
   * Capacity is fixed at 8.
   */
  Widget[] children = new Widget[8];
  int subCount = 0;
  /**
   * Widgets updated right after this one's own logic each tick. They are owned by a children list
   * elsewhere, so release only forgets them. Capacity is 2.
   */
  Widget[] subs = new Widget[2];
  byte hitCount = 0;
  /**
   * Owned pointer targets, tested by handleClick in the order they were added. Capacity is 65.
   */
  Widget[] hitChildren = new Widget[65];
  /**
   * -1 while this widget handles its own input; otherwise update forwards to
   * children[activeChildIndex]. A child's show sets it, and that child's refreshHover sets it back
   * to -1.
   */
  int activeChildIndex;
  Widget parent;
  /**
   * Owned widget painted after this one's content and before its children, and blinked on each
   * update. resetTimers propagates to it.
   */
  Widget overlay;
  int type = 0;
  /**
   * Counts hidden ticks in blink: from 0, the overlay stays hidden for 11 updates and then shows
   * until resetTimers zeroes the count again.
   */
  int blinkTicks;
  /**
   * Index of the first visible row; in a grid, the first visible row of cells.
   */
  int scrollOffset;
  /**
   * Per-tick outcome set by updateLogic and the movement methods: 0 none, 4 moved back, 5 moved
   * forward, 6 wrapped or muted, -1 closing. In a hit zone it is instead the action kind that
   * handleClick dispatches on.
   */
  int actionCode = 0;
  boolean visible;
  /**
   * When set on a widget with no parent, refreshHover also calls Game.releaseSession.
   */
  boolean needsReset = false;
  /**
   * x, y, width and height. Null until setBounds, and null again after reset.
   */
  int[] bounds;
  /**
   * Frame style from setStyle: corner, top and side tile indexes, fill colour and style flag. A
   * negative tile index or colour skips that part in drawFrame.
   */
  int[] args = new int[5];
  /**
   * Ticks left before updateLogic closes the widget. update counts it down and stops at 0. The
   * value -1, set by setScreenType and by hide, means no timeout.
   */
  int timer;
  int idleTicks;
  /**
   * Flipped by applyAction type 6. While set, scripted input in modes 1 and 2 is skipped.
   */
  boolean toggled;
  /**
   * Integer slots. Some setups write fixed indexes directly, while others append with addId, where
   * idCount is the used length.
   */
  int[] ids;
  int idCount;
  /**
   * Position of this widget in its owner's children or hitChildren array. show uses it to make
   * this widget the parent's active child.
   */
  int parentIndex = 0;
  /**
   * Entry confirmed this tick, copied from Game.confirmedEntry, or -1.
   */
  int selectedIndex;
  /**
   * Translucent fill prebuilt by setStyle for style 1. drawFrame draws it instead of calling
   * fillRect.
   */
  Image background;
  /**
   * Set by applyAction types 2 and 3. exitRequested makes scripted input close the widget.
   */
  static boolean resetRequested = false;
  static boolean exitRequested = false;
  /**
   * Ticks during which scripted input is paused. It is shared by all widgets, so each updateLogic
   * in mode 1 or 2 consumes one tick.
   */
  static int waitTicks = 0;

  /**
   * Instances are created only in initPool, so every widget comes from the pool.
   */
  private Widget() {
  }

  /**
   * Pops the top free widget. Fields that reset leaves alone, such as type, visible, slotIndex and
   * itemCount, keep their last values until initWidget or setScreenType overwrites them.
   */
  static Widget acquire() {
    Widget widget = pool[poolTop];
    poolTop--;

    return widget;
  }

  /**
   * Builds two tabs, a scrolling list and a description box. The list and the box are children, so
   * they are painted, and also subs, so they are updated every tick after this widget's own logic.
   */
  private void setupShop() {
    itemCount = 2;
    setStyle(0, 1, 2, 0x44d0e8, 0);
    setKeyMasks(4112, 1032, 0, false, 13);
    Widget widget = Widget.acquire();
    // Type 54 list placed to the right of the tabs. Its key masks move it to selection slot 14.
    widget.initWidget(54, bounds[0] + 256, bounds[1] + 65, 50, 65, true);
    widget.setKeyMasks(0x4004, 0x102, 0, false, 14);
    widget.visibleRows = 3;
    Game.collectItemsFrom(0, widget, Game.itemDefs[6]);
    addChildWidget(widget);
    Widget info = Widget.acquire();
    info.initWidget(14, bounds[0] + 6, bounds[1] + 150, 348, 70, true);
    // The info box starts on the node the list's current points to after collection, or on -1 when
    // the list has none.
    info.ids[1] = widget.current == null ? -1 : widget.current.id;
    info.ids[0] = 6;
    info.ids[2] = 1;
    addChildWidget(info);
    addSubWidget(widget);
    addSubWidget(info);
    Widget hitZone;
    for (int i = 0; i < itemCount; i++) {
      hitZone = Widget.acquire();
      // Tab zones are 70 pixels apart, starting 15 pixels past the left edge: tab 1 spans x + 85
      // to x + 155.
      hitZone.setActionSlot(bounds[0] + 22 - 7 + i * 70, bounds[1] + 15, 70, 32, 2, i);
      addHitChild(hitZone);
    }
    addBackButton();
    // The list's row zones use fixed screen coordinates and belong to the list, so the list's own
    // handleClick handles them.
    for (int i = 0; i < widget.visibleRows; i++) {
      hitZone = Widget.acquire();
      hitZone.setActionSlot(197, 93 + i * 30, 150, 30, 2, i);
      widget.addHitChild(hitZone);
    }
  }

  /**
   * Stores the pointer position for isInside. The pair -1, -1 means there is no press to test.
   */
  static void setPointer(int x, int y) {
    mouseX = x;
    mouseY = y;
  }

  /**
   * Stores the frame style in args. For style 1, bounds must already be set, since the background
   * is sized to the inner area: bounds of 360 by 240 with a side tile 6 wide and a top tile 4 high
   * give a 348 by 232 image. The image is built only while background is null, and reset clears
   * it.
   */
  private void setStyle(int cornerTile, int topTile, int sideTile, int fillRgb, int style) {
    args[0] = cornerTile;
    args[1] = topTile;
    args[2] = sideTile;
    args[3] = fillRgb;
    args[4] = style;
    // style 1 prebakes a translucent background image
    if (args[4] == 1 && background == null) {
      int topHeight = 0;
      int sideWidth = 0;
      if (args[1] >= 0) {
        topHeight = tileSet.tileHeight(args[1]);
      }
      if (args[2] >= 0) {
        sideWidth = tileSet.tileWidth(args[2]);
      }
      int[] pixels = new int[(bounds[2] - (sideWidth << 1)) * (bounds[3] - (topHeight << 1))];
      for (int i = 0; i < pixels.length; i++) {
        // Alpha 0x99 is ORed onto the colour, so any alpha bits in fillRgb are ORed in as well.
        pixels[i] = 0x99000000 | fillRgb;
      }
      background = Image.createRGBImage(
          pixels, bounds[2] - (sideWidth << 1), bounds[3] - (topHeight << 1), true
      );
    }
  }

  /**
   * Turns this widget into a pointer hit zone. Type 64 has no setup, paint or update branch.
   * actionCode and itemCount are assigned after initWidget because setScreenType zeroes both.
   */
  private void setActionSlot(int x, int y, int width, int height, int actionCode, int itemCount) {
    initWidget(64, x, y, width, height, true);
    this.actionCode = actionCode;
    this.itemCount = itemCount;
  }

  /**
   * The three key masks go to Game.stepCounter each tick in input mode 0. A null keyMasks array
   * turns input handling off in updateLogic.
   */
  private void setKeyMasks(int nextKeys, int prevKeys, int confirmKeys, boolean wrap, int slotIndex) {
    if (keyMasks == null) {
      keyMasks = new int[3];
    }
    keyMasks[0] = nextKeys;
    keyMasks[1] = prevKeys;
    keyMasks[2] = confirmKeys;
    wrapAround = wrap;
    this.slotIndex = slotIndex;
  }

  static void setTileSet(Sprite sprite) {
    tileSet = sprite;
  }

  /**
   * Builds an item grid beside a five-row menu, with a description box. The grid is a child and
   * not a sub, so it is updated only while it is the active child. The description box is the
   * grid's sub.
   */
  private void setupMessageBox() {
    setStyle(0, 1, 2, 0x44d0e8, 0);
    setKeyMasks(0x4004, 0x102, 264224, true, 5);
    itemCount = 5;
    Widget widget = Widget.acquire();
    widget.initWidget(14, 146, 189, 348, 70, true);
    widget.ids[0] = 2;
    addChildWidget(widget);
    Widget grid = Widget.acquire();
    // The grid origin is the centre of its first cell, because handleGridInput offsets every hit
    // box by half a cell.
    grid.initWidget(58, 255, 79, 40, 30, true);
    grid.columns = 4;
    grid.visibleRows = 4;
    Game.collectItems(Constants.SLOT_TYPES[0], grid, -1);
    addChildWidget(grid);
    Widget frame = Widget.acquire();
    frame.initWidget(18, 140, 40, 360, 240, false);
    addChildWidget(frame);
    Widget label = Widget.acquire();
    label.initWidget(56, 250, Constants.LABEL_Y, 140, Constants.LABEL_HEIGHT, false);
    addChildWidget(label);
    grid.addSubWidget(widget);
    grid.overlay = Widget.acquire();
    grid.overlay.initWidget(19, 0, 0, 95, 126, false);
    addBackButton();
    Widget widget1;
    for (int i = 0; i < itemCount; i++) {
      widget1 = Widget.acquire();
      // Five menu rows, 25 pixels apart, starting 20 pixels below the top edge.
      widget1.setActionSlot(bounds[0] + 10, bounds[1] + 20 + i * 25, 72, 25, 2, i);
      addHitChild(widget1);
    }
    // This widget and the grid each have a back zone at the same spot. Only the widget being
    // updated tests its zones, so a press closes whichever one currently holds input.
    grid.addBackButton();
  }

  /**
   * Translucent bar frame: style 1 prebakes the background, and ids gets 22 slots.
   */
  private void setupBars() {
    setStyle(6, 7, 8, 0x226688, 1);
    ensureSlots(22);
  }

  /**
   * Three rows with no frame: negative tiles and a negative colour make drawFrame draw nothing.
   */
  private void setupShortList() {
    setStyle(-1, -1, -1, -1, 0);
    setKeyMasks(0x4004, 0x102, 264224, true, 6);
    itemCount = 3;
    for (int i = 0; i < itemCount; i++) {
      Widget widget = Widget.acquire();
      widget.setActionSlot(bounds[0] + 25 - 27, bounds[1] + 5 + i * 30, 110, 30, 2, i);
      addHitChild(widget);
    }
  }

  /**
   * Only a confirm mask is set, with selection slot 0.
   */
  private void setupDetailPanel() {
    setStyle(0, 1, 2, 0x44d0e8, 0);
    setKeyMasks(0, 0, 264224, false, 0);
    ensureSlots(12);
    Widget widget;
    widget = Widget.acquire();
    widget.initWidget(56, 250, Constants.LABEL_Y, 140, Constants.LABEL_HEIGHT, false);
    addChildWidget(widget);
    addBackButton();
  }

  /**
   * Builds a skill grid with a description box. The box is the grid's sub, and the grid's entries
   * come from Game.itemDefs[0].
   */
  private void setupSkillMenu() {
    itemCount = 3;
    setStyle(0, 1, 2, 0x44d0e8, 0);
    setKeyMasks(0x4004, 0x102, 264224, true, 7);
    ensureSlots(8);
    Widget widget = Widget.acquire();
    widget.initWidget(14, 146, 188, 348, 70, true);
    widget.ids[2] = 0;
    widget.ids[0] = 0;
    addChildWidget(widget);
    Widget grid = Widget.acquire();
    grid.initWidget(58, 260, 78, 40, 30, true);
    grid.visibleRows = 4;
    grid.columns = 4;
    Game.collectItemsFrom(0, grid, Game.itemDefs[0]);
    grid.addSubWidget(widget);
    addChildWidget(grid);
    Widget frame = Widget.acquire();
    frame.initWidget(5, 140, 40, 360, 240, false);
    addChildWidget(frame);
    Widget label = Widget.acquire();
    label.initWidget(56, 250, Constants.LABEL_Y, 140, Constants.LABEL_HEIGHT, false);
    addChildWidget(label);
    addBackButton();
    Widget widget1;
    for (int i = 0; i < itemCount; i++) {
      widget1 = Widget.acquire();
      // Three rows 33 pixels apart, starting 25 pixels below the top edge.
      widget1.setActionSlot(bounds[0] + 20, bounds[1] + 25 + i * 33, 72, 32, 2, i);
      addHitChild(widget1);
    }
    grid.addBackButton();
  }

  private void setupItemList() {
    setStyle(0, 1, 2, 0x44d0e8, 0);
    setKeyMasks(16388, 258, 264224, true, 9);
    itemCount = 6;
    Widget widget;
    widget = Widget.acquire();
    // This child is typed 0 without bounds, so it gets no setup branch and drawFrame skips it.
    widget.setScreenType(0);
    addChildWidget(widget);
    widget = Widget.acquire();
    widget.initWidget(55, 239, 150, 162, 60, false);
    addChildWidget(widget);
    widget = Widget.acquire();
    widget.initWidget(56, 250, Constants.LABEL_Y, 140, Constants.LABEL_HEIGHT, false);
    addChildWidget(widget);
    Widget widget1;
    for (int i = 0; i < itemCount; i++) {
      widget1 = Widget.acquire();
      // Six full-width rows, 29 high at 30-pixel spacing; the first starts 20 pixels below the top
      // edge.
      widget1.setActionSlot(bounds[0], bounds[1] + 25 + i * 30 - 5, bounds[2], 29, 2, i);
      addHitChild(widget1);
    }

    addBackButton();
  }

  private void setupQueueList() {
    setStyle(0, 1, 2, 0x44d0e8, 0);
    setKeyMasks(0x4004, 0x102, 264224, false, 33);
    itemCount = Game.getValue(12, -1);
    // visibleRows equals itemCount, so every entry gets a zone and scrollOffset < itemCount -
    // visibleRows is never true.
    visibleRows = itemCount;
    // current and top start at the node after Game.actionQueue.
    current = Game.actionQueue.next;
    top = current;
    Widget widget;
    widget = Widget.acquire();
    widget.initWidget(32, 140, 40, 360, 240, false);
    widget.ensureSlots(8);
    addChildWidget(widget);
    Widget widget1;
    for (int i = 0; i < itemCount; i++) {
      widget1 = Widget.acquire();
      widget1.setActionSlot(bounds[0] + 50, i * 28 + (bounds[1] + 25), 250, 28, 2, i);
      addHitChild(widget1);
    }

    addBackButton();
  }

  private void setupNoFrame() {
    setStyle(-1, -1, -1, -1, 0);
  }

  private void setupBoard() {
    setStyle(-1, -1, -1, -1, 0);
    setKeyMasks(4112, 1032, 264224, false, 23);
  }

  /**
   * Builds a ring of command zones, each 100 by 55 and centred on Constants.MENU_X and MENU_Y. A
   * fifth zone is added when Game.itemDefs[8].find(7) returns a node, while itemCount stays 4.
   */
  private void setupCommandRing() {
    itemCount = 4;
    visibleRows = 4;
    setKeyMasks(4112, 1032, 264224, true, 17);
    Widget widget;
    widget = Widget.acquire();
    widget.initWidget(56, 250, Constants.LABEL_Y, 140, Constants.LABEL_HEIGHT, false);
    addChildWidget(widget);
    int count = 4;
    if (Game.itemDefs[8].find(7) != null) {
      count = 5;
    }
    Widget widget1;
    for (int j = 0; j < count; j++) {
      widget1 = Widget.acquire();
      widget1.setActionSlot(Constants.MENU_X[j] - 50, Constants.MENU_Y[j] - 27, 100, 55, 3, j);
      addHitChild(widget1);
    }

  }

  private void setupMenu() {
    ensureSlots(8);
  }

  /**
   * Builds an item list with a description box. The list (type 54) holds the hit zones and the
   * back button and is a sub, so its handleClick runs every tick after this widget's logic. The
   * item name's line count, measured at width 180, goes on this widget; the info text's count,
   * measured at the box width less 20, goes on the box.
   */
  private void setupBattleView() {
    setStyle(0, 1, 2, 0x44d0e8, 0);
    Widget widget = Widget.acquire();
    // Copied before initWidget, so setScreenType zeroes the Game.selections entry of the parent's
    // slot. setKeyMasks then moves the child to slot 11.
    widget.slotIndex = slotIndex;
    widget.initWidget(54, bounds[0] + 266, bounds[1] + 45, 50, 100, true);
    widget.setKeyMasks(0x4004, 0x102, 264224, false, 11);
    widget.current = Game.getHeadSlot();
    widget.top = widget.current;
    // The list length comes from walking the head slot's nodes. widget.current.id is read directly
    // below, so the head slot must not be null.
    widget.itemCount = widget.current.count();
    widget.visibleRows = 4;
    addChildWidget(widget);
    Widget label = Widget.acquire();
    label.initWidget(56, 250, Constants.LABEL_Y, 140, Constants.LABEL_HEIGHT, false);
    addChildWidget(label);
    Widget info = Widget.acquire();
    info.initWidget(36, bounds[0] + 6, bounds[1] + 170, 348, 50, true);
    info.ids[0] = 1;
    info.ids[1] = widget.current.id;
    addChildWidget(info);
    addSubWidget(widget);
    addSubWidget(info);
    setLineCount(
        Game.measureText(Game.getText(widget.current.id + TEXT_ITEM), 180, 0)
    );
    info.setLineCount(
        Game.measureText(
            Game.getText(widget.current.id + TEXT_ITEM_INFO),
            info.bounds[2] - 20, 1
        )
    );
    // Adds zones only for rows that can show: 2 items with 4 visible rows give 2 zones.
    int rows = Math.min(widget.visibleRows, widget.itemCount);
    Widget widget1;
    for (int j = 0; j < rows; j++) {
      widget1 = Widget.acquire();
      widget1.setActionSlot(bounds[0] + 56, bounds[1] + 45 + j * 30 - 5, 180, 30, 2, j);
      widget.addHitChild(widget1);
    }
    widget.addBackButton();
  }

  private void setupCardFrame() {
    setStyle(0, 1, 2, 0x44d0e8, 0);
    // slotIndex is set directly, not through setKeyMasks, so keyMasks keeps its earlier value
    // (null for a widget fresh from the pool). The grid child takes key input in slot 23.
    slotIndex = 12;
    Widget widget = Widget.acquire();
    widget.initWidget(58, bounds[0] + 56, bounds[1] + 55, 40, 30, true);
    widget.columns = 5;
    widget.visibleRows = 4;
    widget.current = Game.itemDefs[5].next;
    widget.top = widget.current;
    widget.itemCount = widget.current.count();
    widget.extra = 1;
    addChildWidget(widget);
    Widget info = Widget.acquire();
    info.initWidget(36, bounds[0] + 6, bounds[1] + 170, 348, 50, true);
    info.ids[0] = 5;
    info.ids[1] = widget.current.id;
    info.setLineCount(Game.measureText(Game.getText(info.ids[1] + TEXT_CARD_INFO), info.bounds[2] - 20, 1));
    addChildWidget(info);
    Widget label = Widget.acquire();
    label.initWidget(56, 250, Constants.LABEL_Y, 140, Constants.LABEL_HEIGHT, false);
    addChildWidget(label);
    addSubWidget(widget);
    addSubWidget(info);
    widget.addBackButton();
  }

  private void setupScrollText() {
    setStyle(6, 7, 8, 0x44d0e8, 0);
    ensureSlots(8);
  }

  private void setupResultPanel() {
    setStyle(0, 1, 2, 0x44d0e8, 0);
    setKeyMasks(4112, 1032, 264224, true, 34);
    itemCount = 2;
    Widget widget = Widget.acquire();
    // The result widget is type 21 (setupRecipeDetail), whose setup fills its list, so its current
    // can already be read for the info box.
    widget.initWidget(21, 147, 100, 150, 91, true);
    addChildWidget(widget);
    Widget info = Widget.acquire();
    info.initWidget(14, 147, 205, 346, 45, true);
    info.ids[0] = 10;
    info.ids[1] = widget.current == null ? -1 : widget.current.id;
    info.ids[2] = 1;
    addChildWidget(info);
    Widget frame = Widget.acquire();
    frame.initWidget(22, 140, 40, 360, 240, false);
    addChildWidget(frame);
    Widget label = Widget.acquire();
    label.initWidget(56, 250, Constants.LABEL_Y, 140, Constants.LABEL_HEIGHT, false);
    addChildWidget(label);
    addSubWidget(widget);
    addSubWidget(info);
    if (widget.current != null) {
      info.ids[1] = widget.current.id;
      info.setLineCount(
          Game.measureText(
              Game.getText(widget.current.id + TEXT_RECIPE_INFO),
              info.bounds[2] - 20, 1
          )
      );
    }
    Widget widget1;
    for (int j = 0; j < itemCount; j++) {
      widget1 = Widget.acquire();
      // Two tabs, 70 pixels apart, starting 22 pixels past the left edge.
      widget1.setActionSlot(bounds[0] + 22 + j * 70, bounds[1] + 30, 72, 32, 2, j);
      addHitChild(widget1);
    }

    addBackButton();
  }

  /**
   * Lists Game.itemDefs[10] in three rows. With no entries, the text id falls back to TEXT_RECIPE
   * plus 0 instead of reading current.
   */
  private void setupRecipeDetail() {
    setStyle(-1, -1, -1, -1, 0);
    visibleRows = 3;
    setKeyMasks(16388, 258, 264224, false, 35);
    Game.collectItemsFrom(0, this, Game.itemDefs[10]);
    setLineCount(
        Game.measureText(
            Game.getText(
                TEXT_RECIPE
                    + (itemCount <= 0 ? 0 : current.id)
            ), 95, 0
        )
    );
    addBackButton();
    for (int i = 0; i < visibleRows; i++) {
      Widget widget = Widget.acquire();
      widget.setActionSlot(bounds[0] + 68, bounds[1] + 5 + i * 30, 150, 30, 2, i);
      addHitChild(widget);
    }

  }

  private void setupRecipeList() {
    setStyle(0, 1, 2, 0x44d0e8, 0);
    setKeyMasks(0, 0, 264224, false, 0);
    ensureSlots(12);
    Widget widget;
    widget = Widget.acquire();
    widget.initWidget(23, 140, 70, 360, Constants.PANEL_HEIGHT, false);
    addChildWidget(widget);
    widget = Widget.acquire();
    widget.initWidget(61, 238, 143, 165, 75, false);
    addChildWidget(widget);
    addBackButton();
  }

  private void setupUpgradeInfo() {
    setStyle(6, 7, 8, 0x226688, 0);
    ensureSlots(12);
    Widget widget;
    widget = Widget.acquire();
    widget.initWidget(62, 140, 70, 360, Constants.PANEL_HEIGHT, false);
    addChildWidget(widget);
    widget = Widget.acquire();
    // The full-screen type 27 child runs setupPaymentStatus, which sets Game.payStage back to 0.
    widget.initWidget(27, 0, 0, 640, 360, false);
    addChildWidget(widget);
  }

  private void setupConfirmPrompt() {
    setStyle(6, 7, 8, 0x226688, 0);
    Widget widget;
    widget = Widget.acquire();
    widget.initWidget(56, 250, Constants.LABEL_Y, 140, Constants.LABEL_HEIGHT, false);
    addChildWidget(widget);
    widget = Widget.acquire();
    widget.initWidget(27, 0, 0, 640, 360, false);
    addChildWidget(widget);
  }

  /**
   * Centres the shared tileSet on this widget and marks it inactive. handleRestart then steps it
   * on each update until it is done.
   */
  private void setupSynthesisProgress() {
    setStyle(9, 10, 11, 0x226688, 0);
    tileSet.centerAt(bounds[0] + (bounds[2] >> 1), bounds[1] + (bounds[3] >> 1));
    tileSet.active = false;
  }

  private void setupBlankPanel() {
    setStyle(-1, -1, -1, 0, 0);
  }

  /**
   * The left box is type 28 (setupSmallPanel) and the lower one is type 29; both are subs. When
   * the left box has a current entry, its upgrade text is measured at width 284 and the line count
   * goes on the lower box.
   */
  private void setupSelectionPanel() {
    setStyle(0, 1, 2, 0x44d0e8, 0);
    itemCount = 2;
    setKeyMasks(4112, 1032, 264224, true, 30);
    Widget widget = Widget.acquire();
    widget.initWidget(28, 148, 70, 105, 105, true);
    addChildWidget(widget);
    Widget info = Widget.acquire();
    info.initWidget(29, 148, 179, 344, 50, true);
    addChildWidget(info);
    Widget other;
    other = Widget.acquire();
    other.initWidget(56, 250, Constants.LABEL_Y, 140, Constants.LABEL_HEIGHT, false);
    addChildWidget(other);
    other = Widget.acquire();
    other.initWidget(30, 140, 40, 360, 240, false);
    addChildWidget(other);
    other = Widget.acquire();
    other.initWidget(31, 240, Constants.INFO_Y, 160, Constants.INFO_HEIGHT, false);
    addChildWidget(other);
    addSubWidget(widget);
    addSubWidget(info);
    if (widget.current != null) {
      info.setLineCount(
          Game.measureText(
              Game.getText(widget.current.id + TEXT_UPGRADE_INFO), 284, 1
          )
      );
      Game.copyPanelSelection(widget, info);
    }
  }

  private void setupSmallPanel() {
    setStyle(6, 7, 8, 0x226688, 0);
    // Integer division gives the rows that fit in 101 pixels; for example, a LINE_HEIGHT of 25
    // gives 4.
    visibleRows = 101 / Constants.LINE_HEIGHT;
    setKeyMasks(0x4004, 0x102, 264224, false, 31);
    Game.collectItemsFrom(0, this, Game.itemDefs[9]);
    // As in setupRecipeDetail, the text id offset is 0 when the list is empty.
    setLineCount(
        Game.measureText(
            Game.getText(
                TEXT_UPGRADE
                    + (itemCount <= 0 ? 0 : current.id)
            ), 95, 0
        )
    );
  }

  private void setupInfoFrame() {
    setStyle(9, 10, 11, 0x226688, 0);
    ensureSlots(8);
  }

  private void setupEntries() {
    setStyle(0, 1, 2, 0xfdb073, 0);
    setKeyMasks(0, 0, 0, false, 0);
    ensureSlots(18);
  }

  private void setupList() {
    setStyle(9, 10, 11, 0x226688, 0);
    ensureSlots(16);
  }

  /**
   * Builds one row of six entries. The children include a hidden type 50 child, whose paint branch
   * calls Game.drawFullScreen, and the full-screen type 27 child. The zones are a confirm bar at
   * the bottom plus prev and next arrows on either side that step the selection by one.
   */
  private void setupHud() {
    itemCount = 6;
    visibleRows = 1;
    setKeyMasks(4112, 1032, 264224, true, 1);
    Widget widget;
    widget = Widget.acquire();
    widget.initWidget(12, 140, 40, 360, 240, false);
    addChildWidget(widget);
    widget = Widget.acquire();
    widget.initWidget(0, 140, 40, 360, 240, false);
    addChildWidget(widget);
    widget = Widget.acquire();
    widget.setScreenType(50);
    widget.visible = false;
    addChildWidget(widget);
    widget = Widget.acquire();
    widget.initWidget(55, 239, 150, 162, 60, false);
    addChildWidget(widget);
    widget = Widget.acquire();
    widget.initWidget(27, 0, 0, 640, 360, false);
    addChildWidget(widget);
    widget = Widget.acquire();
    Widget prevZone = Widget.acquire();
    Widget nextZone = Widget.acquire();
    widget.setActionSlot(245, 270, 150, 40, 1, 0);
    prevZone.setActionSlot(195, 270, 30, 30, 5, 0);
    nextZone.setActionSlot(420, 270, 30, 30, 6, 0);
    addHitChild(widget);
    addHitChild(prevZone);
    addHitChild(nextZone);
  }

  private void setupYesNoBox() {
    itemCount = 2;
    spacing = Constants.LINE_HEIGHT;
    setStyle(6, 7, 8, 0x226688, 0);
    setKeyMasks(4112, 1032, 264224, false, 21);
    Widget widget;
    for (int i = 0; i < itemCount; i++) {
      widget = Widget.acquire();
      // Two zones, each half the box wide, both select-and-confirm: a box 162 wide gives zones at
      // x and x + 81, reporting rows 0 and 1.
      widget.setActionSlot(
          bounds[0] + (bounds[2] >> 1) * i,
          bounds[1], bounds[2] >> 1, bounds[3], 3, i
      );
      addHitChild(widget);
    }

  }

  private void setupLabel() {
    setStyle(6, 7, 8, 0x44d0e8, 0);
    spacing = Constants.LINE_HEIGHT;
    Widget widget = Widget.acquire();
    // One zone covers the whole label; code 1 confirms the current selection.
    widget.setActionSlot(bounds[0], bounds[1], bounds[2], bounds[3], 1, 0);
    addHitChild(widget);
  }

  private void setupTimedFrame() {
    setStyle(6, 7, 8, 0x44d0e8, 0);
    timer = 20;
    needsReset = true;
    // show(20) clears input state and sets the timer again. The timer reaches 0 after 20 updates,
    // and the next updateLogic then closes the frame even though keyMasks is null.
    show(20);
    spacing = Constants.LINE_HEIGHT;
  }

  private void setupCraftPanel() {
    setStyle(0, 1, 2, 0x44d0e8, 0);
    setBounds(140, 103, 360, 155);
    visibleRows = 3;
    ensureSlots(32);
    // Game.runRound fills ids. Each entry takes three slots after two leading slots, so an idCount
    // of 11 gives an itemCount of 3.
    Game.runRound(this);
    itemCount = (idCount - 2) / 3;
    // A zeroed keyMasks array keeps updateLogic's input handling active.
    keyMasks = new int[3];
    // Close zone at 500, 210, just above the usual back-button position.
    addButton(500, 210, 80, 40, 4, 0);
  }

  private void setupUnitSlots() {
    setStyle(0, 1, 2, 0x44d0e8, 0);
    setBounds(245, 95, 150, 170);
    ensureSlots(12);
    // Game.applyCombatResults fills ids in groups of three: an idCount of 9 gives 3 entries. The
    // single zone covers the whole panel and confirms.
    Game.applyCombatResults(this);
    itemCount = idCount / 3;
    Widget widget = Widget.acquire();
    widget.initWidget(43, 140, Constants.ICONS_Y, 360, Constants.ICONS_HEIGHT, false);
    addChildWidget(widget);
    widget = Widget.acquire();
    keyMasks = new int[3];
    widget.setActionSlot(bounds[0], bounds[1], bounds[2], bounds[3], 1, 0);
    addHitChild(widget);
  }

  private void setupCreditsIcons() {
    setStyle(0, 1, 2, 0x44d0e8, 0);
    ensureSlots(8);
  }

  private void setupUnitInfo() {
    itemCount = 7;
    setStyle(12, 13, 14, 0x44d0e8, 0);
    setKeyMasks(4112, 1032, 264224, true, 2);
    Widget widget;
    widget = Widget.acquire();
    widget.setScreenType(0);
    addChildWidget(widget);
    Game.collectSlots();
    Widget widget1;
    for (int i = 0; i < itemCount; i++) {
      widget1 = Widget.acquire();
      // Seven tabs, 50 wide, along the top edge.
      widget1.setActionSlot(bounds[0] + 5 + i * 50, bounds[1] + 5, 50, 30, 2, i);
      addHitChild(widget1);
    }

    // The close button sits on the panel's bottom edge with its right edge at x + 350.
    addButton(bounds[0] + itemCount * 50 - 80, bounds[1] + bounds[3], 80, 40, 4, 0);
  }

  private void setupUnitPanel() {
    setStyle(0, 1, 2, 0x44d0e8, 0);
    setKeyMasks(0x4004, 0x102, 264224, true, 15);
    itemCount = 2;
    Widget widget;
    for (int i = 0; i < itemCount; i++) {
      widget = Widget.acquire();
      // Two rows, 84 high, at y 70 and 154. Each row has a matching select-and-confirm zone below.
      widget.initWidget(45, 146, i * 84 + 70, 348, 84, true);
      addChildWidget(widget);
    }

    widget = Widget.acquire();
    widget.initWidget(55, 239, 150, 162, 60, false);
    addChildWidget(widget);
    widget = Widget.acquire();
    widget.initWidget(56, 250, Constants.LABEL_Y, 140, Constants.LABEL_HEIGHT, false);
    addChildWidget(widget);
    for (int i = 0; i < itemCount; i++) {
      Widget widget1 = Widget.acquire();
      widget1.setActionSlot(146, i * 84 + 70, 354, 84, 3, i);
      addHitChild(widget1);
    }

    addBackButton();
  }

  private void setupPanel() {
    setStyle(0, 1, 2, 0x44d0e8, 0);
    setKeyMasks(0x4004, 0x102, 264224, true, 29);
    itemCount = 1;
    addBackButton();
    Widget widget;
    // One row with three zones, all reporting row 0 with code 3. handleClick stops at the first
    // zone under the pointer, in the order the zones were added.
    for (int i = 0; i < itemCount; i++) {
      widget = Widget.acquire();
      widget.setActionSlot(bounds[0], i * 75 + (bounds[1] + 46), bounds[2], 35, 3, i);
      addHitChild(widget);
      widget = Widget.acquire();
      widget.setActionSlot(bounds[0] + 163 - 40, i * 75 + (bounds[1] + 46), 80, 35, 3, i);
      addHitChild(widget);
      widget = Widget.acquire();
      widget.setActionSlot(bounds[0] + 258 - 40, i * 75 + (bounds[1] + 46), 80, 35, 3, i);
      addHitChild(widget);
    }

  }

  private void setupUnitMenu() {
    setStyle(0, 1, 2, 0x44d0e8, 0);
    setKeyMasks(0x4004, 0x102, 264224, true, 37);
    itemCount = 3;
    extra = 1860;
    Widget widget = Widget.acquire();
    widget.initWidget(63, 140, 40, 360, 240, false);
    addChildWidget(widget);
    addBackButton();
    for (int i = 0; i < itemCount; i++) {
      Widget widget1 = Widget.acquire();
      // Three rows, each twice LINE_HEIGHT tall, starting 40 pixels below the top edge; each is
      // select-and-confirm.
      widget1.setActionSlot(
          bounds[0], bounds[1] + 40 + i * (Constants.LINE_HEIGHT << 1),
          bounds[2], (Constants.LINE_HEIGHT << 1), 3, i
      );
      addHitChild(widget1);
    }
  }

  private void setupInventory() {
    setStyle(0, 1, 2, 0x44d0e8, 0);
    // A mask array of all zeros keeps updateLogic's input path on, so the back zone and KEY_BACK
    // can close this widget.
    keyMasks = new int[3];
    addBackButton();
  }

  private void setupStatus() {
    setStyle(0, 1, 2, 0x44d0e8, 0);
    extra = TEXT_USE;
    keyMasks = new int[3];
    addBackButton();
  }

  /**
   * Builds a grid of Game.itemDefs[3] with 6 columns, a description box that is the grid's sub,
   * and a type 33 confirm dialog. Children are reached by index: 0 is the grid, 1 the box and 2
   * the dialog.
   */
  private void setupQuantityPanel() {
    setStyle(0, 1, 2, 0x44d0e8, 0);
    setKeyMasks(4112, 1032, 264224, true, 19);
    itemCount = 2;
    Widget widget;
    widget = Widget.acquire();
    widget.initWidget(58, 180, 102, 40, 30, true);
    widget.visibleRows = 4;
    widget.columns = 6;
    widget.current = Game.itemDefs[3].next;
    widget.top = widget.current;
    // A null first node gives 0 entries instead of calling count.
    widget.itemCount = widget.current == null ? 0 : widget.current.count();
    addChildWidget(widget);
    widget = Widget.acquire();
    widget.initWidget(14, 172, 217, 290, 45, true);
    widget.ids[2] = 0;
    addChildWidget(widget);
    widget = Widget.acquire();
    widget.initWidget(33, 220, 120, 200, 120, false);
    addChildWidget(widget);
    widget = Widget.acquire();
    widget.initWidget(56, 250, Constants.LABEL_Y, 140, Constants.LABEL_HEIGHT, false);
    addChildWidget(widget);
    children[0].addSubWidget(children[1]);
    addBackButton();
    Widget widget1;
    for (int i = 0; i < itemCount; i++) {
      widget1 = Widget.acquire();
      // Two tabs, 60 wide, starting 25 pixels past the left edge.
      widget1.setActionSlot(bounds[0] + 25 + i * 60, bounds[1] + 10, 60, 30, 2, i);
      addHitChild(widget1);
    }

    // The grid and the dialog each get a back zone, since each takes input while it is the active
    // child.
    children[0].addBackButton();
    children[2].addBackButton();
  }

  private void setupSlots() {
    setStyle(-1, -1, -1, -1, 0);
    setKeyMasks(4112, 1032, 264224, false, 25);
    itemCount = Game.partyCount;
    Game.selections[slotIndex] = 0;
    for (int i = 0; i < itemCount; i++) {
      Widget widget = Widget.acquire();
      // One tab per party member, placed 30 pixels above the top edge.
      widget.setActionSlot(bounds[0] + i * 70, bounds[1] - 30, 70, 30, 2, i);
      addHitChild(widget);
    }

    addBackButton();
  }

  private void setupPlayerPanel() {
    setStyle(0, 1, 2, 0x44d0e8, 0);
    setKeyMasks(0x4004, 0x102, 264224, false, 11);
    visibleRows = 3;
    // Lists the first party member's items in three rows; current and top start on the node after
    // that member's item list head.
    current = Game.partyUnits[Game.partyOrder[0]].items.next;
    top = current;
    itemCount = current == null ? 0 : current.count();
    if (current != null) {
      setLineCount(
          Game.measureText(Game.getText(current.id + TEXT_ITEM), 160, 0)
      );
    }
    Widget widget = Widget.acquire();
    widget.initWidget(24, 152, 100, 0, 0, true);
    addChildWidget(widget);
    Widget frame = Widget.acquire();
    frame.initWidget(25, 140, 40, 360, 240, false);
    addChildWidget(frame);
    Widget info = Widget.acquire();
    info.initWidget(14, 146, 205, 348, 55, false);
    // Shown even though initWidget created it hidden.
    info.visible = true;
    info.ids[0] = 1;
    info.ids[2] = 1;
    if (current != null) {
      info.ids[1] = current.id;
      info.setLineCount(
          Game.measureText(
              Game.getText(current.id + TEXT_ITEM_INFO),
              info.bounds[2] - 20, 1
          )
      );
    } else {
      info.ids[1] = -1;
    }
    addChildWidget(info);
    addSubWidget(widget);
    addSubWidget(info);
    Widget label = Widget.acquire();
    label.initWidget(56, 250, Constants.LABEL_Y, 140, Constants.LABEL_HEIGHT, false);
    addChildWidget(label);
    addBackButton();
    Widget widget1;
    for (int i = 0; i < visibleRows; i++) {
      widget1 = Widget.acquire();
      // Rows 30 pixels apart, starting 68 pixels right of and 68 pixels below the corner.
      widget1.setActionSlot(bounds[0] + 68, bounds[1] + 73 + i * 30 - 5, 160, 30, 2, i);
      addHitChild(widget1);
    }

  }

  private void setupInfoPanel() {
    setStyle(0, 1, 2, 0x44d0e8, 0);
    setKeyMasks(0, 0, 264224, false, 32);
    ensureSlots(18);
    Widget widget;
    widget = Widget.acquire();
    widget.initWidget(56, 250, Constants.LABEL_Y, 140, Constants.LABEL_HEIGHT, false);
    addChildWidget(widget);
    addBackButton();
  }

  private void setupMessage() {
    setStyle(9, 10, 11, 0x226688, 0);
    ensureSlots(8);
  }

  private void setupBattleInfo() {
    setStyle(9, 10, 11, 0x226688, 0);
    ensureSlots(8);
  }

  private void setupPartyList() {
    // The loop below adds Game.partyCount children plus one label, so partyCount must stay at most
    // 7 to fit the 8 child slots.
    itemCount = Game.partyCount;
    setStyle(0, 1, 2, 0x44d0e8, 0);
    setKeyMasks(0x4004, 0x102, 264224, true, 3);
    ensureSlots(8);
    for (int i = 0; i < Game.partyCount; i++) {
      Widget widget = Widget.acquire();
      widget.initWidget(15, 170, i * 52 + 65, 300, 50, true);
      widget.addId(Game.partyOrder[i]);
      addChildWidget(widget);
    }

    Widget label = Widget.acquire();
    label.initWidget(56, 250, Constants.LABEL_Y, 140, Constants.LABEL_HEIGHT, false);
    addChildWidget(label);
    Widget hitZone;
    for (int j = 0; j < itemCount; j++) {
      hitZone = Widget.acquire();
      hitZone.setActionSlot(170, j * 52 + 65, 300, 50, 3, j);
      addHitChild(hitZone);
    }

    addBackButton();
  }

  private void setupPartyRow() {
    setStyle(-1, -1, -1, 0x44d0e8, 0);
    ensureSlots(8);
  }

  private void setupPlainPanel() {
    setStyle(6, 7, 8, 0x226688, 0);
  }

  /**
   * Builds a portrait panel child (type 16, slot 4) with short list, compact message box and
   * detail panel children, plus a description box. The portrait panel and the box are subs.
   */
  private void setupBattleMenu() {
    itemCount = Constants.SLOT_TYPES.length;
    setStyle(0, 1, 2, 0x44d0e8, 0);
    setKeyMasks(0x4004, 0x102, 264224, true, 5);
    Widget widget = Widget.acquire();
    widget.initWidget(16, 140, 40, 360, 89, true);
    addChildWidget(widget);
    Widget other;
    other = Widget.acquire();
    other.initWidget(20, bounds[0] + 125, bounds[1], 110, 100, false);
    addChildWidget(other);
    other = Widget.acquire();
    other.initWidget(17, 140, 40, 360, 240, false);
    addChildWidget(other);
    other = Widget.acquire();
    other.initWidget(18, 140, 40, 360, 240, false);
    addChildWidget(other);
    Widget info = Widget.acquire();
    info.initWidget(14, bounds[0] + 6, bounds[1] + 185, 348, 35, true);
    // ids[2] becomes 0 when the equipment entry for the selected unit and slot is negative, and 1
    // otherwise.
    info.ids[2] = Game.partyUnits[
            Game.partyOrder[Game.selections[widget.slotIndex]]
        ].equipment[Game.selections[slotIndex]] < 0 ? 0 : 1;
    info.ids[0] = 2;
    info.ids[1] = Game.partyUnits[Game.partyOrder[0]].equipment[0];
    // The portrait's slot was zeroed by its own setup above, so unit is 0 here. slot is whatever
    // this widget's slot 5 holds before setScreenType zeroes it on return.
    int unit = Game.selections[widget.slotIndex];
    int slot = Game.selections[slotIndex];
    info.setLineCount(
        Game.measureText(
            Game.getText(Game.partyUnits[Game.partyOrder[unit]].equipment[slot] + TEXT_EQUIP_INFO),
            info.bounds[2] - 20, 1
        )
    );
    addChildWidget(info);
    other = Widget.acquire();
    other.initWidget(56, 250, Constants.LABEL_Y, 140, Constants.LABEL_HEIGHT, false);
    addChildWidget(other);
    addSubWidget(widget);
    addSubWidget(info);
    Widget widget1;
    for (int j = 0; j < itemCount; j++) {
      widget1 = Widget.acquire();
      // Zones are 40 by 30 and centred on Constants.SLOT_X and SLOT_Y, relative to the portrait
      // panel.
      widget1.setActionSlot(
          widget.bounds[0] + Constants.SLOT_X[j] - 20,
          widget.bounds[1] + Constants.SLOT_Y[j] - 15, 40, 30, 2, j
      );
      addHitChild(widget1);
    }

    addBackButton();
  }

  private void setupPortraitPanel() {
    setStyle(-1, -1, -1, -1, 0);
    setKeyMasks(4112, 1032, 264224, true, 4);
    itemCount = Game.partyCount;
    ensureSlots(8);
    // ids starts with a single -1 entry. The prev and next zones sit at the left and right, 35
    // pixels below the top edge.
    addId(-1);
    Widget prevZone = Widget.acquire();
    Widget nextZone = Widget.acquire();
    prevZone.setActionSlot(bounds[0] + 15, bounds[1] + 35, 45, 30, 5, 0);
    nextZone.setActionSlot(bounds[0] + 300, bounds[1] + 35, 45, 30, 6, 0);
    addHitChild(prevZone);
    addHitChild(nextZone);
  }

  /**
   * Compact variant: the grid and the description box are both subs of this widget, and the grid's
   * overlay is a type 19 bar frame.
   */
  private void setupMessageBoxCompact() {
    setStyle(0, 1, 2, 0x44d0e8, 0);
    itemCount = 5;
    ensureSlots(8);
    Widget widget = Widget.acquire();
    widget.initWidget(14, 146, 189, 348, 70, true);
    widget.ids[2] = 1;
    widget.ids[0] = 2;
    addChildWidget(widget);
    Widget grid = Widget.acquire();
    grid.initWidget(58, 255, 79, 40, 30, true);
    grid.columns = 4;
    grid.visibleRows = 4;
    addChildWidget(grid);
    addSubWidget(widget);
    addSubWidget(grid);
    grid.overlay = Widget.acquire();
    grid.overlay.initWidget(19, 0, 0, 95, 126, false);
    grid.addBackButton();
    Widget widget1;
    for (int i = 0; i < widget.itemCount; i++) {
      widget1 = Widget.acquire();
      widget1.setActionSlot(bounds[0], i * 35 + (bounds[1] + 15), bounds[2], 35, 2, i);
      widget.addHitChild(widget1);
    }

  }

  /**
   * Clears the per-use fields a pooled widget still carries, then runs the setup for screenType.
   * Values with no case, such as 0, 50 and the hit-zone type 64, keep only the cleared state.
   * Setups read bounds and visible, so initWidget sets those first.
   */
  final void setScreenType(int screenType) {
    type = screenType;
    itemCount = 0;
    actionCode = 0;
    activeChildIndex = -1;
    selectedIndex = -1;
    needsReset = false;
    scrollOffset = 0;
    timer = -1;
    idleTicks = 0;
    spacing = 0;
    extra = 0;
    toggled = false;
    switch (screenType) {
      case 1:
        setupUnitInfo();
        break;
      case 2:
        setupItemList();
        break;
      case 3:
        setupSelectionPanel();
        break;
      case 4:
        setupQueueList();
        break;
      case 5:
        setupPartyList();
        break;
      case 6:
        setupBattleMenu();
        break;
      case 7:
        setupSkillMenu();
        break;
      case 8:
        setupResultPanel();
        break;
      case 9:
        setupMessageBox();
        break;
      case 10:
        setupPlayerPanel();
        break;
      case 11:
        setupShop();
        break;
      case 12:
      case 13:
        setupUnitPanel();
        break;
      case 14:
        setupMessage();
        break;
      case 15:
        setupPartyRow();
        break;
      case 16:
        setupPortraitPanel();
        break;
      case 17:
        setupMessageBoxCompact();
        break;
      case 18:
        setupDetailPanel();
        break;
      case 19:
        setupBars();
        break;
      case 20:
        setupShortList();
        break;
      case 21:
        setupRecipeDetail();
        break;
      case 22:
        setupRecipeList();
        break;
      case 23:
        setupUpgradeInfo();
        break;
      case 24:
        setupSlots();
        break;
      case 25:
        setupInfoPanel();
        break;
      case 26:
        setupCollectList();
        break;
      case 27:
        setupPaymentStatus();
        break;
      case 28:
        setupSmallPanel();
        break;
      case 29:
        setupInfoFrame();
        break;
      case 30:
        setupEntries();
        break;
      case 31:
        setupList();
        break;
      case 32:
        setupQuantityPanel();
        break;
      case 33:
        setupConfirmDialog();
        break;
      case 34:
        setupCommandRing();
        break;
      case 35:
        setupMenu();
        break;
      case 36:
        setupBattleInfo();
        break;
      case 37:
        setupBattleView();
        break;
      case 38:
        setupCardFrame();
        break;
      case 39:
        setupScrollText();
        break;
      case 40:
        setupCraftPanel();
        break;
      case 41:
        setupUnitSlots();
        break;
      case 42:
        setStyle(0, 1, 2, 0x44d0e8, 0);
        setBounds(140, 103, 360, 155);
        break;
      case 43:
        setupCreditsIcons();
        break;
      case 45:
        setStyle(9, 10, 11, 0x226688, 0);
        break;
      case 46:
        setupHud();
        break;
      case 47:
        setupPanel();
        break;
      case 48:
        setupUnitMenu();
        break;
      case 49:
        setupStatus();
        break;
      case 51:
        setupBlankPanel();
        break;
      case 54:
        setupNoFrame();
        break;
      case 55:
        setupYesNoBox();
        break;
      case 56:
        setupLabel();
        break;
      case 57:
        setupTimedFrame();
        break;
      case 58:
        setupBoard();
        break;
      case 59:
        setStyle(-1, -1, -1, -1, 0);
        break;
      case 60:
        setupPlainPanel();
        break;
      case 61:
        setupSynthesisProgress();
        break;
      case 62:
        setupConfirmPrompt();
        break;
      case 63:
        setupInventory();
        break;
    }
    // This runs for every widget set up, hit zones included. It zeroes the Game.selections entry
    // of whatever slotIndex the widget holds at this point, so setup methods that call setKeyMasks
    // move slotIndex first.
    Game.selections[slotIndex] = 0;
  }

  /**
   * Adds a label child and sets Game.payStage back to 0.
   */
  private void setupPaymentStatus() {
    Widget widget = Widget.acquire();
    setStyle(0, 1, 2, 0x44d0e8, 0);
    widget.initWidget(56, 250, Constants.LABEL_Y, 140, Constants.LABEL_HEIGHT, false);
    addChildWidget(widget);
    Game.payStage = 0;
  }

  private void setupCollectList() {
    setStyle(0, 1, 2, 0x44d0e8, 0);
    visible = true;
    setKeyMasks(0x4004, 0x102, 264224, false, 28);
    extra = -1;
    // extra is set to -1 first, so Game.getValue receives 7 and -1.
    itemCount = Game.getValue(7, extra);
    current = Game.actionQueue.next;
    top = current;
    Widget widget;
    widget = Widget.acquire();
    // Typed directly, with no setup and no bounds, so it has no frame.
    widget.type = 0;
    addChildWidget(widget);
    widget = Widget.acquire();
    widget.initWidget(56, 250, Constants.LABEL_Y, 140, Constants.LABEL_HEIGHT, false);
    addChildWidget(widget);
    addBackButton();
    Widget widget1;
    for (int i = 0; i < itemCount; i++) {
      widget1 = Widget.acquire();
      // Rows are 50 pixels apart but only LINE_HEIGHT tall.
      widget1.setActionSlot(
          bounds[0], i * 50 + (bounds[1] + 20),
          bounds[2], Constants.LINE_HEIGHT, 3, i
      );
      addHitChild(widget1);
    }

  }

  /**
   * Returns this widget and everything it owns to the pool, depth first: children, then the
   * overlay, then the hit zones. Subs are only forgotten. The owner's slot that points here is not
   * cleared by this method, so the caller must drop that reference.
   */
  final void release() {
    for (int i = 0; i < childCount; i++) {
      children[i].release();
      // Slots are nulled here; childCount is zeroed later by reset.
      children[i] = null;
    }

    if (overlay != null) {
      overlay.release();
      overlay = null;
    }
    reset();
    clearHitChildren();
    poolTop++;
    pool[poolTop] = this;
  }

  /**
   * Reuses an existing array, so a widget keeps one bounds array until reset nulls it.
   */
  final void setBounds(int x, int y, int width, int height) {
    if (bounds == null) {
      bounds = new int[4];
    }
    bounds[0] = x;
    bounds[1] = y;
    bounds[2] = width;
    bounds[3] = height;
  }

  final void initWidget(int screenType, int x, int y, int width, int height, boolean shown) {
    setBounds(x, y, width, height);
    visible = shown;
    setScreenType(screenType);
  }

  /**
   * parentIndex records the slot so the child's show can make it the parent's active child.
   */
  final void addChildWidget(Widget widget) {
    widget.parent = this;
    children[childCount] = widget;
    children[childCount].parentIndex = childCount;
    childCount++;
  }

  /**
   * The frame and type content are drawn only when this widget is visible, but the overlay and the
   * visible children are painted either way. Types without a case draw just the frame. Hit zones
   * are never painted here.
   */
  final void paint(Graphics graphics) {
    if (visible) {
      drawFrame(graphics);
      switch (type) {
        case 1:
          Game.drawUnitInfo(graphics, this);
          break;
        case 2:
          Game.drawItemList(graphics, this);
          break;
        case 3:
          Game.drawSelectionPanel(graphics, this);
          break;
        case 4:
          Game.drawButtonFrame(graphics, this);
          break;
        case 5:
          Game.drawPartyList(graphics, this);
          break;
        case 6:
          Game.drawBattleMenu(graphics, this);
          break;
        case 7:
          Game.drawSkillMenu(graphics, this);
          break;
        case 8:
          Game.drawResultPanel(graphics, this);
          break;
        case 9:
          Game.drawMessageBox(graphics, this);
          break;
        case 10:
          Game.paintPlayerPanel(graphics, this);
          break;
        case 11:
          Game.drawShop(graphics, this);
          break;
        case 12:
        case 13:
          Game.drawUnitPanel(graphics, this);
          break;
        case 14:
          Game.drawMessage(graphics, this);
          break;
        case 15:
          Game.drawPartyRow(graphics, this);
          break;
        case 16:
          Game.drawPortraitPanel(graphics, this);
          break;
        case 17:
          Game.drawMessageBox(graphics, this);
          break;
        case 18:
          Game.paintDetailPanel(graphics, this);
          break;
        case 19:
          Game.paintBars(graphics, this);
          break;
        case 20:
          Game.paintItemList(graphics, this);
          break;
        case 21:
          Game.drawRecipeDetail(graphics, this);
          break;
        case 22:
          Game.drawRecipeList(graphics, this);
          break;
        case 23:
          Game.drawUpgradeInfo(graphics, this);
          break;
        case 24:
          Game.paintSlots(graphics, this);
          break;
        case 25:
          Game.paintInfoPanel(graphics, this);
          break;
        case 26:
          Game.drawCollectList(graphics, this);
          break;
        case 27:
          Game.drawPaymentStatus(graphics, this);
          break;
        case 28:
          Game.drawSmallPanel(graphics, this);
          break;
        case 29:
          Game.drawInfoPanel(graphics, this);
          break;
        case 30:
          Game.drawEntries(graphics, this);
          break;
        case 31:
          Game.drawList(graphics, this);
          break;
        case 32:
          Game.drawQuantityPanel(graphics, this);
          break;
        case 33:
          Game.drawConfirmDialog(graphics, this);
          break;
        case 34:
          Game.drawCommandRing(graphics, this);
          break;
        case 36:
          Game.drawBattleInfo(graphics, this);
          break;
        case 37:
          Game.drawBattleView(graphics, this);
          break;
        case 38:
          Game.drawCardFrame(graphics, this);
          break;
        case 39:
          Game.drawScrollText(graphics, this);
          break;
        case 40:
          Game.drawCraftPanel(graphics, this);
          break;
        case 41:
          Game.drawUnitSlots(graphics, this);
          break;
        case 42:
          Game.drawSlotFrame(graphics, this);
          break;
        case 43:
          Game.drawCreditsIcons(graphics, this);
          break;
        case 45:
          Game.drawPanelStats(graphics, this);
          break;
        case 46:
          Game.drawHud(graphics, this);
          break;
        case 47:
          Game.drawPanel(graphics, this);
          break;
        case 48:
          Game.drawUnitMenu(graphics, this);
          break;
        case 49:
          Game.drawStatus(graphics, this);
          break;
        case 50:
          Game.drawFullScreen(graphics);
          break;
        case 55:
          Game.drawYesNoBox(graphics, this);
          break;
        case 56:
          Game.drawLabel(graphics, this);
          break;
        case 57:
          Game.drawFrame(graphics, this);
          break;
        case 58:
          Game.drawBoard(graphics, this);
          break;
        case 59:
          Game.drawCommandButtons(graphics, this);
          break;
        case 61:
          Game.drawSynthesisProgress(graphics, this);
          break;
        case 62:
          Game.drawConfirmPrompt(graphics, this);
          break;
        case 63:
          Game.drawInventory(graphics, this);
          break;
      }
    }
    if (overlay != null && overlay.visible) {
      overlay.paint(graphics);
    }
    for (int i = 0; i < childCount; i++) {
      if (children[i].visible) {
        children[i].paint(graphics);
      }
    }

  }

  /**
   * Draws a tiled frame inside a clip of the bounds. Inner area example: bounds 140, 40, 360, 240
   * with side tiles 6 wide and top tiles 4 high give an inner rectangle at 146, 44, sized 348 by
   * 232.
   */
  private void drawFrame(Graphics graphics) {
    if (bounds == null || bounds[2] <= 0 || bounds[3] <= 0) {
      return;
    }
    int cornerTile = args[0];
    int topTile = args[1];
    int sideTile = args[2];
    int color = args[3];
    int topHeight = 0;
    int sideWidth = 0;
    int cornerWidth;
    int cornerHeight;
    if (cornerTile >= 0) {
      cornerWidth = tileSet.tileWidth(cornerTile);
      cornerHeight = tileSet.tileHeight(cornerTile);
    } else {
      cornerHeight = 0;
      cornerWidth = 0;
    }
    if (topTile >= 0) {
      topHeight = tileSet.tileHeight(topTile);
    }
    if (sideTile >= 0) {
      sideWidth = tileSet.tileWidth(sideTile);
    }
    int innerX = bounds[0] + sideWidth;
    int innerY = bounds[1] + topHeight;
    int innerWidth = bounds[2] - (sideWidth << 1);
    int innerHeight = bounds[3] - (topHeight << 1);
    graphics.setClip(bounds[0], bounds[1], bounds[2], bounds[3]);
    if (color >= 0) {
      if (args[4] == 1) {
        graphics.drawImage(background, innerX, innerY, 0);
      } else {
        graphics.setColor(color);
        graphics.fillRect(innerX, innerY, innerWidth, innerHeight);
      }
    }
    if (topTile >= 0) {
      int x = bounds[0] + cornerWidth;
      int y = bounds[1];
      int tileWidth = tileSet.tileWidth(topTile);
      // Repeats the top tile across the span between the corners, then places one last tile flush
      // against the right corner. Width 100, corner 10 and tile 16 put tiles at offsets 10, 26,
      // 42, 58 and then 74, which ends at 90.
      while (x < bounds[0] + bounds[2] - tileWidth - cornerWidth) {
        tileSet.drawTile(graphics, topTile, x, y, 0);
        tileSet.drawTile(graphics, topTile, x, innerY + innerHeight, 1);
        x += tileWidth;
      }
      if (bounds[2] > cornerWidth << 1) {
        tileSet.drawTile(graphics, topTile, (bounds[2] + bounds[0]) - tileWidth - cornerWidth, y,
            0);
        tileSet.drawTile(graphics, topTile, (bounds[2] + bounds[0]) - tileWidth - cornerWidth,
            innerY + innerHeight, 1);
      }
    }
    if (sideTile >= 0) {
      int x = bounds[0];
      int y = bounds[1] + cornerHeight;
      int tileHeight = tileSet.tileHeight(sideTile);
      // Same scheme down the sides, with the last tile ending at the bottom corner.
      while (y < bounds[1] + bounds[3] - tileHeight - cornerHeight) {
        tileSet.drawTile(graphics, sideTile, x, y, 0);
        tileSet.drawTile(graphics, sideTile, innerX + innerWidth, y, 2);
        y += tileHeight;
      }
      if (bounds[3] > cornerHeight << 1) {
        tileSet.drawTile(graphics, sideTile, x, (bounds[1] + bounds[3]) - tileHeight - cornerHeight, 0);
        tileSet.drawTile(graphics, sideTile, innerX + innerWidth,
            (bounds[1] + bounds[3]) - tileHeight - cornerHeight, 2);
      }
    }
    // Corners are drawn last, so they cover the ends of the edge runs.
    if (cornerTile >= 0) {
      tileSet.drawTile(graphics, cornerTile, bounds[0], bounds[1], 0);
      tileSet.drawTile(graphics, cornerTile, (bounds[0] + bounds[2]) - cornerWidth, bounds[1], 2);
      tileSet.drawTile(graphics, cornerTile, bounds[0], (bounds[1] + bounds[3]) - cornerHeight, 1);
      tileSet.drawTile(graphics, cornerTile, (bounds[0] + bounds[2]) - cornerWidth,
          (bounds[1] + bounds[3]) - cornerHeight, 3);
    }
  }

  /**
   * The bounds are strict: a point on the box edge misses, and a box with zero or negative size
   * never matches.
   */
  private static boolean isInside(int x, int y, int width, int height) {
    return width > 0 && height > 0
        && mouseX > x
        && mouseX < x + width
        && mouseY > y
        && mouseY < y + height;
  }

  /**
   * Runs the first hit zone under the pointer. A zone's row maps to entry scrollOffset +
   * zone.itemCount, so row 2 with scrollOffset 3 targets entry 5. Code 0 selects; 1 confirms the
   * current selection; 2 selects, then confirms on a second press; 3 selects and confirms; 4
   * closes; 5 and 6 step back or forward; 7 and 8 scroll; 9 and 10 step and scroll together.
   */
  private void handleClick() {
    for (int i = 0; i < hitCount; i++) {
      Widget widget = hitChildren[i];
      if (!isInside(widget.bounds[0], widget.bounds[1], widget.bounds[2],
          widget.bounds[3])) {
        continue;
      }
      // Cleared only when a zone is hit; otherwise the previous value stays for updateLogic to
      // copy.
      Game.confirmedEntry = -1;
      int selection = Game.selections[slotIndex];
      int target = scrollOffset + widget.itemCount;
      switch (widget.actionCode) {
        case 0:
          moveSelection(selection, target);
          break;
        case 1:
          Game.confirmedEntry = selection;
          break;
        case 2:
          if (selection == target) {
            Game.confirmedEntry = target;
          } else {
            moveSelection(selection, target);
          }
          break;
        case 3:
          moveSelection(selection, target);
          Game.confirmedEntry = target;
          break;
        case 4:
          // Marks a close request, which updateLogic sees right after handleClick returns.
          actionCode = -1;
          break;
        case 5:
          moveSelection(selection, selection - 1);
          break;
        case 6:
          moveSelection(selection, selection + 1);
          break;
        case 7:
          if (scrollOffset > 0) {
            scrollOffset--;
            if (top != null) {
              top = top.prev;
            }
          }
          break;
        case 8:
          // Scrolling stops once the last row is visible: 10 entries with 4 rows allow offsets 0
          // to 6.
          if (scrollOffset < itemCount - visibleRows) {
            scrollOffset++;
            if (top != null) {
              top = top.next;
            }
          }
          break;
        case 9:
          moveSelection(selection, selection - 1);
          if (scrollOffset > 0) {
            scrollOffset--;
            if (top != null) {
              top = top.prev;
            }
          }
          break;
        case 10:
          moveSelection(selection, selection + 1);
          if (scrollOffset < itemCount - visibleRows) {
            scrollOffset++;
            if (top != null) {
              top = top.next;
            }
          }
          break;
      }
      // Clearing the pointer keeps other widgets from acting on the same press this tick.
      setPointer(-1, -1);
      // only the first hit zone under the pointer reacts
      break;
    }

  }

  private void addButton(int x, int y, int width, int height, int actionCode, int itemCount) {
    Widget widget = Widget.acquire();
    widget.setActionSlot(x, y, width, height, actionCode, itemCount);
    addHitChild(widget);
  }

  /**
   * Back zone at 500, 230, 80 by 40, with code 4, which makes updateLogic close the widget.
   */
  private void addBackButton() {
    addButton(500, 230, 80, 40, 4, 0);
  }

  private void addHitChild(Widget widget) {
    hitChildren[hitCount] = widget;
    // For a hit zone, parentIndex is its index within hitChildren.
    widget.parentIndex = hitCount;
    hitCount++;
  }

  /**
   * With wrapAround, stepping past either end jumps to the other end, reports 6 and returns before
   * current is walked. Otherwise the target is clamped: itemCount 5 and target 7 give 4, and
   * itemCount 0 gives 0. Example: from 2 to 5 reports 5 and walks current forward 3 nodes. Null
   * links stop the walk at the ends of the list, which may hold fewer entries than itemCount.
   */
  private void moveSelection(int from, int to) {
    if (wrapAround) {
      if (to < 0) {
        to = itemCount - 1;
        actionCode = 6;
        Game.selections[slotIndex] = to;
        return;
      }
      if (to >= itemCount) {
        actionCode = 6;
        Game.selections[slotIndex] = 0;
        return;
      }
    } else {
      to = Math.max(0, Math.min(to, itemCount - 1));
    }
    int delta = to - from;
    Game.selections[slotIndex] = to;
    if (delta > 0) {
      actionCode = 5;
      if (current != null) {
        for (int step = 0; step < delta; step++) {
          if (current.next != null) {
            current = current.next;
          }
        }
      }
    } else if (delta < 0) {
      actionCode = 4;
      int steps = Math.abs(delta);
      if (current != null) {
        for (int step = 0; step < steps; step++) {
          if (current.prev != null) {
            current = current.prev;
          }
        }
      }
    }
  }

  /**
   * Creates the 128 widgets once. Later calls do nothing, so widgets already handed out stay
   * valid.
   */
  static void initPool() {
    if (pool == null) {
      pool = new Widget[128];
      poolTop = 127;
      for (int i = 0; i < 128; i++) {
        pool[i] = new Widget();
      }
    }
  }

  /**
   * Reads input for one tick and decides whether to close. selection is read before any input so
   * that scripted moves can be compared with it. In mode 0, keys and then the pointer move the
   * selection, and a back zone or KEY_BACK closes. In modes 1 and 2, scripted input runs unless
   * toggled is set or a pause is running.
   */
  private void updateLogic() {
    int selection = Game.selections[slotIndex];
    // Cleared each tick, so handlers see only this tick's outcome.
    actionCode = 0;
    boolean flag = false;
    if (keyMasks != null) {
      switch (inputMode) {
        case 0:
          Game.stepCounter(
              slotIndex, itemCount, keyMasks[0], keyMasks[1], keyMasks[2], wrapAround
          );
          handleClick();
          // Non-short-circuit OR: Game.hasExactFlag is called even when a back zone has already
          // fired.
          flag = actionCode == -1 | Game.hasExactFlag(KEY_BACK);
          break;

        case 1:
        case 2:
          if (toggled) {
            flag = false;
          } else if (waitTicks > 0) {
            waitTicks--;
            // Returning here skips the close check and leaves selectedIndex unchanged for this
            // tick.
            return;
          } else {
            // The route's next target is compared with the selection from before this tick: a
            // higher target gives 5 and a lower one gives 4. Game.soundMuted is checked first and
            // reports 6.
            int target = Game.advanceRoute(this);
            flag = exitRequested;
            if (Game.soundMuted) {
              actionCode = 6;
              resetTimers();
            } else if (target > selection) {
              actionCode = 5;
              resetTimers();
            } else if (target < selection) {
              actionCode = 4;
              resetTimers();
            }
          }
          break;

        case 4:
          flag = false;
          break;

        case 3:
        default:
          flag = false;
          break;
      }
    } else {
      flag = false;
    }
    // A zero timer closes the widget even when input is off. When Game.bannerSizes[0] is
    // non-negative, the whole game resets instead.
    if (flag || timer == 0) {
      if (Game.bannerSizes[0] >= 0) {
        Game.reset();
      } else {
        actionCode = -1;
        resetTimers();
      }
    } else {
      // Copied only when the widget is not closing.
      selectedIndex = Game.confirmedEntry;
    }
  }

  /**
   * Restarts the blink on this widget and down its overlay chain.
   */
  private void resetTimers() {
    idleTicks = 0;
    blinkTicks = 0;
    if (overlay != null) {
      overlay.resetTimers();
    }
  }

  /**
   * Called on the overlay on each update: it stays hidden while blinkTicks counts from 0 to 10 and
   * is visible from the 12th call on.
   */
  private void blink() {
    if (blinkTicks <= 10) {
      blinkTicks++;
      visible = false;
    } else {
      visible = true;
    }
  }

  /**
   * Handles grid input: the pointer first, then a direction from Game.findDirectionFromAnchorY for
   * one-row steps. Cells are centred on grid points, so the cell at column c and row r starts at x
   * + c*w - w/2 and y + r*h - h/2. Example: a grid at 255, 79 with 40 by 30 cells puts the pointer
   * at 300, 100 in row 1 (94 to 124) and column 1 (275 to 315).
   */
  private void handleGridInput() {
    Game.keyFlags = 0;
    int selection = Game.selections[slotIndex];
    int x = bounds[0];
    int y = bounds[1];
    int cellWidth = bounds[2];
    int cellHeight = bounds[3];
    int cols = columns;
    int rows = visibleRows;
    int offset = scrollOffset;
    int direction = Game.findDirectionFromAnchorY(y + (cellHeight * rows >> 1), x + cellWidth * cols,
        y - (cellHeight >> 1), 45, cellHeight * rows);
    for (int row = 0; row < rows; row++) {
      if (!isInside(x - (cellWidth >> 1), y + row * cellHeight - (cellHeight >> 1),
          cellWidth * cols, cellHeight)) {
        continue;
      }
      for (int col = 0; col < cols; col++) {
        if (!isInside(col * cellWidth + x - (cellWidth >> 1), y + row * cellHeight - (cellHeight >> 1),
            cellWidth, cellHeight)) {
          continue;
        }
        // Row-major index: column 2 of row 1, with offset 0 and 4 columns, is entry 6.
        int cell = col + (offset + row) * cols;
        if (selection == cell) {
          selectedIndex = selection;
        } else {
          moveSelection(selection, cell);
        }
        break;
      }

      break;
    }

    // A move, close or confirm this tick refreshes the pointer state instead of applying the
    // direction.
    if (actionCode == 5 || actionCode == 4 || actionCode == -1 || selectedIndex >= 0) {
      refreshHover();
    } else if (direction == 2) {
      // Moves down one row, or to the last entry when less than a row remains: itemCount 10,
      // selection 8 and columns 4 give a step of 1, to entry 9.
      if ((itemCount - selection) - 1 > 0 && itemCount > columns) {
        int step = itemCount - selection - 1 >= columns ? columns : itemCount - selection - 1;
        Game.selections[slotIndex] += step;
        if (current != null) {
          for (int i = 0; i < step; i++) {
            if (current.next != null) {
              current = current.next;
            }
          }

        }
        // Uses the row from before the move, so the view scrolls when the old row was the last
        // visible one.
        if (selection / columns - scrollOffset >= visibleRows - 1) {
          scrollOffset++;
          if (top != null) {
            for (int i = 0; i < columns; i++) {
              if (top.next != null) {
                top = top.next;
              }
            }

          }
        }
        actionCode = 5;
        resetTimers();
        refreshHover();
      }
    } else if (direction == 0 && selection >= columns) {
      Game.selections[slotIndex] -= columns;
      if (current != null) {
        for (int i = 0; i < columns; i++) {
          if (current.prev != null) {
            current = current.prev;
          }
        }

      }
      if (selection / columns <= scrollOffset) {
        scrollOffset--;
        if (top != null) {
          for (int i = 0; i < columns; i++) {
            if (top.prev != null) {
              top = top.prev;
            }
          }

        }
      }
      actionCode = 4;
      resetTimers();
      refreshHover();
    }
  }

  /**
   * Steps the shared tileSet on each update until it is done, then closes and hides this widget.
   */
  private void handleRestart() {
    if (!tileSet.done) {
      tileSet.step();
    } else {
      actionCode = -1;
      dismiss();
    }
  }

  private void setupConfirmDialog() {
    setStyle(6, 7, 8, 0x226688, 0);
    // The next and previous masks are swapped compared with the other lists here, which use 0x4004
    // for next and 0x102 for previous.
    setKeyMasks(258, 16388, 264224, false, 26);
    Widget confirmZone;
    confirmZone = Widget.acquire();
    Widget closeZone = Widget.acquire();
    Widget nextZone = Widget.acquire();
    Widget prevZone = Widget.acquire();
    // Below the header, the left half confirms and the right half closes. The next and previous
    // zones are stacked near the top, with next above previous.
    confirmZone.setActionSlot(bounds[0], bounds[1] + Constants.HEADER_HEIGHT, bounds[2] >> 1,
        bounds[3] - Constants.HEADER_HEIGHT, 1, 0);
    closeZone.setActionSlot(bounds[0] + (bounds[2] >> 1), bounds[1] + Constants.HEADER_HEIGHT, bounds[2] >> 1,
        bounds[3] - Constants.HEADER_HEIGHT, 4, 0);
    nextZone.setActionSlot(bounds[0] + 150 - 30, bounds[1] + 10 - 10, 80, 35, 6, 0);
    prevZone.setActionSlot(bounds[0] + 150 - 30, bounds[1] + 45 - 10, 80, 35, 5, 0);
    addHitChild(confirmZone);
    addHitChild(closeZone);
    addHitChild(nextZone);
    addHitChild(prevZone);
  }

  /**
   * Drops pointer and touch state and hands input back to the parent by clearing its active child;
   * for a root with needsReset, it calls Game.releaseSession instead. Outside input mode 0, the
   * subs are cleared too, so they stop updating.
   */
  final void refreshHover() {
    Game.touchX = -1;
    Game.touchY = -1;
    Game.resetFlags();
    setPointer(Game.touchX, Game.touchY);
    if (parent != null) {
      parent.activeChildIndex = -1;
    } else if (needsReset) {
      Game.releaseSession();
    }
    if (subCount > 0 && inputMode != 0) {
      clearSubs();
    }
  }

  final void clearHitChildren() {
    for (int i = 0; i < hitCount; i++) {
      if (hitChildren != null && hitChildren[i] != null) {
        hitChildren[i].release();
        hitChildren[i] = null;
      }
    }

    hitCount = 0;
  }

  /**
   * Calls show with duration -1, which makes the widget visible and active with no timeout.
   */
  final void hide() {
    show(-1);
  }

  final void clearChildren() {
    for (int i = 0; i < childCount; i++) {
      children[i].release();
      children[i] = null;
    }

    childCount = 0;
  }

  /**
   * Makes this the parent's active child, so the parent's update forwards here from the next tick.
   * A duration of 20 reaches 0 after 20 updates, and the following updateLogic closes the widget;
   * -1 sets no timeout.
   */
  final void show(int duration) {
    Game.touchX = -1;
    Game.touchY = -1;
    Game.resetFlags();
    setPointer(Game.touchX, Game.touchY);
    if (parent != null) {
      parent.activeChildIndex = parentIndex;
    }
    activeChildIndex = -1;
    visible = true;
    selectedIndex = -1;
    actionCode = 0;
    timer = duration;
  }

  /**
   * An existing array is kept even if it is smaller than size.
   */
  final void ensureSlots(int size) {
    if (ids == null) {
      ids = new int[size];
    }
  }

  /**
   * Grows by 8 when full. ids must already exist, which ensureSlots provides.
   */
  final void addId(int id) {
    if (idCount >= ids.length) {
      int[] grown = new int[ids.length + 8];
      System.arraycopy(ids, 0, grown, 0, ids.length);
      ids = grown;
    }
    ids[idCount] = id;
    idCount++;
  }

  final void dismiss() {
    refreshHover();
    visible = false;
  }

  /**
   * Clears links and arrays for reuse. hitCount is left to clearHitChildren, and child slots to
   * the caller. type, visible, slotIndex and counters such as itemCount are not touched.
   */
  final void reset() {
    idCount = 0;
    childCount = 0;
    keyMasks = null;
    parent = null;
    current = null;
    top = null;
    background = null;
    clearSubs();
    bounds = null;
    ids = null;
  }

  final void clearSubs() {
    for (int i = 0; i < subCount; i++) {
      subs[i] = null;
    }

    subCount = 0;
  }

  /**
   * Capacity is 2. Subs are not owned and not released.
   */
  private void addSubWidget(Widget widget) {
    subs[subCount] = widget;
    subCount++;
  }

  /**
   * Runs one tick. With no active child, it runs input and close logic, the type's Game handler,
   * each sub and the overlay blink, then clears the one-shot scripted flags; otherwise it forwards
   * to the active child. The timer counts down in both cases.
   */
  final void update() {
    if (activeChildIndex < 0) {
      updateLogic();
      switch (type) {
        case 1:
          Game.updateDialog(this);
          break;
        case 2:
          Game.updateMainMenu(this);
          break;
        case 3:
          Game.handleUpgradeButton(this);
          break;
        case 4:
          Game.updateList(this);
          break;
        case 5:
          Game.updateSelection(this);
          break;
        case 6:
          Game.updateMenuSelection(this);
          break;
        case 7:
          Game.updateBattle(this);
          break;
        case 8:
          Game.handleConfirmDialog(this);
          break;
        case 9:
          Game.updateTrade(this);
          break;
        case 10:
          Game.handleEquipMenu(this);
          break;
        case 11:
          Game.handleItemSlot(this);
          break;
        case 12:
        case 13:
          Game.updateSettings(this);
          break;
        case 14:
          Game.updateMessage(this);
          break;
        case 17:
          Game.updateConfirm(this);
          break;
        case 18:
          Game.handlePurchase(this);
          break;
        case 20:
          Game.refreshView(this);
          break;
        case 21:
          // Type 21 uses a touch area 50 by 60, placed 247 pixels right of and 20 pixels below its
          // corner.
          handleTouch(true, 247, 20, 50, 60);
          break;
        case 22:
          Game.updateRecipeList(this);
          break;
        case 23:
          Game.handleResultDialog(this);
          break;
        case 25:
          Game.handleUpgrade(this);
          break;
        case 26:
          Game.handleItemPick(this);
          break;
        case 27:
          Game.updatePayment(this);
          break;
        case 29:
          Game.updateInfoFrame(this);
          break;
        case 30:
          Game.clearCommand(this);
          break;
        case 31:
          Game.updateHold(this);
          break;
        case 32:
          Game.handleCraftButtons(this);
          break;
        case 33:
          Game.updateCostPreview(this);
          break;
        case 34:
          Game.handleMenuInput(this);
          break;
        case 35:
          Game.updateMenu(this);
          break;
        case 36:
          Game.updateBattleInfo(this);
          break;
        case 37:
          Game.handleCombatMenu(this);
          break;
        case 38:
          Game.updateCardFrame(this);
          break;
        case 40:
          Game.stepSlider(this);
          break;
        case 41:
          Game.updateUnitSlots(this);
          break;
        case 42:
          Game.onActivate(this);
          break;
        case 43:
          Game.advanceCounter(this);
          break;
        case 46:
          Game.updateCampaign(this);
          break;
        case 47:
          Game.updateMenuInput(this);
          break;
        case 48:
          Game.updateUnitMenu(this);
          break;
        case 49:
          Game.activateItem(this);
          break;
        case 55:
          Game.updateYesNoBox(this);
          break;
        case 56:
        case 57:
          Game.dismissOnClose(this);
          break;
        case 58:
          handleGridInput();
          break;
        case 61:
          handleRestart();
          break;
        case 62:
          Game.handleRecipeSelect(this);
          break;
        case 63:
          Game.updateFollowerUnits(this);
          break;
        case 65:
          Game.onTapReset(this);
          break;
      }
      for (int i = 0; i < subCount; i++) {
        subs[i].update();
      }

      if (overlay != null) {
        overlay.blink();
      }
      // Cleared after this widget's logic and subs have run, so resetRequested and exitRequested
      // last only until the first such update.
      if (actionPending) {
        actionPending = false;
        resetRequested = false;
        exitRequested = false;
      }
    } else {
      // Forwarding skips this widget's own logic, subs and overlay blink until the child hands
      // control back.
      children[activeChildIndex].update();
    }
    // Decrements after updateLogic's close check, so a timer of 1 closes the widget on the second
    // update.
    if (timer > 0) {
      timer--;
    }
  }

  /**
   * Applies one scripted action: 0 adds actionValue to waitTicks, 1 jumps the selection to
   * actionValue and walks current the same number of nodes, 2 and 3 raise the reset and exit
   * requests, 4 zeroes the selection, 5 sets inputMode, and 6 flips toggled.
   */
  final void applyAction() {
    switch (actionType) {
      case 0:
        waitTicks += actionValue;
        break;
      case 1:
        if (slotIndex >= 0) {
          // Unlike moveSelection, there is no clamping or wrapping: selection 1 with actionValue 4
          // gives actionCode 5 and three steps forward.
          int delta = actionValue - Game.selections[slotIndex];
          Game.selections[slotIndex] = actionValue;
          if (delta > 0) {
            actionCode = 5;
            if (current != null) {
              for (int step = 0; step < delta; step++) {
                current = current.next;
              }

            }
          } else if (delta < 0) {
            actionCode = 4;
            int steps = Math.abs(delta);
            if (current != null) {
              for (int step = 0; step < steps; step++) {
                current = current.prev;
              }

            }
          }
        }
        break;
      case 2:
        resetRequested = true;
        break;
      case 3:
        exitRequested = true;
        break;
      case 4:
        if (slotIndex >= 0) {
          Game.selections[slotIndex] = 0;
        }
        break;
      case 5:
        inputMode = (byte) actionValue;
        break;
      case 6:
        // -1 flips this widget, 0 or 1 flips that sub only, and any value of 2 or more flips both
        // sub slots.
        if (actionValue == -1) {
          toggled = !toggled;
        } else if (actionValue >= subs.length) {
          for (int i = 0; i < subs.length; i++) {
            subs[i].toggled = !subs[i].toggled;
          }

        } else {
          subs[actionValue].toggled = !subs[actionValue].toggled;
        }
        break;
    }
  }

  /**
   * Handles a swipe or tap on a touch area offset from the widget's corner. Direction 2 moves
   * forward one entry and scrolls one row when possible; direction 0 does the reverse. vertical
   * chooses which of Game's direction finders is used and where the anchor sits.
   */
  final void handleTouch(boolean vertical, int offsetX, int offsetY, int width, int height) {
    int selection = Game.selections[slotIndex];
    int baseX = bounds[0];
    int baseY = bounds[1];
    int swipeDir;
    if (vertical) {
      swipeDir = Game.findDirectionFromAnchorY(baseY + offsetY + (height >> 1), baseX + offsetX - (width >> 1),
          baseY + offsetY, width, height);
    } else {
      swipeDir = Game.findDirectionFromAnchorX(baseX + offsetX + (width >> 1), baseX + offsetX - (width >> 1),
          baseY + offsetY, width, height);
    }
    if (swipeDir == 2) {
      moveSelection(selection, selection + 1);
      // Scrolls whenever room remains, even if the selection was clamped at the end.
      if (scrollOffset < itemCount - visibleRows) {
        scrollOffset++;
        if (top != null) {
          top = top.next;
        }
      }
      resetTimers();
    } else if (swipeDir == 0) {
      moveSelection(selection, selection - 1);
      if (scrollOffset > 0) {
        scrollOffset--;
        if (top != null) {
          top = top.prev;
        }
      }
      resetTimers();
    }
  }

  /**
   * Stores the measured line count of a text in spacing and restarts the blink.
   */
  final void setLineCount(int lines) {
    spacing = lines;
    resetTimers();
  }
}
