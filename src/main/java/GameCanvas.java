/*
 * Loads a whitespace-separated text resource into static tables of sprite frames, items, heroes,
 * map tiles, NPCs and strings. It then runs a loop every 50 ms that advances either the open
 * widget screen or the field scene, and paints the tile map, the actors and any widgets. Input
 * callbacks only record pointer positions and queue key codes; tick consumes them once, as widget
 * commands when a screen is open or as toolbar, NPC-tap and walking input otherwise. Widget and
 * SpriteActor read this static state and call the tick and paint hooks below, and most tick hooks
 * end in settle, which closes a screen or activates its next input. The constructor must load the
 * data before Widget.initPool and the display actor are set up, and the pointer is visible to
 * widgets only during the tick that follows a press.
 */
import java.io.*;
import java.util.*;
import javax.microedition.lcdui.*;

/**
 * The game: the scene, the loop, the data loader and the hooks that Widget and SpriteActor call.
 * Its state is static, as the other classes read it.
 */
public final class GameCanvas extends Canvas implements Runnable {

   // One more than a tile, so the edge probes of SpriteActor.moveBy, every 16 units plus the far
   // corner, all land on pixels of the box.
   static final int HIT_SIZE = 17;
   /**
    * A follower only moves once the larger of its axis distances to the member ahead exceeds this
    * many units.
    */
   static final int FOLLOW_GAP = 20;
   /**
    * Base id of item names in the string table: the name of item 3 is string 78.
    */
   static final int ITEM_NAMES = 75;
   /**
    * Indexed by a hit area's action in drawRows, so every action drawn there must be 0 to 6;
    * actions 2 and 3 replace their glyph with a row label.
    */
   static final String[] GLYPHS = {"", "ok", "", "", "x", "<", ">"};
   /**
    * Every hero read from the data, whether in the party or not.
    */
   static SpriteActor[] heroes;
   /**
    * Maps a party position to a hero index: actors[i] is heroes[armyIndices[i]] for i below
    * partySize.
    */
   static int[] armyIndices;
   static int partySize;
   /**
    * The party leader, actors[0]; it receives bought items, handles the action each scene tick and
    * is the target the first follower walks to.
    */
   static SpriteActor focusActor;
   // The party first, then the NPCs.
   static SpriteActor[] actors;
   /**
    * Eleven item lists filled at load; activeSlot picks the one getActiveSlot returns.
    */
   static ItemNode[] itemLists;
   /**
    * Scratch list that findItems clears and refills on each call.
    */
   static ItemNode foundItems = new ItemNode();
   static int activeSlot;
   /**
    * Thirty-one columns per item id: column 0 is the kind, 1 the group, 2 an effect timer index, 3
    * that timer's length, 4 the cooldown, 29 an index into GameConstants.valueTable and 30 the
    * value passed as ItemNode's last field.
    */
   static int[][] itemTable;
   static int[][] effectTable;
   /**
    * Maps a chosen toolbar row to the screen kind openChoice opens; tabKinds does the same for
    * submenus.
    */
   static int[] toolbarKinds;
   static int[] tabKinds;
   static int mapWidth;
   static int mapHeight;
   /**
    * Row-major, one entry per 16 by 16 pixel tile; a value of 1 is a wall for painting and for
    * isWall.
    */
   static int[] tiles;
   /**
    * String id to text, read from the lines after the numeric tables.
    */
   static Hashtable strings;
   static Image[] sheets;
   static Image dimImage;
   static Random random = new Random();
   /**
    * The selected row of each widget slot; openScreen replaces the array so a new screen starts
    * with every row at 0.
    */
   static int[] selectedRows = new int[40];
   /**
    * Element 0 holds the screen kind of the current encounter, or -1 when none.
    */
   static int[] battleIds = {-1};
   static int battlePhase;
   /**
    * tickScene watches for this turning from false to true during an actor's update; releaseScene
    * clears it so the next encounter can be noticed.
    */
   static boolean inEncounter;
   static int chosenZone;
   /**
    * Direction the leader is pushed this scene tick: a held direction key first, else the pointer
    * hold, else -1.
    */
   static int heldDirection = -1;
   /**
    * Row confirmed during this tick, or -1; tick clears it before anything else runs.
    */
   static int chosenIndex = -1;
   static int drawMask;
   /**
    * True when the latest stepCursor call wrapped from one end of a list to the other.
    */
   static boolean wrapped;
   /**
    * Position of the latest press, handed to Widget for one tick and then reset to -1.
    */
   static int touchX = -1;
   static int touchY = -1;
   /**
    * Where the pointer is held, -1 after release; it steers the leader while no direction key is
    * held.
    */
   static int holdX = -1;
   static int holdY = -1;
   /**
    * Direction of the latest pressed direction key, -1 once that key is released.
    */
   static int keyDir = -1;
   /**
    * Pending row step, -1 for up and 1 for down, consumed and zeroed by stepCursor.
    */
   static int cursorStep;
   /**
    * Codes queued by the input callbacks between ticks; once sixteen are waiting, further codes
    * are dropped until the next tick empties it.
    */
   static int[] keyQueue = new int[16];
   static int keyCount;
   static Widget screen;
   /**
    * Full-screen widget painted under the screen; it is created when a screen opens over the scene
    * and kept while one screen replaces another.
    */
   static Widget backdrop;
   static Widget notice;
   /**
    * Ticks left before the notice is released.
    */
   static int noticeTicks;
   /**
    * Scene ticks since start, used to run party upkeep every twentieth tick.
    */
   static int ticks;
   /**
    * Parse buffer and cursor for load; text is set to null when loading ends.
    */
   private static String text;
   private static int textPos;
   /**
    * Volatile because stop is called from another thread than the loop that reads it.
    */
   private volatile boolean running;

   GameCanvas() {
      this.setFullScreenMode(true);
      try {
         // A failed read becomes a RuntimeException, since a constructor here cannot pass the
         // checked exception on.
         load();
      } catch(IOException e) {
         throw new RuntimeException(e.toString());
      }

      Widget.initPool();
      // The display actor uses the UI sheet, so the sheets must already be loaded.
      Widget.setDisplay(new SpriteActor(0, 0, 0, sheets[0], false));
   }

