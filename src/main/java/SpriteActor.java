/*
 * Represents one animated game actor that moves, animates, draws itself and tests overlap, using
 * static per-sheet tables that map animation states to frames, frames to parts and parts to image
 * rectangles. Each tick, update runs the movement mode held in flags[0], then advances the frame
 * timer, the overlay and a rearm countdown. moveBy handles terrain-checked steps through
 * GameCanvas queries and may chain one sliding move. The actor also keeps an item list with a
 * companion list, stats that can be shared with another actor, and effect slots that
 * recomputeStats rebuilds from timers. Drawing goes through drawAt, drawParts and drawFrame, which
 * clip each source rectangle to the image.
 */
import javax.microedition.lcdui.*;

public final class SpriteActor implements GameConstants {
      // frame rect entries per sheet, stored as {y, x, width, height}
      static short[][] frameRects;
      // frame parts per sheet, stored as {frame rect index, offsetY, offsetX, flip}
      static short[][] frameParts;
      /**
       * Per sheet, entry f is where frame f's parts start in frameParts and entry f + 1 is where
       * they end, four shorts per part, so frameCount shifts the difference right by 2 to get the
       * part count.
       */
      static short[][] frameOffsets;
      /**
       * Per sheet, the frame ids of every animation state laid end to end; stateOffsets marks
       * where each state's run begins, and entries are read with & 0xff so ids run from 0 to 255.
       */
      static byte[][] frameIds;
      /**
       * Per sheet, entry s is the start of state s in frameIds and entry s + 1 its end, so a state
       * with no frames has two equal entries and setFrame then leaves the animation untouched.
       */
      static short[][] stateOffsets;
      /**
       * Ticks each frameIds entry stays shown, parallel to frameIds and read unsigned; because
       * advanceFrame decrements before testing for <= 0, stored values 0 and 1 both move on at the
       * next call.
       */
      static byte[][] frameTicks;
      /**
       * Two signed bytes per frameIds entry, x at index 2n and y at 2n + 1, added to the draw
       * position while that frame is shown.
       */
      static byte[][] frameAnchors;
      short[] scratchShorts;
      /**
       * Home point for mode 4 wandering; each new wander target is drawn within 32 units of it on
       * each axis.
       */
      public short spawnX;
      public short spawnY;
      public short posX;
      public short posY;
      /**
       * Per-tick velocity; mode 0 adds accelX to it after moving, and modes 1, 2, 4 and 5 use its
       * sign to decide which way clampToTarget bounds the step.
       */
      public short velX;
      public short velY;
      public short accelX;
      public short accelY;
      Image image;
      /**
       * Point that clampToTarget stops on exactly; modes 2, 4 and 5 read it, and stepPath
       * overwrites it with the current waypoint every tick.
       */
      int targetX;
      int targetY;
      /**
       * Head node of the item list; real entries start at items.next, as the cooldown loops show,
       * and addItem fills linkedItems alongside it.
       */
      ItemNode items;
      ItemNode linkedItems;
      int imageWidth;
      int imageHeight;
      int[] menuEntries;
      /**
       * When false, the animation stops on its last frame and sets finished instead of wrapping to
       * frame 0.
       */
      boolean looping = true;
      boolean finished = false;
      /**
       * Current state index into stateOffsets; the code uses 4 to 7 as the moving facings, maps
       * them back to 0 to 3 when a path ends, and adds 8 for the alternate set when flags[14] is
       * 1.
       */
      int animState;
      /**
       * Position inside the current state's run, not an index into frameIds; the absolute entry is
       * stateOffsets[sheetIndex][animState] + frameIndex.
       */
      int frameIndex;
      /**
       * Frame shown now, used as the index into frameOffsets when drawing and when collidesWith
       * builds frameBox.
       */
      int frameId;
      int frameTicksLeft;
      /**
       * Last facing state set by moveBy, compared so the animation only changes on a turn;
       * faceTowards and stepPath also write it.
       */
      int prevState;
      /**
       * Bit 1 mirrors the whole actor left to right and bit 2 top to bottom at draw time; each
       * part's offsets are negated and its own flip bits toggled.
       */
      public int flipFlags;
      byte anchorX;
      byte anchorY;
      /**
       * 0 draws nothing and makes getFrameWidth and getFrameHeight return -1; setImage switches it
       * to 1, the only mode that blits.
       */
      byte renderMode = 0;
      /**
       * Second actor drawn 32 units above this one while flags[10] counts down.
       */
      SpriteActor overlay = null;
      int kind;
      /**
       * Row into every static table; -1 keeps advanceFrame and setFrame from reading the tables.
       */
      int sheetIndex;
      /**
       * Distance to the blocker found by the last checked moveBy, or -1 when that move found none.
       */
      int collisionDist = -1;
      /**
       * Distance the last terrain-checked move covered, 0 after a step rejected by bounds;
       * handleAction moves followers only when it is nonzero.
       */
      int moveDistance = 0;
      // pairs of (zone, weight)
      int[] zones;
      /**
       * Number of pairs in zones, so 2 * zoneCount ints are in use and the rest is spare room from
       * addZone's growth.
       */
      int zoneCount = 0;
      /**
       * Flat x, y pairs, so 64 shorts hold the 32 points addWaypoint allows; each point is
       * absolute, built from the point before it.
       */
      short[] waypoints = new short[64];
      int waypointCount = 0;
      /**
       * Point stepPath is heading for; mode 1 resets it with waypointCount when the path ends.
       */
      int waypointIndex = 0;
      /**
       * Once true, stepPath reports the path finished at once without moving the actor.
       */
      boolean pathDone = false;
      /**
       * May be the same array as another actor's after copyStateFrom, so writes such as
       * regenStat's show up in both actors.
       */
      int[] stats;
      /**
       * Slots 0 to 42 hold effect values rebuilt by recomputeStats and slots 43 to 68 hold timers,
       * so the array needs at least 69 ints.
       */
      int[] effectTimers;
      int[] auxStats;
      /**
       * Indices used here: 0 movement mode, 1 armed for encounters, 6 enables the rearm countdown,
       * 8 rearm delay, 9 the countdown itself, 10 overlay ticks, 14 selects the alternate facing
       * set and doubles the walk step, 15 turns off terrain checks.
       */
      short[] flags = new short[17];
      short[] spareRect;
      /**
       * x and y offsets from the position plus width and height, set centred by setHitBox and used
       * for terrain and touch tests.
       */
      short[] hitBox;
      /**
       * Scratch output of computeBounds holding x, y, width and height of the current frame's
       * combined parts.
       */
      short[] frameBox;

