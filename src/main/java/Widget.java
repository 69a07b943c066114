/*
 * Builds and runs a tree of pooled on-screen panels for a MIDP lcdui canvas, where each widget
 * draws a framed box and then a kind-specific body through GameCanvas. init picks a layout by
 * kind: bounds, frame and fill attributes, an optional selection style, nested subWidgets drawn on
 * top, and children that act as tap rectangles tied to action codes. Each tick, update reads
 * either the stored pointer (mode 0) or GameCanvas.stepCursor (modes 1 and 2) and moves the
 * selection kept in GameCanvas.selectedRows[slot] together with the linked selectedItem, and tick
 * then calls the GameCanvas handler for the kind. activate and refresh hand ticks between a parent
 * and one sub widget through pendingChild, and release returns a whole subtree to the fixed pool
 * that obtain draws from.
 */
import javax.microedition.lcdui.*;

public final class Widget implements GameConstants {

   /**
    * Index of the next free widget in pool. obtain reads that entry and then moves the index down,
    * and release moves it up and stores there, so the pool behaves as a stack of 128 preallocated
    * widgets.
    */
   static int poolTop = 0;
   static Widget[] pool = null;
   /**
    * Nested panels, at most eight. paint draws them after this widget, release frees them with it,
    * and one of them can take over ticks through pendingChild.
    */
   Widget[] subWidgets;
   /**
    * At most two widgets that this one ticks itself after its own handler, without handing control
    * over. clearPending only drops these entries and does not release them, because they are
    * normally also held in subWidgets.
    */
   Widget[] pending;
   /**
    * Number of selectable entries. On a child made by configure it holds that child's row index
    * instead, which handleInput adds to the parent's scrollOffset.
    */
   int itemCount;
   /**
    * Index of the first visible row. For grids it counts grid rows, not entries.
    */
   int scrollOffset;
   /**
    * Optional widget painted after the frame and body. Its visibility is driven by
    * updateVisibility in tick, and release frees it along with the subtree.
    */
   Widget overlay;
   /**
    * Outcome of the last step: 4 moved back, 5 moved forward, 6 wrapped, -1 closed, 0 nothing. On
    * a child made by configure it instead names what a tap on that child does, and handleInput
    * switches on it.
    */
   int action;
   int cursor;
   boolean visible;
   Widget parent;
   boolean wrap;
   /**
    * Ticks counted by updateVisibility since the last resetState.
    */
   int delay;
   /**
    * Linked node of the selected entry, walked in step with selectedRows by scrollToIndex,
    * applyCommand and handleGridTouch. It is null for lists built without nodes, and every walk
    * checks for that.
    */
   ItemNode selectedItem;
   /**
    * x, y, width and height. Allocated once by setBounds and set back to null by clearAll, so
    * paintFrame and the layouts need setBounds to have run first.
    */
   int[] bounds;
   /**
    * Only whether this is non-null matters to update: a null style means the widget never reads
    * input. Layouts with nothing to put in it still allocate an empty array for that reason.
    */
   int[] style;
   int visibleRows;
   /**
    * Values from setFill: corner frame, horizontal edge frame, vertical edge frame, fill color,
    * and fill mode. In fill mode 1 the prebuilt buffer image is drawn instead of a flat color, and
    * a negative frame or color skips that part of the drawing.
    */
   int[] attrs;
   /**
    * Number of hit rectangles in children. It is a byte, so it can count up to the 65 slots the
    * constructor allocates.
    */
   byte childTotal;
   int[] data;
   Widget[] children;
   int dataCount;
   int columns;
   int subCount;
   /**
    * Set to -1 by init and deactivate, a value that never expires because tick only counts
    * positive values down. A positive count reaches 0, and from then on update treats the widget
    * as closed.
    */
   int timeout;
   static boolean resetPending = false;
   boolean needsRefresh;
   int result;
   /**
    * Index in subWidgets of the sub widget that currently receives ticks, or -1 when this widget
    * runs its own update.
    */
   int pendingChild;
   /**
    * Node at the top of the visible window, moved one row at a time along with scrollOffset.
    */
   ItemNode scrollItem;
   int pendingCount;
   int arg;
   /**
    * Command consumed by applyCommand. It is static, so a single command is shared by every widget
    * that applies it.
    */
   static int cmdType = -1;
   static int cmdValue = -1;
   /**
    * Flags set by applyCommand types 2 and 3. tick clears both once resetPending is set.
    */
   static boolean confirmRequested = false;
   static boolean closeRequested = false;
   int indexInParent;
   /**
    * Ticks during which update skips cursor stepping in modes 1 and 2. applyCommand type 0 adds
    * cmdValue to it.
    */
   static int delayTicks = 0;
   static SpriteActor display;
   /**
    * Input source: 0 tests the stored pointer against child rectangles, and 1 and 2 step the
    * cursor through GameCanvas.stepCursor.
    */
   static byte mode = 0;
   /**
    * A value of -1 marks that no tap is pending. contains then misses any rectangle that starts at
    * -1 or beyond.
    */
   static int pointerX = -1;
   static int pointerY = -1;
   boolean busy;
   /**
    * Index into GameCanvas.selectedRows where this widget's selected entry lives. Widgets with the
    * same slot share one selection. Neither clearAll nor init resets it, so a reused widget keeps
    * its old slot until setStyle or a layout assigns one.
    */
   int slot;
   Image buffer;
   int idleTicks;
   int kind;


   /**
    * Only initPool calls this constructor. The array sizes set here cap addChild at 65, addSub at
    * 8 and addPending at 2, and the arrays are kept when the widget is reused.
    */
   private Widget() {
      this.selectedItem = null;
      this.scrollItem = null;
      this.pendingCount = 0;
      this.children = new Widget[65];
      this.childTotal = 0;
      this.subCount = 0;
      this.subWidgets = new Widget[8];
      this.attrs = new int[5];
      this.pending = new Widget[2];
      this.kind = 0;
      this.action = 0;
      this.needsRefresh = false;
      this.indexInParent = 0;
   }

   /**
    * Stores the tap that contains and handleInput test. refresh and activate pass -1,-1 so that an
    * old tap cannot fire again in a new widget.
    */
   static void setPointer(int x, int y) {
      pointerX = x;
      pointerY = y;
   }

   /**
    * Turns a pooled widget into a tap rectangle. Kind 64 has no case in init, so only bounds,
    * visibility and init's field resets apply, and then action and the row index overwrite the
    * zeroes init left.
    */
   private void configure(int x, int y, int w, int h, int action, int itemCount) {
      this.initScreen(64, x, y, w, h, true);
      this.action = action;
      this.itemCount = itemCount;
   }

   /**
    * Reuses the style array when there is one. The slot chosen here is the one init zeroes at its
    * end, because init runs the layout before that line.
    */
   private void setStyle(int s0, int s1, int s2, boolean wrap, int slot) {
      if(this.style == null) {
         this.style = new int[3];
      }

      this.style[0] = s0;
      this.style[1] = s1;
      this.style[2] = s2;
      this.wrap = wrap;
      this.slot = slot;
   }

   static void setDisplay(SpriteActor display) {
      Widget.display = display;
   }

   private void initDarkPanel() {
      this.setFill(6, 7, 8, 15334396, 0);
      this.ensureData(8);
   }

   private void initAltPanel() {
      this.setFill(9, 10, 11, 15334396, 0);
      this.ensureData(8);
   }

   /**
    * Allocates data for 24 values and lists up to 6 of 8 rows. The empty style array lets update
    * read input. The close-type child sits against the right edge, 98 px below the top.
    */
   private void initScrollFrame() {
      this.setFill(6, 7, 8, 16777215, 0);
      this.ensureData(24);
      this.itemCount = 8;
      this.visibleRows = 6;
      this.style = new int[3];
      this.addItem(this.bounds[0] + this.bounds[2], this.bounds[1] + 8 + 90, 80, 40, 4, 0);
   }

   /**
    * Main menu with a member picker, two info panels, a label and a footer. The picker and label
    * are also pending, so they tick alongside this widget. One tap box per LABELS entry is placed
    * around the picker.
    */
   private void initMainMenu() {
      this.itemCount = GameConstants.LABELS.length;
      this.setFill(0, 1, 2, 14543359, 0);
      this.setStyle(16388, 258, 264224, true, 5);
      Widget memberPicker = obtain();
      memberPicker.initScreen(16, 140, 40, 360, 89, true);
      this.addSub(memberPicker);
      Widget gridWidget = obtain();
      gridWidget.initScreen(20, this.bounds[0] + 125, this.bounds[1] + 30, 110, 80, false);
      this.addSub(gridWidget);
      Widget panelWidget = obtain();
      panelWidget.initScreen(17, 140, 40, 360, 240, false);
      this.addSub(panelWidget);
      Widget panelWidget2 = obtain();
      panelWidget2.initScreen(18, 140, 40, 360, 240, false);
      this.addSub(panelWidget2);
      Widget statWidget = obtain();
      statWidget.initScreen(14, this.bounds[0] + 6, this.bounds[1] + 185, 348, 35, true);
      // Sets flag data[2] to 1 when the menu entry at the selected member and selected row is
      // non-negative, and to 0 otherwise.
      statWidget.data[2] = GameCanvas.heroes[GameCanvas.armyIndices[GameCanvas.selectedRows[memberPicker.slot]]].menuEntries[GameCanvas.selectedRows[this.slot]] >= 0?1:0;
      statWidget.data[0] = 2;
      statWidget.data[1] = GameCanvas.heroes[GameCanvas.armyIndices[0]].menuEntries[0];
      int characterIndex = GameCanvas.selectedRows[memberPicker.slot];
      int nameIndex = GameCanvas.selectedRows[this.slot];
      // Measures the entry's text against the label's width minus 20 and stores the result as the
      // label's cursor. setCursor also calls resetState.
      statWidget.setCursor(GameCanvas.measureText(GameCanvas.lookupString(438 + GameCanvas.heroes[GameCanvas.armyIndices[characterIndex]].menuEntries[nameIndex]), statWidget.bounds[2] - 20, 1));
      this.addSub(statWidget);
      Widget buttonWidget = obtain();
      buttonWidget.initScreen(57, 250, FOOTER_Y, 140, FOOTER_H, false);
      this.addSub(buttonWidget);
      this.addPending(memberPicker);
      this.addPending(statWidget);

      for(int i = 0; i < this.itemCount; ++i) {
         Widget clickableWidget = obtain();
         // Each box is 40 by 30, centred on the OFFSET_X/OFFSET_Y point relative to the picker's
         // corner. Action 2 selects entry i on the first tap and chooses it on a second tap.
         clickableWidget.configure(memberPicker.bounds[0] + OFFSET_X[i] - 20, memberPicker.bounds[1] + OFFSET_Y[i] - 15, 40, 30, 2, i);
         this.addChild(clickableWidget);
      }

      this.addCloseButton();
   }