   // Reads the data resource: numbers separated by blanks, each table preceded by its size, in a
   // fixed order, then one "id text" string per line.
   private static void load() throws IOException {
      // Sheet 0 holds the UI and sheet 1 the actors; load reads one set of frame tables per sheet
      // in this order.
      sheets = new Image[] {Image.createImage("/ui.png"), Image.createImage("/actors.png")};
      InputStream in = GameCanvas.class.getResourceAsStream("/game.txt");
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[1024];
      // Copies the resource until read returns -1 for end of stream.
      for(int n = in.read(buffer); n > 0; n = in.read(buffer)) {
         out.write(buffer, 0, n);
      }

      in.close();
      text = new String(out.toByteArray(), "UTF-8");
      textPos = 0;
      int sheetCount = sheets.length;
      SpriteActor.frameRects = new short[sheetCount][];
      SpriteActor.frameParts = new short[sheetCount][];
      SpriteActor.frameOffsets = new short[sheetCount][];
      SpriteActor.frameIds = new byte[sheetCount][];
      SpriteActor.stateOffsets = new short[sheetCount][];
      SpriteActor.frameTicks = new byte[sheetCount][];
      SpriteActor.frameAnchors = new byte[sheetCount][];
      // Seven tables per sheet, each a count followed by that many numbers, read in exactly this
      // order.
      for(int s = 0; s < sheetCount; ++s) {
         SpriteActor.frameRects[s] = shorts();
         SpriteActor.frameParts[s] = shorts();
         SpriteActor.frameOffsets[s] = shorts();
         SpriteActor.frameIds[s] = bytes();
         SpriteActor.stateOffsets[s] = shorts();
         SpriteActor.frameTicks[s] = bytes();
         SpriteActor.frameAnchors[s] = bytes();
      }

      // Each table begins with its row count followed by rows of a fixed column count.
      itemTable = rows(31);
      effectTable = rows(6);
      // A hero record: two constructor values, a position, flag 14, a stats list, a menu entries
      // list and a list of item id and amount pairs.
      heroes = new SpriteActor[nextInt()];
      for(int i = 0; i < heroes.length; ++i) {
         SpriteActor hero = new SpriteActor(0, nextInt(), nextInt(), sheets[1], true);
         hero.setPosition(nextInt(), nextInt());
         hero.flags[14] = (short) nextInt();
         hero.setHitBox(HIT_SIZE, HIT_SIZE);
         hero.stats = ints();
         hero.menuEntries = ints();
         // Sized so any effect timer index in itemTable column 2 up to 68 fits.
         hero.effectTimers = new int[69];
         hero.items = new ItemNode();
         hero.linkedItems = new ItemNode();
         int[] items = ints();
         for(int j = 0; j < items.length; j += 2) {
            hero.addItem(items[j], items[j + 1]);
         }

         heroes[i] = hero;
      }

      // partySize must not exceed the length of armyIndices, which fills the first actors.
      armyIndices = ints();
      partySize = nextInt();
      // Each list is given as id and amount pairs; kind, value and extra come from the item's
      // table row, so pair (5, 2) adds item 5 with kind itemTable[5][0], amount 2 and value
      // valueTable[itemTable[5][29]].
      itemLists = new ItemNode[11];
      for(int i = 0; i < itemLists.length; ++i) {
         itemLists[i] = new ItemNode();
         int[] items = ints();
         for(int j = 0; j < items.length; j += 2) {
            int[] row = itemTable[items[j]];
            ItemNode.add(itemLists[i], items[j], row[0], items[j + 1], GameConstants.valueTable[row[29]], row[30]);
         }
      }

      // The map size comes first, then width times height tile values in row-major order.
      mapWidth = nextInt();
      mapHeight = nextInt();
      tiles = new int[mapWidth * mapHeight];
      for(int i = 0; i < tiles.length; ++i) {
         tiles[i] = nextInt();
      }

      int npcCount = nextInt();
      // Party members first and NPCs after them, an order the scene loops rely on by starting NPC
      // scans at partySize.
      actors = new SpriteActor[partySize + npcCount];
      for(int i = 0; i < partySize; ++i) {
         actors[i] = heroes[armyIndices[i]];
      }

      focusActor = actors[0];
      // An NPC record: position, flags 0, 6 and 8, a template index, zone pairs, waypoint pairs, a
      // target point and a velocity.
      for(int i = partySize; i < actors.length; ++i) {
         SpriteActor npc = new SpriteActor(0, 1, 2, sheets[1], true);
         npc.setPosition(nextInt(), nextInt());
         // The starting position is kept apart from the position the NPC later moves to.
         npc.spawnX = npc.posX;
         npc.spawnY = npc.posY;
         npc.flags[0] = (short) nextInt();
         npc.flags[6] = (short) nextInt();
         npc.flags[8] = (short) nextInt();
         // The template is counted from the first NPC and must name an earlier NPC, as later
         // entries of actors are still null here.
         int template = nextInt();
         if(template >= 0) {
            npc.copyStateFrom(actors[partySize + template]);
         }

         npc.setHitBox(HIT_SIZE, HIT_SIZE);
         int[] entries = ints();
         for(int j = 0; j < entries.length; j += 2) {
            npc.addZone(entries[j], entries[j + 1]);
         }

         int[] steps = ints();
         for(int j = 0; j < steps.length; j += 2) {
            npc.addWaypoint((byte) steps[j], (short) steps[j + 1]);
         }

         npc.setTarget(nextInt(), nextInt());
         npc.velX = (short) nextInt();
         npc.velY = (short) nextInt();
         actors[i] = npc;
      }

      toolbarKinds = ints();
      tabKinds = ints();
      // String lines start after the newline that follows the last number, so the rest of that
      // line is skipped.
      strings = new Hashtable();
      int end = text.indexOf('\n', textPos);
      while(end >= 0) {
         int start = end + 1;
         end = text.indexOf('\n', start);
         // A final line without a newline still counts, since end is -1 there.
         String line = text.substring(start, end < 0 ? text.length() : end).trim();
         int space = line.indexOf(' ');
         // Lines without a space after at least one character are skipped; a later line with the
         // same id replaces the earlier text.
         if(space > 0) {
            strings.put(Integer.valueOf(line.substring(0, space)), line.substring(space + 1));
         }
      }

      // Drops the buffer so its memory can be reclaimed after loading.
      text = null;
   }

   /**
    * Skips every character at or below a space, then reads to the next one; running out of text
    * while skipping throws, so the data must hold every number load asks for.
    */
   private static int nextInt() {
      while(text.charAt(textPos) <= ' ') {
         ++textPos;
      }

      int start = textPos;
      while(textPos < text.length() && text.charAt(textPos) > ' ') {
         ++textPos;
      }

      return Integer.parseInt(text.substring(start, textPos));
   }

   /**
    * A count followed by that many numbers.
    */
   private static int[] ints() {
      int[] table = new int[nextInt()];
      for(int i = 0; i < table.length; ++i) {
         table[i] = nextInt();
      }

      return table;
   }

   /**
    * Each value is cast to short, so numbers outside the short range wrap.
    */
   private static short[] shorts() {
      int[] table = ints();
      short[] result = new short[table.length];
      for(int i = 0; i < table.length; ++i) {
         result[i] = (short) table[i];
      }

      return result;
   }

   private static byte[] bytes() {
      int[] table = ints();
      byte[] result = new byte[table.length];
      for(int i = 0; i < table.length; ++i) {
         result[i] = (byte) table[i];
      }

      return result;
   }

   /**
    * Reads a row count, then that many rows of columns numbers each.
    */
   private static int[][] rows(int columns) {
      int[][] table = new int[nextInt()][columns];
      for(int i = 0; i < table.length; ++i) {
         for(int j = 0; j < columns; ++j) {
            table[i][j] = nextInt();
         }
      }

      return table;
   }