      /**
       * Starts in mode 0 with free motion and armed with flags[1] set to 1; zones, items, stats
       * and effectTimers stay null here, so methods that read them need them set first.
       */
      public SpriteActor() {
            this.flags[0] = 0;
            this.flags[1] = 1;
            this.zoneCount = 0;
            this.spareRect = new short[4];
            this.hitBox = new short[4];
            this.frameBox = new short[4];
      }

      /**
       * A negative startState skips setState and leaves the frame data unset until a state is
       * chosen; otherwise the actor starts on frame 0 of that state.
       */
      public SpriteActor(int kind, int sheetIndex, int startState) {
            this();
            this.kind = kind;
            this.sheetIndex = sheetIndex;
            if (startState >= 0) {
                  setState(startState);
            }
      }

      public SpriteActor(int kind, int sheetIndex, int startState, Image image, boolean looping) {
            this(kind, sheetIndex, startState);
            this.looping = looping;
            // setImage also sets renderMode to 1, so actors built this way draw, while the other
            // constructors leave renderMode at 0.
            setImage(image);
      }

      /**
       * Caches the image size so drawFrame can clip source rectangles to the image edges.
       */
      public final void setImage(Image image) {
            this.renderMode = 1;
            this.image = image;
            this.imageWidth = image.getWidth();
            this.imageHeight = image.getHeight();
      }

      /**
       * Drops references so the actor can be collected; afterwards flags is null, so update,
       * moveBy and the other methods that read flags would throw.
       */
      final void release() {
            this.zones = null;
            this.overlay = null;
            this.flags = null;
            this.effectTimers = null;
            // Both lists are set up and freed together, so linkedItems is taken to be set
            // whenever items is.
            if (this.items != null) {
                  // clearItems runs first so both chains are detached before their nodes are
                  // released.
                  clearItems();
                  this.items.releaseNodes();
                  this.items = null;
                  this.linkedItems.releaseNodes();
                  this.linkedItems = null;
            }
            this.image = null;
      }

      /**
       * Empties both lists, then cuts each head's next link, so walks that start at items.next or
       * linkedItems.next find nothing.
       */
      final void clearItems() {
            this.items.clear();
            this.items.next = null;
            this.linkedItems.clear();
            this.linkedItems.next = null;
      }

      final void addItem(int itemId, int amount) {
            // Column 29 is an index into valueTable, and column 23 links a companion item that
            // goes to linkedItems, where a negative value means none.
            int value = GameConstants.valueTable[GameCanvas.itemTable[itemId][29]];
            int extra = GameCanvas.itemTable[itemId][30];
            int linkedId = GameCanvas.itemTable[itemId][23];
            // Both lists get the same amount and extra value; only the valueTable value is looked
            // up separately for each item.
            ItemNode.add(this.items, itemId, 6, amount, value, extra);
            if (linkedId >= 0) {
                  int linkedValue = GameConstants.valueTable[GameCanvas.itemTable[linkedId][29]];
                  ItemNode.add(this.linkedItems, linkedId, 6, amount, linkedValue, extra);
            }
      }

      /**
       * Rebuilds the effect slots from the active timers: slots 0 to 42 are cleared, every timer
       * from 43 to 68 still above zero copies its (slot, value) pairs in, and then some slots are
       * turned from percentages of a stat into amounts.
       */
      final void recomputeStats() {
            // Clearing first means each call starts from the table values, so the percentage
            // scaling below never compounds across calls.
            for (int i = 0; i < 43; i++) {
                  this.effectTimers[i] = 0;
            }
            for (int timer = 43; timer < 69; timer++) {
                  if (this.effectTimers[timer] > 0) {
                        for (int pair = 0; pair <= 4; pair += 2) {
                              // Each effectTable row holds up to three (slot, value) pairs at
                              // columns 0 to 5, and a slot of zero or less is skipped. When two
                              // timers write the same slot, the later one wins.
                              int slot = GameCanvas.effectTable[timer][pair];
                              if (slot > 0) {
                                    this.effectTimers[slot] = GameCanvas.effectTable[timer][pair + 1];
                              }
                        }
                  }
            }
            // Slots 2 and 12 scale stats[4], and 4, 15, 19, 21 and 24 scale other stats;
            // multiplying before dividing keeps precision, so stats[4] = 250 with 20 gives 50.
            // Integer division truncates toward zero, so 250 * -3 / 100 is -7. Other slots keep
            // their raw value.
            for (int slot = 1; slot < 38; slot++) {
                  if (this.effectTimers[slot] != 0) {
                        int value;
                        switch (slot) {
                              case 2:
                                    value = this.stats[4] * this.effectTimers[slot] / 100;
                                    break;
                              case 4:
                                    value = this.stats[5] * this.effectTimers[slot] / 100;
                                    break;
                              case 12:
                                    value = this.stats[4] * this.effectTimers[slot] / 100;
                                    break;
                              case 15:
                                    value = this.stats[11] * this.effectTimers[slot] / 100;
                                    break;
                              case 19:
                                    value = this.stats[9] * this.effectTimers[slot] / 100;
                                    break;
                              case 21:
                                    value = this.stats[10] * this.effectTimers[slot] / 100;
                                    break;
                              case 24:
                                    value = this.stats[14] * this.effectTimers[slot] / 100;
                                    break;
                              default:
                                    value = this.effectTimers[slot];
                                    break;
                        }
                        this.effectTimers[slot] = value;
                  }
            }
      }

      /**
       * Adds stats[22] * stats[15] / stats[7] to stats[3] and caps the result at stats[6], skipped
       * while slot 27 is nonzero; for example 12 * 25 / 100 adds 3 per call. A value already above
       * stats[6] is pulled down to it.
       */
      final void regenStat() {
            if (this.effectTimers[27] == 0) {
                  this.stats[3] = this.stats[3] + ((this.stats[22] * this.stats[15]) / this.stats[7]);
                  this.stats[3] = Math.min(this.stats[3], this.stats[6]);
            }
      }

      /**
       * Counts timers 44 to 68 down by one, stopping at zero, then rebuilds the effect slots so an
       * expired timer stops contributing within the same call.
       */
      final void tickEffects() {
            for (int i = 44; i <= 68; i++) {
                  if (this.effectTimers[i] > 0) {
                        this.effectTimers[i] = this.effectTimers[i] - 1;
                  }
            }
            recomputeStats();
      }

