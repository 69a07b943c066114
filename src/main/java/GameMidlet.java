/*
 * Starts the game once: the first startApp builds the canvas, shows it and runs it on its own
 * thread; destroyApp stops it, and pausing does nothing.
 */
import javax.microedition.lcdui.*;
import javax.microedition.midlet.*;

public final class GameMidlet extends MIDlet {

   private GameCanvas canvas;

   protected void startApp() {
      if(this.canvas == null) {
         this.canvas = new GameCanvas();
         Display.getDisplay(this).setCurrent(this.canvas);
         new Thread(this.canvas).start();
      }
   }

   protected void pauseApp() {
   }

   protected void destroyApp(boolean unconditional) {
      if(this.canvas != null) {
         this.canvas.stop();
      }
   }
}