   /**
    * Two arrow rectangles 300 px apart use actions 5 and 6, which step the selection by one across
    * partySize entries. Wrapping is on, so stepping past either end jumps to the other end.
    */
   private void initSideArrows() {
      this.setFill(-1, -1, -1, -1, 0);
      this.setStyle(4112, 1032, 264224, true, 4);
      this.itemCount = GameCanvas.partySize;
      this.ensureData(8);
      this.addData(-1);
      Widget leftArrow = obtain();
      Widget rightArrow = obtain();
      leftArrow.configure(this.bounds[0] + 15, this.bounds[1] + 65, 30, 30, 5, 0);
      rightArrow.configure(this.bounds[0] + 315, this.bounds[1] + 65, 30, 30, 6, 0);
      this.addChild(leftArrow);
      this.addChild(rightArrow);
   }

   /**
    * The five 35 px rows are added to listWidget, not to this widget. Taps on them are therefore
    * resolved by listWidget's own handleInput and slot. Row i starts at bounds[1] + 15 + 35*i, so
    * the last row starts 155 px down.
    */
   private void initSettingsList() {
      this.setFill(0, 1, 2, 14543359, 0);
      this.itemCount = 5;
      this.ensureData(8);
      Widget listWidget = obtain();
      listWidget.initScreen(14, 146, 189, 348, 70, true);
      listWidget.data[2] = 1;
      listWidget.data[0] = 2;
      this.addSub(listWidget);
      Widget scrollWidget = obtain();
      scrollWidget.initScreen(58, 250, 79, 40, 30, true);
      scrollWidget.columns = 4;
      scrollWidget.visibleRows = 4;
      this.addSub(scrollWidget);
      this.addPending(listWidget);
      this.addPending(scrollWidget);
      // The overlay is set up before the grid's close button is added. Its kind 19 uses fill mode
      // 1, which needs the 75 by 102 bounds from initScreen to size its backing image.
      scrollWidget.overlay = obtain();
      scrollWidget.overlay.initScreen(19, 0, 0, 75, 102, false);
      scrollWidget.addCloseButton();

      for(int i = 0; i < this.itemCount; ++i) {
         Widget clickableWidget = obtain();
         clickableWidget.configure(this.bounds[0] + 0, this.bounds[1] + 15 + i * 35, this.bounds[2], 35, 2, i);
         listWidget.addChild(clickableWidget);
      }

   }

   /**
    * The grid is filled from the first LABELS kind before it is attached. Only the summary is
    * pending, on the grid, so the summary ticks when the grid does.
    */
   private void initDetailView() {
      this.setFill(0, 1, 2, 14543359, 0);
      this.setStyle(16388, 258, 264224, true, 5);
      this.itemCount = 5;
      Widget summaryWidget = obtain();
      summaryWidget.initScreen(14, 146, 189, 348, 70, true);
      summaryWidget.data[0] = 2;
      this.addSub(summaryWidget);
      Widget gridWidget = obtain();
      gridWidget.initScreen(58, 250, 79, 40, 30, true);
      gridWidget.columns = 4;
      gridWidget.visibleRows = 4;
      GameCanvas.showItemsOfKind(GameConstants.LABELS[0], gridWidget, -1);
      this.addSub(gridWidget);
      Widget panelWidget = obtain();
      panelWidget.initScreen(18, 140, 40, 360, 240, false);
      this.addSub(panelWidget);
      Widget buttonWidget = obtain();
      buttonWidget.initScreen(57, 250, FOOTER_Y, 140, FOOTER_H, false);
      this.addSub(buttonWidget);
      gridWidget.addPending(summaryWidget);
      gridWidget.overlay = obtain();
      gridWidget.overlay.initScreen(19, 0, 0, 75, 102, false);
      this.addCloseButton();

      for(int i = 0; i < this.itemCount; ++i) {
         Widget clickableWidget = obtain();
         // Five 55 by 25 rows at a fixed x of 155, starting at y 60. Row 4 therefore spans y 160
         // to 185.
         clickableWidget.configure(155, 60 + i * 25, 55, 25, 2, i);
         this.addChild(clickableWidget);
      }

      gridWidget.addCloseButton();
   }

   private void initHeader() {
      this.setFill(6, 7, 8, 14543359, 1);
      this.ensureData(22);
   }

   /**
    * Three 110 by 25 rows at fixed screen positions 25 px apart, with wrapping selection in slot
    * 6.
    */
   private void initCounterList() {
      this.setFill(6, 7, 8, 14543359, 1);
      this.setStyle(16388, 258, 264224, true, 6);
      this.itemCount = 3;

      for(int i = 0; i < this.itemCount; ++i) {
         Widget clickableWidget = obtain();
         clickableWidget.configure(265, 75 + i * 25, 110, 25, 2, i);
         this.addChild(clickableWidget);
      }

   }

   /**
    * Allocates data for 12 values and adds a footer and a close box. The style has wrap off and
    * uses slot 0.
    */
   private void initLoadingScreen() {
      this.setFill(0, 1, 2, 14543359, 0);
      this.setStyle(0, 0, 264224, false, 0);
      this.ensureData(12);
      Widget subWidget = obtain();
      subWidget.initScreen(57, 250, FOOTER_Y, 140, FOOTER_H, false);
      this.addSub(subWidget);
      this.addCloseButton();
   }

   /**
    * Profile menu: a label, a 4 by 4 grid filled from the first item list, a panel, a footer and a
    * list. The label is pending on the grid, so grid changes can reach it on the same tick. Three
    * 72 by 32 hit rows sit 30 px apart.
    */
   private void initProfileMenu() {
      this.itemCount = 3;
      this.setFill(0, 1, 2, 14543359, 0);
      this.setStyle(16388, 258, 264224, true, 7);
      this.ensureData(8);
      Widget buttonWidget = obtain();
      buttonWidget.initScreen(14, 146, 188, 348, 70, true);
      buttonWidget.data[2] = 0;
      buttonWidget.data[0] = 0;
      this.addSub(buttonWidget);
      Widget gridWidget = obtain();
      gridWidget.initScreen(58, 251, 78, 40, 30, true);
      gridWidget.visibleRows = 4;
      gridWidget.columns = 4;
      GameCanvas.showList(0, gridWidget, GameCanvas.itemLists[0]);
      gridWidget.addPending(buttonWidget);
      this.addSub(gridWidget);
      Widget subWidget = obtain();
      subWidget.initScreen(5, 140, 40, 360, 240, false);
      this.addSub(subWidget);
      Widget subWidget2 = obtain();
      subWidget2.initScreen(57, 250, FOOTER_Y, 140, FOOTER_H, false);
      this.addSub(subWidget2);
      Widget subWidget3 = obtain();
      subWidget3.initScreen(52, 240, 110, 160, 140, false);
      this.addSub(subWidget3);
      this.addCloseButton();

      for(int i = 0; i < this.itemCount; ++i) {
         Widget clickableWidget = obtain();
         clickableWidget.configure(this.bounds[0] + 20, this.bounds[1] + 25 + i * 30, 72, 32, 2, i);
         this.addChild(clickableWidget);
      }

      gridWidget.addCloseButton();
   }

   /**
    * Header sub built by init(0) without bounds, then a board panel and a footer. Six full-width
    * rows 29 px tall start 20 px below the top, one pixel shorter than the 30 px spacing.
    */
   private void initTabList() {
      this.setFill(0, 1, 2, 14543359, 0);
      this.setStyle(16388, 258, 264224, true, 9);
      this.itemCount = 6;
      Widget headerWidget = obtain();
      headerWidget.init(0);
      this.addSub(headerWidget);
      Widget subWidget = obtain();
      subWidget.initScreen(56, 239, 150, 162, 60, false);
      this.addSub(subWidget);
      Widget subWidget2 = obtain();
      subWidget2.initScreen(57, 250, FOOTER_Y, 140, FOOTER_H, false);
      this.addSub(subWidget2);

      for(int i = 0; i < this.itemCount; ++i) {
         Widget clickableWidget = obtain();
         clickableWidget.configure(this.bounds[0], this.bounds[1] + 25 + i * 30 - 5, this.bounds[2], 29, 2, i);
         this.addChild(clickableWidget);
      }

      this.addCloseButton();
   }

   /**
    * The row count comes from findItems, and selectedItem starts at the node after foundItems. One
    * 250 by 28 hit row is added per found item, so the number of finds is limited by the 65 child
    * slots.
    */
   private void initStatsPanel() {
      this.setFill(0, 1, 2, 14543359, 0);
      this.setStyle(16388, 258, 264224, false, 33);
      this.itemCount = GameCanvas.findItems(12, -1);
      this.visibleRows = this.itemCount;
      this.selectedItem = GameCanvas.foundItems.next;
      this.scrollItem = this.selectedItem;
      Widget headerWidget = obtain();
      headerWidget.initScreen(32, 140, 40, 360, 240, false);
      headerWidget.ensureData(8);
      this.addSub(headerWidget);

      for(int i = 0; i < this.itemCount; ++i) {
         Widget clickableWidget = obtain();
         clickableWidget.configure(this.bounds[0] + 50, this.bounds[1] + 25 + i * 28, 250, 28, 2, i);
         this.addChild(clickableWidget);
      }

      this.addCloseButton();
   }

   private void initEmpty() {
      this.setFill(-1, -1, -1, -1, 0);
   }

   private void initPickerView() {
      this.setFill(-1, -1, -1, -1, 0);
      this.setStyle(4112, 1032, 264224, false, 23);
   }

   /**
    * Four slots are listed. When the list's entry 7 exists, a fifth 100 by 70 box is added, while
    * itemCount stays 4. Boxes are centred 50 px left and 27 px above each SLOT_X/SLOT_Y point.
    */
   private void initSlotGrid() {
      this.itemCount = 4;
      this.visibleRows = 4;
      this.setStyle(16388, 258, 264224, true, 17);
      int slotCount = GameCanvas.itemLists[8].getItem(7) != null ? 5 : 4;

      for(int i = 0; i < slotCount; ++i) {
         Widget clickableWidget = obtain();
         clickableWidget.configure(SLOT_X[i] - 50, SLOT_Y[i] - 27, 100, 70, 3, i);
         this.addChild(clickableWidget);
      }

   }

   private void initBlank() {
      this.ensureData(8);
   }

