/*
 * A MIDP canvas that hosts the renderer and acts as its Platform. showNotify starts a single
 * thread that binds the renderer on its first run and then runs its loop until stopRequested is
 * set. Keys and pointer events are turned into renderer key codes and drag deltas. The repaint
 * methods request a screen region and then poll for up to about a second while paint copies the
 * renderer's pixel buffer. A pending size change is applied from sleep or from the next repaint.
 * Records are kept as record 1 in an RMS store, and WAV players are cached by name.
 */
package ui.midp;

import app.terrain.Menu;
import app.terrain.Platform;
import app.terrain.Renderer;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

class MidpCanvas extends Canvas implements Platform, Runnable {

   MidpCanvas(Vmidlet ui, Renderer r) {
      sizeChanged = true;
      platformName = System.getProperty("microedition.platform");
      if (platformName == null) platformName = "";
      // When microedition.platform is empty or "j2me", device.model is used instead, or "samsung"
      // if a Samsung IMEI property exists.
      if (platformName.equals("") || platformName.equals("j2me")) {
         String s = System.getProperty("device.model");
         if (s != null) platformName = s;
         else if (System.getProperty("com.samsung.imei") != null) platformName = "samsung";
      }
      nokiaDevice = platformName.startsWith("Nokia");
      // These name checks select device workarounds: clearing before paint, no full-screen mode,
      // and full-buffer repaint.
      clearBeforePaint = platformName.indexOf("LG") != -1 || platformName.equals("j2me");
      midlet = ui;
      if (!platformName.startsWith("SonyEricssonP9")) super.setFullScreenMode(true);
      canvasW = super.getWidth();
      canvasH = super.getHeight();
      renderer = r;
      Renderer.fullRepaint = platformName.startsWith("SonyEric");
      if (super.hasPointerEvents()) Menu.wideSpacing = true;
   }

   /**
    * This only records the size; the renderer is resized later on its own thread, from sleep or
    * repaint.
    */
   protected final void sizeChanged(int w, int h) {
      if ((w != canvasW) || (h != canvasH)) {
         canvasW = w;
         canvasH = h;
         sizeChanged = true;
      }
   }

   /**
    * threadRunning prevents a second loop thread; run clears it when the loop returns.
    */
   private final void startThread() {
      setPaused(false);
      if (threadRunning) return;
      threadRunning = true;
      new Thread(this).start();
   }

   protected final void showNotify() {
      startThread();
   }

   final void setPaused(boolean paused) {
      if (renderer != null) renderer.paused = paused;
   }

   final void suspend() {
      if (threadRunning) {
         renderer.stopRequested = true;
         renderer.paused = false;
      }
   }

   protected final void hideNotify() {
      setPaused(true);
   }

   public final void quit() {
      suspend();
      midlet.notifyDestroyed();
   }

   public final int currentTime() {
      return (int)System.currentTimeMillis();
   }

   /**
    * The platform binding and the first resize happen once. Clearing stopRequested afterwards lets
    * a later showNotify start the loop again.
    */
   public final void run() {
      if (renderer.platform == null) {
         renderer.setPlatform(this);
         renderer.resize(canvasW, canvasH);
      }
      renderer.runLoop();
      renderer.stopRequested = false;
      threadRunning = false;
   }

   /**
    * Waiting here also applies a pending size change, including during the repaint polling loops.
    * This repeats until a repaint finds the renderer at canvas size and clears sizeChanged.
    */
   public final void sleep(int len) {
      if (len > 0) {
         try {
            Thread.sleep(len);
         }
         catch (InterruptedException ie) {
         }
      }
      if (sizeChanged) renderer.resize(canvasW, canvasH);
   }

   public final boolean loadImage(byte[] b, int offset, int length, int[] pixels, int pixelOffset) {
      try {
         Image image = Image.createImage(b, offset, length);
         int n = image.getWidth();
         // Pixels are written from index pixelOffset with the image width as scanline. Any failure
         // returns false.
         image.getRGB(pixels, pixelOffset, n, 0, 0, n, image.getHeight());
      }
      catch (Throwable ex) {
         return false;
      }
      return true;
   }