   /**
    * Each frame ticks, repaints and waits for the paint with serviceRepaints, then sleeps what is
    * left of 50 ms: a 12 ms frame sleeps 38 ms, one over 50 ms does not sleep at all.
    */
   public void run() {
      this.running = true;
      while(this.running) {
         long start = System.currentTimeMillis();
         this.tick();
         this.repaint();
         this.serviceRepaints();
         long rest = 50 - (System.currentTimeMillis() - start);
         if(rest > 0) {
            try {
               Thread.sleep(rest);
            } catch(InterruptedException e) {
               // An interrupt ends the loop just as stop does.
               this.running = false;
            }
         }
      }

      // Actors are released only after the loop has ended.
      for(int i = 0; i < actors.length; ++i) {
         actors[i].release();
      }
   }

   /**
    * The loop exits after the frame in progress.
    */
   final void stop() {
      this.running = false;
   }

   final void tick() {
      chosenIndex = -1;
      // The press is visible to widgets only during this tick, then both copies are cleared.
      Widget.setPointer(touchX, touchY);
      touchX = -1;
      touchY = -1;
      if(screen != null) {
         this.applyKeys();
         screen.tick();
      } else {
         this.tickScene();
      }

      Widget.setPointer(-1, -1);
      // The decrement runs only while the counter is positive, so a notice with noticeTicks 1 is
      // released on the next tick.
      if(noticeTicks > 0 && --noticeTicks == 0) {
         notice.release();
         notice = null;
      }
   }

   /**
    * Steps the field scene in this order: toolbar opening, NPC taps, movement input, actor
    * updates, leader action, periodic upkeep, then any encounter.
    */
   private void tickScene() {
      int px = Widget.pointerX;
      int py = Widget.pointerY;
      boolean toolbar = py >= 0 && py < 30;
      for(int i = 0; i < keyCount; ++i) {
         // Code -6 opens the toolbar just as a tap in the top 30 pixels does; the queue is emptied
         // in either case.
         toolbar |= keyQueue[i] == -6;
      }

      keyCount = 0;
      if(toolbar) {
         openScreen(1);
         return;
      }

      // Skipped when there is no press; the first NPC whose box holds the tapped pixel turns to
      // the leader and opens the screen of its first zone.
      for(int i = partySize; i < actors.length && px >= 0; ++i) {
         if(actors[i].collidesWith(px, py, 1, 1)) {
            actors[i].faceTowards(focusActor.posX, focusActor.posY, 0);
            openScreen(actors[i].zones[0]);
            return;
         }
      }

      // With no key held, a hold at (160, 110) and the leader at (100, 100) gives dx 60 against dy
      // 10, so direction 1, right.
      heldDirection = keyDir >= 0 ? keyDir : holdX >= 0 ? directionBetween(focusActor.posX, focusActor.posY, holdX, holdY) : -1;
      SpriteActor met = null;
      for(int i = 0; i < actors.length; ++i) {
         // Remembers the actor whose own update turned the encounter flag on.
         boolean wasInEncounter = inEncounter;
         actors[i].update();
         if(!wasInEncounter && inEncounter) {
            met = actors[i];
         }
      }

      focusActor.handleAction();
      // Runs once every 20 scene ticks, about once a second while frames keep to 50 ms.
      if(++ticks % 20 == 0) {
         for(int i = 0; i < partySize; ++i) {
            actors[i].tickEffects();
            actors[i].regenStat();
            actors[i].decayItemCooldowns();
         }
      }

      // The encounter screen opens after every actor has updated and the leader has acted.
      if(met != null) {
         battleIds[0] = chosenZone;
         if(met.overlay == null) {
            met.overlay = new SpriteActor(0, 0, 1, sheets[0], true);
         }

         met.flags[10] = 20;
         openScreen(chosenZone);
      }
   }

   /**
    * Draws on a fixed 640 by 360 area: a green ground, a grey square for each wall tile, the
    * actors, then any screen and notice.
    */
   protected void paint(Graphics g) {
      g.setClip(0, 0, 640, 360);
      g.setColor(0x2f4f2f);
      g.fillRect(0, 0, 640, 360);
      g.setColor(0x777777);
      for(int i = 0; i < tiles.length; ++i) {
         if(tiles[i] == 1) {
            // Tile i sits at column i % mapWidth and row i / mapWidth, times 16; with mapWidth 40
            // tile 85 is drawn at (80, 32).
            g.fillRect(i % mapWidth << 4, i / mapWidth << 4, 16, 16);
         }
      }

      // Actors are drawn in array order, so NPCs draw over the party.
      for(int i = 0; i < actors.length; ++i) {
         actors[i].drawAt(g, 0, 0);
         actors[i].drawOverlay(g, 0, 0);
      }

      if(screen != null) {
         // The backdrop is painted before the screen so the screen stays on top.
         backdrop.paint(g);
         screen.paint(g);
      }

      if(notice != null) {
         // The clip is reset because widget painting may have narrowed it.
         g.setClip(0, 0, 640, 360);
         notice.paint(g);
      }
   }

   protected void pointerPressed(int x, int y) {
      touchX = x;
      touchY = y;
      holdX = x;
      holdY = y;
      // Code 0 lets applyKeys turn the tap into a pointer command.
      this.queueKey(0);
   }

   protected void pointerDragged(int x, int y) {
      holdX = x;
      holdY = y;
   }

   protected void pointerReleased(int x, int y) {
      holdX = -1;
      holdY = -1;
   }

   protected void keyPressed(int keyCode) {
      int dir = this.direction(keyCode);
      if(dir >= 0) {
         // Every key is still queued, so a direction key reaches an open screen as well.
         keyDir = dir;
      }

      this.queueKey(keyCode);
   }

   protected void keyRepeated(int keyCode) {
      // A held key is queued once more with a mark, for the delay command.
      this.queueKey(keyCode);
      this.queueKey(1);
   }

   protected void keyReleased(int keyCode) {
      // Releasing a direction other than the latest one pressed leaves keyDir as it is.
      if(this.direction(keyCode) == keyDir) {
         keyDir = -1;
      }
   }

   private int direction(int keyCode) {
      // Codes -6 and -7 never count as directions; they are kept for the toolbar and close
      // commands.
      if(keyCode == -6 || keyCode == -7) {
         return -1;
      }

      switch(this.getGameAction(keyCode)) {
      case UP:
         return 0;
      case RIGHT:
         return 1;
      case DOWN:
         return 2;
      case LEFT:
         return 3;
      default:
         return -1;
      }
   }

   // 0 stands for a pointer press and 1 for a repeat of the key before it.
   private void queueKey(int keyCode) {
      if(keyCount < keyQueue.length) {
         keyQueue[keyCount++] = keyCode;
      }
   }

