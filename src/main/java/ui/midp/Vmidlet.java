/*
 * A MIDlet that creates the canvas around a golf game and forwards start, pause and destroy to
 * pausing, showing or stopping its loop.
 */
package ui.midp;

import golf.GolfGame;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Vmidlet extends MIDlet {

   protected final void destroyApp(boolean unconditional) {
      canvas.suspend();
   }

   protected final void pauseApp() {
      canvas.setPaused(true);
   }

   protected final void startApp() {
      canvas.setPaused(false);
      Display.getDisplay(this).setCurrent(canvas);
   }

   MidpCanvas canvas = new MidpCanvas(this, new GolfGame());
}