   /**
    * Negative codes are converted through getGameAction, and an unmapped code or a failure gives
    * 6. Codes then equal to game actions become controls: LEFT 1, RIGHT 2, UP 3, DOWN 4, and FIRE
    * or Enter (13) give 5. Other codes pass through, so '5' stays '5'.
    */
   private final char mapKey(int keyCode) {
      int n = keyCode;
      if (n < 0) {
         try {
            n = super.getGameAction(n);
         }
         catch (Exception ex) {
         }
         if (n <= 0) return 6;
      }
      // letter keys laid out like a keypad map to digits
      switch (n) {
         case Canvas.UP : return 3;
         case Canvas.LEFT : return 1;
         case Canvas.RIGHT : return 2;
         case Canvas.DOWN : return 4;
         case Canvas.FIRE :
         case 13 : return 5;
         case 'b' : return '8';
         case 'f' : return '4';
         case 'g' : return '5';
         case 'h' : return '6';
         case 'm' : return '0';
         case 'n' : return '9';
         case 'r' : return '1';
         case 't' : return '2';
         case 'v' : return '7';
         case 'y' : return '3';
         default : return (char)n;
      }
   }

   protected final void keyPressed(int keyCode) {
      char ch = mapKey(keyCode);
      // A code of 0 is ignored on press but still sent on release.
      if (ch != 0) renderer.pressKey(ch);
   }

   protected final void keyReleased(int keyCode) {
      renderer.releaseKey(mapKey(keyCode));
   }

   /**
    * The arguments are edges, not sizes. While the renderer size differs from the canvas, this
    * resizes and skips painting. Otherwise it waits up to 100 sleeps of 10 ms for paint to set
    * repaintDone.
    */
   public final void repaintRegion(int x, int y, int right, int bottom) {
      if (sizeChanged) {
         if ((canvasW != renderer.width) || (canvasH != renderer.height)) {
            renderer.resize(canvasW, canvasH);
            return;
         }
         sizeChanged = false;
      }
      if ((right <= 0) || (y >= canvasH) || (bottom <= 0)) return;
      int w = right - x;
      int h = bottom - y;
      repaintDone = false;
      super.repaint(x, y, w, h);
      for (int i = 0; i < 100 && !repaintDone; i++) sleep(10);
   }

   /**
    * Repaints the bounding box of all dirty rectangles, stored as left, top, right, bottom groups
    * of four. For example, (0,0,10,10) and (20,5,30,40) repaint (0,0,30,40).
    */
   public final void repaintDirty() {
      if (sizeChanged) {
         if ((canvasW != renderer.width) || (canvasH != renderer.height)) {
            renderer.resize(canvasW, canvasH);
            return;
         }
         sizeChanged = false;
      }
      int[] dirty = renderer.dirtyRects;
      int len = renderer.dirtyCount;
      int left = dirty[0];
      int top = dirty[1];
      int right = dirty[2];
      int bottom = dirty[3];
      for (int i = 4; i < len; i += 4) {
         int n = dirty[i];
         if (n < left) left = n;
         n = dirty[i + 1];
         if (n < top) top = n;
         n = dirty[i + 2];
         if (n > right) right = n;
         n = dirty[i + 3];
         if (n > bottom) bottom = n;
      }
      repaintDone = false;
      super.repaint(left, top, right - left, bottom - top);
      for (int i = 0; i < 100 && !repaintDone; i++) sleep(10);
   }

   /**
    * repaintDone is set on every path that has pixels, even after a drawing error, so the waiting
    * caller stops polling.
    */
   public final void paint(Graphics g) {
      Renderer r = renderer;
      if (r == null) return;
      int[] pixels = r.pixels;
      if (Renderer.fullRepaint && pixels != null) {
         g.drawRGB(pixels, 0, r.width, 0, 0, r.width, r.height, false);
         repaintDone = true;
         return;
      }
      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipWidth = g.getClipWidth();
      int clipHeight = g.getClipHeight();
      if (clearBeforePaint || pixels == null) g.fillRect(clipX, clipY, clipWidth, clipHeight);
      if (pixels == null) return;
      int screenW = r.getBufferWidth();
      int bottom = clipY + clipHeight;
      // When the clip ends at the buffer bottom and is narrower than the buffer, the last row is
      // drawn as a separate one-row call.
      boolean partialRows = ((bottom == r.getBufferHeight()) && (clipWidth < screenW));
      if (partialRows) {
         clipHeight--;
         bottom--;
      }
      try {
         g.drawRGB(pixels, (clipY * screenW) + clipX, screenW, clipX, clipY, clipWidth, clipHeight, false);
         if (partialRows) {
            g.drawRGB(pixels, (bottom * screenW) + clipX, 0, clipX, bottom, clipWidth, 1, false);
         }
      }
      catch (Throwable t) {
      }
      repaintDone = true;
   }