   /**
    * Shop list with a grid of entries, a footer and a description label. The label shows the
    * selected entry's id through data[1], and both grid and label tick as pending.
    */
   private void initShopList() {
      this.setFill(0, 1, 2, 14543359, 0);
      Widget gridWidget = obtain();
      // The grid's slot is copied before initScreen, so init zeroes this widget's row. The
      // setStyle call that follows moves the grid to slot 11.
      gridWidget.slot = this.slot;
      gridWidget.initScreen(55, this.bounds[0] + 266, this.bounds[1] + 45, 50, 100, true);
      gridWidget.setStyle(16388, 258, 264224, false, 11);
      gridWidget.selectedItem = GameCanvas.getActiveSlot();
      gridWidget.scrollItem = gridWidget.selectedItem;
      gridWidget.itemCount = gridWidget.selectedItem.length();
      gridWidget.visibleRows = 4;
      this.addSub(gridWidget);
      Widget subWidget = obtain();
      subWidget.initScreen(57, 250, FOOTER_Y, 140, FOOTER_H, false);
      this.addSub(subWidget);
      Widget labelWidget = obtain();
      labelWidget.initScreen(36, this.bounds[0] + 6, this.bounds[1] + 170, 348, 50, true);
      labelWidget.data[0] = 1;
      labelWidget.data[1] = gridWidget.selectedItem.id;
      this.addSub(labelWidget);
      this.addPending(gridWidget);
      this.addPending(labelWidget);
      // The measured title text goes into this widget's cursor with a width of 180. The label
      // measures its own description against its width minus 20.
      this.setCursor(GameCanvas.measureText(GameCanvas.lookupString(1176 + gridWidget.selectedItem.id), 180, 0));
      labelWidget.setCursor(GameCanvas.measureText(GameCanvas.lookupString(795 + gridWidget.selectedItem.id), labelWidget.bounds[2] - 20, 1));
      // Hit rows are limited to the entries that can be shown: 4 rows when there are 4 or more
      // entries, 2 rows for a 2-entry list.
      int min = Math.min(gridWidget.visibleRows, gridWidget.itemCount);

      for(int i = 0; i < min; ++i) {
         Widget clickableWidget = obtain();
         clickableWidget.configure(this.bounds[0] + 56, this.bounds[1] + 45 + i * 30 - 5, 180, 30, 2, i);
         gridWidget.addChild(clickableWidget);
      }

      gridWidget.addCloseButton();
   }

   /**
    * Slot 12 is set before the layout, so init zeroes selectedRows[12] at its end. The 5-column
    * grid reads the sixth item list, and arg 1 is left on the grid for its handlers.
    */
   private void initFormView() {
      this.setFill(0, 1, 2, 14543359, 0);
      this.slot = 12;
      Widget gridWidget = obtain();
      gridWidget.initScreen(58, this.bounds[0] + 56, this.bounds[1] + 55, 40, 30, true);
      gridWidget.columns = 5;
      gridWidget.visibleRows = 4;
      gridWidget.selectedItem = GameCanvas.itemLists[5].next;
      gridWidget.scrollItem = gridWidget.selectedItem;
      gridWidget.itemCount = gridWidget.selectedItem.length();
      gridWidget.arg = 1;
      this.addSub(gridWidget);
      Widget labelWidget = obtain();
      labelWidget.initScreen(36, this.bounds[0] + 6, this.bounds[1] + 170, 348, 50, true);
      labelWidget.data[0] = 5;
      labelWidget.data[1] = gridWidget.selectedItem.id;
      // The label's description text id is 75 plus the first entry's id, measured against the
      // label's width minus 20.
      labelWidget.setCursor(GameCanvas.measureText(GameCanvas.lookupString(75 + labelWidget.data[1]), labelWidget.bounds[2] - 20, 1));
      this.addSub(labelWidget);
      Widget subWidget = obtain();
      subWidget.initScreen(57, 250, FOOTER_Y, 140, FOOTER_H, false);
      this.addSub(subWidget);
      this.addPending(gridWidget);
      this.addPending(labelWidget);
      gridWidget.addCloseButton();
   }

   private void initSimpleBar() {
      this.setFill(6, 7, 8, 15334396, 0);
      this.ensureData(8);
   }

   /**
    * The recipe grid fills its own selection during its init, so its selectedItem can be read
    * straight after initScreen. It is null when that init found nothing, and then the label gets
    * -1.
    */
   private void initOptionList() {
      this.setFill(0, 1, 2, 14543359, 0);
      this.setStyle(4112, 1032, 264224, true, 34);
      this.itemCount = 2;
      Widget gridWidget = obtain();
      gridWidget.initScreen(21, 147, 100, 150, 91, true);
      this.addSub(gridWidget);
      Widget labelWidget = obtain();
      labelWidget.initScreen(14, 147, 205, 346, 55, true);
      labelWidget.data[0] = 10;
      // data[1] is first set from the grid's current node and set again below together with the
      // cursor, so both hold the same id once the non-null check passes.
      labelWidget.data[1] = gridWidget.selectedItem == null?-1:gridWidget.selectedItem.id;
      labelWidget.data[2] = 1;
      this.addSub(labelWidget);
      Widget panelWidget = obtain();
      panelWidget.initScreen(22, 140, 40, 360, 240, false);
      this.addSub(panelWidget);
      Widget subWidget = obtain();
      subWidget.initScreen(57, 250, FOOTER_Y, 140, FOOTER_H, false);
      this.addSub(subWidget);
      this.addPending(gridWidget);
      this.addPending(labelWidget);
      if(gridWidget.selectedItem != null) {
         labelWidget.data[1] = gridWidget.selectedItem.id;
         labelWidget.setCursor(GameCanvas.measureText(GameCanvas.lookupString(1419 + gridWidget.selectedItem.id), labelWidget.bounds[2] - 20, 1));
      }

      for(int i = 0; i < this.itemCount; ++i) {
         Widget clickableWidget = obtain();
         // Two 72 by 32 tabs 70 px apart, the first 14 px in from the left edge.
         clickableWidget.configure(14 + this.bounds[0] + i * 70, this.bounds[1] + 30, 72, 32, 2, i);
         this.addChild(clickableWidget);
      }

      this.addCloseButton();
   }

   /**
    * Fills its own list from the eleventh item list and shows 3 rows. With an empty list itemId
    * stays 0, so text 1402 is measured. Three hit rows are added even when fewer entries exist.
    */
   private void initNameEntry() {
      this.setFill(-1, -1, -1, -1, 0);
      this.visibleRows = 3;
      this.setStyle(16388, 258, 264224, false, 35);
      GameCanvas.showList(0, this, GameCanvas.itemLists[10]);
      int itemId = 0;
      if(this.itemCount > 0) {
         itemId = this.selectedItem.id;
      }

      int textId = 1402 + itemId;
      this.setCursor(GameCanvas.measureText(GameCanvas.lookupString(textId), 95, 0));
      this.addCloseButton();

      for(int i = 0; i < this.visibleRows; ++i) {
         Widget clickableWidget = obtain();
         clickableWidget.configure(this.bounds[0] + 68, this.bounds[1] + 5 + i * 30, 150, 30, 2, i);
         this.addChild(clickableWidget);
      }

   }

   /**
    * Info page: a list area and an animation area under a frame with data for 12 values, plus a
    * close box.
    */
   private void initInfoPage() {
      this.setFill(0, 1, 2, 14543359, 0);
      this.setStyle(0, 0, 264224, false, 0);
      this.ensureData(12);
      Widget subWidget = obtain();
      subWidget.initScreen(23, 140, 70, 360, LIST_H, false);
      this.addSub(subWidget);
      Widget subWidget2 = obtain();
      subWidget2.initScreen(61, 238, 143, 165, 75, false);
      this.addSub(subWidget2);
      this.addCloseButton();
   }

   private void initThumbnailPage() {
      this.setFill(6, 7, 8, 15334396, 0);
      this.ensureData(12);
      Widget subWidget = obtain();
      subWidget.initScreen(62, 140, 70, 360, LIST_H, false);
      this.addSub(subWidget);
      Widget subWidget2 = obtain();
      subWidget2.initScreen(27, 0, 0, 640, 360, false);
      this.addSub(subWidget2);
   }

   private void initFullImage() {
      this.setFill(6, 7, 8, 15334396, 0);
      Widget subWidget = obtain();
      subWidget.initScreen(57, 250, FOOTER_Y, 140, FOOTER_H, false);
      this.addSub(subWidget);
      Widget subWidget2 = obtain();
      subWidget2.initScreen(27, 0, 0, 640, 360, false);
      this.addSub(subWidget2);
   }

   /**
    * Centres the shared display sprite on this widget. Example: bounds 240,110,160,140 gives
    * 320,180. Because display is static, this moves the sprite for every widget that draws it.
    */
   private void initAnimation() {
      this.setFill(9, 10, 11, 15334396, 0);
      display.setPosition(this.bounds[0] + (this.bounds[2] >> 1), this.bounds[1] + (this.bounds[3] >> 1));
      display.looping = false;
   }

   // Takes a widget from the shared pool.
   static Widget obtain() {
      // Reads the top entry before moving poolTop down. The entry stays in the array and is
      // overwritten when a widget is released into that position.
      Widget widget = pool[poolTop];
      --poolTop;
      return widget;
   }

   /**
    * Two tabs and a 3-row grid of entries from the seventh item list, with the label following the
    * grid's first node.
    */
   private void initRowPair() {
      this.itemCount = 2;
      this.setFill(0, 1, 2, 14543359, 0);
      this.setStyle(4112, 1032, 0, false, 13);
      Widget gridWidget = obtain();
      gridWidget.initScreen(55, this.bounds[0] + 256, this.bounds[1] + 65, 50, 65, true);
      gridWidget.setStyle(16388, 258, 0, false, 14);
      gridWidget.visibleRows = 3;
      GameCanvas.showList(0, gridWidget, GameCanvas.itemLists[6]);
      this.addSub(gridWidget);
      Widget labelWidget = obtain();
      labelWidget.initScreen(14, this.bounds[0] + 6, this.bounds[1] + 150, 348, 70, true);
      labelWidget.data[1] = gridWidget.selectedItem == null?-1:gridWidget.selectedItem.id;
      labelWidget.data[0] = 6;
      labelWidget.data[2] = 1;
      this.addSub(labelWidget);
      this.addPending(gridWidget);
      this.addPending(labelWidget);

      for(int i = 0; i < this.itemCount; ++i) {
         Widget clickableWidget = obtain();
         // The tabs are 70 px wide and start 7 px in: tab 0 covers x+7 to x+77, and tab 1 covers
         // x+77 to x+147.
         clickableWidget.configure(-7 + (14 + this.bounds[0]) + i * 70, this.bounds[1] + 15, 70, 32, 2, i);
         this.addChild(clickableWidget);
      }

      this.addCloseButton();

      for(int i = 0; i < gridWidget.visibleRows; ++i) {
         Widget clickableWidget = obtain();
         // The grid's row hits use fixed screen positions, 150 by 30 at y 93, 123 and 153. Their
         // row index is added to the grid's scrollOffset.
         clickableWidget.configure(197, 93 + i * 30, 150, 30, 2, i);
         gridWidget.addChild(clickableWidget);
      }

   }

   /**
    * Four panels plus three hit boxes: a centre box with action 1 that chooses the current entry,
    * and left and right boxes with actions 5 and 6 that step through 6 wrapping entries.
    */
   private void initThreeButton() {
      this.itemCount = 6;
      this.visibleRows = 1;
      this.setStyle(4112, 1032, 264224, true, 1);
      Widget subWidget = obtain();
      subWidget.initScreen(12, 140, 40, 360, 240, false);
      this.addSub(subWidget);
      Widget subWidget2 = obtain();
      subWidget2.initScreen(0, 140, 40, 360, 240, false);
      this.addSub(subWidget2);
      Widget subWidget3 = obtain();
      subWidget3.initScreen(56, 239, 150, 162, 60, false);
      this.addSub(subWidget3);
      Widget subWidget4 = obtain();
      subWidget4.initScreen(27, 0, 0, 640, 360, false);
      this.addSub(subWidget4);
      Widget buttonWidget = obtain();
      Widget leftButton = obtain();
      Widget rightButton = obtain();
      buttonWidget.configure(260, 280, 120, 35, 1, 0);
      leftButton.configure(200, 270, 45, 40, 5, 0);
      rightButton.configure(385, 270, 45, 40, 6, 0);
      this.addChild(buttonWidget);
      this.addChild(leftButton);
      this.addChild(rightButton);
   }

