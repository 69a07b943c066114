import org.junit.Before;

// A fresh game for each test, with taps and ticks through the game's own loop.
abstract class GameCase {

   GameCanvas game;
   SpriteActor leader;

   @Before
   public void start() {
      this.game = MidpDevice.newGame();
      // This is read after newGame, so it is the leader of this test's own game.
      this.leader = GameCanvas.focusActor;
   }

   void tap(int x, int y) {
      MidpDevice.tap(this.game, x, y);
   }

   void ticks(int n) {
      for(int i = 0; i < n; ++i) {
         this.game.tick();
      }
   }
}
