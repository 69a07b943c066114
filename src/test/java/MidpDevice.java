/*
 * A headless emulated MIDP device, installed once per JVM, lets images, fonts and key codes work
 * in tests. newGame clears the game's static state and seeds the random source before each game is
 * built, and helpers tap, paint and read pixels.
 */
import java.io.*;
import java.util.Random;
import javax.microedition.lcdui.Image;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.device.*;
import org.microemu.device.j2se.*;

/**
 * Installs a headless MIDP device so that images, fonts and key codes work in tests, and builds a
 * fresh game from the shipped data.
 */
final class MidpDevice {

   /**
    * Stays set for the life of the JVM, so every test shares one device.
    */
   private static boolean installed;

   static synchronized void install() {
      if(installed) {
         return;
      }

      // Images are read from the test classpath. A missing resource fails with an IOException
      // carrying its name, and there is no display component.
      EmulatorContext context = new EmulatorContext() {
         final DeviceDisplay display = new J2SEDeviceDisplay(this) {
            public Image createImage(String name) throws IOException {
               InputStream in = MidpDevice.class.getResourceAsStream(name);
               if(in == null) {
                  throw new IOException(name);
               }

               try {
                  // The finally block closes the stream even when decoding throws.
                  return this.createImage(in);
               } finally {
                  in.close();
               }
            }
         };
         final FontManager fonts = new J2SEFontManager();
         final InputMethod input = new J2SEInputMethod();

         public DisplayComponent getDisplayComponent() {
            return null;
         }

         public InputMethod getDeviceInputMethod() {
            return this.input;
         }

         public DeviceDisplay getDeviceDisplay() {
            return this.display;
         }

         public FontManager getDeviceFontManager() {
            return this.fonts;
         }

         public InputStream getResourceAsStream(String name) {
            return MidpDevice.class.getResourceAsStream(name);
         }

         public boolean platformRequest(String url) {
            return false;
         }
      };
      J2SEDevice device = new J2SEDevice();
      device.init(context);
      // Registering the device makes the lcdui classes use it.
      DeviceFactory.setDevice(device);
      installed = true;
   }

   // A new game on a new widget pool, with no screen open and a fixed random sequence.
   static GameCanvas newGame() {
      install();
      // Game state lives in statics shared across tests, so each one is reset here before the
      // canvas is built.
      Widget.pool = null;
      Widget.mode = 0;
      Widget.delayTicks = 0;
      GameCanvas.screen = null;
      GameCanvas.notice = null;
      GameCanvas.noticeTicks = 0;
      GameCanvas.inEncounter = false;
      GameCanvas.battleIds[0] = -1;
      GameCanvas.keyCount = 0;
      GameCanvas.keyDir = -1;
      GameCanvas.holdX = -1;
      GameCanvas.holdY = -1;
      // A fixed seed makes every random choice repeat from run to run.
      GameCanvas.random = new Random(7);
      return new GameCanvas();
   }

   // One tap: pressed, handed on for one tick, released.
   static void tap(GameCanvas game, int x, int y) {
      game.pointerPressed(x, y);
      game.pointerReleased(x, y);
      game.tick();
   }

   static Image paint(GameCanvas game) {
      Image image = Image.createImage(640, 360);
      game.paint(image.getGraphics());
      return image;
   }

   static int pixel(Image image, int x, int y) {
      int[] rgb = new int[1];
      image.getRGB(rgb, 0, 1, x, y, 1, 1);
      // Masking off the alpha byte leaves comparisons to rest on RGB alone.
      return rgb[0] & 0xffffff;
   }
}