   /**
    * Splits the bounds into two equal halves with action 3, so a tap selects and chooses at once.
    * Example: width 200 at x 100 gives boxes at 100 and 200, each 100 wide.
    */
   private void initTwoRow() {
      this.itemCount = 2;
      this.cursor = ROW_UNIT;
      this.setFill(12, 13, 14, 14543359, 0);
      this.setStyle(4112, 1032, 264224, false, 21);

      for(int i = 0; i < this.itemCount; ++i) {
         Widget clickableWidget = obtain();
         clickableWidget.configure(this.bounds[0] + (this.bounds[2] >> 1) * i, this.bounds[1], this.bounds[2] >> 1, this.bounds[3], 3, i);
         this.addChild(clickableWidget);
      }

   }

   /**
    * A single box covering the whole bounds with action 1, so a tap chooses whatever row is
    * currently selected.
    */
   private void initFooter() {
      this.setFill(12, 13, 14, 14543359, 0);
      this.cursor = ROW_UNIT;
      Widget buttonWidget = obtain();
      buttonWidget.configure(this.bounds[0], this.bounds[1], this.bounds[2], this.bounds[3], 1, 0);
      this.addChild(buttonWidget);
   }

   /**
    * The report writer fills data after two leading values, using four values per row, so
    * itemCount = (dataCount - 2) / 4. Example: 14 values give 3 rows. The empty style array lets
    * the close box work.
    */
   private void initBasketReport() {
      this.setFill(0, 1, 2, 14543359, 0);
      this.setBounds(140, 103, 360, 155);
      this.visibleRows = 4;
      this.ensureData(42);
      GameCanvas.writeBasketReport(this);
      this.itemCount = (this.dataCount - 2) / 4;
      this.style = new int[3];
      this.addItem(500, 222, 80, 40, 4, 0);
   }

   /**
    * The cost writer uses three values per row: 9 values give 3 rows. One action-1 box covers the
    * whole widget, and a cost panel sub widget is attached.
    */
   private void initCostSummary() {
      this.setFill(0, 1, 2, 14543359, 0);
      this.setBounds(245, 95, 150, 170);
      this.ensureData(20);
      GameCanvas.writeCostSummary(this);
      this.itemCount = this.dataCount / 3;
      Widget subWidget = obtain();
      subWidget.initScreen(43, 140, COST_BOX_Y, 360, COST_BOX_H, false);
      this.addSub(subWidget);
      Widget clickableWidget = obtain();
      this.style = new int[3];
      clickableWidget.configure(this.bounds[0], this.bounds[1], this.bounds[2], this.bounds[3], 1, 0);
      this.addChild(clickableWidget);
   }

   private void initTextBox() {
      this.setFill(0, 1, 2, 14543359, 0);
      this.ensureData(10);
   }

   private void initSmallDialog() {
      this.setFill(6, 7, 8, 14543359, 0);
      this.setBounds(232, DIALOG_Y, 176, DIALOG_H);
   }

   /**
    * Seven 50 by 30 tabs start 5 px in, and the scene is reset after the header is attached. The
    * close box goes below the bottom edge at x + 7*50 - 40, which is bounds[0] + 310.
    */
   private void initToolbar() {
      this.itemCount = 7;
      this.setFill(12, 13, 14, 14543359, 0);
      this.setStyle(4112, 1032, 264224, true, 2);
      Widget gridWidget = obtain();
      gridWidget.init(0);
      this.addSub(gridWidget);
      GameCanvas.resetScene();

      for(int i = 0; i < this.itemCount; ++i) {
         Widget clickableWidget = obtain();
         clickableWidget.configure(this.bounds[0] + 5 + i * 50, this.bounds[1] + 5, 50, 30, 2, i);
         this.addChild(clickableWidget);
      }

      int x = this.bounds[0] + this.itemCount * 50 - 40;
      int y = this.bounds[1];
      this.addItem(x, y + this.bounds[3], 80, 40, 4, 0);
   }

   /**
    * Two 84 px detail panels stacked from y 70, each with a matching 354 by 84 action-3 box that
    * selects and chooses in one tap.
    */
   private void initDualRow() {
      this.setFill(0, 1, 2, 14543359, 0);
      this.setStyle(16388, 258, 264224, true, 15);
      this.itemCount = 2;

      for(int i = 0; i < this.itemCount; ++i) {
         Widget subWidget = obtain();
         subWidget.initScreen(45, 146, 70 + i * 84, 348, 84, true);
         this.addSub(subWidget);
      }

      Widget subWidget2 = obtain();
      subWidget2.initScreen(56, 239, 150, 162, 60, false);
      this.addSub(subWidget2);
      Widget subWidget3 = obtain();
      subWidget3.initScreen(57, 250, FOOTER_Y, 140, FOOTER_H, false);
      this.addSub(subWidget3);

      for(int i = 0; i < this.itemCount; ++i) {
         Widget clickableWidget = obtain();
         clickableWidget.configure(146, 70 + i * 84, 354, 84, 3, i);
         this.addChild(clickableWidget);
      }

      this.addCloseButton();
   }

   /**
    * Each of the three rows gets a full-width box and two 80 px boxes centred 163 and 258 px from
    * the left. All three carry the same row index, so a tap on any of them picks that row.
    */
   private void initTable() {
      this.setFill(0, 1, 2, 14543359, 0);
      this.setStyle(16388, 258, 264224, true, 29);
      this.itemCount = 3;
      this.addCloseButton();

      for(int i = 0; i < this.itemCount; ++i) {
         Widget clickableWidget = obtain();
         clickableWidget.configure(this.bounds[0], this.bounds[1] + 36 + i * 50, this.bounds[2], 35, 3, i);
         this.addChild(clickableWidget);
         clickableWidget = obtain();
         clickableWidget.configure(163 + this.bounds[0] - 40, this.bounds[1] + 36 + i * 50, 80, 35, 3, i);
         this.addChild(clickableWidget);
         clickableWidget = obtain();
         clickableWidget.configure(258 + this.bounds[0] - 40, this.bounds[1] + 36 + i * 50, 80, 35, 3, i);
         this.addChild(clickableWidget);
      }

   }

   /**
    * Four full-width rows, each 2*ROW_UNIT tall, starting 40 px below the top. Row i starts at
    * bounds[1] + 40 + 2*ROW_UNIT*i.
    */
   private void initFourRows() {
      this.setFill(0, 1, 2, 14543359, 0);
      this.setStyle(16388, 258, 264224, true, 37);
      this.itemCount = 4;
      this.arg = 2077;
      Widget panelWidget = obtain();
      panelWidget.initScreen(63, 140, 40, 360, 240, false);
      this.addSub(panelWidget);
      this.addCloseButton();

      for(int i = 0; i < this.itemCount; ++i) {
         Widget clickableWidget = obtain();
         int x = this.bounds[0];
         int y = this.bounds[1] + 40;
         int h = ROW_UNIT << 1;
         int w = this.bounds[2];
         clickableWidget.configure(x, y + h * i, w, ROW_UNIT << 1, 3, i);
         this.addChild(clickableWidget);
      }

   }

   /**
    * The empty style array is enough for update to read taps, which here only reach the close box.
    */
   private void initEmptyLayout() {
      this.setFill(0, 1, 2, 14543359, 0);
      this.style = new int[3];
      this.addCloseButton();
   }

   private void initSimpleLayout() {
      this.setFill(0, 1, 2, 14543359, 0);
      this.arg = 2266;
      this.style = new int[3];
      this.addCloseButton();
   }

   private void initPurchase() {
      this.setFill(0, 1, 2, 14543359, 0);
      this.setStyle(4112, 1032, 264224, true, 19);
      this.itemCount = 2;
      Widget gridWidget = obtain();
      gridWidget.initScreen(58, 180, 110, 40, 30, true);
      gridWidget.visibleRows = 4;
      gridWidget.columns = 6;
      gridWidget.selectedItem = GameCanvas.itemLists[3].next;
      gridWidget.scrollItem = gridWidget.selectedItem;
      gridWidget.itemCount = gridWidget.selectedItem == null?0:gridWidget.selectedItem.length();
      this.addSub(gridWidget);
      Widget labelWidget = obtain();
      labelWidget.initScreen(14, 172, 217, 290, 45, true);
      labelWidget.data[2] = 0;
      this.addSub(labelWidget);
      Widget subWidget = obtain();
      subWidget.initScreen(33, 220, 120, 200, 120, false);
      this.addSub(subWidget);
      Widget panelWidget = obtain();
      panelWidget.initScreen(57, 250, FOOTER_Y, 140, FOOTER_H, false);
      this.addSub(panelWidget);
      gridWidget.addPending(labelWidget);
      this.addCloseButton();

      for(int i = 0; i < this.itemCount; ++i) {
         Widget clickableWidget = obtain();
         clickableWidget.configure(this.bounds[0] + 45 + i * 60, this.bounds[1] + 20, 60, 30, 2, i);
         this.addChild(clickableWidget);
      }

      gridWidget.addCloseButton();
      subWidget.addCloseButton();
   }

   /**
    * One 70 by 30 tab per party member, placed 30 px above the top edge. Tab i starts at bounds[0]
    * + 70*i.
    */
   private void initSelectorBar() {
      this.setFill(-1, -1, -1, -1, 0);
      this.setStyle(4112, 1032, 264224, false, 25);
      this.itemCount = GameCanvas.partySize;
      GameCanvas.selectedRows[this.slot] = 0;

      for(int i = 0; i < this.itemCount; ++i) {
         Widget clickableWidget = obtain();
         clickableWidget.configure(this.bounds[0] + i * 70, this.bounds[1] - 30, 70, 30, 2, i);
         this.addChild(clickableWidget);
      }

      this.addCloseButton();
   }