   public final InputStream openResource(String name) {
      return getClass().getResourceAsStream(name);
   }

   /**
    * Gives the low 16 bits of the millisecond clock as a decimal string from 0 to 65535.
    */
   public final String getTimeString() {
      return Integer.toString(0xFFFF & currentTime());
   }

   /**
    * Reuses the cached player for the name and rewinds it, or creates one from "/name.wav" when it
    * is missing or closed.
    */
   public final boolean playSound(String fileName) {
      Player okP = null;
      try {
         okP = (Player)players.get(fileName);
         if ((okP == null) || (okP.getState() == Player.CLOSED)) {
            okP = Manager.createPlayer(openResource(new StringBuffer("/").append(fileName).append(".wav").toString()), "audio/x-wav");
            players.put(fileName, okP);
         }
         else okP.setMediaTime(0L);
         okP.start();
         return true;
      }
      catch (Throwable t) {
         // On failure, every other player not in the REALIZED state is deallocated, and then this
         // one is started once more. The method returns true either way.
         Enumeration elementsE = players.elements();
         while (elementsE.hasMoreElements()) {
            Player curP = (Player)elementsE.nextElement();
            if ((okP != curP) && (curP.getState() != Player.REALIZED)) {
                //release resources of the other players
                curP.deallocate();
            }
         }
         if (okP != null) {
            //retry once after the other players were released
            try {
               okP.start();
            }
            catch (Throwable t2) {
            }
         }
         return true;
      }
   }

   public final boolean supportsWav() {
      try {
         String ok[] = Manager.getSupportedContentTypes(null);
         for (int i = 0; i < ok.length; i++) if (ok[i].equals("audio/x-wav")) return true;
      }
      catch (Throwable ignore) {
      }
      return false;
   }

   /**
    * The first write to a store adds record 1; later writes overwrite it.
    */
   public final boolean writeRecord(String recordStore, byte[] data) {
      RecordStore okS = null;
      try {
         okS = RecordStore.openRecordStore(recordStore, true);
         if (okS.getNumRecords() == 0) okS.addRecord(data, 0, data.length);
         else okS.setRecord(1, data, 0, data.length);
         okS.closeRecordStore();
         return true;
      }
      catch (RecordStoreException ioe) {
         close(okS);
         return false;
      }
   }

   /**
    * True only when the stored record is exactly data.length bytes, and only then is it read into
    * data. A missing store gives false.
    */
   public final boolean readRecord(String recordStore, byte[] data) {
      RecordStore okS = null;
      try {
         okS = RecordStore.openRecordStore(recordStore, false);
         int i = okS.getRecordSize(1);
         if (i == data.length) okS.getRecord(1, data, 0);
         okS.closeRecordStore();
         return i == data.length;
      }
      catch (RecordStoreException ioe) {
         close(okS);
      }
      return false;
   }

   // Closes a store left open when a record operation failed.
   static void close(RecordStore okS) {
      if (okS == null) return;
      try {
         okS.closeRecordStore();
      }
      catch (RecordStoreException ignore) {
      }
   }

   int canvasW;
   int canvasH;
   MIDlet midlet;
   Renderer renderer;
   boolean sizeChanged;
   boolean repaintDone;
   boolean threadRunning;
   boolean clearBeforePaint;
   boolean nokiaDevice;
   String platformName;
   int lastX;
   int lastY;
   Hashtable players = new Hashtable();

   /**
    * Adds the movement since the last pointer event to the renderer's drag totals.
    */
   protected final void pointerDragged(int x, int y) {
      y += 0;
      renderer.dragX += x - lastX;
      renderer.dragY += y - lastY;
      lastX = x;
      lastY = y;
   }

   /**
    * A press resets the drag totals and acts as key 5, the same code as FIRE.
    */
   protected final void pointerPressed(int x, int y) {
      y += 0;
      renderer.dragX = 0;
      renderer.dragY = 0;
      lastX = x;
      lastY = y;
      renderer.pointerX = x;
      renderer.pointerY = y;
      renderer.pressKey('\5');
   }

   protected final void pointerReleased(int x, int y) {
      renderer.pointerX = x;
      renderer.pointerY = y;
      renderer.releaseKey('\5');
   }

}