      /**
       * Movement can change animState through setState, so advanceFrame runs after it on the new
       * state, and the overlay then follows the updated position.
       */
      final void update() {
            updateBehavior();
            advanceFrame();
            updateOverlay();
            // While flags[6] is 1, flags[9] counts down after an encounter disarmed the actor, and
            // reaching 0 sets flags[1] back to 1 so mode 4 can trigger again; a flags[9] of 0 is
            // skipped, so the countdown only runs when flags[8] was nonzero.
            if (this.flags[6] == 1 && this.flags[9] != 0) {
                  this.flags[9] = (short) (this.flags[9] - 1);
                  if (this.flags[9] <= 0) {
                        this.flags[1] = 1;
                  }
            }
      }

      /**
       * Keeps the overlay 32 units above this actor and runs its own update for as many ticks as
       * flags[10] holds; drawOverlay uses the same test.
       */
      private void updateOverlay() {
            if (this.flags[10] > 0 && this.overlay != null) {
                  this.overlay.setPosition(this.posX, this.posY - 32);
                  this.overlay.update();
                  this.flags[10] = (short) (this.flags[10] - 1);
            }
      }

      /**
       * Dispatches on flags[0]: 0 integrates velocity and acceleration, 1 follows the waypoints, 2
       * moves to the target and stops, 4 wanders near the spawn point and reacts to the focused
       * actor, 5 steps toward the target. Other values leave the actor where it is.
       */
      private void updateBehavior() {
            switch (this.flags[0]) {
                  case 0:
                        // Position moves by the old velocity before acceleration is added, so with
                        // velY 0 and accelY 2 the actor moves 0, 2 and 4 units over three ticks.
                        this.posX = (short) (this.posX + this.velX);
                        this.posY = (short) (this.posY + this.velY);
                        this.velX = (short) (this.velX + this.accelX);
                        this.velY = (short) (this.velY + this.accelY);
                        return;
                  case 1:
                        // On the last waypoint the actor drops to mode 0 with all motion cleared,
                        // so it stays put, and the waypoint count and index are reset for a new
                        // path.
                        if (stepPath()) {
                              this.pathDone = true;
                              this.flags[0] = 0;
                              this.waypointCount = 0;
                              this.waypointIndex = 0;
                              this.velX = 0;
                              this.velY = 0;
                              this.accelX = 0;
                              this.accelY = 0;
                              return;
                        }
                        return;
                  case 2:
                        // The same clamped step as clampToTarget: the sign of each velocity
                        // decides whether the target is an upper or lower bound, so with posX 90,
                        // velX 4 and targetX 92 the actor stops at 92.
                        if (this.velX >= 0) {
                              this.posX = (short) Math.min(this.targetX, this.posX + this.velX);
                        } else {
                              this.posX = (short) Math.max(this.targetX, this.posX + this.velX);
                        }
                        if (this.velY >= 0) {
                              this.posY = (short) Math.min(this.targetY, this.posY + this.velY);
                        } else {
                              this.posY = (short) Math.max(this.targetY, this.posY + this.velY);
                        }
                        // Arrival ends mode 2 and clears all motion, returning the actor to mode
                        // 0.
                        if (this.posX == this.targetX && this.posY == this.targetY) {
                              this.flags[0] = 0;
                              this.velX = 0;
                              this.velY = 0;
                              this.accelX = 0;
                              this.accelY = 0;
                              if (this.sheetIndex >= 0 && this.sheetIndex <= 2) {
                                    if (this.animState >= 6 && this.animState <= 5) {
                                          setState((this.animState - 6) + 2);
                                          return;
                                    } else if (this.animState >= 2 && this.animState <= 1) {
                                          setState((this.animState - 2) + 2);
                                          return;
                                    } else {
                                          return;
                                    }
                              }
                              return;
                        }
                        return;
                  case 4:
                        // The chase runs only while the actor is armed, a focus actor exists with
                        // flags[14] not 1, and it lies strictly within 50 units on both axes;
                        // otherwise the actor keeps wandering.
                        if (this.flags[1] == 1 && GameCanvas.focusActor != null && GameCanvas.focusActor.flags[14] != 1
                                    && GameCanvas.focusActor.posX > this.posX - 50 && GameCanvas.focusActor.posX < this.posX + 50
                                    && GameCanvas.focusActor.posY > this.posY - 50 && GameCanvas.focusActor.posY < this.posY + 50) {
                              // drift toward the nearby focused actor
                              if (this.posX != GameCanvas.focusActor.posX) {
                                    // Each axis moves a fixed 2 units toward the focus actor,
                                    // independent of velX and velY.
                                    this.posX = (short) ((GameCanvas.focusActor.posX - this.posX > 0 ? 2 : -2) + this.posX);
                              }
                              if (this.posY != GameCanvas.focusActor.posY) {
                                    this.posY = (short) (this.posY + (GameCanvas.focusActor.posY - this.posY > 0 ? 2 : -2));
                              }
                              // Touch is tested with both hitBoxes placed at their actors'
                              // positions, and only while the focus actor's flags[15] is 0.
                              if (GameCanvas.focusActor.flags[15] == 0 && GameCanvas.rectsOverlap(this.posX + this.hitBox[0], this.posY + this.hitBox[1], this.hitBox[2], this.hitBox[3], GameCanvas.focusActor.posX + GameCanvas.focusActor.hitBox[0], GameCanvas.focusActor.posY + GameCanvas.focusActor.hitBox[1], GameCanvas.focusActor.hitBox[2], GameCanvas.focusActor.hitBox[3])) {
                                    int totalWeight = 0;
                                    // Each zone entry stores its weight in the odd slot; the
                                    // weights are summed so one random draw can select an entry in
                                    // proportion to its weight.
                                    for (int i = 0; i < this.zoneCount; i++) {
                                          totalWeight += this.zones[(i * 2) + 1];
                                    }
                                    // weighted random pick among the entries
                                    int sel = GameCanvas.randomRange(0, totalWeight);
                                    // The draw is reduced by each weight until it goes negative:
                                    // with weights 3 and 1, draws 0 to 2 pick entry 0 and 3 picks
                                    // entry 1, while a draw at or past the total runs off the end
                                    // and takes the last entry.
                                    int r = 0;
                                    while (true) {
                                          if (r >= this.zoneCount) {
                                                r = this.zoneCount - 1;
                                                break;
                                          }
                                          sel -= this.zones[(r * 2) + 1];
                                          if (sel < 0) {
                                                break;
                                          }
                                          r++;
                                    }
                                    // The zone is chosen and the actor disarmed only when
                                    // inEncounter is still clear, so a single touch acts once;
                                    // inEncounter is then set either way.
                                    if (!GameCanvas.inEncounter) {
                                          GameCanvas.chosenZone = this.zones[r * 2];
                                          this.flags[1] = 0;
                                          // Loading flags[9] from flags[8] starts the rearm
                                          // countdown that update runs.
                                          this.flags[9] = this.flags[8];
                                    }
                                    GameCanvas.inEncounter = true;
                              }
                              return;
                        }
                        // Outside the chase the actor keeps moving toward its wander target at the
                        // speed chosen when that target was set.
                        clampToTarget();
                        if (this.posX == this.targetX && this.posY == this.targetY) {
                              // wander to a new random point near the spawn position
                              int newX;
                              int newY;
                              int distFromPos;
                              int distFromSpawn;
                              do {
                                    // Candidates lie within 32 units of spawn on each axis and are
                                    // accepted once either distance value is below 256, so each
                                    // wander leg ends near the current position or near home.
                                    newX = this.spawnX + GameCanvas.randomRange(-32, 32);
                                    newY = this.spawnY + GameCanvas.randomRange(-32, 32);
                                    distFromPos = GameCanvas.distanceSquared(newX, newY, this.posX, this.posY);
                                    distFromSpawn = GameCanvas.distanceSquared(newX, newY, this.spawnX, this.spawnY);
                              } while (distFromPos >= 256 && distFromSpawn >= 256);
                              // The trip is split into 4 to 8 steps. For example, 24 units over 6
                              // steps gives a speed of 4, and clampToTarget stops the actor
                              // exactly on the target. The speed rounds away from zero, so 3 units
                              // over 6 steps still move 1 a step and no axis is left at speed 0.
                              int dist = GameCanvas.randomRange(4, 8);
                              this.targetX = newX;
                              this.targetY = newY;
                              this.velX = (short) GameCanvas.divide(this.targetX - this.posX + (this.targetX < this.posX ? 1 - dist : dist - 1), dist);
                              this.velY = (short) GameCanvas.divide(this.targetY - this.posY + (this.targetY < this.posY ? 1 - dist : dist - 1), dist);
                              this.accelX = 0;
                              this.accelY = 0;
                        }
                        return;
                  case 5:
                        if (this.posX == this.targetX && this.posY == this.targetY) {
                              GameCanvas.randomRange(0, 2);
                        }
                        // Mode 5 steps toward the target with the current velocity and stays there
                        // once it arrives.
                        clampToTarget();
                        return;
                  default:
                        return;
            }
      }