   /**
    * The inventory follows the first army member's item list. The selector sub has zero size, so
    * paintFrame skips its frame, and its tabs are placed from its position (152,100) rather than
    * from a size.
    */
   private void initInventory() {
      this.setFill(0, 1, 2, 14543359, 0);
      this.setStyle(16388, 258, 264224, false, 11);
      this.visibleRows = 3;
      this.selectedItem = GameCanvas.heroes[GameCanvas.armyIndices[0]].items.next;
      this.scrollItem = this.selectedItem;
      this.itemCount = this.selectedItem == null?0:this.selectedItem.length();
      Widget gridWidget = obtain();
      gridWidget.initScreen(24, 152, 100, 0, 0, true);
      this.addSub(gridWidget);
      Widget panelWidget = obtain();
      panelWidget.initScreen(25, 140, 40, 360, 240, false);
      this.addSub(panelWidget);
      Widget labelWidget = obtain();
      labelWidget.initScreen(14, 146, 205, 348, 55, false);
      // initScreen was given false, and visible is then set to true, after kind 14 setup but
      // before the label is attached.
      labelWidget.visible = true;
      labelWidget.data[0] = 1;
      labelWidget.data[2] = 1;
      if(this.selectedItem != null) {
         labelWidget.data[1] = this.selectedItem.id;
         labelWidget.setCursor(GameCanvas.measureText(GameCanvas.lookupString(795 + this.selectedItem.id), labelWidget.bounds[2] - 20, 1));
      } else {
         labelWidget.data[1] = -1;
      }

      this.addSub(labelWidget);
      this.addPending(gridWidget);
      this.addPending(labelWidget);
      Widget subWidget = obtain();
      subWidget.initScreen(57, 250, FOOTER_Y, 140, FOOTER_H, false);
      this.addSub(subWidget);
      this.addCloseButton();

      for(int i = 0; i < this.visibleRows; ++i) {
         Widget clickableWidget = obtain();
         // Three 160 by 30 rows starting 68 px in and 68 px down: row i starts at bounds[1] + 68 +
         // 30*i.
         clickableWidget.configure(this.bounds[0] + 68, this.bounds[1] + 73 + i * 30 - 5, 160, 30, 2, i);
         this.addChild(clickableWidget);
      }

   }

   /**
    * Confirm panel with data for 27 values, a footer and a close box. Its style has wrap off and
    * uses slot 32.
    */
   private void initConfirm() {
      this.setFill(0, 1, 2, 14543359, 0);
      this.setStyle(0, 0, 264224, false, 32);
      this.ensureData(27);
      Widget subWidget = obtain();
      subWidget.initScreen(57, 250, FOOTER_Y, 140, FOOTER_H, false);
      this.addSub(subWidget);
      this.addCloseButton();
   }

   private void initLabel() {
      this.setFill(9, 10, 11, 15334396, 0);
      this.ensureData(8);
   }

   private void initSecondaryLabel() {
      this.setFill(9, 10, 11, 15334396, 0);
      this.ensureData(8);
   }

   private void initCarousel() {
      // One 85 by 185 card per party member, 105 px apart from x 170. Card 2 starts at x 380, and
      // its hit box matches it exactly.
      this.itemCount = GameCanvas.partySize;
      this.setFill(0, 1, 2, 14543359, 0);
      this.setStyle(4112, 1032, 264224, true, 3);
      this.ensureData(8);

      for(int i = 0; i < this.itemCount; ++i) {
         Widget subWidget = obtain();
         subWidget.initScreen(15, 170 + i * 105, 70, 85, 185, true);
         // The last card takes its army index from partySize - 1, counted from the end. When
         // itemCount equals partySize, this is the same as i.
         subWidget.addData(GameCanvas.armyIndices[i == this.itemCount - 1?GameCanvas.partySize + i - this.itemCount:i]);
         this.addSub(subWidget);
      }

      Widget headerWidget = obtain();
      headerWidget.init(0);
      this.addSub(headerWidget);
      Widget subWidget2 = obtain();
      subWidget2.initScreen(57, 250, FOOTER_Y, 140, FOOTER_H, false);
      this.addSub(subWidget2);

      for(int i = 0; i < this.itemCount; ++i) {
         Widget clickableWidget = obtain();
         clickableWidget.configure(170 + i * 105, 70, 85, 185, 3, i);
         this.addChild(clickableWidget);
      }

      this.addCloseButton();
   }

   /**
    * Moves the selection from one index to another. When wrapping, stepping below 0 jumps to the
    * last entry and stepping past the end jumps to 0, both with action 6. Otherwise the target is
    * clamped into 0..itemCount-1.
    */
   private void scrollToIndex(int from, int to) {
      // Wrapping lists jump to the other end when stepping past either edge.
      if(this.wrap) {
         if(to < 0) {
            int last = this.itemCount - 1;
            this.action = 6;
            GameCanvas.selectedRows[this.slot] = last;
            return;
         }

         if(to >= this.itemCount) {
            this.action = 6;
            GameCanvas.selectedRows[this.slot] = 0;
            return;
         }
      } else {
         // Example: itemCount 5 and a target of 7 give 4. With itemCount 0 the clamp gives -1.
         to = Math.min(Math.max(to, 0), this.itemCount - 1);
      }

      // Example: moving from 2 to 4 stores 4, sets action 5 and walks selectedItem two nodes
      // forward. Moving from 4 to 1 sets action 4 and walks three nodes back. Equal indices leave
      // action unchanged.
      int delta = to - from;
      GameCanvas.selectedRows[this.slot] = to;
      if(delta > 0) {
         this.action = 5;
         if(this.selectedItem != null) {
            for(int i = 0; i < delta; ++i) {
               this.selectedItem = this.selectedItem.next;
            }
         }
      } else if(delta < 0) {
         this.action = 4;
         int distance = Math.abs(delta);
         if(this.selectedItem != null) {
            for(int i = 0; i < distance; ++i) {
               this.selectedItem = this.selectedItem.prev;
            }
         }
      }

   }

   /**
    * Adds one tap rectangle taken from the pool.
    */
   private void addItem(int x, int y, int w, int h, int action, int itemCount) {
      Widget clickableWidget = obtain();
      clickableWidget.configure(x, y, w, h, action, itemCount);
      this.addChild(clickableWidget);
   }

   /**
    * No bounds check: a third call fails on the two-slot array.
    */
   private void addPending(Widget worker) {
      this.pending[this.pendingCount] = worker;
      ++this.pendingCount;
   }

   /**
    * Draws the frame only for non-empty bounds. The body is inset by the edge thicknesses,
    * horizontal and vertical edges are tiled between the corners, and the four corners are drawn
    * last so they sit over the edge ends.
    */
   private void paintFrame(Graphics g) {
      if(this.bounds != null && this.bounds[2] > 0 && this.bounds[3] > 0) {
         int corner = this.attrs[0];
         int hEdge = this.attrs[1];
         int vEdge = this.attrs[2];
         int fillColor = this.attrs[3];
         int frameWidth = 0;
         int frameHeight = 0;
         int edgeHeight = 0;
         int edgeWidth = 0;
         if(corner >= 0) {
            frameWidth = display.getFrameWidth(corner);
            frameHeight = display.getFrameHeight(corner);
         }

         if(hEdge >= 0) {
            edgeHeight = display.getFrameHeight(hEdge);
         }

         if(vEdge >= 0) {
            edgeWidth = display.getFrameWidth(vEdge);
         }

         int bodyX = this.bounds[0] + edgeWidth;
         int bodyY = this.bounds[1] + edgeHeight;
         // Example: a 360 by 240 box with 8 px edges has a 344 by 224 body starting 8 px in.
         int bodyWidth = this.bounds[2] - (edgeWidth << 1);
         int bodyHeight = this.bounds[3] - (edgeHeight << 1);
         // The clip is set to the bounds and left in place after drawing. Later drawing through
         // this Graphics starts with this clip unless it is set again.
         g.setClip(this.bounds[0], this.bounds[1], this.bounds[2], this.bounds[3]);
         if(fillColor >= 0) {
            if(this.attrs[4] == 1) {
               g.drawImage(this.buffer, bodyX, bodyY, 0);
            } else {
               g.setColor(fillColor);
               g.fillRect(bodyX, bodyY, bodyWidth, bodyHeight);
            }
         }

         if(hEdge >= 0) {
            int x = this.bounds[0] + frameWidth;
            int y = this.bounds[1];
            int tileWidth = display.getFrameWidth(hEdge);

            // Tiles run from just after the left corner while a whole tile still fits before the
            // right corner. Example: width 100, corner 10 and tile 16 place tiles at offsets 10,
            // 26, 42 and 58.
            for(; x < this.bounds[0] + this.bounds[2] - tileWidth - frameWidth; x += tileWidth) {
               display.drawFrame(g, hEdge, x, y, 0);
               display.drawFrame(g, hEdge, x, bodyY + bodyHeight, 1);
            }

            // One extra tile is drawn flush against the right corner to cover the remainder. In
            // the example above it lands at offset 74 and overlaps the tile at 58.
            if(this.bounds[2] > frameWidth << 1) {
               display.drawFrame(g, hEdge, this.bounds[2] + this.bounds[0] - tileWidth - frameWidth, y, 0);
               display.drawFrame(g, hEdge, this.bounds[2] + this.bounds[0] - tileWidth - frameWidth, bodyY + bodyHeight, 1);
            }
         }

         if(vEdge >= 0) {
            int x = this.bounds[0];
            int y = this.bounds[1] + frameHeight;
            int tileHeight = display.getFrameHeight(vEdge);

            // Same tiling as the top and bottom edges, down the left and right sides between the
            // corners.
            for(; y < this.bounds[1] + this.bounds[3] - tileHeight - frameHeight; y += tileHeight) {
               display.drawFrame(g, vEdge, x, y, 0);
               display.drawFrame(g, vEdge, bodyX + bodyWidth, y, 2);
            }

            if(this.bounds[3] > frameHeight << 1) {
               display.drawFrame(g, vEdge, x, this.bounds[1] + this.bounds[3] - tileHeight - frameHeight, 0);
               display.drawFrame(g, vEdge, bodyX + bodyWidth, this.bounds[1] + this.bounds[3] - tileHeight - frameHeight, 2);
            }
         }

         if(corner >= 0) {
            display.drawFrame(g, corner, this.bounds[0], this.bounds[1], 0);
            display.drawFrame(g, corner, this.bounds[0] + this.bounds[2] - frameWidth, this.bounds[1], 2);
            display.drawFrame(g, corner, this.bounds[0], this.bounds[1] + this.bounds[3] - frameHeight, 1);
            display.drawFrame(g, corner, this.bounds[0] + this.bounds[2] - frameWidth, this.bounds[1] + this.bounds[3] - frameHeight, 3);
         }
      }
   }

   /**
    * Strict comparisons, so a tap exactly on an edge misses, and a zero or negative width or
    * height never matches.
    */
   private static boolean contains(int px, int py, int w, int h) {
      return w > 0 && h > 0 && pointerX > px && pointerX < px + w && pointerY > py && pointerY < py + h;
   }

   /**
    * Kind 51: no frames, fill color 0, flat fill mode.
    */
   private void reset() {
      this.setFill(-1, -1, -1, 0, 0);
   }

