/*
 * Screen tests that open widgets through openScreen and drive them by taps and ticks. They cover
 * closing every top-level kind, row selection and confirmation, grid and list bars, buying, item
 * use with cooldown, per-member inventory tabs and timeouts, and each checks that closing returns
 * the widget pool to 127.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ScreensTest extends GameCase {

   private int row(Widget w) {
      return GameCanvas.selectedRows[w.slot];
   }

   @Test
   public void everyTopLevelScreenOpensPaintsAndClosesBackToTheScene() {
      // Each kind is closed at its own spot: 540,262 by default, 490,300 for kind 1, 540,242 for
      // kind 40, and the centre for kinds 35, 41, 42 and 60.
      int[] kinds = {1, 2, 4, 6, 7, 8, 9, 10, 11, 13, 26, 34, 35, 37, 38, 40, 41, 42, 46, 47, 48, 49, 60};
      for(int i = 0; i < kinds.length; ++i) {
         int kind = kinds[i];
         GameCanvas.openScreen(kind);
         this.game.tick();
         MidpDevice.paint(this.game);
         assertEquals(kind, GameCanvas.screen.kind);
         switch(kind) {
         case 1:
            this.tap(490, 300);
            break;
         case 40:
            this.tap(540, 242);
            break;
         case 35:
         case 41:
         case 42:
         case 60:
            this.tap(320, 180);
            break;
         case 34:
            assertEquals(5, GameCanvas.screen.childTotal);
            // 380,200 is SLOT_X[4], SLOT_Y[4], the centre of slot 4, so the tap opens screen 37
            // with slot 4 active.
            this.tap(380, 200);
            assertEquals(37, GameCanvas.screen.kind);
            assertEquals(4, GameCanvas.activeSlot);
            this.tap(540, 262);
            break;
         case 46:
            // This tap sets pendingChild to 0. The close tap then resets it to -1, and the screen
            // closes on the following tick.
            this.tap(320, 297);
            assertEquals(0, GameCanvas.screen.pendingChild);
            this.tap(540, 262);
            assertEquals(-1, GameCanvas.screen.pendingChild);
            break;
         default:
            this.tap(540, 262);
            break;
         }

         // The extra tick lets the close finish before the screen and pool are checked.
         this.game.tick();
         assertNull("kind " + kind, GameCanvas.screen);
         assertEquals("kind " + kind, 127, Widget.poolTop);
      }
   }

   @Test
   public void aRowIsSelectedByOneTapAndConfirmedByASecond() {
      GameCanvas.openScreen(1);
      this.tap(170, 60);
      assertEquals(2, GameCanvas.screen.kind);
      Widget tabs = GameCanvas.screen;
      // The first tap on a row only selects it (row 1). A second tap on the same row confirms it,
      // opening screen 13.
      this.tap(320, 100);
      assertEquals(1, this.row(tabs));
      assertEquals(2, GameCanvas.screen.kind);
      this.tap(320, 100);
      assertEquals(13, GameCanvas.screen.kind);
      this.tap(540, 262);
      this.game.tick();
      assertNull(GameCanvas.screen);
      // An empty list clamps the row to -1.
      this.leader.items.clear();
      GameCanvas.openScreen(10);
      Widget inventory = GameCanvas.screen;
      this.tap(300, 150);
      // With no items the row clamps to -1 and the action becomes 4.
      assertEquals(-1, this.row(inventory));
      assertEquals(4, inventory.action);
   }

   @Test
   public void aGridSelectsConfirmsAndMovesByItsBar() {
      GameCanvas.openScreen(38);
      Widget grid = GameCanvas.screen.pending[0];
      Widget label = GameCanvas.screen.pending[1];
      int x = grid.bounds[0];
      int y = grid.bounds[1];
      // A tap one cell in selects row 1. A second tap there sets result 1, and after a tick the
      // label shows item id 4.
      this.tap(x + 40, y);
      assertEquals(1, this.row(grid));
      assertEquals(4, grid.selectedItem.id);
      this.tap(x + 40, y);
      assertEquals(1, grid.result);
      this.game.tick();
      assertEquals(4, label.data[1]);
      // barX lies 10 past five 40-wide cells. Tapping the bar below the grid jumps to the last
      // row, 5, and tapping above jumps to row 0.
      int barX = x + 40 * 5 + 10;
      this.tap(barX, y + 80);
      assertEquals(5, this.row(grid));
      assertEquals(8, grid.selectedItem.id);
      this.tap(barX, y - 10);
      assertEquals(0, this.row(grid));
      assertEquals(3, grid.selectedItem.id);
      assertNotNull(GameCanvas.screen);
   }

   @Test
   public void listArrowsStepAndScrollAndTheLabelFollows() {
      GameCanvas.openScreen(8);
      Widget list = GameCanvas.screen.pending[0];
      Widget label = GameCanvas.screen.pending[1];
      int x = list.bounds[0] + 247;
      int y = list.bounds[1] + 20;
      // The lower arrow steps one row per tap and scrolls to offset 1. At row 3 it clamps, and the
      // upper arrow goes back to row 2 with offset 0.
      this.tap(x, y + 45);
      assertEquals(1, this.row(list));
      assertEquals(1, list.scrollOffset);
      assertEquals(1, list.scrollItem.id);
      this.game.tick();
      assertEquals(1, label.data[1]);
      // The label's cursor equals the measured width of string 1420, wrapped to the label's width
      // less 20.
      assertEquals(GameCanvas.measureText(GameCanvas.lookupString(1420), label.bounds[2] - 20, 1), label.cursor);
      this.tap(x, y + 45);
      this.tap(x, y + 45);
      assertEquals(3, this.row(list));
      assertEquals(1, list.scrollOffset);
      this.tap(x, y + 45);
      assertEquals(3, this.row(list));
      this.tap(x, y + 5);
      assertEquals(2, this.row(list));
      assertEquals(0, list.scrollOffset);
   }

   @Test
   public void buyingGivesTheItemAndItsLinkedItem() {
      GameCanvas.openScreen(34);
      // 260,200 is the centre of slot 3, which opens shop screen 37. Two taps then select and
      // confirm the first row.
      this.tap(260, 200);
      assertEquals(37, GameCanvas.screen.kind);
      this.tap(300, 120);
      this.tap(300, 120);
      this.game.tick();
      // One tick delivers the item and its linked item and posts a notice. A second tick buys
      // nothing more.
      assertEquals(2, this.leader.items.getItem(1).amount);
      assertEquals(2, this.leader.linkedItems.getItem(2).amount);
      assertEquals(1, GameCanvas.notice.data[0]);
      this.game.tick();
      assertEquals(2, this.leader.items.getItem(1).amount);
      this.tap(540, 262);
      // Forty ticks let the notice run out after the screen is closed.
      this.ticks(40);
      assertNull(GameCanvas.screen);
      assertNull(GameCanvas.notice);
      assertEquals(127, Widget.poolTop);
      // The purchase dialog of the item list buys from its grid.
      GameCanvas.openScreen(4);
      // The first tap opens the purchase dialog. Its grid taps then buy, taking item 0 to 3.
      this.tap(300, 75);
      Widget purchase = GameCanvas.screen.subWidgets[0];
      assertEquals(0, GameCanvas.screen.pendingChild);
      this.tap(200, 75);
      assertEquals(0, purchase.pendingChild);
      this.tap(180, 110);
      this.game.tick();
      assertEquals(3, this.leader.items.getItem(0).amount);
   }

   @Test
   public void usingAnItemStartsItsEffectUnlessItIsCoolingDown() {
      GameCanvas.openScreen(10);
      this.tap(300, 110);
      this.game.tick();
      ItemNode herb = this.leader.items.getItem(0);
      // Using item 0 starts timer 44 at 5 and timer 2 at 30 and gives the item a cooldown of 3.
      // While that lasts, a second use starts nothing.
      assertEquals(5, this.leader.effectTimers[44]);
      assertEquals(30, this.leader.effectTimers[2]);
      assertEquals(3, herb.cooldown);
      this.leader.effectTimers[44] = 0;
      this.tap(300, 110);
      this.game.tick();
      assertEquals(0, this.leader.effectTimers[44]);
      assertNotNull(GameCanvas.screen);
   }

   @Test
   public void aShopListOpensOnItsFirstRowWhateverTheInventoryLeftInItsSlot() {
      this.leader.addItem(2, 1);
      GameCanvas.openScreen(10);
      // The inventory leaves row 2 in the shared slot, yet the shop grid opened at slot 2 still
      // starts on row 0.
      this.tap(300, 180);
      this.tap(540, 262);
      this.game.tick();
      GameCanvas.openScreen(34);
      this.tap(440, 100);
      Widget grid = GameCanvas.screen.subWidgets[0];
      assertEquals(0, this.row(grid));
      this.tap(280, 90);
      assertEquals(0, this.row(grid));
      assertEquals(5, grid.selectedItem.id);
      assertEquals(37, GameCanvas.screen.kind);
   }

   @Test
   public void eachInventoryTabShowsAndUsesItsMembersItems() {
      SpriteActor second = GameCanvas.heroes[GameCanvas.armyIndices[1]];
      second.addItem(0, 1);
      GameCanvas.openScreen(10);
      Widget inventory = GameCanvas.screen;
      // The second member's tab switches the list to that member's two items. Using one starts the
      // effect on that member and not on the leader, and the first tab brings back the leader's
      // items.
      this.tap(257, 85);
      this.game.tick();
      assertEquals(4, inventory.selectedItem.id);
      assertEquals(2, inventory.itemCount);
      assertEquals(4, inventory.pending[1].data[1]);
      this.tap(300, 140);
      this.tap(300, 140);
      this.game.tick();
      assertEquals(5, second.effectTimers[44]);
      assertEquals(0, this.leader.effectTimers[44]);
      this.tap(187, 85);
      this.game.tick();
      assertEquals(0, inventory.selectedItem.id);
   }

   @Test
   public void aTimeoutClosesAScreen() {
      GameCanvas.openScreen(49);
      // After activate(3) the screen is still open after three ticks and closed after two more,
      // with the pool returned.
      GameCanvas.screen.activate(3);
      this.ticks(3);
      assertNotNull(GameCanvas.screen);
      this.ticks(2);
      assertNull(GameCanvas.screen);
      assertEquals(127, Widget.poolTop);
   }
}