      /**
       * Counts down the current frame's ticks and, at zero or below, moves to the next entry of
       * the state's run, wrapping to 0 when looping. A non-looping state sets finished when it
       * runs out and keeps showing its last frame; nothing advances until setFrame clears
       * finished.
       */
      final void advanceFrame() {
            if (this.sheetIndex != -1 && !this.finished) {
                  this.frameTicksLeft--;
                  if (this.frameTicksLeft <= 0) {
                        this.frameIndex++;
                        // pos and the next state's start bound this state's run, so a state
                        // starting at 10 whose successor starts at 13 covers frameIds 10 to 12.
                        short pos = stateOffsets[this.sheetIndex][this.animState];
                        int count = stateOffsets[this.sheetIndex][this.animState + 1] - pos;
                        if (this.frameIndex >= count) {
                              if (this.looping) {
                                    this.frameIndex = 0;
                              } else {
                                    this.finished = true;
                                    return;
                              }
                        }
                        // frameId, duration and anchor all come from the same absolute entry pos +
                        // frameIndex, so the three tables must stay parallel.
                        this.frameId = frameIds[this.sheetIndex][this.frameIndex + pos] & 0xff;
                        this.frameTicksLeft = frameTicks[this.sheetIndex][this.frameIndex + pos] & 0xff;
                        this.anchorX = frameAnchors[this.sheetIndex][this.frameIndex + pos << 1];
                        this.anchorY = frameAnchors[this.sheetIndex][(pos + this.frameIndex << 1) + 1];
                  }
            }
      }

      final void setTarget(int x, int y) {
            this.targetX = x;
            this.targetY = y;
      }

      /**
       * Starts with room for three pairs and grows by two pairs when full, copying the old
       * entries; the fourth call finds 6 <= 6 and grows the array to 10.
       */
      final void addZone(int zone, int weight) {
            if (this.zones == null) {
                  this.zones = new int[6];
            }
            if (this.zones.length <= this.zoneCount * 2) {
                  int[] newZones = new int[(this.zones.length + 4)];
                  for (int i = 0; i < this.zones.length; i++) {
                        newZones[i] = this.zones[i];
                  }
                  this.zones = newZones;
            }
            this.zones[this.zoneCount * 2] = zone;
            this.zones[(this.zoneCount * 2) + 1] = weight;
            this.zoneCount++;
      }

      /**
       * Moves one tick toward the current waypoint at 6 units per axis and returns true once the
       * last waypoint is reached. Each axis is clamped on its own, so a diagonal leg finishes the
       * shorter axis first and then goes straight along the other.
       */
      private boolean stepPath() {
            if (this.pathDone) {
                  return true;
            }
            short nextX = this.waypoints[this.waypointIndex * 2];
            short nextY = this.waypoints[(this.waypointIndex * 2) + 1];
            this.targetX = nextX;
            this.targetY = nextY;
            // Velocity is rebuilt from the target's side every tick; an axis already level with
            // the target gets +6, and clampToTarget holds it on the target.
            this.velX = 6;
            this.velY = 6;
            if (nextX < this.posX) {
                  this.velX = -6;
            }
            if (nextY < this.posY) {
                  this.velY = -6;
            }
            clampToTarget();
            if (this.posX == nextX && this.posY == nextY) {
                  this.waypointIndex++;
                  if (this.waypointIndex >= this.waypointCount) {
                        // Walking states 4 to 7 drop to resting states 0 to 3 at the end of the
                        // path, and prevState is set to that resting state.
                        if (this.animState >= 4 && this.animState <= 7) {
                              int i = this.animState - 4;
                              setState(i);
                              this.prevState = i;
                        }
                        return true;
                  }
            }
            // A changed heading restarts the new state at frame 0 when the actor was not in states
            // 4 to 7, but keeps the frame index when it was, so the step cycle carries over the
            // turn.
            int direction = GameCanvas.directionBetween(this.posX, this.posY, nextX, nextY) + 4;
            if (this.animState != direction) {
                  if (this.flags[14] == 1) {
                        direction += 8;
                  }
                  if (this.animState < 4 || this.animState > 7) {
                        setState(direction);
                  } else {
                        setAnimation(direction, this.frameIndex);
                  }
            }
            return false;
      }