   /**
    * Finds the first child rectangle under the pointer, acts on it and clears the pointer, so each
    * tap is used once. hovered is scrollOffset plus the child's row: with scrollOffset 3, the
    * child for row 2 means entry 5. chosenIndex is -1 unless a choose action runs.
    */
   private void handleInput() {
      GameCanvas.chosenIndex = -1;

      for(int i = 0; i < this.childTotal; ++i) {
         Widget clickableWidget = this.children[i];
         if(contains(clickableWidget.bounds[0], clickableWidget.bounds[1], clickableWidget.bounds[2], clickableWidget.bounds[3])) {
            int current = GameCanvas.selectedRows[this.slot];
            int hovered = this.scrollOffset + clickableWidget.itemCount;
            switch(clickableWidget.action) {
            case 0:
               this.scrollToIndex(current, hovered);
               break;
            case 1:
               GameCanvas.chosenIndex = current;
               break;
            case 2:
               // Action 2: the first tap on a row selects it, and a tap on the row that is already
               // selected chooses it.
               if(current == hovered) {
                  GameCanvas.chosenIndex = hovered;
               } else {
                  this.scrollToIndex(current, hovered);
               }
               break;
            case 3:
               this.scrollToIndex(current, hovered);
               GameCanvas.chosenIndex = hovered;
               break;
            case 4:
               // Action 4 marks the widget closed. update reads -1 and handles it as a close.
               this.action = -1;
               break;
            case 5:
               this.scrollToIndex(current, current - 1);
               break;
            case 6:
               this.scrollToIndex(current, current + 1);
               break;
            case 7:
               // Actions 7 and 8 move only the visible window. Example: with 10 entries and 4
               // visible rows, scrollOffset stops at 6.
               if(this.scrollOffset > 0) {
                  --this.scrollOffset;
                  if(this.scrollItem != null) {
                     this.scrollItem = this.scrollItem.prev;
                  }
               }
               break;
            case 8:
               if(this.scrollOffset < this.itemCount - this.visibleRows) {
                  ++this.scrollOffset;
                  if(this.scrollItem != null) {
                     this.scrollItem = this.scrollItem.next;
                  }
               }
               break;
            case 9:
               // Actions 9 and 10 step the selection and also move the window by one row if it is
               // not already at its limit.
               this.scrollToIndex(current, current - 1);
               if(this.scrollOffset > 0) {
                  --this.scrollOffset;
                  if(this.scrollItem != null) {
                     this.scrollItem = this.scrollItem.prev;
                  }
               }
               break;
            case 10:
               this.scrollToIndex(current, current + 1);
               if(this.scrollOffset < this.itemCount - this.visibleRows) {
                  ++this.scrollOffset;
                  if(this.scrollItem != null) {
                     this.scrollItem = this.scrollItem.next;
                  }
               }
            }

            setPointer(-1, -1);
            break;
         }
      }

   }

   /**
    * A fixed 80 by 40 box at 500,242 with action 4, so a tap there closes the widget through
    * handleInput and update.
    */
   private void addCloseButton() {
      this.addItem(500, 242, 80, 40, 4, 0);
   }

   private void initWaitMessage() {
      Widget subWidget = obtain();
      this.setFill(0, 1, 2, 14543359, 0);
      subWidget.initScreen(57, 250, FOOTER_Y, 140, FOOTER_H, false);
      this.addSub(subWidget);
      GameCanvas.battlePhase = 0;
   }

   /**
    * Lists found items of kind 7 with full-width 30 px rows. The panel sub is attached without
    * initScreen, so its bounds stay null and paintFrame skips it.
    */
   private void initGridPage() {
      this.setFill(0, 1, 2, 14543359, 0);
      this.visible = true;
      this.setStyle(16388, 258, 264224, false, 28);
      this.arg = -1;
      this.itemCount = GameCanvas.findItems(7, this.arg);
      this.selectedItem = GameCanvas.foundItems.next;
      this.scrollItem = this.selectedItem;
      Widget panelWidget = obtain();
      panelWidget.kind = 0;
      this.addSub(panelWidget);
      Widget subWidget = obtain();
      subWidget.initScreen(57, 250, FOOTER_Y, 140, FOOTER_H, false);
      this.addSub(subWidget);
      this.addCloseButton();

      for(int i = 0; i < this.itemCount; ++i) {
         Widget clickableWidget = obtain();
         clickableWidget.configure(this.bounds[0], this.bounds[1] + 20 + i * 30, this.bounds[2], 30, 3, i);
         this.addChild(clickableWidget);
      }

   }

   /**
    * Records the child's position here. addSub overwrites the same field, so a widget used both
    * ways keeps the index from the later call.
    */
   private void addChild(Widget child) {
      this.children[this.childTotal] = child;
      child.indexInParent = this.childTotal;
      ++this.childTotal;
   }

   /**
    * Creates the 128 widgets once. Later calls do nothing, so widgets that are out of the pool
    * stay out.
    */
   static void initPool() {
      if(pool == null) {
         pool = new Widget[128];
         poolTop = 127;

         for(int i = 0; i < 128; ++i) {
            pool[i] = new Widget();
         }
      }

   }

   /**
    * Runs once per tick before the kind handler. It only reads input when style is set, and leaves
    * action as 4, 5 or 6 when the selection moved, or -1 when the widget closes.
    */
   private void update() {
      boolean handled = false;
      int current = GameCanvas.selectedRows[this.slot];
      this.action = 0;
      int target;
      if(this.style != null) {
         switch(mode) {
         case 0:
            this.handleInput();
            handled = this.action == -1;
            break;
         case 1:
         case 2:
            if(!this.busy) {
               // While delayTicks is positive, each tick spends one and returns early, skipping
               // both the step and the result and close handling below.
               if(delayTicks > 0) {
                  --delayTicks;
                  return;
               }

               target = GameCanvas.stepCursor(this);
               handled = closeRequested;
               // The step is turned into the same action codes scrollToIndex uses: 6 for a wrap, 5
               // forward, 4 back. resetState restarts the overlay's hidden period after each move.
               if(GameCanvas.wrapped) {
                  this.action = 6;
                  this.resetState();
               } else if(target > current) {
                  this.action = 5;
                  this.resetState();
               } else if(target < current) {
                  this.action = 4;
                  this.resetState();
               }
            }
         }
      }

      // A positive timeout keeps running until tick counts it to 0. Example: activate(3) reads
      // input on three ticks and closes on the fourth. When a battle id is set, a close resets the
      // battle instead of marking action -1.
      if(!handled && this.timeout != 0) {
         this.result = GameCanvas.chosenIndex;
      } else if(GameCanvas.battleIds[0] >= 0) {
         GameCanvas.resetBattle();
      } else {
         this.action = -1;
         this.resetState();
      }

   }

   /**
    * Restarts the idle and delay counters here and on the overlay chain. updateVisibility
    * therefore hides the overlay again after every selection change.
    */
   private void resetState() {
      this.idleTicks = 0;
      this.delay = 0;
      if(this.overlay != null) {
         this.overlay.resetState();
      }

   }

   /**
    * Keeps the widget hidden while delay counts from 0 up to 11, then shows it. After a resetState
    * the overlay stays hidden for 11 ticks.
    */
   private void updateVisibility() {
      if(this.delay <= 10) {
         ++this.delay;
         this.visible = false;
      } else {
         this.visible = true;
      }

   }

   /**
    * Handles taps on a grid whose bounds give the first cell's centre and one cell's size. A tap
    * on a cell selects it, and a tap on the selected cell chooses it. Otherwise a vertical touch
    * code of 2 or 0 moves one row down or up, scrolling the window at its edges.
    */
   private void handleGridTouch() {
      GameCanvas.drawMask = 0;
      int current = GameCanvas.selectedRows[this.slot];
      int x = this.bounds[0];
      int y = this.bounds[1];
      int width = this.bounds[2];
      int height = this.bounds[3];
      int columns = this.columns;
      int rows = this.visibleRows;
      int yOffset = this.scrollOffset;
      int touch = GameCanvas.verticalTouch(y + (height * rows >> 1), x + width * columns, y - (height >> 1), 45, height * rows);

      for(int row = 0; row < rows; ++row) {
         if(contains(x - (width >> 1), y + row * height - (height >> 1), width * columns, height)) {
            for(int col = 0; col < columns; ++col) {
               if(contains(x + col * width - (width >> 1), y + row * height - (height >> 1), width, height)) {
                  // Example: 4 columns, scrollOffset 1, a tap in row 2, column 3 gives 3 + (1 + 2)
                  // * 4 = 15.
                  int hovered = col + (yOffset + row) * columns;
                  if(current == hovered) {
                     this.result = current;
                  } else {
                     this.scrollToIndex(current, hovered);
                  }
                  break;
               }
            }
            break;
         }
      }

      // A cell tap that moved the selection, a close, or a choice ends the tick with refresh. The
      // touch code is used only when none of these happened.
      if(this.action != 5 && this.action != 4) {
         if(this.action == -1 || this.result >= 0) {
            this.refresh();
         } else {
            int step;
            if(touch == 2) {
               if(this.itemCount - current - 1 > 0 && this.itemCount > this.columns) {
                  // Steps a full row, or only to the last entry when fewer remain. Example: 10
                  // entries, 4 columns, current 7 gives a step of 2 and a new selection of 9.
                  step = this.itemCount - current - 1 >= this.columns?this.columns:this.itemCount - current - 1;
                  GameCanvas.selectedRows[this.slot] += step;
                  if(this.selectedItem != null) {
                     for(int i = 0; i < step; ++i) {
                        if(this.selectedItem.next != null) {
                           this.selectedItem = this.selectedItem.next;
                        }
                     }
                  }

                  // Scrolls when the old row was already at the bottom visible row. Example: 4
                  // visible rows, scrollOffset 0, current 13 in row 3 gives 3 >= 3.
                  if(current / this.columns - this.scrollOffset >= this.visibleRows - 1) {
                     ++this.scrollOffset;
                     if(this.scrollItem != null) {
                        for(int i = 0; i < this.columns; ++i) {
                           if(this.scrollItem.next != null) {
                              this.scrollItem = this.scrollItem.next;
                           }
                        }
                     }
                  }

                  this.action = 5;
                  this.resetState();
                  this.refresh();
               }
            } else if(touch == 0 && current >= this.columns) {
               step = this.columns;
               GameCanvas.selectedRows[this.slot] -= this.columns;
               if(this.selectedItem != null) {
                  for(int i = 0; i < step; ++i) {
                     if(this.selectedItem.prev != null) {
                        this.selectedItem = this.selectedItem.prev;
                     }
                  }
               }

               if(current / this.columns <= this.scrollOffset) {
                  --this.scrollOffset;
                  if(this.scrollItem != null) {
                     for(int i = 0; i < this.columns; ++i) {
                        if(this.scrollItem.prev != null) {
                           this.scrollItem = this.scrollItem.prev;
                        }
                     }
                  }
               }

               this.action = 4;
               this.resetState();
               this.refresh();
            }
         }
      } else {
         this.refresh();
      }

   }

   /**
    * Steps the shared sprite's animation each tick. When it reports finished, the widget closes
    * and hides, which also returns control to the parent.
    */
   private void handleExit() {
      if(!display.finished) {
         display.advanceFrame();
      } else {
         this.action = -1;
         this.hide();
      }

   }

   /**
    * The area below the header is split into a left half that chooses (action 1) and a right half
    * that closes (action 4). Next and previous boxes are stacked near the top, 150 px in.
    */
   private void initSplitScreen() {
      this.setFill(6, 7, 8, 15334396, 0);
      this.setStyle(258, 16388, 264224, false, 26);
      Widget confirmButton = obtain();
      Widget closeButton = obtain();
      Widget nextButton = obtain();
      Widget previousButton = obtain();
      confirmButton.configure(this.bounds[0], this.bounds[1] + HEADER_H, this.bounds[2] >> 1, this.bounds[3] - HEADER_H, 1, 0);
      closeButton.configure(this.bounds[0] + (this.bounds[2] >> 1), this.bounds[1] + HEADER_H, this.bounds[2] >> 1, this.bounds[3] - HEADER_H, 4, 0);
      nextButton.configure(this.bounds[0] + 150 - 30, this.bounds[1] + 10 - 10, 80, 35, 6, 0);
      previousButton.configure(this.bounds[0] + 150 - 30, this.bounds[1] + 45 - 10, 80, 35, 5, 0);
      this.addChild(confirmButton);
      this.addChild(closeButton);
      this.addChild(nextButton);
      this.addChild(previousButton);
   }

