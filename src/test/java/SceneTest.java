/*
 * Scene tests that tick the game and check walking and wall collision, blocking by people,
 * followers trailing the leader, path walkers, approaching people that open encounter screens or
 * wander, taps on people, effect timers with stat regeneration, and animation frames.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class SceneTest extends GameCase {

   /**
    * keyDir is held for the given ticks, then set back to -1 so later ticks move nothing. walk(-1,
    * n) just lets time pass.
    */
   private void walk(int dir, int ticks) {
      GameCanvas.keyDir = dir;
      this.ticks(ticks);

      GameCanvas.keyDir = -1;
   }

   @Test
   public void walkingIntoAWallStopsFlushAndSlidesAlongTheFreeSide() {
      // The wall row at y 240-255 ends at x 239; the box spans x 232-248.
      this.leader.setPosition(240, 280);
      // The box top stops at 256, flush under the wall row. posX grows, so the leader slides
      // toward the free side.
      this.walk(0, 3);
      assertEquals(256, this.leader.posY + this.leader.hitBox[1]);
      assertTrue(this.leader.posX > 240);
      this.walk(0, 10);
      assertTrue(this.leader.posY < 240);
      // Once past the wall, the box's left edge sits at 240, one past the wall's last column, 239.
      assertEquals(240, this.leader.posX + this.leader.hitBox[0]);
      // At x 100 the wall lies fully across the path, so the leader stays flush below it with no
      // sideways slide.
      this.leader.setPosition(100, 280);
      this.walk(0, 5);
      assertEquals(100, this.leader.posX);
      assertEquals(256, this.leader.posY + this.leader.hitBox[1]);
   }

   @Test
   public void aPersonBlocksTheLeader() {
      SpriteActor person = GameCanvas.actors[GameCanvas.partySize + 5];
      this.leader.setPosition(person.posX, person.posY + 60);
      this.walk(0, 10);
      // The leader's box top meets the person's box bottom with no gap left, and no screen opens.
      assertEquals(person.posY + person.hitBox[1] + person.hitBox[3], this.leader.posY + this.leader.hitBox[1]);
      assertEquals(0, this.leader.collisionDist);
      assertNull(GameCanvas.screen);
   }

   @Test
   public void followersTrailAndStandWhenTheLeaderStops() {
      SpriteActor last = GameCanvas.actors[2];
      int startX = last.posX;
      this.walk(1, 12);
      // After 12 ticks walking, the last follower has moved more than 40. The first follower
      // trails the leader by at most FOLLOW_GAP plus one 6-unit step.
      assertTrue(last.posX > startX + 40);
      assertTrue(this.leader.posX - GameCanvas.actors[1].posX <= GameCanvas.FOLLOW_GAP + 6);
      assertTrue(last.animState >= 12);
      // One tick with no direction puts the leader in standing state 1 and the last follower in 9.
      this.game.tick();
      assertEquals(1, this.leader.animState);
      assertEquals(9, last.animState);
   }

   @Test
   public void aPathWalkerEndsStandingOnItsLastWaypoint() {
      SpriteActor walker = GameCanvas.actors[GameCanvas.partySize + 1];
      // flags[14] holds the walker in state 13. Once cleared, 30 ticks bring it to its last
      // waypoint, standing in state 0 with flags[0] cleared.
      walker.flags[14] = 1;
      this.game.tick();
      assertEquals(13, walker.animState);
      walker.flags[14] = 0;
      this.ticks(30);

      assertEquals(304, walker.posX);
      assertEquals(168, walker.posY);
      assertEquals(0, walker.animState);
      assertEquals(0, walker.flags[0]);
   }

   @Test
   public void anApproachingPersonsTouchOpensItsScreenAndClosingSettlesIt() {
      SpriteActor person = GameCanvas.actors[GameCanvas.partySize];
      this.leader.setPosition(person.posX, person.posY + 40);
      // The loop gives the person up to 20 ticks to reach the leader, stopping once a screen
      // opens.
      for(int i = 0; i < 20 && GameCanvas.screen == null; ++i) {
         this.game.tick();
      }

      assertNotNull(GameCanvas.screen);
      int kind = GameCanvas.screen.kind;
      assertTrue(kind == 46 || kind == 48);
      // The encounter records the screen kind in battleIds[0] and sets the person's flags[10] to
      // 20.
      assertEquals(kind, GameCanvas.battleIds[0]);
      assertEquals(20, person.flags[10]);
      assertEquals(0, person.flags[1]);
      // A tap alone does not close it. Zeroing the timeout lets the next two ticks close it, clear
      // the encounter state and return the pool.
      MidpDevice.tap(this.game, 1, 1);
      assertEquals(kind, GameCanvas.screen.kind);
      GameCanvas.screen.timeout = 0;
      this.game.tick();
      this.game.tick();
      assertNull(GameCanvas.screen);
      assertEquals(-1, GameCanvas.battleIds[0]);
      assertFalse(GameCanvas.inEncounter);
      assertEquals(127, Widget.poolTop);
   }

   @Test
   public void anApproachingPersonLeftAloneWandersOnToEachPointItPicks() {
      SpriteActor person = GameCanvas.actors[GameCanvas.partySize];
      // The leader stands far off, and across 400 ticks the person never stays still for 3 ticks
      // in a row.
      this.leader.setPosition(40, 300);
      int still = 0;
      for(int i = 0; i < 400; ++i) {
         int x = person.posX;
         int y = person.posY;
         this.game.tick();
         still = x == person.posX && y == person.posY ? still + 1 : 0;
         assertTrue(still < 3);
      }
   }

   @Test
   public void tappingAPersonTurnsItToTheLeaderAndOpensItsFirstEntry() {
      SpriteActor person = GameCanvas.actors[GameCanvas.partySize + 3];
      this.leader.setPosition(person.posX - 100, person.posY);
      // The tapped person turns to face the leader (state 3) and opens screen 35 without starting
      // an encounter.
      MidpDevice.tap(this.game, person.posX, person.posY);
      assertEquals(3, person.animState);
      assertEquals(35, GameCanvas.screen.kind);
      assertEquals(-1, GameCanvas.battleIds[0]);
   }

   @Test
   public void effectTimersGiveDerivedStatsAndRegenStopsAtTheCap() {
      this.leader.effectTimers[44] = 5;
      this.leader.stats[3] = 97;
      // Twenty idle ticks take timer 44 from 5 to 4. Timers 2 and 10 read 30 and 5 while it runs,
      // and stat 3 climbs from 97 to 99.
      this.walk(-1, 20);
      assertEquals(4, this.leader.effectTimers[44]);
      assertEquals(30, this.leader.effectTimers[2]);
      assertEquals(5, this.leader.effectTimers[10]);
      assertEquals(99, this.leader.stats[3]);
      this.walk(-1, 40);
      // Another 40 ticks stop stat 3 at its cap of 100. A running timer 46 holds it at 50.
      assertEquals(100, this.leader.stats[3]);
      this.leader.effectTimers[46] = 3;
      this.leader.stats[3] = 50;
      this.walk(-1, 20);
      assertEquals(50, this.leader.stats[3]);
   }

   @Test
   public void aOneShotAnimationStopsOnItsLastFrame() {
      SpriteActor display = Widget.display;
      assertFalse(display.looping);
      // The non-looping display animation ends finished on frame 1, however many extra advances it
      // gets.
      for(int i = 0; i < 30; ++i) {
         display.advanceFrame();
      }

      assertTrue(display.finished);
      assertEquals(1, display.frameId);
      SpriteActor walker = GameCanvas.actors[0];
      walker.setState(5);
      int first = walker.frameId;
      for(int i = 0; i < 3; ++i) {
         walker.advanceFrame();
      }

      // The looping walker is off its first frame after three advances and back on it after six.
      assertNotEquals(first, walker.frameId);
      for(int i = 0; i < 3; ++i) {
         walker.advanceFrame();
      }

      assertEquals(first, walker.frameId);
   }
}