      /**
       * Steps by the velocity but never beyond the target in the velocity's direction; for example
       * posX 10, velX 6 and targetX 14 give 14.
       */
      private void clampToTarget() {
            if (this.velX >= 0) {
                  this.posX = (short) Math.min(this.targetX, this.posX + this.velX);
            } else {
                  this.posX = (short) Math.max(this.targetX, this.posX + this.velX);
            }
            if (this.velY >= 0) {
                  this.posY = (short) Math.min(this.targetY, this.posY + this.velY);
            } else {
                  this.posY = (short) Math.max(this.targetY, this.posY + this.velY);
            }
      }

      /**
       * Jumps to entry frameChange of state animId, wrapped by the state's length, and places the
       * actor at posX, posY; in a 4-frame state, frameChange 6 becomes frame 2. An empty state or
       * a sheetIndex of -1 changes only the position and leaves animState and finished as they
       * were.
       */
      private void setFrame(int animId, int frameChange, int posX, int posY) {
            this.posX = (short) posX;
            this.posY = (short) posY;
            if (this.sheetIndex != -1) {
                  short pos = stateOffsets[this.sheetIndex][animId];
                  int count = stateOffsets[this.sheetIndex][animId + 1] - pos;
                  if (count != 0) {
                        frameChange %= count;
                        this.frameId = frameIds[this.sheetIndex][pos + frameChange] & 0xff;
                        this.frameTicksLeft = frameTicks[this.sheetIndex][pos + frameChange] & 0xff;
                        this.anchorX = frameAnchors[this.sheetIndex][pos + frameChange << 1];
                        this.anchorY = frameAnchors[this.sheetIndex][(pos + frameChange << 1) + 1];
                        this.frameIndex = frameChange;
                        this.animState = animId;
                        this.finished = false;
                  }
            }
      }

      /**
       * Centres the box on the position; odd sizes lean right and down, so a width of 15 spans -7
       * to +8.
       */
      final void setHitBox(int width, int height) {
            this.hitBox[0] = (short) (-(width >> 1));
            this.hitBox[1] = (short) (-(height >> 1));
            this.hitBox[2] = (short) width;
            this.hitBox[3] = (short) height;
      }

      /**
       * Restarts animId at its first frame and clears finished, so a finished one-shot state can
       * be replayed.
       */
      final void setState(int animId) {
            setFrame(animId, 0, this.posX, this.posY);
      }

      /**
       * Used on turns so the new state picks up the cycle at the same index, wrapped if the new
       * state is shorter.
       */
      private void setAnimation(int animId, int frameChange) {
            setFrame(animId, frameChange, this.posX, this.posY);
      }

      final ItemNode getItem(int itemId) {
            return this.items.getItem(itemId);
      }

      final int getLastIndex() {
            // While slot 26 is active linkedItems is counted; the result is -1 when the chosen
            // list is empty.
            return this.effectTimers[26] > 0 ? this.linkedItems.count() - 1 : this.items.count() - 1;
      }

      /**
       * Each call lowers every positive cooldown in both lists by one, starting after each head
       * node.
       */
      final void decayItemCooldowns() {
            for (ItemNode item = this.items.next; item != null; item = item.next) {
                  if (item.cooldown > 0) {
                        item.cooldown--;
                  }
            }
            for (ItemNode linkedItem = this.linkedItems.next; linkedItem != null; linkedItem = linkedItem.next) {
                  if (linkedItem.cooldown > 0) {
                        linkedItem.cooldown--;
                  }
            }
      }

      final void resetItemCooldowns() {
            for (ItemNode item = this.items.next; item != null; item = item.next) {
                  item.cooldown = 0;
            }
            for (ItemNode linkedItem = this.linkedItems.next; linkedItem != null; linkedItem = linkedItem.next) {
                  linkedItem.cooldown = 0;
            }
      }

      /**
       * A held direction of 0 or more walks 6 units, or 12 with flags[14] set, with sliding and
       * blocker checks on; followers move only when collisionDist and moveDistance are both
       * nonzero after the step. With no direction held, walking stops.
       */
      final void handleAction() {
            if (GameCanvas.heldDirection >= 0) {
                  int step = flags[14] == 1 ? 12 : 6;
                  moveBy(GameCanvas.heldDirection, step, true, true);
                  if (this.collisionDist != 0 && this.moveDistance != 0) {
                        GameCanvas.moveFollowers();
                        return;
                  }
                  return;
            }
            GameCanvas.stopWalking();
      }