   // Releases the whole subtree and returns this widget to the pool.
   final void release() {
      // Sub widgets are released before clearAll, which sets subCount to 0 and would otherwise
      // leave them out of the pool.
      for(int i = 0; i < this.subCount; ++i) {
         this.subWidgets[i].release();
         this.subWidgets[i] = null;
      }

      if(this.overlay != null) {
         this.overlay.release();
         this.overlay = null;
      }

      // Children are released after the widget's own fields are cleared. The push comes last, so a
      // parent returns to the pool after its whole subtree.
      this.clearAll();
      this.clearChildren();
      ++poolTop;
      pool[poolTop] = this;
   }

   final void setBounds(int x, int y, int w, int h) {
      if(this.bounds == null) {
         this.bounds = new int[4];
      }

      this.bounds[0] = x;
      this.bounds[1] = y;
      this.bounds[2] = w;
      this.bounds[3] = h;
   }

   // Fill mode 1 builds a translucent backing image of the body area.
   final void setFill(int s0, int s1, int s2, int s3, int s4) {
      this.attrs[0] = s0;
      this.attrs[1] = s1;
      this.attrs[2] = s2;
      this.attrs[3] = s3;
      this.attrs[4] = s4;
      // The image is built only once per widget, and clearAll drops it on release. Bounds must
      // already be set, since its size is the body area.
      if(s4 == 1 && this.buffer == null) {
         int h;
         if(this.attrs[1] >= 0) {
            h = display.getFrameHeight(this.attrs[1]);
         } else {
            h = 0;
         }

         int w;
         if(this.attrs[2] >= 0) {
            w = display.getFrameWidth(this.attrs[2]);
         } else {
            w = 0;
         }

         // Example: a 75 by 102 header with 4 px edges on every side gives a 67 by 94 image.
         int[] imageArray = new int[(this.bounds[2] - (w << 1)) * (this.bounds[3] - (h << 1))];

         for(int i = 0; i < imageArray.length; ++i) {
            // Each pixel is the fill color with the top byte set to 0x99. createRGBImage is asked
            // to process alpha, so that byte is used as each pixel's alpha.
            imageArray[i] = 0x99000000 | s3;
         }

         this.buffer = Image.createRGBImage(imageArray, this.bounds[2] - (w << 1), this.bounds[3] - (h << 1), true);
      }

   }

   /**
    * Bounds and visibility are set before init, because the layouts and setFill fill mode 1 read
    * bounds.
    */
   final void initScreen(int kind, int x, int y, int w, int h, boolean visible) {
      this.setBounds(x, y, w, h);
      this.visible = visible;
      this.init(kind);
   }

   /**
    * Sets the parent link that activate and refresh use to hand control back and forth. More than
    * eight subs fail on the array.
    */
   final void addSub(Widget child) {
      child.parent = this;
      this.subWidgets[this.subCount] = child;
      this.subWidgets[this.subCount].indexInParent = this.subCount;
      ++this.subCount;
   }

   /**
    * Draws the frame and body only when this widget is visible. The overlay and visible subs are
    * drawn afterwards in order, even when this widget is hidden, so later subs end up on top.
    */
   final void paint(Graphics g) {
      if(this.visible) {
         this.paintFrame(g);
         switch(this.kind) {
         case 1:
            GameCanvas.drawInfoPanel(g, this);
            break;
         case 2:
            GameCanvas.drawScene(g, this);
            break;
         case 4:
            GameCanvas.drawUnitCard(g, this);
            break;
         case 5:
            GameCanvas.paintSlots(g, this);
            break;
         case 6:
            GameCanvas.drawStatsPanel(g, this);
            break;
         case 7:
            GameCanvas.drawLoadingText(g, this);
            break;
         case 8:
            GameCanvas.drawMergePanel(g, this);
            break;
         case 9:
            GameCanvas.drawMenuPanel(g, this);
            break;
         case 10:
            GameCanvas.drawInventory(g, this);
            break;
         case 11:
            GameCanvas.drawSubmenu(g, this);
            break;
         case 12:
         case 13:
            GameCanvas.drawStatusIcon(g, this);
            break;
         case 14:
            GameCanvas.drawLabel(g, this);
            break;
         case 15:
            GameCanvas.paintDetail(g, this);
            break;
         case 16:
            GameCanvas.drawUnitPortrait(g, this);
            break;
         case 17:
            GameCanvas.drawMenuPanel(g, this);
            break;
         case 18:
            GameCanvas.drawCharacterPanel(g, this);
            break;
         case 19:
            GameCanvas.drawStatRows(g, this);
            break;
         case 20:
            GameCanvas.drawListPanel(g, this);
            break;
         case 21:
            GameCanvas.drawRecipePanel(g, this);
            break;
         case 22:
            GameCanvas.drawSellPanel(g, this);
            break;
         case 23:
            GameCanvas.drawItemPanel(g, this);
            break;
         case 24:
            GameCanvas.drawHeaderRow(g, this);
            break;
         case 25:
            GameCanvas.drawCardPanel(g, this);
            break;
         case 26:
            GameCanvas.drawPurchaseRows(g, this);
            break;
         case 27:
            GameCanvas.drawUpgradePanel(g, this);
            break;
         case 32:
            GameCanvas.drawShopList(g, this);
            break;
         case 33:
            GameCanvas.drawSkillPanel(g, this);
            break;
         case 34:
            GameCanvas.drawMenuHighlight(g, this);
            break;
         case 36:
            GameCanvas.paintLabel(g, this);
            break;
         case 37:
            GameCanvas.drawShopPanel(g, this);
            break;
         case 38:
            GameCanvas.drawStatusBar(g, this);
            break;
         case 39:
            GameCanvas.drawNoticePanel(g, this);
            break;
         case 40:
            GameCanvas.drawSummaryPanel(g, this);
            break;
         case 41:
            GameCanvas.drawDetailPanel(g, this);
            break;
         case 42:
            GameCanvas.drawRelicPanel(g, this);
            break;
         case 43:
            GameCanvas.drawCostPanel(g, this);
            break;
         case 45:
            GameCanvas.drawPanelDetails(g, this);
            break;
         case 46:
            GameCanvas.drawMapOverlay(g, this);
            break;
         case 47:
            GameCanvas.drawTitlePanel(g, this);
            break;
         case 48:
            GameCanvas.drawSavePanel(g, this);
            break;
         case 49:
            GameCanvas.drawMenu(g, this);
            break;
         case 52:
            GameCanvas.paintList(g, this);
            break;
         case 56:
            GameCanvas.drawBoardPanel(g, this);
            break;
         case 57:
            GameCanvas.drawCounter(g, this);
            break;
         case 58:
            GameCanvas.drawGrid(g, this);
            break;
         case 59:
            GameCanvas.fillScreen(g, this);
            break;
         case 60:
            GameCanvas.paintPanel(g, this);
            break;
         case 61:
            GameCanvas.drawAnimation(g);
            break;
         case 62:
            GameCanvas.drawCostLabels(g, this);
            break;
         case 63:
            GameCanvas.drawPanelItems(g, this);
            break;
         default:
            break;
         }
      }

      if(this.overlay != null && this.overlay.visible) {
         this.overlay.paint(g);
      }

      for(int i = 0; i < this.subCount; ++i) {
         if(this.subWidgets[i].visible) {
            this.subWidgets[i].paint(g);
         }
      }

   }

   /**
    * Steps the selection by one in response to a touch code, 2 for next and 0 for previous, from a
    * control region given as offsets from this widget's corner. A step in either direction also
    * moves the window one row when it can.
    */
   final void handleTouch(boolean vertical, int dx, int dy, int w, int h) {
      int current = GameCanvas.selectedRows[this.slot];
      int x = this.bounds[0];
      int y = this.bounds[1];
      int touch;
      if(vertical) {
         touch = GameCanvas.verticalTouch(y + dy + (h >> 1), x + dx - (w >> 1), y + dy, w, h);
      } else {
         touch = GameCanvas.horizontalTouch(x + dx + (w >> 1), x + dx - (w >> 1), y + dy, w, h);
      }

      if(touch == 2) {
         this.scrollToIndex(current, current + 1);
         // Example: 10 entries and 3 visible rows let scrollOffset reach 7.
         if(this.scrollOffset < this.itemCount - this.visibleRows) {
            ++this.scrollOffset;
            if(this.scrollItem != null) {
               this.scrollItem = this.scrollItem.next;
            }
         }

         this.resetState();
      } else if(touch == 0) {
         this.scrollToIndex(current, current - 1);
         if(this.scrollOffset > 0) {
            --this.scrollOffset;
            if(this.scrollItem != null) {
               this.scrollItem = this.scrollItem.prev;
            }
         }

         this.resetState();
      }

   }

   /**
    * Clears touch and key input and gives ticks back to the parent. A root widget with
    * needsRefresh releases the scene instead. Pending entries are dropped only outside pointer
    * mode.
    */
   final void refresh() {
      GameCanvas.touchX = -1;
      GameCanvas.touchY = -1;
      GameCanvas.resetKeyBuffer();
      setPointer(GameCanvas.touchX, GameCanvas.touchY);
      if(this.parent != null) {
         this.parent.pendingChild = -1;
      } else if(this.needsRefresh) {
         GameCanvas.releaseScene();
      }

      if(this.pendingCount > 0) {
         if(mode != 0) {
            this.clearPending();
         }
      }

   }

   /**
    * Releasing a child returns it to the pool, and its slot here is nulled so it is not released
    * twice.
    */
   final void clearChildren() {
      for(int i = 0; i < this.childTotal; ++i) {
         if(this.children != null && this.children[i] != null) {
            this.children[i].release();
            this.children[i] = null;
         }
      }

      this.childTotal = 0;
   }

   /**
    * Activates with no timeout, since -1 never counts down.
    */
   final void deactivate() {
      this.activate(-1);
   }

   /**
    * Unlike release, this keeps the widget itself and only returns its sub widgets to the pool.
    */
   final void clearSubs() {
      for(int i = 0; i < this.subCount; ++i) {
         this.subWidgets[i].release();
         this.subWidgets[i] = null;
      }

      this.subCount = 0;
   }

   /**
    * Makes this widget the one its parent ticks and clears any old input first. It resets result
    * and action, and with a positive timeout the widget closes after that many ticks.
    */
   final void activate(int timeout) {
      GameCanvas.touchX = -1;
      GameCanvas.touchY = -1;
      GameCanvas.resetKeyBuffer();
      setPointer(GameCanvas.touchX, GameCanvas.touchY);
      if(this.parent != null) {
         this.parent.pendingChild = this.indexInParent;
      }

      this.pendingChild = -1;
      this.visible = true;
      this.result = -1;
      this.action = 0;
      this.timeout = timeout;
   }

