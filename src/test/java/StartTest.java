/*
 * Builds a game, runs five ticks and paints it, then checks that the leader's pixel differs from
 * the floor colour sampled at 40,180, which also shows at 60,180, and that the pool is full.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import org.junit.Test;

public class StartTest {

   @Test
   public void theShippedSceneTicksAndPaintsItsActors() {
      GameCanvas game = MidpDevice.newGame();
      for(int i = 0; i < 5; ++i) {
         game.tick();
      }

      Image image = MidpDevice.paint(game);
      SpriteActor leader = GameCanvas.focusActor;
      int floor = MidpDevice.pixel(image, 40, 180);
      assertNotEquals(floor, MidpDevice.pixel(image, leader.posX, leader.posY));
      assertEquals(floor, MidpDevice.pixel(image, 60, 180));
      assertEquals(127, Widget.poolTop);
   }
}