      /**
       * Moves one step in direction 0 up, 1 right, 2 down or 3 left. It first rejects a step whose
       * leading edge would leave the map, then either stops at a blocker, cuts the step to the
       * smallest free distance along the leading edge, or, with flags[15] set, takes the full
       * distance. It then turns the walking animation and may pass leftover distance to one
       * sliding move.
       */
      final void moveBy(int direction, int distance, boolean followAlong, boolean checkCollision) {
            short oldX = this.posX;
            short oldY = this.posY;
            int cellDist;
            int endX;
            int endY;
            switch (direction) {
                  // endX, endY is the leading corner of the hitBox after the full step; for
                  // direction 1 that is the right edge, posX + hitBox[0] + hitBox[2] + distance.
                  // An unknown direction passes -1, -1.
                  case 0:
                        cellDist = GameCanvas.divide(this.hitBox[3], 16);
                        endX = this.hitBox[0] + this.posX;
                        endY = this.posY + this.hitBox[1] - distance;
                        break;
                  case 1:
                        cellDist = GameCanvas.divide(this.hitBox[2], 16);
                        endX = this.hitBox[2] + (this.posX + this.hitBox[0] + distance);
                        endY = this.posY + this.hitBox[1];
                        break;
                  case 2:
                        cellDist = GameCanvas.divide(this.hitBox[3], 16);
                        endX = this.hitBox[0] + this.posX;
                        endY = this.posY + this.hitBox[1] + distance + this.hitBox[3];
                        break;
                  case 3:
                        cellDist = GameCanvas.divide(this.hitBox[2], 16);
                        endX = this.posX + this.hitBox[0] - distance;
                        endY = this.posY + this.hitBox[1];
                        break;
                  default:
                        cellDist = 0;
                        endY = -1;
                        endX = -1;
                        break;
            }
            // An out-of-bounds step returns before the facing code, leaving the position,
            // collisionDist and animation as they were and moveDistance at 0.
            if (GameCanvas.isOutOfBounds(endX, endY)) {
                  this.moveDistance = 0;
                  return;
            }
            int blockerDist = Integer.MAX_VALUE;
            // 0: free move, 1: shortened by terrain, 2: stopped by a blocker
            int moveResult;
            int moveX;
            int moveY;
            int outDist;
            if (this.flags[15] == 0) {
                  if (checkCollision) {
                        blockerDist = GameCanvas.distanceToBlocker(this.posX + this.hitBox[0], this.posY + this.hitBox[1], this.hitBox[2], this.hitBox[3], direction, distance);
                  } else {
                        // With checkCollision false, a blockerDist of -1 skips the blocker test,
                        // so only terrain limits the move.
                        blockerDist = -1;
                  }
                  // A found blocker moves the actor exactly blockerDist in the step direction and
                  // skips terrain sampling; moveDistance keeps its earlier value here, and outDist
                  // equals distance, so no slide follows.
                  if (blockerDist >= 0) {
                        this.collisionDist = blockerDist;
                        moveResult = 2;
                        moveY = oldY;
                        moveX = oldX;
                        outDist = distance;
                  } else {
                        this.collisionDist = -1;
                        moveY = oldY;
                        moveX = oldX;
                        outDist = distance;
                        moveResult = 0;
                        // Samples the leading edge at offsets 0, 16, 32 and so on, each clamped to
                        // the hitBox size so the last sample lands on the far corner; with a width
                        // of 40, any sample with i of 3 or more sits at 40. The smallest free
                        // distance wins, and moveResult 1 records that the step was cut.
                        for (int i = 0; i <= cellDist; i++) {
                              int free;
                              switch (direction) {
                                    case 0:
                                          free = GameCanvas.freeDistance(this.posX + Math.min(i * 16, this.hitBox[2]) + this.hitBox[0], this.posY + this.hitBox[1], direction, distance);
                                          if (free < outDist) {
                                                moveResult = 1;
                                                outDist = free;
                                          }
                                          moveY = this.posY - outDist;
                                          break;
                                    case 1:
                                          free = GameCanvas.freeDistance(this.posX + this.hitBox[0] + this.hitBox[2], this.posY + Math.min(i * 16, this.hitBox[3]) + this.hitBox[1], direction, distance);
                                          if (free < outDist) {
                                                moveResult = 1;
                                                outDist = free;
                                          }
                                          moveX = this.posX + outDist;
                                          break;
                                    case 2:
                                          free = GameCanvas.freeDistance(this.posX + Math.min(i * 16, this.hitBox[2]) + this.hitBox[0], this.posY + this.hitBox[1] + this.hitBox[3], direction, distance);
                                          if (free < outDist) {
                                                moveResult = 1;
                                                outDist = free;
                                          }
                                          moveY = this.posY + outDist;
                                          break;
                                    case 3:
                                          free = GameCanvas.freeDistance(this.posX + this.hitBox[0], this.posY + Math.min(i * 16, this.hitBox[3]) + this.hitBox[1], direction, distance);
                                          if (free < outDist) {
                                                moveResult = 1;
                                                outDist = free;
                                          }
                                          moveX = this.posX - outDist;
                                          break;
                                    default:
                                          break;
                              }
                        }
                        this.moveDistance = outDist;
                  }
            } else {
                  // With flags[15] set, terrain and blockers are ignored and the whole distance is
                  // taken along the step's axis.
                  switch (direction) {
                        case 0:
                              moveY = this.posY - distance;
                              moveResult = 0;
                              moveX = oldX;
                              outDist = distance;
                              break;
                        case 1:
                              moveX = this.posX + distance;
                              moveResult = 0;
                              moveY = oldY;
                              outDist = distance;
                              break;
                        case 2:
                              moveY = this.posY + distance;
                              moveResult = 0;
                              moveX = oldX;
                              outDist = distance;
                              break;
                        case 3:
                              moveX = this.posX - distance;
                              moveResult = 0;
                              moveY = oldY;
                              outDist = distance;
                              break;
                        default:
                              moveResult = 0;
                              moveY = oldY;
                              moveX = oldX;
                              outDist = distance;
                              break;
                  }
            }
            // Results 0 and 1 place the actor at the computed point; result 2 moves it only along
            // the step's axis by blockerDist.
            switch (moveResult) {
                  case 0:
                  case 1:
                        this.posX = (short) moveX;
                        this.posY = (short) moveY;
                        break;
                  case 2:
                        switch (direction) {
                              case 0:
                                    this.posY = (short) (this.posY - blockerDist);
                                    break;
                              case 1:
                                    this.posX = (short) (blockerDist + this.posX);
                                    break;
                              case 2:
                                    this.posY = (short) (blockerDist + this.posY);
                                    break;
                              case 3:
                                    this.posX = (short) (this.posX - blockerDist);
                                    break;
                              default:
                                    break;
                        }
                        break;
                  default:
                        break;
            }
            int facing;
            // Directions 0 to 3 map to walking states 4 to 7, plus 8 when flags[14] is 1, the same
            // states stepPath uses.
            switch (direction) {
                  case 0:
                        facing = 4;
                        break;
                  case 1:
                        facing = 5;
                        break;
                  case 2:
                        facing = 6;
                        break;
                  case 3:
                        facing = 7;
                        break;
                  default:
                        facing = 0;
                        break;
            }
            if (this.flags[14] == 1) {
                  facing += 8;
            }
            // Only a change of facing touches the animation, and setAnimation keeps the frame
            // index, so repeated steps do not restart the walk cycle.
            if (facing != this.prevState) {
                  setAnimation(facing, this.frameIndex);
                  this.prevState = facing;
            }
            // Any distance left after a shortened move is given to a second move with followAlong
            // off, so this chain runs at most one level deep. slideDirection returns the direction
            // value used for it.
            if (outDist != distance && followAlong) {
                  // The slide covers distance - outDist, so a 6-unit step cut to 2 slides 4 units
                  // in whatever direction slideDirection returns.
                  moveBy(GameCanvas.slideDirection(this.posX + this.hitBox[0], this.posY + this.hitBox[1], this.hitBox[2], this.hitBox[3], direction), distance - outDist, false, true);
            }
      }

      /**
       * Sets the state to directionBetween's result plus animPart, so animPart 4 gives the walking
       * facings; a result of -1 leaves the state alone. prevState keeps the state held before the
       * turn.
       */
      final void faceTowards(int x, int y, int animPart) {
            this.prevState = this.animState;
            int dir = GameCanvas.directionBetween(this.posX, this.posY, x, y);
            if (dir != -1) {
                  setState(dir + animPart);
            }
      }