   /**
    * Keeps an existing array even when it is smaller, so capacity is fixed by the first call after
    * each release.
    */
   final void ensureData(int capacity) {
      if(this.data == null) {
         this.data = new int[capacity];
      }

   }

   /**
    * Grows by 8 when full: a full 8-value array becomes 16. Needs ensureData to have run first.
    */
   final void addData(int value) {
      if(this.dataCount >= this.data.length) {
         int[] nd = new int[this.data.length + 8];
         System.arraycopy(this.data, 0, nd, 0, this.data.length);
         this.data = nd;
      }

      this.data[this.dataCount] = value;
      ++this.dataCount;
   }

   final void setCursor(int cursor) {
      this.cursor = cursor;
      this.resetState();
   }

   /**
    * refresh runs first, so control returns to the parent before the widget is hidden.
    */
   final void hide() {
      this.refresh();
      this.visible = false;
   }

   /**
    * Resets the per-use fields before the widget goes back to the pool. childTotal is reset by
    * clearChildren. kind, slot, columns, visibleRows and wrap keep their old values until a later
    * setup assigns them.
    */
   final void clearAll() {
      this.dataCount = 0;
      this.subCount = 0;
      this.style = null;
      this.parent = null;
      this.selectedItem = null;
      this.scrollItem = null;
      this.buffer = null;
      this.clearPending();
      this.bounds = null;
      this.data = null;
   }

   /**
    * Resets the common state, runs the layout for the kind, and finally zeroes the selected row of
    * whatever slot the layout chose. Kinds without a case keep the frame attributes from earlier
    * use.
    */
   final void init(int kind) {
      this.kind = kind;
      this.itemCount = 0;
      this.action = 0;
      this.pendingChild = -1;
      this.result = -1;
      this.needsRefresh = false;
      this.scrollOffset = 0;
      this.timeout = -1;
      this.idleTicks = 0;
      this.cursor = 0;
      this.arg = 0;
      this.busy = false;
      switch(kind) {
      case 1:
         this.initToolbar();
         break;
      case 2:
         this.initTabList();
         break;
      case 4:
         this.initStatsPanel();
         break;
      case 5:
         this.initCarousel();
         break;
      case 6:
         this.initMainMenu();
         break;
      case 7:
         this.initProfileMenu();
         break;
      case 8:
         this.initOptionList();
         break;
      case 9:
         this.initDetailView();
         break;
      case 10:
         this.initInventory();
         break;
      case 11:
         this.initRowPair();
         break;
      case 12:
      case 13:
         this.initDualRow();
         break;
      case 14:
         this.initLabel();
         break;
      case 15:
         this.initDarkPanel();
         break;
      case 16:
         this.initSideArrows();
         break;
      case 17:
         this.initSettingsList();
         break;
      case 18:
         this.initLoadingScreen();
         break;
      case 19:
         this.initHeader();
         break;
      case 20:
         this.initCounterList();
         break;
      case 21:
         this.initNameEntry();
         break;
      case 22:
         this.initInfoPage();
         break;
      case 23:
         this.initThumbnailPage();
         break;
      case 24:
         this.initSelectorBar();
         break;
      case 25:
         this.initConfirm();
         break;
      case 26:
         this.initGridPage();
         break;
      case 27:
         this.initWaitMessage();
         break;
      case 32:
         this.initPurchase();
         break;
      case 33:
         this.initSplitScreen();
         break;
      case 34:
         this.initSlotGrid();
         break;
      case 35:
         this.initBlank();
         break;
      case 36:
         this.initSecondaryLabel();
         break;
      case 37:
         this.initShopList();
         break;
      case 38:
         this.initFormView();
         break;
      case 39:
         this.initSimpleBar();
         break;
      case 40:
         this.initBasketReport();
         break;
      case 41:
         this.initCostSummary();
         break;
      case 42:
         this.initSmallDialog();
         break;
      case 43:
         this.initTextBox();
         break;
      case 45:
         this.setFill(9, 10, 11, 15334396, 0);
         break;
      case 46:
         this.initThreeButton();
         break;
      case 47:
         this.initTable();
         break;
      case 48:
         this.initFourRows();
         break;
      case 49:
         this.initSimpleLayout();
         break;
      case 51:
         this.reset();
         break;
      case 52:
         this.initScrollFrame();
         break;
      case 55:
         this.initEmpty();
         break;
      case 56:
         this.initTwoRow();
         break;
      case 57:
         this.initFooter();
         break;
      case 58:
         this.initPickerView();
         break;
      case 59:
         this.setFill(-1, -1, -1, -1, 0);
         break;
      case 60:
         this.initAltPanel();
         break;
      case 61:
         this.initAnimation();
         break;
      case 62:
         this.initFullImage();
         break;
      case 63:
         this.initEmptyLayout();
         break;
      default:
         break;
      }

      // Runs after the layout, so it zeroes the slot the layout picked, such as 5 for the main
      // menu, not the one held before.
      GameCanvas.selectedRows[this.slot] = 0;
   }

   final void clearPending() {
      for(int i = 0; i < this.pendingCount; ++i) {
         this.pending[i] = null;
      }

      this.pendingCount = 0;
   }

   /**
    * When no sub widget is active, runs update, then the kind handler, then each pending widget,
    * then the overlay's visibility. Otherwise the whole tick is passed to the active sub widget.
    */
   final void tick() {
      if(this.pendingChild < 0) {
         this.update();
         switch(this.kind) {
         case 1:
            GameCanvas.updateWidgetState(this);
            break;
         case 2:
            GameCanvas.updateSubmenu(this);
            break;
         case 4:
            GameCanvas.updateDetailPanel(this);
            break;
         case 5:
            GameCanvas.updateIfIdle(this);
            break;
         case 6:
            GameCanvas.updateTransferMenu(this);
            break;
         case 7:
            GameCanvas.updateMoveMenu(this);
            break;
         case 8:
            GameCanvas.handleMergeStep(this);
            break;
         case 9:
            GameCanvas.updateRoute(this);
            break;
         case 10:
            GameCanvas.updateInventory(this);
            break;
         case 11:
            GameCanvas.handleSummaryPanel(this);
            break;
         case 12:
         case 13:
            GameCanvas.handleCostPanel(this);
            break;
         case 14:
            GameCanvas.updateLabel(this);
            break;
         case 15:
            GameCanvas.updateDarkPanel(this);
            break;
         case 17:
            GameCanvas.advanceChain(this);
            break;
         case 18:
            GameCanvas.handleBuy(this);
            break;
         case 20:
            GameCanvas.finishIfReady(this);
            break;
         case 21:
            this.handleTouch(true, 247, 20, 50, 60);
            break;
         case 22:
            GameCanvas.handleRecipePanel(this);
            break;
         case 23:
            GameCanvas.handleSellPanel(this);
            break;
         case 25:
            GameCanvas.updateBattleMenu(this);
            break;
         case 26:
            GameCanvas.handleUpgradePanel(this);
            break;
         case 27:
            GameCanvas.handlePurchasePhase(this);
            break;
         case 32:
            GameCanvas.handleShopList(this);
            break;
         case 33:
            GameCanvas.handleSkillPanel(this);
            break;
         case 34:
            GameCanvas.handleMenuChoice(this);
            break;
         case 35:
            GameCanvas.updateMenuLogic(this);
            break;
         case 36:
            GameCanvas.updateSecondaryLabel(this);
            break;
         case 37:
            GameCanvas.handleBoardPanel(this);
            break;
         case 38:
            GameCanvas.handleSlotPanel(this);
            break;
         case 40:
            GameCanvas.updateCounter(this);
            break;
         case 41:
            GameCanvas.tickSpawn(this);
            break;
         case 42:
            GameCanvas.handleClick(this);
            break;
         case 43:
            GameCanvas.tickTimer(this);
            break;
         case 46:
            GameCanvas.handleRelicPanel(this);
            break;
         case 47:
            GameCanvas.handleTitlePanel(this);
            break;
         case 48:
            GameCanvas.handleSavePanel(this);
            break;
         case 49:
            GameCanvas.showWindow(this);
            break;
         case 52:
            GameCanvas.updateScrollFrame(this);
            break;
         case 56:
            GameCanvas.advanceState(this);
            break;
         case 57:
            GameCanvas.updateFooter(this);
            break;
         case 58:
            this.handleGridTouch();
            break;
         case 60:
            GameCanvas.updateAltPanel(this);
            break;
         case 61:
            this.handleExit();
            break;
         case 62:
            GameCanvas.handleItemPanel(this);
            break;
         case 63:
            GameCanvas.prepareActor(this);
            break;
         default:
            break;
         }

         // Pending widgets tick after this widget's handler, so they see the selection and result
         // of this tick.
         for(int i = 0; i < this.pendingCount; ++i) {
            this.pending[i].tick();
         }

         if(this.overlay != null) {
            this.overlay.updateVisibility();
         }

         // The confirm and close flags last for one widget tick once resetPending is set, and are
         // cleared here together.
         if(resetPending) {
            resetPending = false;
            confirmRequested = false;
            closeRequested = false;
         }
      } else {
         // The active sub widget gets the tick. This widget's own timeout still counts down below.
         this.subWidgets[this.pendingChild].tick();
      }

      if(this.timeout > 0) {
         --this.timeout;
      }

   }

   /**
    * Applies the static command to this widget: 0 adds delay ticks, 1 jumps the selection to
    * cmdValue, 2 and 3 raise the confirm and close flags, 4 resets the selection to 0, and 5 sets
    * the input mode. cmdType and cmdValue are left as they are afterwards.
    */
   final void applyCommand() {
      int visitCount;
      switch(cmdType) {
      case 0:
         delayTicks += cmdValue;
         break;
      case 1:
         if(this.slot >= 0) {
            // Example: selected row 2 and cmdValue 5 give 3, so action becomes 5 and selectedItem
            // walks three nodes forward. A jump to the same row leaves action unchanged.
            visitCount = cmdValue - GameCanvas.selectedRows[this.slot];
            GameCanvas.selectedRows[this.slot] = cmdValue;
            if(visitCount > 0) {
               this.action = 5;
               if(this.selectedItem != null) {
                  for(int i = 0; i < visitCount; ++i) {
                     this.selectedItem = this.selectedItem.next;
                  }
               }
            } else if(visitCount < 0) {
               this.action = 4;
               visitCount = Math.abs(visitCount);
               if(this.selectedItem != null) {
                  for(int i = 0; i < visitCount; ++i) {
                     this.selectedItem = this.selectedItem.prev;
                  }
               }
            }
         }
         break;
      case 2:
         confirmRequested = true;
         break;
      case 3:
         closeRequested = true;
         break;
      case 4:
         if(this.slot >= 0) {
            GameCanvas.selectedRows[this.slot] = 0;
         }
         break;
      case 5:
         // Only the low byte of cmdValue is kept.
         mode = (byte)cmdValue;
      }

   }
}
