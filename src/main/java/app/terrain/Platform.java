/*
 * Services the renderer relies on from its host: screen repaints, time and sleep, resources and
 * images, stored records, sound and quitting.
 */
package app.terrain;

import java.io.InputStream;

public interface Platform {

   void quit();

   void repaintRegion(int x, int y, int w, int h);

   String getTimeString();

   boolean writeRecord(String name, byte[] data);

   boolean readRecord(String name, byte[] data);

   int currentTime();

   void sleep(int len);

   boolean loadImage(byte[] b, int offset, int length, int[] pixels, int pixelOffset);

   InputStream openResource(String name);

   void repaintDirty();

   boolean playSound(String name);

   public boolean supportsWav();
}