      /**
       * Draws every part of frameId at frameBaseX, frameBaseY plus the anchor and the part's
       * offset. Flipping the whole actor negates each offset and toggles the part's own flip bit,
       * so a part mirrored in the data comes out unmirrored. The final setClip resets the clip to
       * the full 640 by 360 area.
       */
      final void drawParts(Graphics g, int frameBaseX, int frameBaseY, int frameId) {
            short[] parts = frameParts[this.sheetIndex];
            int pos = frameOffsets[this.sheetIndex][frameId];
            int end = frameOffsets[this.sheetIndex][frameId + 1];
            int p = pos;
            while (p < end) {
                  int frame = parts[p] & 0xff;
                  int offsetY = parts[p + 1];
                  int offsetX = parts[p + 2];
                  int flip = parts[p + 3] & 0xff;
                  int drawX = this.anchorX + frameBaseX;
                  int drawY = frameBaseY + this.anchorY;
                  if ((this.flipFlags & 1) != 0) {
                        drawX -= offsetX;
                        flip ^= 1;
                  } else {
                        drawX += offsetX;
                  }
                  if ((this.flipFlags & 2) != 0) {
                        drawY -= offsetY;
                        flip ^= 2;
                  } else {
                        drawY += offsetY;
                  }
                  if (this.renderMode != 0) {
                        // The part's flip value becomes a MIDP Sprite transform: 1 to TRANS_MIRROR
                        // (2), 2 to TRANS_MIRROR_ROT180 (1), 3 to TRANS_ROT180 (3); any other
                        // value, bit 4 included, draws untransformed.
                        drawFrame(g, frame, drawX, drawY, flip == 1 ? 2 : flip == 2 ? 1 : flip == 3 ? 3 : 0);
                  }
                  p += 4;
            }
            g.setClip(0, 0, 640, 360);
      }

      /**
       * Draws the current frame with frameBaseX, frameBaseY as the view origin, so an actor at x
       * 300 with origin 280 draws at screen x 20 before anchor and part offsets. Nothing is drawn
       * unless renderMode is 1 and an image is set, and the cached image size is refreshed first.
       */
      final void drawAt(Graphics g, int frameBaseX, int frameBaseY) {
            int xDiff = this.posX - frameBaseX;
            int yDiff = this.posY - frameBaseY;
            Image frameSet = null;
            switch (this.renderMode) {
                  case 1:
                        frameSet = this.image;
                        break;
                  default:
                        break;
            }
            if (frameSet != null) {
                  this.imageWidth = frameSet.getWidth();
                  this.imageHeight = frameSet.getHeight();
                  int srcX = 0;
                  int srcY = 0;
                  int srcW = 0;
                  int srcH = 0;
                  short[] parts = frameParts[this.sheetIndex];
                  int pos = frameOffsets[this.sheetIndex][this.frameId];
                  int end = frameOffsets[this.sheetIndex][this.frameId + 1];
                  short[] frameRect = frameRects[this.sheetIndex];
                  int p = pos;
                  while (p < end) {
                        int frame = parts[p] & 0xff;
                        int flip = parts[p + 3] & 0xff;
                        switch (this.renderMode) {
                              case 0:
                                    break;
                              case 1: {
                                    // Each frameRects entry is four shorts starting at frame << 2,
                                    // read unsigned so sizes up to 65535 survive the short
                                    // storage.
                                    int i = frame << 2;
                                    srcY = 0xffff & frameRect[i];
                                    srcX = 0xffff & frameRect[i + 1];
                                    srcW = frameRect[i + 2] & 0xffff;
                                    srcH = frameRect[i + 3] & 0xffff;
                                    break;
                              }
                              default:
                                    break;
                        }
                        int baseX = this.anchorX + xDiff;
                        int baseY = yDiff + this.anchorY;
                        int drawX;
                        if ((this.flipFlags & 1) != 0) {
                              drawX = baseX - parts[p + 2];
                              flip ^= 1;
                        } else {
                              drawX = baseX + parts[p + 2];
                        }
                        int drawY;
                        if ((this.flipFlags & 2) != 0) {
                              drawY = baseY - parts[p + 1];
                              flip ^= 2;
                        } else {
                              drawY = parts[p + 1] + baseY;
                        }
                        // When bit 4 is set, x moves left by the part's height unless bit 1 is
                        // set, and y moves up by its width when bit 2 is set, so the swapped
                        // dimensions set the draw point.
                        if ((flip & 4) != 0) {
                              if ((flip & 1) == 0) {
                                    drawX -= srcH;
                              }
                              if ((flip & 2) != 0) {
                                    drawY -= srcW;
                              }
                        }
                        int transform = flip == 1 ? 2 : flip == 2 ? 1 : flip == 3 ? 3 : 0;
                        switch (this.renderMode) {
                              case 0:
                                    break;
                              case 1:
                                    // The clipped size here only decides whether anything is
                                    // drawn; drawFrame reads and clips the rectangle again on its
                                    // own.
                                    if (srcX + srcW > this.imageWidth) {
                                          srcW = this.imageWidth - srcX;
                                    }
                                    if (srcY + srcH > this.imageHeight) {
                                          srcH = this.imageHeight - srcY;
                                    }
                                    if (srcW > 0 && srcH > 0) {
                                          drawFrame(g, frame, drawX, drawY, transform);
                                    }
                                    break;
                              default:
                                    break;
                        }
                        p += 4;
                  }
            }
      }

      final void drawFrame(Graphics g, int frameId, int frameBaseX, int frameBaseY) {
            drawFrame(g, frameId, frameBaseX, frameBaseY, 0);
      }

      /**
       * Copies frameRects entry frameId from the image to the draw point plus the anchor, with
       * anchor 20, Graphics.TOP | Graphics.LEFT. The source is cut at the image edge because
       * drawRegion throws IllegalArgumentException for a region outside the image; srcX 90 with
       * srcW 20 on a 100-wide image becomes width 10.
       */
      final void drawFrame(Graphics g, int frameId, int frameBaseX, int frameBaseY, int flip) {
            switch (this.renderMode) {
                  case 1: {
                        short[] frameRect = frameRects[this.sheetIndex];
                        int i = frameId << 2;
                        int srcX = frameRect[i + 1] & 0xffff;
                        int srcY = frameRect[i] & 0xffff;
                        int srcW = frameRect[i + 2] & 0xffff;
                        int srcH = 0xffff & frameRect[i + 3];
                        int drawX = frameBaseX + this.anchorX;
                        int drawY = frameBaseY + this.anchorY;
                        if (srcX + srcW > this.imageWidth) {
                              srcW = this.imageWidth - srcX;
                        }
                        if (srcY + srcH > this.imageHeight) {
                              srcH = this.imageHeight - srcY;
                        }
                        if (srcW > 0 && srcH > 0) {
                              g.drawRegion(this.image, srcX, srcY, srcW, srcH, flip, drawX, drawY, 20);
                        }
                        g.setClip(0, 0, 640, 360);
                        break;
                  }
                  default:
                        break;
            }
      }

