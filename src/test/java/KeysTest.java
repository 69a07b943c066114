/*
 * Key tests that drive the game through its own key callbacks and tick loop, checking list rows,
 * screen actions and kinds, wrapping against clamping, digit jumps, the delay on held keys, and
 * walking the scene with arrows.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

public class KeysTest extends GameCase {

   /**
    * Press and release come before a single tick, so the game handles the key inside its loop as
    * one stroke.
    */
   private void press(int keyCode) {
      this.game.keyPressed(keyCode);
      this.game.keyReleased(keyCode);
      this.game.tick();
   }

   private int key(int gameAction) {
      return this.game.getKeyCode(gameAction);
   }

   /**
    * The selected row is kept per slot in a shared static array, indexed by the open screen's
    * slot.
    */
   private int row() {
      return GameCanvas.selectedRows[GameCanvas.screen.slot];
   }

   @Test
   public void arrowsStepAndWrapAListAndFireConfirms() {
      GameCanvas.openScreen(2);
      // Screen 2 has six rows and wraps. Down takes row 0 to 1, up takes it back to 0, and a
      // second up wraps to row 5, with the action changing each time.
      this.press(this.key(Canvas.DOWN));
      assertEquals(1, Widget.mode);
      assertEquals(1, this.row());
      assertEquals(5, GameCanvas.screen.action);
      this.press(this.key(Canvas.UP));
      assertEquals(0, this.row());
      assertEquals(4, GameCanvas.screen.action);
      this.press(this.key(Canvas.UP));
      assertEquals(5, this.row());
      assertEquals(6, GameCanvas.screen.action);
      this.press(this.key(Canvas.FIRE));
      assertEquals(40, GameCanvas.screen.kind);
      assertFalse(Widget.confirmRequested);
      // Key code -7 closes the screen and returns every pooled widget, leaving the pool top at
      // 127.
      this.press(-7);
      assertNull(GameCanvas.screen);
      assertEquals(127, Widget.poolTop);
      // A screen without input closes on the close key too.
      GameCanvas.openScreen(42);
      this.press(-7);
      assertNull(GameCanvas.screen);
   }

   @Test
   public void aNonWrappingListClampsAtItsEnds() {
      GameCanvas.openScreen(10);
      Widget inventory = GameCanvas.screen;
      for(int i = 0; i < 4; ++i) {
         // Four downs stop at row 1, the last row of this list, and the wrapped flag stays false.
         this.press(this.key(Canvas.DOWN));
      }

      assertEquals(1, this.row());
      assertEquals(1, inventory.selectedItem.id);
      assertFalse(GameCanvas.wrapped);
   }

   @Test
   public void digitsJumpAndAHeldKeyIsDelayed() {
      GameCanvas.openScreen(2);
      // KEY_NUM4 jumps to row 3. KEY_NUM9 has no row here, so the row stays put, and KEY_NUM0
      // returns to row 0.
      this.press(Canvas.KEY_NUM4);
      assertEquals(3, this.row());
      this.press(Canvas.KEY_NUM9);
      assertEquals(3, this.row());
      this.press(Canvas.KEY_NUM0);
      assertEquals(0, this.row());
      // A repeated key waits out two ticks and moves the row only on the third.
      this.game.keyRepeated(this.key(Canvas.DOWN));
      this.game.tick();
      this.game.tick();
      assertEquals(0, this.row());
      this.game.tick();
      assertEquals(1, this.row());
      // A pointer press switches the input mode back to 0 and leaves screen 2 open.
      this.game.pointerPressed(1, 1);
      this.game.tick();
      assertEquals(0, Widget.mode);
      assertEquals(2, GameCanvas.screen.kind);
   }

   @Test
   public void zeroTakesTheSelectionBackWithTheRow() {
      this.leader.addItem(2, 1);
      GameCanvas.openScreen(10);
      Widget inventory = GameCanvas.screen;
      this.press(this.key(Canvas.DOWN));
      this.press(this.key(Canvas.DOWN));
      // Zero resets both the row and the selected item. The tap then picks row 2 without closing
      // the inventory.
      this.press(Canvas.KEY_NUM0);
      assertEquals(0, inventory.selectedItem.id);
      this.tap(300, 180);
      assertEquals(2, this.row());
      assertEquals(2, inventory.selectedItem.id);
      assertSame(inventory, GameCanvas.screen);
   }

   @Test
   public void theLeftSoftKeyOpensTheToolbarAndArrowsWalkTheScene() {
      SpriteActor leader = GameCanvas.focusActor;
      int x = leader.posX;
      // While the right key is held, the leader moves 6 per tick. After release, the next tick
      // leaves it where it is.
      this.game.keyPressed(this.key(Canvas.RIGHT));
      this.game.tick();
      assertEquals(x + 6, leader.posX);
      this.game.keyReleased(this.key(Canvas.RIGHT));
      this.game.tick();
      assertEquals(x + 6, leader.posX);
      this.press(-6);
      assertEquals(1, GameCanvas.screen.kind);
   }
}