   // Turns the queued keys into commands for the innermost active widget of the open screen.
   private void applyKeys() {
      // The loop stops when a command closes the screen, and innermost is looked up again for each
      // command because a command may change which widget is pending.
      for(int i = 0; i < keyCount && screen != null; ++i) {
         int code = keyQueue[i];
         if(code == 0) {
            command(5, 0);
         } else if(code == 1) {
            command(0, 2);
         } else {
            // Every real key first sends command 5 with value 1, then its own command.
            command(5, 1);
            if(code == -7) {
               command(3, 0);
               Widget.resetPending = true;
            } else if(code >= KEY_NUM1 && code <= KEY_NUM9) {
               // A digit past the last row is ignored.
               if(code - KEY_NUM1 < innermost().itemCount) {
                  command(1, code - KEY_NUM1);
               }
            } else if(code == KEY_NUM0) {
               // KEY_NUM0 sends index 0, the same row as KEY_NUM1.
               command(1, 0);
            } else if(code != -6) {
               int action = this.getGameAction(code);
               if(action == FIRE) {
                  command(2, 0);
                  Widget.resetPending = true;
               } else if(action == UP || action == DOWN) {
                  // Up and down only set cursorStep; stepCursor applies it when the widget ticks.
                  cursorStep = action == UP ? -1 : 1;
               }
            }
         }
      }

      keyCount = 0;
   }

   /**
    * Follows pendingChild links down from the screen until a widget has none, that is a negative
    * index.
    */
   private static Widget innermost() {
      Widget w = screen;
      while(w.pendingChild >= 0) {
         w = w.subWidgets[w.pendingChild];
      }

      return w;
   }

   /**
    * The command travels through Widget's static fields, so they must be set before applyCommand
    * runs.
    */
   private static void command(int type, int value) {
      Widget.cmdType = type;
      Widget.cmdValue = value;
      innermost().applyCommand();
   }

   static void resetKeyBuffer() {
      keyCount = 0;
      cursorStep = 0;
   }

   /**
    * Moves the row of w one step for the pending up or down key, wrapping where w.wrap (then
    * wrapped) or clamping. A confirm makes the row this tick's choice.
    */
   static int stepCursor(Widget w) {
      // The step is used up at once, so one key press moves the row at most once.
      int row = selectedRows[w.slot];
      int target = row + cursorStep;
      cursorStep = 0;
      wrapped = false;
      if(target != row) {
         // With five rows, row 4 and a step of 1 gives target 5, which wraps to 0 and sets
         // wrapped.
         if(w.wrap && (target < 0 || target >= w.itemCount)) {
            target = target < 0 ? w.itemCount - 1 : 0;
            wrapped = true;
         } else {
            // Without wrap the row is clamped, and the linked item moves only when the row did; an
            // empty list clamps to -1.
            target = Math.min(Math.max(target, 0), w.itemCount - 1);
            if(w.selectedItem != null && target != row) {
               w.selectedItem = target > row ? w.selectedItem.next : w.selectedItem.prev;
            }
         }
      }

      selectedRows[w.slot] = target;
      // Only a confirm request turns the row into this tick's choice.
      chosenIndex = Widget.confirmRequested ? target : -1;
      return target;
   }

   /**
    * Replaces the open screen with a new one of that kind in the centred 360 by 240 area.
    */
   static void openScreen(int kind) {
      if(screen != null) {
         // Releasing the old screen keeps the backdrop for the new one.
         screen.release();
      } else {
         backdrop = Widget.obtain();
         backdrop.initScreen(59, 0, 0, 640, 360, true);
      }

      // Grids take their slot after init clears it, so no row of an earlier screen may stay.
      selectedRows = new int[selectedRows.length];
      screen = Widget.obtain();
      screen.initScreen(kind, 140, 40, 360, 240, true);
      // Set after init, which clears it.
      screen.needsRefresh = true;
      // Activates the new screen with no row preset.
      screen.activate(-1);
   }

   /**
    * Needs an open screen and backdrop, since both are released without a null check.
    */
   static void releaseScene() {
      screen.release();
      backdrop.release();
      screen = null;
      backdrop = null;
      inEncounter = false;
   }

   static void resetScene() {
      heldDirection = -1;
      stopWalking();
   }

   static void resetBattle() {
      battleIds[0] = -1;
      for(int i = 0; i < partySize; ++i) {
         // Cooldowns are reset for the party members only.
         actors[i].resetItemCooldowns();
      }
   }

   // Scene helpers

   static int randomRange(int a, int b) {
      // Both ends are included: (3, 5) gives 3 plus nextInt(3), so 3, 4 or 5; b below a throws, as
      // nextInt needs a positive bound.
      return a + random.nextInt(b - a + 1);
   }

   static int distanceSquared(int x1, int y1, int x2, int y2) {
      // Squared, so callers compare it with a squared radius and need no square root.
      return (x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1);
   }

   static int divide(int a, int b) {
      // Integer division, truncating toward zero, so -7 by 2 gives -3; b of 0 throws
      // ArithmeticException.
      return a / b;
   }