      final void drawOverlay(Graphics g, int centerX, int centerY) {
            if (this.flags[10] > 0 && this.overlay != null) {
                  this.overlay.drawAt(g, centerX, centerY);
            }
      }

      /**
       * Builds frameBox for the current frame at the actor's position without flip and tests it
       * against the given rectangle; hitBox plays no part here.
       */
      final boolean collidesWith(int x, int y, int w, int h) {
            computeBounds(this.frameId, this.posX, this.posY, 0);
            return GameCanvas.rectsOverlap(x, y, w, h, this.frameBox[0], this.frameBox[1], this.frameBox[2], this.frameBox[3]);
      }

      /**
       * Takes the union of all part rectangles of frameId, starting from an empty box at the
       * origin, so the origin is always inside. Parts at x -8 width 16 and x 4 width 10 give minX
       * -8 and width 22. Flip mirrors the box: with x 100 and flip 1 it starts at 100 - 14 = 86. A
       * frame with no parts leaves frameBox all zero.
       */
      private void computeBounds(int frameId, int x, int y, int flip) {
            int countFrames = frameCount(frameId);
            this.frameBox[3] = 0;
            this.frameBox[2] = 0;
            this.frameBox[1] = 0;
            this.frameBox[0] = 0;
            if (countFrames > 0) {
                  int minX = 0;
                  int minY = 0;
                  int maxX = 0;
                  int maxY = 0;
                  for (int i = 0; i < countFrames; i++) {
                        loadFrameRect(this.frameBox, i, frameId);
                        int curMinX = Math.min(minX, this.frameBox[0]);
                        int curMinY = Math.min(minY, this.frameBox[1]);
                        // maxX and maxY hold widths, so the old right edge is minX + maxX and the
                        // new width is the larger right edge minus the new left edge.
                        maxX = Math.max(minX + maxX, this.frameBox[0] + this.frameBox[2]) - curMinX;
                        maxY = Math.max(minY + maxY, this.frameBox[1] + this.frameBox[3]) - curMinY;
                        minY = curMinY;
                        minX = curMinX;
                  }
                  int boxX = (flip & 1) != 0 ? x - (minX + maxX) : x + minX;
                  int boxY = (flip & 2) != 0 ? y - (minY + maxY) : y + minY;
                  this.frameBox[0] = (short) boxX;
                  this.frameBox[1] = (short) boxY;
                  this.frameBox[2] = (short) maxX;
                  this.frameBox[3] = (short) maxY;
            }
      }

      /**
       * stats is shared by reference, so both actors see later stat changes, while the 17 flags
       * are copied by value.
       */
      final void copyStateFrom(SpriteActor spriteActor) {
            this.stats = spriteActor.stats;
            System.arraycopy(spriteActor.flags, 0, this.flags, 0, 17);
      }

      private int frameCount(int frameId) {
            short pos = frameOffsets[this.sheetIndex][frameId];
            return (frameOffsets[this.sheetIndex][frameId + 1] - pos) >> 2;
      }

      /**
       * Fills outRect with part partIndex's offset, x before y, and the width and height of the
       * frameRects entry it points to; that entry's source position is not copied.
       */
      private void loadFrameRect(short[] outRect, int partIndex, int frameId) {
            short[] sheetRect = frameParts[this.sheetIndex];
            int pos = frameOffsets[this.sheetIndex][frameId] + (partIndex * 4);
            short rectIndex = sheetRect[pos];
            short[] frameRect = frameRects[this.sheetIndex];
            outRect[0] = sheetRect[pos + 2];
            outRect[1] = sheetRect[pos + 1];
            int rectPos = rectIndex * 4;
            outRect[2] = frameRect[rectPos + 2];
            outRect[3] = frameRect[rectPos + 3];
      }

      /**
       * Appends a point distance units from the last point, or from the current position when the
       * list is empty, in direction 0 up, 1 right, 2 down or 3 left; calls beyond 32 points are
       * ignored, and an unknown direction appends a copy of the last point.
       */
      final void addWaypoint(byte direction, short distance) {
            short endX;
            short endY;
            if (this.waypointCount == 0) {
                  endX = this.posX;
                  endY = this.posY;
            } else {
                  endX = this.waypoints[(this.waypointCount - 1) * 2];
                  endY = this.waypoints[((this.waypointCount - 1) * 2) + 1];
            }
            if (this.waypointCount < 32) {
                  switch (direction) {
                        case 0:
                              endY -= distance;
                              break;
                        case 1:
                              endX += distance;
                              break;
                        case 2:
                              endY += distance;
                              break;
                        case 3:
                              endX -= distance;
                              break;
                        default:
                              break;
                  }
                  this.waypoints[this.waypointCount * 2] = endX;
                  this.waypoints[(this.waypointCount * 2) + 1] = endY;
                  this.waypointCount++;
            }
      }

      /**
       * Width of frameRects entry frameId read unsigned, or -1 when nothing can be drawn.
       */
      public final int getFrameWidth(int frameId) {
            if (this.renderMode == 0 || this.image == null) {
                  return -1;
            }
            return frameRects[this.sheetIndex][(frameId << 2) + 2] & 0xffff;
      }

      public final int getFrameHeight(int frameId) {
            if (this.renderMode == 0 || this.image == null) {
                  return -1;
            }
            return frameRects[this.sheetIndex][(frameId << 2) + 3] & 0xffff;
      }

      final boolean hasItem(int itemId) {
            // For example, if item 5 has parent 2 in column 22 and only item 2 is in the list,
            // hasItem(5) returns true.
            boolean found = true;
            // The item counts as present when it or any parent reached through column 22 is in the
            // item list; a negative parent ends the search.
            if (this.items.getItem(itemId) == null) {
                  // walk up the parent chain until an entry is found
                  while (true) {
                        if (GameCanvas.itemTable[itemId][22] < 0) {
                              found = false;
                              break;
                        }
                        itemId = GameCanvas.itemTable[itemId][22];
                        if (this.items.getItem(itemId) != null) {
                              break;
                        }
                  }
            }
            return found;
      }

      public final void setPosition(int x, int y) {
            this.posX = (short) x;
            this.posY = (short) y;
      }
}