   static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
      // Edges are half-open, so boxes that only touch do not overlap: (0, 0, 16, 16) and (16, 0,
      // 16, 16) fail at 16 < 16.
      return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
   }

   // 0 up, 1 right, 2 down, 3 left along the larger axis; -1 for the same point.
   static int directionBetween(int x1, int y1, int x2, int y2) {
      int dx = x2 - x1;
      int dy = y2 - y1;
      if(dx == 0 && dy == 0) {
         return -1;
      } else if(Math.abs(dx) > Math.abs(dy)) {
         return dx > 0 ? 1 : 3;
      } else {
         return dy > 0 ? 2 : 0;
      }
   }

   static boolean isOutOfBounds(int x, int y) {
      // Coordinates are in pixels, so the map is mapWidth times 16 wide.
      return x < 0 || y < 0 || x >= mapWidth << 4 || y >= mapHeight << 4;
   }

   private static boolean isWall(int x, int y) {
      // Anything off the map counts as a wall, which keeps the tile index below in range.
      return isOutOfBounds(x, y) || tiles[(y >> 4) * mapWidth + (x >> 4)] == 1;
   }

   /**
    * The free units, 0 to dist, that an edge at x,y can move in dir before it enters a wall
    * tile. Moving up or left the edge is the first pixel of the box, moving right or down the
    * first pixel past it.
    */
   static int freeDistance(int x, int y, int dir, int dist) {
      // Moving right from x 30 with dist 5 and a wall tile starting at 32 checks 30 and 31, meets
      // the wall at 32 and returns 2.
      for(int d = 0; d < dist; ++d) {
         int px = dir == 1 ? x + d : dir == 3 ? x - d - 1 : x;
         int py = dir == 2 ? y + d : dir == 0 ? y - d - 1 : y;
         if(isWall(px, py)) {
            return d;
         }
      }

      return dist;
   }

   // The side to slide along after a move in dir was cut short, toward the free side; -1 when
   // neither side is free, which moveBy takes as no move.
   static int slideDirection(int x, int y, int w, int h, int dir) {
      // Checks the two corners just ahead of the box; if exactly one is blocked the slide goes
      // toward the other, so moving up with only the left corner blocked gives 1, right.
      if(dir == 0 || dir == 2) {
         int aheadY = dir == 0 ? y - 1 : y + h;
         boolean left = isWall(x, aheadY);
         return left == isWall(x + w - 1, aheadY) ? -1 : left ? 1 : 3;
      }

      int aheadX = dir == 3 ? x - 1 : x + w;
      boolean top = isWall(aheadX, y);
      return top == isWall(aheadX, y + h - 1) ? -1 : top ? 2 : 0;
   }

   // The gap to the nearest NPC hit box ahead within dist, or -1.
   static int distanceToBlocker(int x, int y, int w, int h, int dir, int dist) {
      // Only NPC boxes count, placed at the actor's position plus hitBox offsets 0 and 1 with size
      // 2 and 3.
      int nearest = -1;
      for(int i = partySize; i < actors.length; ++i) {
         short[] box = actors[i].hitBox;
         int bx = actors[i].posX + box[0];
         int by = actors[i].posY + box[1];
         int gap;
         boolean across;
         if(dir == 0 || dir == 2) {
            gap = dir == 0 ? y - (by + box[3]) : by - (y + h);
            across = x < bx + box[2] && bx < x + w;
         } else {
            gap = dir == 3 ? x - (bx + box[2]) : bx - (x + w);
            across = y < by + box[3] && by < y + h;
         }

         // Boxes already overlapping (gap below 0) are ignored, and a gap equal to dist is out of
         // reach: a box edge at 27 and an NPC box at 30 give gap 3, found when dist is 5.
         if(across && gap >= 0 && gap < dist && (nearest < 0 || gap < nearest)) {
            nearest = gap;
         }
      }

      return nearest;
   }

   // Party members 1 to partySize - 1 step after the one before them.
   static void moveFollowers() {
      // Members move in order, so each one chases where the member ahead now stands.
      for(int i = 1; i < partySize; ++i) {
         SpriteActor ahead = actors[i - 1];
         SpriteActor follower = actors[i];
         // The larger axis distance less FOLLOW_GAP, so a member 50 units behind has gap 30 and
         // moves at most 12 units this tick.
         int gap = Math.max(Math.abs(ahead.posX - follower.posX), Math.abs(ahead.posY - follower.posY)) - FOLLOW_GAP;
         if(gap > 0) {
            follower.moveBy(directionBetween(follower.posX, follower.posY, ahead.posX, ahead.posY), Math.min(gap, 12), true, false);
         }
      }
   }

   // Party members in a walking state return to the matching standing state.
   static void stopWalking() {
      for(int i = 0; i < partySize; ++i) {
         SpriteActor hero = actors[i];
         // Bit 4 of animState marks a walking state, and subtracting 4 clears exactly that bit.
         if((hero.animState & 4) != 0) {
            hero.setState(hero.animState - 4);
            hero.prevState = hero.animState;
         }
      }
   }

   // Screen helpers

   // 0 when the pointer is in the area above midY, 2 below it, -1 outside the area.
   static int verticalTouch(int midY, int x, int y, int w, int h) {
      // With an area from y 100, 60 high and midY 130, a pointer at y 140 gives 2.
      return !inside(x, y, w, h) ? -1 : Widget.pointerY < midY ? 0 : 2;
   }

   // 0 when the pointer is in the area left of midX, 2 right of it, -1 outside the area.
   static int horizontalTouch(int midX, int x, int y, int w, int h) {
      return !inside(x, y, w, h) ? -1 : Widget.pointerX < midX ? 0 : 2;
   }

   private static boolean inside(int x, int y, int w, int h) {
      // Half-open bounds on the current Widget pointer; with no pointer (-1) any area with x at 0
      // or above misses.
      return Widget.pointerX >= x && Widget.pointerX < x + w && Widget.pointerY >= y && Widget.pointerY < y + h;
   }

   static String lookupString(int id) {
      String s = (String) strings.get(Integer.valueOf(id));
      // Unknown ids give an empty string, so nothing is drawn for them.
      return s == null ? "" : s;
   }

   private static Font font(int size) {
      // Size 0 is the small font, any other value the medium one.
      return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, size == 0 ? Font.SIZE_SMALL : Font.SIZE_MEDIUM);
   }

   // The number of lines text wraps to at that width in the small (0) or medium (1) font.
   static int measureText(String text, int width, int font) {
      // Passing no Graphics makes wrapText only count lines.
      return wrapText(null, text, 0, 0, width, font);
   }

   // Wraps text at spaces to lines no wider than width, drawing them from x,y when g is set.
   private static int wrapText(Graphics g, String text, int x, int y, int width, int size) {
      Font font = font(size);
      int lines = 0;
      String line = "";
      int pos = 0;
      while(pos < text.length()) {
         int space = text.indexOf(' ', pos);
         if(space < 0) {
            space = text.length();
         }

         String word = text.substring(pos, space);
         String joined = line.length() == 0 ? word : line + " " + word;
         // If "aa bb" fits but "aa bb cc" does not, "aa bb" is emitted and "cc" starts the next
         // line, for 2 lines in all.
         if(line.length() > 0 && font.stringWidth(joined) > width) {
            drawLine(g, line, x, y + lines++ * font.getHeight(), size);
            line = word;
         } else {
            line = joined;
         }

         pos = space + 1;
      }

      if(line.length() > 0) {
         drawLine(g, line, x, y + lines++ * font.getHeight(), size);
      }

      return lines;
   }

   private static void drawText(Graphics g, String text, int x, int y, int size, int anchor) {
      // Colour and font are set on every call, so earlier drawing cannot change them.
      g.setColor(0);
      g.setFont(font(size));
      g.drawString(text, x, y, anchor);
   }

   private static void drawLine(Graphics g, String line, int x, int y, int size) {
      if(g != null) {
         drawText(g, line, x, y, size, Graphics.TOP | Graphics.LEFT);
      }
   }

   // Shows the list after head in w, from the first item moved on row places.
   static void showList(int row, Widget w, ItemNode head) {
      ItemNode item = head.next;
      for(int i = 0; i < row && item != null; ++i) {
         item = item.next;
      }

      w.selectedItem = item;
      w.scrollItem = item;
      w.itemCount = head.count();
   }

   static void showItemsOfKind(int kind, Widget w, int group) {
      findItems(kind, group);
      showList(0, w, foundItems);
   }

   // Refills foundItems with the items of that kind, and group unless -1; returns how many.
   static int findItems(int kind, int group) {
      // Scans the whole table in id order and adds each match once with amount 1.
      foundItems.clear();
      for(int id = 0; id < itemTable.length; ++id) {
         int[] row = itemTable[id];
         if(row[0] == kind && (group == -1 || row[1] == group)) {
            ItemNode.add(foundItems, id, kind, 1, GameConstants.valueTable[row[29]], row[30]);
         }
      }

      return foundItems.count();
   }

   static ItemNode getActiveSlot() {
      // The first node after the head of the list that activeSlot picks.
      return itemLists[activeSlot].next;
   }

   /**
    * Writes two values, the last index plus one and the total, then four values per held item; a
    * holding of 3 worth 10 and 2 worth 5 gives a total of 40.
    */
   static void writeBasketReport(Widget w) {
      int total = 0;
      for(ItemNode item = focusActor.items.next; item != null; item = item.next) {
         total += item.value * item.amount;
      }

      w.addData(focusActor.getLastIndex() + 1);
      w.addData(total);
      for(ItemNode item = focusActor.items.next; item != null; item = item.next) {
         w.addData(item.id);
         w.addData(item.amount);
         w.addData(item.value);
         w.addData(item.extra);
      }
   }

   /**
    * Three values per linked item, the shape drawDetailPanel's drawData(w, 0, 3) lays out one item
    * a line.
    */
   static void writeCostSummary(Widget w) {
      for(ItemNode item = focusActor.linkedItems.next; item != null; item = item.next) {
         w.addData(item.id);
         w.addData(item.amount);
         w.addData(item.value);
      }
   }

   private static boolean isPending(Widget holder, Widget w) {
      for(int i = 0; i < holder.pendingCount; ++i) {
         if(holder.pending[i] == w) {
            return true;
         }
      }

      return false;
   }

   /**
    * The rule every screen follows: it closes on its own close (action -1), when a pending
    * worker closed, or, with no input and no workers, on any tap or the close key; a choice
    * activates the first input sub-widget that is not a worker, or with none hides, keeping the
    * choice in result.
    */
   private static void settle(Widget w) {
      boolean close = w.action == -1 || w.style == null && w.pendingCount == 0 && (Widget.pointerX >= 0 || Widget.closeRequested);
      for(int i = 0; i < w.pendingCount; ++i) {
         close |= w.pending[i].action == -1;
      }

      // A choice keeps w open by activating its first sub-widget with a style that is not one of
      // its pending workers.
      if(!close && w.result >= 0) {
         for(int i = 0; i < w.subCount; ++i) {
            Widget sub = w.subWidgets[i];
            if(sub.style != null && !isPending(w, sub)) {
               sub.activate(-1);
               return;
            }
         }

         // With no such sub-widget the choice stays in result and w hides.
         close = true;
      }

      if(close) {
         w.hide();
      }
   }

   /**
    * result indexes kinds directly, and the screen it opens replaces the one holding w.
    */
   private static void openChoice(Widget w, int[] kinds) {
      if(w.result >= 0) {
         openScreen(kinds[w.result]);
      } else {
         settle(w);
      }
   }

   // Gives the leader the item chosen in the grid.
   private static void buy(Widget grid) {
      if(grid.result >= 0 && grid.selectedItem != null) {
         give(grid.selectedItem.id, 1);
         // The choice is cleared so the next tick does not buy the same item again.
         grid.result = -1;
      }
   }

   /**
    * The notice is created once and reused: a second gift overwrites the shown item and restarts
    * the 40-tick countdown, about two seconds.
    */
   private static void give(int id, int amount) {
      focusActor.addItem(id, amount);
      if(notice == null) {
         notice = Widget.obtain();
         notice.initScreen(39, 140, 0, 360, 30, true);
      }

      notice.data[0] = id;
      notice.data[1] = amount;
      noticeTicks = 40;
   }

   // A label follows the selection of the widget whose pending list holds it.
   private static void followLabel(Widget w) {
      // Starts at the parent and then tries each of its sub-widgets until one lists w as pending;
      // if none does, the last sub-widget is used.
      Widget holder = w.parent;
      for(int i = 0; i < w.parent.subCount && !isPending(holder, w); ++i) {
         holder = w.parent.subWidgets[i];
      }

      // The holder's own selection is used unless it has none and its first pending widget has
      // one; with no item at all the holder's row number stands in as the id.
      Widget source = holder.selectedItem == null && holder.pending[0].selectedItem != null ? holder.pending[0] : holder;
      int id = source.selectedItem != null ? source.selectedItem.id : selectedRows[holder.slot];
      // The text is measured again only when the shown id changes, not on every tick.
      if(id != w.data[1]) {
         w.data[1] = id;
         w.setCursor(measureText(labelText(w), w.bounds[2] - 20, 1));
      }
   }

   private static String labelText(Widget w) {
      // data[0] picks the string range and data[1] the offset in it: data[0] 2 with data[1] 5
      // shows string 443.
      switch(w.data[0]) {
      case 1:
         return lookupString(795 + w.data[1]);
      case 2:
         return lookupString(438 + w.data[1]);
      case 10:
         return lookupString(1419 + w.data[1]);
      default:
         return lookupString(ITEM_NAMES + w.data[1]);
      }
   }

   // Tick hooks

   static void updateWidgetState(Widget w) {
      openChoice(w, toolbarKinds);
   }

   static void updateSubmenu(Widget w) {
      openChoice(w, tabKinds);
   }

   /**
    * A chosen row picks the item list for getActiveSlot, then screen 37 opens.
    */
   static void handleMenuChoice(Widget w) {
      if(w.result >= 0) {
         activeSlot = w.result;
         openScreen(37);
      } else {
         settle(w);
      }
   }

   static void handleBoardPanel(Widget w) {
      // The board's grid is its first pending widget, while a shop list's grid is its first
      // sub-widget.
      buy(w.pending[0]);
      settle(w);
   }

   static void handleShopList(Widget w) {
      buy(w.subWidgets[0]);
      settle(w);
   }

   // Shows the items of the member whose tab is chosen and uses the chosen one unless it is
   // cooling down.
   static void updateInventory(Widget w) {
      // The member is the hero at the row selected in the tab widget, which is w's first pending
      // widget.
      SpriteActor member = heroes[armyIndices[selectedRows[w.pending[0].slot]]];
      // A new member's list replaces the shown one and the row goes back to 0.
      if(w.scrollItem != member.items.next) {
         showList(0, w, member.items);
         selectedRows[w.slot] = 0;
      }

      ItemNode item = w.selectedItem;
      if(w.result < 0 || item == null) {
         settle(w);
      } else if(item.cooldown == 0) {
         int[] row = itemTable[item.id];
         if(row[2] > 0) {
            member.effectTimers[row[2]] = row[3];
         }

         item.cooldown = row[4];
         member.recomputeStats();
      }
   }

   static void handlePurchasePhase(Widget w) {
      // Hides w once battlePhase reaches 20; nothing here sets the counter back.
      if(++battlePhase >= 20) {
         w.hide();
      }
   }

   static void updateLabel(Widget w) {
      followLabel(w);
   }

   static void updateSecondaryLabel(Widget w) {
      followLabel(w);
   }

   // No close button of its own: it closes when the dialog it opened is closed.
   static void handleRelicPanel(Widget w) {
      if(w.subWidgets[0].action == -1) {
         w.hide();
      } else {
         settle(w);
      }
   }

   /**
    * This hook and the others down to prepareActor only apply settle.
    */
   static void updateDetailPanel(Widget w) {
      settle(w);
   }

   static void updateIfIdle(Widget w) {
      settle(w);
   }

   static void updateTransferMenu(Widget w) {
      settle(w);
   }

   static void updateMoveMenu(Widget w) {
      settle(w);
   }

   static void handleMergeStep(Widget w) {
      settle(w);
   }

   static void updateRoute(Widget w) {
      settle(w);
   }

   static void handleSummaryPanel(Widget w) {
      settle(w);
   }

   static void handleCostPanel(Widget w) {
      settle(w);
   }

   static void updateDarkPanel(Widget w) {
      settle(w);
   }

   static void advanceChain(Widget w) {
      settle(w);
   }

   static void handleBuy(Widget w) {
      settle(w);
   }

   static void finishIfReady(Widget w) {
      settle(w);
   }

   static void handleRecipePanel(Widget w) {
      settle(w);
   }

   static void handleSellPanel(Widget w) {
      settle(w);
   }

   static void updateBattleMenu(Widget w) {
      settle(w);
   }

   static void handleUpgradePanel(Widget w) {
      settle(w);
   }

   static void handleSkillPanel(Widget w) {
      settle(w);
   }

   static void updateMenuLogic(Widget w) {
      settle(w);
   }

   static void handleSlotPanel(Widget w) {
      settle(w);
   }

   static void updateCounter(Widget w) {
      settle(w);
   }

   static void tickSpawn(Widget w) {
      settle(w);
   }

   static void handleClick(Widget w) {
      settle(w);
   }

   static void tickTimer(Widget w) {
      settle(w);
   }

   static void handleTitlePanel(Widget w) {
      settle(w);
   }

   static void handleSavePanel(Widget w) {
      settle(w);
   }

   static void showWindow(Widget w) {
      settle(w);
   }

   static void updateScrollFrame(Widget w) {
      settle(w);
   }

   static void advanceState(Widget w) {
      settle(w);
   }

   static void updateFooter(Widget w) {
      settle(w);
   }

   static void updateAltPanel(Widget w) {
      settle(w);
   }

   static void handleItemPanel(Widget w) {
      settle(w);
   }

   static void prepareActor(Widget w) {
      settle(w);
   }

   // Paint hooks

   // The hit areas of w, rows labelled and the selected row filled, then its title.
   private static void panel(Graphics g, Widget w) {
      drawRows(g, w, false);
      // An arg above 0 is the string id of a title centred at the top of w.
      if(w.arg > 0) {
         drawText(g, lookupString(w.arg), w.bounds[0] + (w.bounds[2] >> 1), w.bounds[1] + 4, 1, Graphics.TOP | Graphics.HCENTER);
      }
   }

   /**
    * Draws each hit area of w; areas with action 2 or 3 are list rows, filled blue when selected
    * and labelled by rowLabel.
    */
   private static void drawRows(Graphics g, Widget w, boolean markOwned) {
      g.setClip(0, 0, 640, 360);
      g.setFont(font(0));
      for(int i = 0; i < w.childTotal; ++i) {
         Widget hit = w.children[i];
         int[] b = hit.bounds;
         String label = GLYPHS[hit.action];
         if(hit.action == 2 || hit.action == 3) {
            // A row area's itemCount is its place on screen, so with scrollOffset 3 the area at
            // place 1 shows row 4.
            int row = w.scrollOffset + hit.itemCount;
            g.setColor(row == selectedRows[w.slot] ? 0x7799cc : 0xffffff);
            g.fillRect(b[0], b[1], b[2], b[3]);
            label = rowLabel(w, row, hit.itemCount, markOwned);
         }

         g.setColor(0);
         g.drawRect(b[0], b[1], b[2] - 1, b[3] - 1);
         g.drawString(label, b[0] + 4, b[1] + 2, Graphics.TOP | Graphics.LEFT);
      }
   }

   // A list row shows its item's name, marked when the leader holds it; other rows their string
   // or number.
   private static String rowLabel(Widget w, int row, int onScreen, boolean markOwned) {
      // Without a list a kind 6 widget labels rows from GameConstants.LABELS and others by 1-based
      // number; with a list the row shows the node that many steps past scrollItem, or nothing
      // past the end.
      if(w.scrollItem == null) {
         return w.kind == 6 ? lookupString(GameConstants.LABELS[row]) : String.valueOf(row + 1);
      }

      ItemNode item = w.scrollItem;
      for(int i = 0; i < onScreen && item != null; ++i) {
         item = item.next;
      }

      if(item == null) {
         return "";
      }

      // Item 4 held twice reads as string 79 followed by " 2", with " *" added when marks are
      // asked for and the leader holds item 4.
      String name = lookupString(ITEM_NAMES + item.id) + " " + item.amount;
      return markOwned && focusActor.hasItem(item.id) ? name + " *" : name;
   }

   private static void label(Graphics g, Widget w) {
      wrapText(g, labelText(w), w.bounds[0] + 10, w.bounds[1] + 4, w.bounds[2] - 20, 1);
   }

   private static void heroCard(Graphics g, Widget w, SpriteActor hero) {
      panel(g, w);
      int x = w.bounds[0] + (w.bounds[2] >> 1);
      // The hero's current frame is drawn centred 30 pixels below the top, then stats 3 and 6 as
      // "a/b" under it.
      hero.drawParts(g, x, w.bounds[1] + 30, hero.frameId);
      drawText(g, hero.stats[3] + "/" + hero.stats[6], x, w.bounds[1] + 50, 0, Graphics.TOP | Graphics.HCENTER);
   }

   // Report data: the first values on one line, then perLine values a line.
   private static void drawData(Graphics g, Widget w, int first, int perLine) {
      panel(g, w);
      String line = "";
      int y = w.bounds[1] + 8;
      for(int i = 0; i < w.dataCount; ++i) {
         line += w.data[i] + " ";
         // With first 2, perLine 4 and ten values, lines end after values 2, 6 and 10; a first of
         // 0 never matches i + 1, so lines hold perLine values from the start.
         if(i + 1 == first || i >= first && (i + 1 - first) % perLine == 0 || i + 1 == w.dataCount) {
            drawText(g, line, w.bounds[0] + 10, y, 0, Graphics.TOP | Graphics.LEFT);
            y += font(0).getHeight();
            line = "";
         }
      }
   }

   private static void shopPanel(Graphics g, Widget w) {
      // The rows drawn are those of w's first pending widget, marked where the leader already
      // holds the item.
      panel(g, w);
      drawRows(g, w.pending[0], true);
   }

   /**
    * This hook and the plain paint hooks like it draw only the panel.
    */
   static void drawInfoPanel(Graphics g, Widget w) {
      panel(g, w);
   }

   static void drawScene(Graphics g, Widget w) {
      panel(g, w);
   }

   static void drawUnitCard(Graphics g, Widget w) {
      panel(g, w);
   }

   static void paintSlots(Graphics g, Widget w) {
      panel(g, w);
   }

   static void drawStatsPanel(Graphics g, Widget w) {
      panel(g, w);
   }

   static void drawLoadingText(Graphics g, Widget w) {
      panel(g, w);
   }

   static void drawMergePanel(Graphics g, Widget w) {
      panel(g, w);
   }

   static void drawMenuPanel(Graphics g, Widget w) {
      panel(g, w);
   }

   static void drawInventory(Graphics g, Widget w) {
      panel(g, w);
   }

   static void drawSubmenu(Graphics g, Widget w) {
      shopPanel(g, w);
   }

   static void drawStatusIcon(Graphics g, Widget w) {
      panel(g, w);
   }

   static void drawLabel(Graphics g, Widget w) {
      label(g, w);
   }

   static void paintDetail(Graphics g, Widget w) {
      heroCard(g, w, heroes[w.data[0]]);
   }

   static void drawUnitPortrait(Graphics g, Widget w) {
      heroCard(g, w, heroes[armyIndices[selectedRows[w.slot]]]);
   }

   static void drawCharacterPanel(Graphics g, Widget w) {
      panel(g, w);
   }

   static void drawStatRows(Graphics g, Widget w) {
      panel(g, w);
   }

   static void drawListPanel(Graphics g, Widget w) {
      panel(g, w);
   }

   // The list with its up and down arrows.
   static void drawRecipePanel(Graphics g, Widget w) {
      panel(g, w);
      arrows(g, w.bounds[0] + 247 - 25, w.bounds[1] + 20, 50, 60);
   }

   private static void arrows(Graphics g, int x, int y, int w, int h) {
      g.setColor(0);
      g.drawRect(x, y, w - 1, h - 1);
      g.drawString("^", x + (w >> 1), y + 2, Graphics.TOP | Graphics.HCENTER);
      g.drawString("v", x + (w >> 1), y + h - 2, Graphics.BOTTOM | Graphics.HCENTER);
   }

   static void drawSellPanel(Graphics g, Widget w) {
      panel(g, w);
   }

   static void drawItemPanel(Graphics g, Widget w) {
      panel(g, w);
   }

   static void drawHeaderRow(Graphics g, Widget w) {
      panel(g, w);
   }

   static void drawCardPanel(Graphics g, Widget w) {
      panel(g, w);
   }

   static void drawPurchaseRows(Graphics g, Widget w) {
      panel(g, w);
   }

   static void drawUpgradePanel(Graphics g, Widget w) {
      panel(g, w);
   }

   static void drawShopList(Graphics g, Widget w) {
      panel(g, w);
   }

   static void drawSkillPanel(Graphics g, Widget w) {
      panel(g, w);
   }

   static void drawMenuHighlight(Graphics g, Widget w) {
      panel(g, w);
   }

   static void paintLabel(Graphics g, Widget w) {
      label(g, w);
   }

   static void drawShopPanel(Graphics g, Widget w) {
      shopPanel(g, w);
   }

   static void drawStatusBar(Graphics g, Widget w) {
      panel(g, w);
   }

   // The item the leader received and its amount.
   static void drawNoticePanel(Graphics g, Widget w) {
      // Draws the item name from ITEM_NAMES and the amount, for example "name x2".
      drawText(g, lookupString(ITEM_NAMES + w.data[0]) + " x" + w.data[1], w.bounds[0] + 10, w.bounds[1] + 6, 1, Graphics.TOP | Graphics.LEFT);
   }

   static void drawSummaryPanel(Graphics g, Widget w) {
      drawData(g, w, 2, 4);
   }

   static void drawDetailPanel(Graphics g, Widget w) {
      drawData(g, w, 0, 3);
   }

   static void drawRelicPanel(Graphics g, Widget w) {
      panel(g, w);
   }

   static void drawCostPanel(Graphics g, Widget w) {
      panel(g, w);
   }

   static void drawPanelDetails(Graphics g, Widget w) {
      panel(g, w);
   }

   static void drawMapOverlay(Graphics g, Widget w) {
      panel(g, w);
   }

   static void drawTitlePanel(Graphics g, Widget w) {
      panel(g, w);
   }

   static void drawSavePanel(Graphics g, Widget w) {
      panel(g, w);
   }

   static void drawMenu(Graphics g, Widget w) {
      panel(g, w);
   }

   static void paintList(Graphics g, Widget w) {
      panel(g, w);
   }

   static void drawBoardPanel(Graphics g, Widget w) {
      panel(g, w);
   }

   // The parent's row counter.
   static void drawCounter(Graphics g, Widget w) {
      // Shows the parent's row 1-based: row 2 of 7 reads "3/7".
      drawText(g, selectedRows[w.parent.slot] + 1 + "/" + w.parent.itemCount, w.bounds[0] + (w.bounds[2] >> 1), w.bounds[1] + 4, 0, Graphics.TOP | Graphics.HCENTER);
   }

   // Cells of width by height centred on the grid origin, the selected cell filled, and the bar
   // that moves a row up or down at the right.
   static void drawGrid(Graphics g, Widget w) {
      // bounds 2 and 3 are one cell's size and bounds 0 and 1 the grid's centre point, so the
      // first cell starts half a cell up and left.
      panel(g, w);
      int width = w.bounds[2];
      int height = w.bounds[3];
      int left = w.bounds[0] - (width >> 1);
      int top = w.bounds[1] - (height >> 1);
      ItemNode item = w.scrollItem;
      for(int row = 0; row < w.visibleRows; ++row) {
         for(int col = 0; col < w.columns; ++col) {
            int x = left + col * width;
            int y = top + row * height;
            // Cells are numbered row by row from the scrolled row: with 4 columns, scrollOffset 1,
            // row 0 and column 2 the cell is 6.
            if(col + (w.scrollOffset + row) * w.columns == selectedRows[w.slot]) {
               g.setColor(0x7799cc);
               g.fillRect(x, y, width, height);
            }

            g.setColor(0);
            g.drawRect(x, y, width - 1, height - 1);
            // Items fill cells in the same order from scrollItem until the list ends; later cells
            // stay empty.
            if(item != null) {
               g.drawString(String.valueOf(item.id), x + 3, y + 3, Graphics.TOP | Graphics.LEFT);
               item = item.next;
            }
         }
      }

      arrows(g, w.bounds[0] + width * w.columns, top, 45, height * w.visibleRows);
   }

   static void fillScreen(Graphics g, Widget w) {
      // The half-transparent black layer is built once and reused on later paints.
      if(dimImage == null) {
         int[] pixels = new int[640 * 360];
         for(int i = 0; i < pixels.length; ++i) {
            pixels[i] = 0x80000000;
         }

         dimImage = Image.createRGBImage(pixels, 640, 360, true);
      }

      g.setClip(0, 0, 640, 360);
      g.drawImage(dimImage, 0, 0, Graphics.TOP | Graphics.LEFT);
   }

   static void paintPanel(Graphics g, Widget w) {
      panel(g, w);
   }

   // The display actor's animation.
   static void drawAnimation(Graphics g) {
      // Draws the actor given to Widget.setDisplay in the constructor.
      Widget.display.drawAt(g, 0, 0);
   }

   static void drawCostLabels(Graphics g, Widget w) {
      panel(g, w);
   }

   static void drawPanelItems(Graphics g, Widget w) {
      panel(g, w);
   }
}
